/*
 * Hosts VideoDetailFragment, which reads the video id and autoplay flag under keys from
 * getInitialItemIdExtraKey and getAutoplayExtraKey and gets recommendations from getRelateds. A
 * subclass can override these three methods to reuse the page with other extras and another
 * recommendation call. The fragment fetches the video on a worker thread, then on the main thread
 * sets the background, builds the overview row with poster and play action, attaches the adapter,
 * and requests recommendations, which come back as a second row. Playing goes through
 * PlayerLauncherUtils with the video id, and related cards open the program detail page.
 */
package com.sytenex.androidtv.Activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.CustomObject.ProgramaFragmentOverviewRowObj;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.ProgramaArteFragment.ProgramaArteFragmentOverviewLogoPresenter;
import com.sytenex.androidtv.Presenter.ProgramaArteFragment.ProgramaArteFragmentOverviewRowPresenter;
import com.sytenex.androidtv.Presenter.ProgramaFragment.ProgramaRelatedPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.ImageUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;
import com.sytenex.androidtv.Utils.ResizerUtils;

import java.util.concurrent.Executors;

/**
 * Movie detail page, keyed by the film's video id. It shows the video's overview (credits,
 * genres, dates) with the poster and age badge, a play action, and the film recommendations for
 * non-subscribers. VideoWithoutProgramaActivity reuses it with its own extras and recommendations.
 */
