/*
 * Shows one image for the video id passed in the intent, sized to the image view; tapping Accept
 * or pressing back closes the screen.
 */
package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

public class VideoAlertActivity extends AppCompatActivity {

    /**
     * The value is read as a Serializable and inserted with %s, so its string form becomes the
     * last part of the image URL.
     */
    public static final String KEY_VIDEO_ALERT_ACTIVITY_VIDEOID = "com.sytenex.androidtv.key_video_alert_activity_videoid";

    private ImageView mImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_alert_activity);

        referenceViews();

        if(getIntent() != null && getIntent().getSerializableExtra(KEY_VIDEO_ALERT_ACTIVITY_VIDEOID) != null){
            // Posting waits until layout, so getWidth and getHeight give the real size passed to
            // the resizer rather than zero.
            mImage.post(() -> {
                try {
                    RTVEPlayGlide.with(this)
                            .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/v/%s", getIntent().getSerializableExtra(KEY_VIDEO_ALERT_ACTIVITY_VIDEOID)), mImage.getWidth(), mImage.getHeight()))
                            .into(mImage);

                } catch (Exception ignored) {
                }
            });
        }
    }

    private void referenceViews(){
        mImage = findViewById(R.id.image);
    }

    private void finalizeAct(){
        finish();
    }

    public void clickAccept(View view){
        finalizeAct();
    }

    /**
     * Back goes through finalizeAct, the same path as Accept, instead of calling super.
     */
    @Override
    public void onBackPressed() {
        finalizeAct();
    }
}
