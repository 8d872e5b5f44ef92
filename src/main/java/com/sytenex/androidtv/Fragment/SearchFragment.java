/*
 * Builds a TV search screen whose rows are `ListRow`s inside one top-level adapter,
 * `mRowsAdapter`, which `getResultsAdapter` hands to the search fragment. On creation it fetches
 * the tag cloud and then the most-searched row. Each request runs on a fresh single-thread
 * executor and posts its result to the main looper before any adapter is touched. Submitting a
 * query resets paging state and adds tag-cloud, programs, videos and most-searched rows. Focusing
 * the last item of a paged row fetches the next page and rebuilds the whole row list. Clicking a
 * tag string filters by that tag, and clicking an `Item` opens its detail screen.
 */
package com.sytenex.androidtv.Fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.Search;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.Busqueda.LoMasBuscadoRowPresenter;
import com.sytenex.androidtv.Presenter.Busqueda.ProgramRowPresenter;
import com.sytenex.androidtv.Presenter.Busqueda.TagCategoryPresenter;
import com.sytenex.androidtv.Presenter.Busqueda.TagRowPresenter;
import com.sytenex.androidtv.Presenter.Busqueda.VideoRowPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Singleton.AdobeMobileSingleton;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * The fragment is its own `SearchResultProvider`, so the leanback search fragment calls back into
 * `getResultsAdapter`, `onQueryTextChange` and `onQueryTextSubmit` on this instance.
 */
public class SearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider
{

   public SearchFragment ()
    {
        // Required empty public constructor
    }


    /**
     * Serves as the header of the film-genre row and as the text a clicked tag is compared to,
     * case-insensitively after `TextUtils.normalize`, to trigger the genre view.
     */
    private static final String PELICULAS_TAG =  "Peliculas";

    /**
     * Top-level list of result rows. It is rebuilt many times by clearing it and adding rows
     * again, and it is only created when `onCreate` finds a host activity.
     */
    private ArrayObjectAdapter mRowsAdapter;

    /**
     * Holds the tag names as `String`s. It stays null until the tag response arrives, which is why
     * `getSearch` checks it before adding its row.
     */
    private ArrayObjectAdapter mTagCloudRowAdapter;
    /**
     * Holds the film genre names. A new one is built each time the film tag is clicked.
     */
    private ArrayObjectAdapter mFilmGenreRowAdapter;
    /**
     * Created once in `onCreate` and reused across searches. `resetAll` empties it, and later
     * result pages are appended to it.
     */
    private ArrayObjectAdapter mProgramsRowAdapter;
    /**
     * Created once in `onCreate` and reused across searches. `resetAll` empties it, and later
     * result pages are appended to it.
     */
    private ArrayObjectAdapter mVideosRowAdapter;
    /**
     * Set only after the most-searched response arrives. It is re-added as the last row in most
     * rebuilds of `mRowsAdapter`.
     */
    private ArrayObjectAdapter mLoMasBuscadoRowAdapter;
    /**
     * Collects the `Item`s of the selected tag across pages. Each page is appended at the end, and
     * `resetAll` empties it.
     */
    private ArrayObjectAdapter mTagCategoryRowAdapter;

    /**
     * Header of the row shown when the search response is null. The row pairs this header with the
     * emptied programs adapter.
     */
    private HeaderItem mHeaderNoResults;

    /**
     * Maps tag name to page URL. Only items with both a name and a URL go in, so a listed tag
     * without a URL is never found here.
     */
    private LinkedHashMap<String, String> mLastTags;
    /**
     * Maps film genre name to page URL. It is filled on the same rule as `mLastTags`.
     */
    private LinkedHashMap<String, String> mFilmGenreTags;

    /**
     * Assigned on a background thread in `getSearch` and read later by the paging methods. They
     * rebuild their request URL from its program and video query paths.
     */
    private Search mLastSearch;

    /**
     * Label of the currently active tag, or null when no tag filter is shown. Clicking the same
     * label again clears it.
     */
    private String mLastTagSelected = null;

