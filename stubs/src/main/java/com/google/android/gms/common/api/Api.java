// Stands in for Google Play services common API, which is not served here.
package com.google.android.gms.common.api;

/** One service a GoogleApiClient is built with. */
public final class Api {
}
