/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): listener of a string reply, called on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
