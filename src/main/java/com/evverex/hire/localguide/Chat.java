/*
 * Shows one conversation with another user, picked by the "senderId" intent extra, as a scrolling
 * list of chat bubbles, and sends new messages typed in the text box. The history is the messages
 * JSON array. onCreate loads it from a per-conversation cache file, and each successful send,
 * retry or push-triggered reload replaces it with the server's array and writes it back to that
 * file. refresh rebuilds the adapter rows from that array through getMessageFromJson. A send adds
 * a pending row to the adapter at once and later marks that same row sent or failed. Network calls
 * run on plain threads and return their results through runOnUiThread.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.CircleImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Inherits the coordinatorLayout field and the handlePushMessage hook that it overrides below.
 */
public class Chat extends BaseActivity{
    /**
     * Each entry has sender, receiver, now (seconds), payload and optionally
     * synchronizedWithServer. Background threads replace the whole array, without merging,
     * whenever the server returns the full list.
     */
    protected ArrayNode messages;
    /**
     * Null when preferences hold no cached copy. In that case onCreate fetches the profile into a
     * local variable and never sets this field.
     */
    private JsonNode senderInfo;
    /**
     * Backs the list view with Message rows; the send callback finds its row in it by object
     * identity.
     */
    private ChatArrayAdapter arrayAdapter;
    /**
     * The send handler reads this text box and then empties it.
     */
    private EditText message;
    /**
     * Used as the inbox id in server calls, as the suffix of the cache key and file name, and to
     * match incoming push payloads.
     */
    private String senderId;
    /**
     * Read by getView for the other user's bubbles. It stays null until the profile is known, so
     * rows drawn before then keep the default user image.
     */
    private String pictureUserUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Keeps the soft keyboard closed when the screen opens, so the top bar, which hides while
        // the keyboard is open, starts out visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        // The header starts with the generic user image, the anonymous name and the tourist label
        // until the other user's profile fills it in.
        final CircleImageView guideIcon = findViewById(R.id.guideIcon);
        guideIcon.setDefaultImageResId(R.drawable.user);
        final TextView titleTextView = findViewById(R.id.guideTitle);
        titleTextView.setText(getString(R.string.anonymous));
        final TextView guideType = findViewById(R.id.guideType);
        guideType.setText(getString(R.string.Tourist));
        final TextView emailTextView = findViewById(R.id.guideEmail);

        // Reading the intent, cache and preferences shares one try block, so any failure is only
        // logged and the screen still opens. messages may then stay null, which refresh tolerates.
        try {
            senderId = getIntent().getStringExtra("senderId");

            // The file name ends with the sender id, giving each conversation its own cache. A
            // null result or a non-array both give an empty list.
            JsonNode messagesTmp = FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + senderId);
            if (messagesTmp != null && messagesTmp.isArray()) {
                messages = (ArrayNode) messagesTmp;
            } else {
                messages = Constants.objectMapper.createArrayNode();
            }

            // The profile is cached as JSON text under "userInfoObject" plus the sender id. The
            // background fetch below stores to the same key, so later visits skip the network.
            String cachedInfo = SharePreferencesManager.getMe().getGenericString("userInfoObject" + senderId);
            senderInfo = cachedInfo == null ? null : Constants.objectMapper.readTree(cachedInfo);

