/*
 * Builds the TV guide in two stages. On one background thread, the fragment fetches the live
 * channel list from the URL DirectosActivity falls back to. It then fetches each channel's
 * now/next schedule from its getUrlRadio address and flattens the programmes of every emission
 * into one list. Channels and schedules are kept in two parallel lists, so index i of one matches
 * index i of the other. On the main thread these replace mChannels and the rows, and each row's
 * header id is that index, which the click listener uses to find the channel. GuiaTVPresenter
 * draws each programme card.
 */
package com.sytenex.androidtv.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.NowNext;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TV guide: one row per live channel (the channels DirectosActivity shows without a menu item),
 * with the programmes of the channel's now/next schedule as cards (start and end hour, name). A
 * card of a live channel plays that channel.
 */
public class GuiaTVActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guia_tv_activity);

        // Only on a fresh start, so a recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.guia_tv_container, new GuiaTVFragment()).commit();
        }
    }

    /**
     * The rows, loaded off the main thread: the channel list, then one now/next request per
     * channel, one after another. A channel without a schedule URL or programmes gets no row.
     */
    public static class GuiaTVFragment extends BrowseSupportFragment {
        private BaseActivity mContext;
        private ArrayObjectAdapter mRowsAdapter;
        private ExecutorService mExecutor;
        private final List<Item> mChannels = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = (BaseActivity) getActivity();
            setTitle(getString(R.string.guia_tv_activity_title));
            setHeadersState(HEADERS_DISABLED);
            mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setAdapter(mRowsAdapter);
            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // The header id is the channel's position in mChannels.
                if (row != null && row.getHeaderItem() != null) {
                    // Any card resolves to its row's channel, not to the programme: pressing any
                    // card in the row with id 2 plays mChannels.get(2).
                    Item channel = mChannels.get((int) row.getHeaderItem().getId());
                    // Rows of channels that are not live ignore clicks. Unlike DirectosActivity,
                    // the live list is passed even when empty.
                    if (channel.isLive()) {
                        ArrayList<Item> liveChannels = new ArrayList<>();
                        for (Item otherChannel : mChannels) {
                            if (otherChannel.isLive()) {
                                liveChannels.add(otherChannel);
                            }
                        }
                        PlayerLauncherUtils.launchLiveVideo(mContext, channel, liveChannels, false);
                    }
                }
            });

            String url = DirectosActivity.getDirectosUrl(null);
            mExecutor = Executors.newSingleThreadExecutor();
            mContext.showProgressDialog(true);
            mExecutor.execute(() -> {
                // All requests run one after another on this single thread, so the wait grows with
                // the number of channels, and nothing shows until every schedule is in.
                Api api = url != null ? Calls.getApi(url) : null;
                List<Item> channels = new ArrayList<>();
                List<List<Item>> schedules = new ArrayList<>();
                if (api != null) {
                    for (Item channel : api.getPage().getItems()) {
                        // Channels without a schedule URL are skipped without any request.
                        if (channel.getUrlRadio() != null && !channel.getUrlRadio().isEmpty()) {
                            NowNext nowNext = Calls.getNowNext(channel.getUrlRadio());
                            List<Item> programas = new ArrayList<>();
                            if (nowNext != null) {
                                // Programmes of all emissions are joined in emission order. An
                                // emission with no programme block or no item list adds nothing.
                                for (int i = 0; i < nowNext.getEmisiones().size(); i++) {
                                    if (nowNext.getEmisiones().get(i).getProgramas() != null && nowNext.getEmisiones().get(i).getProgramas().getItems() != null) {
                                        programas.addAll(nowNext.getEmisiones().get(i).getProgramas().getItems());
                                    }
                                }
                            }
                            // A channel and its schedule are only ever added together, which keeps
                            // the indexes aligned. If the second of three channels has no
                            // programmes, the third lands at index 1 in both lists.
                            if (!programas.isEmpty()) {
                                channels.add(channel);
                                schedules.add(programas);
                            }
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    mContext.showProgressDialog(false);
                    // mChannels and the rows are replaced, not appended, in the same main-thread
                    // task, so header ids and positions in mChannels stay in step.
                    mChannels.clear();
                    mChannels.addAll(channels);
                    mRowsAdapter.clear();
                    for (int i = 0; i < channels.size(); i++) {
                        // Each row gets its own adapter and presenter instance, filled with that
                        // channel's programmes in schedule order.
                        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new GuiaTVPresenter(mContext));
                        adapter.addAll(0, schedules.get(i));
                        // The row title prefers getTitulo and falls back to getTitle.
                        String title = channels.get(i).getTitulo() != null ? channels.get(i).getTitulo() : channels.get(i).getTitle();
                        mRowsAdapter.add(new ListRow(new HeaderItem(i, title), adapter));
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

    /**
     * Guide card: the programme's start and end hour and its name.
     */
    public static class GuiaTVPresenter extends Presenter {
        private final Context mContext;

        public GuiaTVPresenter(Context context) {
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.guia_tv_presenter, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // The views are looked up on every bind, because the plain ViewHolder keeps no
            // references to them.
            TextView hour = viewHolder.view.findViewById(R.id.guia_tv_hour);
            TextView title = viewHolder.view.findViewById(R.id.guia_tv_title);
            if (item instanceof Item) {
                Item programa = (Item) item;
                // With an end hour, both hours go through the guia_tv_activity_hours format
                // string; without one, only the start hour is shown.
                hour.setText(programa.getHoraFin() != null ? mContext.getString(R.string.guia_tv_activity_hours, programa.getHora(), programa.getHoraFin()) : programa.getHora());
                // The programme's name is preferred, with getTitle as the fallback.
                title.setText(programa.getNombre() != null ? programa.getNombre() : programa.getTitle());
            }
        }

        /**
         * Nothing to release, since bind only sets text.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
