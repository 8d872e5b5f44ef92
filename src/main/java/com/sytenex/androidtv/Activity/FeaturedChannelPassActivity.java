/*
 * Works as a pass-through screen. It reads a JSON item from the launching intent and, on a worker
 * thread, fetches the structure, caches it with Storo and refreshes the login data when signed in.
 * Back on the main thread it starts the analytics libraries that the structure enables, opens the
 * item's detail screen and closes itself. Every failure or missing-data path ends in
 * finishActivity, so the screen never stays open.
 */
package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Singleton.AdobeMobileSingleton;
import com.sytenex.androidtv.Singleton.ComscoreSingleton;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.lowlevel.storo.Storo;

public class FeaturedChannelPassActivity extends BaseActivity {

    /********************************************************************
     ***                          ATTRIBUTES                          ***
     ********************************************************************/
    public final static String EXTRA_ITEM = "com.sytenex.androidtv.featuredchannelpassactivity.extra_item";

    /********************************************************************
     ***                      INSTANCE METHODS                        ***
     ********************************************************************/

    /*
     *  ACTIVITY
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.featured_channel_pass_activity);

        try {
            if(getIntent() != null) {
                // A new single-thread executor is made on each onCreate so the blocking calls stay
                // off the main thread; the shutdown below still lets this queued task run to the
                // end.
                final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(() -> {
                    Gson gson = new Gson();

                    String itemJSON = getIntent().getStringExtra(FeaturedChannelPassActivity.EXTRA_ITEM);
                    if(itemJSON != null) {
                        Item item = gson.fromJson(itemJSON, Item.class);
                        Estructura estructura = Calls.getEstructura();

                        // Both the parsed item and the fetched structure are required; if either
                        // is null, the screen closes without navigating.
                        if(item != null && estructura != null) {
                            // The result of this cache write decides whether navigation happens at
                            // all; a failed put closes the screen.
                            boolean isSaved = Storo.put("com.sytenex.androidtv.estructura", estructura).execute();

                            // These run on the worker thread before the post below, so they have
                            // returned before the detail screen is launched.
                            if(GigyaUtils.isLogin()) {
                                Calls.tvRefreshToken();
                                Calls.getAndSaveInfoUser();
                            }

                            if(isSaved) {
                                // Library setup and activity launch are posted to the main looper
                                // because they take the activity as context.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        if(estructura.getStats() != null) {
                                            if(estructura.getStats().getAdobe()) {
                                                AdobeMobileSingleton.getInstance().initAdobeMobileLibrary(FeaturedChannelPassActivity.this);
                                            }
                                            if(estructura.getStats().getComscore()) {
                                                ComscoreSingleton.getInstance().initComscoreLibrary(FeaturedChannelPassActivity.this);
                                            }
                                        }
                                        // Prefers the last multimedia when present, using its id,
                                        // content type and subtype; otherwise it uses the item's
                                        // own id and content type with a null subtype.
                                        DetailLauncherUtils.goProgramaActivity(FeaturedChannelPassActivity.this, item.getLastMultimedia() != null ? item.getLastMultimedia().getId() : item.getId(), item.getLastMultimedia() != null ? item.getLastMultimedia().getContentType() : item.getContentType(), item.getLastMultimedia() != null ? item.getLastMultimedia().getSubType() : null, false);

                                        // Closing after the launch keeps this screen out of the
                                        // back stack.
                                        finishActivity();
                                    } catch (Exception e) {
                                        finishActivity();
                                    }
                                });
                            } else {
                                finishActivity();
                            }
                        } else {
                            finishActivity();
                        }
                    } else {
                        finishActivity();
                    }
                });
                singleThreadExecutor.shutdown();
            } else {
                finishActivity();
            }
        } catch (Exception e) {
            finishActivity();
        }
    }

    /********************************************************************
     ***                       PRIVATE METHODS                        ***
     ********************************************************************/
    private void finishActivity() {
        // Posts to the main looper because most callers run on the worker thread.
        new Handler(Looper.getMainLooper()).post(() -> finish());
    }
}
