/*
 * Keeps a disk cache of the logged-in user's providers. refreshMyProviders downloads the id list
 * and each provider's detail into the providers/ cache folder. countMyProvidersFromCache later
 * reads the size of that stored id list without any network call.
 */
package com.evverex.hire.localguide.businessLogic;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.rapi.Rapi;

public class MyProvidersManager {


    public static int refreshMyProviders(){
        int count = 0;
        if(!LoginManager.getInstance().isLogged()) return count;
        ArrayNode providers = Rapi.myProviders();
        // A null list leaves the previous cache untouched. Only a fresh list clears the folder, so
        // details of providers no longer listed are removed.
        if(providers != null){
            FileManager.emptyDir("providers/");
            FileManager.writeJsonToFileInCache(providers, "providers/myProvidersId");
            for(int i=0; i<providers.size(); i++){
                String idProvider = providers.get(i).asText();
                ObjectNode objDetail = Rapi.detailProviders(idProvider);
                // Counted for each id even when the detail call returns null.
                count++;
                FileManager.writeJsonToFileInCache(objDetail, "providers/myProvidersDetail"+idProvider);
            }
        }

        return count;
    }

    public static int countMyProvidersFromCache(){
        int count = 0;
        try{
            // Any read or cast failure, such as a missing file or a stored value that is not an
            // array, lands in the catch and yields 0.
            ArrayNode arrayNode =(ArrayNode) FileManager.readJsonFromFileInCache("providers/myProvidersId");
            if(arrayNode != null){
                count = arrayNode.size();
            }
        }catch (Exception e){
            //if any I set count to 0
        }

        return count;
    }


}
