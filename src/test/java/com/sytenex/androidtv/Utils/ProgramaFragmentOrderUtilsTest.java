package com.sytenex.androidtv.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Network.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The order rules of the programme page and its episode lists: ProgramaFragmentOrderUtils (called with the programme
 * type id, "in emission", "complete" and the season-change flag) and the season sort of Calls.getSeasons.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramaFragmentOrderUtilsTest {

    private static final String ASC = "multimedia_date_emission,asc";
    private static final String DESC = "multimedia_date_emission,desc";

    @Test
    public void videoOrder() {
        // A complete programme plays from the start; one in emission newest first, except another season.
        assertEquals(ASC, ProgramaFragmentOrderUtils.getOrderForVideos("132870", true, true, false));
        assertEquals(DESC, ProgramaFragmentOrderUtils.getOrderForVideos("132870", true, false, false));
        assertEquals(ASC, ProgramaFragmentOrderUtils.getOrderForVideos("132870", true, false, true));
        assertEquals(ASC, ProgramaFragmentOrderUtils.getOrderForVideos("132870", false, false, false));
        // Fixed newest-first types: news and special events only while in emission, the others always.
        assertEquals(DESC, ProgramaFragmentOrderUtils.getOrderForVideos("132534", true, false, true));
        assertEquals(ASC, ProgramaFragmentOrderUtils.getOrderForVideos("136522", false, false, false));
        for (String type : new String[]{"136613", "136525", "136521", "137650"}) {
            assertEquals(DESC, ProgramaFragmentOrderUtils.getOrderForVideos(type, false, false, true));
        }
        assertEquals(ASC, ProgramaFragmentOrderUtils.getOrderForVideos(null, false, false, false));
    }

    @Test
    public void seasonOrder() {
        // Unlike the videos, a complete programme lists its last season first.
        assertEquals("orden,DESC", ProgramaFragmentOrderUtils.getOrderForSeason("132870", false, true, false));
        assertEquals("orden,DESC", ProgramaFragmentOrderUtils.getOrderForSeason("132870", true, false, false));
        assertEquals("orden,ASC", ProgramaFragmentOrderUtils.getOrderForSeason("132870", true, false, true));
        assertEquals("orden,ASC", ProgramaFragmentOrderUtils.getOrderForSeason("132870", false, false, false));
        assertEquals("orden,DESC", ProgramaFragmentOrderUtils.getOrderForSeason("132534", true, false, true));
        assertEquals("orden,DESC", ProgramaFragmentOrderUtils.getOrderForSeason("137650", false, false, false));
    }

    @Test
    public void seasonsWithEpisodesSortedByTheirNumber() {
        Item program = new Gson().fromJson("{\"seasons\": [{\"id\": \"1\", \"orden\": 2, \"numEpisodes\": 5},"
                + "{\"id\": \"2\", \"orden\": 3, \"numEpisodes\": 0}, {\"id\": \"3\", \"orden\": 1, \"numEpisodes\": 1},"
                + "{\"id\": \"4\", \"orden\": 4, \"numEpisodes\": 2}]}", Item.class);
        assertEquals("[3, 1, 4]", ids(Calls.getSeasons(program, "orden,ASC")));
        assertEquals("[4, 1, 3]", ids(Calls.getSeasons(program, "orden,DESC")));
        // Any other order keeps the server's.
        assertEquals("[1, 3, 4]", ids(Calls.getSeasons(program, "orden,asc")));
        assertNull(Calls.getSeasons(new Gson().fromJson("{\"seasons\": []}", Item.class), "orden,ASC"));
        assertTrue(Calls.getSeasons(new Gson().fromJson("{\"seasons\": [{\"id\": \"1\", \"numEpisodes\": 0}]}", Item.class), null).isEmpty());
    }

    private static String ids(List<Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.getId());
        }
        return ids.toString();
    }
}
