package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.library.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    /** The push service's broadcast of a new message (type 2) from that user. */
    static void push(String inbox) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("t", "2").putExtra("inbox", inbox));
    }

    /** The local broadcast BaseActivity receives, with this payload. */
    static void local(String data) {
        MyApplication.getBroadcastManager().sendBroadcast(new Intent(Constants.Push.pushReceived).putExtra("data", data));
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void pause() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    HomeMapCategory startSignedIn(Intent intent) throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        ChatTest.post(registerAndLogin("anna@example.com", "secret2", "Anna"), "usr1", "hi");
        appLogin("me@example.com", "secret1");
        return intent == null ? null : startApp(intent);
    }

    /** Job 19: a message push with home in front refreshes the inbox; the snackbar's "open" reaches the chat. */
    @Test
    public void pushWithHomeInFrontRefreshesTheInboxAndOpensTheChat() throws Exception {
        HomeMapCategory home = startSignedIn(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        TextView counter = home.findViewById(R.id.inboxCounter);
        waitFor(() -> counter.getText().toString().equals("Chats: 1"));
        ChatTest.post(registerAndLogin("bob@example.com", "secret3", "Bob"), "usr1", "hello");

        push("usr3");
        waitFor(() -> "New message received".equals(snackbar(home)));
        assertEquals("Chats: 2", counter.getText().toString());
        home.findViewById(R.id.snackbar_action).performClick();
        Chat chat = next(home, Chat.class);
        assertEquals("Chat with Bob", chat.getTitle().toString());
    }

    /** A push for the conversation open in Chat reloads it from the server. */
    @Test
    public void pushForTheOpenConversationReloadsIt() throws Exception {
        startSignedIn(null);
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                .putExtra("senderId", "usr2")).setup().get();
        ListView history = chat.findViewById(R.id.chat);
        assertEquals(0, history.getAdapter().getCount());
        local("{\"t\":\"2\",\"inbox\":\"usr2\"}");
        waitFor(() -> history.getAdapter().getCount() == 1);
        assertEquals("hi", ChatTest.text(ChatTest.row(history, 0), R.id.lastMessage));
    }

    /** A new registration token goes to the server for the signed-in user. */
    @Test
    public void registrationTokenReachesTheServer() throws Exception {
        startSignedIn(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "token-42"));
        waitFor(() -> "token-42".equals(server.pushTokens().get("usr1")));
    }

    /**
     * With no screen the push becomes a notification; it starts the app, which opens that chat
     * with the notified message, once the inbox is cached, however slow the server.
     */
    @Test
    public void pushWithNoScreenPostsANotificationThatOpensTheChat() throws Exception {
        startSignedIn(null);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(MyApplication.getApplication().appDeath);
        push("usr2");
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartingSplash.class.getName(), open.getComponent().getClassName());

        server.answerLate(300);
        HomeMapCategory home = startApp(open);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Chat chat = next(home, Chat.class);
        waitFor(() -> "Chat with Anna".equals(chat.getTitle().toString()));
        ListView history = chat.findViewById(R.id.chat);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("hi", ChatTest.text(ChatTest.row(history, 0), R.id.lastMessage));
    }

    /**
     * BaseActivity shows nothing for a type 1 push about yourself, a type 2 push for your own inbox
     * or a payload that does not parse; a type 1 push about another shows its text.
     */
    @Test
    public void pushesThatShowNothing() throws Exception {
        startSignedIn(null);
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        local("{\"t\":\"1\",\"id\":\"usr1\",\"message\":\"about me\"}");
        local("{\"t\":\"2\",\"inbox\":\"usr1\"}");
        local("{\"t\":\"1\",");
        pause();
        assertNull(snackbar(inbox));
        local("{\"t\":\"1\",\"id\":\"usr2\",\"message\":\"Anna is near\"}");
        waitFor(() -> "Anna is near".equals(snackbar(inbox)));
    }

    /** A screen with no coordinator layout (becoming a guide) shows the push in its content view. */
    @Test
    public void pushOnAScreenWithoutCoordinatorLayoutShowsTheSnackbar() throws Exception {
        startSignedIn(null);
        AreYouTravelGuide guide = Robolectric.buildActivity(AreYouTravelGuide.class).setup().get();
        local("{\"t\":\"1\",\"id\":\"usr2\",\"message\":\"Anna is near\"}");
        waitFor(() -> "Anna is near".equals(snackbar(guide)));
    }
}
