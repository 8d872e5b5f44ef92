package com.sytenex.androidtv.Activity;

import android.os.Bundle;

import com.sytenex.androidtv.Fragment.SubPortadaFragment;
import com.sytenex.androidtv.R;

/**
 * Sub-cover page: hosts SubPortadaFragment, which reads the title, url_content and optional logo
 * extras (com.sytenex.androidtv.key_sub_portada_activity_*) from this activity's intent.
 */
public class SubPortadaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_portada_activity);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.sub_portada_fragment_container, new SubPortadaFragment()).commit();
        }
    }
}
