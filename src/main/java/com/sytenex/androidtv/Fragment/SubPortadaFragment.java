/*
 * Builds a TV browse screen of rows from a cover description fetched from the URL passed in the
 * launching intent, and turns clicks on those rows into playback, detail screens or other
 * activities. onViewCreated reads the intent extras and calls configureRowsAdapter, which clears
 * the rows and calls getPortada. getPortada fetches the cover on a worker thread and then, on the
 * main thread, fills mPortadaList and starts setupPortada. setupPortada handles that list one
 * entry at a time: it fetches the head entry's content on a single-thread executor, then posts a
 * main-thread step that appends a row, removes the head and calls setupPortada again. The identity
 * of mPortadaList is shared state that lets refreshAll and onDestroy turn any step still in flight
 * into a no-op, and ItemListClickListener chooses each click's action from the presenter that drew
 * the clicked item.
 */
package com.sytenex.androidtv.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.CollectionActivity;
import com.sytenex.androidtv.Activity.SeguirViendoActivity;
import com.sytenex.androidtv.Activity.SubPortadaActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.NowNext;
import com.sytenex.androidtv.ApiObject.Estructura.CustomPortada;
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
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
import com.sytenex.androidtv.Presenter.Portada.ProgramaRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.RecomendacionesRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.SeguirViendoRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.VideoPosterRowPresenter;
import com.sytenex.androidtv.Presenter.Portada.VideosRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Singleton.AdobeMobileSingleton;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A leanback BrowseSupportFragment whose rows come entirely from the fetched cover. It assumes its
 * host activity is a BaseActivity, because onViewCreated casts the activity to that type, and
 * every presenter, dialog and launcher later receives that activity as its context.
 */
public class SubPortadaFragment extends BrowseSupportFragment {
    /**
     * Title, cover URL and logo read from the intent extras. A null title lets the fetched cover's
     * own title be used, a null URL means configureRowsAdapter builds nothing and the screen stays
     * empty, and a null logo leaves the title area without a badge.
     */
    private String mExtratitle;
    private String mExtraUrlContent;
    private String mExtraLogo;

    /**
     * Stays false until the first onResume has run. The first resume follows the build already
     * started in onViewCreated, so only later resumes call refreshAll and rebuild the rows.
     */
    private boolean doOnresume = false;

    /**
     * Host activity, captured in onViewCreated and null before that. It is passed to every
     * presenter, launcher, dialog and started activity in this class.
     */
    private BaseActivity mContext;

    /**
     * Values compared with each cover entry's tipo in the switch in setupPortada. An entry whose
     * tipo matches none of them is dropped without a row. TIPO_DIRECTOS_RADIO is also written onto
     * an entry whose content URL points at the radio live list, so that entry takes the radio
     * branch.
     */
    private static final String TIPO_DIRECTOS_STRING = "directosTV";
    private static final String TIPO_DIRECTOS_16_STRING = "directosTV16";
    private static final String TIPO_DIRECTOS_RADIO= "directosRadio";
    private static final String TIPO_COLECCION_SUPER_STRING = "ColeccionSuper";
    private static final String TIPO_COLECCION_SUPER_DESTACADO_STRING = "ColeccionSuperDestacado";
    private static final String TIPO_COLECCION_APAISADO = "ColeccionApaisado";
    private static final String TIPO_COLECCION_POSTER_STRING = "ColeccionPoster";
    private static final String TIPO_PROGRAMAS_STRING = "programas";
    private static final String TIPO_VIDEOS_STRING = "videos";
    private static final String TIPO_SEGUIR_VIENDO_STRING = "seguirviendo";
    private static final String TIPO_RECOMENDACIONES_STRING = "recomendaciones";
    private static final String TIPO_COLECCION_DESTACADO_STRING = "ColeccionDestacado";
    private static final String TIPO_VIDEO_POSTER_STRING = "videoPoster";
    private static final String TIPO_LINKS = "links";

    /**
     * Queue of cover entries still waiting to become rows, always consumed from index 0. Its
     * identity also serves as a generation token: every fetch and build step captures the current
     * list, and its main-thread part does nothing if configureRowsAdapter or onDestroy has since
     * put a new list in this field.
     */
    private List<Portada> mPortadaList = new ArrayList<>();
    /**
     * Top-level adapter holding one ListRow per built entry, in the order the entries were
     * consumed. configureRowsAdapter replaces it on every build, which is how old rows disappear
     * on refresh.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Single-thread executor that runs the background half of each build step, so at most one
     * entry's network work runs at a time. It is shut down when the queue empties, on refresh and
     * on destroy, and setupPortada creates a new one when it finds it missing or shut down.
     */
    private ExecutorService mPortadaExecutor;
    /**
     * Number of entries consumed in the current build, skipped ones included. refreshAll resets it
     * to 0, and the live-TV case reads it to decide whether its entry came first.
     */
    private int mPortadaIndex;
    /**
     * Row that was selected when the last refresh began. It is applied to the new adapter and
     * again after the last row is built, so a rebuild puts focus back near where the user was.
     */
    private int lastSelectedPosition = 0;

