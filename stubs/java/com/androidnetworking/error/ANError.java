/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): the error a request reports: its detail ("connectionError", "requestCancelledError",
 * "responseFromServerError", "parseError") and, for a server error, the HTTP code (else 0).
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorDetail;
    private final int errorCode;

    public ANError(String errorDetail, int errorCode, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
