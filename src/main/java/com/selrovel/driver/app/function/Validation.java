package com.selrovel.driver.app.function;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Input checks for the sign-in and reset screens, and the passcode as the app keeps it. */
public class Validation {

    /** A mobile no is 10 digits starting with 0, e.g. 0771234567. */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.matches("0[0-9]{9}");
    }

    /** The passcode as the app keeps it: a random salt and its PBKDF2 hash, never the passcode itself. */
    public static String hashPasscode(String passcode) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + pbkdf2(passcode, salt);
    }

    /** Whether the typed passcode is the one that hashPasscode made the kept value from. */
    public static boolean isPasscode(String passcode, String kept) {
        String[] parts = kept.split(":");
        return parts.length == 2 && MessageDigest.isEqual(
                pbkdf2(passcode, Base64.decode(parts[0], Base64.NO_WRAP)).getBytes(), parts[1].getBytes());
    }

    private static String pbkdf2(String passcode, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(passcode.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