public class ProgramaMovieActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programa_movie_activity);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.programa_movie_fragment_container, new VideoDetailFragment()).commit();
        }
    }

    /**
     * Protected so a subclass can supply its own intent key; the fragment reads the video id
     * through it.
     */
    protected String getInitialItemIdExtraKey() {
        return "com.sytenex.androidtv.key_programa_movie_activity_initial_item_id";
    }

    /**
     * The fragment reads the autoplay flag through this key, defaulting to false when absent.
     */
    protected String getAutoplayExtraKey() {
        return "com.sytenex.androidtv.key_programa_movie_activity_autoplay";
    }

    /**
     * Recommendations for the page's video. Runs on a worker thread.
     */
    protected Api getRelateds(String videoId) {
        // Called with the activity as context.
        return Calls.getPeliculasRelateds(this, videoId);
    }

    /*****************/
    /** FRAGMENT **/
    /*****************/

    /**
     * The detail page itself. It reads the video id and the autoplay flag from the hosting
     * activity's intent, with the keys the activity names.
     */
    public static class VideoDetailFragment extends DetailsSupportFragment {

        /**
         * Id of the only action, matched in the action click listener.
         */
        private static final long WATCH_NOW_ACTION_ID = 2;
        /**
         * Header id of the recommendations row.
         */
        private static final int RELATEDS_HEADER_ITEM_ID = 1;
        /**
         * Poster size in dp; setupDetailsOverviewRow converts both to pixels.
         */
        private static final int THUMB_WIDTH = 129;
        private static final int THUMB_HEIGHT = 203;

        /**
         * Cast in onCreate, so the fragment works only inside ProgramaMovieActivity or a subclass.
         */
        private ProgramaMovieActivity mContext;
        private DetailsSupportFragmentBackgroundController mDetailsBackground;
        private ArrayObjectAdapter mAdapter;
        private Item mVideo;
        /**
         * True means the player starts once the video has loaded; loadVideo clears it after the
         * first launch.
         */
        private boolean autoPlay = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = (ProgramaMovieActivity) getActivity();
            // Without an activity nothing is set up and no request is made.
            if (mContext == null) {
                return;
            }
            // A logged-in user with an active subscription gets the plus logo as badge; any other
            // user gets the standard one.
            setBadgeDrawable(ContextCompat.getDrawable(mContext, GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription() ? R.drawable.rtve_play_plus_logo : R.drawable.rtve_play_logo));
            // Loading is shown through the activity's progress wheel.
            if (getProgressBarManager() != null) {
                getProgressBarManager().disableProgressBar();
            }
            mDetailsBackground = new DetailsSupportFragmentBackgroundController(this);
            mDetailsBackground.setSolidColor(Color.BLACK);

            // The overview row uses a content presenter and a logo presenter; the logo presenter
            // draws the poster set on the row.
            FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(new ProgramaArteFragmentOverviewRowPresenter(mContext), new ProgramaArteFragmentOverviewLogoPresenter(mContext));
            detailsPresenter.setBackgroundColor(Color.BLACK);
            detailsPresenter.setActionsBackgroundColor(ContextCompat.getColor(mContext, R.color.colorCustomBlack));
            detailsPresenter.setParticipatingEntranceTransition(false);
            detailsPresenter.setOnActionClickedListener(action -> {
                // The null check covers a click before the video has loaded.
                if (WATCH_NOW_ACTION_ID == action.getId() && mVideo != null) {
                    PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, mVideo.getId());
                }
            });
            // Picks a presenter by row class: the overview row gets detailsPresenter, the
            // recommendations ListRow a ListRowPresenter.
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
            presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
            mAdapter = new ArrayObjectAdapter(presenterSelector);

            // Related items open their own detail page.
            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Item) {
                    Item selectedItem = (Item) item;
                    DetailLauncherUtils.goProgramaActivity(mContext, selectedItem.getId(), selectedItem.getContentType(), selectedItem.getSubType(), false);
                }
            });

            // Keys come from the activity, so a subclass's extras are read here without changing
            // the fragment.
            String videoId = mContext.getIntent().getStringExtra(mContext.getInitialItemIdExtraKey());
            autoPlay = mContext.getIntent().getBooleanExtra(mContext.getAutoplayExtraKey(), false);
            // No id means no request; the toast shows and the activity closes.
            if (videoId != null) {
                loadVideo(videoId);
            } else {
                showErrorGetInfo();
            }
        }

        private void loadVideo(String videoId) {
            // The activity's progress wheel stays up until the response is posted back.
            mContext.showProgressDialog(true);
            Executors.newSingleThreadExecutor().execute(() -> {
                Item video = Calls.getVideo(videoId);
                new Handler(Looper.getMainLooper()).post(() -> {
                    mContext.showProgressDialog(false);
                    if (video == null) {
                        showErrorGetInfo();
                        return;
                    }
                    try {
                        mVideo = video;
                        // The overview row is added before setAdapter, so the page first appears
                        // with it filled; recommendations follow later as the second row.
                        setupBackground();
                        setupDetailsOverviewRow();
                        setAdapter(mAdapter);
                        getRelatedsRow();
                        if (autoPlay) {
                            // Cleared so that the player starts only once.
                            autoPlay = false;
                            PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, mVideo.getId());
                        }
                    } catch (Exception ignored) {
                    }
                });
            });
        }

        /**
         * The video's landscape image, 1920 px wide, as a parallax cover over the black background.
         */
        private void setupBackground() {
            // The landscape image is asked for 1920 px wide and skips both memory and disk cache;
            // the cover needs a Bitmap, so the drawable is unwrapped.
            RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizerWidth(String.format("https://img.media.example/v/%s", mVideo.getId()), 1920)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    try {
                        mDetailsBackground.enableParallax();
                        mDetailsBackground.setCoverBitmap(((BitmapDrawable) resource).getBitmap());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }

        private void setupDetailsOverviewRow() {
            // Wraps the video with a null first argument for the overview presenter.
            final DetailsOverviewRow row = new DetailsOverviewRow(new ProgramaFragmentOverviewRowObj(null, mVideo));
            // Pixel sizes are used both in the resizer URL and as the target size, so the image is
            // fetched at the poster's size.
            int width = ImageUtils.convertDpToPixel(mContext, THUMB_WIDTH);
            int height = ImageUtils.convertDpToPixel(mContext, THUMB_HEIGHT);
            RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.media.example/v/%s/vertical", mVideo.getId()), width, height)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(new CustomTarget<Drawable>(width, height) {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    row.setImageDrawable(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // On failure the poster slot gets a dark translucent drawable instead of
                    // staying empty.
                    row.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.black_color_opacity_80));
                }
            });

            ArrayObjectAdapter actionsAdapter = new ArrayObjectAdapter();
            // The only action, with the id the click listener checks.
            actionsAdapter.add(new Action(WATCH_NOW_ACTION_ID, getString(R.string.watch_now), null, ContextCompat.getDrawable(mContext, R.drawable.round_play_arrow_white_36)));
            row.setActionsAdapter(actionsAdapter);
            mAdapter.add(row);
        }

        /**
         * Recommendations are loaded only for users without an active subscription, as on the
         * program page, and radio items are left out.
         */
        private void getRelatedsRow() {
            // Subscribers get no recommendations row and no request is sent.
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                return;
            }
            String videoId = mVideo.getId();
            Executors.newSingleThreadExecutor().execute(() -> {
                Api api = mContext.getRelateds(videoId);
                // A null response posts nothing, so no row is added.
                if (api != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new ProgramaRelatedPresenter(mContext));
                            for (Item item : api.getPage().getItems()) {
                                // Items with no main topic are kept; those whose main topic
                                // contains the radio topic are dropped.
                                if (item.getMainTopic() == null || !item.getMainTopic().contains(Constants.RADIO_MAIN_TOPIC)) {
                                    listRowAdapter.add(item);
                                }
                            }
                            // A row is added only when at least one item passed the filter.
                            if (listRowAdapter.size() > 0) {
                                mAdapter.add(new ListRow(new HeaderItem(RELATEDS_HEADER_ITEM_ID, mContext.getString(R.string.recommended_masc)), listRowAdapter));
                            }
                        } catch (Exception ignored) {
                        }
                    });
                }
            });
        }

        /**
         * Shows the error and closes the hosting activity.
         */
        private void showErrorGetInfo() {
            try {
                Toast.makeText(mContext, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                mContext.finish();
            } catch (Exception ignored) {
            }
        }
    }
}
