/*
 * Shows live channels in a header-less grid. The activity only hosts DirectosFragment. The
 * fragment works out the URL with getDirectosUrl, then fetches the channel page and the Madrid
 * time on one background thread. On the main thread it stores the channels in mChannels and lays
 * them out four to a row through BaseActivity.addGridItems. getDirectosUrl is public and static,
 * so GuiaTVActivity uses the same fallback URL.
 */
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
import com.sytenex.androidtv.Presenter.Directos.DirectosFragmentRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live channels screen: the channels and events of the menu item's URL (or, without a menu item,
 * of the structure's directos section) as live cards in a grid. A live card plays its channel,
 * with the other live channels of the screen for switching.
 */
public class DirectosActivity extends BaseActivity {

    public static final String KEY_DIRECTOS_ACTIVITY_MENU_ITEM = "com.sytenex.androidtv.key_directos_activity_menu_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directos_activity);

        // Only on a fresh start, so a recreated activity keeps its restored fragment instead of
        // adding a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.directos_container, new DirectosFragment()).commit();
        }
    }

    /**
     * The live channels URL: the menu item's, else the structure's secciones.directos one (null
     * when neither exists).
     */
    public static String getDirectosUrl(MenuItem menuItem) {
        // The menu item's URL wins even when the structure also has one. A menu item without a URL
        // falls through to the structure.
        if (menuItem != null && menuItem.getUrlContent() != null) {
            return menuItem.getUrlContent();
        }
        // Each level of the structure is null-checked, so a partly loaded structure gives null
        // instead of throwing.
        if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos() != null) {
            return EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos().getUrlContent();
        }
        return null;
    }

    /**
     * The grid (rows of NUM_COLUMNS cards), filled once the channels and the Madrid time have
     * arrived.
     */
    public static class DirectosFragment extends BrowseSupportFragment {
        private static final int NUM_COLUMNS = 4;

        private BaseActivity mContext;
        private ArrayObjectAdapter mRowsAdapter;
        private final List<Item> mChannels = new ArrayList<>();
        private ExecutorService mExecutor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = (BaseActivity) getActivity();
            MenuItem menuItem = mContext.getIntent() != null ? (MenuItem) mContext.getIntent().getSerializableExtra(KEY_DIRECTOS_ACTIVITY_MENU_ITEM) : null;
            // Falls back to the screen's own title string when there is no menu item or it has no
            // title.
            setTitle(menuItem != null && menuItem.getTitle() != null ? menuItem.getTitle() : getString(R.string.directos_activity_title));
            setHeadersState(HEADERS_DISABLED);
            // One ListRowPresenter serves all rows; with headers disabled, the header-less rows
            // read as a grid.
            mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setAdapter(mRowsAdapter);

            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Only live cards react. The switch list is rebuilt from mChannels on each click
                // and keeps only live channels: with three channels loaded and two of them live,
                // the player gets those two. When none are live, null is passed instead of an
                // empty list.
                if (item instanceof Item && ((Item) item).isLive()) {
                    ArrayList<Item> channels = new ArrayList<>();
                    for (Item channel : mChannels) {
                        if (channel.isLive()) {
                            channels.add(channel);
                        }
                    }
                    PlayerLauncherUtils.launchLiveVideo(mContext, (Item) item, channels.isEmpty() ? null : channels, false);
                }
            });

            String url = getDirectosUrl(menuItem);
            mExecutor = Executors.newSingleThreadExecutor();
            mContext.showProgressDialog(true);
            mExecutor.execute(() -> {
                Api api = url != null ? Calls.getApi(url) : null;
                // The Madrid time is read once, after the channel request, and the same value is
                // given to the presenter of every card.
                DateTime madridDateTime = Calls.getMadridDateTime();
                // Results are applied on the main thread because the adapters feed visible views.
                new Handler(Looper.getMainLooper()).post(() -> {
                    mContext.showProgressDialog(false);
                    // A failed call or a missing URL only hides the wheel, leaving an empty grid
                    // with no message.
                    if (api != null) {
                        mChannels.addAll(api.getPage().getItems());
                        addGridItems(mRowsAdapter, new DirectosFragmentRowPresenter(mContext, madridDateTime), NUM_COLUMNS, mChannels);
                    }
                });
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mExecutor != null) {
                // shutdownNow interrupts a request still running. A result that was already posted
                // to the main handler still runs.
                mExecutor.shutdownNow();
            }
        }
    }
}