    /**
     * Reads the extras and sets up the screen: screen-view report, black background, click
     * listener, search orb colour and badge logo, and then the first build. If there is no
     * activity or the activity has no intent, none of this runs and the screen stays empty.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws a ClassCastException if the host activity is not a BaseActivity.
        mContext = (BaseActivity)getActivity();

        if (mContext != null && mContext.getIntent() != null) {
            mExtratitle = mContext.getIntent().getStringExtra("com.sytenex.androidtv.key_sub_portada_activity_title");
            mExtraUrlContent = mContext.getIntent().getStringExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content");
            mExtraLogo = mContext.getIntent().getStringExtra("com.sytenex.androidtv.key_sub_portada_activity_logo");

            // Sends a screen view under the title extra, which may still be null at this point.
            AdobeMobileSingleton.getInstance().sendScreenView(mContext, mExtratitle, null);
            // The background manager is attached to the activity window and set to plain black, so
            // the rows are drawn over a black backdrop.
            BackgroundManager backgroundManager = BackgroundManager.getInstance(mContext);
            backgroundManager.setColor(Color.BLACK);
            backgroundManager.attach(mContext.getWindow());

            setOnItemViewClickedListener(new ItemListClickListener());
            setSearchAffordanceColor(ContextCompat.getColor(mContext, R.color.search_orb_color));

            if (mExtraLogo != null) {
                // The logo is loaded with both memory and disk caching turned off, so every view
                // creation downloads it again. When it arrives it is set as the badge drawable in
                // the browse title area.
                RTVEPlayGlide.with(mContext).load(mExtraLogo).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Any exception thrown while setting the badge is swallowed, and the title
                        // area is then left without a logo.
                        try {
                            setBadgeDrawable(resource);
                        } catch (Exception ignored) {
                        }
                    }

                    // The target keeps no reference to the loaded drawable, so clearing needs no
                    // cleanup, and a failed load just leaves no badge.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    }
                });
            }

            // Called only inside the activity and intent checks above, so without them no rows are
            // ever requested.
            configureRowsAdapter();
        }
    }

    /**
     * Resets the screen to an empty set of rows and starts a new fetch. Putting a new list into
     * mPortadaList here is what makes the steps posted by an earlier build do nothing, and the new
     * adapter drops all earlier rows. Nothing happens when there is no content URL.
     */
    private void configureRowsAdapter() {
        if (mExtraUrlContent != null) {
            mPortadaList = new ArrayList<>();
            mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setAdapter(mRowsAdapter);
            setHeadersState(HEADERS_DISABLED);
            // The saved position is applied to the still-empty adapter here, and setupPortada
            // applies it again after the last row exists.
            setSelectedPosition(lastSelectedPosition, false);
            getPortada(mExtraUrlContent);
        }
    }

