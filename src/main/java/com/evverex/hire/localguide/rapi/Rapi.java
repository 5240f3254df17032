/*
 * Rapi sends each request to the server as a JSON object that names an "entity" and a "method",
 * plus the fields that request needs. Most methods pass that object to LoginManager's
 * putAccessToken, gzip it through getRequestBody and POST it with a blocking Retrofit execute() on
 * rapiPhp. On HTTP 200 with errorCode 0 they return the answer's "data" node, cast where the
 * return type demands it; otherwise they return null or false, and any exception is printed and
 * turned into that same null or false. The exceptions are login and postMessageToInbox, which
 * return the whole answer body, and detailCategory, which can instead hand its call to a caller's
 * callback. downloadImage and uploadPicture skip Retrofit and use OkHttp directly.
 */
package com.evverex.hire.localguide.rapi;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.StatusVariables;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Interrogates server's API endpoint (Api)
 */
public class Rapi {
    /**
     * Log tag for the timing lines each request writes after an HTTP 200 answer.
     */
    private static final String TAG = "Rapi";

    /**
     * Retrofit service definition; both paths resolve against the base URL of the Retrofit
     * instance returned by getService, which must have a converter able to turn a response into a
     * Jackson JsonNode for rapiPhp.
     */
    interface BananaService {
        @POST("api/v2/rapi.php")
        Call<ResponseBody> rapiString(@Body RequestBody body);

        /**
         * Every request method in this class posts through this endpoint and reads errorCode,
         * elapsed and data from the JSON tree it returns.
         */
        @POST("rapi.php")
        Call<JsonNode> rapiPhp(@Body RequestBody body);
    }

    private static BananaService getService() {
        // Asks RetrofitInitializator's Retrofit for a service proxy on each call, so nothing is
        // cached in this class.
        return RetrofitInitializator.getMe().getRetrofit().create(BananaService.class);
    }