    /**
     * Paging counters start at 1. The selection listener increments them before the fetch, so a
     * request asks for page 2 the first time the end of a row is reached.
     */
    private int mProgramPage = 1;
    private int mTagPage = 1;
    private  int mVideoPage =  1;

    /**
     * These titles are cached because every paging rebuild re-creates the row headers from them.
     */
    private String mLoMasBuscadoRowAdapterTitle;
    private String mVideosRowAdapterTitle;
    private String mProgramsRowAdapterTitle;

    /**
     * Running counts of loaded items, shown against the server total in the row header. `resetAll`
     * returns them to 0.
     */
    private int mProgramRowElementCount = 0;
    private int mVideoRowElementCount = 0;

    /**
     * The cast makes this fragment usable only inside a `BaseActivity` host.
     */
    private BaseActivity mContext;



    /**
     * All setup, including creation of the row adapters, happens only when a host activity is
     * present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = (BaseActivity) getActivity();

        if (mContext != null)
        {
            /******************************************
             Adobe
             *****************************************/
            AdobeMobileSingleton.getInstance().sendScreenView(mContext, "Buscador", null);

            // Fills the window background with black behind the browse rows.
            BackgroundManager backgroundManager = BackgroundManager.getInstance(mContext);
            backgroundManager.setColor(Color.BLACK);
            backgroundManager.attach(mContext.getWindow());
            // Shows the subscription badge only when the user is logged in, user info is present
            // and the subscription is active. Every other case gets the regular logo.
            setBadgeDrawable(GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription() ? ContextCompat.getDrawable(mContext, R.drawable.rtve_play_plus_logo) : ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo));

            // Runs after the default badge is set, so a banner active right now replaces that
            // badge.
            checkBannerJJOO();


            // The results adapter must exist before `setSearchResultProvider`, so the fragment
            // gets a non-null adapter when it asks for results.
            mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setSearchResultProvider(this);
            setOnItemViewClickedListener(new ItemViewClickedListener());
            setOnItemViewSelectedListener(new ItemViewSelectedListener());


            // Only these three adapters are created up front. The tag cloud and most-searched
            // adapters are made when their responses arrive.
            mTagCategoryRowAdapter = new ArrayObjectAdapter(new TagCategoryPresenter(mContext));
            mProgramsRowAdapter = new ArrayObjectAdapter(new ProgramRowPresenter(mContext));
            mVideosRowAdapter = new ArrayObjectAdapter(new VideoRowPresenter(mContext));
            // Starts the start-up chain: tags first, then the most-searched row once the tag
            // result has been posted.
            getTags();
        }

    }


    /**
     * Compares the current instant in Europe/Madrid with start and end values parsed from the
     * configuration. The badge changes only strictly between them. Any missing field or parse
     * error is swallowed, and the badge is left unchanged.
     */
    private void checkBannerJJOO ()
    {
        try
        {
            if(EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getBannerJJOO() != null)
            {
                // The pattern has no offset, so Joda parses these values in the default time zone.
                // Comparing with `isAfter`/`isBefore` works on instants, not wall-clock text.
                DateTime dateInicio = DateTime.parse(EstructuraManager.getEstructura().getBannerJJOO().getFechaInicio(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));
                DateTime dateFin = DateTime.parse(EstructuraManager.getEstructura().getBannerJJOO().getFechaFin(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));
                DateTime dateNow = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));

                if (dateNow.isAfter(dateInicio) && dateNow.isBefore(dateFin))
                {
                    setBadgeDrawable( ContextCompat.getDrawable(mContext, R.drawable.rtve_play_logo_jjoo));
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Calls the predefined-search endpoint, passing an empty string when any configuration link is
     * missing. `shutdown` after `execute` still lets the queued task run, and the thread ends
     * afterwards. The UI part is posted to the main looper because leanback adapters must be
     * changed on that thread.
     */
    public void getTags()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here

            List<Item> respTags = Calls.getSearchTags
                    ( EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador() != null  && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlBuscadorPredef() != null ?  EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlBuscadorPredef() : "");
            new Handler(Looper.getMainLooper()).post(() -> {
                //UI Thread work here

                if(respTags != null)
                {
                    try
                    {
                        // Replaced on every call, so tags from an earlier response are dropped.
                        mLastTags = new LinkedHashMap<>();
                        List<String> mTagCloudRowAdapterAux = new ArrayList<>();
                        for(Item item : respTags)
                        {
                            if(item.getNavPagName() != null && item.getNavPagUrl() != null)
                            {
                                mLastTags.put(item.getNavPagName(), item.getNavPagUrl());
                            }

                            // Every item's name is listed, even one without a URL. Clicking such a
                            // name finds no map entry, so `getTagSearch` does nothing.
                            mTagCloudRowAdapterAux.add(item.getNavPagName());
                        }

                        mTagCloudRowAdapter = new ArrayObjectAdapter(new TagRowPresenter(mContext));
                        mTagCloudRowAdapter.addAll(0, mTagCloudRowAdapterAux);
                        // The tag cloud row is added without a header.
                        mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Called outside the null check, so the most-searched request starts even when
                // tags fail. Its row therefore lands after the tag row.
                getLoMasBuscado();

            });
        });
        executor.shutdown();
    }

    /**
     * Reads the most-searched URL and title from configuration, falling back to empty strings, and
     * fetches them on a background thread. The row is built on the main thread.
     */
    public void getLoMasBuscado()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here

            String lomasBuscTitle = "";
            String lomasBuscUrl = "";

            if(EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador() != null  && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlLomasBuscado() != null)
            {
                lomasBuscUrl =  EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlLomasBuscado();
                lomasBuscTitle = EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getTituloLomasBuscado();
            }

            Api respLoMasBuscado = Calls.getApi
                    (lomasBuscUrl);

            // The title is stored before posting, so later rebuilds can reuse it even when the
            // response is null.
            mLoMasBuscadoRowAdapterTitle = lomasBuscTitle;
            new Handler(Looper.getMainLooper()).post(() -> {
                //UI Thread work here

                if(respLoMasBuscado != null)
                {
                    try
                    {
                        mLoMasBuscadoRowAdapter = new ArrayObjectAdapter(new LoMasBuscadoRowPresenter(mContext));
                        // A response with no page throws inside this try. The row is then skipped
                        // and the adapter field stays set without being shown.
                        mLoMasBuscadoRowAdapter.addAll(0, respLoMasBuscado.getPage().getItems());
                        mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        });
        executor.shutdown();
    }


    /**
     * Trims the query and requires at least `search_min_text_character` characters. Shorter input
     * only shows a toast. Valid input is reported to analytics, and then the trimmed text is
     * searched.
     */
    private void checkTextAndSearch(String query)
    {
        try
        {
            if(query != null && query.trim().length() >= getResources().getInteger(R.integer.search_min_text_character) )
            {
                /******************************************
                 Adobe
                 *****************************************/
                AdobeMobileSingleton.getInstance().sendRF4_1(mContext, "Buscador", query.trim());
                getSearch(query.trim());
            }
            else
            {
                Toast.makeText(mContext, R.string.error_search_three_characters, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the URL as content base + "/results?search=" + encoded query + fixed context,
     * tipology and type parameters. For example, query "el tiempo" becomes "search=el%20tiempo".
     * Null is passed when the base is missing. The response is stored in `mLastSearch` for the
     * paging methods.
     */
    public void getSearch(String query)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here

            mLastSearch = Calls.getSearch
                    (  EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlContent() != null ?  EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlContent() +  "/results?search=" + Uri.encode(query) + "&context=tve&tipology=video&type=completo" : null);
            new Handler(Looper.getMainLooper()).post(() -> {
                //UI Thread work here

                try
                {
                    // Rows are added in a fixed order: tag cloud, programs, videos, most searched.
                    // This relies on `onQueryTextSubmit` having cleared `mRowsAdapter` through
                    // `resetAll`. A non-null response with neither programs nor videos shows no
                    // result rows and no "no results" row.
                    if (mLastSearch != null)
                    {
                        if (mTagCloudRowAdapter != null)
                        {
                            mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));
                        }

                        if (mLastSearch.hasPrograms())
                        {
                            setupProgramasRowAdapter();

                        }
                        if (mLastSearch.hasVideos())
                        {
                            setupVideosRowAdapter();
                        }
                        if (mLoMasBuscadoRowAdapterTitle != null && mLoMasBuscadoRowAdapter != null)
                        {
                            mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                        }
                    }
                    else
                    {

                        // The null branch clears the adapters itself, so the "no results" header
                        // is shown over an empty programs row between the tag cloud and
                        // most-searched rows.
                        mProgramsRowAdapter.clear();
                        mRowsAdapter.clear();

                        if (mTagCloudRowAdapter != null)
                        {
                            mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));
                        }

                        mHeaderNoResults = new HeaderItem(0,  getString(R.string.dont_find_any_result, query));
                        mRowsAdapter.add(new ListRow(mHeaderNoResults, mProgramsRowAdapter));

                        if (mLoMasBuscadoRowAdapterTitle != null && mLoMasBuscadoRowAdapter != null)
                        {
                            mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                        }
                    }
                }
                catch (Exception e)
                {
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Adds the first page's item count to the running total and formats the header as
     * loaded-of-total. For example, 20 items out of 57 gives "20" and "57". Items are inserted at
     * index 0 of the already-cleared adapter.
     */
    private void setupProgramasRowAdapter() {

        try {
            mProgramRowElementCount = mProgramRowElementCount + mLastSearch.getPrograms().getPage().getItems().size();

            mProgramsRowAdapterTitle = getString(R.string.search_programs_of, String.valueOf(mProgramRowElementCount), String.valueOf(mLastSearch.getPrograms().getPage().getTotal()));
            mProgramsRowAdapter.addAll(0, mLastSearch.getPrograms().getPage().getItems());
            mRowsAdapter.add(new ListRow(new HeaderItem(mProgramsRowAdapterTitle), mProgramsRowAdapter));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same as the programs setup for videos. For example, a first page of 12 out of 12 passes "12"
     * and "12" to `search_videos_of`.
     */
    private void setupVideosRowAdapter() {
        try {

            mVideoRowElementCount = mVideoRowElementCount + mLastSearch.getVideos().getPage().getItems().size();

            mVideosRowAdapterTitle = getString(R.string.search_videos_of, String.valueOf(mVideoRowElementCount), String.valueOf(mLastSearch.getVideos().getPage().getTotal()));
            mVideosRowAdapter.addAll(0, mLastSearch.getVideos().getPage().getItems());
            mRowsAdapter.add(new ListRow(new HeaderItem(mVideosRowAdapterTitle), mVideosRowAdapter));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Requests page `mProgramPage` of the program query path from the last search, appended to the
     * content base or to an empty string. The selection listener has already incremented the page
     * number.
     */
    private void getMoreProgramsSearch()
    {
        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                //Background work here

                Api respApi = Calls.getApiWithPage
                        (( EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlContent() != null ?  EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlContent() : "") +  mLastSearch.getPrograms().getQuery(), mProgramPage);
                new Handler(Looper.getMainLooper()).post(() -> {
                    //UI Thread work here

                    try
                    {

                        // A page number beyond `getTotalPages` is ignored, and the counter stays
                        // advanced. For example, with 3 pages, selecting the end again asks for
                        // page 4, which adds nothing.
                        if (respApi != null && respApi.getPage().getTotalPages() >= mProgramPage)
                        {
                            mRowsAdapter.clear();

                            // The running count grows with each accepted page. For example, 20 +
                            // 20 gives a header of "40 of total".
                            mProgramRowElementCount = mProgramRowElementCount + respApi.getPage().getItems().size();
                            mProgramsRowAdapterTitle = getString(R.string.search_programs_of, String.valueOf(mProgramRowElementCount), String.valueOf(respApi.getPage().getTotal()));
                            // New items are appended at the end, so already loaded items keep
                            // their positions.
                            mProgramsRowAdapter.addAll(mProgramsRowAdapter.size(), respApi.getPage().getItems());

                            // The row list is rebuilt in full, with the video and most-searched
                            // rows re-created from the cached titles and adapters, even when those
                            // adapters are empty.
                            mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));

                            mRowsAdapter.add(new ListRow(new HeaderItem(mProgramsRowAdapterTitle), mProgramsRowAdapter));

                            mRowsAdapter.add(new ListRow(new HeaderItem(mVideosRowAdapterTitle), mVideosRowAdapter));
                            mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                        }
                    }
                    catch (Exception e)
                    {
                    }
                });
            });
            executor.shutdown();

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Mirrors `getMoreProgramsSearch` for the video query path and `mVideoPage`. It appends to
     * `mVideosRowAdapter` and rebuilds the same four rows.
     */
    private void getMoreVideosSearch()
    {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                //Background work here

                Api respApi = Calls.getApiWithPage
                        (( EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlContent() != null ?  EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getUrlContent() : "") + mLastSearch.getVideos().getQuery(), mVideoPage);
                new Handler(Looper.getMainLooper()).post(() -> {
                    //UI Thread work here

                    try
                    {

                        // Pages past the total are dropped without changing the rows.
                        if (respApi != null && respApi.getPage().getTotalPages() >= mVideoPage)
                        {
                            mRowsAdapter.clear();

                            mVideoRowElementCount = mVideoRowElementCount + respApi.getPage().getItems().size();
                            mVideosRowAdapterTitle = getString(R.string.search_videos_of, String.valueOf(mVideoRowElementCount), String.valueOf(respApi.getPage().getTotal()));
                            mVideosRowAdapter.addAll(mVideosRowAdapter.size(), respApi.getPage().getItems());

                            mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));

                            mRowsAdapter.add(new ListRow(new HeaderItem(mProgramsRowAdapterTitle), mProgramsRowAdapter));

                            mRowsAdapter.add(new ListRow(new HeaderItem(mVideosRowAdapterTitle), mVideosRowAdapter));
                            mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                        }
                    }
                    catch (Exception e)
                    {
                    }
                });
            });
            executor.shutdown();

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Looks up the selected tag first in the tag cloud map and then in the film genre map, and
     * fetches page `mTagPage`. The first map wins when a name is in both. A name in neither map
     * does nothing. Each accepted page is appended to `mTagCategoryRowAdapter`, and the rows are
     * rebuilt.
     */
    private void getTagSearch()
    {
        try
        {
            if (mLastTagSelected != null && mLastTags != null && mLastTags.containsKey(mLastTagSelected))
            {

                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    //Background work here

                    Api respApi = Calls.getApiWithPage
                            (mLastTags.get(mLastTagSelected), mTagPage);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        //UI Thread work here

                        try {

                            if (respApi != null && respApi.getPage().getTotalPages() >= mTagPage) {
                                // The selected tag's label becomes the header of the tag's item
                                // row.
                                String mTitlePrevio = mLastTagSelected;

                                mTagCategoryRowAdapter.addAll(mTagCategoryRowAdapter.size(), respApi.getPage().getItems());

                                mRowsAdapter.clear();
                                mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));

                                mRowsAdapter.add(new ListRow(new HeaderItem(mTitlePrevio), mTagCategoryRowAdapter));
                                mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                            }
                        } catch (Exception e ){
                        }
                    });

                });
                executor.shutdown();

            }
            else
            {
                if (mLastTagSelected != null && mFilmGenreTags != null && mFilmGenreTags.containsKey(mLastTagSelected))
                {

                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        //Background work here

                        Api respApi = Calls.getApiWithPage
                                (mFilmGenreTags.get(mLastTagSelected), mTagPage);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            //UI Thread work here

                            try {

                                if (respApi != null && respApi.getPage().getTotalPages() >= mTagPage) {
                                    // In the genre branch, the "Peliculas" genre row is rebuilt
                                    // between the tag cloud and the genre's items, so the genre
                                    // choices stay visible while paging.
                                    String mTitlePrevio = mLastTagSelected;

                                    mTagCategoryRowAdapter.addAll(mTagCategoryRowAdapter.size(), respApi.getPage().getItems());

                                    mRowsAdapter.clear();
                                    mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));
                                    mRowsAdapter.add(new ListRow(new HeaderItem(PELICULAS_TAG), mFilmGenreRowAdapter));
                                    mRowsAdapter.add(new ListRow(new HeaderItem(mTitlePrevio), mTagCategoryRowAdapter));
                                    mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                                }
                            } catch (Exception e ){
                            }
                        });

                    });
                    executor.shutdown();

                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Empties the adapters reused across searches and tags, and resets the page counters and
     * totals. The tag cloud, genre and most-searched adapters, `mLastTagSelected` and
     * `mLastSearch` are left as they are.
     */
    private void resetAll()
    {
        mTagCategoryRowAdapter.clear();
        mProgramsRowAdapter.clear();
        mVideosRowAdapter.clear();
        mRowsAdapter.clear();

        mProgramPage = 1;
        mTagPage = 1;
        mVideoPage = 1;

        mProgramRowElementCount = 0;
        mVideoRowElementCount = 0;
    }


    /**
     * Tells rows apart by the presenter of each row's adapter at index 0, since each adapter here
     * is built with a single presenter. Items in all four content rows open the same detail
     * launcher. Strings come from the tag cloud or genre rows.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            try
            {
                if (item instanceof Item)
                {
                    Item selectedItem = (Item) item;

                    if (selectedItem != null && row != null  && row instanceof ListRow && ((ListRow) row).getAdapter() != null)
                    {
                        Presenter presenter = ((ListRow) row).getAdapter().getPresenter(0);

                        if (presenter != null)
                        {

                            if(presenter instanceof TagCategoryPresenter)
                            {
                                DetailLauncherUtils.goProgramaActivity(mContext, selectedItem.getId(), selectedItem.getContentType(), selectedItem.getSubType(), false);
                            }
                            else if(presenter instanceof LoMasBuscadoRowPresenter)
                            {
                                DetailLauncherUtils.goProgramaActivity(mContext, selectedItem.getId(), selectedItem.getContentType(), selectedItem.getSubType(), false);
                            }
                            else if (presenter instanceof ProgramRowPresenter)
                            {
                                DetailLauncherUtils.goProgramaActivity(mContext, selectedItem.getId(), selectedItem.getContentType(), selectedItem.getSubType(), false);
                            }
                            else if (presenter instanceof VideoRowPresenter)
                            {
                                DetailLauncherUtils.goProgramaActivity(mContext, selectedItem.getId(), selectedItem.getContentType(), selectedItem.getSubType(), false);
                            }
                        }
                    }
                }
                else if (item instanceof String)
                {
                    // Clicking the active tag again turns the filter off and shows just the tag
                    // cloud and most-searched rows.
                    if (mLastTagSelected != null && mLastTagSelected.equals(item))
                    {
                        resetAll();
                        mLastTagSelected = null;

                        mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));
                        mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));
                    }
                    else
                    {
                        // The new label is stored before `resetAll`, because `getTagSearch` reads
                        // it to choose the map and URL.
                        mLastTagSelected = item.toString();
                        resetAll();

                        // Only the film tag, and only when the configuration has a genre list,
                        // shows the genre row. Every other tag goes straight to `getTagSearch`.
                        if(TextUtils.normalize(mLastTagSelected).equalsIgnoreCase(PELICULAS_TAG) && EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador() != null  && EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getGenerospeliculas() != null)
                        {
                            mFilmGenreTags = new LinkedHashMap<>();
                            List<String> mTagCloudRowAdapterAux = new ArrayList<>();
                            // Genres without a URL are still listed but are not added to
                            // mFilmGenreTags.
                            for(Item itemAux : EstructuraManager.getEstructura().getTelevision().getSecciones().getBuscador().getGenerospeliculas())
                            {
                                if(itemAux.getNavPagName() != null && itemAux.getNavPagUrl() != null)
                                {
                                    mFilmGenreTags.put(itemAux.getNavPagName(), itemAux.getNavPagUrl());
                                }

                                mTagCloudRowAdapterAux.add(itemAux.getNavPagName());
                            }

                            // The tag cloud, the genre row and the most-searched row are shown at
                            // once while the first genre loads.
                            mRowsAdapter.add(new ListRow(mTagCloudRowAdapter));

                            mFilmGenreRowAdapter = new ArrayObjectAdapter(new TagRowPresenter(mContext));
                            mFilmGenreRowAdapter.addAll(0, mTagCloudRowAdapterAux);
                            mRowsAdapter.add(new ListRow(new HeaderItem(PELICULAS_TAG), mFilmGenreRowAdapter));
                            mRowsAdapter.add(new ListRow(new HeaderItem(mLoMasBuscadoRowAdapterTitle), mLoMasBuscadoRowAdapter));


                            // Open the first film genre automatically, when there is one
                            if (!mTagCloudRowAdapterAux.isEmpty())
                            {
                                // After 500 ms the first genre becomes the selected tag. The reset
                                // clears the rows added just above, and `getTagSearch` then
                                // rebuilds them with that genre's items through its genre branch.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                    mLastTagSelected = mTagCloudRowAdapterAux.get(0);

                                    resetAll();

                                    getTagSearch();

                                }, 500);
                            }
                        }
                        else
                        {
                            getTagSearch();
                        }
                    }
                }
            }
            catch (Exception e){
            }
        }
    }

    /**
     * Implements endless paging. When focus reaches the last item of the programs, videos or
     * tag-category row, the matching page counter goes up and the next page is requested. Rows are
     * only appended on success, so focusing the end again triggers another request.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            try
            {
                if (item != null && row != null && row instanceof ListRow && ((ListRow) row).getAdapter() != null)
                {
                    Presenter presenter = ((ListRow) row).getAdapter().getPresenter(0);

                    if (presenter != null && mProgramsRowAdapter != null && presenter instanceof ProgramRowPresenter && mProgramsRowAdapter.indexOf(item) == mProgramsRowAdapter.size() - 1 )
                    {

                        // Program and video paging requires a non-empty query path from the last
                        // search. Without one, the counter does not change.
                        if (mLastSearch != null && mLastSearch.getPrograms() != null && mLastSearch.getPrograms().getQuery() != null && !mLastSearch.getPrograms().getQuery().isEmpty())
                        {
                            mProgramPage ++;
                            getMoreProgramsSearch();
                        }
                    }
                    else if (presenter != null && mVideosRowAdapter != null && presenter instanceof VideoRowPresenter && mVideosRowAdapter.indexOf(item) == mVideosRowAdapter.size() - 1 )
                    {

                        if (mLastSearch != null && mLastSearch.getVideos() != null && mLastSearch.getVideos().getQuery() != null && !mLastSearch.getVideos().getQuery().isEmpty())
                        {
                            mVideoPage ++;
                            getMoreVideosSearch();
                        }
                    }
                    else if (presenter != null && mTagCategoryRowAdapter != null && presenter instanceof TagCategoryPresenter && item instanceof Item && mTagCategoryRowAdapter.indexOf(item) == mTagCategoryRowAdapter.size() - 1 )
                    {

                            // Tag paging has no query check here. `getTagSearch` does nothing
                            // unless the selected tag is in one of the maps.
                            mTagPage ++;
                            getTagSearch();
                    }
                }
            }
            catch (Exception e){  }
        }
    }


    /**
     * The fragment shows whatever rows are in this adapter. It is null if `onCreate` ran without
     * an activity.
     */
    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    /**
     * Returning true without searching means only a submitted query fetches results.
     */
    @Override
    public boolean onQueryTextChange(String newQuery) {
        return true;
    }

    /**
     * Clears the previous results before validating. An empty or too-short query therefore leaves
     * the rows empty, and for the short case shows only the toast.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        try
        {
            resetAll();

            if (query != null && !query.isEmpty())
            {
                checkTextAndSearch(query);
            }
        }
        catch (Exception e)
        {

        }

        return true;
    }



}
