package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItem;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItemDirecto;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.Portada.ColeccionApaisadoDirectoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionApaisadoRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

/**
 * Collection screen opened from a "collection" link tile. It shows the collection's items in a
 * grid, drawn with the same landscape collection cards as the cover rows (live tiles with the live
 * card), and loads the next page when a card of the last row is selected. A click opens the
 * detail page (or plays a live tile) as the cover rows do.
 */
public class CollectionActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "com.sytenex.androidtv.key_collection_fragment_activity_title";
    public static final String EXTRA_URL = "com.sytenex.androidtv.key_collection_fragment_activity_url";

    private static final int NUM_COLUMNS = 4;

    private String mUrl;
    private VerticalGridSupportFragment mGridFragment;
    private ArrayObjectAdapter mAdapter;
    private int mPage = 0;
    private int mTotalPages = 1;
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_activity);

        mUrl = getIntent().getStringExtra(EXTRA_URL);

        mGridFragment = new VerticalGridSupportFragment();
        mGridFragment.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        mGridFragment.setGridPresenter(gridPresenter);
        mGridFragment.setOnItemViewClickedListener(new ItemClickListener());
        mGridFragment.setOnItemViewSelectedListener(new ItemSelectedListener());
        getSupportFragmentManager().beginTransaction().replace(R.id.collection_fragment_container, mGridFragment).commit();

        if (mUrl != null) {
            loadNextPage();
        } else {
            showError();
        }
    }

    /*****************/
    /** LOAD PAGES **/
    /*****************/

    /**
     * Fetches the next page off the main thread. A page item that wraps a collection (featured item
     * plus collection items, as the cover rows read it) is unfolded into its tiles; any other item
     * is a tile itself. Live ("directo") tiles get the live wrapper.
     */
    private void loadNextPage() {
        if (mLoading || mPage >= mTotalPages) {
            return;
        }
        mLoading = true;
        final int page = mPage + 1;
        showProgressDialog(true);
        Executors.newSingleThreadExecutor().execute(() -> {
            Api api = page == 1 ? Calls.getApi(mUrl) : Calls.getApiWithPage(mUrl, page);
            DateTime now = mAdapter == null ? Calls.getMadridDateTime() : null;
            List<Object> tiles = new ArrayList<>();
            if (api != null) {
                for (Item pageItem : api.getPage().getItems()) {
                    if (pageItem.getItemDestacado() != null || pageItem.getCollectionItems() != null) {
                        if (pageItem.getItemDestacado() != null) {
                            tiles.add(wrap(pageItem.getItemDestacado()));
                        }
                        if (pageItem.getCollectionItems() != null) {
                            for (Item item : pageItem.getCollectionItems()) {
                                tiles.add(wrap(item));
                            }
                        }
                    } else {
                        tiles.add(wrap(pageItem));
                    }
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    showProgressDialog(false);
                    mLoading = false;
                    if (api == null) {
                        // No (more) items: stop paging; an empty first page is an error.
                        mTotalPages = mPage;
                        if (page == 1) {
                            showError();
                        }
                        return;
                    }
                    mPage = page;
                    mTotalPages = api.getPage().getTotalPages();
                    if (mAdapter == null) {
                        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                        presenterSelector.addClassPresenter(PortadaColeccionItem.class, new ColeccionApaisadoRowPresenter(CollectionActivity.this));
                        presenterSelector.addClassPresenter(PortadaColeccionItemDirecto.class, new ColeccionApaisadoDirectoRowPresenter(CollectionActivity.this, now));
                        mAdapter = new ArrayObjectAdapter(presenterSelector);
                        mGridFragment.setAdapter(mAdapter);
                    }
                    mAdapter.addAll(mAdapter.size(), tiles);
                } catch (Exception ignored) {
                }
            });
        });
    }

    private static Object wrap(Item item) {
        return "directo".equals(item.getContentType()) ? new PortadaColeccionItemDirecto(item) : new PortadaColeccionItem(item);
    }

    private void showError() {
        try {
            Toast.makeText(this, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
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
            if (item != null && mAdapter != null) {
                int index = mAdapter.indexOf(item);
                if (index >= ((mAdapter.size() - 1) / NUM_COLUMNS) * NUM_COLUMNS) {
                    loadNextPage();
                }
            }
        }
    }

    /**
     * Live tiles play only when live; every other tile opens its last multimedia entry if it has
     * one, else the tile itself, as the collection rows of the cover do.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                if (item instanceof PortadaColeccionItemDirecto) {
                    Item auxItem = ((PortadaColeccionItemDirecto) item).getItem();
                    if (auxItem.isLive()) {
                        PlayerLauncherUtils.launchLiveVideo(CollectionActivity.this, auxItem, null, false);
                    }
                } else if (item instanceof PortadaColeccionItem) {
                    Item auxItem = ((PortadaColeccionItem) item).getItem();
                    DetailLauncherUtils.goProgramaActivity(CollectionActivity.this, auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getId() : auxItem.getId(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getContentType() : auxItem.getContentType(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getSubType() : null, false);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
