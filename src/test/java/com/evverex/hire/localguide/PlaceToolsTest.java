/*
 * Robolectric tests drive the app's screens against the test server used by call(): the travel bot
 * reached from a map provider, rating a place, suggesting a new place, and the terms and licences
 * menu. A Geocoder shadow controlled by two static fields supplies the reverse-geocoded address,
 * so each test that builds an address sets those fields first. Most tests sign in, move between
 * screens with next(), and then check either the views or what the server stores, by reading a
 * rating or running a keyword search.
 */
package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.library.StatusVariables;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 8, 21 and 22: travel bot, ratings, suggesting a place, terms and licences. */
@Config(shadows = PlaceToolsTest.RomeGeocoder.class)
public class PlaceToolsTest extends AppTest {

    /**
     * Reverse geocoding as a test gives it: a Rome address at the asked position, or none (null).
     * The app makes a new Geocoder for each lookup, so ShadowGeocoder's per-instance list can't reach it.
     */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        /**
         * When false, getFromLocation returns null rather than an empty list; being static, it
         * holds for every Geocoder instance and carries over between tests unless a test sets it.
         */
        static boolean known = true;
        /**
         * Country code put on the address; it may be null, which the Turkish test uses, and that
         * test restores "IT" in its finally block.
         */
        static String country = "IT";

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> list = new ArrayList<>();
            if (known) {
                Address address = new Address(Locale.ITALY);
                address.setLatitude(lat);
                address.setLongitude(lon);
                address.setCountryCode(country);
                address.setLocality("Rome");
                address.setAddressLine(0, "Via Nova 1");
                list.add(address);
            }
            return known ? list : null;
        }
    }

    /**
     * The account is registered on the server before the app logs in with the same credentials;
     * the app then starts from the splash screen and ends on the home map.
     */
    private HomeMapCategory signedInHome() throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        appLogin("me@example.com", "secret1");
        return startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every fragment held by the bot is cast to TravelbotDataFragment, and the matching page's
     * root view is taken as its ListView; an AssertionError names the service when no page
     * matches.
     */
    private static ListView page(Travelbot bot, String service) {
        for (Fragment page : bot.getSupportFragmentManager().getFragments()) {
            if (((TravelbotDataFragment) page).getService().equals(service)) {
                return (ListView) page.getView();
            }
        }
        throw new AssertionError("no page " + service);
    }

    /** Job 6: the travel bot row lists the crawler's finds per service; rows open links; chat. */
    @Test
    public void travelBotListsTheCrawlerResultsOpensLinksAndChats() throws Exception {
        HomeMapCategory home = signedInHome();
        // Clicking the cat1 marker fills the providers list asynchronously, hence the wait before
        // clicking row 0, which opens the travel bot.
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get("cat1"));
        ListView providers = home.findViewById(R.id.providersList);
        waitFor(() -> providers.getCount() > 0);
        providers.performItemClick(providers.getAdapter().getView(0, null, providers), 0, 0);
        Travelbot bot = next(home, Travelbot.class);

        // The header is formatted with 7 and "Rome"; polling until the shown text equals it waits
        // for the crawler's results to arrive.
        String found = bot.getString(R.string.HaveFound, 7, "Rome");
        waitFor(() -> text(bot, R.id.travelbotFoundResults).equals(found));
        assertEquals(3, ((LinearLayout) bot.findViewById(R.id.travelbotServices)).getChildCount());
        // Each new result hands the page all its results again: the page keeps one row a link.
        assertEquals(3, page(bot, "sport").getCount());
        ((ViewPager) bot.findViewById(R.id.travelbotResultsViewPager)).setCurrentItem(2);
        // Idling the main looper lets the pager switch to page 2 and attach the winery page before
        // page() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView winery = page(bot, "winery");
        assertEquals(2, winery.getCount());
        // Clicking winery row 0 starts an ACTION_VIEW intent with that row's link.
        winery.performItemClick(winery.getAdapter().getView(0, null, winery), 0, 0);
        Intent link = shadowOf(bot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Monti_(rione_of_Rome)", link.getDataString());

        // The send-message button opens Chat with "Travelbot" as senderId.
        bot.findViewById(R.id.travelbotSendMessage).performClick();
        Intent chat = shadowOf(bot).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("Travelbot", chat.getStringExtra("senderId"));
    }

    /**
     * A place must be selected first: its "more" button shows a dialog whose rateReview entry
     * starts Ratings, and that activity is returned.
     */
    private Ratings openRatings(HomeMapCategory home) {
        home.findViewById(R.id.poiMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rateReview).performClick();
        return next(home, Ratings.class);
    }

    /** Job 8: stars and text are sent from the place's "more"; the home screen and list reload. */
    @Test
    public void ratingIsSentAndThenRead() throws Exception {
        HomeMapCategory home = signedInHome();
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get("cat1"));
        // The place's rating must have loaded, because its count is compared later, after the
        // reload.
        waitFor(() -> home.currentRating != null);
        Ratings ratings = openRatings(home);
        LinearLayout stars = ratings.findViewById(R.id.ratingBar);
        // Child 3 is the fourth star, so stars 0 to 3 show star_on and star 4 shows star_off; the
        // server later stores rate 4.
        stars.getChildAt(3).performClick();
        for (int i = 0; i < 5; i++) {
            int shown = shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i <= 3 ? R.drawable.star_on : R.drawable.star_off, shown);
        }
        ((EditText) ratings.findViewById(R.id.review)).setText("Worth the queue");
        ratings.findViewById(R.id.send).performClick();
        // Sending is asynchronous, so the test waits for the screen to finish with RATING_ADDED.
        waitFor(ratings::isFinishing);
        assertEquals(Ratings.RATING_ADDED, shadowOf(ratings).getResultCode());

        // Handing RATING_ADDED back to home makes it reload the rating, which the test polls until
        // count is 1.
        shadowOf(home).receiveResult(ratings.getIntent(), Ratings.RATING_ADDED, null);
        waitFor(() -> home.currentRating.path("count").asInt() == 1);
        Ratings again = openRatings(home);
        assertEquals(again.getString(R.string.reviews, 1), text(again, R.id.reviewsNumber));
        ListView list = again.findViewById(R.id.listViewRatings);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Worth the queue", ((TextView) row.findViewById(R.id.review)).getText().toString());
        assertEquals(4, home.currentRating.path("rates").path(0).path("rate").asInt());
    }

    /** Job 8's checks: no stars or no text sends nothing; the server's refusal is told. */
    @Test
    public void ratingNeedsStarsAndTextAndTellsARefusal() throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        appLogin("me@example.com", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ratings.class);
        intent.putExtra("idCategory", "cat1");
        // Ratings is built directly for category cat1, without passing through the home screen.
        Ratings ratings = Robolectric.buildActivity(Ratings.class, intent).setup().get();
        EditText review = ratings.findViewById(R.id.review);
        View send = ratings.findViewById(R.id.send);
        review.setText("No stars");
        // Text without stars gives the insertAReview toast; the reset makes the next check see a
        // fresh toast rather than this one.
        send.performClick();
        assertEquals(ratings.getString(R.string.insertAReview), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((LinearLayout) ratings.findViewById(R.id.ratingBar)).getChildAt(0).performClick();
        // A star with empty text gives the same toast.
        review.setText("");
        send.performClick();
        assertEquals(ratings.getString(R.string.insertAReview), ShadowToast.getTextOfLatestToast());

        // Whitespace-only text gets past that check and reaches the server, which refuses it: an
        // error toast appears, the screen stays open and the stored count stays 0.
        review.setText("   ");
        send.performClick();
        String error = ratings.getString(R.string.errorDuringRating);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ratings.isFinishing());
        JsonNode rating = call("{\"entity\":\"ratings\",\"method\":\"rating\",\"id\":\"cat1\",\"auth\":{}}");
        assertEquals(0, rating.path("data").path("count").asInt());
    }

    /**
     * Keywords are concatenated into the JSON unescaped, so they must not contain quotes. The
     * results come back grouped by place type, such as "winery" or "sport".
     */
    private static JsonNode search(String keywords) throws Exception {
        return call("{\"entity\":\"search\",\"method\":\"categories\",\"level\":3,\"keywords\":\"" + keywords
                + "\",\"auth\":{}}").path("data").path("results");
    }

    /** Job 21: a place suggested at the map position is stored and found by keyword. */
    @Test
    public void suggestedPlaceIsFoundBySearch() throws Exception {
        RomeGeocoder.known = true;
        HomeMapCategory home = signedInHome();
        // The suggestion screen shows the geocoded address of the current position, "Via Nova 1"
        // from the shadow.
        shadowOf(home).clickMenuItem(R.id.action_suggest_place);
        NewPOICreation poi = next(home, NewPOICreation.class);
        assertEquals("Via Nova 1", text(poi, R.id.place_picker));
        View submit = poi.findViewById(R.id.create_poi_button);
        // Submit is disabled until a title is typed.
        assertFalse(submit.isEnabled());
        ((EditText) poi.findViewById(R.id.place_title)).setText("Enoteca Zanzibar");
        assertTrue(submit.isEnabled());
        poi.findViewById(R.id.place_type).performClick();
        // In this flow, dialog item 2 files the place under "winery".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((EditText) poi.findViewById(R.id.place_description)).setText("Wine bar");
        submit.performClick();
        waitFor(poi::isFinishing);

        JsonNode place = search("zanzibar").path("winery").elements().next().path("detail");
        assertEquals("Enoteca Zanzibar", place.path("title").asText());
        assertEquals("Rome", place.path("venue").path("city").asText());
        // No place was picked, so the stored position is StatusVariables.locationGPS, within 1e-9.
        assertEquals(StatusVariables.locationGPS.latitude, place.path("gps").path("lat").asDouble(), 1e-9);
    }

    /** Job 21's branches: the picked place gives the position; with no address nothing is sent. */
    @Test
    public void suggestionTakesThePickedPlaceAndNeedsAnAddress() throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        appLogin("me@example.com", "secret1");
        RomeGeocoder.known = true;
        // The picker click starts an activity; feeding back a result with coordinates, name and
        // address stands in for the user's choice.
        NewPOICreation poi = Robolectric.buildActivity(NewPOICreation.class).setup().get();
        poi.findViewById(R.id.place_picker).performClick();
        Intent picker = shadowOf(poi).getNextStartedActivity();
        Intent picked = new Intent().putExtra("latitude", 41.9009).putExtra("longitude", 12.4833)
                .putExtra("name", "Trevi").putExtra("address", "Piazza di Trevi");
        shadowOf(poi).receiveResult(picker, Activity.RESULT_OK, picked);
        // The picked address replaces the geocoded one.
        assertEquals("Piazza di Trevi", text(poi, R.id.place_picker));
        ((EditText) poi.findViewById(R.id.place_title)).setText("Trevi fountain walk");
        poi.findViewById(R.id.create_poi_button).performClick();
        waitFor(poi::isFinishing);
        // With no type chosen, the place is filed under "sport", and its latitude is the picked
        // one.
        JsonNode gps = search("trevi").path("sport").elements().next().path("detail").path("gps");
        assertEquals(41.9009, gps.path("lat").asDouble(), 1e-9);

        // With the geocoder returning null, submitting shows a dialog, the screen stays open and
        // the server stores nothing.
        RomeGeocoder.known = false;
        StatusVariables.locationGPS = new LatLng(41.9, 12.5);
        NewPOICreation lost = Robolectric.buildActivity(NewPOICreation.class).setup().get();
        ((EditText) lost.findViewById(R.id.place_title)).setText("Nowhere");
        lost.findViewById(R.id.create_poi_button).performClick();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertFalse(lost.isFinishing());
        assertEquals(0, search("nowhere").size());
    }

    /**
     * Job 21 with no GPS fix, in Turkish: the place picked after the title enables the submit and,
     * with no address of its own, shows the geocoded one; the country code goes lower-cased as
     * "it", and one the geocoder lacks is left out.
     */
    @Test
    public void suggestionWithoutAFixInTurkish() throws Exception {
        registerAndLogin("me@example.com", "secret1", "Me");
        appLogin("me@example.com", "secret1");
        RomeGeocoder.known = true;
        // Under the Turkish default locale, "IT".toLowerCase() yields a dotless ı, so expecting
        // "it" checks that the country code is lower-cased without depending on the locale.
        Locale previous = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // Each row holds a keyword, the geocoder's country code and the expected stored
            // country. In the second row a null code is left out, so path("country").asText()
            // gives "".
            for (String[] walk : new String[][]{{"ostia", "IT", "it"}, {"fiumicino", null, ""}}) {
                RomeGeocoder.country = walk[1];
                NewPOICreation poi = Robolectric.buildActivity(NewPOICreation.class).setup().get();
                ((EditText) poi.findViewById(R.id.place_title)).setText(walk[0] + " walk");
                View submit = poi.findViewById(R.id.create_poi_button);
                // A title alone leaves submit disabled here; it becomes enabled only after a place
                // is picked.
                assertFalse(submit.isEnabled());
                poi.findViewById(R.id.place_picker).performClick();
                Intent picked = new Intent().putExtra("latitude", 41.75).putExtra("longitude", 12.28);
                shadowOf(poi).receiveResult(shadowOf(poi).getNextStartedActivity(), Activity.RESULT_OK, picked);
                // The picked result has no address, so the geocoded one is shown.
                assertEquals("Via Nova 1", text(poi, R.id.place_picker));
                assertTrue(submit.isEnabled());
                submit.performClick();
                waitFor(poi::isFinishing);
                JsonNode place = search(walk[0]).path("sport").elements().next().path("detail");
                assertEquals(walk[2], place.path("country").asText());
            }
        } finally {
            // Both are static, so they are restored to keep later tests unaffected.
            Locale.setDefault(previous);
            RomeGeocoder.country = "IT";
        }
    }

    /** Job 22: the menu opens the terms and the open-source licences. */
    @Test
    public void menuShowsTermsAndLicences() {
        // No sign-in is needed to reach these menu items.
        HomeMapCategory home = startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        shadowOf(home).clickMenuItem(R.id.action_terms);
        TermsAndConditions terms = next(home, TermsAndConditions.class);
        assertEquals(terms.getString(R.string.termsText), text(terms, R.id.license));
        shadowOf(home).clickMenuItem(R.id.action_licenses);
        LibLicense licences = next(home, LibLicense.class);
        // The licences screen shows the text GoogleApiAvailability returns for that screen.
        assertEquals(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(licences), text(licences, R.id.license));
    }
}
