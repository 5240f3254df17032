package com.evverex.hire.localguide;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.CircleImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class GuideDetail extends BaseActivity {

    /**
     * True for a tourist profile; it picks the HTML page, the stats category and which JSON a flag
     * click reads.
     */
    private boolean tourist;
    private ObjectNode user;
    /**
     * For tourists this is replaced by an empty object, so every lookup on it falls back to its
     * default.
     */
    private ObjectNode providerDetail;
    private WebView webview;
    /**
     * Starts in the device language and is overwritten when a tour's language flag is clicked.
     */
    private String title;
    private String price;
    /**
     * Start date in the locale's long date format; it stays null when there is no schedule object.
     */
    private String singleDay;
    /**
     * Filled from the attendees object; it stays an empty string when the value is missing.
     */
    private String minAttendees = "";
    private String maxAttendees = "";
    private String minAge = "";
    private String maxAge = "";

    public static final int TOUR_CREATED = 10;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_detail);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        try {
            tourist = getIntent().getBooleanExtra("tourist", false);
            // Both JSON strings are parsed before the tourist check; a parse failure is only
            // logged, leaving user or providerDetail null.
            user = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("user"));
            providerDetail = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("providerDetail"));
            if(tourist) {
                providerDetail = Constants.objectMapper.createObjectNode(); // discard the providerDetail object

                // keep track - it's a tourist
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The stats call runs on its own thread so it stays off the UI thread.
                        Rapi.statsTrack("user", user.get("id").asText());
                    }
                }).start();
            } else {
                // keep track - it's a provider
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Rapi.statsTrack("provider", providerDetail.get("id").asText());
                    }
                }).start();
            }
        } catch (Exception e) {e.printStackTrace();}

        // picture
        CircleImageView guideIcon = findViewById(R.id.guideIcon);
        guideIcon.setDefaultImageResId(R.drawable.user);
        // The picture URL is built from the user JSON; the default drawable is set first, as the
        // fallback image.
        String url = LoginManager.getProfilePictureUrlFromUserInfo(user);
        guideIcon.setImageUrl(url, VolleySingleton.getInstance().getImageLoader());

        // guide type
        TextView guideType = findViewById(R.id.guideType);

        // Only tourists get a label here; for guides the layout's own text stays.
        if(tourist)
            guideType.setText(R.string.Tourist);

        // title
        TextView titleTV = findViewById(R.id.guideTitle);
        titleTV.setText(user.get("publicNick").asText());

        // email
        TextView email = findViewById(R.id.guideEmail);
        // A missing email field falls back to a placeholder text.
        email.setText(user.path("email").asText("email@email.it"));

        final String userDescription = SearchCategoriesManager.getDescriptionForMyLanguage(user);

        title = SearchCategoriesManager.getTitleForMyLanguage(providerDetail);
        price = providerDetail.path("price").asText("");
        final String currency = providerDetail.path("currency").asText();

        // path() never returns null, so a missing attendees object still passes the check and each
        // asText("") yields an empty string, as for a tourist's empty providerDetail.
        JsonNode attendees = providerDetail.path("attendees");

        if(attendees != null) {
            minAttendees = attendees.path("minQuantity").asText("");
            maxAttendees = attendees.path("maxQuantity").asText("");
            minAge = attendees.path("ageMin").asText("");
            maxAge = attendees.path("ageMax").asText("");
        }

        final String tourDescription = SearchCategoriesManager.getDescriptionForMyLanguage(providerDetail);

        String startTime = null;
        String finishTime = null;

        JsonNode schedule = providerDetail.path("schedule");

        // Only a schedule object gives a date and times. startDate is parsed as ISO 8601 and
        // reformatted in the device's long date style, and the first dailyTime entry's start and
        // end become short locale times.
        if(schedule!=null && schedule.isObject()) {
            singleDay = schedule.path("startDate").asText(); // iso format
            DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
            singleDay = formatter.format(Library.getDateObjectFromISO8601(singleDay)); // locale format

            JsonNode dailyTimes = schedule.path("dailyTime");

            if(dailyTimes.isArray()) {
                JsonNode dailyTime = dailyTimes.path(0);
                if(dailyTime.isObject()) {
                    DateFormat f = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                    startTime = f.format(Library.getDateFromTime(dailyTime.path("startTime").asText()));
                    finishTime = f.format(Library.getDateFromTime(dailyTime.path("endTime").asText()));
                }
            }
        }

        // Missing times become empty strings, so the page receives blanks rather than null.
        if(startTime==null)
            startTime = "";
        if(finishTime==null)
            finishTime = "";

        String languages = "";

        // Unlike path() above, get() returns null for a missing field, so this check matters. Each
        // translation key becomes a quoted JS array item: keys en and it give 'en', 'it' once the
        // trailing ', ' is cut.
        final JsonNode translations = providerDetail.get("translations");

        if(translations != null) {
            Iterator<String> languagesIterator = translations.fieldNames();
            while (languagesIterator.hasNext()) {
                String lang = languagesIterator.next();
                languages = languages + "'" + escapeJs(lang) + "', ";
            }
            if (!languages.isEmpty())
                languages = languages.substring(0, languages.length()-2); // remove last ', '
        }

        // open html
        webview = findViewById(R.id.guideWevbiew);

        if(tourist)
            webview.loadUrl("file:///android_asset/tour/tourist.html"); // open the special page for tourist
        else
            webview.loadUrl("file:///android_asset/tour/tour.html");

        // JavaScript must be on for the setValue, showFlags and flag functions that the client
        // calls later.
        webview.getSettings().setJavaScriptEnabled(true);


        // The anonymous client below can only capture effectively final locals, hence these
        // copies.
        final String finalStartTime = startTime;
        final String finalFinishTime = finishTime;
        final String finalLanguages = languages;

        // Values are written only from onPageFinished, because the page's JavaScript functions
        // exist only after it has loaded.
        webview.setWebViewClient(new WebViewClient() {

            // Set in onPageFinished for tourists and read later by handleUrl when a flag is
            // clicked.
            ObjectNode translationsUser;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(tourist) {
                    try {
                        // A missing or non-object translations node makes this cast throw, and the
                        // catch then skips every update for the tourist.
                        translationsUser = (ObjectNode) user.path("translations");
                        String selectedLanguage = null;
                        String selectedText = null;
                        String languages = "";
                        Iterator<String> languagesIterator = translationsUser.fieldNames();
                        while (languagesIterator.hasNext()) {
                            String lang = languagesIterator.next();
                            // The first language in field order is the one preselected, and its
                            // description is the one shown.
                            if(selectedLanguage==null) {
                                selectedLanguage = lang;
                                selectedText = translationsUser.get(lang).get("description").asText();
                            }
                            languages = languages + "'" + escapeJs(lang) + "', ";
                        }
                        // With no languages the string is empty and substring throws, which the
                        // catch below absorbs.
                        languages = languages.substring(0, languages.length()-2); // remove last ', '

                        webview.loadUrl("javascript:showFlags(["+languages+"])");
                        webview.loadUrl("javascript:setFlagSelected('" + escapeJs(selectedLanguage) + "')");
                        webview.loadUrl("javascript:activateFlags(["+languages+"])");
                        webview.loadUrl("javascript:setValue('touristDescription2', '"+escapeJs(selectedText)+"')");

                        // no title and description for the tourist
                        webview.loadUrl("javascript:setValue('touristDescription', '')");
                        webview.loadUrl("javascript:setValue('touristTitle', '')");
                    } catch (Exception e) { e.printStackTrace(); }
                } else { // it's a tour
                    // Every value is escaped so quotes or newlines in the text can't close the
                    // single-quoted JS string early.
                    String language;
                    // set the written text in html
                    webview.loadUrl("javascript:setValue('guideDescription', '"+escapeJs(userDescription)+"')");
                    webview.loadUrl("javascript:setValue('tourTitle', '"+escapeJs(title)+"')");
                    // Price and currency share one field, joined by a space, so 25 and EUR show as
                    // "25 EUR".
                    webview.loadUrl("javascript:setValue('price', '"+escapeJs(price)+" "+escapeJs(currency)+"')");
                    webview.loadUrl("javascript:setValue('minAttendees', '"+escapeJs(minAttendees)+"')");
                    webview.loadUrl("javascript:setValue('maxAttendees', '"+escapeJs(maxAttendees)+"')");
                    webview.loadUrl("javascript:setValue('minAge', '"+escapeJs(minAge)+"')");
                    webview.loadUrl("javascript:setValue('maxAge', '"+escapeJs(maxAge)+"')");
                    webview.loadUrl("javascript:setValue('tourDescription', '"+escapeJs(tourDescription)+"')");
                    // if it is a tour set single day and time
                    webview.loadUrl("javascript:singleDay(true)");
                    // weekDay receives the locale-formatted start date built in onCreate.
                    webview.loadUrl("javascript:setValue('weekDay', '"+escapeJs(singleDay)+"')");
                    webview.loadUrl("javascript:setValue('startHour', '"+escapeJs(finalStartTime)+"')");
                    webview.loadUrl("javascript:setValue('endHour', '"+escapeJs(finalFinishTime)+"')");

                    // check if user has other languages
                    webview.loadUrl("javascript:showFlags(["+ finalLanguages +"])");

                    // The preselected flag comes from the provider detail, while the flag list is
                    // the one built from the translations keys in onCreate.
                    language = SearchCategoriesManager.getLanguageSelected(providerDetail);

                    webview.loadUrl("javascript:setFlagSelected('"+escapeJs(language)+"')"); // from the list

                    webview.loadUrl("javascript:activateFlags(["+ finalLanguages +"])");
                }
            }

            private void handleUrl(String url) {
                String action = url.replace("click://", "");
                if(action.contains("flag")) {
                    String language = action.replace("_flag", "");
                    if(tourist) {
                        try {
                            // Falls into the catch if translationsUser is still null or lacks the
                            // language.
                            String selectedText = ((ObjectNode) translationsUser.get(language)).get("description").asText();
                            webview.loadUrl("javascript:setValue('touristDescription2', '"+escapeJs(selectedText)+"')");
                            webview.loadUrl("javascript:setFlagSelected('" + escapeJs(language) + "')");
                        } catch (Exception e) {e.printStackTrace();}
                    } else {
                        ObjectNode translation = (ObjectNode) translations.get(language);
                        if(translation!=null) {
                            title = translation.get("title").asText();
                            String tourDescription = translation.get("description").asText();
                            webview.loadUrl("javascript:setValue('tourTitle', '" + escapeJs(title) + "')");
                            webview.loadUrl("javascript:setValue('tourDescription', '" + escapeJs(tourDescription) + "')");
                            webview.loadUrl("javascript:setFlagSelected('" + escapeJs(language) + "')");
                        }
                    }
                }
            }

            // Returning true keeps the WebView on its page for every link. This overload serves
            // API 21 and up, and the String overload below serves older versions.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                handleUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                return true;
            }
        });

        // send message button
        Button sendMessage = findViewById(R.id.guideSendMessage);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat opens with this profile's user id as the sender, under request code 123.
                Intent openChat = new Intent(GuideDetail.this, Chat.class);
                openChat.putExtra("senderId", user.get("id").asText());
                startActivityForResult(openChat, 123);
            }
        });
    }

    // escapes a value to be put inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // A null value stays null.
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes added for quotes and newlines aren't
        // doubled again: it's becomes it\'s. The percent sign becomes \x25 because a javascript:
        // URL is percent-decoded before it runs, so %27 in the text would otherwise turn into a
        // quote.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
    }
}
