/*
 * Tests the inbox and chat screens against the stub server that AppTest starts fresh for each
 * test. Other users are seeded and their messages posted straight through the protocol with
 * call(), which bypasses the app. The app is then signed in and Inbox or Chat is built with
 * Robolectric. Rows are read back from each list's adapter. The tests rely on the server giving
 * ids usr1, usr2, … in the order users register, which is why each test registers "me" first.
 */
package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.InboxManager;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChatTest extends AppTest {

    /** Another client posts a message to that user and gets the whole conversation back. */
    static JsonNode post(String token, String to, String text) throws Exception {
        // The text and ids are pasted into the JSON unescaped, so they must not contain a double
        // quote or a backslash. Callers read data[0], the oldest message of the conversation.
        return call("{\"entity\":\"messages\",\"method\":\"post\",\"id\":\"" + to + "\",\"data\":{\"text\":\"" + text
                + "\"},\"auth\":{\"access_token\":\"" + token + "\",\"provider\":\"internal\"}}");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a new row from the adapter's current data instead of taking an on-screen child, so it
     * works before the ListView lays out. A waitFor condition that calls it again each time sees
     * fresh state.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** The spinner while pending, else the tick or the error icon (as its drawable resource). */
    static int state(View row) {
        ImageView icon = row.findViewById(R.id.spuntaSentMessage);
        // 0 means pending. It cannot clash with the other results, because Android resource ids
        // are never 0.
        return row.findViewById(R.id.progressSendMessage).getVisibility() == View.VISIBLE ? 0
                : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    HomeMapCategory startSignedIn() {
        // Signs in before the splash runs, so the app starts with a session. The account must
        // already exist on the server, because appLogin asserts that login succeeds.
        appLogin("me@example.com", "secret1");
        return startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
    }

    /** Signed in as me, the chat with usr2, who is not registered yet, so the server refuses each message. */
    Chat chatWithUnregisteredPartner() throws Exception {
        // Registered first, so this user is usr1. The chat is opened for usr2 through the
        // "senderId" extra.
        registerAndLogin("me@example.com", "secret1", "Me");
        appLogin("me@example.com", "secret1");
        return Robolectric.buildActivity(Chat.class, new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                .putExtra("senderId", "usr2")).setup().get();
    }

    /** Job 17: the inbox lists each partner's newest message from the cache and a row opens that chat. */
    @Test
    public void inboxShowsNewestMessagePerPartnerAndOpensTheChat() throws Exception {
        String me = registerAndLogin("me@example.com", "secret1", "Me");
        String anna = registerAndLogin("anna@example.com", "secret2", "Anna");
        String anon = registerAndLogin("anon@example.com", "secret3", "Anon");
        // Blanks usr3's public nick, so the inbox labels that partner "Anonymous".
        call("{\"entity\":\"user\",\"method\":\"update\",\"id\":\"usr3\",\"data\":{\"publicNick\":\"\"},"
                + "\"auth\":{\"access_token\":\"" + anon + "\",\"provider\":\"internal\"}}");
        post(anna, "usr1", "hi");
        post(anon, "usr1", "hello");
        // The pause of over a second makes "ciao" newer than "hi" and "hello". Anna's conversation
        // then ends with it and comes first in the list.
        Thread.sleep(1100);
        post(me, "usr2", "ciao");
        HomeMapCategory home = startSignedIn();
        TextView counter = home.findViewById(R.id.inboxCounter);
        // Two partners, Anna and Anon, so the counter shows 2. "ciao" goes to Anna's conversation
        // and adds no partner.
        waitFor(() -> counter.getText().toString().equals("Chats: 2"));

        counter.performClick();
        Inbox inbox = next(home, Inbox.class);
        ListView list = inbox.findViewById(R.id.listConversation);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, inbox.findViewById(R.id.content_my_providers_empty).getVisibility());
        // Row 0 shows the partner's nick but the newest message, even though that message was sent
        // by me.
        assertEquals("Anna ciao", text(row(list, 0), R.id.sender) + " " + text(row(list, 0), R.id.textLastMessage));
        assertEquals("Anonymous hello", text(row(list, 1), R.id.sender) + " " + text(row(list, 1), R.id.textLastMessage));

        list.performItemClick(row(list, 0), 0, 0);
        Chat chat = next(inbox, Chat.class);
        assertEquals("Chat with Anna", chat.getTitle().toString());
        ListView history = chat.findViewById(R.id.chat);
        assertEquals("hi", text(row(history, 0), R.id.lastMessage));
        assertEquals("ciao", text(row(history, 1), R.id.lastMessage));
    }

    /** A conversation whose cached history can't be read is left out; the others still show. */
    @Test
    public void inboxSkipsAnUnreadableConversation() throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        post(registerAndLogin("anna@example.com", "secret2", "Anna"), "usr1", "hi");
        post(registerAndLogin("bob@example.com", "secret3", "Bob"), "usr1", "hello");
        appLogin("me@example.com", "secret1");
        InboxManager.refreshInbox();
        // The first partner id in the cached list of senders names the history file to spoil.
        String first = FileManager.readJsonFromFileInCache("messages/sendersIdMessages").get(0).asText();
        // A message whose payload has no text makes that history unreadable. Of the 2
        // conversations only the other one is listed, giving a count of 1.
        FileManager.writeJsonToFileInCache(Constants.objectMapper.readTree("[{\"payload\":{}}]"), "messages/messagesForSenderId" + first);
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        ListView list = inbox.findViewById(R.id.listConversation);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Nothing cached (signed out), or no conversations on the server: the empty block instead of the list. */
    @Test
    public void inboxWithoutConversationsShowsTheEmptyBlock() throws Exception {
        // First pass: signed out, so nothing is cached. Second pass: signed in, but the server has
        // no conversations for me. Both passes must show only the empty block.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) {
                registerAndLogin("me@example.com", "secret1", "Me");
                appLogin("me@example.com", "secret1");
                InboxManager.refreshInbox();
            }
            Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
            assertEquals(View.GONE, inbox.findViewById(R.id.listConversation).getVisibility());
            assertEquals(View.VISIBLE, inbox.findViewById(R.id.content_my_providers_empty).getVisibility());
        }
    }

    /**
     * Job 18: from a guide's page the chat fetches the header it has not cached (guide label for
     * userType 2); a message shows pending, then the tick when the server has it.
     */
    @Test
    public void chatWithAGuideFetchesTheHeaderAndSendsAMessage() throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        HomeMapCategory home = startSignedIn();
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get("cat1"));
        ListView providers = home.findViewById(R.id.providersList);
        // A one-element array lets the lambda record the index. It stays at -1 until guideGiulia
        // appears among the providers loaded for cat1.
        int[] giulia = {-1};
        waitFor(() -> {
            for (int i = 0; i < home.providersHomeBottomBarArrayAdapter.getCount(); i++) {
                if ("guideGiulia".equals(home.providersHomeBottomBarArrayAdapter.getItem(i).path("id").asText())) {
                    giulia[0] = i;
                }
            }
            return giulia[0] >= 0;
        });
        // The position is passed as the item id too.
        providers.performItemClick(row(providers, giulia[0]), giulia[0], giulia[0]);
        GuideDetail detail = next(home, GuideDetail.class);
        detail.findViewById(R.id.guideSendMessage).performClick();
        Chat chat = next(detail, Chat.class);
        // The header is not cached, so the chat fetches it. Waiting on the title covers that round
        // trip.
        waitFor(() -> text(chat.findViewById(R.id.topbar), R.id.guideTitle).equals("Giulia"));
        assertEquals("giulia.guide@example.com", text(chat.findViewById(R.id.topbar), R.id.guideEmail));
        assertEquals("Professional guide", text(chat.findViewById(R.id.topbar), R.id.guideType));

        ((EditText) chat.findViewById(R.id.message)).setText("Is there a tour tomorrow?");
        chat.findViewById(R.id.send).performClick();
        ListView history = chat.findViewById(R.id.chat);
        // Read right after the click, before the worker has its answer, so the row still shows the
        // spinner.
        assertEquals(0, state(row(history, 0)));
        waitFor(() -> state(row(history, 0)) == R.drawable.spunta);
        // Asks the server directly, with the app's own token, for the messages with guideGiulia.
        // This proves the text was stored and not only drawn.
        JsonNode sent = call("{\"entity\":\"messages\",\"method\":\"messages\",\"id\":\"guideGiulia\",\"auth\":{\"access_token\":\""
                + LoginManager.getInstance().loginToken + "\",\"provider\":\"internal\"}}").path("data");
        assertEquals("Is there a tour tomorrow?", sent.path(0).path("payload").path("text").asText());
    }

    /**
     * The server refuses a message to an unknown receiver: the error icon; tapping the row offers
     * the retry, which sends the same text again once that receiver exists.
     */
    @Test
    public void refusedMessageShowsTheErrorAndRetrySendsItAgain() throws Exception {
        Chat chat = chatWithUnregisteredPartner();
        ((EditText) chat.findViewById(R.id.message)).setText("hello");
        chat.findViewById(R.id.send).performClick();
        ListView history = chat.findViewById(R.id.chat);
        // usr2 does not exist yet, so the server refuses the message and the row ends on the error
        // icon.
        waitFor(() -> state(row(history, 0)) == R.drawable.error);

        // Bob registers second and so becomes usr2, the chat's partner. The retry after this can
        // succeed.
        String bob = registerAndLogin("bob@example.com", "secret2", "Bob");
        history.performItemClick(row(history, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> state(row(history, 0)) == R.drawable.spunta);
        // Bob's post returns the whole conversation. Its first entry is the retried "hello", which
        // shows it was sent again with the same text.
        assertEquals("hello", post(bob, "usr1", "hi Me").path("data").path(0).path("payload").path("text").asText());
    }

    /** Two messages sent before the first answer: each answer updates its own row, so each keeps its text, state and retry. */
    @Test
    public void messagesSentInARowKeepTheirOwnRows() throws Exception {
        Chat chat = chatWithUnregisteredPartner();
        for (String text : new String[]{"I'll wear a red scarf", "Bring an umbrella"}) {
            ((EditText) chat.findViewById(R.id.message)).setText(text);
            chat.findViewById(R.id.send).performClick();
        }
        ListView history = chat.findViewById(R.id.chat);
        waitFor(() -> state(row(history, 0)) == R.drawable.error && state(row(history, 1)) == R.drawable.error);
        assertEquals("I'll wear a red scarf", text(row(history, 0), R.id.lastMessage));
        assertEquals("Bring an umbrella", text(row(history, 1), R.id.lastMessage));

        String bob = registerAndLogin("bob@example.com", "secret2", "Bob");
        // Retries only the second row. The first must keep its error icon, which shows each answer
        // goes to its own row.
        history.performItemClick(row(history, 1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> state(row(history, 1)) == R.drawable.spunta);
        assertEquals(R.drawable.error, state(row(history, 0)));
        // Only the retried message reached the server, so it opens the conversation that Bob's
        // reply returns.
        assertEquals("Bring an umbrella", post(bob, "usr1", "ok").path("data").path(0).path("payload").path("text").asText());
    }
}
