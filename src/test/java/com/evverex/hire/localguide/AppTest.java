package com.evverex.hire.localguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.StatusVariables;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Base of the job tests: a fresh server replacement on the port R.string.serverUrl names, the
 * app's static state emptied, and helpers to run the main looper while the app's worker threads
 * talk to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final int PORT = 18089;
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(PORT);
        for (String[] field : new String[][]{
                {"com.evverex.hire.localguide.businessLogic.LoginManager", "loginManager"},
                {"com.evverex.hire.localguide.library.SharePreferencesManager", "programSettings"},
                {"com.evverex.hire.localguide.BaseActivity", "mMemoryCacheForBitmap"},
                {"com.evverex.hire.localguide.BaseActivity", "mMemoryCacheForJsonNode"},
                {"android.support.design.widget.SnackbarManager", "snackbarManager"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        StatusVariables.locationGPS = null;
    }

    /** The app's worker threads of this test end (5 s at most) before its server does. */
    @After
    public void stopServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(e -> e.getKey() != Thread.currentThread() && Arrays.stream(e.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("com.evverex.hire.localguide")))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as Android does, from StartingSplash, and returns the home screen. */
    protected HomeMapCategory startApp(Intent splashIntent) {
        ActivityController<StartingSplash> splash = Robolectric.buildActivity(StartingSplash.class, splashIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        HomeMapCategory activity = Robolectric.buildActivity(HomeMapCategory.class, home).setup().get();
        waitFor(() -> !HomeMapCategory.categoriesAlreadyInMap.isEmpty());
        return activity;
    }

    /** Opens the activity the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Calls the server as another client would (a second user, a seeded account). */
    protected static JsonNode call(String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/rapi.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(json.getBytes("UTF-8"));
        }
        connection.getOutputStream().write(bytes.toByteArray());
        return Constants.objectMapper.readTree(connection.getInputStream());
    }

    /** Registers a user through the protocol and returns its access token. */
    protected static String registerAndLogin(String email, String password, String nick) throws Exception {
        String md5 = com.evverex.hire.localguide.library.Library.md5(password);
        call("{\"entity\":\"login\",\"method\":\"register\",\"data\":{\"email\":\"" + email + "\",\"password\":\"" + md5
                + "\",\"publicNick\":\"" + nick + "\"},\"auth\":{\"provider\":\"internal\"}}");
        return call("{\"entity\":\"login\",\"method\":\"login\",\"auth\":{\"username\":\"" + email + "\",\"password\":\"" + md5
                + "\",\"provider\":\"internal\"}}").path("data").path("access_token").asText();
    }

    /** Signs the app in as that user, as the sign-in dialog's callback does. */
    protected static void appLogin(String email, String password) {
        LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.CUSTOM, email, password);
        assertTrue(LoginManager.getInstance().login() == 0);
    }

    protected static ObjectNode object(String json) throws Exception {
        return (ObjectNode) Constants.objectMapper.readTree(json);
    }
}
