/*
 * Sends GET requests to the API server through AndroidNetworking and turns each reply into a value
 * for a callback. setup must run first, because every request here is built by AndroidNetworking
 * and setup supplies its OkHttp client. Each request passes through createRequest, which joins the
 * server URL from RemoteConfig with a module name and adds the shared query parameters.
 * checkRemote blocks and returns null on failure. The other calls are asynchronous, and each maps
 * failure to a fallback value: null, 0, an empty array or an error ApiResult. getVideos can hand
 * its callback to GetYoutubeLink, which runs it once extraction ends.
 */
package fenririo.adrama.service;

import static fenririo.adrama.util.Const.STATUS_ERROR;
import static fenririo.adrama.util.Const.STATUS_NORMAL;
import static fenririo.adrama.util.Const.STATUS_YTB;

import fenririo.adrama.R;
import fenririo.adrama.model.ApiResult;
import fenririo.adrama.model.Callback;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.Crypt;
import fenririo.adrama.util.LocaleHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.OkHttpClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to communicate with API server
 */

public class ApiService {
    /**
     * Used both as the module path appended to the API URL and as the value passed to setTag() in
     * getVideos.
     */
    public static final String ACT_GET_VIDEOS = "GetVideos";

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private ApiService() {
    }

    /**
     * Call this before any request in this class. The client only sets the connect timeout to 30
     * seconds; read and write timeouts stay at the OkHttp defaults.
     */
    public static void setup(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.initialize(context, okHttpClient);
    }

    /**
     * The endpoint is getApiUrl() followed by the module name, and getApiUrl always ends in "/",
     * so module "GetEpisodes" becomes a path segment. Shared parameters: l is the persisted locale
     * with "en" as fallback, m is "true" on non-TV devices, v is a fixed value, p is the package
     * name, o is the SDK level and t is the remote token. Callers add their own parameters and a
     * tag before build().
     */
    private static ANRequest.GetRequestBuilder createRequest(Context context, String module) {
        return AndroidNetworking.get(RemoteConfig.getApiUrl() + module)
                .addQueryParameter("l", LocaleHelper.getPersistedData(context, "en"))
                .addQueryParameter("m", String.valueOf(!AppUtils.isTvDevices(context)))
                .addQueryParameter("v", String.valueOf(32))
                .addQueryParameter("p", "fenririo.adrama")
                .addQueryParameter("o", String.valueOf(Build.VERSION.SDK_INT))
                .addQueryParameter("t", RemoteConfig.getApiToken())
                .setPriority(Priority.HIGH);
    }


    /**
     * executeForJSONObject is synchronous, so this blocks until the reply arrives and must not be
     * called on the main thread. Any failure, HTTP or parse, returns null.
     */
    public static JSONObject checkRemote(Context context, int remoteKey) {

        ANResponse response = createRequest(context, "GetRemote")
                .setTag("GetRemote")
                .addQueryParameter("ver", String.valueOf(remoteKey))
                .build()
                .executeForJSONObject();

        if (response.isSuccess()) {
            return (JSONObject) response.getResult();
        }

        return null;
    }

    /**
     * fromMenu is sent as "manual" with the value "true" or "false". A network or parse error
     * reaches the callback as null.
     */
    public static void checkUpdate(Context context, boolean fromMenu, Callback<JSONObject> callback) {

        createRequest(context, "GetUpdate")
                .setTag("GetUpdate")
                .addQueryParameter("manual", String.valueOf(fromMenu))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        callback.run(object);
                    }

