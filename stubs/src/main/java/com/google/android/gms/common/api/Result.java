// Stands in for Google Play services common API, which is not served here.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
