/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): the outcome of a synchronous request: its result or its error.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {
    private final T result;
    private final ANError error;

    public ANResponse(T result) {
        this.result = result;
        this.error = null;
    }

    public ANResponse(ANError error) {
        this.result = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
