/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here):
 * fetchAndActivate GETs a flat JSON object (key -> value) with OkHttp from the URL in the system
 * property remoteconfig.url (default http://localhost:8089/config) and activates its values.
 * Every call fetches (no fetch cache); the active values stay in memory for the process.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final OkHttpClient client = new OkHttpClient();
    private volatile JSONObject values = new JSONObject();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Completes with true when the fetched values differ from the active ones; listeners run on
     * the main thread. A failed fetch (no connection, non-2xx, not a JSON object) fails the task.
     */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        String url = System.getProperty("remoteconfig.url", "http://localhost:8089/config");
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                source.setException(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " from " + url);
                    }
                    JSONObject fetched = new JSONObject(body.string());
                    boolean changed = !fetched.toString().equals(values.toString());
                    values = fetched;
                    source.setResult(changed);
                } catch (IOException | JSONException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    /** Unknown keys read "". */
    public String getString(String key) {
        return values.optString(key, "");
    }

    /** Unknown keys and values that are not numbers read 0. */
    public long getLong(String key) {
        return values.optLong(key, 0L);
    }
}
