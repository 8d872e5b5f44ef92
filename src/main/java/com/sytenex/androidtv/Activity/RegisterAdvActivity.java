/*
 * Shows the register_adv_activity layout, and clickLogin opens LoginActivity and finishes this
 * screen so Back does not return to it.
 */
package com.sytenex.androidtv.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sytenex.androidtv.R;

public class RegisterAdvActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_adv_activity);
    }

    /**
     * Takes a View so it matches the signature Android uses for onClick handlers set in XML
     * layouts.
     */
    public void clickLogin(View v) {
        startActivity(new Intent(RegisterAdvActivity.this, LoginActivity.class));
        finish();
    }
}
