// Stand-in for the instream ad SDK's ad manager (SDK not available here): requests and shows no
// ad; start(plugin) ends the (empty) ad break at once, so the content plays as without ads.
package com.smartadserver.android.instreamsdk.admanager;

import android.content.Context;
import android.util.Log;

import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;
import com.smartadserver.android.instreamsdk.plugin.SVSContentPlayerPlugin;

public class SVSAdManager {

    private static final String TAG = "SVSAdManager";

    private final SVSAdPlacement mAdPlacement;

    /**
     * The last three arguments (ad rules, ad player configuration, content data) are always null
     * in the app and are ignored.
     */
    public SVSAdManager(Context context, SVSAdPlacement adPlacement, Object adRules, Object adPlayerConfiguration, Object contentData) {
        this.mAdPlacement = adPlacement;
        Log.d(TAG, "new SVSAdManager " + adPlacement);
    }

    public void start(SVSContentPlayerPlugin contentPlayerPlugin) {
        Log.d(TAG, "start " + mAdPlacement + ": no ad, content resumes");
        if (contentPlayerPlugin != null) {
            contentPlayerPlugin.adBreakEnded();
        }
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
