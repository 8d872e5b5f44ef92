/*
 * Builds image URLs with size query parameters. A "?" or "&" is chosen depending on whether the
 * URL already has a query. getUrlResizer may replace the requested size with a fixed poster or
 * video-image size based on the URL path. The other methods append the given values unchanged.
 */
package com.sytenex.androidtv.Utils;

public class ResizerUtils {

    public static final int POSTER_WIDTH = 358;
    public static final int POSTER_HEIGHT = 506;
    public static final int VIDEO_IMAGE_WIDTH = 500;
    public static final int VIDEO_IMAGE_HEIGHT = 325;
    public static final int FIXED_SIZE_5 = 960;
    public static final int FIXED_SIZE_6 = 720;
    public static final int FIXED_SIZE_7 = 1920;
    public static final int FIXED_SIZE_8 = 1080;

    public static String getUrlResizer(String url, int rezW, int rezH){
        String finalUrl = url;
        try {
            // Poster URLs and vertical "/v/" URLs are forced to 358x506. Other "/v/" URLs are
            // forced to 500x325. Any other URL keeps the caller's size. A null url throws inside
            // the try, so the method returns null.
            if (finalUrl !=null && finalUrl.contains("imgPoster")){
                //Se escala a 358*506
                rezW = POSTER_WIDTH;
                rezH = POSTER_HEIGHT;
            }else if (url.contains("/v/") && url.contains("vertical")){
                //Se escala a 358*506
                rezW = POSTER_WIDTH;
                rezH = POSTER_HEIGHT;
            }else if (url.contains("/v/")){
                //Se escala a 500*325
                rezW = VIDEO_IMAGE_WIDTH;
                rezH = VIDEO_IMAGE_HEIGHT;
            }
            // For example, a "/v/" URL that already has a query gains "&w=500&h=325", while one
            // without a query gains "?w=500&h=325".
            finalUrl = finalUrl + (finalUrl.contains("?") ? "&" : "?") +"w="+rezW+"&h="+rezH;
        }catch (Exception ignored){}
        return finalUrl;
    }

    /**
     * No path-based override: the caller's width and height are always used. A null url comes back
     * as null.
     */
    public static String getUrlResizerWithoutLimitResizer(String url, int rezW, int rezH){
        try {
            url = url + (url.contains("?") ? "&" : "?") +"w="+rezW+"&h="+rezH;
        }catch (Exception ignored){}
        return url;
    }

    /**
     * Appends h before w, plus the cut value as given. A failure such as a null url returns null.
     */
    public static String getUrlResizerWithCutParam(String url, int rezW, int rezH, String cut){
        try {
            url = url + (url.contains("?") ? "&" : "?") +"h="+rezH+"&w="+rezW+"&cut="+cut;
        }catch (Exception ignored){
            url = null;
        }
        return url;
    }

    /**
     * Only the width is sent, leaving the height to the image server.
     */
    public static String getUrlResizerWidth(String url, int rezW){
        try {
            url = url + (url.contains("?") ? "&" : "?") +"w="+rezW;
        }catch (Exception ignored){
            url = null;
        }
        return url;
    }

}
