/*
 * Shows crawled results for a category, grouped by service, as a strip of service titles above a
 * swipeable pager. CrawlerManager reports (service, data) pairs through a callback. A service seen
 * for the first time gets a title view and a pager page, and each non-null data item is appended
 * to that service's list and counted. The pager adapter creates a TravelbotDataFragment per
 * service. On each notifyDataSetChanged its getItemPosition pushes the latest list into the
 * fragments that already exist. Selecting a page enlarges and bolds the matching title.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.CrawlerManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Travelbot extends BaseActivity {

    /**
     * Order of first discovery; the index here is both the pager page index and the title
     * position. Entries are only ever added.
     */
    Vector<String> activeServices;
    /**
     * Results per service name; TravelbotDataFragment reads this map directly from its host
     * activity.
     */
    Hashtable<String, Vector<ObjectNode>> serviceData;
    /**
     * Title view per service, used to restyle every title when the selected page changes.
     */
    Hashtable<String, TextView> serviceDataTitle;
    private String city;
    private TravelbotResultsAdapter travelbotResultsAdapter;
    private LinearLayout travelbotServicesLayout;
    private View travelbotLoading;
    /**
     * Counts only non-null data items across all services.
     */
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_travelbot);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        final String idCategory = getIntent().getStringExtra("idCategory");
        final String idTravelbot = getIntent().getStringExtra("idTravelbot");
        try {
            // City from the category JSON at venue.city, used only in the results-found text.
            city = ((ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("category"))).get("venue").get("city").asText();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Track visit
        new Thread(new Runnable() {
            @Override
            public void run() {
                Rapi.statsTrack("travelbot", idCategory);
            }
        }).start();

        travelbotLoading = findViewById(R.id.travelbotLoading);
        final TextView travelbotFoundResults = findViewById(R.id.travelbotFoundResults);
        travelbotFoundResults.setText(String.format(getString(R.string.HaveFound), 0, city));

        final View travelbotSendMessage = findViewById(R.id.travelbotSendMessage);
        travelbotSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent chat = new Intent(Travelbot.this, Chat.class);
                chat.putExtra("senderId", idTravelbot);
                Travelbot.this.startActivityForResult(chat, 123);
            }
        });

        travelbotServicesLayout = findViewById(R.id.travelbotServices);
        activeServices = new Vector<>();
        serviceData = new Hashtable<>();
        serviceDataTitle = new Hashtable<>();

        ViewPager travelbotResultsViewPager = findViewById(R.id.travelbotResultsViewPager);
        travelbotResultsAdapter = new TravelbotResultsAdapter(getSupportFragmentManager());
        travelbotResultsViewPager.setAdapter(travelbotResultsAdapter);
        travelbotResultsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The page position maps to its service through activeServices, which keeps titles
                // and pages in step.
                String service = activeServices.get(position);

                // Every title is reset: the selected one gets 18sp bold and all others 16sp
                // regular.
                Enumeration<String> keys = serviceDataTitle.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    TextView title = serviceDataTitle.get(key);
                    if (key.equals(service)) {
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        title.setTypeface(Typeface.DEFAULT);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CrawlerManager crawlerManager = new CrawlerManager();

        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        crawlerManager.setOnServiceFound(new CrawlerManager.OnServiceFound() {
            @Override
            public void onServiceFound(String service, ObjectNode data) {

                if (!activeServices.contains(service)) {
                    TextView contentTravelbotService = (TextView) inflater.inflate(R.layout.content_travelbot_service, travelbotServicesLayout, false);
                    // The pager starts on page 0, so the first service's title is styled as
                    // selected when it is created.
                    if (activeServices.size() == 0) {
                        // The first service is the selected one
                        contentTravelbotService.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        contentTravelbotService.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    contentTravelbotService.setText(service);
                    travelbotServicesLayout.addView(contentTravelbotService);
                    activeServices.add(service);
                    // Adds a page for the new service by raising getCount.
                    travelbotResultsAdapter.notifyDataSetChanged();
                    serviceDataTitle.put(service, contentTravelbotService);
                }

                // A callback may announce a service with no result. For example, three results
                // split over two services give a counter of 3 and two pages.
                if (data != null) {
                    Vector<ObjectNode> datas = serviceData.get(service);
                    // The list is created on first data and put back into the map, so later calls
                    // find it.
                    if (datas == null) {
                        datas = new Vector<>();
                    }
                    datas.add(data);
                    serviceData.put(service, datas);
                    // Also triggers getItemPosition on the live fragments, which is how they
                    // receive the new item.
                    travelbotResultsAdapter.notifyDataSetChanged();

                    counter++;
                    travelbotFoundResults.setText(String.format(getString(R.string.HaveFound), counter, city));
                }

                // The loading view goes away after the first callback of any kind, with or without
                // data.
                if (travelbotLoading.getVisibility() == View.VISIBLE) {
                    travelbotLoading.setVisibility(View.GONE);
                }

            }
        });

        crawlerManager.execute(idCategory);
    }

    private class TravelbotResultsAdapter extends FragmentStatePagerAdapter {

        TravelbotResultsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The fragment gets only the service name; it fetches its own results in onCreateView.
         */
        @Override
        public Fragment getItem(int position) {
            TravelbotDataFragment travelbotDataFragment = new TravelbotDataFragment();
            Bundle args = new Bundle();
            args.putString("service", activeServices.get(position));
            travelbotDataFragment.setArguments(args);
            return travelbotDataFragment;
        }

        @Override
        public int getCount() {
            return activeServices.size();
        }

        /**
         * Used as a refresh hook. Returning the default (POSITION_UNCHANGED) keeps each fragment
         * on its page instead of recreating it.
         */
        @Override
        public int getItemPosition(Object object) {
            TravelbotDataFragment frag = (TravelbotDataFragment)object;
            if (frag != null) {
                // serviceData may have no entry yet for this service; updateData returns early on
                // null.
                frag.updateData(serviceData.get(frag.getService()));
            }
            return super.getItemPosition(object);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }
    }
}
