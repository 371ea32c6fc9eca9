/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, package
 * com.androidnetworking, not served here): request priorities.
 */
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
