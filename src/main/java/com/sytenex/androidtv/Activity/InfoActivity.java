/*
 * Shows a text page for a menu item. The MenuItem from the intent supplies the title at once, plus
 * the URL that loadText fetches on a background thread. Back on the main thread, the item's text,
 * or its description when the text is null, goes into the text view with its HTML stripped by
 * TextUtils.stripHtml. No menu item, no URL or no item ends in the error string.
 */
package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.TextUtils;

import java.util.concurrent.Executors;

/**
 * Information page: the menu item's title and the text its urlContent serves (the first item's
 * text, else its description), without HTML tags.
 */
public class InfoActivity extends BaseActivity {

    public static final String KEY_MENU_ITEM = "com.sytenex.androidtv.key_menu_item";

    private TextView mTitle;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        mTitle = findViewById(R.id.info_title);
        mText = findViewById(R.id.info_text);

        MenuItem menuItem = getIntent() != null ? (MenuItem) getIntent().getSerializableExtra(KEY_MENU_ITEM) : null;
        // Without a menu item no request is made and the title stays as the layout has it.
        if (menuItem != null) {
            mTitle.setText(menuItem.getTitle());
            loadText(menuItem.getUrlContent());
        } else {
            mText.setText(R.string.error_get_info_element);
        }
    }

    /**
     * Fetches the page off the main thread; a failure shows the error text instead.
     */
    private void loadText(String url) {
        showProgressDialog(true);
        Executors.newSingleThreadExecutor().execute(() -> {
            // A null URL skips the request and ends in the error branch.
            Item item = url != null ? Calls.getItem(url) : null;
            String text = null;
            if (item != null) {
                // The text is preferred, and the description is used only when the text is null.
                // An empty text is still shown as it is.
                text = item.getText() != null ? item.getText() : item.getDescription();
            }
            final String finalText = text;
            // The views are touched only on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                showProgressDialog(false);
                if (finalText != null) {
                    mText.setText(TextUtils.stripHtml(finalText));
                } else {
                    mText.setText(R.string.error_get_info_element);
                }
            });
        });
    }
}
