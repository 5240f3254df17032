/*
 * Shows the ratings of one category and lets the user send a new one. The category id, title and
 * existing ratings arrive as intent extras, and the ratings come as JSON text. The existing
 * ratings are listed through an inner adapter. The send button posts the chosen star value and the
 * review text on a worker thread. On success it returns RATING_ADDED to the caller and closes; on
 * failure it shows a toast on the UI thread.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.RatingBarManager;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class Ratings extends BaseActivity {

    /**
     * Stays 0 until the rating bar reports a tap, and 0 is what blocks sending, so a review cannot
     * go out without a star value.
     */
    private int ratingClicked;
    private String idCategory;

    /**
     * Passed to setResult after a successful send, so the calling activity can tell that a new
     * rating was stored.
     */
    public static final int RATING_ADDED = 86;
    /**
     * JSON object with an int "count" and a "rates" array; each entry is read for "now" (seconds),
     * "reason" and "rate".
     */
    private ObjectNode ratings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ratings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Keeps the soft keyboard closed when the screen opens, even though the review field is on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            Intent intent = getIntent();
            idCategory = intent.getStringExtra("idCategory");
            setTitle(intent.getStringExtra("title"));
            // When the extra is missing, an empty structure with count 0 and an empty rates array
            // is built, so the code below reads the same two fields either way.
            String ratingsStr = intent.getStringExtra("ratings");
            if (ratingsStr != null)  {
                ratings = (ObjectNode) Constants.objectMapper.readTree(ratingsStr);
            } else {
                ratings = Constants.objectMapper.createObjectNode();
                ratings.put("count", 0);
                ratings.set("rates", Constants.objectMapper.createArrayNode());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        TextView reviewsNumber = findViewById(R.id.reviewsNumber);
        // The header number comes from the "count" field, not from the size of the rates array.
        reviewsNumber.setText(getString(R.string.reviews, ratings.get("count").asInt()));

        ListView listviewRating = findViewById(R.id.listViewRatings);
        RatingsArrayAdapter ratingAdapter = new RatingsArrayAdapter(new Vector<ObjectNode>());
        listviewRating.setAdapter(ratingAdapter);

        // Rows are added in array order, so the list shows the ratings in the order the JSON gives
        // them.
        ArrayNode rates = (ArrayNode) ratings.get("rates");
        for (int i = 0; i < rates.size(); i++) {
            ObjectNode rate = (ObjectNode) rates.get(i);
            ratingAdapter.add(rate);
        }

        final EditText review = findViewById(R.id.review);

        View send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String reviewText = review.getText().toString();

                // Both a nonzero star value and non-empty text are required; otherwise the
                // insertAReview toast is shown and nothing is sent.
                if (ratingClicked != 0 && reviewText.length() != 0) {

                    startAnimation(null);

                    // The network call runs off the UI thread; stopAnimation, setResult and finish
                    // are called from this worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The first entry of the logged-in user's language list is sent as the
                            // review language.
                            boolean res = Rapi.sendRatingForCategory(idCategory, ratingClicked, reviewText, LoginManager.getInstance().getLanguages().get(0).asText());
                            stopAnimation();
                            if (res) {
                                // setResult comes before finish so the result code reaches the
                                // caller.
                                setResult(Ratings.RATING_ADDED);
                                Ratings.this.finish();
                            } else {
                                // Toasts must be shown from the UI thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Ratings.this, getString(R.string.errorDuringRating), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(Ratings.this, R.string.insertAReview, Toast.LENGTH_SHORT).show();
                }
            }
        });


        RatingBarManager.setClickListenerForRating(findViewById(R.id.ratingBar), false, new RatingBarManager.ClickRating() {
            @Override
            public void rateClicked(int rate) {
                ratingClicked = rate;
            }
        });
    }


    /**
     * Inflates rate_row items and caches their views in a ViewHolder stored as the row tag, so
     * recycled rows skip the findViewById lookups.
     */
    private class RatingsArrayAdapter extends ArrayAdapter<ObjectNode> {

        private final LayoutInflater inflater;

        public RatingsArrayAdapter(final Vector<ObjectNode> rates) {
            super(Ratings.this, 0, rates);
            inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            View view;

            // Binding data
            if (convertView == null) {

                view = inflater.inflate(R.layout.rate_row, parent, false);

                ViewHolder viewHolder = new ViewHolder();

                viewHolder.username = view.findViewById(R.id.username);
                viewHolder.review = view.findViewById(R.id.review);
                viewHolder.ratingBar = view.findViewById(R.id.ratingBar);

                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            ObjectNode rate = getItem(position);

            if (rate != null) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // No user name is shown: the label is the username string plus the 1-based row
                // number, so the third row reads that string followed by 3.
                String label = getString(R.string.username) + (position + 1);
                // "now" is in seconds and Date needs milliseconds, so 1500000000 becomes
                // 1500000000000.
                long now = rate.get("now").asLong() * 1000;
                Date date = new Date(now);
                String dateFormated = Library.convertRawDateToReadableDate(date, true, MyApplication.getAppContext());
                viewHolder.username.setText(Html.fromHtml("<B>" + label + "</B> " + dateFormated));
                viewHolder.review.setText(rate.get("reason").asText());
                RatingBarManager.setValue(viewHolder.ratingBar, rate.get("rate").asInt(), true);
            }

            return view;
        }

        private class ViewHolder {
            TextView username;
            TextView review;
            LinearLayout ratingBar;
        }
    }
}
