package com.sytenex.androidtv.ApiObject.Api;

import java.io.Serializable;

/**
 * Gson model for an item's publication state. Nothing reads its contents, so Gson skips the keys.
 */
public class PubState implements Serializable {

    private static final long serialVersionUID = 3946172017436018221L;
}
