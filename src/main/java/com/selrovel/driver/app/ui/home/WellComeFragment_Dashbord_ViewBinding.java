/*
 * Finds ten views of a WellComeFragment_Dashbord by id in a source view and stores them in the
 * fragment's fields. unbind later sets those fields back to null, so the fragment holds none of
 * those views afterwards. The constructor and unbind must pair, and unbind may run only once.
 */
package com.selrovel.driver.app.ui.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selrovel.driver.app.R;

/**
 * Holds the bound fragment until unbind, and null after that.
 */
public class WellComeFragment_Dashbord_ViewBinding<T extends WellComeFragment_Dashbord> implements Unbinder {
    protected T target;

    /**
     * findRequiredViewAsType throws IllegalStateException, naming the field, when an id is missing
     * from source. It also fails when a view is not of the given type. So the layout must contain
     * all ten ids with exactly these types.
     */
    @UiThread
    public WellComeFragment_Dashbord_ViewBinding(T target, View source) {
        this.target = target;

        target.imageViewDriverName = Utils.findRequiredViewAsType(source, R.id.imageView_DriverName, "field 'imageViewDriverName'", TextView.class);
        target.testView_TodaysErning = Utils.findRequiredViewAsType(source, R.id.testView_TodaysErning, "field 'testView_TodaysErning'", TextView.class);
        target.testView_TripCount = Utils.findRequiredViewAsType(source, R.id.testView_TripCount, "field 'testView_TripCount'", TextView.class);
        target.testView_HoursActive = Utils.findRequiredViewAsType(source, R.id.testView_HoursActive, "field 'testView_HoursActive'", TextView.class);
        target.imageViewDayFrame = Utils.findRequiredViewAsType(source, R.id.imageView_day_frame, "field 'imageViewDayFrame'", TextView.class);
        target.imageView_versionName = Utils.findRequiredViewAsType(source, R.id.imageView_versionName, "field 'imageView_versionName'", TextView.class);
        target.textviewMap = Utils.findRequiredViewAsType(source, R.id.textview_Map, "field 'textviewMap'", Button.class);
        target.toggleButton_lastride = Utils.findRequiredViewAsType(source, R.id.toggleButton_lastride, "field 'toggleButton_lastride'", ToggleButton.class);
        target.imageViewGoonline = Utils.findRequiredViewAsType(source, R.id.imageView_goonline, "field 'imageViewGoonline'", ToggleButton.class);
        target.imageViewRoadpickup = Utils.findRequiredViewAsType(source, R.id.imageView_roadpickup, "field 'imageViewRoadpickup'", ToggleButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imageViewDriverName = null;
        target.testView_TodaysErning = null;
        target.testView_TripCount = null;
        target.testView_HoursActive = null;
        target.imageViewDayFrame = null;
        target.imageView_versionName = null;
        target.textviewMap = null;
        target.toggleButton_lastride = null;
        target.imageViewGoonline = null;
        target.imageViewRoadpickup = null;

        // Cleared last, after every field, so that any later unbind fails the check above.
        this.target = null;
    }
}
