package com.evverex.hire.localguide.rapi;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader {

    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    /**
     * POSTs the file to url. Every key of headerParameters becomes a header. With multipart the
     * body is a multipart/form-data with the form parameters (may be null) and one part "file";
     * otherwise the body is the raw file. Returns null on an IOException.
     */
    public static Response uploadFile(String url, File file, JSONObject headerParameters,
                                      JSONObject formParameters, boolean multipart) {
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_JPEG, file);
        RequestBody body;
        if (multipart) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (formParameters != null) {
                Iterator<String> keys = formParameters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    builder.addFormDataPart(key, formParameters.optString(key));
                }
            }
            builder.addFormDataPart("file", file.getName(), fileBody);
            body = builder.build();
        } else {
            body = fileBody;
        }

        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        if (headerParameters != null) {
            Iterator<String> keys = headerParameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                requestBuilder.addHeader(key, headerParameters.optString(key));
            }
        }

        OkHttpClient client = new OkHttpClient();
        try {
            return client.newCall(requestBuilder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
