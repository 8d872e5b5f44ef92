package com.sytenex.androidtv.Listener;

/**
 * Result of the parental control gate (ParentalControlUtils / ParentalControlDialog).
 */
public interface ParentalControlListener {

    /** The item may be played: no control applies, or the right PIN was entered. */
    void onParentalControlSuccess();

    /** The gate failed or the PIN dialog was closed without the right PIN. */
    void onParentalControlCanceled();
}
