package com.evverex.hire.localguide.businessLogic;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Locale;

/**
 * Asks the crawler which services it has for a category, then each service's results. Progress
 * updates are {service, null} when a service is first reported and {service, result} for each
 * of its results ({title, link}); the listener gets them on the UI thread.
 */
public class CrawlerManager extends AsyncTask<String, Object, Void> {

    private static final String TAG = "CrawlerManager";
    private OnServiceFound onServiceFound;

    public void setOnServiceFound(OnServiceFound onServiceFound) {
        this.onServiceFound = onServiceFound;
    }

    @Override
    protected Void doInBackground(String... params) {
        String idCategory = params[0];
        // The device language: the user's own languages need a login.
        String language = Locale.getDefault().getLanguage();

        ArrayNode services = Rapi.getCrawlerServices(language, idCategory);
        if (services == null) {
            Log.d(TAG, "no services for " + idCategory);
            return null;
        }
        for (int i = 0; i < services.size(); i++) {
            String service = services.get(i).asText();
            publishProgress(service, null);

            ArrayNode results = Rapi.getCrawlerServiceData(language, idCategory, service);
            if (results == null) {
                continue;
            }
            for (int j = 0; j < results.size(); j++) {
                JsonNode result = results.get(j);
                if (result.isObject()) {
                    publishProgress(service, result);
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (onServiceFound != null) {
            onServiceFound.onServiceFound((String) values[0], (ObjectNode) values[1]);
        }
    }

    public interface OnServiceFound {
        void onServiceFound(String service, ObjectNode data);
    }
}
