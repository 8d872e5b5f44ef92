package com.sytenex.androidtv.Utils;

public class ResizerUtils {

    public static final int FIXED_SIZE_1 = 358;
    public static final int FIXED_SIZE_2 = 506;
    public static final int FIXED_SIZE_3 = 500;
    public static final int FIXED_SIZE_4 = 325;
    public static final int FIXED_SIZE_5 = 960;
    public static final int FIXED_SIZE_6 = 720;
    public static final int FIXED_SIZE_7 = 1920;
    public static final int FIXED_SIZE_8 = 1080;

    /**
     * Appends w and h query parameters, but poster and "/v/" urls override the requested size. For
     * example, "a/imgPoster.jpg" at 100x100 becomes "a/imgPoster.jpg?w=358&h=506". A null url
     * returns null.
     */
    public static String getUrlResizer(String url, int rezW, int rezH){
        String finalUrl = url;
        try {
            if (finalUrl !=null && finalUrl.contains("imgPoster")){
                //Se escala a 358*506
                rezW = FIXED_SIZE_1;
                rezH = FIXED_SIZE_2;
            }else if (url.contains("/v/") && url.contains("vertical")){
                //Se escala a 358*506
                rezW = FIXED_SIZE_1;
                rezH = FIXED_SIZE_2;
            }else if (url.contains("/v/")){
                //Se escala a 500*325
                rezW = FIXED_SIZE_3;
                rezH = FIXED_SIZE_4;
            }
            // Uses "&" when the url already has a query string and "?" otherwise.
            finalUrl = finalUrl + (finalUrl.contains("?") ? "&" : "?") +"w="+rezW+"&h="+rezH;
        }catch (Exception ignored){}
        return finalUrl;
    }

    /**
     * Keeps the caller's size with no overrides. A null url throws inside the try and comes back
     * as null.
     */
    public static String getUrlResizerWithoutLimitResizer(String url, int rezW, int rezH){
        try {
            url = url + (url.contains("?") ? "&" : "?") +"w="+rezW+"&h="+rezH;
        }catch (Exception ignored){}
        return url;
    }

    /**
     * Here h is written before w, and cut is passed through without checks.
     */
    public static String getUrlResizerWithCutParam(String url, int rezW, int rezH, String cut){
        try {
            url = url + (url.contains("?") ? "&" : "?") +"h="+rezH+"&w="+rezW+"&cut="+cut;
        }catch (Exception ignored){
            url = null;
        }
        return url;
    }

    public static String getUrlResizerWidth(String url, int rezW){
        try {
            url = url + (url.contains("?") ? "&" : "?") +"w="+rezW;
        }catch (Exception ignored){
            url = null;
        }
        return url;
    }

}
