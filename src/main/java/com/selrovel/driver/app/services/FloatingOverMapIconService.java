/*
 * Adds an overlay view through the WindowManager while the service runs and sets
 * DashboardActivity's static flag. Tapping the view sends a local broadcast to the dashboard,
 * removes the view and stops the service. onDestroy removes any view still shown and clears the
 * flag.
 */
package com.selrovel.driver.app.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.selrovel.driver.app.R;
import com.selrovel.driver.app.ui.home.DashboardActivity;

/** Shows an icon over other apps; a tap brings the dashboard back and ends the service. */
public class FloatingOverMapIconService extends Service {

    private WindowManager windowManager;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The dashboard reads this flag to know that the icon is up.
        DashboardActivity.isFloatingIconServiceAlive = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_icon, null);
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local broadcast, so it reaches only receivers in this process that are
                // registered for this action.
                LocalBroadcastManager.getInstance(FloatingOverMapIconService.this)
                        .sendBroadcast(new Intent("com.selrovel.driver.app.ui.home.DashboardActivity"));
                removeIcon();
                stopSelf();
            }
        });

        // From Android 8 on, overlays must use TYPE_APPLICATION_OVERLAY; FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The window offsets are measured from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(floatingView, params);
    }

    private void removeIcon() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            // Setting the view to null makes a second call, such as onDestroy after a tap, skip
            // removeView, which would throw for a view that is no longer attached.
            floatingView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeIcon();
        DashboardActivity.isFloatingIconServiceAlive = false;
        super.onDestroy();
    }
}
