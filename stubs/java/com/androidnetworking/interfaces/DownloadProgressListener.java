/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): download progress, called on the main thread; totalBytes is -1 when the server gives no length.
 */
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {

    void onProgress(long bytesDownloaded, long totalBytes);
}
