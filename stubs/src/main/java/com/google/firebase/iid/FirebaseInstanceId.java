// Stands in for Firebase instance id, which is not served here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrovel.driver.app.WaveDriver;

import java.util.UUID;

/** This install's id: made once and kept in the application's preferences. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        SharedPreferences preferences = WaveDriver.getInstance().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
