/*
 * Exercises the parental control settings screen and the PIN dialog that guards rated content,
 * checking the values stored through PreferencesManager. The single test first saves a pin and an
 * age limit from the menu, then runs the dialog through ParentalControlUtils.checkParentalControl
 * with a listener that records its callbacks, and finally changes both values, which requires the
 * current pin. The steps depend on each other: the pin 1234 saved first is the one the dialog and
 * the later change check against.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.Gson;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Listener.ParentalControlListener;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.ParentalControlUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * J34: the parental control settings from the front page's menu, and the PIN dialog of the gate.
 */
public class ParentalControlActivityTest extends AppTest {

    /**
     * Preference keys the settings screen writes: the pin as entered, and the code stored for the
     * chosen age limit.
     */
    private static final String PIN = "com.sytenex.androidtv.key_parental_control_pin";
    private static final String AGE = "com.sytenex.androidtv.key_parental_control_age";

    /**
     * Resolves a string resource through the activity currently shown.
     */
    private String string(int id) {
        return mDriver.current().getString(id);
    }

    private void openSettings() {
        // Clicks the menu row's entry by its column, looked up by title.
        mDriver.card(0, mDriver.column(0, "CONTROL PARENTAL"));
        mDriver.untilActivity(ParentalControlActivity.class);
    }

    /**
     * Sets the text directly on the field, with no focus or key events.
     */
    private void setText(int id, String text) {
        ((EditText) mDriver.current().findViewById(id)).setText(text);
    }

    @Test
    public void setPinAndAgeThenTheDialogAcceptsOnlyThatPin() {
        launchToFrontPage();
        openSettings();
        // Nothing stored yet: no current pin is asked.
        assertFalse(mDriver.screenText().contains(string(R.string.parental_control_activity_current_pin)));
        setText(R.id.parental_control_new_pin, "1234");
        mDriver.click(string(R.string.parental_control_activity_age_12));
        mDriver.click(string(R.string.parental_control_activity_save));
        mDriver.untilActivity(PortadaActivity.class);
        // Saving 1234 with the 12 option stores the pin as entered and the code IF_REDAD5 as the
        // age.
        assertEquals("1234", PreferencesManager.getString(PIN, null));
        assertEquals("IF_REDAD5", PreferencesManager.getString(AGE, null));

        // A 13 rating is above the 12 limit: the dialog refuses another pin and accepts 1234.
        List<String> answers = new ArrayList<>();
        // The item is built from JSON with only an id and an ageRangeUid of IF_REDAD3; the
        // listener records each callback in order.
        ParentalControlUtils.checkParentalControl(mDriver.current(), new ParentalControlListener() {
            @Override
            public void onParentalControlSuccess() {
                answers.add("success");
            }

            @Override
            public void onParentalControlCanceled() {
                answers.add("canceled");
            }
        }, new Gson().fromJson("{\"id\": \"2001\", \"ageRangeUid\": \"IF_REDAD3\"}", Item.class));
        mDriver.until(string(R.string.parental_control_dialog_message));
        mDriver.type("4321");
        mDriver.click(string(R.string.accept));
        // A wrong pin shows the wrong-pin text, and neither callback fires.
        mDriver.until(string(R.string.parental_control_dialog_wrong_pin));
        assertTrue(answers.isEmpty());
        mDriver.type("1234");
        mDriver.click(string(R.string.accept));
        // After 300 ms exactly one success callback has been recorded and the dialog is gone.
        mDriver.waitMs(300);
        assertEquals("[success]", answers.toString());
        assertFalse(mDriver.screenText().contains(string(R.string.parental_control_dialog_message)));

        // Changing them asks for the current pin first: a wrong one changes nothing.
        openSettings();
        // Reopening the settings shows the stored 12 limit already checked.
        assertEquals(R.id.parental_control_age_12, ((android.widget.RadioGroup) mDriver.current().findViewById(R.id.parental_control_age_group)).getCheckedRadioButtonId());
        setText(R.id.parental_control_current_pin, "0000");
        setText(R.id.parental_control_new_pin, "5678");
        mDriver.click(string(R.string.parental_control_activity_save));
        // A wrong current pin only raises a toast and keeps the stored pin; the new-pin field
        // still holds 5678, which the next save uses.
        assertEquals(string(R.string.parental_control_activity_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", PreferencesManager.getString(PIN, null));
        setText(R.id.parental_control_current_pin, "1234");
        mDriver.click(string(R.string.parental_control_activity_age_16));
        mDriver.click(string(R.string.parental_control_activity_save));
        mDriver.untilActivity(PortadaActivity.class);
        assertEquals("5678", PreferencesManager.getString(PIN, null));
        assertEquals("IF_REDAD6", PreferencesManager.getString(AGE, null));
    }
}
