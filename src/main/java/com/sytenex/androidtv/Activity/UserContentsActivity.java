/*
 * Shows a logged-in user's favourites and history. The activity hosts one of two fragments, chosen
 * by a boolean extra. UserContentsFragment loads the first page of favourites and of history on a
 * single background thread. It posts both rows back to the main thread, each ending in a sentinel
 * "view more" tile made by withViewMore. Clicks tell the two rows apart by their presenter.
 * FavoritesFragment reuses PagedGridFragment to page the full favourites list.
 */
package com.sytenex.androidtv.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.FavoritesFragment.FavoritesFragmentPresenter;
import com.sytenex.androidtv.Presenter.UserContentsFragment.FavoritesUserContentsPresenter;
import com.sytenex.androidtv.Presenter.UserContentsFragment.SeguirViendoUserContentsPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The logged-in user's own contents: a favourites row and a continue-watching row, each ending in
 * a "view more" tile. The favourites one opens this activity again in its favourites mode (the
 * full favourites grid); the continue-watching one opens SeguirViendoActivity.
 */
public class UserContentsActivity extends BaseActivity {

    /**
     * Holds the same string SubMenuActivity.openMenuItem uses, so the menu entry it passes
     * supplies the title here.
     */
    public static final String KEY_MENU_ITEM = "com.sytenex.androidtv.key_menu_item";
    /**
     * When this is true the activity shows the full favourites grid instead of the two rows. It
     * defaults to false.
     */
    public static final String KEY_FAVORITES = "com.sytenex.androidtv.key_user_contents_activity_favorites";
    /**
     * The click listener recognises the "view more" tile only by this id.
     */
    private static final String VIEW_MORE_ID = "viewMore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_contents_activity);

        if (savedInstanceState == null) {
            // A missing intent or extra selects the two-row UserContentsFragment.
            boolean favorites = getIntent() != null && getIntent().getBooleanExtra(KEY_FAVORITES, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.user_contents_container, favorites ? new FavoritesFragment() : new UserContentsFragment()).commit();
        }
    }

    /**
     * Adds the "view more" sentinel the user-contents presenters draw as their last tile.
     */
    private static List<Item> withViewMore(List<Item> items) {
        // Builds a new list, so the page's own list is left unchanged. The items argument must not
        // be null.
        List<Item> list = new ArrayList<>(items);
        Item itemViewMore = new Item();
        itemViewMore.setId(VIEW_MORE_ID);
        list.add(itemViewMore);
        return list;
    }

    /**
     * The two rows, loaded off the main thread. A row whose first page is empty is not shown.
     * Every resume after the first reloads them, so deletions and new favourites show.
     */
    public static class UserContentsFragment extends BrowseSupportFragment {
        private BaseActivity mContext;
        private ArrayObjectAdapter mRowsAdapter;
        private ExecutorService mExecutor;
        private boolean doOnresume = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = (BaseActivity) getActivity();
            // The title comes from the menu entry when one was passed. The favourites "view more"
            // intent carries none, but it opens FavoritesFragment instead.
            MenuItem menuItem = mContext.getIntent() != null ? (MenuItem) mContext.getIntent().getSerializableExtra(KEY_MENU_ITEM) : null;
            if (menuItem != null) {
                setTitle(menuItem.getTitle());
            }
            setHeadersState(HEADERS_DISABLED);
            mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setAdapter(mRowsAdapter);
            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Item && row instanceof ListRow) {
                    Item clicked = (Item) item;
                    // Both rows hold Item objects, so the row's presenter is what tells a
                    // favourite from a history entry.
                    Presenter presenter = ((ListRow) row).getAdapter().getPresenter(item);
                    if (presenter instanceof FavoritesUserContentsPresenter) {
                        if (VIEW_MORE_ID.equals(clicked.getId())) {
                            Intent intent = new Intent(mContext, UserContentsActivity.class);
                            intent.putExtra(KEY_FAVORITES, true);
                            startActivity(intent);
                        } else {
                            DetailLauncherUtils.goProgramaActivity(mContext, clicked.getId(), "program", null, false);
                        }
                    } else if (presenter instanceof SeguirViendoUserContentsPresenter) {
                        if (VIEW_MORE_ID.equals(clicked.getId())) {
                            startActivity(new Intent(mContext, SeguirViendoActivity.class));
                        } else {
                            // Passing loadRows makes a deletion refresh both rows, not just the
                            // history row.
                            SeguirViendoActivity.showKeepWatchingDialog(mContext, clicked, this::loadRows);
                        }
                    }
                }
            });
            // A single thread runs the loads one after another, so an onResume reload queues
            // behind a running load.
            mExecutor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // This is the first load. onResume skips its first call, so the two do not load twice
            // on startup.
            loadRows();
        }

        private void loadRows() {
            mContext.showProgressDialog(true);
            mExecutor.execute(() -> {
                // Both calls run in sequence on the executor thread and fetch only page 1; the
                // full lists are in the grid screens.
                Api favorites = Calls.myFavorites(1);
                Api historic = Calls.getHistoric(1);
                // Adapters must be changed on the main thread, so the results are posted back.
                new Handler(Looper.getMainLooper()).post(() -> {
                    mContext.showProgressDialog(false);
                    // Clearing first makes a reload replace the rows instead of appending
                    // duplicates.
                    mRowsAdapter.clear();
                    // A null answer drops the row. An empty first page still adds a row holding
                    // only the "view more" tile.
                    if (favorites != null) {
                        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new FavoritesUserContentsPresenter(mContext));
                        // Example: three favourites become four tiles, and the last one has the id
                        // "viewMore".
                        adapter.addAll(0, withViewMore(favorites.getPage().getItems()));
                        mRowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.user_contents_favorites)), adapter));
                    }
                    if (historic != null) {
                        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new SeguirViendoUserContentsPresenter(mContext));
                        adapter.addAll(0, withViewMore(historic.getPage().getItems()));
                        mRowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.keep_watching)), adapter));
                    }
                });
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Every resume after the first reloads, for example on return from the player or the
            // favourites grid.
            if (doOnresume) {
                loadRows();
            }
            doOnresume = true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mExecutor != null) {
                // Interrupts a load in progress and drops any queued ones when the fragment goes
                // away.
                mExecutor.shutdownNow();
            }
        }
    }

    /**
     * Full favourites list: the user's favourite programmes, page after page, in a grid (rows of
     * NUM_COLUMNS cards) drawn by FavoritesFragmentPresenter. A click opens the programme.
     */
    public static class FavoritesFragment extends PagedGridFragment {
        /**
         * Six cards per grid row, against four in the continue-watching grid.
         */
        private static final int NUM_COLUMNS = 6;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(getString(R.string.user_contents_favorites));

            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Item) {
                    // Every card opens the programme page; this grid has no "view more" tile.
                    DetailLauncherUtils.goProgramaActivity(mContext, ((Item) item).getId(), "program", null, false);
                }
            });
            setUpGrid(new FavoritesFragmentPresenter(mContext), NUM_COLUMNS);
        }

        @Override
        protected Api loadPage(int page) {
            // PagedGridFragment supplies the page number; each call fetches that page of
            // favourites.
            return Calls.myFavorites(page);
        }
    }
}
