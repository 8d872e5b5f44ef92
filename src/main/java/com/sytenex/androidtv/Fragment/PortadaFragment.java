/*
 * Builds the home browse screen with Leanback and sends each click to the matching screen or
 * player. The screen has a filtered menu row first, then content rows built one at a time from a
 * queue of Portada entries. configureRowsAdapter resets the queue and the row adapter and adds the
 * menu row right away. It then fills the queue from a fetched page (getPortada) or from the
 * structure's own list. setupPortada fetches data for the queue head on a single-thread executor
 * and posts to the main thread, where the row is appended, the head removed and the next step
 * started, so rows keep queue order. refreshAll and onDestroy replace the queue list, and any
 * posted step still holding the old list returns without touching the adapter.
 */
package com.sytenex.androidtv.Fragment;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sytenex.androidtv.Activity.AZSelectorActivity;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.CollectionActivity;
import com.sytenex.androidtv.Activity.DirectosActivity;
import com.sytenex.androidtv.Activity.GuiaTVActivity;
import com.sytenex.androidtv.Activity.InfoActivity;
import com.sytenex.androidtv.Activity.LoginActivity;
import com.sytenex.androidtv.Activity.ParentalControlActivity;
import com.sytenex.androidtv.Activity.SearchActivity;
import com.sytenex.androidtv.Activity.SeguirViendoActivity;
import com.sytenex.androidtv.Activity.SubMenuActivity;
import com.sytenex.androidtv.Activity.SubPortadaActivity;
import com.sytenex.androidtv.Activity.UserContentsActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.NowNext;
import com.sytenex.androidtv.ApiObject.Estructura.CustomPortada;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.Channels.FeatureChannelJobService;
import com.sytenex.androidtv.Channels.WatchNextJobService;
import com.sytenex.androidtv.CustomObject.MenuItemUser;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItem;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItemDirecto;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.Portada.ColeccionApaisadoDirectoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionApaisadoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionDestacadoDirectoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionDestacadoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionPosterDirectoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionPosterRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionSuperDestacadoDirectoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionSuperDestacadoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionSuperDirectoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.ColeccionSuperRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.DirectoRadioBubblePresenter;
import com.sytenex.androidtv.Presenter.Portada.DirectoRadioBubblePresenterObj;
import com.sytenex.androidtv.Presenter.Portada.DirectosRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.LinksPresenter;
import com.sytenex.androidtv.Presenter.Portada.MenuItemPresenter;
import com.sytenex.androidtv.Presenter.Portada.ProgramaRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.RecomendacionesRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.SeguirViendoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.VideoPosterRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.VideosRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Singleton.AdobeMobileSingleton;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.MenuUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements View.OnClickListener so it can register itself as the search orb's listener. Every
 * change to mRowsAdapter is made on the main thread: directly from lifecycle code and refreshAll,
 * or from steps posted through a main-looper Handler. Network calls run on single-thread
 * executors, either short-lived ones or the shared mPortadaExecutor.
 */
public class PortadaFragment extends BrowseSupportFragment implements View.OnClickListener {
    /**
     * Tipo values that setupPortada's switch compares with Portada.getTipo(). Each one selects a
     * fetch strategy and a presenter for the row. A tipo not listed here falls into the default
     * branch and is skipped without adding a row.
     */
    private static final String TIPO_LINKS = "links";
    /**
     * This tipo is not only read from the structure. setupPortada also forces it onto any entry
     * whose content URL contains the radio live-channels path, whatever tipo that entry arrived
     * with.
     */
    private static final String TIPO_DIRECTOS_RADIO = "directosRadio";
    private static final String TIPO_DIRECTOS_STRING = "directosTV";
    private static final String TIPO_SEGUIR_VIENDO_STRING = "seguirviendo";
    private static final String TIPO_RECOMENDACIONES_STRING = "recomendaciones";
    private static final String TIPO_PROGRAMAS_STRING = "programas";
    private static final String TIPO_VIDEOS_STRING = "videos";
    private static final String TIPO_COLECCION_SUPER_DESTACADO_STRING = "ColeccionSuperDestacado";
    private static final String TIPO_COLECCION_SUPER_STRING = "ColeccionSuper";
    private static final String TIPO_COLECCION_DESTACADO_STRING = "ColeccionDestacado";
    /**
     * Handled by the same switch branch as TIPO_DIRECTOS_STRING, so both tipos build identical
     * live rows, including the first-row split.
     */
    private static final String TIPO_DIRECTOS_16_STRING = "directosTV16";
    private static final String TIPO_VIDEO_POSTER_STRING = "videoPoster";
    private static final String TIPO_COLECCION_POSTER_STRING = "ColeccionPoster";
    private static final String TIPO_COLECCION_APAISADO = "ColeccionApaisado";
    /**
     * Used as an index twice. The menu row is inserted at this position of mRowsAdapter, and the
     * logged-in user entry at this position of the menu's own adapter, ahead of every configured
     * item.
     */
    private static final int MENU_POSITION = 0;

