package com.sytenex.androidtv.ApiObject.Api;

/**
 * One entry of the get_previews request body. Nothing builds one, so it holds no fields.
 */
public class SparkGetPreviewsBodyItem {
}
