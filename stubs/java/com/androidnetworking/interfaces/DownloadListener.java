/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): listener of a download to a file, called on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError anError);
}