    /**
     * The hosting activity, assigned in onViewCreated and then used as the Context for presenters,
     * intents and dialogs. It must be a BaseActivity, because the cast in onViewCreated and the
     * showProgressDialog call in the click handler rely on that type.
     */
    private BaseActivity mContext;
    /**
     * False until the first onResume has run. That first resume follows onViewCreated, which has
     * just built the rows, so it only sets this flag. Every later resume rebuilds the screen
     * through refreshAll.
     */
    private boolean doOnresume = false;
    /**
     * Runs row-building steps one at a time. setupPortada reuses it while it is live and creates a
     * new one when it is null or shut down. It is shut down when the queue drains, in refreshAll
     * and in onDestroy.
     */
    private ExecutorService mPortadaExecutor;
    /**
     * Queue of entries still to be turned into rows. setupPortada reads the head on the executor,
     * and the main-thread step removes it. The list is always replaced, never cleared, because
     * each posted step compares its captured reference with this field to find out whether a newer
     * build has started.
     */
    private List<Portada> mPortadaList = new ArrayList<>();
    /**
     * Number of queue entries handled since the last reset, skipped ones included. Only the
     * live-channel branch reads it, to tell whether its row is the first content row. It starts at
     * 0 and only refreshAll resets it.
     */
    private int mPortadaIndex;
    /**
     * Row position saved by refreshAll before the adapter is replaced. It is applied when the menu
     * row is added and again when the queue drains, because at the first call the saved row may
     * not exist yet.
     */
    private int lastSelectedPosition = 0;
    /**
     * Top-level adapter holding one ListRow per screen row. configureRowsAdapter creates a new one
     * and installs it with setAdapter on every build, so older row objects are never reused.
     */
    private ArrayObjectAdapter mRowsAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything below needs an attached activity. When getActivity returns null, the fragment
        // sets no listeners, badge or rows.
        if ((mContext = (BaseActivity) getActivity()) != null) {
            // Reports this screen to the analytics singleton each time the view is created, not on
            // each resume.
            AdobeMobileSingleton.getInstance().sendScreenView(mContext, "Portada RTVE Play", null);
            // Schedules the home-screen channel jobs each time the view is created. The fixed job
            // ids in updateChannels make repeated calls replace the jobs rather than add more.
            updateChannels();
            // A plain black background attached to the activity window. Nothing in this fragment
            // draws an image behind the rows.
            final BackgroundManager backgroundManager = BackgroundManager.getInstance(mContext);
            backgroundManager.setColor(Color.BLACK);
            backgroundManager.attach(mContext.getWindow());
            // Play + logo
            setBadgeDrawable(GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription() ? ContextCompat.getDrawable(mContext, R.drawable.rtve_play_plus_logo) : ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo));
            // Runs after the default badge has been set, so inside the configured banner window
            // its logo replaces the one chosen on the line above.
            checkBannerJJOO();
            // attach click listener to the fragment
            setOnItemViewClickedListener(new ItemListClickListener());
            setSearchAffordanceColor(ContextCompat.getColor(mContext, R.color.search_orb_color));
            // The fragment itself handles the orb click, which is why it implements
            // View.OnClickListener.
            setOnSearchClickedListener(this);
            // Starts the build. The menu row is added now, and the content rows arrive later as
            // their fetches finish.
            configureRowsAdapter();
        }
    }

    /**
     * Replaces the badge with the banner logo only while the current Madrid time lies strictly
     * between the banner's start and end strings. Without a banner in the structure, the badge
     * stays as the caller set it.
     */
    private void checkBannerJJOO() {
        try {
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getBannerJJOO() != null) {
                // The pattern carries no offset, so Joda gives the parsed values the device's
                // default zone. Now is taken in the Madrid zone. isAfter and isBefore compare
                // instants, not wall-clock fields.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
                String strInicio = EstructuraManager.getEstructura().getBannerJJOO().getFechaInicio();
                String strFin = EstructuraManager.getEstructura().getBannerJJOO().getFechaFin();
                // A null or malformed string makes parse throw. The catch swallows the exception,
                // and the badge stays as the caller set it.
                DateTime fechaInicio = DateTime.parse(strInicio, formatter);
                DateTime fechaFin = DateTime.parse(strFin, formatter);
                DateTime now = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
                // Both bounds are strict: at exactly the start or end instant the standard badge
                // stays. An end that falls before the start can never match.
                if (now.isAfter(fechaInicio) && now.isBefore(fechaFin)) {
                    setBadgeDrawable(ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo_jjoo));
                }
            }
        } catch (Exception ex) {
            // Nothing to do here.
        }
    }

    /**
     * Schedules two jobs that each need only some network connection: id 1 runs
     * FeatureChannelJobService and id 2 runs WatchNextJobService. JobScheduler replaces a job when
     * a new one is scheduled with the same id. So repeated calls here, and the id 2 reschedule in
     * closeUserSession, do not pile up jobs.
     */
    private void updateChannels() {
        try {
            // getActivity is null when the fragment is detached. The exception that follows is
            // caught below, and no job is scheduled.
            JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Both jobs are scheduled only on API 26 and above. On older devices this method
            // obtains the scheduler and does nothing else.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ComponentName componentName = new ComponentName(getActivity(), FeatureChannelJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                jobScheduler.schedule(builder.build());
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ComponentName componentName = new ComponentName(getActivity(), WatchNextJobService.class);
                // Job id 2 is shared with closeUserSession, which reschedules the same watch-next
                // job after logout.
                JobInfo.Builder builder = new JobInfo.Builder(2, componentName);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                jobScheduler.schedule(builder.build());
            }
        } catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Starts a build from scratch, and the order matters. A fresh list detaches any pending
     * main-thread step of an earlier build. The new adapter is installed before the menu is added
     * to it. The menu row goes in synchronously, so it sits at the top before any content row is
     * posted.
     */
    private void configureRowsAdapter() {
        mPortadaList = new ArrayList<>();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        // With headers disabled there is no side headers panel, so row titles come only from each
        // ListRow's HeaderItem.
        setHeadersState(HEADERS_DISABLED);
        configureMenu();
        // A page URL in the structure's sections takes priority. Only when a link in that chain is
        // null does the build fall back to the rows embedded in the structure itself.
        if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getPortada() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getPortada().getUrlContent() != null) {
            getPortada(EstructuraManager.getEstructura().getTelevision().getSecciones().getPortada().getUrlContent());
        } else {
            configurePortadaEstructura();
        }
    }

    /**
     * Builds the menu row from the structure's menu blocks, keeping each item that passes
     * checkMenuType and every visibility rule below. It then appends the parental-control entry
     * and, for a logged-in user with user info, puts a user entry first. Items keep the order of
     * their blocks and of their position within each block. Without menu blocks in the structure
     * no menu row is added at all.
     */
    private void configureMenu() {
        try {
            boolean isLogin = GigyaUtils.isLogin();
            // Country code compared with each item's pais. When no code is stored, the default
            // makes the country rule below have no effect, so no item is hidden for its country.
            String deviceLocale = PreferencesManager.getString("com.sytenex.androidtv.device_locale", "");
            // MenuItemPresenter draws every menu entry, including the synthetic parental-control
            // entry and the user entry.
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new MenuItemPresenter(mContext));
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getMenuBloques() != null) {
                for (int i = 0; i < EstructuraManager.getEstructura().getTelevision().getMenuBloques().size(); i++) {
                    if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems() != null) {
                        for (int j = 0; j < EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().size(); j++) {
                            // Items rejected by checkMenuType are dropped before any of the rules
                            // below is evaluated.
                            if (MenuUtils.checkMenuType(mContext, EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j))) {
                                // Each rule below can only clear this flag and never sets it back,
                                // so an item is shown only when no rule rejects it.
                                boolean showMenuItem = true;
                                // Platform rule: an item with no so value, or with so equal to
                                // Android, stays eligible. Any other platform hides the item, and
                                // its country check is skipped.
                                if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getSo() == null || EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getSo().equals("Android")) {
                                    // Country rule: an item that lists countries is hidden when a
                                    // device locale is known and pais does not contain it. This is
                                    // a substring test, not an equality test.
                                    if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getPais() != null && !EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getPais().equals("")) {
                                        if (!deviceLocale.equals("") && !EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getPais().contains(deviceLocale)) {
                                            showMenuItem = false;
                                        }
                                    }
                                } else {
                                    showMenuItem = false;
                                }
                                // Any title containing apps, in any letter case, is hidden
                                // regardless of the other rules.
                                if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getTitle() != null && EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getTitle().toLowerCase().contains("apps")) {
                                    showMenuItem = false;
                                }
                                // Subscription rule, applied only when the item sets the flag. A
                                // subscriber item needs a logged-in user with an active
                                // subscription. A non-subscriber item is hidden from logged-in
                                // users whose subscription is active or whose user info is
                                // missing. Example: logged in, active subscription, subscriptor
                                // false means the item is hidden. Anonymous, subscriptor false
                                // means it is shown.
                                if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).isSubscriptor() != null) {
                                    if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).isSubscriptor() && !isLogin) {
                                        showMenuItem = false;
                                    }
                                    if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).isSubscriptor() && isLogin && (GigyaUtils.getUserInfo() == null || !GigyaUtils.getUserInfo().isActiveSubscription())) {
                                        showMenuItem = false;
                                    }
                                    if (!EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).isSubscriptor() && isLogin && (GigyaUtils.getUserInfo() == null || GigyaUtils.getUserInfo().isActiveSubscription())) {
                                        showMenuItem = false;
                                    }
                                }
                                // Login rule: Si hides the item from anonymous users and No hides
                                // it from logged-in users. Any other value leaves visibility
                                // unchanged.
                                if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getMostrarlogado() != null) {
                                    if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getMostrarlogado().equals("Si") && !isLogin) {
                                        showMenuItem = false;
                                    }
                                    if (EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j).getMostrarlogado().equals("No") && isLogin) {
                                        showMenuItem = false;
                                    }
                                }
                                if (showMenuItem) {
                                    adapter.add(EstructuraManager.getEstructura().getTelevision().getMenuBloques().get(i).getMenuItems().get(j));
                                }
                            }
                        }
                    }
                }
                // Add parental control to menu.
                MenuItem parentalControlMenuItem = new MenuItem();
                // Appended after all configured items, whatever the structure holds. Its title is
                // upper-cased with the root locale, so the result does not depend on the device
                // language.
                parentalControlMenuItem.setTitle(getString(R.string.parental_control).toUpperCase(Locale.ROOT));
                // This tipo must stay spelled exactly like the matching case in
                // ItemListClickListener, or clicking the entry will do nothing.
                parentalControlMenuItem.setTipo("control_parenntal");
                adapter.add(parentalControlMenuItem);
                // Login is checked again here rather than reusing isLogin. A logged-in user whose
                // user info is null gets no user entry.
                if (GigyaUtils.isLogin()) {
                    GigyaUser userInfo = GigyaUtils.getUserInfo();
                    if (userInfo != null) {
                        // Inserted at the front, before every configured item. A null or empty
                        // nickname falls back to the without_username string.
                        adapter.add(MENU_POSITION, new MenuItemUser(userInfo.getNickname() != null && !userInfo.getNickname().isEmpty() ? userInfo.getNickname() : getString(R.string.without_username), userInfo.getPhotoUrl()));
                    }
                }
                // By this point the adapter holds at least the parental-control entry, so the size
                // test passes whenever menu blocks exist.
                if (mRowsAdapter != null && adapter.size() != 0) {
                    // Inserted at MENU_POSITION rather than appended, so the menu stays the first
                    // row of the screen.
                    mRowsAdapter.add(MENU_POSITION, new ListRow(adapter));
                    // First of two selection restores. Content rows are still being fetched, so
                    // the saved position is applied again when the queue drains.
                    setSelectedPosition(lastSelectedPosition, false);
                }
            }
        } catch (Exception e) {
            // A failure while filtering leaves this build without a menu row. The content rows are
            // built independently and are not affected.
            e.printStackTrace();
        }
    }

    /**
     * Fetches the page of rows from url on a one-off single-thread executor, then queues the rows
     * and starts setupPortada on the main thread. A null url does nothing, which leaves only the
     * menu row on screen.
     */
    private void getPortada(String url) {
        if (url != null) {
            // Captures this build's queue. The main-thread step compares it with the field to
            // detect a rebuild that happened while the fetch was running.
            List<Portada> list = mPortadaList;
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                CustomPortada customPortada;
                // Check if user is login && have subscription
                if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                    // Subscribers get a subs=true query parameter. HttpUrl adds it after a
                    // question mark when the URL has no query, and after an ampersand when it
                    // already has one.
                    HttpUrl httpUrl = HttpUrl.parse(url);
                    httpUrl = httpUrl.newBuilder().addQueryParameter("subs", "true").build();
                    customPortada = Calls.getPortada(httpUrl.toString());
                } else {
                    customPortada = Calls.getPortada(url);
                }
                // The adapter may only be changed on the main thread, so the result is handed over
                // through a main-looper Handler.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // A refresh since this fetch has its own list and fetch.
                    if (customPortada != null && list == mPortadaList) {
                        try {
                            // The rows are appended to the current queue, which is empty on a
                            // fresh build. setupPortada then consumes them from the head. If the
                            // fetch returns no rows, setupPortada just restores the selection.
                            mPortadaList.addAll(customPortada.getRows());
                            setupPortada();
                        } catch (Exception ignored) {

                        }
                    }
                });
            });
            // shutdown lets the task already submitted run to completion and then releases the
            // thread. The executor accepts no further work.
            executorService.shutdown();
        }
    }

    /**
     * Fallback that queues the rows embedded in the structure, without any fetch, and starts the
     * sequential build. A missing list leaves only the menu row.
     */
    private void configurePortadaEstructura() {
        try {
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getPortada() != null) {
                mPortadaList.addAll(EstructuraManager.getEstructura().getTelevision().getPortada());
                setupPortada();
            }
        } catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Builds the row for the head of mPortadaList, and the step it posts calls this method again
     * for the next head, so rows are added one by one in queue order. Network work for a row runs
     * on mPortadaExecutor. Adding the row, removing the head and incrementing mPortadaIndex happen
     * on the main thread. Each branch finishes this cycle even when its fetch returned nothing, so
     * a failed or empty row does not stall the queue.
     */
    private void setupPortada() {
        try {
            // Reuses a live executor and replaces a null or shut-down one. This is what lets a
            // build resume after refreshAll, or after the previous queue has drained.
            mPortadaExecutor = mPortadaExecutor == null ? Executors.newSingleThreadExecutor() : !mPortadaExecutor.isShutdown() ? mPortadaExecutor : Executors.newSingleThreadExecutor();
            // The list this build works on. refreshAll replaces it, and a main-thread step of the
            // build before it then does nothing.
            List<Portada> list = mPortadaList;
            // Each call submits one task, and the next call comes from that task's posted step.
            // Within one build, only one row is in flight at a time.
            mPortadaExecutor.execute(() -> {
                try {
                    if (!mPortadaList.isEmpty()) {
                        // The head is read here, not removed. Removal waits for the main-thread
                        // step, so the entry stays queued until its row has been added.
                        Portada portada = mPortadaList.get(0);
                        String url = mPortadaList.get(0).getUrlContent();
                        // An entry that points at the radio live-channels JSON is treated as a
                        // radio row whatever its configured tipo. setTipo writes onto the queued
                        // object itself.
                        if (url != null && url.contains("/29/directos.json")) {
                            portada.setTipo(TIPO_DIRECTOS_RADIO);
                        }
                        switch (portada.getTipo()) {
                            case TIPO_LINKS:
                                // Links need no fetch, but the row is still added through the main
                                // looper, like every other branch.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (portada.getLinks() != null) {
                                            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new LinksPresenter(mContext));
                                            for (int i = 0; i < portada.getLinks().size(); i++) {
                                                // Each link is given its 0-based index within the
                                                // row before the row is built, so link i gets
                                                // position i.
                                                portada.getLinks().get(i).setPortadaLinksPosition(i);
                                            }
                                            adapter.addAll(0, portada.getLinks());
                                            mRowsAdapter.add(new ListRow(new HeaderItem(""), adapter));
                                        }
                                        // Completes the cycle shared by every branch: drop the
                                        // handled head, count it, and start on the next one. An
                                        // exception thrown before these lines is swallowed by the
                                        // catch below, which ends the build at this row.
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Live TV rows: the channel list is fetched and filtered on the
                            // executor, then placed on the main thread.
                            case TIPO_DIRECTOS_STRING:
                            case TIPO_DIRECTOS_16_STRING:
                                Api apiRef = Calls.getApi(portada.getUrlContent());
                                // The same Madrid time feeds both the three-day filter and the
                                // presenters, so the row is drawn against the moment it was
                                // filtered.
                                DateTime madridDateTime = Calls.getMadridDateTime();
                                ArrayList<Item> items = new ArrayList<>();
                                if (apiRef != null) {
                                    // Upper bound of the window. There is no lower bound, so
                                    // entries that have already started are kept.
                                    DateTime madridDateTimePlus3 = madridDateTime.plusDays(3);
                                    for (Item item : apiRef.getPage().getItems()) {
                                        try {
                                            if (item.getInicio() != null) {
                                                // inicio is read as day-month-year with seconds, in
                                                // the Madrid zone. Example: with the Madrid time at
                                                // T, an entry starting at T plus 71 hours is kept.
                                                // An entry starting at exactly T plus 72 hours is
                                                // dropped, because isBefore is strict.
                                                DateTime startDate = new DateTime(DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid")).parseDateTime(item.getInicio()));
                                                if (startDate.isBefore(madridDateTimePlus3)) {
                                                    items.add(item);
                                                }
                                            } else {
                                                // Entries without a start time always pass the
                                                // filter.
                                                items.add(item);
                                            }
                                        } catch (Exception e) {
                                            // An entry whose start time cannot be parsed also
                                            // passes.
                                            items.add(item);
                                        }
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        // A failed fetch adds no row, but the cycle below still
                                        // runs, so the next row is built.
                                        if (apiRef != null) {
                                            // Copy of the filtered list, so removing the first
                                            // entry for the split leaves items untouched.
                                            ArrayList<Item> directos = (ArrayList<Item>) items.clone();
                                            // Only when the live row is the first content row of
                                            // the page and has entries is its first entry split
                                            // into its own headed row, with the rest in a
                                            // headerless row below. Otherwise all entries share
                                            // one headed row.
                                            // refreshAll resets mPortadaIndex so this split
                                            // happens again after a reload.
                                            if (mPortadaIndex == 0 && !directos.isEmpty()) {
                                                // The boolean passed to the presenter differs
                                                // between the single-entry row and the row below it,
                                                // so the two rows can draw their tiles differently.
                                                ArrayObjectAdapter adapterLive = new ArrayObjectAdapter(new DirectosRowPresenter(mContext, madridDateTime, true));
                                                adapterLive.add(0, directos.get(0));
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterLive));
                                                directos.remove(0);
                                                ArrayObjectAdapter adapter = new ArrayObjectAdapter(new DirectosRowPresenter(mContext, madridDateTime, false));
                                                adapter.addAll(0, directos);
                                                // No HeaderItem, so this row appears under the
                                                // headed one as its continuation.
                                                mRowsAdapter.add(new ListRow(adapter));
                                            } else {
                                                ArrayObjectAdapter adapter = new ArrayObjectAdapter(new DirectosRowPresenter(mContext, madridDateTime, false));
                                                adapter.addAll(0, directos);
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapter));
                                            }
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // The continue-watching row is built only for a logged-in user.
                            case TIPO_SEGUIR_VIENDO_STRING:
                                // Check if user is login.
                                if (GigyaUtils.isLogin()) {
                                    // The history fetch runs on the executor thread. It uses the
                                    // user's session rather than the entry's content URL.
                                    Api apiHistory = Calls.getHistoric(1);
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (list != mPortadaList) return;
                                        try {
                                            if (apiHistory != null) {
                                                List<Item> historyItems = new ArrayList<>(apiHistory.getPage().getItems());
                                                // A synthetic entry with id viewMore is appended
                                                // last. The click handler recognises that id and
                                                // opens the full continue-watching screen instead of
                                                // playing.
                                                Item itemViewMore = new Item();
                                                itemViewMore.setId("viewMore");
                                                historyItems.add(itemViewMore);
                                                ArrayObjectAdapter adapter = new ArrayObjectAdapter(new SeguirViendoRowPresenter(mContext));
                                                adapter.addAll(0, historyItems);
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapter));
                                            }
                                            mPortadaList.remove(0);
                                            mPortadaIndex += 1;
                                            setupPortada();
                                        } catch (Exception ignored) {

                                        }
                                    });
                                } else {
                                    // Anonymous users skip the row. This path advances the queue
                                    // directly on the executor thread, with no main-thread post
                                    // and no generation check, since it adds no row.
                                    mPortadaList.remove(0);
                                    mPortadaIndex += 1;
                                    setupPortada();
                                }
                                break;
                            // Recommendations, programmes, videos and poster videos follow one
                            // pattern. The URL is fetched on the executor. On the main thread, the
                            // page's items are copied into a new list and added as a headed row
                            // with that branch's own presenter.
                            case TIPO_RECOMENDACIONES_STRING:
                                Api ref = Calls.getApi(portada.getUrlContent());
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (ref != null) {
                                            List<Item> recomendadas = new ArrayList<>(ref.getPage().getItems());
                                            // This presenter also receives the Portada entry, and
                                            // its clicks always open a programme detail passing
                                            // the item's subtype.
                                            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new RecomendacionesRowPresenter(mContext, portada));
                                            adapter.addAll(0, recomendadas);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapter));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            case TIPO_PROGRAMAS_STRING:
                                // Same pattern, drawn with ProgramaRowPresenter. Clicks on these
                                // tiles open a programme detail with no subtype.
                                Api apiCatalog = Calls.getApi(portada.getUrlContent());
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiCatalog != null) {
                                            List<Item> programas = new ArrayList<>(apiCatalog.getPage().getItems());
                                            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new ProgramaRowPresenter(mContext, portada));
                                            adapter.addAll(0, programas);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapter));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            case TIPO_VIDEOS_STRING:
                                // Same pattern. Tiles drawn by VideosRowPresenter share the
                                // continue-watching click handling, which asks whether to play or
                                // delete.
                                Api apiLastes = Calls.getApi(portada.getUrlContent());
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiLastes != null) {
                                            List<Item> videos = new ArrayList<>(apiLastes.getPage().getItems());
                                            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new VideosRowPresenter(mContext));
                                            adapter.addAll(0, videos);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapter));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            case TIPO_VIDEO_POSTER_STRING:
                                // Same pattern. Clicks on these tiles open the detail screen using
                                // the item's own id, type and subtype.
                                Api apiTvShows = Calls.getApi(portada.getUrlContent());
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiTvShows != null) {
                                            List<Item> tvShows = new ArrayList<>(apiTvShows.getPage().getItems());
                                            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new VideoPosterRowPresenter(mContext, portada));
                                            adapter.addAll(0, tvShows);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapter));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Super-featured row: exactly one tile, taken from the first page
                            // item.
                            case TIPO_COLECCION_SUPER_DESTACADO_STRING:
                                Api apiSuperFeatured = Calls.getApi(portada.getUrlContent());
                                DateTime madridDateTimeSuperFeatured = Calls.getMadridDateTime();
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiSuperFeatured != null) {
                                            Item itemSuperFeatured = null;
                                            // The page item's itemDestacado is preferred, and the
                                            // first collection item is the fallback. With neither,
                                            // no row is added, but the queue still advances.
                                            if (apiSuperFeatured.getPage().getItems().get(0).getItemDestacado() != null) {
                                                itemSuperFeatured = apiSuperFeatured.getPage().getItems().get(0).getItemDestacado();
                                            } else if (apiSuperFeatured.getPage().getItems().get(0).getCollectionItems() != null && !apiSuperFeatured.getPage().getItems().get(0).getCollectionItems().isEmpty()) {
                                                itemSuperFeatured = apiSuperFeatured.getPage().getItems().get(0).getCollectionItems().get(0);
                                            }
                                            if (itemSuperFeatured != null) {
                                                // The selector picks a presenter from the wrapper's
                                                // class, so the same row type can show either a live
                                                // tile or a regular one.
                                                ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                                                ColeccionSuperDestacadoRowPresenter coleccionSuperDestacadoPresenter = new ColeccionSuperDestacadoRowPresenter(mContext);
                                                ColeccionSuperDestacadoDirectoRowPresenter coleccionSuperDestacadoDirectoPresenter = new ColeccionSuperDestacadoDirectoRowPresenter(mContext, madridDateTimeSuperFeatured);
                                                presenterSelector.addClassPresenter(PortadaColeccionItem.class, coleccionSuperDestacadoPresenter);
                                                presenterSelector.addClassPresenter(PortadaColeccionItemDirecto.class, coleccionSuperDestacadoDirectoPresenter);
                                                ArrayObjectAdapter adapterSuperFeatured = new ArrayObjectAdapter(presenterSelector);
                                                // A directo content type is wrapped as
                                                // PortadaColeccionItemDirecto, which the selector
                                                // sends to the live presenter. Any other content
                                                // type gets the regular presenter.
                                                if (itemSuperFeatured.getContentType().equals("directo")) {
                                                    adapterSuperFeatured.add(new PortadaColeccionItemDirecto(itemSuperFeatured));
                                                } else {
                                                    adapterSuperFeatured.add(new PortadaColeccionItem(itemSuperFeatured));
                                                }
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterSuperFeatured));
                                            }
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Collection rows (super, featured, poster, landscape) share one
                            // shape. On the executor, the first page item's itemDestacado and then
                            // its collection items are sorted into live and non-live lists by
                            // content type. On the main thread, a row is added if either list is
                            // non-empty.
                            case TIPO_COLECCION_SUPER_STRING:
                                Api apiSuper = Calls.getApi(portada.getUrlContent());
                                DateTime mDateTimeSuper = Calls.getMadridDateTime();
                                List<PortadaColeccionItem> itemsDestacado = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> itemsDirecto = new ArrayList<>();
                                if (apiSuper != null) {
                                    // The featured item is added before the collection items, so
                                    // it leads its group in the final row.
                                    if (apiSuper.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiSuper.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            itemsDirecto.add(new PortadaColeccionItemDirecto(apiSuper.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            itemsDestacado.add(new PortadaColeccionItem(apiSuper.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }
                                    if (apiSuper.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiSuper.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                itemsDirecto.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                itemsDestacado.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        // When both lists are empty the row is omitted, but the
                                        // head is still consumed.
                                        if (!itemsDestacado.isEmpty() || !itemsDirecto.isEmpty()) {
                                            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                                            ColeccionSuperRowPresenter coleccionSuperPresenter = new ColeccionSuperRowPresenter(mContext, portada);
                                            ColeccionSuperDirectoRowPresenter coleccionSuperDirectoPresenter = new ColeccionSuperDirectoRowPresenter(mContext, mDateTimeSuper, portada);
                                            presenterSelector.addClassPresenter(PortadaColeccionItem.class, coleccionSuperPresenter);
                                            presenterSelector.addClassPresenter(PortadaColeccionItemDirecto.class, coleccionSuperDirectoPresenter);
                                            ArrayObjectAdapter adapterSuper = new ArrayObjectAdapter(presenterSelector);
                                            // Both inserts go to index 0, so the live block ends
                                            // up in front. Example: non-live [A, B] and live [L1,
                                            // L2] give the row [L1, L2, A, B].
                                            adapterSuper.addAll(0, itemsDestacado);
                                            adapterSuper.addAll(0, itemsDirecto);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterSuper));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Same shape as the super collection, drawn with the featured
                            // presenters.
                            case TIPO_COLECCION_DESTACADO_STRING:
                                Api apiFeatured = Calls.getApi(portada.getUrlContent());
                                DateTime mDateTimeFeatured = Calls.getMadridDateTime();
                                List<PortadaColeccionItem> featuredDestacado = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> featuredDirecto = new ArrayList<>();
                                if (apiFeatured != null) {
                                    if (apiFeatured.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiFeatured.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            featuredDirecto.add(new PortadaColeccionItemDirecto(apiFeatured.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            featuredDestacado.add(new PortadaColeccionItem(apiFeatured.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }
                                    if (apiFeatured.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiFeatured.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                featuredDirecto.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                featuredDestacado.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (!featuredDestacado.isEmpty() || !featuredDirecto.isEmpty()) {
                                            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                                            ColeccionDestacadoRowPresenter coleccionDestacadoPresenter = new ColeccionDestacadoRowPresenter(mContext, portada);
                                            ColeccionDestacadoDirectoRowPresenter coleccionDestacadoDirectoPresenter = new ColeccionDestacadoDirectoRowPresenter(mContext, mDateTimeFeatured, portada);
                                            presenterSelector.addClassPresenter(PortadaColeccionItem.class, coleccionDestacadoPresenter);
                                            presenterSelector.addClassPresenter(PortadaColeccionItemDirecto.class, coleccionDestacadoDirectoPresenter);
                                            ArrayObjectAdapter adapterFeatured = new ArrayObjectAdapter(presenterSelector);
                                            // Same ordering as the super collection: live tiles
                                            // first, then the rest.
                                            adapterFeatured.addAll(0, featuredDestacado);
                                            adapterFeatured.addAll(0, featuredDirecto);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterFeatured));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Same shape, drawn with the poster presenters. Only the regular
                            // poster presenter takes the extra boolean.
                            case TIPO_COLECCION_POSTER_STRING:
                                Api apiPoster = Calls.getApi(portada.getUrlContent());
                                DateTime mDateTimePoster = Calls.getMadridDateTime();
                                List<PortadaColeccionItem> posterDestacado = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> posterDirecto = new ArrayList<>();
                                if (apiPoster != null) {
                                    if (apiPoster.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiPoster.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            posterDirecto.add(new PortadaColeccionItemDirecto(apiPoster.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            posterDestacado.add(new PortadaColeccionItem(apiPoster.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }
                                    if (apiPoster.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiPoster.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                posterDirecto.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                posterDestacado.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (!posterDestacado.isEmpty() || !posterDirecto.isEmpty()) {
                                            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                                            ColeccionPosterRowPresenter coleccionPosterPresenter = new ColeccionPosterRowPresenter(mContext, portada, true);
                                            ColeccionPosterDirectoRowPresenter coleccionPosterDirectoPresenter = new ColeccionPosterDirectoRowPresenter(mContext, mDateTimePoster, portada);
                                            presenterSelector.addClassPresenter(PortadaColeccionItem.class, coleccionPosterPresenter);
                                            presenterSelector.addClassPresenter(PortadaColeccionItemDirecto.class, coleccionPosterDirectoPresenter);
                                            ArrayObjectAdapter adapterPoster = new ArrayObjectAdapter(presenterSelector);
                                            adapterPoster.addAll(0, posterDestacado);
                                            adapterPoster.addAll(0, posterDirecto);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterPoster));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Same shape, drawn with the landscape presenters, which receive no
                            // Portada entry.
                            case TIPO_COLECCION_APAISADO:
                                Api apiLandscape = Calls.getApi(portada.getUrlContent());
                                DateTime mDateTimeLandscape = Calls.getMadridDateTime();
                                List<PortadaColeccionItem> landscapeDestacado = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> landscapeDirecto = new ArrayList<>();
                                if (apiLandscape != null) {
                                    if (apiLandscape.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiLandscape.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            landscapeDirecto.add(new PortadaColeccionItemDirecto(apiLandscape.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            landscapeDestacado.add(new PortadaColeccionItem(apiLandscape.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }
                                    if (apiLandscape.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiLandscape.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                landscapeDirecto.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                landscapeDestacado.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (!landscapeDestacado.isEmpty() || !landscapeDirecto.isEmpty()) {
                                            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                                            ColeccionApaisadoRowPresenter coleccionApaisadoPresenter = new ColeccionApaisadoRowPresenter(mContext);
                                            ColeccionApaisadoDirectoRowPresenter coleccionApaisadoDirectoPresenter = new ColeccionApaisadoDirectoRowPresenter(mContext, mDateTimeLandscape);
                                            presenterSelector.addClassPresenter(PortadaColeccionItem.class, coleccionApaisadoPresenter);
                                            presenterSelector.addClassPresenter(PortadaColeccionItemDirecto.class, coleccionApaisadoDirectoPresenter);
                                            ArrayObjectAdapter adapterLandscape = new ArrayObjectAdapter(presenterSelector);
                                            // Same ordering as the other collection rows: live
                                            // tiles first, then the rest.
                                            adapterLandscape.addAll(0, landscapeDestacado);
                                            adapterLandscape.addAll(0, landscapeDirecto);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterLandscape));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Radio row: one tile per channel that has a radio URL and a current
                            // programme.
                            case TIPO_DIRECTOS_RADIO:
                                Api apiRadioChannels = Calls.getApi(portada.getUrlContent());
                                DateTime dateTimeRadio = Calls.getMadridDateTime();
                                List<DirectoRadioBubblePresenterObj> listRadioBubbleItems = new ArrayList<>();
                                if (apiRadioChannels != null) {
                                    for (Item item : apiRadioChannels.getPage().getItems()) {
                                        if (item.getUrlRadio() != null && !item.getUrlRadio().isEmpty()) {
                                            // One now-next request per channel, made in sequence
                                            // on the executor thread. The row appears only after
                                            // every channel has been queried.
                                            NowNext nowNext = Calls.getNowNext(item.getUrlRadio());
                                            if (nowNext != null && nowNext.getEmisiones() != null && !nowNext.getEmisiones().isEmpty() && nowNext.getEmisiones().get(0).getProgramas() != null && nowNext.getEmisiones().get(0).getProgramas().getItems() != null && !nowNext.getEmisiones().get(0).getProgramas().getItems().isEmpty()) {
                                                // The first programme of the first emission becomes
                                                // the tile's programme. A channel whose response
                                                // lacks either one is left out.
                                                Item programa = nowNext.getEmisiones().get(0).getProgramas().getItems().get(0);
                                                listRadioBubbleItems.add(new DirectoRadioBubblePresenterObj(item, programa));
                                            }
                                        }
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        // With no qualifying channel, the row is omitted and the
                                        // queue advances.
                                        if (!listRadioBubbleItems.isEmpty()) {
                                            ArrayObjectAdapter adapterRadioOnNow = new ArrayObjectAdapter(new DirectoRadioBubblePresenter(mContext, dateTimeRadio));
                                            adapterRadioOnNow.addAll(0, listRadioBubbleItems);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), adapterRadioOnNow));
                                        }
                                        mPortadaList.remove(0);
                                        mPortadaIndex += 1;
                                        setupPortada();
                                    } catch (Exception ignored) {

                                    }
                                });
                                break;
                            // Unknown tipo: the entry is skipped on the executor thread, with no
                            // row and no main-thread post.
                            default:
                                mPortadaList.remove(0);
                                mPortadaIndex += 1;
                                setupPortada();
                                break;
                        }
                    } else {
                        // The queue is drained. The executor is shut down from inside its own last
                        // task, so the next setupPortada call, after a refresh, creates a new one.
                        mPortadaExecutor.shutdownNow();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // Restore the last selected row
                                setSelectedPosition(lastSelectedPosition, false);
                            } catch (Exception ignored) {

                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            });
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Rebuilds the whole screen. It runs on later resumes, after a history entry is deleted and
     * after logout. The order is: stop the running build, read the selection while the old adapter
     * is still installed, reset the row counter so the live split applies again, rebuild, then
     * redo the badge for the current login state.
     */
    private void refreshAll() {
        if (mPortadaExecutor != null) {
            // shutdownNow interrupts the fetch in progress and discards queued tasks. Steps
            // already posted to the main thread are neutralised by the new list that
            // configureRowsAdapter creates.
            mPortadaExecutor.shutdownNow();
        }
        // Must come before configureRowsAdapter, which installs a new adapter and so loses the
        // current selection.
        lastSelectedPosition = getSelectedPosition();
        mPortadaIndex = 0;
        configureRowsAdapter();
        // Login state may have changed since onViewCreated, so the badge is chosen again by the
        // same rule, and then the banner check may replace it.
        setBadgeDrawable(GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription() ? ContextCompat.getDrawable(mContext, R.drawable.rtve_play_plus_logo) : ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo));
        checkBannerJJOO();
    }

    /**
     * Logs the user out. The device-removal call and the logout run off the main thread, in that
     * order. The watch-next job is then rescheduled and the screen rebuilt on the main thread.
     */
    private void closeUserSession() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            Calls.tvDeleteDevice();
            GigyaUtils.logout();
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // Reschedule the watch next job.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Same id 2 as in updateChannels, so this replaces the existing watch-next
                        // job instead of adding another.
                        ComponentName componentName = new ComponentName(getActivity(), WatchNextJobService.class);
                        JobInfo.Builder builder = new JobInfo.Builder(2, componentName);
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        jobScheduler.schedule(builder.build());
                    }
                    // Rebuilds menu, badge and rows for the logged-out state. It sits in the same
                    // try as the scheduling, so a failure there, such as a detached fragment, also
                    // skips the refresh.
                    refreshAll();
                } catch (Exception ex) {
                    // do nothing.
                }
            });
        });
        executorService.shutdown();
    }

    @Override
    public void onClick(View view) {
        // Search orb handler registered in onViewCreated. It always opens the search screen.
        startActivity(new Intent(mContext, SearchActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onViewCreated, which has already built the rows. Later resumes,
        // such as returning from login or a detail screen, rebuild everything so login-dependent
        // menu items, badge and rows are current.
        if (doOnresume) {
            refreshAll();
        }
        doOnresume = true;
    }

    /**
     * Interrupts the running fetch and drops queued ones. A fresh list makes the steps already
     * posted to the main thread do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPortadaExecutor != null) {
            mPortadaExecutor.shutdownNow();
        }
        mPortadaList = new ArrayList<>();
    }

    /**
     * Sends each click to an action based on the item's class. Content tiles are routed by the
     * presenter that drew them, menu entries by tipo, the user entry to a logout prompt, and radio
     * tiles to audio playback. Any exception during routing is swallowed, so a failing click does
     * nothing.
     */
    final class ItemListClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                // The three content types are unwrapped to the same Item before routing.
                if (item instanceof Item || item instanceof PortadaColeccionItem || item instanceof PortadaColeccionItemDirecto) {
                    Item auxItem = null;
                    if (item instanceof Item) {
                        auxItem = (Item) item;
                    } else if (item instanceof PortadaColeccionItem) {
                        auxItem = ((PortadaColeccionItem) item).getItem();
                    } else if (item instanceof PortadaColeccionItemDirecto) {
                        auxItem = ((PortadaColeccionItemDirecto) item).getItem();
                    }
                    if (auxItem != null && row != null && row instanceof ListRow && ((ListRow) row).getAdapter() != null) {
                        // The presenter is looked up for this item. In mixed collection rows, a
                        // live wrapper and a regular wrapper resolve to different presenters and
                        // take different paths.
                        Presenter presenter = ((ListRow) row).getAdapter().getPresenter(item);
                        if (presenter != null) {
                            // The six live presenters go to the live playback branch at the end.
                            // Every other presenter opens a detail screen, a dialog or a link.
                            if (!(presenter instanceof DirectosRowPresenter) && !(presenter instanceof ColeccionDestacadoDirectoRowPresenter) && !(presenter instanceof ColeccionPosterDirectoRowPresenter) && !(presenter instanceof ColeccionSuperDirectoRowPresenter) && !(presenter instanceof ColeccionSuperDestacadoDirectoRowPresenter) && !(presenter instanceof ColeccionApaisadoDirectoRowPresenter)) {
                                if (presenter instanceof RecomendacionesRowPresenter) {
                                    // Recommendations always open as a programme and pass the
                                    // item's subtype.
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getId(), "program", auxItem.getSubType(), false);
                                } else if (presenter instanceof ColeccionPosterRowPresenter) {
                                    // Collection tiles prefer the item's last multimedia: its id,
                                    // content type and subtype. Without it, the item's own id and
                                    // type are used with a null subtype.
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getId() : auxItem.getId(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getContentType() : auxItem.getContentType(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getSubType() : null, false);
                                } else if (presenter instanceof VideosRowPresenter || presenter instanceof SeguirViendoRowPresenter) {
                                    // The synthetic entry appended at the end of the
                                    // continue-watching row.
                                    if (auxItem.getId() != null && auxItem.getId().equals("viewMore")) {
                                        Intent intent = new Intent(mContext, SeguirViendoActivity.class);
                                        mContext.startActivity(intent);
                                    } else {
                                        try {
                                            Item finalAuxItem = auxItem;
                                            // The negative button plays the item. The positive
                                            // button removes it from history. Cancelling does
                                            // neither.
                                            new MaterialAlertDialogBuilder(mContext, R.style.AskKeepWatchingDialogTheme).setTitle(R.string.keep_watching).setMessage(R.string.delete_keep_watching_or_play).setNegativeButton(R.string.play, (dialog, which) -> PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, finalAuxItem.getId()))
                                                    .setPositiveButton(R.string.delete, (dialog, which) -> {
                                                        // Deletion runs off the main thread and then
                                                        // triggers refreshAll. That rebuilds every row, so
                                                        // the continue-watching row is fetched again without
                                                        // the removed item.
                                                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                                                        executorService.execute(() -> {
                                                            Calls.deleteHistoric(finalAuxItem.getId());
                                                            Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(() -> refreshAll());
                                                        });
                                                        executorService.shutdown();
                                                    })
                                                    .setCancelable(true).show();
                                        } catch (Exception ex) {
                                            // If the dialog cannot be shown, the progress dialog
                                            // is dismissed and the item plays directly.
                                            mContext.showProgressDialog(false);
                                            PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, auxItem.getId());
                                        }
                                    }
                                } else if (presenter instanceof ColeccionSuperRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getId() : auxItem.getId(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getContentType() : auxItem.getContentType(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getSubType() : null, false);
                                } else if (presenter instanceof ColeccionSuperDestacadoRowPresenter) {
                                    // A video with last multimedia plays that multimedia straight
                                    // away. Anything else opens its detail screen, with the same
                                    // preference rules as the other collections.
                                    if (auxItem.getLastMultimedia() != null && "video".equals(auxItem.getContentType())) {
                                        PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, auxItem.getLastMultimedia().getId());
                                    } else {
                                        DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getId() : auxItem.getId(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getContentType() : auxItem.getContentType(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getSubType() : null, false);
                                    }
                                } else if (presenter instanceof VideoPosterRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getId(), auxItem.getContentType(), auxItem.getSubType(), false);
                                } else if (presenter instanceof ProgramaRowPresenter) {
                                    // Programme tiles always open as a programme, with no subtype.
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getId(), "program", null, false);
                                } else if (presenter instanceof ColeccionDestacadoRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getId() : auxItem.getId(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getContentType() : auxItem.getContentType(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getSubType() : null, false);
                                } else if (presenter instanceof ColeccionApaisadoRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getId() : auxItem.getId(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getContentType() : auxItem.getContentType(), auxItem.getLastMultimedia() != null ? auxItem.getLastMultimedia().getSubType() : null, false);
                                } else if (presenter instanceof LinksPresenter && auxItem.getTipo() != null && auxItem.getUrl() != null && mContext != null) {
                                    switch (auxItem.getTipo()) {
                                        case "collection":
                                            // Opens a collection screen, passing the link's title
                                            // and URL as extras.
                                            Intent collectionIntent = new Intent(mContext, CollectionActivity.class);
                                            collectionIntent.putExtra("com.sytenex.androidtv.key_collection_fragment_activity_title", auxItem.getTitle());
                                            collectionIntent.putExtra("com.sytenex.androidtv.key_collection_fragment_activity_url", auxItem.getUrl());
                                            mContext.startActivity(collectionIntent);
                                            break;
                                        case "portadaPlay":
                                            // Opens a sub-home screen, passing the link's title
                                            // and URL as its content URL.
                                            Intent portadaPlayIntent = new Intent(mContext, SubPortadaActivity.class);
                                            portadaPlayIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_title", auxItem.getTitle());
                                            portadaPlayIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content", auxItem.getUrl());
                                            mContext.startActivity(portadaPlayIntent);
                                            break;
                                        case "enlaceExterno":
                                            // External links go to whichever app handles
                                            // ACTION_VIEW for the URL.
                                            Intent enlaceExterno = new Intent(Intent.ACTION_VIEW);
                                            enlaceExterno.setData(Uri.parse(auxItem.getUrl()));
                                            mContext.startActivity(enlaceExterno);
                                            break;
                                        case "videoPlay":
                                        case "programaPlay":
                                        case "audioPlay":
                                            // These kinds are resolved through their URL. The page
                                            // is fetched off the main thread, and for video and
                                            // programme links the first item's detail opens on the
                                            // main thread. A failed fetch opens nothing.
                                            ExecutorService executor = Executors.newSingleThreadExecutor();
                                            Item finalAuxItem = auxItem;
                                            executor.execute(() -> {
                                                Api api = Calls.getApi(finalAuxItem.getUrl());
                                                if (api != null) {
                                                    new Handler(Looper.getMainLooper()).post(() -> {
                                                        try {
                                                            if (!finalAuxItem.getTipo().equals("audioPlay")) {
                                                                DetailLauncherUtils.goProgramaActivity(mContext, api.getPage().getItems().get(0).getId(), api.getPage().getItems().get(0).getContentType(), api.getPage().getItems().get(0).getSubType(), false);
                                                            }
                                                        } catch (Exception ignored) {
                                                            // do nothing
                                                        }
                                                    });
                                                }
                                            });
                                            executor.shutdown();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // Check if tile is live
                                if (auxItem.isLive()) {
                                    ArrayList<Item> channels = new ArrayList<>();
                                    // Collects every live plain Item in the clicked row as the
                                    // channel list. Collection rows hold wrappers, not Items, so
                                    // for them the list stays empty and null is passed. After the
                                    // live split, the first channel's row holds only that channel,
                                    // giving a one-entry list.
                                    if (row != null && row instanceof ListRow && ((ListRow) row).getAdapter() != null && ((ListRow) row).getAdapter() instanceof ArrayObjectAdapter) {
                                        ArrayObjectAdapter arrayObjectAdapter = (ArrayObjectAdapter) ((ListRow) row).getAdapter();
                                        for (int i = 0; i < arrayObjectAdapter.size(); i++) {
                                            if (arrayObjectAdapter.get(i) instanceof Item && ((Item) arrayObjectAdapter.get(i)).isLive()) {
                                                channels.add((Item) arrayObjectAdapter.get(i));
                                            }
                                        }
                                    }
                                    // Launch the live channel with the other live channels of the row
                                    PlayerLauncherUtils.launchLiveVideo(mContext, auxItem, channels.isEmpty() ? null : channels, false);
                                }
                            }
                        }
                    }
                } else if (item instanceof MenuItem) {
                    // Menu entries dispatch on tipo. A null tipo or an unlisted tipo does nothing.
                    MenuItem menuItem = (MenuItem) item;
                    if (menuItem.getTipo() != null) {
                        switch (menuItem.getTipo()) {
                            case "portada":
                            case "portada4k":
                                // portada and portada4k open a sub-home screen with title, content
                                // URL and logo, but only when a content URL exists.
                                if (menuItem.getUrlContent() != null) {
                                    Intent portadaIntent = new Intent(mContext, SubPortadaActivity.class);
                                    portadaIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_title", menuItem.getTitle());
                                    portadaIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content", menuItem.getUrlContent());
                                    portadaIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_logo", menuItem.getLogo());
                                    mContext.startActivity(portadaIntent);
                                }
                                break;
                            case "buscadorAZ":
                                Intent azIntent = new Intent(mContext, AZSelectorActivity.class);
                                // The whole menu item is passed as an extra, and the receiving
                                // screen reads it under the shared menu-item key.
                                azIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                                mContext.startActivity(azIntent);
                                break;
                            case "submenu":
                                // A submenu whose title contains contenidos opens the user's
                                // contents when logged in. Otherwise a submenu opens only if it
                                // has child items.
                                if (menuItem.getTitle() != null && menuItem.getTitle().toLowerCase().contains("contenidos") && GigyaUtils.isLogin()) {
                                    Intent subMenuIntent = new Intent(mContext, UserContentsActivity.class);
                                    subMenuIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                                    startActivity(subMenuIntent);
                                } else {
                                    if (menuItem.getMenuItems() != null && !menuItem.getMenuItems().isEmpty()) {
                                        Intent menuIntent = new Intent(mContext, SubMenuActivity.class);
                                        menuIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                                        mContext.startActivity(menuIntent);
                                    }
                                }
                                break;
                            case "directos":
                                Intent directosIntent = new Intent(mContext, DirectosActivity.class);
                                directosIntent.putExtra("com.sytenex.androidtv.key_directos_activity_menu_item", menuItem);
                                mContext.startActivity(directosIntent);
                                break;
                            case "informacion":
                                Intent infoIntent = new Intent(mContext, InfoActivity.class);
                                infoIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                                mContext.startActivity(infoIntent);
                                break;
                            case "iniciarSesion":
                                Intent loginIntent = new Intent(mContext, LoginActivity.class);
                                mContext.startActivity(loginIntent);
                                break;
                            case "parrilla":
                                Intent guiaIntent = new Intent(mContext, GuiaTVActivity.class);
                                mContext.startActivity(guiaIntent);
                                break;
                            // Matches the tipo given to the parental-control entry that
                            // configureMenu builds.
                            case "control_parenntal":
                                Intent pinIntent = new Intent(mContext, ParentalControlActivity.class);
                                mContext.startActivity(pinIntent);
                                break;
                            case "cerrarsesion":
                                // This entry logs out without confirmation, unlike the user entry
                                // below, which asks first.
                                closeUserSession();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (item instanceof MenuItemUser) {
                    // The user entry added by configureMenu asks for confirmation, and only yes
                    // logs out.
                    new MaterialAlertDialogBuilder(mContext, R.style.AskKeepWatchingDialogTheme)
                            .setTitle(R.string.close_session).setMessage(R.string.close_session_question)
                            .setNegativeButton(R.string.no, (dialog, which) -> {
                                // Do nothing.
                            })
                            .setPositiveButton(R.string.yes, (dialog, which) -> closeUserSession())
                            .setCancelable(true).show();
                } else if (item instanceof DirectoRadioBubblePresenterObj) {
                    // The presenter is taken for position 0 of the row rather than for the clicked
                    // item. A radio row uses a single presenter for all its tiles, so both give
                    // the same result.
                    Presenter presenter = ((ListRow) row).getAdapter().getPresenter(0);
                    if (presenter != null && presenter instanceof DirectoRadioBubblePresenter) {
                        // Plays the channel item held by the tile, not its current programme.
                        PlayerLauncherUtils.launchLiveAudio(mContext, ((DirectoRadioBubblePresenterObj) item).getItem());
                    }
                }
            } catch (Exception e) {
                //Nothing to do here
            }
        }
    }
}
