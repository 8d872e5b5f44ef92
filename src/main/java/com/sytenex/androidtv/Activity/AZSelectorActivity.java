package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.AZ.AZRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.az_selector_container, new AZSelectorFragment()).commit();
        }
    }

    /**
     * The grid, as rows of NUM_COLUMNS cards. The next page is asked for when the selection
     * reaches the last row; a page without items ends the list.
     */
    public static class AZSelectorFragment extends BrowseSupportFragment {
        private static final int NUM_COLUMNS = 6;

        private BaseActivity mContext;
        private ArrayObjectAdapter mRowsAdapter;
        private AZRowPresenter mPresenter;
        private ExecutorService mExecutor;
        private String mUrl;
        private int mPage = 0;
        private boolean isLoading = false;
        private boolean isLastPage = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = (BaseActivity) getActivity();
            MenuItem menuItem = mContext.getIntent() != null ? (MenuItem) mContext.getIntent().getSerializableExtra(KEY_MENU_ITEM) : null;
            if (menuItem != null) {
                setTitle(menuItem.getTitle());
                mUrl = menuItem.getUrlContent();
            }
            setHeadersState(HEADERS_DISABLED);

            mPresenter = new AZRowPresenter(mContext);
            mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setAdapter(mRowsAdapter);

            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Item) {
                    DetailLauncherUtils.goProgramaActivity(mContext, ((Item) item).getId(), "program", null, false);
                }
            });
            setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (row != null && mRowsAdapter.indexOf(row) == mRowsAdapter.size() - 1) {
                    loadNextPage();
                }
            });

            mExecutor = Executors.newSingleThreadExecutor();
            loadNextPage();
        }

        private void loadNextPage() {
            if (isLoading || isLastPage || mUrl == null) {
                return;
            }
            isLoading = true;
            final int page = mPage + 1;
            mContext.showProgressDialog(true);
            mExecutor.execute(() -> {
                Api api = Calls.getApiWithPage(mUrl, page);
                new Handler(Looper.getMainLooper()).post(() -> {
                    mContext.showProgressDialog(false);
                    isLoading = false;
                    if (api != null) {
                        mPage = page;
                        addGridItems(mRowsAdapter, mPresenter, NUM_COLUMNS, api.getPage().getItems());
                        // Without a total the list goes on until a page comes back empty.
                        if (api.getPage().getTotalPages() > 0 && page >= api.getPage().getTotalPages()) {
                            isLastPage = true;
                        }
                    } else {
                        isLastPage = true;
                    }
                });
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mExecutor != null) {
                mExecutor.shutdownNow();
            }
        }
    }
}
