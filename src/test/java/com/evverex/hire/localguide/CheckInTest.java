/*
 * Drives the check-in and tour screens under Robolectric against the test server that AppTest
 * provides. Each test signs a user in, starts the app from the splash and taps a place marker,
 * then works the dialogs or the CreateTour activity by clicking views and answering the pickers.
 * The pickers are found as the latest shown dialog, so pickDate and pickTime must run right after
 * the click that opens them. Results are checked through the bottom bar adapter, the counters,
 * toasts and field errors, or by reading the saved provider back from the server with call.
 */
package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckInTest extends AppTest {

    /** Starts the app signed in as a new user (a guide when asked) and taps the place. */
    private HomeMapCategory tapPlace(String place, boolean guide) throws Exception {
        // The returned access token is needed only to authorize the server-side update below.
        String token = registerAndLogin("ann@example.com", "annpass", "Ann");
        if (guide) { // the first user registered is usr1
            // The update is sent before appLogin and startApp, so the app only ever sees the user
            // after the change.
            call("{\"entity\":\"user\",\"method\":\"update\",\"id\":\"usr1\",\"data\":{\"userType\":2},"
                    + "\"auth\":{\"access_token\":\"" + token + "\",\"provider\":\"internal\"}}");
        }
        appLogin("ann@example.com", "annpass");
        // startApp launches from StartingSplash and hands back the home screen that the launch
        // reaches.
        HomeMapCategory home = startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        // The marker is looked up by place id in the static map that the home screen fills as it
        // draws places.
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get(place));
        // The people at the place arrive asynchronously, so returning before the first row would
        // let callers count an empty list.
        waitFor(() -> home.providersHomeBottomBarArrayAdapter.getCount() > 0);
        return home;
    }

    /** The type labels of the bottom bar's rows, as the list draws them. */
    private static String rows(HomeMapCategory home) {
        // populateItems makes the ListView lay out its rows; without it getChildAt finds no
        // children and the result would be empty.
        ListView list = home.findViewById(R.id.providersList);
        shadowOf(list).populateItems();
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each label is followed by ';', so two rows with labels A and B give "A;B;", and
            // contains can test for one label.
            types.append(((TextView) list.getChildAt(i).findViewById(R.id.profileTypeBottomBar)).getText()).append(';');
        }
        return types.toString();
    }

    /**
     * As in Calendar, the month is zero-based, so callers pass 8 for the ninth month, which the
     * ISO test reads back as 09.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button delivers the chosen date to the form, and idling the main looper
        // runs the work it posts before the caller's next click.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The hour is on the 24-hour clock, as the 11:00 and 15:00 picks elsewhere show.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog openCheckin(HomeMapCategory home) {
        // For a tourist this opens the check-in AlertDialog directly; for a guide it opens a
        // choice list first (see guideCreatesAndDeletesTour).
        home.imHere.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks 2026-09-20, 9:30 to 11:00 in the check-in dialog and saves. */
    private static void checkIn(AlertDialog dialog) {
        // The steps run in this order because each picker is read as the latest dialog, which is
        // the one the click just before it opened.
        dialog.findViewById(R.id.date).performClick();
        pickDate(2026, 8, 20);
        dialog.findViewById(R.id.startTime).performClick();
        pickTime(9, 30);
        dialog.findViewById(R.id.endTime).performClick();
        pickTime(11, 0);
        // This imHere is the dialog's own save button, a different view from home.imHere.
        dialog.findViewById(R.id.imHere).performClick();
    }

    /** Job 14: check in at a place, see it counted and prefilled, then delete it. */
    @Test
    public void touristChecksInAndDeletes() throws Exception {
        HomeMapCategory home = tapPlace("cat2", false);
        AlertDialog dialog = openCheckin(home);
        checkIn(dialog);
        // Two rows means the one person already at the place plus the new check-in, and a
        // successful save closes the dialog.
        waitFor(() -> !dialog.isShowing() && home.providersHomeBottomBarArrayAdapter.getCount() == 2);
        assertTrue(rows(home).contains(home.getString(R.string.you)));
        // Once the user has a check-in at the place, the home button's label switches from check
        // in to edit.
        assertEquals(home.getString(R.string.editCheckin), home.imHere.getText().toString());
        TextView counter = home.findViewById(R.id.myProvidersCounter);
        // The counter is formatted from the myCheckinsCount string with the count, and it updates
        // after the save, so the test waits for it.
        waitFor(() -> counter.getText().toString().equals(home.getString(R.string.myCheckinsCount, 1)));

        AlertDialog again = openCheckin(home);
        // Reopening prefills the saved times, and only the leading "9:30" of the start field is
        // compared.
        assertTrue(((TextView) again.findViewById(R.id.startTime)).getText().toString().startsWith("9:30"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.delete).getVisibility());
        // Delete shows only when editing; it brings the list back to one row and the counter back
        // to 0.
        again.findViewById(R.id.delete).performClick();
        waitFor(() -> !again.isShowing() && home.providersHomeBottomBarArrayAdapter.getCount() == 1);
        waitFor(() -> counter.getText().toString().equals(home.getString(R.string.myCheckinsCount, 0)));
    }

    /** In a language with digits of its own, the check-in still sends its date and times in ISO digits. */
    @Test
    public void checkinSendsIsoDigitsInAnyLanguage() throws Exception {
        HomeMapCategory home = tapPlace("cat2", false);
        // The default locale is saved here and restored in finally, so later tests do not run in
        // Arabic even if the wait fails.
        Locale previous = Locale.getDefault();
        // Number formatting in this locale can use its own digits, so a date or time formatted
        // without a fixed locale would reach the server in those digits.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            AlertDialog dialog = openCheckin(home);
            checkIn(dialog);
            waitFor(() -> !dialog.isShowing());
        } finally {
            Locale.setDefault(previous);
        }
        // usr1 is the first user registered, and providerDetail is read with empty auth.
        JsonNode schedule = call("{\"entity\":\"user\",\"method\":\"providerDetail\",\"id\":\"usr1\",\"category\":\"cat2\",\"auth\":{}}")
                .path("data").path("schedule");
        // The date, start time and end time are joined by spaces; the times come back with
        // seconds, so the 9:30 pick reads 09:30:00.
        assertEquals("2026-09-20 09:30:00 11:00:00", schedule.path("startDate").asText() + " "
                + schedule.path("dailyTime").path(0).path("startTime").asText() + " " + schedule.path("dailyTime").path(0).path("endTime").asText());
    }

    /** Job 4's pictures: a row reused while its picture loads keeps its new user's look; a missing picture is not saved. */
    @Test
    public void reusedRowKeepsItsOwnPicture() throws Exception {
        registerAndLogin("ann@example.com", "annpass", "Ann");
        appLogin("ann@example.com", "annpass");
        // This check-in is made through the app's client with the session appLogin opened. It uses
        // checkinType 0, as the other plain check-ins here do.
        Rapi.updateProviders("cat1", new JSONObject("{\"checkinType\":0,\"schedule\":{\"startDate\":\"2026-09-12\","
                + "\"dailyTime\":[{\"startTime\":\"09:00:00\",\"endTime\":\"10:00:00\"}]}}"));
        File png = File.createTempFile("picture", ".png");
        // An 80 by 60 image is written to a temporary file only so that there is something to
        // upload.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        String uploads = RuntimeEnvironment.getApplication().getString(R.string.serverUrl) + "/uploads/";
        // uploadPicture answers JSON whose path is joined to the uploads folder to form the
        // picture's url.
        String url = uploads + Rapi.uploadPicture(png).path("path").asText();
        // Setting the user's picture makes the user's own row load this url.
        Rapi.setUserInfo("usr1", new JSONObject().put("picture", url));
        HomeMapCategory home = startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get("cat1"));
        ListView list = home.findViewById(R.id.providersList);
        // Four rows at cat1: the three people that tappingAPlaceListsWhoIsThere lists, plus the
        // signed-in user, last at index 3.
        waitFor(() -> list.getAdapter().getCount() == 4);
        // With no view to reuse, getView builds a fresh row for the user, which starts loading the
        // user's picture.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(home.getString(R.string.you), ((TextView) row.findViewById(R.id.profileTypeBottomBar)).getText().toString());
        // The same view is handed back for row 2, as ListView recycling would, while the picture
        // load is still running.
        list.getAdapter().getView(2, row, list);
        // The bitmap in the memory cache shows that the load finished; the pause then lets its
        // late update reach the row.
        waitFor(() -> home.getBitmapFromMemCache(url) != null);
        PushTest.pause();
        ImageView picture = row.findViewById(R.id.profilePictureRow);
        // The recycled row now shows row 2's person, so it must still hold the default user
        // drawable and not the late picture.
        assertEquals(R.drawable.user, shadowOf(picture.getDrawable()).getCreatedFromResId());

        File missing = new File(home.getCacheDir(), "missing");
        // A url the server does not have makes downloadImage return false, and the target file is
        // not left behind.
        assertFalse(Rapi.downloadImage(uploads + "none.jpg", missing.getPath()));
        assertFalse(missing.exists());
        assertNull(LoginManager.getProfilePictureUrlFromUserInfo(null));
    }

    /** Not signed in, "I'm here" asks to sign in first. */
    @Test
    public void checkinNeedsSession() {
        // There is no appLogin here, so the app has no session.
        HomeMapCategory home = startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        home.onMarkerClick(HomeMapCategory.categoriesAlreadyInMap.get("cat2"));
        home.imHere.performClick();
        assertEquals(home.getString(R.string.signInFirst), ShadowToast.getTextOfLatestToast());
    }

    /** The dialog refuses a missing time and a departure before the arrival. */
    @Test
    public void checkinNeedsDateTimesInOrder() throws Exception {
        HomeMapCategory home = tapPlace("cat2", false);
        AlertDialog dialog = openCheckin(home);
        dialog.findViewById(R.id.date).performClick();
        pickDate(2026, 8, 20);
        dialog.findViewById(R.id.startTime).performClick();
        // The start time is picked while the end time is still empty.
        pickTime(11, 0);
        // Saving with the end time missing shows the selectStartEndTime toast.
        dialog.findViewById(R.id.imHere).performClick();
        assertEquals(home.getString(R.string.selectStartEndTime), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.endTime).performClick();
        // An end of 9:30 before the start of 11:00 gives the departureBeforeArrival toast, and the
        // dialog stays open for a correction.
        pickTime(9, 30);
        dialog.findViewById(R.id.imHere).performClick();
        assertEquals(home.getString(R.string.departureBeforeArrival), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    /**
     * These eleven views, in this order, are the only ones save clears and inspects, and the order
     * matches the one tourFormChecksFieldsInOrder walks.
     */
    private static final int[] TOUR_FIELDS = {R.id.price, R.id.currency, R.id.minAttendees, R.id.maxAttendees,
            R.id.minAge, R.id.maxAge, R.id.date, R.id.startTime, R.id.endTime, R.id.tourTitle, R.id.tourDescription};

    /** Clicks save and answers the fields it marks. */
    private static String save(CreateTour tour) {
        StringBuilder marked = new StringBuilder();
        // Errors are cleared first so that the answer lists only what this click marked, not marks
        // left from an earlier save.
        for (int id : TOUR_FIELDS) ((TextView) tour.findViewById(id)).setError(null);
        tour.findViewById(R.id.imHere).performClick();
        for (int id : TOUR_FIELDS) {
            // getResourceEntryName turns an id into its name, so a result reads like "tourTitle
            // tourDescription".
            if (((TextView) tour.findViewById(id)).getError() != null) marked.append(tour.getResources().getResourceEntryName(id)).append(' ');
        }
        // trim drops the trailing space, and the answer is empty when nothing was marked.
        return marked.toString().trim();
    }

    private static void type(CreateTour tour, int id, String text) {
        ((TextView) tour.findViewById(id)).setText(text);
    }

    /** Hands the finished screen's result back to home, as Android does. */
    private static void giveResult(HomeMapCategory home, Intent started, CreateTour tour) {
        // CreateTour finishes itself after a successful save or delete, and both paths are
        // expected to set TOUR_CREATED.
        waitFor(tour::isFinishing);
        assertEquals(CreateTour.TOUR_CREATED, shadowOf(tour).getResultCode());
        // The result is fed back by hand with the intent that started the screen, so home handles
        // it as if Android had returned it.
        shadowOf(home).receiveResult(started, shadowOf(tour).getResultCode(), null);
    }

    /** Job 15: a guide creates a tour at a place, then opens it from the bottom bar and deletes it. */
    @Test
    public void guideCreatesAndDeletesTour() throws Exception {
        HomeMapCategory home = tapPlace("cat2", true);
        home.imHere.performClick();
        // A guide gets a list of choices, and item 0 leads to the tour form.
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choice.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).peekNextStartedActivityForResult().intent;
        // The tour form is started for a result with request code 983.
        assertEquals(983, shadowOf(home).peekNextStartedActivityForResult().requestCode);
        CreateTour tour = next(home, CreateTour.class);
        type(tour, R.id.price, "30");
        tour.findViewById(R.id.currency).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        type(tour, R.id.minAttendees, "2");
        type(tour, R.id.maxAttendees, "10");
        type(tour, R.id.minAge, "12");
        type(tour, R.id.maxAge, "70");
        // The tour form opens its date picker from dateLayout, not from the date field.
        tour.findViewById(R.id.dateLayout).performClick();
        pickDate(2026, 9, 1);
        tour.findViewById(R.id.startTime).performClick();
        pickTime(10, 0);
        tour.findViewById(R.id.endTime).performClick();
        pickTime(12, 0);
        type(tour, R.id.tourTitle, "Forum at dawn");
        type(tour, R.id.tourDescription, "Temples before the crowds.");
        // An empty answer means no field was marked, so the tour was sent.
        assertEquals("", save(tour));
        giveResult(home, started, tour);
        // Two rows: the person already at the place plus the guide's new tour.
        waitFor(() -> home.providersHomeBottomBarArrayAdapter.getCount() == 2);
        assertTrue(rows(home).contains(home.getString(R.string.you)));

        ListView list = home.findViewById(R.id.providersList);
        // Row 1 is the guide's tour, and tapping it opens CreateTour with the saved values.
        list.performItemClick(list.getChildAt(1), 1, 1);
        started = shadowOf(home).peekNextStartedActivityForResult().intent;
        CreateTour edit = next(home, CreateTour.class);
        assertEquals("Euro", ((TextView) edit.findViewById(R.id.currency)).getText().toString());
        assertEquals("Forum at dawn", ((TextView) edit.findViewById(R.id.tourTitle)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete).getVisibility());
        edit.findViewById(R.id.delete).performClick();
        giveResult(home, started, edit);
        waitFor(() -> home.providersHomeBottomBarArrayAdapter.getCount() == 1);
        // With the tour deleted, the button goes back to check in.
        assertEquals(home.getString(R.string.checkIn), home.imHere.getText().toString());
    }

    /** CreateTour checks its fields in form order; a half-filled language is marked and shown. */
    @Test
    public void tourFormChecksFieldsInOrder() throws Exception {
        // Only categoryData is passed, with no providerDetail, so the form starts empty as a new
        // tour.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateTour.class);
        intent.putExtra("categoryData", "{\"guid\":\"g\",\"title\":\"Forum\",\"venue\":{\"city\":\"Rome\"}}");
        CreateTour tour = Robolectric.buildActivity(CreateTour.class, intent).setup().get();
        // Each save marks only the first failing field, so filling one field at a time walks
        // through the form's order.
        assertEquals("price", save(tour));
        type(tour, R.id.price, "30");
        assertEquals("currency", save(tour));
        type(tour, R.id.currency, "Euro");
        assertEquals("minAttendees", save(tour));
        type(tour, R.id.minAttendees, "5");
        assertEquals("maxAttendees", save(tour));
        type(tour, R.id.maxAttendees, "2");
        // A maximum of 2 below the minimum of 5 is marked; an equal value of 5 passes.
        assertEquals("maxAttendees", save(tour));
        type(tour, R.id.maxAttendees, "5");
        assertEquals("minAge", save(tour));
        type(tour, R.id.minAge, "18");
        assertEquals("maxAge", save(tour));
        type(tour, R.id.maxAge, "10");
        // The same rule holds for ages: 10 below 18 is marked, and 18 passes.
        assertEquals("maxAge", save(tour));
        type(tour, R.id.maxAge, "18");
        assertEquals("date", save(tour));
        tour.findViewById(R.id.dateLayout).performClick();
        pickDate(2026, 9, 1);
        assertEquals("startTime", save(tour));
        tour.findViewById(R.id.startTime).performClick();
        pickTime(15, 0);
        assertEquals("endTime", save(tour));
        tour.findViewById(R.id.endTime).performClick();
        pickTime(14, 0);
        // An end of 14:00 before a start of 15:00 marks the start time, not the end time.
        assertEquals("startTime", save(tour));
        tour.findViewById(R.id.endTime).performClick();
        pickTime(17, 0);
        // The flags switch which language the title and description fields edit. The title is
        // typed under flag4, then flag1 is chosen with nothing typed.
        tour.findViewById(R.id.flag4).performClick();
        type(tour, R.id.tourTitle, "Foro all'alba");
        tour.findViewById(R.id.flag1).performClick();
        // Both text fields are marked, and the title field again shows the flag4 text, so save has
        // switched to that language.
        assertEquals("tourTitle tourDescription", save(tour));
        assertEquals("Foro all'alba", ((TextView) tour.findViewById(R.id.tourTitle)).getText().toString());
        // The form stays open because the save was refused.
        assertFalse(tour.isFinishing());
    }

    /** Editing a tour written in Italian only: Italian is the selected language, English stays empty. */
    @Test
    public void tourEditSelectsItsFirstLanguage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateTour.class);
        intent.putExtra("categoryData", "{\"guid\":\"g\",\"title\":\"Forum\",\"venue\":{\"city\":\"Rome\"}}");
        // Passing providerDetail opens the form as an edit of this tour, which has an Italian
        // translation only.
        intent.putExtra("providerDetail", "{\"checkinType\":1,\"price\":30,\"currency\":\"Euro\","
                + "\"attendees\":{\"minQuantity\":1,\"maxQuantity\":5,\"ageMin\":10,\"ageMax\":90},"
                + "\"schedule\":{\"startDate\":\"2026-09-01\",\"dailyTime\":[{\"startTime\":\"10:00:00\",\"endTime\":\"12:00:00\"}]},"
                + "\"translations\":{\"it\":{\"title\":\"Foro\",\"description\":\"Passeggiata\"}}}");
        CreateTour tour = Robolectric.buildActivity(CreateTour.class, intent).setup().get();
        // On opening, the form shows the only translation the tour has.
        assertEquals("Foro", ((TextView) tour.findViewById(R.id.tourTitle)).getText().toString());
        // Switching flags swaps in the chosen language's text, and switching back restores the
        // Italian title.
        tour.findViewById(R.id.flag1).performClick();
        assertEquals("", ((TextView) tour.findViewById(R.id.tourTitle)).getText().toString());
        tour.findViewById(R.id.flag4).performClick();
        assertEquals("Foro", ((TextView) tour.findViewById(R.id.tourTitle)).getText().toString());
        // Its times are read on a fixed day to the minute, so equal times are equal dates.
        assertEquals(0, Library.getDateFromTime("10:00").getTime() % 60000);
    }
}
