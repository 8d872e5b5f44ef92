/*
 * Formats a millisecond duration as a short "h/min/s" label.
 */
package com.sytenex.androidtv.Utils;

public class VideoDurationUtils {

    public static String getDurationWellFormed(long durationMs){
        // Whole hours, minutes and seconds are taken by successive integer division. For example,
        // 3,725,000 ms gives h=1, m=2, so the result is "1 h 2 min" and seconds are dropped.
        // 45,000 ms gives "45 s".
        int h   = (int)(durationMs / 3600000L);
        int m = (int)(durationMs - h * 3600000L) / 60000;
        int s = (int)(durationMs - h * 3600000L - m * 60000L) / 1000;
        String msg = "";
        if (h > 0){
            msg = String.format("%d h %d min", h, m);
        }else{
            if (m > 0){
                msg = String.format("%d min", m);
            }else{
                msg = String.format("%d s", s);
            }
        }
        return msg;
    }
}
