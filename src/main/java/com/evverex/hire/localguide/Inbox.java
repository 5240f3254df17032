/*
 * Lists the chats stored in the app's cache, one row per sender showing the newest message text
 * and its time, and opens Chat when a row is tapped. refreshList rebuilds the adapter from cached
 * JSON: a list of sender ids, one message file per sender, and the sender's profile saved in
 * shared preferences. It then switches between the list and the empty-state panel. It runs on
 * create, after a push has been handled, and when Chat returns any result other than 12.
 * ConversationsArrayAdapter both renders rows through a ViewHolder and handles taps.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Date;
import java.util.Vector;

public class Inbox extends BaseActivity {

  private ListView listConversations;
  private ConversationsArrayAdapter conversationsArrayAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_inbox);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    coordinatorLayout = findViewById(R.id.coordinatorLayout);
    setTitle(getString(R.string.chats));
    listConversations = findViewById(R.id.listConversation);
    // The adapter starts on an empty Vector and is filled by refreshList.
    Vector<Conversation> conversations = new Vector<Conversation>();
    conversationsArrayAdapter = new ConversationsArrayAdapter(this, conversations);
    listConversations.setAdapter(conversationsArrayAdapter);
    // The adapter doubles as the item click listener.
    listConversations.setOnItemClickListener(conversationsArrayAdapter);

    refreshList();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    ((TextView) findViewById(R.id.areYouGuideLabelTop)).setText(R.string.youHaveNotSentMessage);
    ((TextView) findViewById(R.id.firstString)).setText(R.string.checkinVenue);
    ((TextView) findViewById(R.id.secondString)).setText(R.string.findBuddy);
    ((TextView) findViewById(R.id.thirdString)).setText(R.string.sendMessage);
    ((TextView) findViewById(R.id.areYouGuideLabelBottom)).setText(R.string.stopTravelingAlone);

    // The find-venue button just closes this screen.
    findViewById(R.id.findVenue).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

  }

  /**
   * Clears the adapter, then re-adds one Conversation per cached sender id, so repeated calls
   * don't duplicate rows.
   */
  private void refreshList() {
    try {
      conversationsArrayAdapter.clear();

      ArrayNode sendersIdMessages = (ArrayNode) FileManager.readJsonFromFileInCache("messages/sendersIdMessages");

      // Without the sender list the method returns here, before the visibility block below runs.
      if(sendersIdMessages==null)
        return;

      for (int i = 0; i < sendersIdMessages.size(); i++) {
        String senderId = sendersIdMessages.get(i).asText();

        // A conversation that can't be read is left out, and the others still show.
        try {
          // Each sender's messages sit in a file named after the id: sender 42 reads
          // messages/messagesForSenderId42.
          ArrayNode messagesForSenderId = (ArrayNode) FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + senderId);
          if (messagesForSenderId != null) {
            long timeSend = 0;
            String textLastMessage = "";
            // Keeps the message with the largest now value. On ties the first one wins, and if no
            // value is above 0 the row shows empty text with time 0. A now that isn't a number
            // throws and drops the whole conversation.
            for (int j = 0; j < messagesForSenderId.size(); j++) {
              JsonNode messageJn = messagesForSenderId.get(j);
              long t = Long.parseLong(messageJn.get("now").asText());
              if(t > timeSend) {
                timeSend = t;
                // The payload is serialised and parsed again, then its text field is read; a
                // payload without text gives an empty string.
                String payloadS = messageJn.get("payload").toString();
                JsonNode payloadJr = Constants.objectMapper.readTree(payloadS);
                textLastMessage = payloadJr.path("text").asText();
              }
            }

            // The sender profile comes from shared preferences under userInfoObject plus the id;
            // if it can't be parsed, this conversation is skipped.
            JsonNode senderInfo = Constants.objectMapper.readTree(SharePreferencesManager.getMe().getGenericString("userInfoObject" + senderId));
            // picture is passed as null; the row takes its image from the sender profile instead.
            conversationsArrayAdapter.add(new Conversation(senderInfo, null, textLastMessage, timeSend, senderId));
          }
        } catch (Exception e) {e.printStackTrace();}
      }
    } catch (Exception e) {e.printStackTrace();}
    try {
      // Shows the list when at least one conversation was added, and otherwise shows the
      // empty-state panel.
      if (conversationsArrayAdapter.getCount() > 0) {
        listConversations.setVisibility(View.VISIBLE);
        findViewById(R.id.content_my_providers_empty).setVisibility(View.GONE);
      } else {
        listConversations.setVisibility(View.GONE);
        findViewById(R.id.content_my_providers_empty).setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {e.printStackTrace();}
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result code 12 leaves the list as it is; any other result, a canceled Chat included, reloads
    // it.
    if(resultCode==12) {

    } else {//refresh the list
      refreshList();
    }
  }

  @Override
  protected void handlePushMessage(ObjectNode data) {
    super.handlePushMessage(data);
  }

  @Override
  protected void afterPushHandle() {
    // Reloads after a push has been handled, so the list matches the cache again.
    refreshList();
  }

  /**
   * Holds a row's views on its tag, so recycled rows skip findViewById.
   */
  private class ViewHolder {
    NetworkImageView userPicture;
    TextView sender;
    TextView textLastMessage;
    TextView timeLastMessage;
  }

  //ArrayAdapter to show the conversations
  private class ConversationsArrayAdapter extends ArrayAdapter<Conversation> implements AdapterView.OnItemClickListener {
    private final LayoutInflater inflater;
    private final ImageLoader mImageLoader;

    ConversationsArrayAdapter(Context context, Vector<Conversation> values) {
      super(context, 0, values);
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      VolleySingleton volleySingleton = VolleySingleton.getInstance();
      mImageLoader = volleySingleton.getImageLoader();
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
      // Only a new row is inflated and given a holder; a recycled convertView reuses the tag set
      // here.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.conversation_row, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.userPicture = convertView.findViewById(R.id.userPicture);
        viewHolder.userPicture.setDefaultImageResId(R.drawable.user);
        viewHolder.sender = convertView.findViewById(R.id.sender);
        viewHolder.textLastMessage = convertView.findViewById(R.id.textLastMessage);
        viewHolder.timeLastMessage = convertView.findViewById(R.id.timeLastMessage);
        convertView.setTag(viewHolder);
      }
      final Conversation conversation = this.getItem(position);

      if (conversation != null) { // Parse the data from each object and set it.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        //user name
        String publicNick = conversation.sender.path("publicNick").asText();
        // An empty publicNick, including a missing field, shows the anonymous label.
        if (publicNick.length() == 0)
          publicNick = getString(R.string.anonymous);
        viewHolder.sender.setText(publicNick);
        //last message
        viewHolder.textLastMessage.setText(conversation.textLastMessage);
        //time of the last message
        Long now = conversation.timeLastMessage*1000;
        String lastTime = Library.convertRawDateToReadableDate(new Date(now), true, MyApplication.getAppContext());
        viewHolder.timeLastMessage.setText(lastTime);
        //user picture
        Boolean  sharePhotoAndName = conversation.sender.path("sharePhotoAndName").asBoolean();
        if(sharePhotoAndName==true && conversation.sender!=null && conversation.sender.isObject()) {
          String url = LoginManager.getProfilePictureUrlFromUserInfo((ObjectNode) conversation.sender);
          viewHolder.userPicture.setImageUrl(url, mImageLoader);
        } else {
          // a recycled row must not keep the previous user's picture
          viewHolder.userPicture.setImageUrl(null, mImageLoader);
        }
      }
      return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
      // Opens Chat for the tapped sender with request code 123; its result reaches
      // onActivityResult above.
      Conversation c = this.getItem(position);
      if (c != null) {
        Intent chat = new Intent(Inbox.this, Chat.class);
        chat.putExtra("senderId", c.senderId);
        startActivityForResult(chat, 123);
      }
    }
  }

  //Conversation: show a user and the last message
  private class Conversation {
    JsonNode sender;
    String picture;
    String textLastMessage;
    long timeLastMessage;
    String senderId;

    Conversation(JsonNode sender, String picture, String text, long timeSend, String senderId) {
      this.sender = sender;
      this.textLastMessage = text;
      this.timeLastMessage = timeSend;
      this.picture = picture;
      this.senderId = senderId;
    }
  }
}
