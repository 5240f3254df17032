/*
 * Keeps a file cache of the inbox and counts its contents. refreshInbox downloads the list of
 * sender ids, rebuilds the messages/ cache directory with that list and one file per sender, and
 * saves each message's sender and receiver info in preferences under "userInfoObject" plus the id.
 * countInboxFromCache reads only the cached sender list, so it counts senders, whereas
 * refreshInbox returns the number of messages.
 */
package com.evverex.hire.localguide.businessLogic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

public class InboxManager {

	/**
	 * Makes blocking network calls. It returns 0 when the user is not logged in or the inbox read
	 * returns null, and in that case the old cache stays in place, because the directory is
	 * emptied only after a non-null result.
	 */
	public static int refreshInbox() {

		if (LoginManager.getInstance().isLogged()) {
			ArrayNode result = Rapi.readInbox();

			if (result != null) {

				// empty dir
				FileManager.emptyDir("messages/");

				// write to a file the result
				FileManager.writeJsonToFileInCache(result, "messages/sendersIdMessages");
				// Sums the message count of every sender; for example, two senders with 3 and 0
				// messages return 3, and a sender whose read returns null adds 0.
				int totalMessages = 0;
				for (int i = 0; i < result.size(); ++i) {
					String senderId = result.get(i).asText();
					ArrayNode messages = Rapi.readMessageFromInbox(senderId);
					totalMessages += messages == null ? 0 : messages.size();
					// Each sender's messages go to a file whose name ends in that sender's id.
					FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);
					if (messages != null) {
						for (int j = 0; j < messages.size(); ++j) {
							ObjectNode message = (ObjectNode) messages.get(j);
							String sender = message.get("sender").asText();
							String receiver = message.get("receiver").asText();

							// User info is fetched only when nothing is cached under that id, so
							// each id is requested once until preferences are cleared. A failed
							// fetch stores nothing, so the next message with the same id tries
							// again.
							String cachedSenderInfo = SharePreferencesManager.getMe().getGenericString("userInfoObject" + sender);
							if (cachedSenderInfo == null) {
								ObjectNode senderInfo = Rapi.getUserInfo(sender, null);
								if (senderInfo != null) {
									try {
										SharePreferencesManager.getMe().setGenericString("userInfoObject" + sender, Constants.objectMapper.writeValueAsString(senderInfo));
									} catch (JsonProcessingException e) {
										e.printStackTrace();
									}
								}
							}

							// caching other user info
							String cachedReceiverInfo = SharePreferencesManager.getMe().getGenericString("userInfoObject" + receiver);
							if (cachedReceiverInfo == null) {
								ObjectNode receiverInfo = Rapi.getUserInfo(receiver, null);
								if (receiverInfo != null) {
									try {
										SharePreferencesManager.getMe().setGenericString("userInfoObject" + receiver, Constants.objectMapper.writeValueAsString(receiverInfo));
									} catch (JsonProcessingException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}

				return totalMessages;
			}
		}
		return 0;
	}

	/**
	 * Any failure while reading or casting the cached sender list gives 0, as does a missing file.
	 */
	public static int countInboxFromCache() {
		ArrayNode result = null;
		int totalMessages = 0;
		try {
			result = (ArrayNode) FileManager.readJsonFromFileInCache("messages/sendersIdMessages");
			if (result != null) {
				totalMessages = result.size();
			}
		} catch (Exception e) {
			totalMessages = 0;
		}
		return totalMessages;
	}

}
