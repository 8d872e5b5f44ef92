/*
 * Shows a banner image with an accept view, records a run flag in preferences on each creation,
 * and always leaves for PortadaActivity, whether the user accepts or presses back. The image URL
 * is read from the structure held by EstructuraManager, when one is loaded.
 */
package com.sytenex.androidtv.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;

public class MarkAppActivity extends AppCompatActivity {

    private ImageView mImage;
    private View mAccept;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_app_activity);

        referenceViews();

        PreferencesManager.setInt("rtve.tablet.android.app_execution_succesdull",1);

        String imagenUrl = null;
        // Both levels are null-checked, so a missing structure or banner leaves imagenUrl null,
        // and that null is still handed to the image loader.
        if (EstructuraManager.getEstructura() != null &&
                EstructuraManager.getEstructura().getBannerPuntua() != null) {
            imagenUrl = EstructuraManager.getEstructura().getBannerPuntua().getImagetablet();
        }
        RTVEPlayGlide.with(this).load(imagenUrl).into(mImage);
    }

    private void referenceViews(){
        mImage = findViewById(R.id.image);

        mAccept = findViewById(R.id.accept);
        mAccept.setFocusable(true);
        // Without touch-mode focusability, requestFocus would fail while the device is in touch
        // mode.
        mAccept.setFocusableInTouchMode(true);
        mAccept.requestFocus();
    }

    /**
     * Public with a single View parameter, the signature Android requires for an onClick handler
     * declared in a layout.
     */
    public void clickExit(View aView){
        finalizeAct();
    }

    private void finalizeAct(){
        Intent intent = new Intent(this, PortadaActivity.class);
        startActivity(intent);
        // Finishing this activity keeps back navigation from PortadaActivity from returning here.
        finish();
    }


    /**
     * Back goes to PortadaActivity just like accepting, instead of returning to the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        finalizeAct();
    }
}
