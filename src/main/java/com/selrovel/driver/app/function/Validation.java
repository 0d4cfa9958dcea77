package com.selrovel.driver.app.function;

/** Input checks for the sign-in and reset screens. */
public class Validation {

    /** A mobile no is 10 digits starting with 0, e.g. 0771234567. */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.matches("0[0-9]{9}");
    }
}
