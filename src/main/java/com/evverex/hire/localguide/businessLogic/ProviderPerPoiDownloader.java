/*
 * Downloads the providers of one category for a map marker off the UI thread and streams them to
 * the UI. doInBackground first publishes a three-element progress carrying a count, which
 * onProgressUpdate uses to redraw the marker icon. It then publishes one two-element pair per
 * provider, handed to the OnProviderFound listener, and a final pair of nulls signals the end.
 * stop() sets a flag that is checked between network calls, so the loop can return early without
 * sending the end signal.
 */
package com.evverex.hire.localguide.businessLogic;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.PoiBitmap;
import com.evverex.hire.localguide.rapi.Rapi;

public class ProviderPerPoiDownloader extends AsyncTask<String, ObjectNode,Object> {

    private static final String TAG = "ProviderPerPoiDownloade";
    private BaseActivity baseActivity;
    private boolean stop;
    private final Marker marker;
    private final String categoryType;
    private OnProviderFound onProviderFound;

    public ProviderPerPoiDownloader(Marker mark, String categoryType, BaseActivity baseActivity){
        this.marker = mark;
        this.categoryType = categoryType;
        this.baseActivity = baseActivity;
    }

    /**
     * Set this before the task runs. Provider and end messages that arrive while it is null are
     * dropped, but the icon update still happens.
     */
    public void setOnProviderFound(OnProviderFound onProviderFound){
        this.onProviderFound = onProviderFound;
        Log.d(TAG,"setOnProviderFound");
    }

    public void stop(){
        stop = true;
    }

    @Override
    protected Object doInBackground(String[] objects) {
        String idCategory = objects[0];
        Log.d(TAG,"Inizio ricerca provider");
        ObjectNode providerForCategory = Rapi.providersForCategory(idCategory);
        if(providerForCategory == null || !providerForCategory.path("results").isArray()){
            // Nobody to list: only the end of the download is signalled.
            publishProgress(null,null);
            Log.d(TAG,"Ricerca provider null");
            return null;
        }
        ArrayNode results = (ArrayNode)providerForCategory.get("results");
        ObjectNode objectNode = Constants.objectMapper.createObjectNode();
        // Stored as size minus one: 5 results give 4, while an empty list gives -1, which
        // onProgressUpdate skips so the icon stays unchanged.
        objectNode.put("count",results.size()-1);
        // Three arguments mark this as the count message, since onProgressUpdate tells messages
        // apart only by array length.
        publishProgress(objectNode,null,null);

        for(int i=0; i<results.size(); i++){
            String idProvider = results.get(i).asText();
            if(stop)return null;
            ObjectNode userInfo = null;
            try{
                // Profile info is kept in the activity's memory cache under a per-provider key. A
                // cache miss or failure just leads to a fresh fetch below.
                userInfo = (ObjectNode)baseActivity.getJsonNodeFromMemCache("userInfoObject"+idProvider);
            }catch (Exception e){
                //nothing to do
            }
            if(userInfo == null){
                userInfo = Rapi.getUserInfo(idProvider, idCategory);
                try{
                    baseActivity.addJsonNodeToMemoryCache("userInfoObject"+idProvider,userInfo);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            if(stop)return null;
            ObjectNode userProviderDetail = null;
            // The Travelbot entry gets no provider detail, so its pair carries a null second
            // element.
            if(!idProvider.equals("Travelbot")){
                userProviderDetail = Rapi.userProviderDetail(idProvider, idCategory);
                if(userProviderDetail != null){
                    userProviderDetail.put("id", idProvider);
                }
            }
            if(stop)return null;
            // Providers whose info can't be fetched are skipped without any message.
            if(userInfo != null && !stop){
                ObjectNode[] objectNodes = new ObjectNode[]{userInfo, userProviderDetail};
                publishProgress(objectNodes);
                Log.d(TAG,"Ricerca provider publishProgress");
            }

        }
        Log.d(TAG,"Ricerca provider fine");
        // Two nulls give a length-2 array with a null first element, which onProgressUpdate reads
        // as the end of the download.
        publishProgress(null,null);
        Log.d(TAG,"Ricerca provider fine fine");
        return null;

    }

    @Override
    protected void onProgressUpdate(ObjectNode... values) {
        if(values.length == 3){
            int numProviders = values[0].get("count").asInt();
            if (numProviders >= 0){
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(PoiBitmap.getBitmapForPoi(categoryType,numProviders,baseActivity)));
            }
        }else if(onProviderFound != null){
            if(values[0] == null){
                onProviderFound.endProviderDownload();
            }else{
                Log.d(TAG,"providerFound");
                onProviderFound.providerFound(values[0],values[1]);
            }
        }
    }

    public interface OnProviderFound{
        public void endProviderDownload();
        public void providerFound(ObjectNode userInfo, ObjectNode userProviderDetail);
    }
}
