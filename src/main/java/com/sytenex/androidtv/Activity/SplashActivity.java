/*
 * Launch screen that runs a logo animation, asks once for a privacy and cookie choice, then loads
 * the app structure before routing onward. syncApp fetches the structure and locale on a worker
 * thread and stores the locale. It caches the structure in Storo and EstructuraManager and
 * refreshes login data, then posts navigation to the main thread. That navigation goes to an
 * information banner, a deep-link target or the home screen, in that order of priority. Deep links
 * arrive as two intent extras, a string and an int type, and checkDeeplink runs only when both are
 * set. A structure that fails to load or store ends in a blocking error dialog.
 */
package com.sytenex.androidtv.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Estructura.Locale;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Singleton.AdobeMobileSingleton;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.DetailLauncherUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.lowlevel.storo.Storo;

public class SplashActivity extends BaseActivity {

    /**
     * Deep-link string extra; its last path segment is used as the id in checkDeeplink.
     */
    public static final String KEY_DEEPLINK_DATA = "com.sytenex.androidtv.key_deeplink_data";
    /**
     * Deep-link type extra; -1 means absent. Type 1 is a program, 2 a video, 3 a live stream and 4
     * a link classified by its URL prefix.
     */
    public static final String KEY_DEEPLINK_TYPE = "com.sytenex.androidtv.key_deeplink_type";

