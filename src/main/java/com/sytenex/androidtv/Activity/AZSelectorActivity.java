/*
 * Shows the A-Z index screen. The activity only hosts AZSelectorFragment; the fragment reads the
 * MenuItem passed under KEY_MENU_ITEM, takes its title and content URL, and hands the paging base
 * class a presenter, a column count and a page loader. Pages are fetched through
 * Calls.getApiWithPage with that URL, and a click on an Item card opens that programme's detail
 * page.
 */
package com.sytenex.androidtv.Activity;

import android.os.Bundle;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.AZ.AZRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;

/**
 * A-Z programme index: the programmes the menu item's URL lists, page after page, in a grid drawn
 * by AZRowPresenter. A click opens the programme.
 */
public class AZSelectorActivity extends BaseActivity {

    public static final String KEY_MENU_ITEM = "com.sytenex.androidtv.key_menu_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.az_selector_activity);

        // Only on a fresh start: after a recreation the fragment manager restores the existing
        // fragment, and replacing it again would build a second grid.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.az_selector_container, new AZSelectorFragment()).commit();
        }
    }

    /**
     * The grid, as rows of NUM_COLUMNS cards, paged as the selection moves down.
     */
    public static class AZSelectorFragment extends PagedGridFragment {
        private static final int NUM_COLUMNS = 6;

        private String mUrl;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A missing intent or extra leaves mUrl null and the title unset, so loadPage returns
            // null for every page.
            MenuItem menuItem = mContext.getIntent() != null ? (MenuItem) mContext.getIntent().getSerializableExtra(KEY_MENU_ITEM) : null;
            if (menuItem != null) {
                setTitle(menuItem.getTitle());
                mUrl = menuItem.getUrlContent();
            }

            // Cards that are not Item are ignored, and the content type is always passed as
            // "program", whatever the item is.
            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Item) {
                    DetailLauncherUtils.goProgramaActivity(mContext, ((Item) item).getId(), "program", null, false);
                }
            });
            setUpGrid(new AZRowPresenter(mContext), NUM_COLUMNS);
        }

        @Override
        protected Api loadPage(int page) {
            // Returns null when there is no URL; otherwise the page number is passed through as
            // the base class gives it.
            return mUrl != null ? Calls.getApiWithPage(mUrl, page) : null;
        }
    }
}
