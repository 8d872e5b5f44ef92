package com.sytenex.androidtv.Utils;

import android.content.Context;
import android.text.Html;

import org.joda.time.format.DateTimeFormat;

import java.text.Normalizer;

/**
 * The app's text helpers (not android.text.TextUtils).
 */
public class TextUtils {

    private static final String API_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";
    private static final String DISPLAY_DATE_FORMAT = "dd/MM/yyyy";

    /**
     * Removes accents and other diacritics, e.g. "Películas" becomes "Peliculas"; letter case is
     * kept, so callers compare ignoring case. Null stays null.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Returns the plain text of an HTML fragment (tags dropped, entities decoded). Null gives "".
     */
    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Turns an API date ("dd-MM-yyyy HH:mm:ss") into the day shown on screen ("dd/MM/yyyy"). A
     * value in any other format is returned as it is.
     */
    public static String getCorrectFormatDate(Context context, String date) {
        try {
            return DateTimeFormat.forPattern(API_DATE_FORMAT).parseDateTime(date).toString(DISPLAY_DATE_FORMAT);
        } catch (Exception e) {
            return date;
        }
    }
}