    /**
     * Fetches the cover description off the main thread and then hands its entries to
     * setupPortada. The list captured before the fetch is compared with the field afterwards, so a
     * response that arrives after a refresh or after destroy is thrown away.
     */
    private void getPortada(String url) {
        if (url != null) {
            List<Portada> list = mPortadaList;
            // Each call gets its own short-lived executor, separate from mPortadaExecutor.
            // refreshAll's shutdownNow therefore does not stop a cover fetch already in flight,
            // and the list check below discards that fetch's result instead.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                CustomPortada portada;

                // Only a logged-in user whose user info reports an active subscription gets the
                // URL rebuilt with subs=true added as a query parameter. The parse keeps any
                // existing parameters, so a URL that already has one query parameter ends up with
                // two. Everyone else uses the URL unchanged.
                if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                    HttpUrl theHTTPUrl = HttpUrl.parse(url);
                    HttpUrl newHTTPUrl = theHTTPUrl.newBuilder().addQueryParameter("subs", "true").build();
                    portada = Calls.getPortada(newHTTPUrl.toString());
                } else {
                    portada = Calls.getPortada(url);
                }

                // The result is applied on the main looper because the fragment title and the row
                // adapter are changed there.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // A refresh since this fetch has its own list and fetch.
                    if (portada != null && list == mPortadaList) {
                        try {
                            // The intent title wins, and the cover's own title is used only when
                            // no title extra was given.
                            setTitle(mExtratitle == null ? portada.getTitle() : mExtratitle);
                            // setupPortada starts only after all cover entries are in the queue,
                            // so the build sees the whole list in its original order.
                            mPortadaList.addAll(portada.getRows());
                            setupPortada();
                        } catch (Exception ignored) {
                        }
                    }
                });
            });
            // shutdown lets the single queued fetch finish and then releases the thread. The
            // executor is not kept anywhere.
            executor.shutdown();
        }
    }

    /**
     * Handles the head entry of mPortadaList, and the main-thread step of that entry calls this
     * method again for the next one. Rows are therefore added strictly in list order, with one
     * entry's network work in progress at a time. When the queue is empty, the executor is shut
     * down and the saved selection is restored. Every exception, here and inside the tasks, is
     * swallowed.
     */
    private void setupPortada() {
        try {
            // Reuses the current executor while it is still running. A new one is created if none
            // exists yet or if it was shut down, which happens after the previous build emptied
            // the queue, after refreshAll, and after onDestroy.
            mPortadaExecutor = mPortadaExecutor == null?Executors.newSingleThreadExecutor():!mPortadaExecutor.isShutdown()? mPortadaExecutor:Executors.newSingleThreadExecutor();
            // The list this build works on. refreshAll replaces it, and a main-thread step of the
            // build before it then does nothing.
            List<Portada> list = mPortadaList;
            // This task runs on the executor thread, where each case makes its network calls. The
            // case then posts its UI work to the main looper, and that posted step removes the
            // head entry and makes the next call.
            mPortadaExecutor.execute(() -> {
                try {
                    if (!mPortadaList.isEmpty()) {
                        // The head entry is only read here. It is removed in the main-thread step
                        // after its row has been added, so it stays at index 0 while its data
                        // loads.
                        Portada portada = mPortadaList.get(0);
                        String url = mPortadaList.get(0).getUrlContent();
                        // Radio live listings are shown as radio bubbles whatever their declared type
                        if (url != null && url.contains("/29/directos.json")) {
                            portada.setTipo(TIPO_DIRECTOS_RADIO);
                        }

                        // Nearly every case follows the same pattern: fetch on this thread, post
                        // to main, stop if the list was replaced, add a row only when there is
                        // data, then remove the head, increment mPortadaIndex and recurse. A null
                        // fetch result therefore skips the entry without ending the chain.
                        switch (portada.getTipo()) {
                            case TIPO_DIRECTOS_16_STRING:
                            case TIPO_DIRECTOS_STRING:
                                Api api = Calls.getApi(portada.getUrlContent());
                                // The current time from Calls.getMadridDateTime is read once per
                                // entry and is used both by the filter below and by the row
                                // presenters.
                                DateTime fechaMadrid = Calls.getMadridDateTime();


                                ArrayList<Item> items = new ArrayList<>();
                                if (api != null) {
                                    // Only items starting before three days from now are kept. For
                                    // example, if now is 10:00 on day 1, the limit is 10:00 on day
                                    // 4: an item starting at 09:59 on day 4 is kept, and one
                                    // starting at exactly 10:00 on day 4 is dropped, because
                                    // isBefore is strict.
                                    DateTime fechaLimite = fechaMadrid.plusDays(3);
                                    for (Item item : api.getPage().getItems()) {
                                        try {
                                            if (item.getInicio() != null) {
                                                // A start string is parsed in the dd-MM-yyyy
                                                // HH:mm:ss form with a 24-hour clock and is read as
                                                // Europe/Madrid local time before it is compared
                                                // with the limit.
                                                DateTimeFormatter fDate = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid"));
                                                DateTime fechaInicio = new DateTime(fDate.parseDateTime(item.getInicio()));
                                                if (fechaInicio.isBefore(fechaLimite)) {
                                                    items.add(item);
                                                }
                                            } else {
                                                // An item with no start time is always kept. So is
                                                // an item whose start string fails to parse, through
                                                // the catch below, so only items with a readable
                                                // start at or past the limit are removed.
                                                items.add(item);
                                            }

                                        } catch (Exception ignored) {
                                            items.add(item);
                                        }
                                    }
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    // A step from a build whose list has since been replaced
                                    // returns at once. Because it never recurses, this also ends
                                    // the old build's chain. The same check opens each posted step
                                    // below.
                                    if (list != mPortadaList) return;
                                    try {
                                        if (api != null) {
                                            // The copy lets the split below remove the first item
                                            // without changing the list captured by the lambda.
                                            ArrayList<Item> itemsFilter = new ArrayList<>(items);

                                            // Only when this live-TV entry is the first entry of
                                            // the cover and has items, it is split into two rows.
                                            // The first item gets its own row under the cover
                                            // title, and the rest go into a row with no header.
                                            // Other live-TV entries become a single titled row. mPortadaIndex also
                                            // counts skipped entries, so "first" means first in
                                            // the list, not first row shown.
                                            if (mPortadaIndex == 0 && !itemsFilter.isEmpty()) {
                                                //primero
                                                ArrayObjectAdapter rowAdapterDirectos = new ArrayObjectAdapter(new DirectosRowPresenter(mContext, fechaMadrid, true));
                                                rowAdapterDirectos.add(0, itemsFilter.get(0));
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterDirectos));

                                                // After the first item is removed, the rest go into
                                                // the untitled row. For example, five kept items
                                                // give a one-item titled row followed by a four-item
                                                // row. If only one item was kept, the second row is
                                                // still added, with an empty adapter.
                                                itemsFilter.remove(0);
                                                // DirectosRowPresenter gets true only for the
                                                // single-item first row, so that row and the row
                                                // after it are drawn by differently configured
                                                // presenters.
                                                ArrayObjectAdapter rowAdapterDirectos2 = new ArrayObjectAdapter(new DirectosRowPresenter(mContext, fechaMadrid, false));
                                                rowAdapterDirectos2.addAll(0, itemsFilter);
                                                mRowsAdapter.add(new ListRow(rowAdapterDirectos2));
                                            } else {
                                                //resto
                                                ArrayObjectAdapter rowAdapterDirectos2 = new ArrayObjectAdapter(new DirectosRowPresenter(mContext, fechaMadrid, false));
                                                rowAdapterDirectos2.addAll(0, itemsFilter);
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterDirectos2));
                                            }
                                        }

                                        // Removing the head and then calling setupPortada is what
                                        // moves the chain to the next entry. The entry is dropped
                                        // even when its fetch returned null and no row was added.
                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();
                                    } catch (Exception e) {
                                    }
                                });
                                break;
                            case TIPO_SEGUIR_VIENDO_STRING:
                                // Only logged-in users get a continue-watching row, whose items
                                // come from Calls.getHistoric called with 1.
                                if(GigyaUtils.isLogin()) {
                                    Api apiSeguir = Calls.getHistoric(1);
                                    Handler handlerSeguir = new Handler(Looper.getMainLooper());

                                    handlerSeguir.post(() -> {
                                        if (list != mPortadaList) return;
                                        try {
                                            if (apiSeguir != null) {
                                                List<Item> itemsSeguirViendo = new ArrayList<>(apiSeguir.getPage().getItems());
                                                // A synthetic Item with id viewMore is appended
                                                // after the history items. ItemListClickListener
                                                // recognises that id and opens SeguirViendoActivity
                                                // instead of showing the keep-watching dialog. A
                                                // history of three items therefore gives a row of
                                                // four entries.
                                                Item viewMoreItem = new Item();
                                                viewMoreItem.setId("viewMore");
                                                itemsSeguirViendo.add(viewMoreItem);
                                                ArrayObjectAdapter rowAdapterSeguir = new ArrayObjectAdapter(new SeguirViendoRowPresenter(mContext));
                                                rowAdapterSeguir.addAll(0, itemsSeguirViendo);
                                                mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterSeguir));
                                            }
                                            mPortadaList.remove(0);
                                            mPortadaIndex++;
                                            setupPortada();

                                        } catch (Exception ignored) {
                                        }
                                    });
                                } else {
                                    // When the user is not logged in, the entry is dropped and the
                                    // next step is started directly from this worker thread. No
                                    // row is added and nothing is posted to the main thread.
                                    mPortadaList.remove(0);
                                    mPortadaIndex++;
                                    setupPortada();
                                }
                                break;
                            case TIPO_PROGRAMAS_STRING:
                                Api apiProgramas = Calls.getApi(portada.getUrlContent());
                                Handler handlerProgramas = new Handler(Looper.getMainLooper());

                                handlerProgramas.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiProgramas != null) {
                                            List<Item> itemsProgramas = new ArrayList<>(apiProgramas.getPage().getItems());

                                            // Unlike the videos presenter, the program presenter
                                            // also receives the cover entry itself.
                                            ArrayObjectAdapter rowAdapterProgramas = new ArrayObjectAdapter(new ProgramaRowPresenter(mContext, portada));
                                            rowAdapterProgramas.addAll(0, itemsProgramas);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterProgramas));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });
                                break;
                            case TIPO_VIDEOS_STRING:
                                Api apiVideos = Calls.getApi(portada.getUrlContent());
                                Handler handlerVideos = new Handler(Looper.getMainLooper());

                                handlerVideos.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiVideos != null) {
                                            List<Item> itemsVideos = new ArrayList<>(apiVideos.getPage().getItems());
                                            ArrayObjectAdapter rowAdapterVideos = new ArrayObjectAdapter(new VideosRowPresenter(mContext));
                                            rowAdapterVideos.addAll(0, itemsVideos);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterVideos));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });
                                break;
                            case TIPO_VIDEO_POSTER_STRING:
                                Api apiVideoPoster = Calls.getApi(portada.getUrlContent());
                                Handler handlerVideoPoster = new Handler(Looper.getMainLooper());

                                handlerVideoPoster.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiVideoPoster != null) {
                                            List<Item> itemsVideosPoster = new ArrayList<>(apiVideoPoster.getPage().getItems());
                                            // The poster presenter is given the cover entry. A
                                            // click on this row opens a detail screen using the
                                            // item's own content type and subtype.
                                            ArrayObjectAdapter rowAdapterVideosPoster = new ArrayObjectAdapter(new VideoPosterRowPresenter(mContext, portada));
                                            rowAdapterVideosPoster.addAll(0, itemsVideosPoster);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterVideosPoster));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });
                                break;
                            case TIPO_RECOMENDACIONES_STRING:
                                Api apiRecomendaciones = Calls.getApi(portada.getUrlContent());
                                Handler handlerRecomendaciones = new Handler(Looper.getMainLooper());

                                handlerRecomendaciones.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (apiRecomendaciones != null) {
                                            List<Item> itemsRecomendaciones = new ArrayList<>(apiRecomendaciones.getPage().getItems());
                                            // Recommendation cards are drawn with the cover entry
                                            // passed in. A click opens the detail screen as a
                                            // program.
                                            ArrayObjectAdapter rowAdapterRecomendaciones = new ArrayObjectAdapter(new RecomendacionesRowPresenter(mContext, portada));
                                            rowAdapterRecomendaciones.addAll(0, itemsRecomendaciones);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterRecomendaciones));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });
                                break;
                            // Only the first item of the response page is read. Its featured item
                            // comes first if it has one, followed by its collection items, and
                            // each is sorted by content type into a live list (directo) or an
                            // other list, wrapped in the matching class.
                            case TIPO_COLECCION_SUPER_STRING:
                                Api apiColeccionSuper = Calls.getApi(portada.getUrlContent());

                                DateTime fechaMadridColeccionSuper = Calls.getMadridDateTime();

                                List<PortadaColeccionItem> itemsColeccionSuperProgramas = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> itemsColeccionSuperDirectos = new ArrayList<>();
                                if (apiColeccionSuper != null) {

                                    // Within whichever list its type selects, the featured item
                                    // sits ahead of the collection items.
                                    if (apiColeccionSuper.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiColeccionSuper.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            itemsColeccionSuperDirectos.add(new PortadaColeccionItemDirecto(apiColeccionSuper.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            itemsColeccionSuperProgramas.add(new PortadaColeccionItem(apiColeccionSuper.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }

                                    if (apiColeccionSuper.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiColeccionSuper.getPage().getItems().get(0).getCollectionItems()) {
                                            // The content type must equal directo exactly. Every
                                            // other value sends the item to the program list.
                                            if (item.getContentType().equals("directo")) {
                                                itemsColeccionSuperDirectos.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                itemsColeccionSuperProgramas.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }

                                Handler handlerColeccionSuper = new Handler(Looper.getMainLooper());
                                handlerColeccionSuper.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        // A row is added only if at least one item was collected.
                                        // A null response or an empty collection skips the entry.
                                        if (!itemsColeccionSuperProgramas.isEmpty() || !itemsColeccionSuperDirectos.isEmpty()) {
                                            // ClassPresenterSelector picks a presenter from the
                                            // wrapper class, so live and other items in the same
                                            // row use different card presenters. Only the live
                                            // presenter receives the current time.
                                            ClassPresenterSelector mPresenterSelectorColeccionSuper = new ClassPresenterSelector();
                                            ColeccionSuperRowPresenter mColeccionSuperRow = new ColeccionSuperRowPresenter(mContext, portada);
                                            ColeccionSuperDirectoRowPresenter mColeccionSuperDirectoRow = new ColeccionSuperDirectoRowPresenter(mContext, fechaMadridColeccionSuper, portada);

                                            mPresenterSelectorColeccionSuper.addClassPresenter(PortadaColeccionItem.class, mColeccionSuperRow);
                                            mPresenterSelectorColeccionSuper.addClassPresenter(PortadaColeccionItemDirecto.class, mColeccionSuperDirectoRow);
                                            ArrayObjectAdapter rowAdapterColeccionSuper = new ArrayObjectAdapter(mPresenterSelectorColeccionSuper);
                                            // Both addAll calls insert at index 0, so the live
                                            // items end up in front of the others. For example,
                                            // programs [P1, P2] and lives [D1] give the row [D1,
                                            // P1, P2].
                                            rowAdapterColeccionSuper.addAll(0, itemsColeccionSuperProgramas);
                                            rowAdapterColeccionSuper.addAll(0, itemsColeccionSuperDirectos);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterColeccionSuper));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });
                                break;
                            case TIPO_COLECCION_SUPER_DESTACADO_STRING:
                                // Builds a row with a single card: the featured item of the first
                                // page item, or, if it has none, the first of its collection
                                // items. If neither exists, no row is added.
                                Api apiColeccionSuperDestacado = Calls.getApi(portada.getUrlContent());
                                DateTime fechaMadridColeccionSuperDestacado = Calls.getMadridDateTime();

                                Handler handlerColeccionSuperDestacado = new Handler(Looper.getMainLooper());
                                handlerColeccionSuperDestacado.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        // Unlike the other collection cases, this one inspects the
                                        // response inside the posted step on the main thread, not
                                        // on the worker.
                                        Item superDestacadoItem = null;
                                        if (apiColeccionSuperDestacado != null) {
                                            if (apiColeccionSuperDestacado.getPage().getItems().get(0).getItemDestacado() != null) {
                                                superDestacadoItem = apiColeccionSuperDestacado.getPage().getItems().get(0).getItemDestacado();
                                            } else if (apiColeccionSuperDestacado.getPage().getItems().get(0).getCollectionItems() != null) {
                                                if (!apiColeccionSuperDestacado.getPage().getItems().get(0).getCollectionItems().isEmpty()) {
                                                    superDestacadoItem = apiColeccionSuperDestacado.getPage().getItems().get(0).getCollectionItems().get(0);
                                                }
                                            }
                                        }

                                        if(superDestacadoItem != null) {
                                            ClassPresenterSelector mPresenterSelectorColeccionSuperDestacado = new ClassPresenterSelector();
                                            ColeccionSuperDestacadoRowPresenter mColeccionSuperDestacadoRow = new ColeccionSuperDestacadoRowPresenter(mContext);
                                            ColeccionSuperDestacadoDirectoRowPresenter mColeccionSuperDestacadoDirectoRow = new ColeccionSuperDestacadoDirectoRowPresenter(mContext, fechaMadridColeccionSuperDestacado);

                                            mPresenterSelectorColeccionSuperDestacado.addClassPresenter(PortadaColeccionItem.class, mColeccionSuperDestacadoRow);
                                            mPresenterSelectorColeccionSuperDestacado.addClassPresenter(PortadaColeccionItemDirecto.class, mColeccionSuperDestacadoDirectoRow);
                                            ArrayObjectAdapter rowAdapterColeccionDestacado = new ArrayObjectAdapter(mPresenterSelectorColeccionSuperDestacado);

                                            // The wrapper class decides the presenter: an item of
                                            // type directo gets the live presenter, which carries
                                            // the current time, and any other item gets the plain
                                            // one.
                                            if(superDestacadoItem.getContentType().equals("directo")) {
                                                rowAdapterColeccionDestacado.add(new PortadaColeccionItemDirecto(superDestacadoItem));
                                            } else {
                                                rowAdapterColeccionDestacado.add(new PortadaColeccionItem(superDestacadoItem));
                                            }

                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterColeccionDestacado));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });
                                break;
                            case TIPO_COLECCION_APAISADO:
                                // Uses the same featured-then-collection split and the same
                                // live-first ordering as ColeccionSuper. Only the presenters
                                // differ, and neither of them is given the cover entry.
                                Api apiColeccionApaisado = Calls.getApi(portada.getUrlContent());
                                DateTime fechaMadridColeccionApaisado = Calls.getMadridDateTime();

                                List<PortadaColeccionItem> itemsColeccionApaisadoProgramas = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> itemsColeccionApaisadoDirectos = new ArrayList<>();
                                if (apiColeccionApaisado != null) {

                                    if (apiColeccionApaisado.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiColeccionApaisado.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            itemsColeccionApaisadoDirectos.add(new PortadaColeccionItemDirecto(apiColeccionApaisado.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            itemsColeccionApaisadoProgramas.add(new PortadaColeccionItem(apiColeccionApaisado.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }

                                    if (apiColeccionApaisado.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiColeccionApaisado.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                itemsColeccionApaisadoDirectos.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                itemsColeccionApaisadoProgramas.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }

                                Handler handlerColeccionApaisado = new Handler(Looper.getMainLooper());
                                handlerColeccionApaisado.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {
                                        if (!itemsColeccionApaisadoProgramas.isEmpty() || !itemsColeccionApaisadoDirectos.isEmpty()) {
                                            ClassPresenterSelector mPresenterSelectorColeccionApaisado = new ClassPresenterSelector();
                                            ColeccionApaisadoRowPresenter mColeccionApaisadoRow = new ColeccionApaisadoRowPresenter(mContext);
                                            ColeccionApaisadoDirectoRowPresenter mColeccionApaisadoDirectoRow = new ColeccionApaisadoDirectoRowPresenter(mContext, fechaMadridColeccionApaisado);

                                            mPresenterSelectorColeccionApaisado.addClassPresenter(PortadaColeccionItem.class, mColeccionApaisadoRow);
                                            mPresenterSelectorColeccionApaisado.addClassPresenter(PortadaColeccionItemDirecto.class, mColeccionApaisadoDirectoRow);
                                            ArrayObjectAdapter rowAdapterColeccionApaisado = new ArrayObjectAdapter(mPresenterSelectorColeccionApaisado);
                                            rowAdapterColeccionApaisado.addAll(0, itemsColeccionApaisadoProgramas);
                                            rowAdapterColeccionApaisado.addAll(0, itemsColeccionApaisadoDirectos);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterColeccionApaisado));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });

                                break;
                            case TIPO_COLECCION_POSTER_STRING:
                                // Same split and ordering as ColeccionSuper. The poster presenter
                                // is built with a true flag, and both poster presenters receive
                                // the cover entry.
                                Api apiColeccionPoster = Calls.getApi(portada.getUrlContent());
                                DateTime fechaMadridColeccionPoster = Calls.getMadridDateTime();

                                List<PortadaColeccionItem> itemsColeccionPosterProgramas = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> itemsColeccionPosterDirectos = new ArrayList<>();
                                if (apiColeccionPoster != null) {

                                    if (apiColeccionPoster.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiColeccionPoster.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            itemsColeccionPosterDirectos.add(new PortadaColeccionItemDirecto(apiColeccionPoster.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            itemsColeccionPosterProgramas.add(new PortadaColeccionItem(apiColeccionPoster.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }

                                    if (apiColeccionPoster.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiColeccionPoster.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                itemsColeccionPosterDirectos.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                itemsColeccionPosterProgramas.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }

                                Handler handlerColeccionPoster = new Handler(Looper.getMainLooper());
                                handlerColeccionPoster.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {

                                        if (!itemsColeccionPosterProgramas.isEmpty() || !itemsColeccionPosterDirectos.isEmpty()) {
                                            ClassPresenterSelector mPresenterSelectorColeccionPoster = new ClassPresenterSelector();
                                            ColeccionPosterRowPresenter mColeccionPosterRow = new ColeccionPosterRowPresenter(mContext, portada, true);
                                            ColeccionPosterDirectoRowPresenter mColeccionPosterDirectoRow = new ColeccionPosterDirectoRowPresenter(mContext, fechaMadridColeccionPoster, portada);

                                            mPresenterSelectorColeccionPoster.addClassPresenter(PortadaColeccionItem.class, mColeccionPosterRow);
                                            mPresenterSelectorColeccionPoster.addClassPresenter(PortadaColeccionItemDirecto.class, mColeccionPosterDirectoRow);
                                            ArrayObjectAdapter rowAdapterColeccionPoster = new ArrayObjectAdapter(mPresenterSelectorColeccionPoster);
                                            rowAdapterColeccionPoster.addAll(0, itemsColeccionPosterProgramas);
                                            rowAdapterColeccionPoster.addAll(0, itemsColeccionPosterDirectos);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterColeccionPoster));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });

                                break;
                            case TIPO_COLECCION_DESTACADO_STRING:
                                // Same split and ordering as ColeccionSuper, drawn with the
                                // featured-collection presenters. Both of them receive the cover
                                // entry.
                                Api apiColeccionDestacado = Calls.getApi(portada.getUrlContent());

                                DateTime fechaMadridColeccionDestacado = Calls.getMadridDateTime();

                                List<PortadaColeccionItem> itemsColeccionDestacadoProgramas = new ArrayList<>();
                                List<PortadaColeccionItemDirecto> itemsColeccionDestacadoDirectos = new ArrayList<>();
                                if (apiColeccionDestacado != null) {

                                    if (apiColeccionDestacado.getPage().getItems().get(0).getItemDestacado() != null) {
                                        if (apiColeccionDestacado.getPage().getItems().get(0).getItemDestacado().getContentType().equals("directo")) {
                                            itemsColeccionDestacadoDirectos.add(new PortadaColeccionItemDirecto(apiColeccionDestacado.getPage().getItems().get(0).getItemDestacado()));
                                        } else {
                                            itemsColeccionDestacadoProgramas.add(new PortadaColeccionItem(apiColeccionDestacado.getPage().getItems().get(0).getItemDestacado()));
                                        }
                                    }

                                    if (apiColeccionDestacado.getPage().getItems().get(0).getCollectionItems() != null) {
                                        for (Item item : apiColeccionDestacado.getPage().getItems().get(0).getCollectionItems()) {
                                            if (item.getContentType().equals("directo")) {
                                                itemsColeccionDestacadoDirectos.add(new PortadaColeccionItemDirecto(item));
                                            } else {
                                                itemsColeccionDestacadoProgramas.add(new PortadaColeccionItem(item));
                                            }
                                        }
                                    }
                                }

                                Handler handlerColeccionDestacado = new Handler(Looper.getMainLooper());
                                handlerColeccionDestacado.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {

                                        if (!itemsColeccionDestacadoProgramas.isEmpty() || !itemsColeccionDestacadoDirectos.isEmpty()) {
                                            ClassPresenterSelector mPresenterSelectorColeccionDestacado = new ClassPresenterSelector();
                                            ColeccionDestacadoRowPresenter mColeccionDestacadoRow = new ColeccionDestacadoRowPresenter(mContext, portada);
                                            ColeccionDestacadoDirectoRowPresenter mColeccionDestacadoDirectoRow = new ColeccionDestacadoDirectoRowPresenter(mContext, fechaMadridColeccionDestacado, portada);

                                            mPresenterSelectorColeccionDestacado.addClassPresenter(PortadaColeccionItem.class, mColeccionDestacadoRow);
                                            mPresenterSelectorColeccionDestacado.addClassPresenter(PortadaColeccionItemDirecto.class, mColeccionDestacadoDirectoRow);
                                            ArrayObjectAdapter rowAdapterColeccionDestacado = new ArrayObjectAdapter(mPresenterSelectorColeccionDestacado);
                                            rowAdapterColeccionDestacado.addAll(0, itemsColeccionDestacadoProgramas);
                                            rowAdapterColeccionDestacado.addAll(0, itemsColeccionDestacadoDirectos);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterColeccionDestacado));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });

                                break;
                            case TIPO_LINKS:
                                // A links entry carries its items in the entry itself, so no fetch
                                // is made and the whole step runs on the main thread.
                                Handler handlerLinks = new Handler(Looper.getMainLooper());

                                handlerLinks.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {

                                        if(portada.getLinks() != null) {
                                            ArrayObjectAdapter rowAdapterLinks = new ArrayObjectAdapter(new LinksPresenter(mContext));
                                            // Each link is given its index within the row,
                                            // starting at 0, before the row is built.
                                            for(int i = 0; i < portada.getLinks().size(); i++) {
                                                portada.getLinks().get(i).setPortadaLinksPosition(i);
                                            }
                                            rowAdapterLinks.addAll(0, portada.getLinks());
                                            // The header is created with an empty name, unlike
                                            // every other row, which uses the entry title.
                                            mRowsAdapter.add(new ListRow(new HeaderItem(""), rowAdapterLinks));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });

                                break;
                            case TIPO_DIRECTOS_RADIO:
                                // One now-next request is made for each station that has a radio
                                // URL, one after another on this thread. A list of n such stations
                                // therefore costs n+1 requests before the row appears.
                                Api apiDirectosRadio = Calls.getApi(portada.getUrlContent());
                                DateTime fechaDirectosRadio = Calls.getMadridDateTime();
                                List<DirectoRadioBubblePresenterObj> directosRadio = new ArrayList<>();

                                if(apiDirectosRadio != null) {
                                    for(Item itemRadio : apiDirectosRadio.getPage().getItems()) {
                                        if(itemRadio.getUrlRadio() != null && !itemRadio.getUrlRadio().isEmpty()) {
                                            NowNext nnRadio = Calls.getNowNext(itemRadio.getUrlRadio());
                                            // A station becomes a bubble only if the first
                                            // emission of its now-next response has a non-empty
                                            // programme list. The bubble pairs the station with
                                            // that first programme, and stations that fail any of
                                            // these checks are left out.
                                            if(nnRadio != null && nnRadio.getEmisiones() != null && !nnRadio.getEmisiones().isEmpty() && nnRadio.getEmisiones().get(0).getProgramas() != null && nnRadio.getEmisiones().get(0).getProgramas().getItems() != null && !nnRadio.getEmisiones().get(0).getProgramas().getItems().isEmpty()) {
                                                directosRadio.add(new DirectoRadioBubblePresenterObj(itemRadio, nnRadio.getEmisiones().get(0).getProgramas().getItems().get(0)));
                                            }
                                        }
                                    }
                                }

                                Handler handlerDirectosRadio = new Handler(Looper.getMainLooper());
                                handlerDirectosRadio.post(() -> {
                                    if (list != mPortadaList) return;
                                    try {

                                        // A row is added only when at least one station passed.
                                        // The presenter receives the time read before the now-next
                                        // requests were made.
                                        if(!directosRadio.isEmpty()) {
                                            ArrayObjectAdapter rowAdapterDirectoRadio = new ArrayObjectAdapter(new DirectoRadioBubblePresenter(mContext, fechaDirectosRadio));
                                            rowAdapterDirectoRadio.addAll(0, directosRadio);
                                            mRowsAdapter.add(new ListRow(new HeaderItem(portada.getTitle()), rowAdapterDirectoRadio));
                                        }

                                        mPortadaList.remove(0);
                                        mPortadaIndex++;
                                        setupPortada();

                                    } catch (Exception ignored) {
                                    }
                                });

                                break;
                            default:
                                // An unknown type is dropped directly from the worker thread, with
                                // no row and no main-thread post.
                                mPortadaList.remove(0);
                                mPortadaIndex++;
                                setupPortada();
                                break;
                        }
                    } else {
                        // The queue is empty, so the build is over. shutdownNow interrupts the
                        // thread running this very task, which only goes on to post the final
                        // step, and the next setupPortada call creates a fresh executor.
                        mPortadaExecutor.shutdownNow();
                        Handler endHandler = new Handler(Looper.getMainLooper());
                        endHandler.post(() -> {
                            try {
                                // The saved selection is applied again now that every row exists,
                                // since only the last build step can reach the position saved
                                // before the rebuild.
                                setSelectedPosition(lastSelectedPosition, false);
                            } catch (Exception ignored) {}
                        });
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the whole screen. It stops the running build, remembers the selected row, resets
     * the entry counter and starts over through configureRowsAdapter, whose new list turns every
     * step the old build already posted into a no-op. It is called on later resumes and after a
     * history entry is deleted.
     */
    private void refreshAll() {
        if (mPortadaExecutor != null) {
            // shutdownNow interrupts the fetch in progress and discards queued tasks. A step that
            // was already posted to the main thread is stopped by the list check instead.
            mPortadaExecutor.shutdownNow();
        }
        lastSelectedPosition = getSelectedPosition();
        // Reset so that the first live-TV entry of the new build gets the split layout again.
        mPortadaIndex = 0;
        configureRowsAdapter();
    }

    /**
     * Maps a click to an action through the presenter that the row adapter uses for the clicked
     * object, because the same Item class appears in rows drawn by different presenters.
     * Collection wrappers are unwrapped to their Item first, and radio bubbles are handled in a
     * branch of their own. Any exception is swallowed, so an action that fails simply does
     * nothing.
     */
    final class ItemListClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                if (item instanceof Item || item instanceof PortadaColeccionItem || item instanceof PortadaColeccionItemDirecto) {
                    Item itemContent = null;
                    if(item instanceof Item) {
                        itemContent = (Item) item;
                    } else if(item instanceof PortadaColeccionItem) {
                        itemContent = ((PortadaColeccionItem) item).getItem();
                    } else if(item instanceof PortadaColeccionItemDirecto) {
                        itemContent = ((PortadaColeccionItemDirecto) item).getItem();
                    }

                    if(itemContent != null) {
                        if(row != null && row instanceof ListRow && ((ListRow) row).getAdapter() != null) {
                            // getPresenter(item) asks the row's presenter selector about this
                            // exact object. In a collection row, a live wrapper therefore yields
                            // the live presenter and any other wrapper yields the plain one.
                            Presenter presenter = ((ListRow) row).getAdapter().getPresenter(item);
                            if(presenter != null) {

                                // These live-style presenters act only on items whose isLive is
                                // true. A click on a non-live item in such a row does nothing.
                                if (presenter instanceof DirectosRowPresenter || presenter instanceof ColeccionDestacadoDirectoRowPresenter || presenter instanceof ColeccionPosterDirectoRowPresenter || presenter instanceof ColeccionSuperDirectoRowPresenter || presenter instanceof ColeccionSuperDestacadoDirectoRowPresenter || presenter instanceof ColeccionApaisadoDirectoRowPresenter) {
                                    List<Item> items = new ArrayList<>();
                                    if(itemContent.isLive()) {

                                        if (row != null && row instanceof ListRow && ((ListRow) row).getAdapter() != null) {
                                            if(((ListRow) row).getAdapter() instanceof ArrayObjectAdapter) {
                                                ArrayObjectAdapter adapter = (ArrayObjectAdapter) ((ListRow) row).getAdapter();

                                                // Collects every object in the clicked row that is a
                                                // live Item, in row order, and passes them with the
                                                // clicked item. Collection rows hold wrappers rather
                                                // than Items, so there the list stays empty and null
                                                // is passed instead.
                                                for(int i = 0; i < adapter.size(); i++) {
                                                    if(adapter.get(i) instanceof Item && ((Item)adapter.get(i)).isLive()) {
                                                        items.add(((Item) adapter.get(i)));
                                                    }
                                                }
                                            }
                                        }

                                        PlayerLauncherUtils.launchLiveVideo(mContext, itemContent, items.isEmpty()? null:items, false);
                                    }
                                } else if(presenter instanceof RecomendacionesRowPresenter) {
                                    // A recommendation opens the detail screen with type program
                                    // and the item's own subtype.
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getId(), "program", itemContent.getSubType(), false);
                                } else if(presenter instanceof ColeccionPosterRowPresenter) {
                                    // A poster collection card opens its last multimedia if it has
                                    // one, using that multimedia's id, type and subtype. Otherwise
                                    // it uses the item's own id and type with no subtype. The
                                    // destacado, apaisado and super branches below do the same.
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getLastMultimedia() != null? itemContent.getLastMultimedia().getId():itemContent.getId(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getContentType():itemContent.getContentType(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getSubType():null, false);
                                } else if(presenter instanceof VideosRowPresenter || presenter instanceof SeguirViendoRowPresenter) {
                                    // The synthetic viewMore card added by the continue-watching
                                    // step opens the full list. This also happens in a videos row
                                    // if an item there carries that id.
                                    if (itemContent.getId() != null && itemContent.getId().equals("viewMore")) {
                                        mContext.startActivity(new Intent(mContext, SeguirViendoActivity.class));
                                    } else {
                                        try {
                                            Item finalItemContent = itemContent;
                                            // Any other card asks first. The negative button plays
                                            // the video, and the positive one deletes it from the
                                            // history on a worker thread and then posts
                                            // refreshAll, so the rows are rebuilt from the updated
                                            // history. Cancelling does neither.
                                            new MaterialAlertDialogBuilder(mContext, R.style.AskKeepWatchingDialogTheme)
                                                    .setTitle(R.string.keep_watching)
                                                    .setMessage(R.string.delete_keep_watching_or_play)
                                                    .setNegativeButton(R.string.play, (dialog, which) -> PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, finalItemContent.getId()))
                                                    .setPositiveButton(R.string.delete, (dialog, which) -> {
                                                        ExecutorService deleteHistoricExecutor = Executors.newSingleThreadExecutor();
                                                        deleteHistoricExecutor.execute(() -> {
                                                            Calls.deleteHistoric(finalItemContent.getId());
                                                            Handler deleteHistoricHandler = new Handler(Looper.getMainLooper());
                                                            deleteHistoricHandler.post(SubPortadaFragment.this::refreshAll);
                                                        });
                                                        deleteHistoricExecutor.shutdown();
                                                    }).setCancelable(true).show();
                                        } catch (Exception ignored) {
                                            // If the dialog cannot be built or shown, the video is
                                            // played directly instead.
                                            mContext.showProgressDialog(false);
                                            PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, itemContent.getId());
                                        }
                                    }
                                } else if(presenter instanceof ProgramaRowPresenter) {
                                    // A program row always opens the detail screen as type
                                    // program, with no subtype.
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getId(), "program", null, false);
                                } else if(presenter instanceof VideoPosterRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getId(), itemContent.getContentType(), itemContent.getSubType(), false);
                                } else if(presenter instanceof ColeccionDestacadoRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getLastMultimedia() != null? itemContent.getLastMultimedia().getId():itemContent.getId(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getContentType():itemContent.getContentType(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getSubType():null, false);
                                } else if(presenter instanceof ColeccionApaisadoRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getLastMultimedia() != null? itemContent.getLastMultimedia().getId():itemContent.getId(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getContentType():itemContent.getContentType(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getSubType():null, false);
                                } else if(presenter instanceof ColeccionSuperRowPresenter) {
                                    DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getLastMultimedia() != null? itemContent.getLastMultimedia().getId():itemContent.getId(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getContentType():itemContent.getContentType(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getSubType():null, false);
                                } else if(presenter instanceof ColeccionSuperDestacadoRowPresenter) {
                                    // A super-featured card plays directly when the item is a
                                    // video that has a last multimedia, using that multimedia's
                                    // id. Otherwise it opens the detail screen like the other
                                    // collection presenters.
                                    if(itemContent.getLastMultimedia() != null && "video".equals(itemContent.getContentType())) {
                                        PlayerLauncherUtils.prepareToLaunchVodVideo(mContext, itemContent.getLastMultimedia().getId());
                                    } else {
                                        DetailLauncherUtils.goProgramaActivity(mContext, itemContent.getLastMultimedia() != null? itemContent.getLastMultimedia().getId():itemContent.getId(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getContentType():itemContent.getContentType(), itemContent.getLastMultimedia() != null?itemContent.getLastMultimedia().getSubType():null, false);
                                    }
                                } else if(presenter instanceof LinksPresenter) {
                                    // A link action needs a type, a URL and a context. A type that
                                    // matches none of the cases below does nothing.
                                    if(itemContent.getTipo() != null && itemContent.getUrl() != null && mContext != null) {
                                        switch (itemContent.getTipo()) {
                                            case "collection":
                                                Intent resultIntent = new Intent(mContext, CollectionActivity.class);
                                                resultIntent.putExtra("com.sytenex.androidtv.key_collection_fragment_activity_title", itemContent.getTitle());
                                                resultIntent.putExtra("com.sytenex.androidtv.key_collection_fragment_activity_url", itemContent.getUrl());
                                                mContext.startActivity(resultIntent);
                                                break;
                                            case "enlaceExterno":
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(itemContent.getUrl()));
                                                mContext.startActivity(intent);
                                                break;
                                            case "portadaPlay":
                                                // portadaPlay opens another instance of this screen,
                                                // passing the title and URL under the same extra
                                                // keys that onViewCreated reads, so covers can be
                                                // nested.
                                                Intent i = new Intent(mContext, SubPortadaActivity.class);
                                                i.putExtra("com.sytenex.androidtv.key_sub_portada_activity_title", itemContent.getTitle());
                                                i.putExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content", itemContent.getUrl());
                                                mContext.startActivity(i);
                                                break;
                                            case "videoPlay":
                                            case "programaPlay":
                                            case "audioPlay":
                                                // The three play types fetch the link URL first.
                                                // audioPlay fetches but opens nothing, and the other
                                                // two open the detail screen of the first item in
                                                // the response. A null response does nothing.
                                                Item finalItem = itemContent;
                                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                                executor.execute(() -> {
                                                    Api api = Calls.getApi(finalItem.getUrl());

                                                    if (api != null) {
                                                        Handler handler = new Handler(Looper.getMainLooper());
                                                        handler.post(() -> {
                                                            try {
                                                                // Audio links open nothing; the rest go to the detail of the first item
                                                                if (!finalItem.getTipo().equals("audioPlay")) {
                                                                    DetailLauncherUtils.goProgramaActivity(mContext, api.getPage().getItems().get(0).getId(), api.getPage().getItems().get(0).getContentType(), api.getPage().getItems().get(0).getSubType(), false);
                                                                }
                                                            } catch (Exception ignored){}
                                                        });
                                                    }
                                                });
                                                executor.shutdown();
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(item instanceof DirectoRadioBubblePresenterObj) {

                    // The presenter is looked up for position 0 of the row. A radio row's adapter
                    // was built with a single bubble presenter, so that lookup identifies the row
                    // type.
                    Presenter presenter = ((ListRow) row).getAdapter().getPresenter(0);
                    if(presenter != null && presenter instanceof DirectoRadioBubblePresenter) {
                        PlayerLauncherUtils.launchLiveAudio(mContext, ((DirectoRadioBubblePresenterObj)item).getItem());
                    }

                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Skips the first resume, which follows the build started in onViewCreated, and calls
     * refreshAll on every later one. Rows such as continue-watching therefore reflect anything
     * that changed while the screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (doOnresume) {
            refreshAll();
        }

        doOnresume = true;
    }

    @Override
    public void onDestroy() {
        // Stops the row executor so queued row work does not continue after the fragment is
        // destroyed, and a fresh list makes the steps already posted do nothing.
        super.onDestroy();
        if (mPortadaExecutor != null) {
            mPortadaExecutor.shutdownNow();
        }
        mPortadaList = new ArrayList<>();
    }
}
