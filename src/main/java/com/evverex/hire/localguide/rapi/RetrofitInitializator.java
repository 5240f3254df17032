package com.evverex.hire.localguide.rapi;

import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds the one Retrofit instance on first use. The base URL is serverUrl plus "/", so Rapi's
 * relative paths ("rapi.php") resolve under it.
 */
public class RetrofitInitializator {
    private static RetrofitInitializator me;
    private final Retrofit retrofit;

    private RetrofitInitializator() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        retrofit = new Retrofit.Builder()
                .baseUrl(MyApplication.getAppContext().getString(R.string.serverUrl) + "/")
                .addConverterFactory(JacksonConverterFactory.create(Constants.objectMapper))
                .client(client)
                .build();
    }

    public static synchronized RetrofitInitializator getMe() {
        if (me == null) {
            me = new RetrofitInitializator();
        }
        return me;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
