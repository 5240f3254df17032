/*
 * Lists the user's saved providers from JSON cached on disk and lets the user jump to one on the
 * map or hand it to IamHereButton. refreshList reads an array of provider ids from the cache,
 * loads each id's detail file into the adapter, and then toggles between the list and an
 * empty-state view. refreshListFromServer calls MyProvidersManager on a worker thread and re-reads
 * the cache on the UI thread afterwards, setting the refreshed flag. That flag makes back and Up
 * return result code 10, while choosing a location returns GOTO with lat and lon extras.
 */
package com.evverex.hire.localguide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.IamHereButton;
import com.evverex.hire.localguide.businessLogic.MyProvidersManager;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class MyProviders extends BaseActivity {
    /**
     * Result code set when the user picks a provider's location; the returned intent carries lat
     * and lon as double extras.
     */
    public static final int GOTO = 5467;
    private ListView list;
    private MyProvidersArrayAdapter myProvidersArrayAdapter;
    /**
     * Set once a server refresh starts; leaving afterwards reports result code 10 instead of the
     * default result.
     */
    private boolean refreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_providers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View progressSpinner = findViewById(R.id.progressLoading);
        progressSpinner.setVisibility(View.GONE);

        list = findViewById(R.id.myProvidersList);
        myProvidersArrayAdapter = new MyProvidersArrayAdapter(this);
        list.setAdapter(myProvidersArrayAdapter);
        // The adapter doubles as the click listener so it can look up the tapped row's JSON by
        // position.
        list.setOnItemClickListener(myProvidersArrayAdapter);

        // Fills the list from the cache only; no server call is made here.
        refreshList();

        // The find-venue button just closes this screen, with whatever result has been set so far.
        findViewById(R.id.findVenue).setOnClickListener((v)-> finish());
    }

    public void refreshListFromServer() {
        // Set before the worker starts, so leaving the screen mid-refresh still reports result 10.
        refreshed = true;
        startAnimation(null);
        // The manager call runs off the UI thread; once it returns, the list is rebuilt from the
        // cache files.
        new Thread(() -> {
            MyProvidersManager.refreshMyProviders();

            final Runnable handleDataInUI = () -> {
                stopAnimation();
                refreshList();
            };
            // Views may only be touched on the UI thread, so stopping the progress and rebuilding
            // the list are posted there.
            runOnUiThread(handleDataInUI);
        }).start();
    }

    private void refreshList() {
        try {
            // Cleared first so each rebuild replaces the rows instead of appending to them.
            myProvidersArrayAdapter.clear();
            ArrayNode myProvidersId = (ArrayNode) FileManager.readJsonFromFileInCache("providers/myProvidersId");
            // No cached id list means no saved providers, so only the empty view is shown.
            if (myProvidersId == null) {
                checkIfShowEmptyView();
                return;
            }

            for (int i = 0; i < myProvidersId.size(); i++) {
                String providerId = myProvidersId.get(i).asText();

                // Each provider's detail is a separate cache file named by appending the id, e.g.
                // id 42 reads providers/myProvidersDetail42; ids with no detail file are skipped.
                ObjectNode myProviderDetail = (ObjectNode) FileManager.readJsonFromFileInCache("providers/myProvidersDetail" + providerId);
                if (myProviderDetail != null) {
                    Log.i("Banana", "MyProvider id = " + providerId + " data = " + myProviderDetail.toString());
                    myProvidersArrayAdapter.add(myProviderDetail);
                }
            }
        } catch (Exception ignore) {
        }
        // Also reached after any read or cast failure, which is swallowed, keeping the rows added
        // so far.
        checkIfShowEmptyView();
    }

    /**
     * Shows exactly one of the list and the empty-state view, based on the adapter's row count.
     */
    private void checkIfShowEmptyView() {
        if (myProvidersArrayAdapter.getCount() == 0) {
            list.setVisibility(View.GONE);
            findViewById(R.id.content_my_providers_empty).setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            findViewById(R.id.content_my_providers_empty).setVisibility(View.GONE);
        }
    }

    /**
     * Holds one ObjectNode per provider, renders each row from its schedule and first translated
     * title, and answers taps with an action dialog.
     */
    private class MyProvidersArrayAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {
        private final LayoutInflater inflater;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            final ObjectNode providerDetail = getItem(position);

            if (providerDetail != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyProviders.this);
                CharSequence[] showActions = new CharSequence[]{
                        getString(R.string.vaiA),
                        getString(R.string.edit)};
                // Choice 0 is the go-to action and 1 the edit action, matching the array order
                // above; the dialog closes on any choice.
                builder.setSingleChoiceItems(showActions, -1, (dialogInterface, i) -> {
                    dialogInterface.dismiss();

                    // With no coordinates there is nowhere to go, and the list stays open.
                    JsonNode gps = providerDetail.path("gps");
                    if (i == 0 && gps.has("lat") && gps.has("lon")) {
                        Intent data = new Intent();
                        double lat = gps.get("lat").asDouble();
                        double lon = gps.get("lon").asDouble();

                        data.putExtra("lat", lat);
                        data.putExtra("lon", lon);

                        // Hands the coordinates back to the caller and closes, e.g. lat 45.4 and
                        // lon 9.2 arrive as double extras under result code GOTO.
                        setResult(GOTO, data);
                        finish();
                    }

                    if (i == 1) {
                        // checkinType 1 selects the guide flow; any other value, or a missing
                        // field read as 0, selects the tourist flow.
                        int checkinType = providerDetail.path("checkinType").asInt(0);
                        if (checkinType == 1) {
                            new IamHereButton().iamHereGuide(MyProviders.this, providerDetail, providerDetail);
                        } else {
                            new IamHereButton().iamHereTourist(MyProviders.this, providerDetail, providerDetail);
                        }
                    }
                });

                builder.setCancelable(true).show();
            }
        }

        MyProvidersArrayAdapter(Context context) {
            // Resource id 0 is never used for inflation because getView inflates its own row
            // layout.
            super(context, 0);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get view for row item
            ViewHolder holder;
            // Only newly inflated rows get a ViewHolder; recycled rows already carry one in their
            // tag, which is read back below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_my_providers, parent, false);
                holder = new ViewHolder();

                holder.typeProvider = convertView.findViewById(R.id.typeProvider);
                holder.titleProvider = convertView.findViewById(R.id.titleProvider);

                convertView.setTag(holder);
            }


            final ObjectNode providerDetail = getItem(position);
            if (providerDetail != null) {
                String dateS = "";
                String timeS = "";

                // Without a schedule object, date and time stay empty strings and the row text is
                // still formatted with them.
                JsonNode schedule = providerDetail.get("schedule");
                if (schedule != null && schedule.isObject()) {
                    dateS = schedule.path("startDate").asText();
                    dateS = Library.convertRawDateToReadableDate(dateS, false, MyProviders.this);

                    JsonNode dailyTime = schedule.get("dailyTime");
                    if (dailyTime != null && dailyTime.isArray()) {
                        // Only the first daily time slot is shown; an empty array gives null here
                        // and leaves the time blank.
                        JsonNode time = dailyTime.get(0);
                        if (time != null && time.isObject()) {
                            timeS = time.path("startTime").asText();

                            Date date = Library.getDateFromTime(timeS);
                            // Reformatted to the device's 12- or 24-hour time setting.
                            timeS = DateFormat.getTimeFormat(MyProviders.this).format(date);
                        }
                    }
                }


                ViewHolder myProvidersHolder = (ViewHolder) convertView.getTag();
                // asInt() with no default gives 0 when checkinType is missing, so such rows use
                // the check-in wording.
                boolean checkInTypeIsGuide = providerDetail.path("checkinType").asInt() == 1;

                if (checkInTypeIsGuide) {
                    // Date and time are passed in that order to whichever format string is chosen.
                    String s = String.format(MyProviders.this.getString(R.string.TourAtHour), dateS, timeS);
                    myProvidersHolder.typeProvider.setText(s);
                } else {
                    String s = String.format(MyProviders.this.getString(R.string.CheckInAtHour), dateS, timeS);
                    myProvidersHolder.typeProvider.setText(s);
                }

                // A recycled row must not keep the previous provider's title.
                myProvidersHolder.titleProvider.setText("");
                JsonNode translations = providerDetail.get("translations");
                if (translations != null && translations.isObject()) {
                    ObjectNode on = (ObjectNode) translations;
                    Iterator<Map.Entry<String, JsonNode>> iterator = on.fields();
                    // Only the first translation entry is used, whatever its key; an entry without
                    // a title yields an empty string.
                    if (iterator.hasNext()) {
                        Map.Entry<String, JsonNode> next = iterator.next();
                        JsonNode jsonNode = next.getValue();
                        String title = jsonNode.path("title").asText();
                        myProvidersHolder.titleProvider.setText(title);
                    }
                }
            }

            return convertView;
        }

        /**
         * Keeps the two row TextViews so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView typeProvider;
            TextView titleProvider;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for a check-in request triggers a server refresh, whatever the result code.
        if (requestCode == HomeMapCategory.REQUEST_CHECKIN) {
            refreshListFromServer();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // After a server refresh, the back key returns result 10 instead of the default.
        if (refreshed) {
            setResult(10);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always finishes here; result 10 is set only after a refresh, otherwise the
            // default result is kept.
            if (refreshed) {
                setResult(10);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
