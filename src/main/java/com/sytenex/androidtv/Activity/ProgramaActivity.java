package com.sytenex.androidtv.Activity;

import android.os.Bundle;

import com.sytenex.androidtv.Fragment.ProgramaFragment;
import com.sytenex.androidtv.R;

/**
 * Program detail page: hosts ProgramaFragment, which reads the initial item id, its content type
 * and the autoplay flag (com.sytenex.androidtv.key_programa_activity_*) from this activity's intent.
 */
public class ProgramaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programa_activity);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.programa_fragment_container, new ProgramaFragment()).commit();
        }
    }
}
