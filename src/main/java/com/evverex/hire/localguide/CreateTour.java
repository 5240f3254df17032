/*
 * Lets a guide create a tour for the category passed in the intent, or edit and delete one when
 * existing provider details are passed too. onCreate parses the two JSON extras, then wires the
 * currency chooser, six language flags, date and time pickers and the submit button. Per-language
 * titles and descriptions live in two parallel arrays indexed like the flags, and
 * selectedLanguagePosition marks which slot the two editors currently show. The pickers fill the
 * ISO strings and calendars that the submit handler validates, packs into JSON and sends through
 * Rapi on a background thread, reporting back on the UI thread. In edit mode initView fills the
 * form after every listener is set.
 */
package com.evverex.hire.localguide;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateTour extends BaseActivity {

    /**
     * Set only by selectTime; stays null until a start time is picked, which submit reports as
     * missing. Both calendars share one fixed day, so comparing them compares only the time of
     * day.
     */
    private Calendar startTimeCalendar;
    private Calendar endTimeCalendar;
    /**
     * Index into flags, the languages arrays and both text arrays for the language whose text the
     * editors show; starts at 0, English.
     */
    private int selectedLanguagePosition;

    /**
     * Six entries, so index i here, in both text arrays and in the languages arrays always means
     * the same language.
     */
    ImageView [] flags = new ImageView[6];

    /**
     * A slot stays null until its flag is left, submit saves the editor into it, or initView fills
     * it.
     */
    String [] tourDescriptionForLanguages = new String[6];
    String [] tourTitleForLanguages = new String[6];

    /**
     * Four-digit year, month and day joined by dashes; sent as both startDate and endDate of the
     * schedule.
     */
    private String dateIso;
    /**
     * 24-hour "HH:mm:ss" form; a pick of 9:05 pm gives "21:05:00".
     */
    private String startTimeIso;
    private String endTimeIso;

    /**
     * Parsed from the "categoryData" extra; its guid keys both the update and the drop call, and
     * its title and venue city fill the place label.
     */
    private ObjectNode category;

    /**
     * Parsed from the "providerDetail" extra; when non-null the screen switches to edit mode with
     * a delete button.
     */
    private ObjectNode providerDetail;

    /**
     * Set as the result after both a successful save and a successful delete, so the caller gets
     * the same code either way.
     */
    public static final int TOUR_CREATED = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tour);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // Any parse failure is swallowed, leaving the field null; if the first line fails, the
            // second is not reached.
            category = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("categoryData"));
            providerDetail = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("providerDetail"));
        } catch (Exception ex){

        }



        TextView heyBuddies = findViewById(R.id.heyBuddies);
        heyBuddies.setText(getString(R.string.heyBuddiesGuide, LoginManager.getInstance().getNickName()));

        TextView place = findViewById(R.id.place);

        // Needs title and venue.city in the category, shown as e.g. "Old Town (Rome)".
        place.setText(category.get("title").asText() + " ("+ category.get("venue").get("city").asText() +")");


        final TextView currencyET = findViewById(R.id.currency);
        currencyET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag holds the index chosen last, so reopening preselects it; -1 leaves no
                // item checked.
                Object currentSelectedPosition = currencyET.getTag();

                if (currentSelectedPosition == null){
                    currentSelectedPosition = -1;
                }

                final String [] curencies = new String []{"Euro", "USD", "Pounds"};

                AlertDialog.Builder builder = new AlertDialog.Builder(CreateTour.this);
                // Picking an item sets text and tag and dismisses at once, so the dialog needs no
                // confirm button.
                builder.setSingleChoiceItems(curencies, ((Integer)currentSelectedPosition).intValue(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                currencyET.setText(curencies[i]);

                                currencyET.setTag(i);
                                dialogInterface.dismiss();
                            }
                        }
                );

                builder.setNegativeButton(getString(R.string.cancel), null).setCancelable(true);

                builder.show();

            }
        });

        final TextView tourTitleLabel = findViewById(R.id.tourTitleDescription);

        final EditText tourDescription = findViewById(R.id.tourDescription);

        final EditText tourTitle = findViewById(R.id.tourTitle);

        flags[0] = findViewById(R.id.flag1);
        flags[1] = findViewById(R.id.flag2);
        flags[2] = findViewById(R.id.flag3);
        flags[3] = findViewById(R.id.flag4);
        flags[4] = findViewById(R.id.flag5);
        flags[5] = findViewById(R.id.flag6);

        // Flag order; these codes are also the keys of the label JSON and of the translations
        // object sent out.
        final String [] languages = new String[]{"en","de","fr","it","es", "zh"};

        // English starts as the selected language: pink and fully opaque.
        flags[0].setAlpha(1.0f);
        flags[0].setBackgroundResource(R.drawable.background_circle_pink);

        // Raw JSON that maps each language code to the label shown above the editors.
        final ObjectNode tourTitleLabelForLanguages = (ObjectNode) Library.getJsonFromRaw(R.raw.create_tour_labels);

        tourTitleLabel.setText(tourTitleLabelForLanguages.get("en").asText());

        selectedLanguagePosition = 0;

        // On a flag click the editors are first saved into the slot being left, then every flag is
        // repainted from its stored text, then the clicked flag becomes the selection and its
        // label and text are loaded. Saving before selectedLanguagePosition changes is what keeps
        // one language's text out of another's slot.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tourDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();

                tourTitleForLanguages[selectedLanguagePosition] = tourTitle.getText().toString();

                int i;
                for (i = 0;i < flags.length; i ++){
                    ImageView flag = flags[i];

                    // Either text is enough: title "" with description "Walk" still turns the flag
                    // blue.
                    if ((tourDescriptionForLanguages[i] != null && tourDescriptionForLanguages[i].length() > 0) ||
                            (tourTitleForLanguages[i] != null && tourTitleForLanguages[i].length() > 0)){
                        flag.setBackgroundResource(R.drawable.background_circle_blue);
                        flag.setAlpha(1.0f);
                    } else {
                        flag.setBackground(null);
                        flag.setAlpha(0.4f);
                    }
                }

                // The clicked view is matched by identity; callOnClick from submit passes the flag
                // itself, so it matches too.
                for (i = 0;i < flags.length; i ++){
                    if (v == flags[i]){
                        selectedLanguagePosition = i;
                    }
                }


                // Overrides the blue or faded look the loop just gave the selected flag.
                v.setBackgroundResource(R.drawable.background_circle_pink);
                v.setAlpha(1.0f);

                    tourTitleLabel.setText(tourTitleLabelForLanguages.get(languages[selectedLanguagePosition]).asText());

                    tourDescription.setText(tourDescriptionForLanguages[selectedLanguagePosition]);
                    // Puts the cursor after the loaded text.
                    tourDescription.setSelection(tourDescription.getText().length());

                    tourTitle.setText(tourTitleForLanguages[selectedLanguagePosition]);
                    tourTitle.setSelection(tourTitle.getText().length());

            }
        };

        for (ImageView flag : flags){
            flag.setOnClickListener(onclick);
        }


        // The whole date row opens the picker, which writes into the R.id.date text.
        findViewById(R.id.dateLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog(findViewById(R.id.date));
            }
        });

        final TextView startTime = findViewById(R.id.startTime);
        // selectTime reads this tag to choose which pair of fields to fill; any tag other than
        // "start" fills the end pair.
        startTime.setTag("start");

        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTime(startTime);

            }
        });

        final TextView endTime = findViewById(R.id.endTime);
        endTime.setTag("end");
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTime(endTime);
            }
        });


        // Checks fields in screen order and stops at the first failure with an error on that
        // field, then builds the request JSON and sends it.
        findViewById(R.id.imHere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double price;
                String currency;
                int minAttendees;
                int maxAttendees;
                int minAge;
                int maxAge;

                EditText priceET = findViewById(R.id.price);
                String priceText = priceET.getText().toString();

                if (priceText.length() == 0){
                    priceET.setError(getString(R.string.missingValue));
                    return;
                }
                price = Double.parseDouble(priceText);

                currency = currencyET.getText().toString();

                if (currency.length() == 0){
                    currencyET.setError(getString(R.string.missingValue));
                    return;
                }

                EditText minAttendeesET = findViewById(R.id.minAttendees);
                String minAttendeesTxt = minAttendeesET.getText().toString();
                if (minAttendeesTxt.length() == 0){
                    minAttendeesET.setError(getString(R.string.missingValue));
                    return;
                }

                minAttendees = Integer.parseInt(minAttendeesTxt);

                EditText maxAttendeesET = findViewById(R.id.maxAttendees);
                String maxAttendeesTxt = maxAttendeesET.getText().toString();
                if (maxAttendeesTxt.length() == 0){
                    maxAttendeesET.setError(getString(R.string.missingValue));
                    return;
                }

                maxAttendees = Integer.parseInt(maxAttendeesTxt);

                // Only a maximum strictly below the minimum is rejected; equal values pass.
                if (maxAttendees < minAttendees){
                    maxAttendeesET.setError(getString(R.string.missingValue));
                    return;
                }

                EditText minAgeET = findViewById(R.id.minAge);
                String minAgeTxt = minAgeET.getText().toString();
                if (minAgeTxt.length() == 0){
                    minAgeET.setError(getString(R.string.missingValue));
                    return;
                }

                minAge = Integer.parseInt(minAgeTxt);

                EditText maxAgeET = findViewById(R.id.maxAge);
                String maxAgeTxt = maxAgeET.getText().toString();
                if (maxAgeTxt.length() == 0){
                    maxAgeET.setError(getString(R.string.missingValue));
                    return;
                }

                maxAge = Integer.parseInt(maxAgeTxt);

                if (maxAge < minAge){
                    maxAgeET.setError(getString(R.string.missingValue));
                    return;
                }

                // Date, start and end are checked for presence before their order, so after()
                // below never sees a null.
                if (dateIso == null){
                    TextView dateTV = findViewById(R.id.date);
                    dateTV.setError(getString(R.string.missingValue));
                    return ;
                }

                if (startTimeCalendar == null){
                    startTime.setError(getString(R.string.missingValue));
                    return ;
                }

                if (endTimeCalendar == null){
                    endTime.setError(getString(R.string.missingValue));
                    return ;
                }

                // after() is strict, so equal times pass; 14:00 to 09:30 is rejected, since both
                // calendars share a day.
                if (startTimeCalendar.after(endTimeCalendar)){
                    startTime.setError(getString(R.string.missingValue));
                    return ;
                }


                // The shown language's editor text is only stored on a flag switch, so it is saved
                // here before the arrays are checked.
                tourDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();

                // These two checks mark the editor but do not return; submission is stopped below
                // only when no language has both a title and a description.
                if (     isMissing(tourDescriptionForLanguages[0])
                        &&  isMissing(tourDescriptionForLanguages[1])
                        &&  isMissing(tourDescriptionForLanguages[2])
                        &&  isMissing(tourDescriptionForLanguages[3])
                        &&  isMissing(tourDescriptionForLanguages[4])
                        &&  isMissing(tourDescriptionForLanguages[5]) ){
                    tourDescription.setError(getString(R.string.missingValue));
                }

                tourTitleForLanguages[selectedLanguagePosition] = tourTitle.getText().toString();

                if (     isMissing(tourTitleForLanguages[0])
                        &&  isMissing(tourTitleForLanguages[1])
                        &&  isMissing(tourTitleForLanguages[2])
                        &&  isMissing(tourTitleForLanguages[3])
                        &&  isMissing(tourTitleForLanguages[4])
                        &&  isMissing(tourTitleForLanguages[5]) ){
                    tourTitle.setError(getString(R.string.missingValue));
                }

                // A fresh request body; this local shadows the field, so the loaded tour read by
                // initView is left as is.
                final ObjectNode providerDetail = Constants.objectMapper.createObjectNode();
                providerDetail.put("checkinType", 1);


                providerDetail.put("price", price);
                providerDetail.put("currency", currency);

                ObjectNode attendees = Constants.objectMapper.createObjectNode();
                attendees.put("minQuantity",minAttendees);
                attendees.put("maxQuantity",maxAttendees);
                attendees.put("ageMin",minAge);
                attendees.put("ageMax",maxAge);

                providerDetail.set("attendees",attendees);

                // A single occurrence: start and end date are the picked day, with one dailyTime
                // entry.
                ObjectNode schedule = Constants.objectMapper.createObjectNode();

                schedule.put("recurring", "once");

                schedule.put("startDate", dateIso);
                schedule.put("endDate", dateIso);

                ArrayNode dailyTime = Constants.objectMapper.createArrayNode();

                ObjectNode time = Constants.objectMapper.createObjectNode();

                time.put("startTime", startTimeIso);
                time.put("endTime", endTimeIso);

                dailyTime.add(time);

                schedule.set("dailyTime", dailyTime);

                providerDetail.set("schedule", schedule);

                // A language is sent only when both its title and description are non-empty; a
                // half-filled one is left out, gets an error on its empty editor and is switched
                // to.
                boolean oneTranslation = false;

                ObjectNode translations = Constants.objectMapper.createObjectNode();

                // Example: en has both, de only a title; translations gets just "en", the de flag
                // is selected with a description error, and sending still goes ahead because
                // oneTranslation is true.
                for (int i = 0; i< tourTitleForLanguages.length; i ++){
                    if (!isMissing(tourTitleForLanguages[i]) && !isMissing(tourDescriptionForLanguages[i])){

                        ObjectNode currentNode = Constants.objectMapper.createObjectNode();

                        currentNode.put("title",tourTitleForLanguages[i]);
                        currentNode.put("description",tourDescriptionForLanguages[i]);

                        translations.set(languages[i], currentNode);

                        oneTranslation = true;
                    } else {

                        if (isMissing(tourTitleForLanguages[i]) && !isMissing(tourDescriptionForLanguages[i])){
                            tourTitle.setError(getString(R.string.missingValue));
                            // callOnClick runs the flag listener, which saves the current editors
                            // before loading language i.
                            flags[i].callOnClick();
                        }

                        if (isMissing(tourDescriptionForLanguages[i]) && !isMissing(tourTitleForLanguages[i])){
                            tourDescription.setError(getString(R.string.missingValue));
                            flags[i].callOnClick();
                        }

                    }
                }

                // Both editors are marked and nothing is sent when no language qualified.
                if (!oneTranslation){
                    tourTitle.setError(getString(R.string.missingValue));
                    tourDescription.setError(getString(R.string.missingValue));
                    return;
                }


                providerDetail.set("translations", translations);

                // Paired with stopAnimation in the UI-thread callback below.
                startAnimation(null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                           // The Jackson tree is written out and reparsed as an org.json
                           // JSONObject, the type updateProviders takes.
                           String dataString = Constants.objectMapper.writeValueAsString(providerDetail);

                            // Runs off the main thread; the same call serves create and edit,
                            // keyed by the category guid, and a non-null response counts as
                            // success.
                            final JsonNode resp = Rapi.updateProviders(category.get("guid").asText(), new JSONObject(dataString));

                            // Toasts, setResult and finish touch the activity, so they run on the
                            // main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    stopAnimation();

                                    if (resp != null) {
                                        Toast.makeText(CreateTour.this, getString(R.string.tourCreated), Toast.LENGTH_SHORT).show();
                                        setResult(TOUR_CREATED);
                                        finish();
                                    } else {
                                        Toast.makeText(CreateTour.this, getString(R.string.errorDuringCreationOfTour), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }

            // Null or empty.
            private boolean isMissing(String text) {
                return text == null || text.length() == 0;
            }
        });

        // initView runs only after every listener exists; if it throws, the error is printed and
        // the delete button stays hidden because it is shown after initView returns.
        if (providerDetail != null) {
            try {
                initView();

                View delete = findViewById(R.id.delete);

                delete.setVisibility(View.VISIBLE);


                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteTour();
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Drops the provider for the category guid off the main thread; true gives the same result
     * code as a save and closes the screen, false shows a toast and stays.
     */
    private void deleteTour() {
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean resp = Rapi.dropProvider(category.get("guid").asText());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        stopAnimation();

                        if (resp){
                            Toast.makeText(CreateTour.this,getString(R.string.tourRemoved), Toast.LENGTH_SHORT).show();
                            setResult(TOUR_CREATED);
                            finish();
                        } else {
                            Toast.makeText(CreateTour.this,getString(R.string.errorDuringRemovalOfTour),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Fills every form field from providerDetail, turning stored ISO dates and times into locale
     * display forms, and loads the language arrays and flags.
     */
    private void initView() throws Exception {

        // Stored ISO date to Date, then to the device's long date style.
        String startdate = providerDetail.get("schedule").get("startDate").asText();

        Date startDateD = Library.getDateObjectFromISO8601(startdate);

        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        startdate = dateFormat.format(startDateD);

        ((TextView) findViewById(R.id.date)).setText(startdate);

        // Only the first dailyTime entry is read, matching the single entry submit builds.
        String startTime = providerDetail.get("schedule").get("dailyTime").get(0).get("startTime").asText();

        Date startTimeD = Library.getDateFromTime(startTime);

        // This short time format is reused for the end time below.
        dateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

        startTime = dateFormat.format(startTimeD);

        ((TextView) findViewById(R.id.startTime)).setText(startTime);

        String endTime = providerDetail.get("schedule").get("dailyTime").get(0).get("endTime").asText();

        Date endTimeD = Library.getDateFromTime(endTime);

        endTime = dateFormat.format(endTimeD);

        ((TextView) findViewById(R.id.endTime)).setText(endTime);

        ((TextView) findViewById(R.id.price)).setText(providerDetail.get("price").asText());

        ((TextView) findViewById(R.id.currency)).setText(providerDetail.get("currency").asText());

        ((TextView) findViewById(R.id.minAttendees)).setText(providerDetail.get("attendees").get("minQuantity").asText());

        ((TextView) findViewById(R.id.maxAttendees)).setText(providerDetail.get("attendees").get("maxQuantity").asText());


        ((TextView) findViewById(R.id.minAge)).setText(providerDetail.get("attendees").get("ageMin").asText());

        ((TextView) findViewById(R.id.maxAge)).setText(providerDetail.get("attendees").get("ageMax").asText());

        // same order as the flags in onCreate
        final String [] languages = new String[]{"en","de","fr","it","es","zh"};

        // A language absent here gets empty strings rather than null, so the flag loop can call
        // length() without null checks.
        JsonNode translations = providerDetail.get("translations");

        int i;
        for ( i = 0; i< languages.length; i ++){

            JsonNode translation = translations.get(languages[i]);

            if (translation != null){
                tourTitleForLanguages[i] = translation.get("title").asText();

                tourDescriptionForLanguages[i] = translation.get("description").asText();
            } else {
                tourTitleForLanguages[i] = "";
                tourDescriptionForLanguages[i] = "";
            }
        }

        final EditText tourDescription = findViewById(R.id.tourDescription);

        final EditText tourTitle = findViewById(R.id.tourTitle);

        // Becomes true once the first language with content has been made the selection.
        boolean pink = false;


        for (i = 0;i < flags.length; i ++){
            ImageView flag = flags[i];

            // Both arrays are fully set by the loop above, which ran over six codes, the same
            // count as flags.
            if ((tourDescriptionForLanguages[i].length() > 0) || tourTitleForLanguages[i].length() > 0){

                // The first language with content is selected: pink, its label, and loaded into
                // the editors. The others with content go blue.
                if (!pink){
                    flag.setBackgroundResource(R.drawable.background_circle_pink);

                    tourDescription.setText(tourDescriptionForLanguages[i]);
                    tourTitle.setText(tourTitleForLanguages[i]);
                    selectedLanguagePosition = i;
                    ((TextView) findViewById(R.id.tourTitleDescription)).setText(Library.getJsonFromRaw(R.raw.create_tour_labels).get(languages[i]).asText());
                    pink = true;
                } else {
                    flag.setBackgroundResource(R.drawable.background_circle_blue);
                }

                // Pink and blue flags alike are fully opaque.
                flag.setAlpha(1.0f);
            } else {
                // Languages without text stay faded, as in the flag listener.
                flag.setBackground(null);
                flag.setAlpha(0.4f);
            }
        }

    }

    /**
     * Opens on today's date; a pick writes the long locale date into textView and the ISO form
     * into dateIso.
     */
    private void datePickerDialog(final TextView textView) {

        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // monthOfYear is zero-based like Calendar's own month, so it passes straight
                // through; the current time of day carried by getInstance is dropped by the ISO
                // pattern.
                Calendar calendar = Calendar.getInstance();

                calendar.set(year,monthOfYear, dayOfMonth);

                DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);

                textView.setText(dateFormat.format(calendar.getTime()));

                // Locale.US keeps the ISO digits and layout independent of the device locale.
                SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                dateIso = isoDate.format(calendar.getTime());

            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Opens at the current hour and minute in 24-hour mode; the TextView's tag picks the start or
     * end fields.
     */
    private void selectTime(final TextView textView) {

        Calendar newCalendar = Calendar.getInstance();

        TimePickerDialog timePickerDialog = new TimePickerDialog(CreateTour.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minutes) {

                // fixed day so that start and end times compare by time only
                Calendar c = Calendar.getInstance();
                // Hour and minute come from the picker with seconds and milliseconds zeroed, so a
                // pick of 9 and 5 gives "09:05:00".
                c.set(2016, Calendar.NOVEMBER, 28, hour, minutes, 0);
                c.set(Calendar.MILLISECOND, 0);


                DateFormat dateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

                String dateFormated = dateFormat.format(c.getTime());

                textView.setText(dateFormated);

                SimpleDateFormat isoTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

                // Only the exact tag "start" fills the start pair; endTime's "end" tag falls to
                // the else branch.
                if (textView.getTag().equals("start")){
                    startTimeIso = isoTime.format(c.getTime());
                    startTimeCalendar = c;
                } else {
                    endTimeIso = isoTime.format(c.getTime());
                    endTimeCalendar =  c;
                }

            }
        },newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();

    }

}
