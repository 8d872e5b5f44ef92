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

    /** "success", "canceled", "pin" (the dialog is shown) or "" (nothing), for a stored pin/limit and an item. */
    private String gate(String pin, String limit, String itemJson) {
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_pin", pin);
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_age", limit);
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
        }, itemJson == null ? null : new Gson().fromJson(itemJson, Item.class));
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.getSupportFragmentManager().findFragmentByTag("ParentalControlDialog") != null) {
            answer.append("pin");
        }
        return answer.toString();
    }

    private String rated(String age) {
        return gate("1234", limitUnderTest, "{\"id\": \"2001\", \"ageRangeUid\": \"" + age + "\"}");
    }

    private String limitUnderTest;

    @Test
    public void eachLimitAsksThePinOnlyAboveItself() {
        // Limit -> [highest rating that plays, lowest one that asks]: 7, 12, 13, 16; 18 lets everything play.
        String[][] limits = {
                {"IF_REDAD2", "IF_REDAD2", "IF_REDAD5"},
                {"IF_REDAD5", "IF_REDAD5", "IF_REDAD3"},
                {"IF_REDAD3", "IF_REDAD3", "IF_REDAD6"},
                {"IF_REDAD6", "IF_REDAD6", "IF_REDAD4"},
                {"IF_REDAD4", "IF_REDAD4", null},
        };
        for (String[] limit : limits) {
            limitUnderTest = limit[0];
            assertEquals(limit[0], "success", rated(limit[1]));
            if (limit[2] != null) {
                assertEquals(limit[0], "pin", rated(limit[2]));
                assertEquals(limit[0], "pin", rated("IF_REDAD4"));
            }
            // All-ages content never asks.
            assertEquals(limit[0], "success", rated("IF_REDAD0"));
        }
    }

    @Test
    public void noControlWithoutPinOrRatingAndCanceledWithoutItem() {
        assertEquals("success", gate(null, "IF_REDAD2", "{\"id\": \"2001\", \"ageRangeUid\": \"IF_REDAD4\"}"));
        assertEquals("success", gate("1234", "IF_REDAD2", "{\"id\": \"2001\"}"));
        assertEquals("canceled", gate("1234", "IF_REDAD2", null));
    }
}
