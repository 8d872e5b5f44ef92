/*
 * Opens the logged-in user's contents from the front page's menu card and checks the favourites
 * and continue-watching rows, their "view more" cards and the full lists they open. It also checks
 * deleting and playing from the continue-watching list, and loading that list's second page.
 * row(r) reads one row's line from the screen dump, and log() reads the joined request log.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytenex.androidtv.ApiObject.Gigya.SetHistoricBody;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;

import org.junit.Test;

/**
 * J15 and J14: the logged-in user's own contents from the front page's menu, their full lists, and the
 * continue-watching list's play / delete and paging.
 */
public class UserContentsActivityTest extends AppTest {

    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    /**
     * Calls column(r, "") before dumping, then returns the dump line for row r, whether the row is
     * titled (row 0 "Favoritos": ...) or not (row 0: ...); it returns "" when no line matches.
     */
    private String row(int r) {
        mDriver.column(r, "");
        for (String line : mDriver.dump().split("\n")) {
            if (line.startsWith("row " + r + " ") || line.startsWith("row " + r + ":")) {
                return line;
            }
        }
        return "";
    }

    @Test
    public void myContentsShowsFavouritesAndHistoryAndViewMoreOpensTheFullLists() {
        frontPageLoggedIn();
        mDriver.card(0, mDriver.column(0, "MIS CONTENIDOS"));
        mDriver.untilActivity(UserContentsActivity.class);
        String viewMore = mDriver.current().getString(R.string.presenters_view_more);
        // The view-more card follows the items, at column 1 after one favourite and at column 2
        // after two history videos.
        assertEquals(1, mDriver.column(0, viewMore));
        // Programme 1001's poster card shows its promo label.
        assertTrue(row(0), row(0).startsWith("row 0 \"Favoritos\": [Nuevos episodios"));
        assertEquals(2, mDriver.column(1, viewMore));
        assertTrue(row(1), row(1).contains("Capítulo 1") && row(1).contains("Capítulo 3"));

        // Column 1 of row 0 is the favourites view-more card, which opens the full list as an
        // untitled row.
        mDriver.card(0, 1);
        mDriver.untilActivity(UserContentsActivity.class);
        assertTrue(row(0), row(0).startsWith("row 0: [Nuevos episodios"));
        mDriver.run("back");
        // Column 2 of row 1 is the history view-more card, which opens SeguirViendoActivity.
        mDriver.card(1, 2);
        mDriver.untilActivity(SeguirViendoActivity.class);
        assertTrue(row(0), row(0).contains("Capítulo 1") && row(0).contains("Capítulo 3"));
    }

    @Test
    public void continueWatchingListDeletesOrPlays() {
        frontPageLoggedIn();
        mDriver.card(0, mDriver.column(0, "MIS CONTENIDOS"));
        mDriver.untilActivity(UserContentsActivity.class);
        mDriver.card(1, mDriver.column(1, mDriver.current().getString(R.string.presenters_view_more)));
        mDriver.untilActivity(SeguirViendoActivity.class);
        assertEquals(1, mDriver.column(0, "Capítulo 3"));

        // Deleting the first card (id 2001) leaves one card; [^|]* in the pattern allows no
        // separator, so Capítulo 3 must be the only card left.
        mDriver.card(0, 0);
        mDriver.click(mDriver.current().getString(R.string.delete));
        mDriver.waitMs(1000);
        assertTrue(log(), log().contains("/deleteHistoric/2001/ -> 200"));
        assertTrue(row(0), row(0).matches("row 0: \\[[^|]*Capítulo 3[^|]*]"));

        mDriver.card(0, 0);
        mDriver.click(mDriver.current().getString(R.string.play));
        mDriver.untilActivity(VodPlayerActivity.class);
    }

    @Test
    public void continueWatchingListLoadsTheNextPageAtItsLastRow() {
        frontPageLoggedIn();
        // 21 more videos watched: 23 in the history, 20 to a page, 4 to a grid row.
        for (int id = 2011; id <= 2031; id++) {
            SetHistoricBody body = new SetHistoricBody();
            body.setCmsId(String.valueOf(id));
            body.setProgress(10);
            body.setDuration(100);
            Calls.setHistoric(body);
        }
        mDriver.current().startActivity(new Intent(mDriver.current(), SeguirViendoActivity.class));
        mDriver.untilActivity(SeguirViendoActivity.class);
        // Row 4 is the last row of page 1, since 20 items at 4 per row fill rows 0 to 4, and no
        // page 2 has been requested yet.
        mDriver.column(4, "");
        assertFalse(log(), log().contains("getHistoric?tipology=VIDEO&page=2"));
        // Selecting row 4 requests page 2, whose 3 items form row 5; Capítulo 3 is the last of
        // them, at column 2.
        mDriver.select(4, 0);
        assertEquals(2, mDriver.column(5, "Capítulo 3"));
        assertTrue(log(), log().contains("getHistoric?tipology=VIDEO&page=2 -> 200"));
    }
}
