/*
 * Runs the check-in flow for a place. A guide first chooses between creating a tour and checking
 * in as a tourist; any other user goes straight to the tourist dialog. The tourist dialog is
 * prefilled from the provider detail's schedule when one exists and lets the user pick a date and
 * start and end times. From there the user can either submit a one-off schedule to the server or
 * drop the existing entry. The picker callbacks and the confirm handler share data only through
 * this object's fields, so the fields keep the latest picks across every dialog that one instance
 * shows. Network calls run on plain threads, and their results are posted back with runOnUiThread,
 * where the busy animation stops and a HomeMapCategory or MyProviders host is refreshed.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.CreateTour;
import com.evverex.hire.localguide.HomeMapCategory;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class IamHereButton {
    /**
     * Times in HH:mm:ss form sent to the server. Each is null until the schedule or a time picker
     * sets it, and confirm refuses to submit while either is null.
     */
    private String startTimeIso;
    private String endTimeIso;
    /**
     * Both calendars are pinned to the same fixed day, so before() compares only the chosen hour
     * and minute.
     */
    private Calendar startTimeCalendar,endTimeCalendar;
    /**
     * Date string used as both the start and the end date of the submitted schedule. It is null
     * until the schedule or the date picker sets it.
     */
    private String dateIso;

    public void iamHere(BaseActivity baseActivity, ObjectNode category,ObjectNode providerDetail){
        if(LoginManager.getInstance().isUserAGuide()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
            builder.setTitle(R.string.whatKindOfCheckIn);
            // -1 leaves neither option preselected. Picking an item closes the list before
            // routing: index 0 creates a tour, and index 1 is the tourist check-in.
            builder.setSingleChoiceItems(
                    new String[]{baseActivity.getString(R.string.createNewTour), baseActivity.getString(R.string.checkinAsTourist)}, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            if (item == 0) iamHereGuide(baseActivity,category,providerDetail);
                            if (item == 1) iamHereTourist(baseActivity,category,providerDetail);

                        }
                    }
            );
            builder.setNegativeButton(baseActivity.getString(R.string.cancel), null);
            builder.show();
        }else{
            iamHereTourist(baseActivity,category,providerDetail);
        }
    }

    public void iamHereGuide(BaseActivity baseActivity, ObjectNode category,ObjectNode providerDetail) {
        // When no provider detail is passed and the host is HomeMapCategory, the bottom bar
        // adapter's own provider detail is used instead; on any other host it stays null.
        if (providerDetail == null && baseActivity instanceof HomeMapCategory)
            providerDetail = ((HomeMapCategory) baseActivity).providersHomeBottomBarArrayAdapter.myProviderDetail;
        Intent intent = new Intent(baseActivity, CreateTour.class);
        intent.putExtra("createTour", true);
        try {
            // If serialization fails the error is only logged and CreateTour still starts without
            // the failed extra. Its result comes back under REQUEST_CHECKIN.
            intent.putExtra("categoryData", Constants.objectMapper.writeValueAsString(category));
            intent.putExtra("providerDetail", Constants.objectMapper.writeValueAsString(providerDetail));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        baseActivity.startActivityForResult(intent, HomeMapCategory.REQUEST_CHECKIN);
    }

    public void iamHereTourist(final BaseActivity baseActivity,final  ObjectNode category, ObjectNode providerDetail){
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(baseActivity);
        alertBuilder.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layoutCheckin = inflater.inflate(R.layout.checkin, null, false);
        alertBuilder.setView(layoutCheckin);

        // show() returns the created dialog, which is kept as alert so the cancel, delete and
        // confirm handlers can close it. The inflated views are filled in after the dialog is
        // already visible.
        final AlertDialog alert = alertBuilder.show();
        TextView heyBuddies = layoutCheckin.findViewById(R.id.heyBuddies);
        // The heyBuddies resource is a format pattern that takes the user's nickname as its
        // argument.
        String s = String.format(baseActivity.getString(R.string.heyBuddies), LoginManager.getInstance().getNickName());
        heyBuddies.setText(s);

        TextView place = layoutCheckin.findViewById(R.id.place);
        // category must hold title and venue.city; title "Old Bridge" with city "Rivertown" shows
        // as "Old Bridge (Rivertown)".
        place.setText(category.get("title").asText() + " (" + category.get("venue").get("city").asText() + ")");

        // The note under this view is hidden unless the user allows everybody to connect with
        // them.
        if( ! LoginManager.getInstance().getEverybodyCanConnectWithMe()){
            View information_about_checkin = layoutCheckin.findViewById(R.id.informationAbountCheckin);
            information_about_checkin.setVisibility(View.GONE);
        }

        if(providerDetail == null && baseActivity instanceof HomeMapCategory)
            providerDetail =((HomeMapCategory) baseActivity).providersHomeBottomBarArrayAdapter.myProviderDetail;

        // The delete row appears only when some provider detail was found, either passed in or
        // taken from the host.
        if( providerDetail == null )  // delete
            layoutCheckin.findViewById(R.id.delete).setVisibility(View.GONE);

        final TextView date = layoutCheckin.findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog(baseActivity,date);
            }
        });

        final TextView startTime = layoutCheckin.findViewById(R.id.startTime);
        // The tag tells selectTime which pair of fields to write: "start" goes to the start
        // fields, and any other tag goes to the end fields.
        startTime.setTag("start");
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTime(baseActivity,startTime);
            }
        });

        final TextView endTime = layoutCheckin.findViewById(R.id.endTime);
        endTime.setTag("end");
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTime(baseActivity,endTime);
            }
        });


        ////////////////////////

        if(providerDetail != null){
            // The schedule's startDate and first dailyTime entry fill both the visible texts and
            // the fields confirm reads. Confirming without changes therefore resubmits the same
            // date and times.
            JsonNode shedule = providerDetail.get("schedule");
            if (shedule != null ) {
                String dateStr = shedule.path("startDate").asText();
                Library.getDateObjectFromISO8601(dateStr);
                dateStr = Library.convertRawDateToReadableDate(dateStr, false, baseActivity);
                date.setText(dateStr);
                // The raw startDate string is kept for submission, while the text view shows the
                // readable form.
                dateIso = shedule.path("startDate").asText();

                try {
                    // Any exception in this block, such as a missing dailyTime or a short or
                    // non-numeric time, is swallowed. dateIso stays set, and whatever was not
                    // reached stays unset.
                    ObjectNode times = (ObjectNode) shedule.get("dailyTime").get(0);
                    startTimeIso = times.get("startTime").asText();
                    endTimeIso = times.get("endTime").asText();
                    // Times are read by position as HH:mm: for "09:30:00", substring(0, 2) gives 9
                    // and substring(3, 5) gives 30.
                    int hourOfDay = Integer.parseInt(times.get("startTime").asText().substring(0, 2));
                    int minute = Integer.parseInt(times.get("startTime").asText().substring(3, 5));
                    startTimeCalendar = Calendar.getInstance();
                    // This is the same fixed day that selectTime uses, so calendars from the
                    // schedule and from the picker compare by time of day alone.
                    startTimeCalendar.set(2016, Calendar.NOVEMBER, 28, hourOfDay, minute, 0);
                    startTimeCalendar.set(Calendar.MILLISECOND, 0);
                    // The view shows the device's short time format, while the ISO fields keep the
                    // server's strings.
                    DateFormat format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
                    String timeStr = format.format(startTimeCalendar.getTime());
                    startTime.setText(timeStr);

                    hourOfDay = Integer.parseInt(times.get("endTime").asText().substring(0, 2));
                    minute = Integer.parseInt(times.get("endTime").asText().substring(3, 5));
                    endTimeCalendar = Calendar.getInstance();
                    endTimeCalendar.set(2016, Calendar.NOVEMBER, 28, hourOfDay, minute, 0);
                    endTimeCalendar.set(Calendar.MILLISECOND, 0);
                    format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
                    timeStr = format.format(endTimeCalendar.getTime());
                    endTime.setText(timeStr);
                } catch (Exception e) {
                }
            }
        }

        //////////////////////////


        layoutCheckin.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        layoutCheckin.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The busy animation starts before the request, and the UI-thread callback stops
                // it whatever the result.
                baseActivity.startAnimation(null);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread. Only a true result closes the dialog and
                        // refreshes the host; otherwise a toast reports the failed removal and the
                        // dialog stays open.
                        boolean resp = Rapi.dropProvider(category.get("guid").asText());
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseActivity.stopAnimation();
                                if (resp) {
                                    alert.dismiss();
                                    if(baseActivity instanceof HomeMapCategory) {
                                        ((HomeMapCategory) baseActivity).markerTaped(category);
                                        ((HomeMapCategory) baseActivity).refreshProviderFromServer();
                                    }
                                    if(baseActivity instanceof MyProviders) {
                                        ((MyProviders) baseActivity).refreshListFromServer();
                                    }
                                } else {
                                    Toast.makeText(baseActivity, baseActivity.getString(R.string.errorDuringRemovalOfCheckin), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                t.start();
            }
        });


        layoutCheckin.findViewById(R.id.imHere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date, start time and end time must all be present, whether prefilled or
                // picked, before anything is sent.
                if( startTimeIso == null || endTimeIso == null || dateIso == null){
                    Toast.makeText(baseActivity, baseActivity.getString(R.string.selectStartEndTime), Toast.LENGTH_SHORT).show();
                    return;
                }
                // With start 18:00 and end 09:00 on the shared fixed day, the end comes before the
                // start and submission is refused. Equal times pass this check.
                if( endTimeCalendar.before(startTimeCalendar )){
                    Toast.makeText(baseActivity,baseActivity.getString(R.string.departureBeforeArrival), Toast.LENGTH_SHORT).show();
                    return;
                }
                baseActivity.startAnimation(null);
                final String categoryId = category.path("guid").asText();
                // Builds the request body: categoryId, checkinType 0, and a schedule that recurs
                // once. The schedule starts and ends on dateIso and has one dailyTime entry with
                // the chosen start and end times.
                final ObjectNode data = Constants.objectMapper.createObjectNode();
                data.put("categoryId", categoryId);
                data.put("checkinType", 0);

                ObjectNode sched = Constants.objectMapper.createObjectNode();
                sched.put("recurring", "once");
                sched.put("startDate", dateIso);
                sched.put("endDate", dateIso);
                ArrayNode dayliTime = Constants.objectMapper.createArrayNode();
                ObjectNode time = Constants.objectMapper.createObjectNode();
                time.put("startTime", startTimeIso);
                time.put("endTime", endTimeIso);
                dayliTime.add(time);
                sched.set("dailyTime",dayliTime);
                data.set("schedule",sched);

                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The Jackson tree is written out and re-parsed into an org.json
                            // JSONObject, the type passed to Rapi.updateProviders.
                            String str = Constants.objectMapper.writeValueAsString(data);
                            JSONObject jsonRaw = new JSONObject(str);
                            final JsonNode resp = Rapi.updateProviders(categoryId, jsonRaw);

                            // We have response!!! Jee, we are all here
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    baseActivity.stopAnimation();
                                    // A null response counts as a failure: the dialog stays open
                                    // and a toast is shown. Exceptions from serialization or the
                                    // request are only logged.
                                    if (resp != null) {
                                        alert.dismiss();
                                        if(baseActivity instanceof HomeMapCategory) {
                                            ((HomeMapCategory) baseActivity).markerTaped(category);
                                            ((HomeMapCategory) baseActivity).refreshProviderFromServer();
                                        }
                                        if(baseActivity instanceof MyProviders) {
                                            ((MyProviders) baseActivity).refreshListFromServer();
                                        }
                                    } else {
                                        Toast.makeText(baseActivity, baseActivity.getString(R.string.errorDuringCheckin), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                mThread.start();


            }
        });
   }

    /**
     * Opens a date picker that starts on today. The chosen day is shown in readable form in v and
     * stored in dateIso for the confirm handler.
     */
    private void datePickerDialog( final BaseActivity baseActivity,final TextView v){
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(baseActivity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar myCal = Calendar.getInstance();
                        // The three-argument set() changes only the year, month and day, so myCal
                        // keeps the current time of day.
                        myCal.set(year, monthOfYear, dayOfMonth);
                        String str = Library.convertRawDateToReadableDate(myCal.getTime(), false, baseActivity);
                        v.setText(str);
                        // monthOfYear is zero-based, so month 2 and day 5 format as "-03-05" in
                        // yyyy-MM-dd, in ASCII digits whatever the device's language.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        ObjectNode timeInfo = Constants.objectMapper.createObjectNode();
                        dateIso = format.format(myCal.getTime());
                        v.setTag(R.id.picker_dateInfo, timeInfo);
                    }
                }, mYear, mMonth, mDay);


        dpd.show();
    }

    /**
     * Opens a 24-hour time picker that starts at the current time. The choice is shown in v and
     * stored in the start or end fields, depending on v's tag.
     */
    private void selectTime( final BaseActivity baseActivity,final TextView v){
        // Process to get Current Time
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(baseActivity,  new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Calendar myCal = Calendar.getInstance();
                // Pinning every pick to the fixed day makes it comparable with the prefilled
                // calendars. Zeroing the milliseconds keeps two picks of the same hour and minute
                // equal.
                myCal.set(2016, Calendar.NOVEMBER, 28,hourOfDay, minute, 0);
                myCal.set(Calendar.MILLISECOND, 0);
                DateFormat format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
                String timeStr = format.format(myCal.getTime());
                v.setText(timeStr );

                // Locale.US keeps the server string in ASCII digits; a pick of 14:05 becomes
                // "14:05:00".
                SimpleDateFormat format2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
                ObjectNode timeInfo = Constants.objectMapper.createObjectNode();
                timeInfo.put("time", format2.format(myCal.getTime()));
                // v must carry a non-null tag; only "start" selects the start fields.
                if( v.getTag().equals("start") ) {
                    startTimeIso = format2.format(myCal.getTime());
                    startTimeCalendar = myCal;
                }else{
                    endTimeIso = format2.format(myCal.getTime());
                    endTimeCalendar = myCal;
                }
            }
        }, mHour, minute, true);
        timePickerDialog.setTitle(null);
        timePickerDialog.show();
    }

}
