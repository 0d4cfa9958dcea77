/*
 * Turns the PDUs in each SMS broadcast into SmsMessage objects and passes each message to every
 * listener in a static list that screens add to and remove from.
 */
package com.selrovel.driver.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

/** Hands every incoming SMS to the listeners that screens have added. */
public class SMSReceiver extends BroadcastReceiver {

    public interface SMSReceivedListner {
        void message(SmsMessage message);
    }

    private static final List<SMSReceivedListner> listners = new ArrayList<>();

    public static void addSMSListner(SMSReceivedListner listner) {
        // Adding the same listener twice keeps one entry, so it is called once per message.
        if (!listners.contains(listner)) {
            listners.add(listner);
        }
    }

    public static void removeSMSListner(SMSReceivedListner listner) {
        listners.remove(listner);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        // Broadcasts without extras or without PDUs are ignored.
        if (pdus == null) {
            return;
        }
        String format = extras.getString("format");
        for (Object pdu : pdus) {
            // Uses the format extra when present and falls back to the one-argument parser
            // otherwise.
            SmsMessage message = format == null ? SmsMessage.createFromPdu((byte[]) pdu)
                    : SmsMessage.createFromPdu((byte[]) pdu, format);
            // Iterates over a copy so a listener may remove itself during the callback without a
            // ConcurrentModificationException.
            for (SMSReceivedListner listner : new ArrayList<>(listners)) {
                listner.message(message);
            }
        }
    }
}