            if (senderInfo != null) {
                // path plus asText gives an empty string for a missing field, and an empty nick
                // falls back to the anonymous label.
                String publicNick = senderInfo.path("publicNick").asText();
                if (publicNick.length() == 0) {
                    publicNick = getString(R.string.anonymous);
                }
                setTitle(getString(R.string.chatWith, publicNick));
                titleTextView.setText(publicNick);
                emailTextView.setText(senderInfo.path("email").asText());

                pictureUserUrl = LoginManager.getProfilePictureUrlFromUserInfo((ObjectNode) senderInfo);
                guideIcon.setImageUrl(pictureUserUrl, VolleySingleton.getInstance().getImageLoader());

                // userType 2 switches the label to professional guide; any other value keeps the
                // tourist label. The field must exist, because get returns null for a missing one.
                int userType = senderInfo.get("userType").asInt();
                if (userType == 2) {
                    guideType.setText(getString(R.string.professionalGuide));
                }

            } else {
                // With no cached profile, the profile is fetched off the UI thread, cached for
                // next time, and then applied to the header on the UI thread using the same rules
                // as the cached branch. A null result leaves the header at its defaults.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ObjectNode info = Rapi.getUserInfo(senderId, null);
                        if (info != null) {
                            try {
                                // A serialization failure only skips caching; the header is still
                                // filled below.
                                SharePreferencesManager.getMe().setGenericString("userInfoObject" + senderId, Constants.objectMapper.writeValueAsString(info));
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String publicNick = info.path("publicNick").asText();
                                    if (publicNick.length() == 0) {
                                        publicNick = getString(R.string.anonymous);
                                    }
                                    setTitle(getString(R.string.chatWith, publicNick));
                                    titleTextView.setText(publicNick);
                                    emailTextView.setText(info.path("email").asText());

                                    pictureUserUrl = LoginManager.getProfilePictureUrlFromUserInfo(info);
                                    guideIcon.setImageUrl(pictureUserUrl, VolleySingleton.getInstance().getImageLoader());

                                    int userType = info.get("userType").asInt();
                                    if (userType == 2) {
                                        guideType.setText(getString(R.string.professionalGuide));
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (Exception e){
            e.printStackTrace();
        }


        final View topBar = findViewById(R.id.topbar);
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    // keyboard is opened
                    topBar.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    topBar.setVisibility(View.VISIBLE);
                }
            }
        });

        final ListView chat = findViewById(R.id.chat);

        // Starts empty; refresh at the end of onCreate fills it from messages.
        Vector<Message> values = new Vector<Message>();

        // refresh and the handlers below all use the adapter, which is why refresh runs only after
        // this setup.
        arrayAdapter = new ChatArrayAdapter(this, values);

        chat.setAdapter(arrayAdapter);

        // Always-scroll transcript mode together with stacking from the bottom keeps the newest
        // row in view whenever rows are added.
        chat.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chat.setStackFromBottom(true);

        // Only rows whose send failed react to a tap. They open a retry dialog whose cancel button
        // does nothing.
        chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                final Message item = arrayAdapter.getItem(position);

