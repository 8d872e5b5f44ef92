package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A paged grid of cards, as header-less rows of a fixed number of cards. The next page is asked
 * for when the selection reaches the last row; a page without items, the last page, or a failed
 * request ends the list. Subclasses say how a page is fetched.
 */
public abstract class PagedGridFragment extends BrowseSupportFragment {

    protected BaseActivity mContext;
    private ArrayObjectAdapter mRowsAdapter;
    private Presenter mPresenter;
    private int mColumns;
    private ExecutorService mExecutor;
    private int mPage;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    /**
     * Fetches page (1-based). Runs off the main thread; null ends the list.
     */
    protected abstract Api loadPage(int page);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = (BaseActivity) getActivity();
        setHeadersState(HEADERS_DISABLED);
    }

    /**
     * Sets the grid up with its card presenter and width, and loads the first page.
     */
    protected void setUpGrid(Presenter presenter, int columns) {
        mPresenter = presenter;
        mColumns = columns;
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (row != null && mRowsAdapter.indexOf(row) == mRowsAdapter.size() - 1) {
                loadNextPage();
            }
        });
        mExecutor = Executors.newSingleThreadExecutor();
        reload();
    }

    /**
     * Empties the grid and loads the first page again.
     */
    protected void reload() {
        mPage = 0;
        isLastPage = false;
        isLoading = false;
        mRowsAdapter.clear();
        loadNextPage();
    }

    private void loadNextPage() {
        if (isLoading || isLastPage) {
            return;
        }
        isLoading = true;
        final int page = mPage + 1;
        mContext.showProgressDialog(true);
        mExecutor.execute(() -> {
            Api api = loadPage(page);
            new Handler(Looper.getMainLooper()).post(() -> {
                mContext.showProgressDialog(false);
                isLoading = false;
                if (api != null) {
                    mPage = page;
                    BaseActivity.addGridItems(mRowsAdapter, mPresenter, mColumns, api.getPage().getItems());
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
