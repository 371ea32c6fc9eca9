/*
 * Builds ExoPlayer pieces: renderer factories, media items, and data source factories backed by
 * one lazily created Cronet HTTP factory. getDataSourceFactory goes through
 * getHttpDataSourceFactory, so every source shares that factory, its RemoteConfig user agent and
 * its single-thread executor. Both methods are synchronized on the class, so the factory is built
 * only once.
 */
package fenririo.adrama.util;

import fenririo.adrama.service.RemoteConfig;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.ext.cronet.CronetDataSource;
import com.google.android.exoplayer2.ext.cronet.CronetEngineWrapper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ExoUtils {
    /**
     * Created on first use and kept for the life of the process; every caller's headers are set on
     * this one instance.
     */
    private static HttpDataSource.Factory sharedHttpDataSourceFactory;

    private ExoUtils() {
    }

    /**
     * useExtensionRenderers returns false, so the mode is always OFF and preferExtensionRenderer
     * currently has no effect.
     */
    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionRenderer) {
        @DefaultRenderersFactory.ExtensionRendererMode
        int extensionRendererMode = useExtensionRenderers()
                ? (preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode);
    }

    /**
     * name becomes the media id and artist goes into the metadata. The MIME type is inferred from
     * the URI, so an .m3u8 path gives the HLS type; non-adaptive content yields no MIME type,
     * which leaves detection to the player.
     */
    public static MediaItem createMediaItem(String name, String artist, Uri uri) {
        return // Make a MediaItem
                new MediaItem.Builder()
                        .setMediaId(name)
                        .setUri(uri)
                        .setMediaMetadata(new MediaMetadata.Builder()
                                .setArtist(artist)
                                .build()
                        ).setMimeType(Util.getAdaptiveMimeTypeForContentType(
                                Util.inferContentType(uri)
                        )).build();
    }

    /**
     * The headers replace the shared factory's default request properties, so each call overwrites
     * the headers the previous call set, and null clears them with an empty map.
     * DefaultDataSourceFactory handles local URI schemes itself and hands http(s) to the Cronet
     * factory.
     */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context, Map<String, String> headers) {
        Context appContext = context.getApplicationContext();
        HttpDataSource.Factory dataSourceFactory = getHttpDataSourceFactory(appContext);
        dataSourceFactory.setDefaultRequestProperties(headers == null ? new HashMap<>() : headers);
        return new DefaultDataSourceFactory(appContext, dataSourceFactory);
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory(Context context) {
        if (sharedHttpDataSourceFactory == null) {
            final String userAgent =  RemoteConfig.getPlayerUserAgent();
            // The application context keeps the long-lived engine from holding on to an activity.
            context = context.getApplicationContext();
            CronetEngineWrapper httpEngine = new CronetEngineWrapper(context, userAgent, false);

            sharedHttpDataSourceFactory = new CronetDataSource.Factory(httpEngine, Executors.newSingleThreadExecutor());
        }
        return sharedHttpDataSourceFactory;
    }

    public static boolean useExtensionRenderers() {
        return false;
    }
}