                    @Override
                    public void onError(ANError e) {
                        callback.run(null);
                    }
                });
    }

    /**
     * The body must be a bare integer. A body that is empty, non-numeric or padded with
     * whitespace, such as " 12", fails parseInt. That case and any network error both report 0, so
     * the caller cannot tell 0 episodes from a failure.
     */
    public static void getEpisodes(Context context, String hash, Callback<Integer> callback) {
        createRequest(context, "GetEpisodes")
                .setTag("GetEpisodes")
                .addQueryParameter("key", hash)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        int n;
                        try {
                            n = Integer.parseInt(response);
                        } catch (NumberFormatException e) {
                            n = 0;
                        }
                        callback.run(n);
                    }

                    @Override
                    public void onError(ANError e) {
                        callback.run(0);
                    }
                });
    }

    /**
     * The callback gets the parsed JSON object, or null on any request or parse error.
     */
    public static void getInitData(Context context, Callback<JSONObject> callback) {

        createRequest(context, "GetInitData")
                .setTag("GetInitData")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        callback.run(object);
                    }

                    @Override
                    public void onError(ANError e) {
                        callback.run(null);
                    }
                });
    }

    /**
     * lastupdate is sent in decimal as afterDate. Every failure path gives an empty array rather
     * than null, so the caller sees a failure as an empty list.
     */
    public static void getMovies(Context context, long lastupdate, Callback<JSONArray> callback) {

        createRequest(context, "GetMovies")
                .setTag("GetMovies")
                .addQueryParameter("afterDate", String.valueOf(lastupdate))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A body wrapped in [ ] is parsed as plain JSON. Anything else is
                            // decrypted with the server key first; a body that does not decrypt
                            // fails like one that does not parse.
                            boolean isJson = response.startsWith("[") && response.endsWith("]");

                            if (!isJson) {
                                response = Crypt.decrypt(RemoteConfig.getCryptKeyServer(), response);
                                if (response == null) {
                                    throw new JSONException("Body neither JSON nor decryptable");
                                }
                            }

                            // A malformed body throws JSONException here, which the catch turns
                            // into an empty array.
                            JSONArray jsonArray = new JSONArray(response);
                            callback.run(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.run(new JSONArray());
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        callback.run(new JSONArray());
                    }
                });
    }

    /**
     * The two preferences are read when the method is called and sent as "true" or "false".
     * highQuality defaults to true and englishSub to false.
     */
    public static void getVideos(Context context, String hash, int episodeIndex, Callback<ApiResult> callback) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean highQuality = sharedPreferences.getBoolean("highQuality", true);
        boolean englishSub = sharedPreferences.getBoolean("englishSub", false);

        createRequest(context, ACT_GET_VIDEOS)
                .setTag(ACT_GET_VIDEOS)
                .addQueryParameter("key", hash)
                .addQueryParameter("ep", String.valueOf(episodeIndex))
                .addQueryParameter("engsub", String.valueOf(englishSub))
                .addQueryParameter("quality", String.valueOf(highQuality))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The check looks only at the first and last characters, so a body
                            // with leading whitespace, such as " {...}", counts as not JSON and
                            // goes to decryption.
                            boolean isJson = response.startsWith("{") && response.endsWith("}");

                            if (!isJson) {
                                response = Crypt.decrypt(RemoteConfig.getCryptKeyServer(), response);
                                if (response == null) {
                                    throw new JSONException("Body neither JSON nor decryptable");
                                }
                            }

                            JSONObject jsonObject = new JSONObject(response);

                            // The opt getters never throw on a missing key: status becomes 0, and
                            // data and msg become "".
                            int statusCode = jsonObject.optInt("status");
                            String data = jsonObject.optString("data");
                            String message = jsonObject.optString("msg");
                            JSONObject headerObj = jsonObject.optJSONObject("header");
                            if (statusCode == STATUS_YTB) {
                                // This path does not run the callback here. The extractor task
                                // runs it later from onExtractionComplete, with data used as the
                                // video link.
                                new GetYoutubeLink(context, callback).extract(data, true, true);
                            } else {
                                HashMap<String, String> header = null;
                                if (headerObj != null) {
                                    // The anonymous TypeToken subclass keeps the generic type, so
                                    // Gson builds a HashMap<String, String>. When "header" is
                                    // absent, header stays null.
                                    Type mapType = new TypeToken<HashMap<String, String>>() {
                                    }.getType();
                                    header = new Gson().fromJson(headerObj.toString(), mapType);
                                }
                                callback.run(new ApiResult(data, message, statusCode, header));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse or decrypt failure gives the plain loading-error text with
                            // no " - code:" suffix, unlike the onError path.
                            callback.run(new ApiResult(null, context.getString(R.string.videos_loading_error), STATUS_ERROR));

                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        String code = e.getErrorDetail();
                        ApiResult result;

                        // A cancelled request gives -1 with a null message, so callers can stay
                        // silent. Codes are compared case-insensitively. Unknown errors append
                        // e.getErrorCode() after " - code:".
                        if ("requestCancelledError".equalsIgnoreCase(code)) {
                            result = new ApiResult(null, null, STATUS_ERROR);
                        } else if ("connectionError".equalsIgnoreCase(code)) {
                            result = new ApiResult(null, context.getString(R.string.videos_connect_error), STATUS_ERROR);
                        } else {
                            result = new ApiResult(null, context.getString(R.string.videos_loading_error) + " - code:" + e.getErrorCode(), STATUS_ERROR);
                        }

                        callback.run(result);
                    }
                });
    }

    /**
     * Resolves a YouTube link to a direct stream URL and reports it through the callback handed
     * over by getVideos. The context is held here only through a WeakReference, and it is used
     * only to look up the error string.
     */
    static class GetYoutubeLink extends YouTubeExtractor {
        private Callback<ApiResult> callback;
        private WeakReference<Context> contextRef;

        GetYoutubeLink(Context context, Callback<ApiResult> callback) {
            super(context);
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onExtractionComplete(SparseArray<YtFile> sparseArray, VideoMeta videoMeta) {
            // A null or empty array means extraction failed. It is reported with the "bty" code
            // suffix, or with no message, as a cancelled request is, once the context is gone.
            if (sparseArray == null || sparseArray.size() == 0) {
                Context c = contextRef.get();
                String error = c == null ? null : c.getString(R.string.videos_loading_error) + " - code:bty";
                callback.run(new ApiResult(null, error, STATUS_ERROR));
                return;
            }
            String link = null;
            // The list gives itags in order of preference, and the first one present in the
            // extracted array wins. For example, with a list of 22 then 18 and only 18 extracted,
            // the URL of 18 is used. An empty list, which getYoutubeQuality returns when its
            // config value cannot be parsed, goes straight to the fallback.
            List<Integer> qualityItags = RemoteConfig.getYoutubeQuality();
            for (int itag : qualityItags) {
                YtFile ytFile = sparseArray.get(itag);
                if (ytFile != null) {
                    link = ytFile.getUrl();
                    break;
                }
            }
            // fall back to the first extracted stream
            if (link == null) {
                // SparseArray keeps its keys sorted ascending, so this takes the stream with the
                // smallest itag. The size check above ensures index 0 exists.
                link = sparseArray.get(sparseArray.keyAt(0)).getUrl();
            }
            // On success the message is null and the status is STATUS_NORMAL.
            callback.run(new ApiResult(link, null, STATUS_NORMAL));
        }
    }

    /**
     * Maps a JSON object reply to an ApiResult with no header, and maps errors by the same rules
     * as getVideos.onError. The callback and context fields must be non-null before a response or
     * error arrives, since both paths dereference them.
     */
    static class ApiResultListener implements JSONObjectRequestListener {

        Callback callback;
        Context context;

        @Override
        public void onResponse(JSONObject object) {

            String data;
            try {
                data = object.optString("data");
                String message = object.optString("msg");
                int statusCode = object.optInt("status");
                callback.run(new ApiResult(data, message, statusCode));
            } catch (Exception e) {

                callback.run(new ApiResult(null, context.getString(R.string.videos_loading_error), STATUS_ERROR));

            }

        }


        @Override
        public void onError(ANError e) {
            String code = e.getErrorDetail();
            ApiResult result;

            if ("requestCancelledError".equalsIgnoreCase(code)) {
                result = new ApiResult(null, null, STATUS_ERROR);
            } else if ("connectionError".equalsIgnoreCase(code)) {
                result = new ApiResult(null, context.getString(R.string.videos_connect_error), STATUS_ERROR);
            } else {
                result = new ApiResult(null, context.getString(R.string.videos_loading_error) + " - code:" + e.getErrorCode(), STATUS_ERROR);
            }

            callback.run(result);
        }
    }
}
