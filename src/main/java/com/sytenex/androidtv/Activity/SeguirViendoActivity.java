package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;


import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.SeguirViendoFragment.SeguirViendoFragmentPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full continue-watching list: the user's history, page after page, in a grid. A click asks, as
 * the front page does, whether to play the video or delete it from the history.
 */
public class SeguirViendoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seguir_viendo_activity);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.seguir_viendo_container, new SeguirViendoFragment()).commit();
        }
    }

    /**
     * The front page's continue-watching dialog: the negative button plays, the positive one
     * deletes the history entry off the main thread and then runs onDeleted on the main thread.
     */
    public static void showKeepWatchingDialog(BaseActivity context, Item item, Runnable onDeleted) {
        try {
            new MaterialAlertDialogBuilder(context, R.style.AskKeepWatchingDialogTheme).setTitle(R.string.keep_watching).setMessage(R.string.delete_keep_watching_or_play).setNegativeButton(R.string.play, (dialog, which) -> PlayerLauncherUtils.prepareToLaunchVodVideo(context, item.getId()))
                    .setPositiveButton(R.string.delete, (dialog, which) -> {
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        executorService.execute(() -> {
                            Calls.deleteHistoric(item.getId());
                            new Handler(Looper.getMainLooper()).post(onDeleted);
                        });
                    })
                    .setCancelable(true).show();
        } catch (Exception ex) {
            // If the dialog cannot be shown, the video plays directly.
            context.showProgressDialog(false);
            PlayerLauncherUtils.prepareToLaunchVodVideo(context, item.getId());
        }
    }

    /**
     * Grid of history videos drawn by SeguirViendoFragmentPresenter, as rows of NUM_COLUMNS cards,
     * paged as the selection moves down.
     */
    public static class SeguirViendoFragment extends PagedGridFragment {
        private static final int NUM_COLUMNS = 4;

        private boolean doOnresume = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(getString(R.string.keep_watching));

            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Item) {
                    showKeepWatchingDialog(mContext, (Item) item, this::reload);
                }
            });
            setUpGrid(new SeguirViendoFragmentPresenter(mContext), NUM_COLUMNS);
        }

        @Override
        protected Api loadPage(int page) {
            return Calls.getHistoric(page);
        }

        /**
         * Every resume after the first (back from the player) reloads the list, so progress and
         * order are current.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (doOnresume) {
                reload();
            }
            doOnresume = true;
        }
    }
}
