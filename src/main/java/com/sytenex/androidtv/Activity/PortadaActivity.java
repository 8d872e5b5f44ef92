package com.sytenex.androidtv.Activity;

import android.os.Bundle;

import com.sytenex.androidtv.Fragment.PortadaFragment;
import com.sytenex.androidtv.R;

/**
 * Front page: hosts PortadaFragment (menu row and content rows). Started with no extras.
 */
public class PortadaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portada_activity);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.portada_fragment_container, new PortadaFragment()).commit();
        }
    }
}
