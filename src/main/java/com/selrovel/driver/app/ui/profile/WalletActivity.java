/*
 * Shows a titled toolbar over the shared title-only layout, with a back arrow that finishes the
 * activity, and has no other content or state.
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

/** Wallet screen: its title and a back arrow. */
public class WalletActivity extends AppCompatActivity {

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_only);
        // Must run after setContentView so the bound views exist.
        ButterKnife.bind(this);
        setTitle("");
        tvTitle.setText(R.string.title_wallet);
        // The action bar calls below act on this toolbar, so it must be installed first.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.go_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Consumes every menu item, and only home has an effect.
        return true;
    }
}
