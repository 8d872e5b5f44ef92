package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;

/**
 * Parental control settings: a 4-digit pin and the highest age rating that plays without it,
 * stored under the keys ParentalControlUtils reads. Changing an existing pin asks for the current
 * one first.
 */
public class ParentalControlActivity extends BaseActivity {

    private static final int PIN_LENGTH = 4;

    private View mCurrentPinContainer;
    private EditText mCurrentPin;
    private EditText mNewPin;
    private RadioGroup mAgeGroup;
    private String mStoredPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parental_control_activity);

        referenceViews();

        mStoredPin = PreferencesManager.getString(Constants.KEY_PARENTAL_CONTROL_PIN, null);
        String storedAge = PreferencesManager.getString(Constants.KEY_PARENTAL_CONTROL_AGE, null);

        // The current pin is asked only when one is already stored.
        mCurrentPinContainer.setVisibility(mStoredPin != null ? View.VISIBLE : View.GONE);
        mAgeGroup.check(getAgeRadioId(storedAge));
        if (mStoredPin != null) {
            mCurrentPin.requestFocus();
        } else {
            mNewPin.requestFocus();
        }
    }

    private void referenceViews() {
        mCurrentPinContainer = findViewById(R.id.parental_control_current_pin_container);
        mCurrentPin = findViewById(R.id.parental_control_current_pin);
        mNewPin = findViewById(R.id.parental_control_new_pin);
        mAgeGroup = findViewById(R.id.parental_control_age_group);
    }

    /**
     * onClick of the save button: checks the current pin (when there is one) and the new pin, then
     * stores the pin and the chosen age value and closes the screen.
     */
    public void clickParentalControlSave(View v) {
        if (mStoredPin != null && !mStoredPin.equals(mCurrentPin.getText().toString())) {
            Toast.makeText(this, R.string.parental_control_activity_wrong_pin, Toast.LENGTH_LONG).show();
            return;
        }
        String newPin = mNewPin.getText().toString().trim();
        if (newPin.length() != PIN_LENGTH) {
            Toast.makeText(this, R.string.parental_control_activity_pin_length, Toast.LENGTH_LONG).show();
            return;
        }
        PreferencesManager.setString(Constants.KEY_PARENTAL_CONTROL_PIN, newPin);
        PreferencesManager.setString(Constants.KEY_PARENTAL_CONTROL_AGE, getAgeValue(mAgeGroup.getCheckedRadioButtonId()));
        Toast.makeText(this, R.string.parental_control_activity_saved, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Age value stored for each choice. IF_REDAD0 is never stored (ParentalControlUtils has no case
     * for it).
     */
    private String getAgeValue(int radioId) {
        if (radioId == R.id.parental_control_age_7) {
            return Constants.AGE_RANGE_UID_7;
        } else if (radioId == R.id.parental_control_age_12) {
            return Constants.AGE_RANGE_UID_12;
        } else if (radioId == R.id.parental_control_age_13) {
            return Constants.AGE_RANGE_UID_13;
        } else if (radioId == R.id.parental_control_age_16) {
            return Constants.AGE_RANGE_UID_16;
        }
        return Constants.AGE_RANGE_UID_18;
    }

    /**
     * Choice checked for a stored age value; no stored value checks the 18 limit.
     */
    private int getAgeRadioId(String age) {
        if (Constants.AGE_RANGE_UID_7.equals(age)) {
            return R.id.parental_control_age_7;
        } else if (Constants.AGE_RANGE_UID_12.equals(age)) {
            return R.id.parental_control_age_12;
        } else if (Constants.AGE_RANGE_UID_13.equals(age)) {
            return R.id.parental_control_age_13;
        } else if (Constants.AGE_RANGE_UID_16.equals(age)) {
            return R.id.parental_control_age_16;
        }
        return R.id.parental_control_age_18;
    }
}
