package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Storage.PreferencesManager;

import java.util.List;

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

    /**
     * Appends items to a grid made of header-less rows of at most columns cards: the last row is
     * filled up first, then new rows are added.
     */
    static void addGridItems(ArrayObjectAdapter rowsAdapter, Presenter presenter, int columns, List<Item> items) {
        for (Item item : items) {
            ArrayObjectAdapter lastRow = rowsAdapter.size() > 0 ? (ArrayObjectAdapter) ((ListRow) rowsAdapter.get(rowsAdapter.size() - 1)).getAdapter() : null;
            if (lastRow == null || lastRow.size() >= columns) {
                lastRow = new ArrayObjectAdapter(presenter);
                rowsAdapter.add(new ListRow(lastRow));
            }
            lastRow.add(item);
        }
    }
}
