/*
 * Shows a details screen for a program, or for a video and its program, with a cover background, a
 * poster, action buttons and extra rows of clips and related items. onCreate reads the item id,
 * content type and autoplay flag from the launching intent and calls configureInitialItem. That
 * method fetches the program, the selected video, and the favorite, list and resume state on a
 * worker thread. When the fetch succeeds it posts initializeProgramBackground and
 * setupDetailsOverviewRow to the main thread; the poster load started by the latter then calls
 * setupDetailsOverviewRowPresenter, which binds mAdapter and starts getClipsAndRelateds. Favorite
 * and list toggles, and each later onResume while logged in, run configureInitialItem again and
 * rebuild the screen from fresh server state.
 */
package com.sytenex.androidtv.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.ProgramaItemsActivity;
import com.sytenex.androidtv.Activity.ProgramaSearchActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.CustomObject.ProgramaFragmentOverviewRowObj;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.ProgramaFragment.ProgramaClipsPresenter;
import com.sytenex.androidtv.Presenter.ProgramaFragment.ProgramaFragmentOverviewLogoPresenter;
import com.sytenex.androidtv.Presenter.ProgramaFragment.ProgramaFragmentOverviewRowPresenter;
import com.sytenex.androidtv.Presenter.ProgramaFragment.ProgramaRelatedPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Singleton.AdobeMobileSingleton;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.ImageUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;
import com.sytenex.androidtv.Utils.ProgramaFragmentOrderUtils;
import com.sytenex.androidtv.Utils.ResizerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class ProgramaFragment extends DetailsSupportFragment implements View.OnClickListener {

    /**
     * Set from the launching intent in onCreate; the id is read as a video id when the content
     * type is "video", otherwise as a program id.
     */
    public String initialItemId;
    /**
     * Compared case-insensitively with "video" and by substring with "program" to choose the
     * loading path in configureInitialItem.
     */
    public String initialItemContentType;
    private BaseActivity mContext = null;
    private DetailsSupportFragmentBackgroundController mDetailsBackground = null;
    private ArrayObjectAdapter mAdapter = null;
    private ClassPresenterSelector mPresenterSelector = null;
    /**
     * Ids for the fixed buttons; season buttons use the season id parsed as a long, and the click
     * handler treats any id not equal to one of these constants as a season.
     */
    private static final long WATCH_NOW_ACTION_ID = 2;
    private static final long KEEP_WATCHING_ACTION_ID = 3;
    private static final long FAVORITE_ACTION_ID = 4;
    private static final long VIDEO_IN_MY_LIST_ACTION_ID = 5;
    private static final long EPISODES_ACTION_ID = 1;
    /**
     * Program shown on screen; null until the worker in configureInitialItem assigns it, and read
     * by the actions, the search click and the extra rows.
     */
    private Item mProgram = null;
    /**
     * Video started by watch now and targeted by the list toggle: the intent's video for a video
     * entry, or the last watched or first episode for a program entry.
     */
    private Item mSelectedVideo = null;
    /**
     * Left null when the program id is "-1"; when non-empty, one action per season takes the place
     * of the episodes action.
     */
    private List<Item> mSeasons = null;
    /**
     * Set only when the server returns a resume record for the selected video; it makes the keep
     * watching action appear instead of watch now.
     */
    private Item mSeguirViendoVideo = null;
    private static final int CLIPS_HEADER_ITEM_ID = 0;
    private static final int RELATEDS_HEADER_ITEM_ID = 1;
    /**
     * False on the first onResume so the load already started by onCreate is not repeated.
     */
    private boolean doOnresume = false;
    private boolean programIsFavorite = false;
    private boolean isSelectedVideoInMyList = false;
    /**
     * Poster size in dp, converted to pixels before building the resize URL and sizing the Glide
     * target.
     */
    private static final int THUMB_WIDTH = 129;
    private static final int THUMB_HEIGHT = 203;
    /**
     * Read from the intent; cleared after the player has been launched once so later rebuilds of
     * the screen do not launch it again.
     */
    private boolean autoPlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step uses the host as a BaseActivity; with no activity nothing is set up and
        // no data is loaded.
        mContext = (BaseActivity) getActivity();
        if (mContext != null) {

            BackgroundManager mBackgroundManager = BackgroundManager.getInstance(mContext);
            mBackgroundManager.setColor(ContextCompat.getColor(mContext, R.color.colorCustomBlack));
            mBackgroundManager.attach(mContext.getWindow());

            setSearchAffordanceColor(ContextCompat.getColor(mContext, R.color.search_orb_color));
            setOnSearchClickedListener(this);

            // The badge depends on login plus an active subscription; checkBannerJJOO may then
            // replace it.
            Drawable badgeDrawable;
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                badgeDrawable = ContextCompat.getDrawable(mContext, R.drawable.rtve_play_plus_logo);
            } else {
                badgeDrawable = ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo);
            }
            setBadgeDrawable(badgeDrawable);
            checkBannerJJOO();

            // Progress is shown through the activity's dialog instead of the fragment's progress
            // bar.
            if (getProgressBarManager() != null) {
                getProgressBarManager().disableProgressBar();
            }

            mDetailsBackground = new DetailsSupportFragmentBackgroundController(this);
            mDetailsBackground.setSolidColor(Color.BLACK);

            // Presenters are registered later, in setupDetailsOverviewRowPresenter, after mAdapter
            // has been created on this selector.
            mPresenterSelector = new ClassPresenterSelector();
            setOnItemViewClickedListener(new ItemListClickListener());

            // Both the id and the content type are required; missing either one, or a missing
            // intent, shows the error toast and finishes the activity.
            if (mContext.getIntent() != null) {
                this.initialItemId = mContext.getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_id");
                this.initialItemContentType = mContext.getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_content_type");
                this.autoPlay = mContext.getIntent().getBooleanExtra("com.sytenex.androidtv.key_programa_activity_autoplay", false);

                if (this.initialItemId != null && this.initialItemContentType != null) {
                    configureInitialItem();
                } else {
                    showErrorGetInfo();
                }
            } else {
                showErrorGetInfo();
            }
        }
    }

    /**
     * Método que comprueba si se ha de mostrar el banner de JJOO en la cabecera de la app
     */
    private void checkBannerJJOO() {
        // Start and end are parsed with a fixed pattern and compared with the current time in the
        // Europe/Madrid zone; both bounds are exclusive, so at exactly the start or end the
        // earlier badge stays. A missing structure or a parse failure also leaves the badge
        // unchanged.
        try {
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getBannerJJOO() != null) {
                DateTime dateTimeInicio = DateTime.parse(EstructuraManager.getEstructura().getBannerJJOO().getFechaInicio(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));
                DateTime dateTimeFin = DateTime.parse(EstructuraManager.getEstructura().getBannerJJOO().getFechaFin(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));
                DateTime nowDateTime = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
                if (nowDateTime.isAfter(dateTimeInicio) && nowDateTime.isBefore(dateTimeFin)) {
                    Drawable badgeDrawable = ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo_jjoo);
                    setBadgeDrawable(badgeDrawable);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the dialog, then runs all fetches on a new single-thread executor that is shut down
     * right after the task is queued, so its thread ends once the task finishes.
     */
    public void configureInitialItem() {
        try {
            mContext.showProgressDialog(true);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // Video entry: the video is fetched first, then its program through the
                    // video's program reference.
                    if (this.initialItemContentType != null && this.initialItemContentType.equalsIgnoreCase("video")) {
                        mSelectedVideo = Calls.getVideo(initialItemId);
                        mProgram = Calls.getProgram(mSelectedVideo.getProgramIdByProgramRef());
                        if (GigyaUtils.isLogin()) {
                            // A non-null resume record marks this same video as the one to keep
                            // watching.
                            Api resumeHistoric = Calls.resumeHistoricId(mSelectedVideo.getId());
                            if (resumeHistoric != null) {
                                mSeguirViendoVideo = mSelectedVideo;
                            }
                            GigyaUser gigyaUser = GigyaUtils.getUserInfo();
                            // The video counts as being in the user's list when the lookup returns
                            // anything non-null; with no user info an empty UID is sent.
                            isSelectedVideoInMyList = Calls.myListsContents((gigyaUser != null) ? gigyaUser.getUID() : "", new ArrayList<Item>() {{
                                add(mSelectedVideo);
                            }}) != null;
                        }
                    } else {
                        // Any other content type treats the id as a program id.
                        mProgram = Calls.getProgram(initialItemId);
                    }
                    if (mProgram != null) {
                        // Favorites are paged from page 1 until a call returns null, then scanned
                        // by id; for example, pages 1 and 2 with items and page 3 null make three
                        // calls. Any failure leaves programIsFavorite false.
                        if (GigyaUtils.isLogin()) {
                            try {
                                programIsFavorite = false;
                                Api api;
                                List<Item> allFavorites = new ArrayList<>();
                                int page = 1;
                                do {
                                    api = Calls.myFavorites(page);
                                    if (api != null) allFavorites.addAll(api.getPage().getItems());
                                    page++;
                                } while (api != null);

                                if (!allFavorites.isEmpty()) {
                                    for (Item itemFav : allFavorites) {
                                        if (itemFav.getId().equals(mProgram.getId())) {
                                            programIsFavorite = true;
                                        }
                                    }
                                } else {
                                    programIsFavorite = false;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // The id "-1" skips the seasons call and leaves the program with no
                        // seasons.
                        if (!mProgram.getId().equals("-1")) {
                            mSeasons = Calls.getSeasons(mProgram, ProgramaFragmentOrderUtils.getOrderForSeason(mProgram.getProgramTypeID(), !mProgram.isOutOfEmission(), mProgram.isComplete(), false));
                        } else {
                            mSeasons = null;
                        }

                        // For a program entry, the video to offer is the first item of the
                        // program's history when logged in; otherwise the first item of the first
                        // season, or of the complete-type program videos when there are no
                        // seasons.
                        if (this.initialItemContentType != null && this.initialItemContentType.contains("program")) {

                            boolean historicFound = false;
                            if (GigyaUtils.isLogin()) {
                                Api historic = Calls.getHistoric(mProgram.getId());
                                if (historic != null) {
                                    // Only the first history entry is used; an empty page makes
                                    // get(0) throw, which reaches the outer catch and ends in
                                    // showErrorGetInfo.
                                    Item mItemFromHistoric = Calls.getVideo(historic.getPage().getItems().get(0).getId());
                                    if (mItemFromHistoric != null) {
                                        mSelectedVideo = mItemFromHistoric;
                                        mSeguirViendoVideo = mSelectedVideo;
                                        historicFound = true;
                                    }
                                }
                            }

                            if (!historicFound) {
                                // The sort order depends on program type, whether the program is
                                // still in emission and whether it is complete.
                                String order = ProgramaFragmentOrderUtils.getOrderForVideos(mProgram.getProgramTypeID(), !mProgram.isOutOfEmission(), mProgram.isComplete(), false);
                                if (mSeasons != null && !mSeasons.isEmpty()) {
                                    Api api = Calls.getSeasonItems(mProgram.getId(), mSeasons.get(0).getId(), 1, order, Constants.CALL_DEFAULT_SIZE);
                                    if (api != null) {
                                        mSelectedVideo = api.getPage().getItems().get(0);
                                    }
                                } else {
                                    Api api = Calls.getProgramVideos(mProgram.getId(), Constants.MULTIMEDIA_TYPE_COMPLETE, order, 1, Constants.CALL_DEFAULT_SIZE);
                                    if (api != null) {
                                        mSelectedVideo = api.getPage().getItems().get(0);
                                    }
                                }
                                if (mSelectedVideo != null && GigyaUtils.isLogin()) { //Si hay un video válido y está logado controlamos si hay historic
                                    Api resumeHistoric = Calls.resumeHistoricId(mSelectedVideo.getId());
                                    if (resumeHistoric != null) {
                                        mSeguirViendoVideo = mSelectedVideo;
                                    }
                                }
                            }
                        }

                        // The screen view is reported with the program before the UI is built.
                        AdobeMobileSingleton.getInstance().sendScreenView(mContext, mProgram.getTitle(), mProgram);

                        // A new adapter replaces the earlier one on every run, so a reload
                        // rebuilds all rows from scratch.
                        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
                        // Both UI steps touch views, so they are posted to the main looper and run
                        // there in this order.
                        new Handler(Looper.getMainLooper()).post(this::initializeProgramBackground);
                        new Handler(Looper.getMainLooper()).post(this::setupDetailsOverviewRow);
                    } else {
                        // A null program ends the screen with the error toast.
                        showErrorGetInfo();
                    }
                } catch (Exception ignored) {
                    showErrorGetInfo();
                }
            });
            executor.shutdown();
        } catch (Exception ignored) {
            showErrorGetInfo();
        }
    }

    /**
     * Loads a banner 1920 px wide as the parallax cover and falls back to the cover image through
     * Glide's error request; both requests skip the memory and disk caches. Without a program the
     * URL is built with an empty id.
     */
    private void initializeProgramBackground() {
        try {
            String thumbImgUrl = null;
            String thumbImgUrlPortada = null;
            thumbImgUrl = ResizerUtils.getUrlResizerWidth(String.format("https://img2.media.example/p/%s/imgbanner2", mProgram != null ? mProgram.getId() : ""), 1920);
            thumbImgUrlPortada = ResizerUtils.getUrlResizerWidth(String.format("https://img.media.example/p/%s/imgportada2", mProgram != null ? mProgram.getId() : ""), 1920);
            RTVEPlayGlide.with(mContext).load(thumbImgUrl).skipMemoryCache(true).error(RTVEPlayGlide.with(mContext).load(thumbImgUrlPortada).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    try {
                        mDetailsBackground.enableParallax();
                        // The cast expects a bitmap result; any other drawable type throws and the
                        // cover stays unset.
                        mDetailsBackground.setCoverBitmap(((BitmapDrawable) resource).getBitmap());
                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                }
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * Runs from the poster load callbacks in setupDetailsOverviewRow, after the overview row is
     * already in mAdapter. It registers the presenters, binds the adapter, hides the dialog and
     * then fetches the extra rows.
     */
    private void setupDetailsOverviewRowPresenter() {
        try {
            FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(new ProgramaFragmentOverviewRowPresenter(mContext), new ProgramaFragmentOverviewLogoPresenter(mContext));
            detailsPresenter.setBackgroundColor(Color.BLACK);
            detailsPresenter.setActionsBackgroundColor(ContextCompat.getColor(mContext, R.color.colorCustomBlack));
            detailsPresenter.setParticipatingEntranceTransition(false);

            // Hook up shared element transition.
            FullWidthDetailsOverviewSharedElementHelper helper_element = new FullWidthDetailsOverviewSharedElementHelper();
            // The shared element transition uses the intent key string as its name.
            helper_element.setSharedElementEnterTransition(mContext, "com.sytenex.androidtv.key_programa_activity_initial_item_id");
            detailsPresenter.setListener(helper_element);
            detailsPresenter.setOnActionClickedListener(action -> {

                try {

                    Intent intent = null;
                    // Episodes opens the items screen in mode 0 with the program; season actions,
                    // further down, use mode 1.
                    if (EPISODES_ACTION_ID == action.getId()) {
                        intent = new Intent(mContext, ProgramaItemsActivity.class);
                        intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_mode", 0);
                        intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_program", mProgram);
                    } else if (WATCH_NOW_ACTION_ID == action.getId()) {
                        // Both play actions do nothing when their target video is null.
                        if (mSelectedVideo != null) {
                            PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, mSelectedVideo.getId());
                        }
                    } else if (KEEP_WATCHING_ACTION_ID == action.getId()) {
                        if (mSeguirViendoVideo != null) {
                            PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, mSeguirViendoVideo.getId());
                        }
                    } else if (FAVORITE_ACTION_ID == action.getId()) {
                        if (mProgram != null) {
                            AdobeMobileSingleton.getInstance().sendRF4_3(mContext, mProgram.getTitle(), mProgram);
                            // The toggle direction comes from programIsFavorite as loaded by
                            // configureInitialItem. On success the whole screen reloads so the
                            // label and icon match the new state; on failure only the dialog is
                            // hidden.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {
                                try {
                                    mContext.showProgressDialog(true);

                                    boolean mResult;
                                    if (programIsFavorite) {
                                        mResult = Calls.delFavorite(mProgram.getId());
                                    } else {
                                        mResult = Calls.addFavorite(mProgram.getId());
                                    }
                                    if (mResult) {
                                        new Handler(Looper.getMainLooper()).post(this::configureInitialItem);
                                    } else {
                                        mContext.showProgressDialog(false);
                                    }
                                } catch (Exception ignored) {
                                }

                            });
                            executor.shutdown();
                        }

                    } else if (VIDEO_IN_MY_LIST_ACTION_ID == action.getId()) {
                        if (mSelectedVideo != null) {
                            AdobeMobileSingleton.getInstance().sendRF4_7(mContext, AdobeMobileSingleton.getInstance().getLastScreenNameSend(), mSelectedVideo);

                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {
                                try {
                                    mContext.showProgressDialog(true);

                                    GigyaUser gigyaUser = GigyaUtils.getUserInfo();
                                    boolean mResult;
                                    // Same toggle pattern as the favorite action, keyed on
                                    // isSelectedVideoInMyList and sending the user's UID, or an
                                    // empty one when there is no user info.
                                    if (isSelectedVideoInMyList) {
                                        mResult = Calls.delFromList(mSelectedVideo.getId(), (gigyaUser != null) ? gigyaUser.getUID() : "");
                                    } else {
                                        mResult = Calls.addItemToList(mSelectedVideo.getId(), (gigyaUser != null) ? gigyaUser.getUID() : "");
                                    }
                                    if (mResult) {
                                        new Handler(Looper.getMainLooper()).post(this::configureInitialItem);
                                    } else {
                                        mContext.showProgressDialog(false);
                                    }
                                } catch (Exception ignored) {
                                }
                            });
                            executor.shutdown();
                        }

                    } else {
                        // Any other id is a season action. The season whose parsed id equals the
                        // action id is passed on, with a flag set when it is not the first season;
                        // for seasons "100" and "200", clicking action 200 sends season 200 with
                        // the flag true.
                        intent = new Intent(mContext, ProgramaItemsActivity.class);
                        intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_mode", 1);
                        intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_program", mProgram);
                        if (mSeasons != null) {
                            Item seasonSelected = null;
                            for (Item mSeason : mSeasons) {
                                // The loop does not stop at the first hit, so when ids repeat the
                                // last matching season is used.
                                if (mSeason.getId() != null && Long.parseLong(mSeason.getId()) == action.getId()) {
                                    seasonSelected = mSeason;
                                }
                            }
                            if (seasonSelected != null) {
                                intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_season", seasonSelected);
                                intent.putExtra("com.sytenex.androidtv.key_programa_items_season_change", !seasonSelected.equals(mSeasons.get(0)));
                            }
                        }
                    }
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }

                } catch (Exception ignored) {
                }

            });
            // Presenters are chosen by row class: the overview row, and the ListRows used for
            // clips and related items.
            mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
            mPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
            setAdapter(mAdapter);
            // Hiding the dialog here ends the progress shown by configureInitialItem, whether it
            // ran first or after a toggle.
            mContext.showProgressDialog(false);
            getClipsAndRelateds();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the overview row and its actions, adds the row to mAdapter, and starts the poster
     * load; on success or failure the load callback goes on to setupDetailsOverviewRowPresenter.
     */
    private void setupDetailsOverviewRow() {
        try {
            // The video goes into the row content only for an exact, case-sensitive "video"
            // content type.
            final ProgramaFragmentOverviewRowObj detailRowContent = new ProgramaFragmentOverviewRowObj(mProgram, "video".equals(this.initialItemContentType) ? mSelectedVideo : null);
            final DetailsOverviewRow row = new DetailsOverviewRow(detailRowContent);
            int width = ImageUtils.convertDpToPixel(mContext, THUMB_WIDTH);
            int height = ImageUtils.convertDpToPixel(mContext, THUMB_HEIGHT);
            try {
                String thumbImgUrl = null;
                if (mProgram != null && mProgram.getProgramType() != null) {
                    // Documentary-type programs with a selected video show the video's vertical
                    // image; all others show the program poster. The type check is a
                    // case-insensitive substring match.
                    if (mProgram.getProgramType().toLowerCase().contains("Documental".toLowerCase()) && mSelectedVideo != null) {
                        thumbImgUrl = ResizerUtils.getUrlResizer(String.format("https://img.media.example/v/%s/vertical", mSelectedVideo.getId()), width, height);
                    } else {
                        if (mProgram != null) {
                            thumbImgUrl = ResizerUtils.getUrlResizer(String.format("https://img.media.example/p/%s?imgProgApi=imgPoster", mProgram.getId()), width, height);
                        }
                    }
                } else if (mProgram != null) {
                    thumbImgUrl = ResizerUtils.getUrlResizer(String.format("https://img.media.example/p/%s?imgProgApi=imgPoster", mProgram.getId()), width, height);
                }
                // The target is sized to the poster in pixels; each callback path below ends in
                // setupDetailsOverviewRowPresenter.
                RTVEPlayGlide.with(mContext).load(thumbImgUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(new CustomTarget<Drawable>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        try {
                            row.setImageDrawable(resource);
                        } catch (Exception ignored) {
                        }
                        setupDetailsOverviewRowPresenter();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        try {
                            // On failure a local black drawable is used so the row still has an
                            // image.
                            row.setImageDrawable((mContext.getDrawable(R.drawable.black_color_opacity_80)));
                        } catch (Exception ignored) {
                        }
                        setupDetailsOverviewRowPresenter();

                    }
                });

            } catch (Exception ignored) {
            }

            // Action order: keep watching or watch now, then the favorite and video-list toggles
            // when logged in, then one action per season or a single episodes action.
            final ArrayObjectAdapter adapter = new ArrayObjectAdapter();
            // Keep watching replaces watch now when a resume record exists.
            if (mSeguirViendoVideo != null) {
                adapter.add(new Action(KEEP_WATCHING_ACTION_ID, getString(R.string.keep_watching), null, ContextCompat.getDrawable(mContext, R.drawable.round_play_arrow_white_36)));
            } else {
                if (mSelectedVideo != null) { //Si se ha seleccionado algún video válido mostramos botón watch now
                    adapter.add(new Action(WATCH_NOW_ACTION_ID, getString(R.string.watch_now), null, ContextCompat.getDrawable(mContext, R.drawable.round_play_arrow_white_36)));
                }
            }
            if (GigyaUtils.isLogin()) {
                Action favoriteAction = new Action(FAVORITE_ACTION_ID, programIsFavorite ? getString(R.string.remove_program_from_my_list) : getString(R.string.add_program_to_my_list), null, programIsFavorite ? ContextCompat.getDrawable(mContext, R.drawable.round_favorite_white_36) : ContextCompat.getDrawable(mContext, R.drawable.round_favorite_border_white_36));
                adapter.add(favoriteAction);
                // The video-list toggle is offered only for a video entry.
                if (this.initialItemContentType != null && this.initialItemContentType.equalsIgnoreCase("video")) {
                    Action addVideoToMyListAction = new Action(VIDEO_IN_MY_LIST_ACTION_ID, isSelectedVideoInMyList ? getString(R.string.remove_video_to_my_list) : getString(R.string.add_video_to_my_list), null, isSelectedVideoInMyList ? ContextCompat.getDrawable(mContext, R.drawable.outline_delete_white_36) : ContextCompat.getDrawable(mContext, R.drawable.outline_add_white_36));
                    adapter.add(addVideoToMyListAction);
                }
            }
            if (mSeasons != null && !mSeasons.isEmpty()) {
                for (Item season : mSeasons) {
                    // Seasons without an id get no action; the parsed id becomes the action id
                    // that the click handler matches.
                    if (season.getId() != null) {
                        adapter.add(new Action(Long.parseLong(season.getId()), season.getLongTitle() != null ? season.getLongTitle() : ""));
                    }
                }
            } else {
                adapter.add(new Action(EPISODES_ACTION_ID, getString(R.string.episodes), null, ContextCompat.getDrawable(mContext, R.drawable.round_list_alt_white_36)));
            }
            row.setActionsAdapter(adapter);

            // The row is added here, but the adapter is bound to the fragment only later, in
            // setupDetailsOverviewRowPresenter.
            mAdapter.add(row);

            // Starts the player once for the selected video when the intent asked for autoplay.
            if (mSelectedVideo != null && this.autoPlay) {
                this.autoPlay = false;
                PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, mSelectedVideo.getId());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches both extra rows one after the other on a single worker thread and posts each row to
     * the main thread, so the clips row, when present, is added before the related row.
     */
    private void getClipsAndRelateds() {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // Clips are fetched only when the program allows fragments: four fragment types,
                // newest emission first, page 1.
                if (mProgram != null && mProgram.isShowFragments()) {
                    Api api = Calls.getProgramVideos(mProgram.getId(), Constants.MULTIMEDIA_TYPE_FRAGMENT, Constants.MULTIMEDIA_TYPE_FRAGMENT2, Constants.MULTIMEDIA_TYPE_FRAGMENT3, Constants.MULTIMEDIA_TYPE_FRAGMENT4, Constants.MULTIMEDIA_DATE_EMISSION_DESC, 1);
                    if (api != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new ProgramaClipsPresenter(mContext));
                                for (Item item : api.getPage().getItems()) {
                                    listRowAdapter.add(item);
                                }
                                HeaderItem header = new HeaderItem(CLIPS_HEADER_ITEM_ID, mContext.getString(R.string.clips));
                                mAdapter.add(new ListRow(header, listRowAdapter));
                            } catch (Exception ignored) {
                            }
                        });
                    }
                }
                // Related items are shown only to users without an active subscription, including
                // users who are not logged in.
                if (!(GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription())) {
                    Api api = null;
                    if (mProgram != null) {
                        if (mProgram.getProgramType() != null && mProgram.getProgramType().toLowerCase().contains("Documental".toLowerCase())) {
                            // Documentary types use the initial item id, which may be a video id;
                            // other types use the program id.
                            api = Calls.getDocumentalRelateds(mContext, initialItemId);
                        } else {
                            api = Calls.getProgramRelateds(mContext, mProgram.getId());
                        }
                    }
                    if (api != null) {
                        Api finalApi = api;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new ProgramaRelatedPresenter(mContext));
                                for (Item item : finalApi.getPage().getItems()) {
                                    // Items with no main topic, or whose topic contains the radio
                                    // constant, are dropped; the row is added even when no items
                                    // remain.
                                    if (item.getMainTopic() != null && !item.getMainTopic().contains(Constants.RADIO_MAIN_TOPIC)) {
                                        listRowAdapter.add(item);
                                    }
                                }
                                HeaderItem header = new HeaderItem(RELATEDS_HEADER_ITEM_ID, mContext.getString(R.string.recommended_masc));
                                mAdapter.add(new ListRow(header, listRowAdapter));
                            } catch (Exception ignored) {
                            }
                        });
                    }
                }
            });
            executor.shutdown();
        } catch (Exception ignored) {
        }

    }

    /**
     * Search orb click: opens the search screen scoped to the program, and does nothing before the
     * program has loaded.
     */
    @Override
    public void onClick(View view) {
        if (mProgram != null) {
            Intent intentSearchProgramaActivity = new Intent(mContext, ProgramaSearchActivity.class);
            intentSearchProgramaActivity.putExtra("com.sytenex.androidtv.programa_search_extra_program", mProgram);
            startActivity(intentSearchProgramaActivity);
        }
    }

    /**
     * Posted to the main looper so executor threads can call it; it shows a long toast and
     * finishes the hosting activity.
     */
    private void showErrorGetInfo() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Toast.makeText(mContext, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
                mContext.finish();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Handles clicks in the clips and related rows: video items start the player with the current
     * program as context, and any other item opens a details screen for its id and type.
     */
    final class ItemListClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                if (item instanceof Item) {
                    Item selectedItem = ((Item) item);
                    if (selectedItem.getContentType() != null && "video".equals(selectedItem.getContentType())) {
                        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(mContext, mProgram, null, null, null, selectedItem);
                    } else {
                        DetailLauncherUtils.goProgramaActivity(mContext, selectedItem.getId(), selectedItem.getContentType(), selectedItem.getSubType(), false);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The first resume only sets the flag; each later resume while logged in reloads history,
     * favorite and list state from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (doOnresume && GigyaUtils.isLogin() && initialItemId != null) {
            configureInitialItem();
        }
        doOnresume = true;
    }
}
