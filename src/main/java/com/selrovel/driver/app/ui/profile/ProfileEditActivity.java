/*
 * Shows the stored driver's first and last name, phone, email and photo as read-only text under a
 * toolbar whose back arrow closes the screen. onCreate reads the driver once from the WaveDriver
 * singleton, so the screen shows the values held when it opened and does not refresh if they
 * change later.
 */
package com.selrovel.driver.app.ui.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.circleImageView.CircleImageView;
import com.squareup.picasso.Picasso;

import io.swagger.client.model.User;

/** Shows the saved driver's profile. */
public class ProfileEditActivity extends AppCompatActivity {

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.profile_image)
    CircleImageView profileImage;
    @BindView(R.id.tv_first_name)
    TextView tvFirstName;
    @BindView(R.id.tv_last_name)
    TextView tvLastName;
    @BindView(R.id.tv_phone)
    TextView tvPhone;
    @BindView(R.id.tv_email)
    TextView tvEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // Binding must follow setContentView, since the annotated fields are looked up in the
        // inflated layout.
        ButterKnife.bind(this);
        // Blanks the activity title so only tvTitle's text shows in the toolbar.
        setTitle("");
        tvTitle.setText(R.string.title_profile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.go_back);
        // Assumes a driver has already been stored, since its getters are called directly.
        User user = WaveDriver.getInstance().getDriver();
        tvFirstName.setText(user.getFirstName());
        tvLastName.setText(user.getLastName());
        tvPhone.setText(user.getPhone());
        tvEmail.setText(user.getEmail());
        // Picasso loads only when a URL is present, and a failed load shows the default avatar
        // instead.
        if (user.getImage() != null)
            Picasso.with(this).load(user.getImage()).error(R.drawable.avatar_default).into(profileImage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so nothing is passed on, and only the home arrow has an
        // action.
        return true;
    }
}
