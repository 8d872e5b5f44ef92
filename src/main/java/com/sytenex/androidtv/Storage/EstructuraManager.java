package com.sytenex.androidtv.Storage;

import com.sytenex.androidtv.ApiObject.Estructura.Estructura;

import st.lowlevel.storo.Storo;

/**
 * Static holder of the app's structure. When nothing was set in this process (e.g. a start through
 * a home-screen channel entry, which only stores it in Storo), the structure Storo keeps under
 * Constants.SERIALIZED_ESTRUCTURA_KEY is read and held from then on.
 */
public class EstructuraManager {

    private static Estructura mEstructura;

    public static Estructura getEstructura() {
        if (mEstructura == null) {
            mEstructura = Storo.get(Constants.SERIALIZED_ESTRUCTURA_KEY, Estructura.class).execute();
        }
        return mEstructura;
    }

    public static void setEstructura(Estructura estructura) {
        mEstructura = estructura;
    }
}
