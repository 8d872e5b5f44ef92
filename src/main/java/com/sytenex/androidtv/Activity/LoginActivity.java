package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytenex.androidtv.ApiObject.Gigya.TvSetDevice;
import com.sytenex.androidtv.ApiObject.Gigya.TvToken;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.GigyaUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TV sign-in by pin code: registers the device, shows its pin code and asks for the session
 * token every few seconds until the user has paired the code elsewhere. Then it stores the
 * session and the user info and closes, back to the screen that opened it.
 */
public class LoginActivity extends BaseActivity {

    private static final long SEARCH_TOKEN_INTERVAL_MILLIS = 3000;

    private TextView mPinCode;
    private TextView mInfo;
    private ExecutorService mLoginExecutor;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDeviceId;
    private String mDevicePinCode;
    private boolean isFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        referenceViews();

        mLoginExecutor = Executors.newSingleThreadExecutor();
        setDevice();
    }

    private void referenceViews() {
        mPinCode = findViewById(R.id.login_pin_code);
        mInfo = findViewById(R.id.login_info);
    }

    /*****************/
    /** SET DEVICE **/
    /***************/

    /**
     * Registers the device off the main thread and shows its pin code, then starts polling. A
     * failure leaves the error text on screen.
     */
    private void setDevice() {
        showProgressDialog(true);
        mLoginExecutor.execute(() -> {
            TvSetDevice tvSetDevice = Calls.tvSetDevice();
            mHandler.post(() -> {
                showProgressDialog(false);
                if (isFinished) {
                    return;
                }
                if (tvSetDevice != null) {
                    mDeviceId = tvSetDevice.getDeviceID();
                    mDevicePinCode = tvSetDevice.getDevicePinCode();
                    mPinCode.setText(mDevicePinCode);
                    mPinCode.setVisibility(View.VISIBLE);
                    mInfo.setText(R.string.login_activity_info);
                    mHandler.postDelayed(this::searchToken, SEARCH_TOKEN_INTERVAL_MILLIS);
                } else {
                    mPinCode.setVisibility(View.GONE);
                    mInfo.setText(R.string.login_activity_error);
                }
            });
        });
    }

    /*******************/
    /** SEARCH TOKEN **/
    /*****************/

    /**
     * Asks once for the token. Without one yet, the next ask is scheduled; with one, the session
     * and the user info are stored and the front page is rebuilt.
     */
    private void searchToken() {
        if (isFinished) {
            return;
        }
        mLoginExecutor.execute(() -> {
            TvToken tvToken = Calls.tvSearchToken(mDeviceId, mDevicePinCode);
            if (tvToken != null && tvToken.getToken() != null) {
                GigyaUtils.login(tvToken.getToken(), mDeviceId);
                Calls.getAndSaveInfoUser();
                mHandler.post(this::goPortada);
            } else {
                mHandler.postDelayed(this::searchToken, SEARCH_TOKEN_INTERVAL_MILLIS);
            }
        });
    }

    /**
     * Back to the screen that opened the login: the front page rebuilds itself, logged in, when it
     * resumes.
     */
    private void goPortada() {
        if (isFinished) {
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isFinished = true;
        mHandler.removeCallbacksAndMessages(null);
        if (mLoginExecutor != null) {
            mLoginExecutor.shutdownNow();
        }
    }
}
