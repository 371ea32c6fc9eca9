/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): the entry point. Requests run on the OkHttp client given to initialize.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    private AndroidNetworking() {
    }

    /**
     * The context is ignored in this stub, while the library uses it to place a disk cache when
     * the given client has none.
     */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Cancels the queued and running calls with this tag; their listeners get "requestCancelledError". */
    public static void cancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
