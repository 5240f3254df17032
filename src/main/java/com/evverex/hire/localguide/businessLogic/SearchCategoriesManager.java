/*
 * Looks up map categories near a position through the service and picks display text for them. The
 * three public getters share getDataForMyLanguage. It prefers the user's first language, then the
 * first translation present, then the category's own top-level field. searchCategoryLevel2 parses
 * one nested reply synchronously and reports each category with its provider count.
 * searchCategoryLevel0 receives category ids, skips those already on the map and fetches each
 * detail asynchronously, reporting a count of 0. Listeners may be null, in which case the search
 * affects only the returned count.
 */
package com.evverex.hire.localguide.businessLogic;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.HomeMapCategory;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Iterator;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchCategoriesManager {
    private static final String TAG = "SearchCategoriesManager";


    /**
     * Returns the language code whose title would be shown, or an empty string when the title
     * would come from the top-level field.
     */
    public static String getLanguageSelected(ObjectNode categoryNode){
        return getDataForMyLanguage(categoryNode, "title", true);
    }

    public static String getTitleForMyLanguage(ObjectNode categoryNode){
        return getDataForMyLanguage(categoryNode, "title", false);
    }

    public static String getDescriptionForMyLanguage(ObjectNode categoryNode){
        return getDataForMyLanguage(categoryNode, "description", false);
    }

    /**
     * Example: languages ["it"] and translations {"en":{"title":"Museum"}} have no Italian entry,
     * so the first entry wins, giving title "Museum" and language "en". If the Italian entry
     * exists but lacks the key, control falls through to the top-level field without trying other
     * languages.
     */
    private static String getDataForMyLanguage(ObjectNode categoryNode, String key ,boolean getLanguage){
        // Expects the logged-in user to have at least one language; index 0 is taken as the
        // preferred one.
        String language = LoginManager.getInstance().getLanguages().get(0).asText();
        String ret = "";
        JsonNode translations = (categoryNode.get("translations"));
        if(translations!=null){
            JsonNode translationLanguage = translations.path(language);
            if(!translationLanguage.isMissingNode()){
                JsonNode translationLanguageValue = translationLanguage.get(key);
                if(translationLanguageValue != null){
                    if(getLanguage){
                        return language;
                    }
                    return translationLanguageValue.asText();
                }
            }else{
                // no translation for my language: use the first available one
                Iterator<Map.Entry<String,JsonNode>> iterator = translations.fields();
                if(iterator.hasNext()){
                    Map.Entry<String,JsonNode> nextLangElem = iterator.next();
                    JsonNode langNode = nextLangElem.getValue();
                    JsonNode jsonValueNode = langNode.get(key);
                    if(getLanguage && jsonValueNode != null){
                        return nextLangElem.getKey();
                    }else if(jsonValueNode != null){
                        return jsonValueNode.asText();
                    }
                }
            }
        }
        JsonNode jsonValueNode = categoryNode.get(key);
        // Fallback: a language request gets an empty string. A text request gets the top-level
        // value, or an empty string when it is absent.
        if(getLanguage){
            ret = "";
        } else if(jsonValueNode != null){
            ret = jsonValueNode.asText();
        }
        return ret;
    }

    public interface OnCategoryFound {
        void categoryFound(ObjectNode categoryNode, int countProviders);
    }

    public static int searchCategory(LatLng postion, int radiusInMiles, OnCategoryFound listener, String filter){
        return searchCategoryLevel2(postion,radiusInMiles, listener, filter);
    }

    private static int searchCategoryLevel2(LatLng position, int radiusInMiles, final OnCategoryFound listener, final String filter){
        try{
            final int boundarySplit = 3;
            // Radii from 0 to 3 miles are raised to 3, so 1 becomes 3, while 10 and negative
            // values pass unchanged.
            if(radiusInMiles <= boundarySplit && radiusInMiles >= 0)radiusInMiles = boundarySplit;
            final int[] numCategories = {0};
            JsonNode categoriesRes = null;
            if(position == null){
                // Without a position, the call is made with 1000.0 for both latitude and
                // longitude.
                categoriesRes = Rapi.categoriesAroundMe(radiusInMiles, 1000.0, 1000.0, 3, filter);
            }else{
                categoriesRes = Rapi.categoriesAroundMe(radiusInMiles, position.latitude, position.longitude, 3, filter);
            }
            // Return values: -1 when the service gives nothing or anything throws, 0 when results
            // is not an object, otherwise the number of categories reported.
            if(categoriesRes == null){
                numCategories[0] = -1;
            }else{
                JsonNode catAroundMeTmp = categoriesRes.get("results");
                if (!catAroundMeTmp.isObject()) {
                    numCategories[0] = 0;
                } else {
                    ObjectNode catAroundMe = (ObjectNode) catAroundMeTmp;
                    // results is an object of groups. Each group maps keys to a category holding
                    // detail and providers, and every category in every group is counted and
                    // reported.
                    Iterator<JsonNode> iterator = catAroundMe.elements();
                    while (iterator.hasNext()) {
                        ObjectNode next = (ObjectNode) iterator.next();
                        Iterator<Map.Entry<String, JsonNode>> categories = next.fields();
                        while (categories.hasNext()) {
                            Map.Entry<String, JsonNode> category = categories.next();
                            numCategories[0]++;
                            ObjectNode detailCat = (ObjectNode) category.getValue().get("detail");
                            JsonNode providers = category.getValue().get("providers");
                            int countProviders = 0;
                            // A missing or non-array providers field counts as 0.
                            if(providers != null && providers.isArray()){
                                countProviders = providers.size();
                            }
                            Log.i(TAG,"Category found "+detailCat.toString());
                            if (listener != null) {
                                listener.categoryFound(detailCat, countProviders);
                            }
                        }

                    }

                }
            }

            return numCategories[0];
        }catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the number of ids in the reply, including those skipped as already mapped, before
     * any detail has arrived. It returns 0 on a null reply or on any exception, including the one
     * a null position causes in the first log line.
     */
    public static int searchCategoryLevel0(LatLng position, int radiusInMiles, final OnCategoryFound listener, final String filter){
        try{
            Log.i(TAG,"Before Searching in "+position.toString()+" "+radiusInMiles);

            JsonNode categoriesRes = Rapi.categoriesAroundMe(radiusInMiles, position.latitude, position.longitude, 0, filter);
            int ret = 0;
            if(categoriesRes == null){
            }else{
                Log.i(TAG,"Searching in "+position.toString()+" "+radiusInMiles);
                ArrayNode categories = (ArrayNode)categoriesRes.get("results");
                for(int i = 0; i < categories.size(); i++){
                    final String idCategory = categories.get(i).asText();

                    // Only the lookup runs under the lock; this method never adds ids to the map.
                    synchronized (HomeMapCategory.lockcategoriesAlreadyInMap) {
                        if (HomeMapCategory.categoriesAlreadyInMap.containsKey(idCategory)) {
                            continue;
                        }
                    }
                    // Asynchronous: the callback runs after this method has returned and reports
                    // only replies with HTTP 200 and errorCode 0. Failures and other replies are
                    // ignored.
                    Rapi.detailCategory(idCategory, new Callback<JsonNode>() {
                        @Override
                        public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                            try {
                                if (response.code() == 200) {
                                    JsonNode resp = response.body();
                                    int errorCode = resp.get("errorCode").asInt();
                                    if (errorCode == 0) {
                                        ObjectNode detailCat = (ObjectNode) resp.get("data");
                                        Log.i(TAG, "Category found " + detailCat.toString());
                                        if (listener != null) {
                                            // The provider count is not known on this path, so 0
                                            // is passed.
                                            listener.categoryFound(detailCat, 0);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonNode> call, Throwable t) {

                        }
                    });


                }
                ret = categories.size();
            }
            return ret;
        }catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }
}
