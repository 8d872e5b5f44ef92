package com.sytenex.androidtv.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.sytenex.androidtv.Listener.ParentalControlListener;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;

/**
 * Asks for the parental control PIN. The stored PIN calls onParentalControlSuccess and closes the
 * dialog; a wrong one shows an error and clears the field; closing the dialog without the right
 * PIN calls onParentalControlCanceled.
 */
public class ParentalControlDialog extends DialogFragment {

    private ParentalControlListener mListener;

    private EditText mPin;
    private TextView mError;

    /**
     * Set once the listener has been told the result, so it hears exactly one answer.
     */
    private boolean isAnswered;

    /**
     * The context is the host that shows the dialog; the dialog itself needs only the listener.
     */
    public static ParentalControlDialog newInstance(Context context, ParentalControlListener listener) {
        ParentalControlDialog dialog = new ParentalControlDialog();
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener lives only in memory: a dialog recreated without it has nothing to report
        // to, so it closes.
        if (mListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parental_control_dialog, container, false);
        mPin = view.findViewById(R.id.parental_control_dialog_pin);
        mError = view.findViewById(R.id.parental_control_dialog_error);
        view.findViewById(R.id.parental_control_dialog_accept).setOnClickListener(v -> checkPin());
        mPin.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                checkPin();
                return true;
            }
            return false;
        });
        return view;
    }

    /**
     * Compares the typed PIN with the stored one.
     */
    private void checkPin() {
        String storedPin = PreferencesManager.getString(Constants.KEY_PARENTAL_CONTROL_PIN, null);
        String typedPin = mPin.getText() != null ? mPin.getText().toString() : "";
        if (storedPin != null && storedPin.equals(typedPin)) {
            isAnswered = true;
            dismissAllowingStateLoss();
            if (mListener != null) {
                mListener.onParentalControlSuccess();
            }
        } else {
            mPin.setText("");
            mError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!isAnswered && mListener != null) {
            isAnswered = true;
            mListener.onParentalControlCanceled();
        }
    }
}
