/*
 * Shows a paged four-column grid of a program's videos, chosen by the mode extra, and plays the
 * clicked one. onCreate reads the extras, builds a VerticalGridSupportFragment around one
 * ArrayObjectAdapter, and loads page 1 only when the extras the mode needs are present.
 * loadNextPage fetches through getPage on a new worker thread and posts the result back to the
 * main thread, where it appends the items and updates mPage and mTotalPages. The selection
 * listener asks for more when a last-row card is focused. mLoading keeps two requests from
 * overlapping.
 */
package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.Portada.VideosRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;
import com.sytenex.androidtv.Utils.ProgramaFragmentOrderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Paged grid of a program's videos. Mode 0 lists all the program's episodes, mode 1 one season's
 * videos and mode 2 the results of a search URL built by ProgramaSearchActivity. The next page is
 * loaded when a card of the last row is selected; a click plays the video with the program (and
 * season) as context and the loaded videos as the player's playlist.
 */
public class ProgramaItemsActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; a missing mode extra falls back to mode 0.
     */
    public static final String EXTRA_MODE = "com.sytenex.androidtv.key_programa_items_activity_mode";
    public static final String EXTRA_PROGRAM = "com.sytenex.androidtv.key_programa_items_activity_program";
    public static final String EXTRA_SEASON = "com.sytenex.androidtv.key_programa_items_activity_season";
    public static final String EXTRA_SEASON_CHANGE = "com.sytenex.androidtv.key_programa_items_season_change";
    public static final String EXTRA_SEARCH_URL = "com.sytenex.androidtv.key_programa_items_search_url";

    private static final int MODE_PROGRAM = 0;
    private static final int MODE_SEASON = 1;
    /**
     * Package-visible, unlike the other modes, so a launcher in this package can ask for search
     * mode.
     */
    static final int MODE_SEARCH = 2;

    /**
     * Page size sent with modes 0 and 1; mode 2 sends only the search URL and the page number.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Used both for the grid width and for the last-row test in ItemSelectedListener, so the two
     * stay in step.
     */
    private static final int NUM_COLUMNS = 4;

    private int mMode;
    private Item mProgram;
    private Item mSeason;
    private boolean mSeasonChange;
    private String mSearchUrl;

    private VerticalGridSupportFragment mGridFragment;
    private ArrayObjectAdapter mAdapter;
    /**
     * Last page appended; 0 means none yet, so the first request is for page 1.
     */
    private int mPage = 0;
    /**
     * Starts at 1 so the first call passes the mPage >= mTotalPages guard; each response then
     * replaces it.
     */
    private int mTotalPages = 1;
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programa_items_activity);

        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_PROGRAM);
        mProgram = (Item) getIntent().getSerializableExtra(EXTRA_PROGRAM);
        mSeason = (Item) getIntent().getSerializableExtra(EXTRA_SEASON);
        mSeasonChange = getIntent().getBooleanExtra(EXTRA_SEASON_CHANGE, false);
        mSearchUrl = getIntent().getStringExtra(EXTRA_SEARCH_URL);

        mAdapter = new ArrayObjectAdapter(new VideosRowPresenter(this));
        mGridFragment = new VerticalGridSupportFragment();
        String title = mProgram != null ? mProgram.getTitle() : null;
        // In season mode the season's long title is appended, e.g. "News" and "Season 2" give
        // "News - Season 2", or only the season title when the program has none.
        if (mMode == MODE_SEASON && mSeason != null && mSeason.getLongTitle() != null) {
            title = title != null ? title + " - " + mSeason.getLongTitle() : mSeason.getLongTitle();
        }
        mGridFragment.setTitle(title);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        mGridFragment.setGridPresenter(gridPresenter);
        mGridFragment.setAdapter(mAdapter);
        mGridFragment.setOnItemViewClickedListener(new ItemClickListener());
        mGridFragment.setOnItemViewSelectedListener(new ItemSelectedListener());
        getSupportFragmentManager().beginTransaction().replace(R.id.programa_items_fragment_container, mGridFragment).commit();

        // The program is needed in every mode, the season only in mode 1 and the URL only in mode
        // 2; without them no request is made and the screen closes.
        if (mProgram != null && (mMode != MODE_SEASON || mSeason != null) && (mMode != MODE_SEARCH || mSearchUrl != null)) {
            loadNextPage();
        } else {
            showErrorAndFinish();
        }
    }

    /*****************/
    /** LOAD PAGES **/
    /*****************/

    /**
     * Requests one page for the current mode. The order follows the program screen's: mode 1 passes
     * the season-change flag, so a season other than the first gets the plain ascending order.
     */
    private Api getPage(int page) {
        switch (mMode) {
            case MODE_SEASON:
                return Calls.getSeasonItems(mProgram.getId(), mSeason.getId(), page, ProgramaFragmentOrderUtils.getOrderForVideos(mProgram.getProgramTypeID(), !mProgram.isOutOfEmission(), mProgram.isComplete(), mSeasonChange), PAGE_SIZE);
            case MODE_SEARCH:
                return Calls.getApiWithPage(mSearchUrl, page);
            default:
                return Calls.getProgramVideos(mProgram.getId(), Constants.MULTIMEDIA_TYPE_COMPLETE, ProgramaFragmentOrderUtils.getOrderForVideos(mProgram.getProgramTypeID(), !mProgram.isOutOfEmission(), mProgram.isComplete(), false), page, PAGE_SIZE);
        }
    }

    private void loadNextPage() {
        // After page N of N, mPage equals mTotalPages, so further selections on the last row make
        // no request.
        if (mLoading || mPage >= mTotalPages) {
            return;
        }
        mLoading = true;
        final int page = mPage + 1;
        showProgressDialog(true);
        Executors.newSingleThreadExecutor().execute(() -> {
            Api api = getPage(page);
            // Results are handled on the main thread because the adapter and the paging fields are
            // touched there.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    showProgressDialog(false);
                    mLoading = false;
                    if (api == null) {
                        // No (more) videos: stop paging; nothing at all is an error.
                        mTotalPages = mPage;
                        // Only an empty first page closes the screen; a later null keeps the cards
                        // already shown.
                        if (page == 1) {
                            showErrorAndFinish();
                        }
                        return;
                    }
                    mPage = page;
                    mTotalPages = api.getPage().getTotalPages();
                    // Appended at the end, so cards already shown keep their positions.
                    mAdapter.addAll(mAdapter.size(), api.getPage().getItems());
                } catch (Exception ignored) {
                }
            });
        });
    }

    private void showErrorAndFinish() {
        try {
            Toast.makeText(this, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
        finish();
    }

    /*****************/
    /** LISTENERS **/
    /*****************/

    /**
     * Selecting any card of the last grid row asks for the next page.
     */
    private final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item != null) {
                int index = mAdapter.indexOf(item);
                // First index of the last row: with 10 cards (9 / 4) * 4 = 8, so cards 8 and 9
                // trigger a load; with 8 cards it is 4, so cards 4 to 7 do.
                if (index >= ((mAdapter.size() - 1) / NUM_COLUMNS) * NUM_COLUMNS) {
                    loadNextPage();
                }
            }
        }
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                if (item instanceof Item) {
                    // The videos loaded so far go to the player as its playlist.
                    List<Item> playlist = new ArrayList<>();
                    // The playlist follows the grid order and holds only the pages loaded so far.
                    for (int i = 0; i < mAdapter.size(); i++) {
                        playlist.add((Item) mAdapter.get(i));
                    }
                    // The season goes to the player only in mode 1; modes 0 and 2 pass null.
                    PlayerLauncherUtils.prepareOttAndLaunchVodVideo(ProgramaItemsActivity.this, mProgram, null, mMode == MODE_SEASON ? mSeason : null, playlist, (Item) item);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
