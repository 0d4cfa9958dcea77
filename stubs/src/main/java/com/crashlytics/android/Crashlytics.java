// Stands in for Crashlytics, which is not served here.
package com.crashlytics.android;

import android.util.Log;

/** Keeps the user that crash reports would name, and logs it. */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static String userIdentifier;
    private static String userEmail;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        Log.i(TAG, "user email: " + email);
    }
}
