/*
 * Drives the tour screens: tapping a marker fills the bottom bar, tapping a row opens GuideDetail
 * or an alert, and GuideDetail feeds its web page through javascript: URLs. A recording WebView
 * shadow keeps every URL, so loadPage can check each call against functions and element ids in the
 * HTML and tour.js assets. The home field is shared between tapPlace and tapRow, so a test must
 * call tapPlace before tapRow.
 */
package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers the recording shadow, so every WebView created in these tests keeps its URL history.
 */
@Config(shadows = TourTest.ShadowRecordingWebView.class)
public class TourTest extends AppTest {

    /** Keeps every URL a WebView is given (the page's javascript: calls), not only the last. */
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        /**
         * URLs in call order; loadPage treats entry 0 as the page load and every later entry as a
         * javascript: call.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps getLastLoadedUrl and the rest of ShadowWebView's behaviour
            // working.
            super.loadUrl(url);
        }
    }

    private HomeMapCategory home;

    /** Starts the app signed in as a new tourist and taps the place until its rows are there. */
    private void tapPlace(String place, int rows) throws Exception {
        // Only the first call signs up and starts the app; a second tapPlace in the same test
        // reuses the open home screen.
        if (home == null) {
            registerAndLogin("ann@example.com", "annpass", "Ann");
            appLogin("ann@example.com", "annpass");
            home = startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        }
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get(place));
        // Waits until the bar holds exactly the expected rows, e.g. 3 for "cat1" and 2 for "cat4".
        waitFor(() -> home.providersHomeBottomBarArrayAdapter.getCount() == rows);
    }

    /** Taps the row of that user in the bottom bar. */
    private void tapRow(String user) {
        ListView list = home.findViewById(R.id.providersList);
        // populateItems lays out the child views, so getChildAt(i) returns a row to click.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            // path("id") on a row without an id gives an empty text, so such a row never matches.
            if (((ObjectNode) list.getItemAtPosition(i)).path("id").asText().equals(user)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    /** Finishes loading the page and answers the calls GuideDetail made, each one found in the asset. */
    private static String loadPage(GuideDetail detail, String asset) throws Exception {
        WebView web = detail.findViewById(R.id.guideWevbiew);
        ShadowRecordingWebView page = Shadow.extract(web);
        // The activity must have loaded exactly this asset before the page is finished by hand.
        assertEquals("file:///android_asset/" + asset, page.getLastLoadedUrl());
        // Nothing renders under Robolectric, so the page-finished hook is fired directly; the
        // calls it makes land in urls.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        String html = "";
        // The "\\A" delimiter makes next() return the whole stream, so html is the page followed
        // by tour.js.
        for (String file : new String[]{asset, "tour/tour.js"}) {
            try (InputStream in = detail.getAssets().open(file)) {
                html += new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        }
        assertTrue(html.contains("<script src=\"tour.js\">"));
        // Each call's function must be defined: "javascript:setValue('price', '35.0 Euro')" gives
        // "setValue", so html must contain "function setValue(".
        for (String url : page.urls.subList(1, page.urls.size())) {
            String call = url.substring("javascript:".length());
            assertTrue(url, html.contains("function " + call.substring(0, call.indexOf('(')) + "("));
            if (call.startsWith("setValue('")) {
                // Splitting on the quote puts the first argument at index 1, here "price", which
                // must appear as id="price".
                assertTrue(url, html.contains("id=\"" + call.split("'")[1] + "\""));
            }
        }
        return String.join("\n", page.urls);
    }

    /** Job 5: the guide's row opens her tour page, the flags switch its language, and she can be messaged. */
    @Test
    public void guideRowOpensHerTour() throws Exception {
        tapPlace("cat1", 3);
        tapRow("guideGiulia");
        GuideDetail detail = next(home, GuideDetail.class);
        String calls = loadPage(detail, "tour/tour.html");
        // Each fragment is the tail of a call, e.g. "price', '35.0 Euro'" matches inside
        // setValue('price', '35.0 Euro').
        for (String value : new String[]{"tourTitle', 'Gladiators and emperors'", "price', '35.0 Euro'",
                "minAttendees', '2'", "maxAttendees', '12'", "minAge', '8'", "maxAge', '80'", "weekDay', 'September 12, 2026'",
                "startHour', '10:00 AM'", "endHour', '12:30 PM'", "showFlags(['en', 'it'])"}) {
            assertTrue(value, calls.contains(value));
        }
        WebView web = detail.findViewById(R.id.guideWevbiew);
        ShadowRecordingWebView page = Shadow.extract(web);
        // Clearing leaves only the calls caused by the flag tap.
        page.urls.clear();
        page.getWebViewClient().shouldOverrideUrlLoading(web, "click://it_flag");
        assertEquals("[javascript:setValue('tourTitle', 'Gladiatori e imperatori'), "
                + "javascript:setValue('tourDescription', 'Due ore e mezza tra arena, sotterranei e anelli superiori.'), "
                + "javascript:setFlagSelected('it')]", page.urls.toString());

        detail.findViewById(R.id.guideSendMessage).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("guideGiulia", chat.getStringExtra("senderId"));
    }

    /** A tour with no translations and no daily times still opens, with no flags and no hours. */
    @Test
    public void tourWithoutTranslationsOrTimesOpens() throws Exception {
        registerAndLogin("ann@example.com", "annpass", "Ann");
        appLogin("ann@example.com", "annpass");
        // GuideDetail is built directly with JSON extras whose translations map and dailyTime list
        // are both empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideDetail.class)
                .putExtra("user", "{\"id\":\"guideGiulia\",\"publicNick\":\"Giulia\",\"userType\":2}")
                .putExtra("providerDetail", "{\"id\":\"guideGiulia\",\"checkinType\":1,\"title\":\"Forum\",\"translations\":{},"
                        + "\"schedule\":{\"startDate\":\"2026-09-12\",\"dailyTime\":[]}}");
        String calls = loadPage(Robolectric.buildActivity(GuideDetail.class, intent).setup().get(), "tour/tour.html");
        assertTrue(calls, calls.contains("showFlags([])") && calls.contains("startHour', ''"));
    }

    /** A tourist who shares opens the tourist page; one who shares nothing gives the privacy alert. */
    @Test
    public void touristRowOpensProfileOrPrivacyAlert() throws Exception {
        tapPlace("cat1", 3);
        tapRow("touristLena");
        // touristLena shares nothing, so the alert shows userdontShare and no activity is started.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.userdontShare), shadowOf(alert).getMessage().toString());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // This tap reuses the open home screen; touristTom's row opens GuideDetail with
        // tourist.html instead of tour.html.
        tapPlace("cat4", 2);
        tapRow("touristTom");
        String calls = loadPage(next(home, GuideDetail.class), "tour/tourist.html");
        assertTrue(calls.contains("setValue('touristDescription2', 'Backpacker from Dublin, always up for a morning run.')"));
    }
}
