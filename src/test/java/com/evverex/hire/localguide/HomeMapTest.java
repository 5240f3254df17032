/*
 * Checks the home map against the test server's seeded places. It covers how markers are drawn and
 * counted, what tapping a place lists, keyword and radius search, the More dialog, the counters
 * and the My check-ins screen. Marker state lives in HomeMapCategory's static
 * categoriesAlreadyInMap and is read under its lock. Most results arrive asynchronously, so the
 * tests wait for them. Server calls made with as set up data as a given user before startApp, so
 * the app sees it on its first load, and server.stop makes lookups fail.
 */
package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.InboxManager;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.MyProvidersManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.PoiBitmap;
import com.evverex.hire.localguide.rapi.Rapi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4, 7, 16 and 23: the home map, its places, their people and my counters. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMapTest extends AppTest {
    /**
     * This is a body fragment spliced into update calls: a single day with one slot from 09:00 to
     * 10:00.
     */
    private static final String SCHEDULE = "\"schedule\":{\"recurring\":\"once\",\"startDate\":\"2026-09-12\",\"endDate\":\"2026-09-12\","
            + "\"dailyTime\":[{\"startTime\":\"09:00:00\",\"endTime\":\"10:00:00\"}]}";

    private HomeMapCategory start() {
        return startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
    }

    private static Marker marker(String id) {
        // The map is read under the same lock the home screen holds while filling it.
        synchronized (HomeMapCategory.lockcategoriesAlreadyInMap) {
            return HomeMapCategory.categoriesAlreadyInMap.get(id);
        }
    }

    private static boolean drawn(String id, String type, int count, HomeMapCategory home) {
        // The marker's icon is compared pixel by pixel with a freshly built bitmap, so this is
        // false until the marker exists and shows exactly that type and count. The class's native
        // graphics mode gives real pixels to compare.
        return marker(id) != null && marker(id).getIcon().getBitmap().sameAs(PoiBitmap.getBitmapForPoi(type, count, home));
    }

    private static GoogleMap map(HomeMapCategory home) {
        // getMapAsync answers through a callback, so the one-slot array carries the map out of the
        // lambda. Idling runs the callback, and the result is null if it has not arrived.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Calls the server as the user of that token. */
    private static void as(String token, String entity, String method, String id, String data) throws Exception {
        // data is raw JSON inserted as is, such as an object or the bare "true" used for drop.
        call("{\"entity\":\"" + entity + "\",\"method\":\"" + method + "\",\"id\":\"" + id + "\",\"data\":" + data
                + ",\"auth\":{\"access_token\":\"" + token + "\",\"provider\":\"internal\"}}");
    }

    private static String row(ListView list, int i, int view) {
        // A fresh row is built for position i, so this works whether or not the list has laid that
        // row out.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(view)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Job 2: near places with their people count, farther ones (level 0) grey with none. */
    @Test
    public void placesAroundAreDrawnByTypeAndPeople() {
        HomeMapCategory home = start();
        // Markers appear asynchronously, so the test waits for cat9 and cat10 before checking any
        // icon.
        waitFor(() -> marker("cat9") != null && marker("cat10") != null);
        // Near places carry their people count (cat1 has 2, cat3 has 0, cat4 has 1), while cat9 is
        // drawn with 0.
        assertTrue(drawn("cat1", "tour", 2, home));
        assertTrue(drawn("cat3", "tour", 0, home));
        assertTrue(drawn("cat4", "sport", 1, home));
        assertTrue(drawn("cat9", "winery", 0, home));
    }

    /** Icon by type (others: tour), grey with nobody but its type's dot, a white badge, "9+" shifted left from 10. */
    @Test
    public void poiBitmapRules() {
        // The built activity serves only as the Context for drawing.
        BaseActivity home = Robolectric.buildActivity(TermsAndConditions.class).setup().get();
        // There is one colour per type, and museum, having no colour of its own, uses tour's (the
        // first and last entries are equal).
        int[] colours = {0xff1e64dc, 0xff2ea043, 0xff8e2462, 0xff1e64dc};
        String[] types = {"tour", "sport", "winery", "museum"};
        for (int i = 0; i < types.length; i++) {
            // Pixel (25,6) takes the type's colour when someone is there and grey 0xff969696 at 0,
            // while (25,17), the dot, keeps the type's colour either way.
            assertEquals(colours[i], PoiBitmap.getBitmapForPoi(types[i], 1, home).getPixel(25, 6));
            assertEquals(0xff969696, PoiBitmap.getBitmapForPoi(types[i], 0, home).getPixel(25, 6));
            assertEquals(colours[i], PoiBitmap.getBitmapForPoi(types[i], 0, home).getPixel(25, 17));
        }
        // A count of 0 has no badge, and 9 draws in 38..48 but not 33..37. Counts of 10 and above
        // reach 33..37, and 25 draws the same bitmap as 10.
        assertFalse(white(PoiBitmap.getBitmapForPoi("tour", 0, home), 35, 48));
        assertTrue(white(PoiBitmap.getBitmapForPoi("tour", 9, home), 38, 48));
        assertFalse(white(PoiBitmap.getBitmapForPoi("tour", 9, home), 33, 37));
        assertTrue(white(PoiBitmap.getBitmapForPoi("tour", 10, home), 33, 37));
        assertTrue(PoiBitmap.getBitmapForPoi("tour", 10, home).sameAs(PoiBitmap.getBitmapForPoi("tour", 25, home)));
    }

    private static boolean white(Bitmap b, int x0, int x1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = 2; y <= 15; y++) {
                // The red channel is bits 16 to 23 of the ARGB int; white 0xffffffff gives 0xff,
                // above the 0xb0 threshold, while the colours above stay under it.
                if ((b.getPixel(x, y) >> 16 & 0xff) > 0xb0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Title: my language's translation, else the first translation, else the top-level field. */
    @Test
    public void titleLookupOrder() throws Exception {
        // The signed-in user's only language is Italian, which sets the preference used below.
        LoginManager.getInstance().setInfoLogin(object("{\"languages\":[\"it\"]}"));
        String both = "{\"title\":\"T\",\"translations\":{\"en\":{\"title\":\"E\"},\"it\":{\"title\":\"I\"}}}";
        // Italian is present, so its title wins and "it" is the selected language.
        assertEquals("I", SearchCategoriesManager.getTitleForMyLanguage(object(both)));
        assertEquals("it", SearchCategoriesManager.getLanguageSelected(object(both)));
        String other = "{\"title\":\"T\",\"translations\":{\"de\":{\"title\":\"D\"},\"en\":{\"title\":\"E\"}}}";
        // Without Italian, the first translation listed, German, is used.
        assertEquals("D", SearchCategoriesManager.getTitleForMyLanguage(object(other)));
        assertEquals("de", SearchCategoriesManager.getLanguageSelected(object(other)));
        assertEquals("T", SearchCategoriesManager.getTitleForMyLanguage(object("{\"title\":\"T\"}")));
        // With no translations, the top-level title is used and the selected language is empty.
        assertEquals("", SearchCategoriesManager.getLanguageSelected(object("{\"title\":\"T\"}")));
    }

    /** A radius under 3 miles searches 3 (Trastevere, 1.2 miles off, is in); no answer gives -1. */
    @Test
    public void searchRaisesSmallRadiiAndFailsWithMinusOne() {
        LatLng colosseum = new LatLng(41.89021, 12.49223);
        // A radius of 1 is raised to 3 and finds 8 places.
        assertEquals(8, SearchCategoriesManager.searchCategory(colosseum, 1, null, null));
        // With the server stopped, the search answers -1.
        server.stop();
        assertEquals(-1, SearchCategoriesManager.searchCategory(colosseum, 5, null, null));
    }

    /** Job 3: a keyword finds a place far away, adds it and moves the map; no match: a toast. */
    @Test
    public void keywordSearchFindsPlacesAnywhere() throws Exception {
        String token = registerAndLogin("ann@example.com", "secret1", "Ann");
        // The suggested place lies far outside the seeded area and becomes cat11, the id the
        // search then expects.
        as(token, "categories", "suggest", "", "{\"title\":\"Brera Wine Bar\",\"type\":\"winery\",\"gps\":{\"lat\":45.4719,\"lon\":9.1881}}");
        HomeMapCategory home = start();
        search(home, "brera");
        waitFor(() -> marker("cat11") != null);
        assertTrue(drawn("cat11", "winery", 0, home));
        // Finding the place also moves the map's camera onto its latitude.
        waitFor(() -> map(home).getCameraPosition().target.latitude == 45.4719);
        search(home, "zzz");
        waitFor(() -> home.getString(R.string.noPlacesFound).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the keyword in the search bar (it has the focus once tapped) and presses search. */
    private static void search(HomeMapCategory home, String keyword) {
        EditText search = home.findViewById(R.id.searchView).findViewById(R.id.search_bar_text);
        search.requestFocus();
        search.setText(keyword);
        // This fires the editor action as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Job 4: who is there (bot, guide, tourist, me), title, distance; a level-0 marker gets its count. */
    @Test
    public void tappingAPlaceListsWhoIsThere() throws Exception {
        String token = registerAndLogin("ann@example.com", "secret1", "Ann");
        // The check-in at cat9 is made on the server before the app starts, so the app loads it
        // with the place.
        as(token, "providers", "update", "cat9", "{\"checkinType\":0," + SCHEDULE + "}");
        appLogin("ann@example.com", "secret1");
        HomeMapCategory home = start();
        waitFor(() -> marker("cat9") != null);
        assertTrue(drawn("cat9", "winery", 0, home));
        ListView list = home.findViewById(R.id.providersList);

        home.onMarkerClick(marker("cat1"));
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Colosseum and Underground Tour", text(home, R.id.poiTitle));
        // A near place shows its distance in metres, a far one in kilometres.
        assertTrue(text(home, R.id.poiDistance).endsWith(" mt"));
        assertEquals("Travel bot", row(list, 0, R.id.profileNameRow));
        assertEquals("Giulia Guide", row(list, 1, R.id.profileNameRow) + " " + row(list, 1, R.id.profileTypeBottomBar));
        assertEquals("Lena Tourist", row(list, 2, R.id.profileNameRow) + " " + row(list, 2, R.id.profileTypeBottomBar));

        home.onMarkerClick(marker("cat9"));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(text(home, R.id.poiDistance).endsWith(" km"));
        // The user's own row is labelled "You", and the button reads edit.
        assertEquals("You", row(list, 1, R.id.profileTypeBottomBar));
        assertEquals("Edit check-in", text(home, R.id.imHere));
        // Tapping cat9 redraws its marker with a count of 1, although it started at 0.
        assertTrue(drawn("cat9", "winery", 1, home));
    }

    /** Job 4's failures: a place whose people can't be looked up lists nobody (and no empty row). */
    @Test
    public void unansweredLookupListsNobody() {
        HomeMapCategory home = start();
        // The server stops after start, so the places are on the map but the people lookup fails.
        server.stop();
        home.onMarkerClick(marker("cat1"));
        PushTest.pause();
        assertEquals(0, home.providersHomeBottomBarArrayAdapter.getCount());
    }

    /** Job 7: "More" drives there through the navigation uri, or opens the place's ratings. */
    @Test
    public void moreDrivesThereOrOpensRatings() throws Exception {
        registerAndLogin("ann@example.com", "secret1", "Ann");
        appLogin("ann@example.com", "secret1");
        HomeMapCategory home = start();
        home.onMarkerClick(marker("cat1"));
        // currentRating is set once the place's ratings have loaded; the ratings extra checked
        // below comes with them.
        waitFor(() -> home.currentRating != null);
        home.findViewById(R.id.poiMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.driveWalk).performClick();
        // The interstitial starts the navigation view and finishes itself.
        DriveToInterstitial drive = next(home, DriveToInterstitial.class);
        Intent view = shadowOf(drive).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The navigation query holds cat1's latitude and longitude.
        assertEquals("google.navigation:q=41.89021,12.49223", view.getDataString());
        assertTrue(drive.isFinishing());

        home.findViewById(R.id.poiMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rateReview).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Ratings.class.getName(), rate.getComponent().getClassName());
        // idCategory carries the place's guid.
        assertEquals("3f6c2a8e-5d1b-4c7e-9a2f-1b8d4e6c7a01", rate.getStringExtra("idCategory"));
        assertEquals("Colosseum and Underground Tour", rate.getStringExtra("title"));
        assertNotNull(rate.getStringExtra("ratings"));
    }

    /** Job 23: my check-ins and my conversations (partners, not messages) counted at start. */
    @Test
    public void countersShowMyCheckinsAndConversations() throws Exception {
        String token = registerAndLogin("ann@example.com", "secret1", "Ann");
        as(token, "providers", "update", "cat1", "{\"checkinType\":0," + SCHEDULE + "}");
        // Two messages to the same partner count as one chat, because partners are counted, not
        // messages.
        as(token, "messages", "post", "guideGiulia", "{\"text\":\"Hello\"}");
        as(token, "messages", "post", "guideGiulia", "{\"text\":\"Are you there?\"}");
        appLogin("ann@example.com", "secret1");
        HomeMapCategory home = start();
        waitFor(() -> text(home, R.id.myProvidersCounter).equals("My check-ins: 1") && text(home, R.id.inboxCounter).equals("Chats: 1"));
    }

    /** A cache that is not a list of ids counts 0. */
    @Test
    public void unreadableCachesCountZero() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // One cache is not JSON at all, the other is a JSON object instead of a list; each must
        // count 0.
        for (String[] file : new String[][]{{"messages", "sendersIdMessages", "not json"}, {"providers", "myProvidersId", "{\"a\":1}"}}) {
            new File(cache, file[0]).mkdirs();
            try (FileWriter out = new FileWriter(new File(cache, file[0] + "/" + file[1]))) {
                out.write(file[2]);
            }
        }
        assertEquals(0, InboxManager.countInboxFromCache());
        assertEquals(0, MyProvidersManager.countMyProvidersFromCache());
    }

    /** Job 16: my check-ins (named by their place, a suggested one too) and tour listed; edit reopens each; a save reloads; go to moves the map. */
    @Test
    public void myCheckinsGoToAndEdit() throws Exception {
        String token = registerAndLogin("ann@example.com", "secret1", "Ann");
        // The user is made a guide so the cat4 entry can be a tour (checkinType 1).
        as(token, "user", "update", "usr1", "{\"userType\":2}");
        as(token, "providers", "update", "cat1", "{\"checkinType\":0," + SCHEDULE + "}");
        as(token, "providers", "update", "cat4", "{\"checkinType\":1," + SCHEDULE
                + ",\"translations\":{\"en\":{\"title\":\"Morning run\",\"description\":\"Three laps\"}}}");
        appLogin("ann@example.com", "secret1");
        // This suggestion goes through the app's client with the session from appLogin, and the
        // place it creates becomes cat11.
        Rapi.suggestCategory(new JSONObject("{\"title\":\"Brera Wine Bar\",\"type\":\"winery\",\"gps\":{\"lat\":45.4719,\"lon\":9.1881}}"));
        as(token, "providers", "update", "cat11", "{\"checkinType\":0," + SCHEDULE + "}");
        HomeMapCategory home = start();
        waitFor(() -> text(home, R.id.myProvidersCounter).equals("My check-ins: 3"));
        home.findViewById(R.id.myProvidersCounter).performClick();
        MyProviders my = next(home, MyProviders.class);
        ListView list = my.findViewById(R.id.myProvidersList);
        assertEquals(3, list.getAdapter().getCount());
        // Check-ins are named by their place, and the tour by its own translated title.
        assertEquals("Colosseum and Underground Tour", row(list, 0, R.id.titleProvider));
        assertEquals("Morning run", row(list, 1, R.id.titleProvider));
        assertEquals("Brera Wine Bar", row(list, 2, R.id.titleProvider));

        // Edit on a plain check-in opens the check-in dialog, naming the place with its city.
        choose(list, 0, 1);
        Dialog checkin = ShadowDialog.getLatestDialog();
        assertEquals("Colosseum and Underground Tour (Rome)", ((TextView) checkin.findViewById(R.id.place)).getText().toString());
        checkin.dismiss();
        choose(list, 1, 1);
        Intent tour = shadowOf(my).getNextStartedActivity();
        assertEquals(CreateTour.class.getName(), tour.getComponent().getClassName());

        // The cat1 check-in is dropped on the server; RESULT_OK then makes the list reload with
        // two rows.
        as(token, "providers", "drop", "cat1", "true");
        shadowOf(my).receiveResult(tour, android.app.Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Go to on what is now row 0, formerly row 1, finishes with GOTO, and its result intent
        // moves home's camera to that place.
        choose(list, 0, 0);
        assertTrue(my.isFinishing());
        assertEquals(MyProviders.GOTO, shadowOf(my).getResultCode());
        shadowOf(home).receiveResult(new Intent(home, MyProviders.class), MyProviders.GOTO, shadowOf(my).getResultIntent());
        assertEquals(new LatLng(41.88611, 12.48515), map(home).getCameraPosition().target);
    }

    /** A cached check-in with no coordinates has nowhere to go: the list stays open. */
    @Test
    public void goToWithoutCoordinatesKeepsTheList() throws Exception {
        // The cache holds one id, p1, whose detail has no coordinates, and MyProviders reads its
        // list from this cache.
        FileManager.writeJsonToFileInCache(Constants.objectMapper.readTree("[\"p1\"]"), "providers/myProvidersId");
        FileManager.writeJsonToFileInCache(object("{\"checkinType\":0,\"translations\":{\"en\":{\"title\":\"Forum\"}}}"),
                "providers/myProvidersDetailp1");
        MyProviders my = Robolectric.buildActivity(MyProviders.class).setup().get();
        choose((ListView) my.findViewById(R.id.myProvidersList), 0, 0);
        assertFalse(my.isFinishing());
    }

    /** Taps a row of my check-ins, then the action (0 go to, 1 edit) in its dialog. */
    private static void choose(ListView list, int row, int action) {
        // The row view is built fresh, so the click works without any layout pass.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getAdapter().getView(action, null, actions), action, action);
        // Idling runs the work the chosen action posts before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