    // Request payloads are sent gzip-compressed
    private static RequestBody getRequestBody(String postData) {
        // Stays null if encoding or compression throws, because the catch block below is empty.
        RequestBody body = null;
        byte[] data = null;
        try {
            // UTF-8 bytes match the charset declared in the media type below.
            data = postData.getBytes("UTF-8");

            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            OutputStream zipper = new GZIPOutputStream(arr);
            zipper.write(data);
            // close() finishes the gzip stream and writes its trailer into arr; reading arr before
            // this would give a truncated stream that cannot be inflated.
            zipper.close();
            // The label names JSON with UTF-8, while the bytes are the gzip output of that JSON
            // text.
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), arr.toByteArray());
        } catch (Exception ex) {

        }
        return body;
    }

    /**
     * Builds a login request whose auth block depends on provider, and returns the whole answer on
     * HTTP 200 without looking at errorCode, so the caller reads errorCode and data itself; a
     * non-200 answer or any exception gives null.
     */
    public static JsonNode login(String provider, String accessToken, String email) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "login");
            postData.put("method", "login");
            JSONObject authData = new JSONObject();
            // Calling equals on provider means a null provider throws here and ends in the catch,
            // returning null.
            if (provider.equals("internal")) {
                authData.put("username", email);
                // registerUser hashes its password with the same Library.md5, so for the same
                // password both requests send the same value; any provider other than "internal"
                // sends the token unhashed as access_token.
                authData.put("password", Library.md5(accessToken));
            } else {
                authData.put("access_token", accessToken);
            }
            authData.put("provider", provider);
            postData.put("auth", authData);

            RequestBody body = getRequestBody(postData.toString());
            // execute() blocks the calling thread until the server answers or the call fails; an
            // IOException from it lands in the catch.
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                return resp.body();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Registers an internal account: email, the md5 of password and name as publicNick go under
     * data, and auth carries only the provider. Returns data when HTTP is 200 and errorCode is 0,
     * otherwise null.
     */
    public static JsonNode registerUser(String email, String password, String name) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "login");
            postData.put("method", "register");

            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("password", Library.md5(password));
            data.put("publicNick", name);
            postData.put("data", data);

            JSONObject authData = new JSONObject();
            authData.put("provider", "internal");
            postData.put("auth", authData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                // Jackson's get returns null for a missing key, so an answer without errorCode or
                // elapsed throws a NullPointerException on asInt or asDouble, and the catch turns
                // it into null; every method below that reads these fields with get behaves the
                // same way.
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                // elapsed is only logged and never changes the result.
                Log.d(TAG,"TEMPO registerUser elapsed " + elapsed);
                if (errorCode == 0) {
                    // An answer with no data key also returns null, which the caller cannot tell
                    // apart from a failure.
                    return answer.get("data");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches the category list and returns data as an ArrayNode. A data value that is not an
     * array throws ClassCastException inside the try, which is caught and gives null.
     */
    public static ArrayNode categories(double lat, double lon) {
        try {
            // A value of -1 in either coordinate makes both take the stored GPS fix from
            // StatusVariables.locationGPS; if that fix is null, the access throws and the method
            // returns null.
            if (lat == -1 || lon == -1) {
                lat = StatusVariables.locationGPS.latitude;
                lon = StatusVariables.locationGPS.longitude;
            }
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "categories");
            postData.put("method", "categories");

            // putAccessToken receives the payload before it is serialized, so whatever it adds
            // travels inside the compressed body; each authenticated method below keeps this same
            // order.
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO categories elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ArrayNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a category search whose fields depend on whether keywords are given; level is sent in
     * both cases. Returns data uncast, so any JSON type is accepted.
     */
    public static JsonNode categoriesAroundMe(int limit_range, double lat, double lon, int deep, String keywords) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "search");
            postData.put("method", "categories");
            postData.put("level", deep);

            // A null or empty keywords string takes the else branch, so "" behaves exactly like
            // null.
            if (keywords != null && keywords.length() > 0) {
                // Coordinates of 999 or more mean no position here: with keywords, gps is added
                // only when both are below 999, e.g. lat 45.1 with lon 999 sends no gps key at
                // all.
                if (lat < 999 && lon < 999) {
                    JSONObject gps = new JSONObject();
                    gps.put("lat", lat);
                    gps.put("lon", lon);
                    postData.put("gps", gps);
                }

                // With keywords, a range of 0 or less leaves the range key out of the request
                // entirely.
                if (limit_range > 0) {
                    postData.put("range", limit_range);
                }

                postData.put("keywords", keywords);
            } else {
                // Without keywords, gps and range are always sent, even for coordinates of 999 or
                // a range of 0, e.g. limit_range 0 sends "range": 0.
                JSONObject gps = new JSONObject();
                gps.put("lat", lat);
                gps.put("lon", lon);
                postData.put("gps", gps);
                postData.put("range", limit_range);
            }

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                // path, unlike the get used elsewhere, returns a missing node for an absent
                // elapsed, so asDouble gives 0.0 instead of throwing; errorCode above is still
                // read with get.
                double elapsed = answer.path("elapsed").asDouble();
                Log.d(TAG,"TEMPO categoriesAroundMe elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    JsonNode node = answer.get("data");
                    // A missing data key makes node null, so this toString throws and the catch
                    // turns the result into null rather than returning it.
                    Log.d(TAG, "categoriesAroundMe " + node.toString());
                    return node;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * With a null callback the request runs synchronously and the detail object is returned. With
     * a callback the call is enqueued, null is returned at once, and the callback receives the raw
     * answer, whose errorCode it must check itself.
     */
    public static ObjectNode detailCategory(String category_id, Callback<JsonNode> callback) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "categories");
            postData.put("method", "detail");
            postData.put("id", category_id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            if (callback == null) {
                Response<JsonNode> resp = service.rapiPhp(body).execute();
                if (resp.code() == 200) {
                    JsonNode answer = resp.body();
                    int errorCode = answer.get("errorCode").asInt();
                    double elapsed = answer.get("elapsed").asDouble();
                    Log.d(TAG,"TEMPO detailCategory elapsed " + elapsed + " postdata " + postData.toString());
                    if (errorCode == 0) {
                        // The cast to ObjectNode throws ClassCastException for non-object data,
                        // and the catch yields null; a missing data key casts fine and returns
                        // null.
                        return (ObjectNode) answer.get("data");
                    }

                }
            } else {
                // enqueue runs the call asynchronously instead of blocking, so no timing line is
                // logged on this path.
                service.rapiPhp(body).enqueue(callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Searches providers for one category id and returns data as an ObjectNode on errorCode 0, or
     * null on any other outcome, including data that is not a JSON object.
     */
    public static ObjectNode providersForCategory(String category_id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "search");
            postData.put("method", "providers");
            postData.put("id", category_id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO providersForCategory elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ObjectNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * sessionid is sent as id and category_id as category under the user entity; the answer is
     * unwrapped the same way as in providersForCategory.
     */
    public static ObjectNode userProviderDetail(String sessionid, String category_id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "providerDetail");
            postData.put("id", sessionid);
            postData.put("category", category_id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO userProviderDetail elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ObjectNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Requests one provider by idProvider and returns its data object, or null on any failure or
     * non-object data.
     */
    public static ObjectNode detailProviders(String idProvider) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "detail");
            postData.put("id", idProvider);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO detailProviders elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ObjectNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Nests the caller's data object unchanged under data and returns whatever data node the
     * server sends back when errorCode is 0.
     */
    public static JsonNode updateProviders(String id, JSONObject data) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "update");
            postData.put("id", id);
            postData.put("data", data);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG, "TEMPO updateProviders elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns data.asBoolean() on errorCode 0; Jackson gives true for boolean true, a nonzero
     * number or the text "true". Every failure path, including a missing data node that throws,
     * returns false, so false covers both a refusal and a network error.
     */
    public static boolean dropProvider(String id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "drop");
            postData.put("id", id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG, "TEMPO dropProvider elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return answer.get("data").asBoolean();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Lists inbox entries and returns data as an ArrayNode, or null on failure or when data is not
     * an array.
     */
    public static ArrayNode readInbox() {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "messages");
            postData.put("method", "inbox");

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO readInbox elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ArrayNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Sends userId as id under the messages method and unwraps the answer the same way as
     * readInbox.
     */
    public static ArrayNode readMessageFromInbox(String userId) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "messages");
            postData.put("method", "messages");
            postData.put("id", userId);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO readMessageFromInbox elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ArrayNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Message text and the device language go under data, e.g. "l": "it" on a device whose default
     * locale is Italian. Like login, it returns the whole answer on HTTP 200 without checking
     * errorCode.
     */
    public static JsonNode postMessageToInbox(String receiverId, String message) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "messages");
            postData.put("method", "post");
            postData.put("id", receiverId);
            JSONObject payload = new JSONObject();
            payload.put("text", message);
            payload.put("l", Locale.getDefault().getLanguage());
            postData.put("data", payload);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                return resp.body();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Lists the providers the server returns for this request and unwraps data as an ArrayNode, or
     * null.
     */
    public static ArrayNode myProviders() {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "providers");

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO myProviders elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ArrayNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Registers pushToken with platform fixed to "android", the flavor string resource and the
     * app's package name, all read through MyApplication's context; a failure while reading them
     * ends in the catch and returns null.
     */
    public static JsonNode sendPushToken(String pushToken) {
        try {
            BananaService service = getService();
            JSONObject data = new JSONObject();
            data.put("platform", "android");
            data.put("token", pushToken);
            data.put("flavor", MyApplication.getAppContext().getString(R.string.flavor));
            data.put("bundleId", MyApplication.getAppContext().getPackageName());

            JSONObject postData = new JSONObject();
            postData.put("entity", "push");
            postData.put("method", "update");
            postData.put("data", data);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO sendPushToken elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static ObjectNode getUserInfo(String id, String category_id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "info");
            // category is added only for a non-null category_id, so without it the request carries
            // just id.
            if (category_id != null)
                postData.put("category", category_id);
            postData.put("id", id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO getUserInfo elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ObjectNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the caller's data object under data for the given user id and returns the updated data
     * as an ObjectNode, or null.
     */
    public static ObjectNode setUserInfo(String id, JSONObject data) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "update");
            postData.put("id", id);
            postData.put("data", data);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO setUserInfo elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ObjectNode) answer.get("data");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Unwraps one level deeper than the other methods and returns data.results as an ArrayNode. A
     * data node without results gives null, and a missing data node throws on get, which also ends
     * in null.
     */
    public static ArrayNode getCrawlerServices(String language, String category) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "services");
            postData.put("language", language);
            postData.put("category", category);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO getCrawlerServices elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ArrayNode) answer.get("data").get("results");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The method value is the caller's serviceForCrawler string rather than a fixed name;
     * otherwise the request and the data.results unwrapping match getCrawlerServices.
     */
    public static ArrayNode getCrawlerServiceData(String language, String category, String serviceForCrawler) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", serviceForCrawler);
            postData.put("language", language);
            postData.put("category", category);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO getCrawlerServiceData elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return (ArrayNode) answer.get("data").get("results");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the new category under data with type "category". Calling getService inline instead of
     * holding it in a local variable behaves the same.
     */
    public static JsonNode suggestCategory(JSONObject newCategory) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "categories");
            postData.put("method", "suggest");
            postData.put("type", "category");
            postData.put("data", newCategory);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO suggestCategory elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return answer.get("data");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Records a tracking event of the given type for the given id and returns the data node on
     * errorCode 0, or null.
     */
    public static JsonNode statsTrack(String type, String id) {
        try {

            JSONObject postData = new JSONObject();
            postData.put("entity", "stats");
            postData.put("method", "track");
            postData.put("type", type);
            postData.put("id", id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO statsTrack elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return answer.get("data");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches urlString with its own OkHttpClient, outside the Retrofit setup and without a gzip
     * body, and streams the response into targetFilePath. Returns true once the whole body is
     * copied, and false on a non-2xx answer or an IOException.
     */
    public static boolean downloadImage(String urlString, String targetFilePath) {
        // A new client per call has its own connection pool and OkHttp's default settings.
        OkHttpClient client = new OkHttpClient();
        // Built outside the try, so an unparsable URL makes Request.Builder.url throw
        // IllegalArgumentException to the caller instead of returning false.
        Request request = new Request.Builder().url(urlString).build();

        // The response, and with it the body's stream, is closed however the copy ends.
        try (okhttp3.Response response = client.newCall(request).execute()) {
            // An error answer (not found, server error) is no image: nothing is written.
            if (!response.isSuccessful()) return false;

            InputStream input = response.body().byteStream();


            BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
            // FileOutputStream creates the file or truncates an existing one at targetFilePath.
            OutputStream output = new FileOutputStream(targetFilePath);
            byte[] data = new byte[1024];

            int count;
            // Each read returns up to 1024 bytes, or -1 at end of stream, and only count bytes are
            // written; e.g. a 2500-byte image is written as 1024, 1024 and 452.
            while ((count = bufferedInputStream.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            bufferedInputStream.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uploads file through FileUploader to the serverUrl resource plus "/rapi.php", not through
     * Retrofit, and parses the whole response body into an ObjectNode without checking errorCode.
     * Returns null when uploadFile returns null or reading the body throws an IOException.
     */
    public static ObjectNode uploadPicture(File file) {

        String url = MyApplication.getAppContext().getString(R.string.serverUrl) + "/rapi.php";
        JSONObject headerParameters = new JSONObject();
        try {
            // Authentication travels in these headers instead of the JSON body the other methods
            // use: the login token and the login type string both come from LoginManager.
            headerParameters.put("Uploadguid", "picture.jpg");
            headerParameters.put("Wauthtoken", LoginManager.getInstance().loginToken);
            headerParameters.put("Wauthprovider", LoginManager.getInstance().getLoginTypeString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        okhttp3.Response resp = FileUploader.uploadFile(url, file, headerParameters, null, true);
        if(resp != null) {
            try {
                // string() reads the body to its end and closes it before Constants.objectMapper
                // builds the tree.
                return (ObjectNode)Constants.objectMapper.readTree(resp.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks for the rating of one category, with type fixed to "category", and returns the data
     * node on errorCode 0, or null.
     */
    public static JsonNode getRatingForCategory(String category_id) {
        try {

            JSONObject postData = new JSONObject();
            postData.put("entity", "ratings");
            postData.put("method", "rating");
            postData.put("type", "category");
            postData.put("id", category_id);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO getRatingForCategory elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    return answer.get("data");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Submits value, reason and language as a rating for one category. Returns true only when HTTP
     * is 200, errorCode is 0 and data reads as true, so a data of false, 0 or a missing key all
     * end in false.
     */
    public static boolean sendRatingForCategory(String category_id, int value, String reason, String language) {
        try {

            JSONObject postData = new JSONObject();
            postData.put("entity", "ratings");
            postData.put("method", "rate");
            postData.put("type", "category");
            postData.put("id", category_id);
            postData.put("rate", value);
            postData.put("reason", reason);
            postData.put("language", language);

            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode answer = resp.body();
                int errorCode = answer.get("errorCode").asInt();
                double elapsed = answer.get("elapsed").asDouble();
                Log.d(TAG,"TEMPO sendRatingForCategory elapsed " + elapsed + " postdata " + postData.toString());
                if (errorCode == 0) {
                    JsonNode data = answer.get("data");
                    if (data.asBoolean()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

}
