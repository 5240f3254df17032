/*
 * Fragment for one pager page that lists the crawled results of a single service. Each row shows
 * the result title and the link's host, and tapping a row opens the link with ACTION_VIEW. Results
 * come in through updateData, both from onCreateView and from Travelbot's adapter refresh. It
 * always receives the whole growing list, and the adapter's link set ensures that only new entries
 * are appended.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

public class TravelbotDataFragment extends Fragment {

    private String service;
    private ServicesAdapter servicesAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Set by TravelbotResultsAdapter.getItem when the page is created.
        service = getArguments().getString("service");

        ListView listView = new ListView(getActivity());
        listView.setDividerHeight(0);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        listView.setLayoutParams(layoutParams);

        // The adapter must exist before updateData below, which adds to it.
        servicesAdapter = new ServicesAdapter(getContext());
        listView.setAdapter(servicesAdapter);
        // The same adapter handles taps, so a click resolves to the item at that position.
        listView.setOnItemClickListener(servicesAdapter);
        // A page made after its results came (swiped to, or made again) gets them here.
        updateData(((Travelbot) getActivity()).serviceData.get(service));

        return listView;
    }

    public void updateData(Vector<ObjectNode> datas) {
        // A service may have been found before any of its results
        if (datas == null) {
            return;
        }
        // The full vector comes in each time, so the check turns [a, b] followed by [a, b, c] into
        // a single new row for c.
        for (int i = 0; i < datas.size(); i++) {
            ObjectNode data = datas.get(i);
            if (!servicesAdapter.contain(data.get("link").asText())) {
                servicesAdapter.add(data);
            }
        }
    }

    public String getService() {
        return service;
    }

    private class ServicesAdapter extends ArrayAdapter<ObjectNode> implements
            AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;
        /**
         * Keys are the hash codes of the links added so far; the empty-string value is never read.
         */
        Hashtable<Integer, Object> content = new Hashtable<>();

        ServicesAdapter(Context context) {
            super(context, 0, new Vector<ObjectNode>());
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            View view;

            // Binding data
            if (convertView == null) {

                // The row views are cached in a ViewHolder stored as the tag, so recycled rows
                // reuse them.
                view = inflater.inflate(R.layout.content_travelbot_service_row, parent, false);

                ViewHolder viewHolder = new ViewHolder();

                viewHolder.title = view.findViewById(R.id.serviceTitle);
                viewHolder.url = view.findViewById(R.id.serviceUrl);

                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            ObjectNode data = getItem(position);

            if (data != null) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.title.setText(data.get("title").asText());
                String url = data.get("link").asText();

                try {
                    URI uri = new URI(url);
                    // Only the host is shown; if parsing throws or there is no host, the full
                    // link string stays.
                    if (uri.getHost() != null) url = uri.getHost();
                } catch (Exception e) {
                    // Something went wrong. Just show the url as it is
                }

                String link = "<font color=#0063C3>" + url + "</font> <font color=#858585></font>";
                viewHolder.url.setText(Html.fromHtml(link));
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ObjectNode data = getItem(position);

            if (data != null) {
                String link = data.get("link").asText();
                // The stored link is parsed as a Uri and handed to whatever app handles
                // ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        }

        private class ViewHolder {
            TextView title;
            TextView url;
        }

        @Override
        public void add(ObjectNode object) {
            String link = object.get("link").asText();
            content.put(link.hashCode(), "");
            super.add(object);
        }

        boolean contain(String link) {
            return content.containsKey(link.hashCode());
        }
    }
}
