/*
 * Connects VehicleDetailActivity's view fields to the views of a layout. The constructor looks up
 * each id in source and assigns the view to the matching field of target. unbind later sets all
 * eleven fields and the held target back to null. The two must be called in that order, and unbind
 * works only once per binding.
 */
package com.selrovel.driver.app.ui.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selrovel.driver.app.R;

public class VehicleDetailActivity_ViewBinding<T extends VehicleDetailActivity> implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind treats a null here as a sign that it has
     * already run.
     */
    protected T target;

    @UiThread
    public VehicleDetailActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup fails if the id is missing or the view is not of the given class; the quoted
        // field name goes into that failure's message.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tvVehicleType = Utils.findRequiredViewAsType(source, R.id.tv_vehicle_type, "field 'tvVehicleType'", TextView.class);
        target.tvVehicleModel = Utils.findRequiredViewAsType(source, R.id.tv_vehicle_model, "field 'tvVehicleModel'", TextView.class);
        target.tvVehicleRegNo = Utils.findRequiredViewAsType(source, R.id.tv_vehicle_reg_no, "field 'tvVehicleRegNo'", TextView.class);
        target.tvRegistrationExp = Utils.findRequiredViewAsType(source, R.id.tv_registration_exp, "field 'tvRegistrationExp'", TextView.class);
        target.layoutMobile = Utils.findRequiredViewAsType(source, R.id.layout_mobile, "field 'layoutMobile'", LinearLayout.class);
        target.tvInsuranceCompany = Utils.findRequiredViewAsType(source, R.id.tv_insurance_company, "field 'tvInsuranceCompany'", TextView.class);
        target.tvInsuranceValidUpto = Utils.findRequiredViewAsType(source, R.id.tv_insurance_valid_upto, "field 'tvInsuranceValidUpto'", TextView.class);
        target.tvRevenueLicenseNo = Utils.findRequiredViewAsType(source, R.id.tv_revenue_license_no, "field 'tvRevenueLicenseNo'", TextView.class);
        target.tvRevenueLicenseDate = Utils.findRequiredViewAsType(source, R.id.tv_revenue_license_date, "field 'tvRevenueLicenseDate'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second call throws IllegalStateException instead of quietly clearing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.tvTitle = null;
        target.toolbar = null;
        target.tvVehicleType = null;
        target.tvVehicleModel = null;
        target.tvVehicleRegNo = null;
        target.tvRegistrationExp = null;
        target.layoutMobile = null;
        target.tvInsuranceCompany = null;
        target.tvInsuranceValidUpto = null;
        target.tvRevenueLicenseNo = null;
        target.tvRevenueLicenseDate = null;

        // Cleared last, after the fields, so the check above catches any later call.
        this.target = null;
    }
}
