/*
 * Stand-in for ExoPlayer's Cronet extension (extension-cronet, not served here): with no Cronet
 * engine, the factory hands every request to ExoPlayer's DefaultHttpDataSource with the
 * wrapper's user agent and the default request properties set on it.
 */
package com.google.android.exoplayer2.ext.cronet;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;
import java.util.concurrent.Executor;

public final class CronetDataSource {

    private CronetDataSource() {
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final DefaultHttpDataSource.Factory fallbackFactory;

        /** DefaultHttpDataSource reads on ExoPlayer's loader thread, so the executor is not needed. */
        public Factory(CronetEngineWrapper cronetEngineWrapper, Executor executor) {
            fallbackFactory = new DefaultHttpDataSource.Factory().setUserAgent(cronetEngineWrapper.userAgent);
        }

        @Override
        public HttpDataSource createDataSource() {
            return fallbackFactory.createDataSource();
        }

        @Override
        public HttpDataSource.RequestProperties getDefaultRequestProperties() {
            return fallbackFactory.getDefaultRequestProperties();
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            fallbackFactory.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }
    }
}
