package com.sytenex.androidtv.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.sytenex.androidtv.Fragment.PortadaFragment;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;

/**
 * Front page: hosts PortadaFragment (menu row and content rows). Started with no extras. When the
 * launch counter that SplashActivity advances reaches a value of Constants.TIMES_TO_SHOW_MARK_APP,
 * the rate-the-app screen is shown instead; it resets the counter and comes back here.
 */
public class PortadaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && Constants.TIMES_TO_SHOW_MARK_APP.contains(PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 1))) {
            startActivity(new Intent(this, MarkAppActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.portada_activity);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.portada_fragment_container, new PortadaFragment()).commit();
        }
    }
}
