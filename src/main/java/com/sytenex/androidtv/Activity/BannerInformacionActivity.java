package com.sytenex.androidtv.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sytenex.androidtv.ApiObject.Estructura.BannerInformacion;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.EstructuraManager;

/**
 * Information banner shown by the splash instead of the front page. It shows the banner's title,
 * text and button; the button continues to the front page only when the banner enables access,
 * otherwise the app stays on the notice.
 */
public class BannerInformacionActivity extends BaseActivity {

    private TextView mTitle;
    private TextView mText;
    private Button mButton;
    private BannerInformacion mBannerInformacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_informacion_activity);

        referenceViews();

        if (EstructuraManager.getEstructura() != null) {
            mBannerInformacion = EstructuraManager.getEstructura().getBannerInformacion();
        }
        if (mBannerInformacion != null) {
            mTitle.setText(mBannerInformacion.getTitle());
            mText.setText(mBannerInformacion.getText());
            mButton.setText(mBannerInformacion.getTextButton());
        }
    }

    private void referenceViews() {
        mTitle = findViewById(R.id.banner_informacion_title);
        mText = findViewById(R.id.banner_informacion_text);
        mButton = findViewById(R.id.banner_informacion_button);
        // Focus is taken at once so the D-pad can press the button.
        mButton.requestFocus();
    }

    /**
     * onClick of the button: goes on to the front page only when the banner enables access.
     */
    public void clickBannerInformacion(View v) {
        if (mBannerInformacion != null && mBannerInformacion.isEnableAccess()) {
            startActivity(new Intent(this, PortadaActivity.class));
            finish();
        }
    }
}
