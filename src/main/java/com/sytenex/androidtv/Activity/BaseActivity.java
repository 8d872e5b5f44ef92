package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.sytenex.androidtv.Storage.PreferencesManager;

import st.lowlevel.storo.Storo;

/**
 * Base of every screen of the app: opens the preferences and the Storo cache before anything
 * reads them, and shows a loading wheel over the content on request.
 */
public class BaseActivity extends FragmentActivity {

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferencesManager.init(getApplicationContext());
        Storo.init(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows or hides the loading wheel. Callable from any thread.
     */
    public void showProgressDialog(boolean show) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showProgressDialog(show));
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (mProgressBar == null) {
            mProgressBar = new ProgressBar(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addContentView(mProgressBar, params);
        }
        mProgressBar.bringToFront();
        mProgressBar.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }
}
