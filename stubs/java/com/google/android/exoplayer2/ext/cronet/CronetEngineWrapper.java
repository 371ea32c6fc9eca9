/*
 * Stand-in for ExoPlayer's Cronet extension (extension-cronet, not served here): no Cronet
 * engine is available, so the wrapper only carries the user agent to CronetDataSource.Factory.
 */
package com.google.android.exoplayer2.ext.cronet;

import android.content.Context;

public final class CronetEngineWrapper {
    final String userAgent;

    public CronetEngineWrapper(Context context, String userAgent, boolean preferGMSCoreCronet) {
        this.userAgent = userAgent;
    }
}