                if (item.errorSync == true) {
                    Library.securedAlertOkAnnulla(Chat.this, "Vuoi riprovare l'invio?", "Riprova", "Annulla", "Messaggio in errore", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            retrySync(item, position);
                        }
                    },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }
                            , null);
                }
            }

            // Resends a failed row's text to the same inbox. It first marks the row unsynchronized
            // so it shows the progress view again. It then posts on a thread and, back on the UI
            // thread, marks the row synchronized and sets errorSync from the outcome. item is the
            // adapter's own object, so setting its errorSync directly is what changes the row,
            // because updateItem does not copy that field.
            private void retrySync(final Message item, final int position) {
                item.synchronizedWithServer = false;
                arrayAdapter.updateItem(position, item);
                new Thread(new Runnable() {
                    JsonNode resp;
                    int errorCode = -1;

                    @Override
                    public void run() {
                        try {
                            // The stored message is the payload's JSON text, so it is parsed again
                            // to read "text". A parse or network exception leaves resp null, and
                            // that counts as a failure.
                            resp = Rapi.postMessageToInbox(senderId, Constants.objectMapper.readTree(item.message).path("text").asText());
                        } catch (Exception ignored) {
                        }
                        if (resp != null) {
                            errorCode = resp.path("errorCode").asInt();
                            // path plus asInt gives 0 when errorCode is missing, so a reply
                            // without it also counts as success. On success the reply's "data"
                            // array becomes the whole history and is cached.
                            if (errorCode == 0) {
                                messages = (ArrayNode) resp.get("data");
                                FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                item.synchronizedWithServer = true;
                                // Example: a reply with errorCode 3 leaves errorSync true and the
                                // row shows the error image. A reply with errorCode 0 clears it
                                // and shows the spunta image.
                                if (resp == null || errorCode != 0) {
                                    item.errorSync = true;
                                } else {
                                    item.errorSync = false;
                                }

                                arrayAdapter.updateItem(position, item);
                            }
                        });
                    }
                }).start();
            }

        });

        message = findViewById(R.id.message);
        View send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is captured before the box is cleared, and the thread below posts this
                // captured string.
                final String message = Chat.this.message.getText().toString();

                // Builds an entry with every field getMessageFromJson requires: sender, receiver,
                // now and payload.
                ObjectNode messageObject = Constants.objectMapper.createObjectNode();
                ObjectNode payloadObject = Constants.objectMapper.createObjectNode();

                payloadObject.put("text", message);

                messageObject.putPOJO("payload", payloadObject);
                // Seconds, not milliseconds; getView multiplies by 1000 before formatting.
                messageObject.put("now", System.currentTimeMillis()/1000);
                messageObject.put("receiver", senderId);
                messageObject.put("sender", LoginManager.getInstance().getUserId());
                // Marks the entry pending, so a refresh before the server answers still shows it
                // with the progress view. getMessageFromJson reads a missing flag as synchronized.
                messageObject.put("synchronizedWithServer", false);

                // Added to the local history right away; a successful reply later replaces the
                // whole array.
                messages.add(messageObject);

                Chat.this.message.setText("");

                // Converted once and kept, so the reply handler can find this exact instance in
                // the adapter.
                final Message messageNativeObject = getMessageFromJson(messageObject);

                arrayAdapter.add(messageNativeObject);

                new Thread(new Runnable() {
                    JsonNode resp;
                    int errorCode = -1;

                    @Override
                    public void run() {
                        resp = Rapi.postMessageToInbox(senderId, message);
                        if (resp != null) {
                            errorCode = resp.path("errorCode").asInt();
                            if (errorCode == 0) {
                                // Same success handling as retrySync: the reply's data array
                                // replaces the history and is written to this conversation's cache
                                // file.
                                messages = (ArrayNode) resp.get("data");
                                FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The update goes to this message's own row, wherever later
                                // messages put it; a reload since then has no such row.
                                int position = arrayAdapter.getPosition(messageNativeObject);
                                messageNativeObject.synchronizedWithServer = true;
                                if (resp == null || errorCode != 0) {
                                    messageNativeObject.errorSync = true;
                                }

                                // errorSync was set above on the adapter's own object, which is
                                // what makes the error image appear; updateItem only redraws the
                                // list. A position of -1 means the row is gone, and nothing is
                                // updated.
                                if (position >= 0) arrayAdapter.updateItem(position, messageNativeObject);
                            }
                        });
                    }
                }).start();
            }
        });


        refresh();
        final ActionBar supporto = getSupportActionBar();
        if (supporto != null) {
            supporto.setDisplayHomeAsUpEnabled(true);
            supporto.setDisplayShowHomeEnabled(true);
        }

    }

    /**
     * Only defers to the superclass, so senderId and the shown conversation stay as onCreate set
     * them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * A push whose "inbox" equals this conversation's sender id triggers a reload here; every
     * other push goes to the superclass. asText(null) returns null for a missing field, so such
     * payloads are passed on as well.
     */
    @Override
    protected void handlePushMessage(ObjectNode data) {
        String inbox = data.path("inbox").asText(null);
        if (inbox != null && inbox.equals(senderId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the full conversation from the server; with no answer the cached
                    // history and the rows shown stay as they are.
                    ArrayNode reloaded = Rapi.readMessageFromInbox(senderId);
                    if (reloaded == null) {
                        return;
                    }
                    // The history is replaced and cached before the UI thread rebuilds the rows
                    // from it.
                    messages = reloaded;
                    FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows still pending or in error are collected, on this thread that
                            // owns the adapter, before refresh clears it, then appended again
                            // after the server history so they stay visible.
                            final Vector<Message> messagesToBeSync = new Vector<Message>();
                            // Example: with rows A sent, B pending and C in error, B and C are
                            // kept and appended after the reloaded history in their original
                            // order, while A comes back only if the server list has it.
                            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                                Message item = arrayAdapter.getItem(i);
                                if (item != null) {
                                    if (item.synchronizedWithServer == false || item.errorSync == true) {
                                        messagesToBeSync.add(item);
                                    }
                                }
                            }
                            refresh();

                            for (int i = 0; i < messagesToBeSync.size(); i++) {
                                arrayAdapter.add(messagesToBeSync.get(i));
                            }
                        }
                    });
                }
            }).start();
        } else {
            super.handlePushMessage(data);
        }
    }

    /**
     * Rebuilds every row from the messages array and drops rows not in it. Each rebuilt row has
     * errorSync false, so error marks vanish unless the row is added back, as handlePushMessage
     * does.
     */
    private void refresh() {
        arrayAdapter.clear();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                ObjectNode messageJson = (ObjectNode) messages.get(i);
                Message message = getMessageFromJson(messageJson);
                arrayAdapter.add(message);
            }
        }
    }

    /**
     * Converts one history entry into a row. sender, receiver, now and payload must be present,
     * because get returns null for a missing field and the following call then throws.
     */
    private Message getMessageFromJson(ObjectNode messageJson) {
        Message message = new Message();
        message.sender = messageJson.get("sender").asText();
        message.receiver = messageJson.get("receiver").asText();
        message.time = messageJson.get("now").asLong();
        // Keeps the payload as JSON text; getView and retrySync parse it again to read "text".
        message.message = messageJson.get("payload").toString();
        // An entry without the flag counts as sent; the send handler writes false explicitly for
        // new entries.
        message.synchronizedWithServer = messageJson.path("synchronizedWithServer").asBoolean(true);
        return message;
    }

    /**
     * Nothing is inflated; returning true still lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The up arrow enabled at the end of onCreate closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * One chat row. time is in seconds, and message holds the payload JSON text.
     */
    private class Message {
        String sender;
        String message;
        long time;
        String receiver;
        /**
         * False while a send or retry is in flight, which shows the progress view; true once the
         * server has answered or the call has failed.
         */
        boolean synchronizedWithServer;
        /**
         * True after a send or retry fails. Together with synchronizedWithServer it selects the
         * error image.
         */
        boolean errorSync;
    }

    /**
     * Draws each row as a bubble. The logged-in user's messages show their picture on the right,
     * and the other user's show it on the left. A date header appears whenever the day differs
     * from the row above. Each row also shows a progress, sent or error mark.
     */
    public class ChatArrayAdapter extends ArrayAdapter<Message> {

        private final Context _context;
        /**
         * Keys are positions written as strings; a row whose key is present gets selectedColor as
         * its background.
         */
        private Hashtable<String, Object> selectedPositions; // to catch the selected position on click
        /**
         * 4 dp converted to pixels for this screen density. The cast truncates: at density 1.5
         * this gives 6, and dieci gives 15.
         */
        private final int quattro;
        private final int dieci;
        private final LayoutInflater inflater;


        public ChatArrayAdapter(Context context, Vector<Message> values) {
            super(context, 0, values);
            this._context = context;
            selectedPositions = new Hashtable<String, Object>();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            dieci = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            quattro = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
            inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Reuses the row's ViewHolder when convertView is recycled. It then sets every view for
         * the current item, because a recycled row keeps whatever the previous item set. Any
         * exception is logged and the row is returned as it stands.
         */
        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycle ViewHolder's items

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.lastMessage = convertView.findViewById(R.id.lastMessage);
                viewHolder.messageDate = convertView.findViewById(R.id.messageDate);
                viewHolder.messageHour = convertView.findViewById(R.id.messageHour);
                viewHolder.messageRowToSelect = convertView.findViewById(R.id.messageRowToSelect);
                viewHolder.messageRowRelative = convertView.findViewById(R.id.messageRowRelative);
                viewHolder.progressSendMessage = convertView.findViewById(R.id.progressSendMessage);
                viewHolder.spuntaSentMessage = convertView.findViewById(R.id.spuntaSentMessage);
                viewHolder.leftImage = convertView.findViewById(R.id.leftImage);
                viewHolder.rightImage = convertView.findViewById(R.id.rightImage);
                viewHolder.leftImage.setDefaultImageResId(R.drawable.user);
                viewHolder.rightImage.setDefaultImageResId(R.drawable.user);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                final Message item = getItem(position); // Take the item in the arrayList
                String messagePrecDateString = "";
                try {
                    // For the first row getItem(-1) throws and is caught. The previous date stays
                    // empty, so the first row always shows its date header.
                    int precPosition = position - 1;
                    Message itemPrec = getItem(precPosition);
                    if (itemPrec != null) {
                        // Stored seconds become milliseconds for Date; time is a long, so the
                        // product cannot overflow for realistic values.
                        long time = itemPrec.time * 1000;
                        messagePrecDateString = DateFormat.getLongDateFormat(Chat.this).format(new Date(time));
                    }
                } catch (Exception exc) {
                }

                try {
                    JsonNode messageObj = Constants.objectMapper.readTree(item.message);
                    String text = messageObj.path("text").asText();
                    viewHolder.lastMessage.setText(text);
                } catch (Exception exc) {

                }

                long time = item.time * 1000;
                String messageDateString = DateFormat.getLongDateFormat(Chat.this).format(new Date(time));
                String messageHourString = " " + DateFormat.getTimeFormat(Chat.this).format(new Date(time));

                // Compares formatted long dates, so rows from the same calendar day share one
                // header. Rows at positions 3 and 4 from the same day show it only at 3.
                if (!messageDateString.equals(messagePrecDateString)) {
                    viewHolder.messageDate.setVisibility(View.VISIBLE);
                    viewHolder.messageDate.setText(messageDateString);
                } else {
                    viewHolder.messageDate.setVisibility(View.GONE);
                }
                viewHolder.messageHour.setText((messageHourString));

                if (selectedPositions.get(position + "") != null) {
                    viewHolder.messageRowToSelect.setBackgroundColor(selectedColor);
                } else {
                    viewHolder.messageRowToSelect.setBackgroundColor(Color.TRANSPARENT);
                }

                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) viewHolder.messageRowRelative.getLayoutParams());
                String sender = item.sender;
                // The logged-in user's rows use the fumetto_me background, a start margin of
                // quattro, an end margin of dieci and the right picture. Other rows use
                // fumetto_you, dieci on both sides and the left picture.
                if (sender.equals(LoginManager.getInstance().getUserId())) {
                    viewHolder.messageRowRelative.setBackgroundResource(R.drawable.fumetto_me);
                    params.setMarginStart(quattro);
                    params.setMarginEnd(dieci);
                    viewHolder.leftImage.setVisibility(View.GONE);
                    viewHolder.rightImage.setVisibility(View.VISIBLE);
                    String url = LoginManager.getInstance().getProfilePictureUrl();
                    // A null or empty URL falls back to the default user image.
                    if (url != null && url.length() > 0) {
                        viewHolder.rightImage.setImageUrl(url, VolleySingleton.getInstance().getImageLoader());
                    } else {
                        viewHolder.rightImage.setDefaultImageResId(R.drawable.user);
                    }
                } else {
                    viewHolder.messageRowRelative.setBackgroundResource(R.drawable.fumetto_you);
                    params.setMarginStart(dieci);
                    params.setMarginEnd(dieci);
                    viewHolder.rightImage.setVisibility(View.GONE);
                    viewHolder.leftImage.setVisibility(View.VISIBLE);
                    if (pictureUserUrl != null) {
                        viewHolder.leftImage.setImageUrl(pictureUserUrl, VolleySingleton.getInstance().getImageLoader());
                    }
                }

                // Pending rows show the progress view. Answered rows show the spunta image on
                // success or the error image on failure.
                if (item.synchronizedWithServer) {
                    viewHolder.progressSendMessage.setVisibility(View.GONE);
                    viewHolder.spuntaSentMessage.setVisibility(View.VISIBLE);
                    if (!item.errorSync) {
                        viewHolder.spuntaSentMessage.setImageResource(R.drawable.spunta);
                    } else {
                        viewHolder.spuntaSentMessage.setImageResource(R.drawable.error);
                    }
                } else {
                    viewHolder.progressSendMessage.setVisibility(View.VISIBLE);
                    viewHolder.spuntaSentMessage.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public void add(Message object) {
            super.add(object);
        }

        /**
         * Copies message, sync flag, sender, time and receiver from msg into the row at position,
         * then redraws the list. errorSync is not copied, so callers set it on the row object
         * itself.
         */
        public void updateItem(int position, Message msg) {
            Message item = getItem(position);
            item.message = msg.message;
            item.synchronizedWithServer = msg.synchronizedWithServer;
            item.sender = msg.sender;
            item.time = msg.time;
            item.receiver = msg.receiver;
            notifyDataSetChanged();
        }

        /**
         * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView lastMessage;
            TextView messageDate;
            TextView messageHour;
            View messageRowToSelect;
            View messageRowRelative;
            View progressSendMessage;
            ImageView spuntaSentMessage;
            CircleImageView leftImage;
            CircleImageView rightImage;
        }
    }

    /**
     * Packs an ARGB colour by multiplying each byte by a power of 256: alpha 51, red 66, green
     * 154, blue 228. The alpha term, 51 times 16777216, is 855638016, so the sum stays positive
     * within int range. An alpha of 51 out of 255 makes the highlight about 20 percent opaque.
     */
    private static final int selectedColor = 51 * (256 * 256 * 256) + 66 * (256 * 256) + 154 * (256) + 228;
}
