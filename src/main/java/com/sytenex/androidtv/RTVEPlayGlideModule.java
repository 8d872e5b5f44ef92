package com.sytenex.androidtv;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates com.sytenex.androidtv.RTVEPlayGlide
 * from it, the entry point the screens load their images through.
 */
@GlideModule(glideName = "RTVEPlayGlide")
public final class RTVEPlayGlideModule extends AppGlideModule {

    /**
     * The app declares no Glide modules in its manifest, so Glide need not look for them.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