    public View mSplashLogoBg;
    private View mSellosEuropeos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        referenceViews();
        beginAnimation();
    }

    private void referenceViews() {
        mSplashLogoBg = findViewById(R.id.splash_logo_bg);
        mSellosEuropeos = findViewById(R.id.sellos_europeos);
    }

    private void beginAnimation() {
        // The second image fades in 500 ms after start, during the logo scale.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            mSellosEuropeos.setVisibility(View.VISIBLE);
            mSellosEuropeos.startAnimation(AnimationUtils.loadAnimation(this, R.anim.sellos_europeos_fadein));
        }, 500);

        // The logo shrinks from 1.5x to 1x over 3 s around its centre (x pivot relative to the
        // parent, y pivot relative to itself); fillAfter keeps it at 1x when done.
        ScaleAnimation scale = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(3000);
        scale.setFillAfter(true);
        scale.setRepeatCount(0);
        mSplashLogoBg.startAnimation(scale);

        // The 3500 ms delay starts the privacy step only after the 3000 ms scale has finished.
        new Handler().postDelayed(() -> {
            // The presence of the key, not its value, decides whether to ask: accept stores true
            // and reject stores false, and both continue to syncApp. If the dialog cannot be
            // shown, sync continues without storing a choice, so the question returns next launch.
            if (!PreferencesManager.contains("com.sytenex.androidtv.NOTICE_OF_PRIVACY")) {
                try {
                    new AlertDialog.Builder(SplashActivity.this)
                            .setTitle(R.string.notice_of_privacy_title)
                            .setMessage(R.string.notice_of_privacy_alert)
                            .setPositiveButton(R.string.accept_all_cookies, (dialogInterface, i) -> {
                                PreferencesManager.setBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", true);
                                syncApp();
                            })
                            .setNegativeButton(R.string.reject_all_cookies, (dialogInterface, i) -> {
                                PreferencesManager.setBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false);
                                syncApp();
                            })
                            .setCancelable(false)
                            .show();
                } catch (Exception ignored) {
                    syncApp();
                }
            } else {
                syncApp();
            }
        }, 3500);
    }

    private void syncApp() {
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(() -> {
            // Both calls run one after the other on this worker thread, and either may return
            // null.
            Estructura estructura = Calls.getEstructura();
            Locale locale = Calls.getLocale();

            try {
                // A locale from the server is used when non-empty; otherwise the device default is
                // uppercased, so en_US is stored as EN_US.
                PreferencesManager.setString("com.sytenex.androidtv.device_locale",
                        locale != null && locale.getLocale() != null && !locale.getLocale().isEmpty() ?
                                locale.getLocale() : java.util.Locale.getDefault().toString().toUpperCase());
            } catch (Exception ignored) {
            }

            if (estructura != null) {
                // The analytics library is initialised only when the structure's stats flag asks
                // for it.
                if (estructura.getStats() != null && estructura.getStats().getAdobe()) {
                    AdobeMobileSingleton.getInstance().initAdobeMobileLibrary(SplashActivity.this);
                }

                // The structure is persisted with Storo and also kept in memory by
                // EstructuraManager. Only the success of the Storo write decides whether
                // navigation happens or the error dialog appears.
                boolean putted = Storo.put("com.sytenex.androidtv.estructura", estructura).execute();
                EstructuraManager.setEstructura(estructura);

                // For a logged-in user, the token refresh and user-info fetch are called on this
                // worker before navigation is posted.
                if (GigyaUtils.isLogin()) {
                    Calls.tvRefreshToken();
                    Calls.getAndSaveInfoUser();
                }

                if (putted) {
                    // startActivity and finish run on the main thread, so routing is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // An active information banner takes priority over both deep links and
                            // the home screen.
                            if (EstructuraManager.getEstructura() != null &&
                                    EstructuraManager.getEstructura().getBannerInformacion() != null &&
                                    EstructuraManager.getEstructura().getBannerInformacion().isActive()) {

                                Intent myIntent = new Intent(SplashActivity.this, BannerInformacionActivity.class);
                                startActivity(myIntent);
                                finish();

                            } else {
                                // Computed up front but used only on the home-screen path.
                                boolean bannerPuntuaActive = EstructuraManager.getEstructura() != null &&
                                        EstructuraManager.getEstructura().getBannerPuntua() != null &&
                                        EstructuraManager.getEstructura().getBannerPuntua().isActive();

                                String deepLinkData = null;
                                int iDeepLinkType = -1;

                                try {
                                    // Each extra is read in its own try, so a failure reading one
                                    // leaves the other's default in place.
                                    if (getIntent() != null && getIntent().getExtras() != null)
                                        deepLinkData = getIntent().getStringExtra(KEY_DEEPLINK_DATA);

                                } catch (Exception ignored) {
                                }

                                try {
                                    if (getIntent() != null && getIntent().getExtras() != null)
                                        iDeepLinkType = getIntent().getIntExtra(KEY_DEEPLINK_TYPE, -1);

                                } catch (Exception ignored) {
                                }

                                // A deep link needs both the string and a type other than -1;
                                // otherwise the home screen opens.
                                if (deepLinkData != null && -1 != iDeepLinkType) {
                                    checkDeeplink(deepLinkData, iDeepLinkType);

                                } else {
                                    if (bannerPuntuaActive) {
                                        // si le toca pedir la puntuación subimos el contador
                                        PreferencesManager.setInt("rtve.tablet.android.app_execution_succesdull",
                                                (PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 1) + 1));
                                    }

                                    Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                                    startActivity(myIntent);
                                    finish();
                                }
                            }

                        } catch (Exception e) {
                            // Any exception while routing shows the same error as a failed
                            // structure load.
                            showEstructureError();
                        }
                    });

                } else {
                    showEstructureError();
                }

            } else {
                showEstructureError();
            }
        });
        singleThreadExecutor.shutdown();
    }

    private void checkDeeplink(String deepLinkData, int iDeepLinkType) {
        // The guard is repeated here, so the method does nothing when called without both values.
        if (deepLinkData != null && -1 != iDeepLinkType) {

            try {
                // Every branch uses the link's last path segment as the id; a path ending in
                // "/12345" gives "12345".
                Uri uri = Uri.parse(deepLinkData);

                switch (iDeepLinkType) {
                    // Type 2 looks the video up by id on a worker thread. If it is found, its
                    // detail screen opens after 1 s on the main thread; if not, the home screen
                    // opens.
                    case 2:
                        final ExecutorService videoExecutor = Executors.newSingleThreadExecutor();
                        videoExecutor.execute(() -> {
                            final Item video = Calls.getVideo(uri.getLastPathSegment());

                            if (video != null) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    DetailLauncherUtils.goProgramaActivity(SplashActivity.this, video.getId(), "video",
                                            video.getSubType(), true);
                                    finish();
                                }, 1000);
                            } else {
                                Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                                startActivity(myIntent);
                                finish();
                            }
                        });
                        videoExecutor.shutdown();
                        break;
                    // Type 1 follows the same pattern as type 2, but looks up a program and opens
                    // its detail screen.
                    case 1:
                        final ExecutorService programExecutor = Executors.newSingleThreadExecutor();
                        programExecutor.execute(() -> {
                            final Item program = Calls.getProgram(uri.getLastPathSegment());

                            if (program != null) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                    DetailLauncherUtils.goProgramaActivity(SplashActivity.this, program.getId(), "program",
                                            program.getSubType(), false);
                                    finish();
                                }, 1000);
                            } else {
                                Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                                startActivity(myIntent);
                                finish();
                            }
                        });
                        programExecutor.shutdown();
                        break;
                    // Type 4 picks its action from the first URL prefix the link contains, checked
                    // in this order: video, program, live stream, web section, live API. A link
                    // matching none of them opens the home screen.
                    case 4:
                        if (deepLinkData.contains("https://play.rtve.es/v/")) {
                            final ExecutorService videoLinkExecutor = Executors.newSingleThreadExecutor();
                            videoLinkExecutor.execute(() -> {
                                final Item video = Calls.getVideo(uri.getLastPathSegment());

                                if (video != null) {
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        DetailLauncherUtils.goProgramaActivity(SplashActivity.this, video.getId(), "video",
                                                video.getSubType(), true);
                                        finish();
                                    }, 1000);
                                } else {
                                    Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                                    startActivity(myIntent);
                                    finish();
                                }
                            });
                            videoLinkExecutor.shutdown();

                        } else if (deepLinkData.contains("https://play.rtve.es/pr/")) {
                            final ExecutorService programLinkExecutor = Executors.newSingleThreadExecutor();
                            programLinkExecutor.execute(() -> {
                                final Item program = Calls.getProgram(uri.getLastPathSegment());

                                if (program != null) {
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        DetailLauncherUtils.goProgramaActivity(SplashActivity.this, program.getId(), "program",
                                                program.getSubType(), false);
                                        finish();
                                    }, 1000);
                                } else {
                                    Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                                    startActivity(myIntent);
                                    finish();
                                }
                            });
                            programLinkExecutor.shutdown();

                        } else if (deepLinkData.contains("https://play.rtve.es/d/")) {
                            // For a live-stream link, a minimal Item with only the asset id and a
                            // localized title is built and handed to the live player.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Item directo = new Item();
                                directo.setIdAsset(uri.getLastPathSegment());
                                directo.setTitulo(getString(R.string.live_emission));

                                PlayerLauncherUtils.launchLiveVideo(SplashActivity.this, directo, null, false);
                                finish();
                            }, 1000);

                        } else if (deepLinkData.contains("https://www.rtve.es/play/")) {
                            // The whole web-section link is passed on as the content URL, with the
                            // app name as the screen title.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent = new Intent(SplashActivity.this, SubPortadaActivity.class);
                                intent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_title", getString(R.string.app_name));
                                intent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content", deepLinkData);
                                startActivity(intent);
                                finish();
                            }, 1000);

                        } else if (deepLinkData.contains("https://api.rtve.es/api/lives/")) {
                            // A live API link opens the list of live channels, not a single
                            // stream.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent myIntent = new Intent(SplashActivity.this, DirectosActivity.class);
                                startActivity(myIntent);
                                finish();
                            }, 1000);

                        } else {
                            Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                            startActivity(myIntent);
                            finish();
                        }
                        break;
                    // Type 3 launches the live player directly, like the live-stream link branch,
                    // without checking the URL prefix.
                    case 3:
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            Item directo = new Item();
                            directo.setIdAsset(uri.getLastPathSegment());
                            directo.setTitulo(getString(R.string.live_emission));

                            PlayerLauncherUtils.launchLiveVideo(SplashActivity.this, directo, null, false);
                            finish();
                        }, 1000);
                        break;
                    // Unknown types go straight to the home screen with no delay.
                    default:
                        Intent myIntent = new Intent(SplashActivity.this, PortadaActivity.class);
                        startActivity(myIntent);
                        finish();
                        break;
                }

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The dialog is posted to the main looper, so this can be called from the worker thread. Its
     * only button finishes the activity, and the dialog cannot be cancelled.
     */
    private void showEstructureError() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.estructure_error)
                        .setPositiveButton(R.string.exit, (dialogInterface, i) -> finish())
                        .setCancelable(false)
                        .show();
            } catch (Exception ignored) {
            }
        });
    }
}
