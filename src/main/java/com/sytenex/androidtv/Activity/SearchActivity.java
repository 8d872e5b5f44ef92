package com.sytenex.androidtv.Activity;

import android.os.Bundle;

import com.sytenex.androidtv.Fragment.SearchFragment;
import com.sytenex.androidtv.R;

/**
 * Global search: hosts SearchFragment (text and voice search, tag cloud, most searched).
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.search_fragment_container, new SearchFragment()).commit();
        }
    }
}
