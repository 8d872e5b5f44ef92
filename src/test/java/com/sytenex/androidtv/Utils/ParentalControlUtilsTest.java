/*
 * Feeds ParentalControlUtils.checkParentalControl a stored PIN, a stored age limit and an item,
 * then reads the outcome from the listener callbacks and from whether the PIN dialog was added.
 * The gate helper writes both preferences, builds a fresh activity and runs the check. It then
 * idles the main looper, looks for the dialog fragment and returns the collected text.
 */
package com.sytenex.androidtv.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Listener.ParentalControlListener;
import com.sytenex.androidtv.Storage.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The gate's age rules: which stored limit lets which rating play and which asks for the PIN.
 */
public class ParentalControlUtilsTest extends AppTest {

    /** "success", "canceled", "pin" (the dialog is shown) or "" (nothing), for a stored pin and limit and an item. */
    private String gate(String pin, String limit, Item item) {
        // This runs on every call because each gate starts from its own pin and limit; a null pin
        // is passed through as is to test the no-PIN case.
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_pin", pin);
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_age", limit);
        // A FragmentActivity is needed for its fragment manager, where the PIN dialog is looked up
        // by tag.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StringBuilder answer = new StringBuilder();
        ParentalControlUtils.checkParentalControl(activity, new ParentalControlListener() {
            @Override
            public void onParentalControlSuccess() {
                answer.append("success");
            }

            @Override
            public void onParentalControlCanceled() {
                answer.append("canceled");
            }
        }, item);
        // Running the main looper's pending work lets a dialog shown through the fragment manager
        // be added before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.getSupportFragmentManager().findFragmentByTag("ParentalControlDialog") != null) {
            answer.append("pin");
        }
        return answer.toString();
    }

    private static Item rated(String age) {
        // A null age leaves out ageRangeUid altogether, which gives an item with no rating.
        return new Gson().fromJson(age == null ? "{\"id\": \"2001\"}" : "{\"id\": \"2001\", \"ageRangeUid\": \"" + age + "\"}", Item.class);
    }

    @Test
    public void eachLimitAsksThePinOnlyAboveItself() {
        // Limit (7, 12, 13, 16, 18) -> the highest rating that plays, the lowest one that asks (none for 18).
        String[][] limits = {
                {"IF_REDAD2", "IF_REDAD2", "IF_REDAD5"},
                {"IF_REDAD5", "IF_REDAD5", "IF_REDAD3"},
                {"IF_REDAD3", "IF_REDAD3", "IF_REDAD6"},
                {"IF_REDAD6", "IF_REDAD6", "IF_REDAD4"},
                {"IF_REDAD4", "IF_REDAD4", null},
        };
        for (String[] limit : limits) {
            assertEquals(limit[0], "success", gate("1234", limit[0], rated(limit[1])));
            if (limit[2] != null) {
                assertEquals(limit[0], "pin", gate("1234", limit[0], rated(limit[2])));
                // The top rating asks for the PIN under every limit that has an asking rating,
                // which is every row but the last.
                assertEquals(limit[0], "pin", gate("1234", limit[0], rated("IF_REDAD4")));
            }
            // All-ages content never asks.
            assertEquals(limit[0], "success", gate("1234", limit[0], rated("IF_REDAD0")));
        }
    }

    @Test
    public void noControlWithoutPinOrRatingAndCanceledWithoutItem() {
        // With no PIN stored even the top rating plays, and an unrated item plays too. A null item
        // is reported as canceled, without the dialog being shown.
        assertEquals("success", gate(null, "IF_REDAD2", rated("IF_REDAD4")));
        assertEquals("success", gate("1234", "IF_REDAD2", rated(null)));
        assertEquals("canceled", gate("1234", "IF_REDAD2", null));
    }
}
