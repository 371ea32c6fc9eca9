/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): a GET request or a download, run with OkHttp on the
 * client given to AndroidNetworking.initialize. Asynchronous replies reach their listeners on the
 * main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private final String url;
    private final Map<String, String> queryParameters;
    private final Object tag;
    private final String dirPath;
    private final String fileName;
    private DownloadProgressListener downloadProgressListener;

    private ANRequest(String url, Map<String, String> queryParameters, Object tag, String dirPath, String fileName) {
        this.url = url;
        this.queryParameters = queryParameters;
        this.tag = tag;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        Call call = null;
        try {
            call = newCall();
            try (Response response = call.execute()) {
                checkSuccess(response);
                return new ANResponse<>(new JSONObject(response.body().string()));
            }
        } catch (IOException e) {
            return new ANResponse<>(toError(call, e));
        } catch (JSONException e) {
            return new ANResponse<>(new ANError("parseError", 0, e));
        } catch (ANError e) {
            return new ANResponse<>(e);
        }
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        enqueue(new Reply() {
            @Override
            Runnable onBody(Response response) throws IOException, JSONException {
                JSONObject object = new JSONObject(response.body().string());
                return () -> listener.onResponse(object);
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsString(final StringRequestListener listener) {
        enqueue(new Reply() {
            @Override
            Runnable onBody(Response response) throws IOException {
                String string = response.body().string();
                return () -> listener.onResponse(string);
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    /** Streams the body to dirPath/fileName, reporting progress after each chunk. */
    public void startDownload(final DownloadListener listener) {
        enqueue(new Reply() {
            @Override
            Runnable onBody(Response response) throws IOException {
                ResponseBody body = response.body();
                long total = body.contentLength();
                long done = 0;
                new File(dirPath).mkdirs();
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (downloadProgressListener != null) {
                            long bytes = done;
                            post(() -> downloadProgressListener.onProgress(bytes, total));
                        }
                    }
                }
                return listener::onDownloadComplete;
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private Call newCall() throws IOException {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new IOException("Invalid URL: " + url);
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            builder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return AndroidNetworking.getClient().newCall(new Request.Builder().url(builder.build()).tag(tag).build());
    }

    private void enqueue(Reply reply) {
        try {
            newCall().enqueue(reply);
        } catch (IOException e) {
            reply.onFailure(null, e);
        }
    }

    private static void checkSuccess(Response response) throws ANError {
        if (!response.isSuccessful()) {
            throw new ANError("responseFromServerError", response.code(), null);
        }
    }

    private static ANError toError(Call call, IOException e) {
        boolean cancelled = call != null && call.isCanceled();
        return new ANError(cancelled ? "requestCancelledError" : "connectionError", 0, e);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Reads a reply off the main thread; what it returns, or the error, runs on the main thread. */
    private abstract static class Reply implements Callback {

        abstract Runnable onBody(Response response) throws IOException, JSONException;

        abstract void onError(ANError error);

        @Override
        public void onFailure(Call call, IOException e) {
            ANError error = toError(call, e);
            post(() -> onError(error));
        }

        @Override
        public void onResponse(Call call, Response response) {
            ANError error;
            try {
                checkSuccess(response);
                post(onBody(response));
                return;
            } catch (IOException e) {
                error = toError(call, e);
            } catch (JSONException e) {
                error = new ANError("parseError", 0, e);
            } catch (ANError e) {
                error = e;
            } finally {
                response.close();
            }
            ANError failure = error;
            post(() -> onError(failure));
        }
    }

    public static class GetRequestBuilder {
        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private Object tag;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** OkHttp's dispatcher runs calls in the order they come, so the priority is not kept. */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, queryParameters, tag, null, null);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** OkHttp's dispatcher runs calls in the order they come, so the priority is not kept. */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, new LinkedHashMap<>(), tag, dirPath, fileName);
        }
    }
}
