// Stands in for Google Play services location, which is not served here.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Once the client connects, answers whether the device's location providers are on. */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        final PendingResult<LocationSettingsResult> result = new PendingResult<>();
        client.whenConnected(new Runnable() {
            @Override
            public void run() {
                LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // The request is ignored, so any enabled GPS or network provider gives SUCCESS and
                // otherwise RESOLUTION_REQUIRED with the system settings screen, never
                // SETTINGS_CHANGE_UNAVAILABLE as Play services can return.
                Status status = gps || network ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                        : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                result.setResult(new LocationSettingsResult(status, new LocationSettingsStates(gps, network)));
            }
        });
        return result;
    }
}
