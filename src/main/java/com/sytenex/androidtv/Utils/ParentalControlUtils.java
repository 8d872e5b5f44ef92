/*
 * Decides whether an item may play under the stored parental-control settings. The answer always
 * goes through the listener. Allowed content calls onParentalControlSuccess directly. Restricted
 * content shows ParentalControlDialog, which is handed the same listener. Any exception reports
 * onParentalControlCanceled. Control is active only when both a PIN and an age limit are stored in
 * preferences.
 */
package com.sytenex.androidtv.Utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Dialog.ParentalControlDialog;
import com.sytenex.androidtv.Listener.ParentalControlListener;
import com.sytenex.androidtv.Storage.PreferencesManager;

public class ParentalControlUtils {

    /**
     * The context must be a FragmentActivity whenever the dialog is needed, since it is cast to
     * get the fragment manager.
     */
    public static void checkParentalControl(Context context, ParentalControlListener parentalControlListener, Item item){
        try {
            String pin = PreferencesManager.getString("com.sytenex.androidtv.key_parental_control_pin", null);
            String age = PreferencesManager.getString("com.sytenex.androidtv.key_parental_control_age", null);
            // Items without an age code, or with IF_REDAD0, pass immediately, as does any user
            // without both a PIN and an age limit.
            if (pin!=null && age!=null && item.getAgeRangeUid()!=null && !item.getAgeRangeUid().isEmpty() && !item.getAgeRangeUid().equals("IF_REDAD0")){
                //El control parental esta activo
                int ageValue = -1;
                // Converts the stored limit code into a strictness level, from 0 (no restriction)
                // up to 4. The order is not the numeric order of the codes: IF_REDAD4 is 0, REDAD2
                // is 1, REDAD5 is 2, REDAD3 is 3, REDAD6 is 4. An unlisted code stays at -1.
                switch (age){
                    case "IF_REDAD2":
                        ageValue = 1;
                        break;
                    case "IF_REDAD3":
                        ageValue = 3;
                        break;
                    case "IF_REDAD4":
                        ageValue = 0;
                        break;
                    case "IF_REDAD5":
                        ageValue = 2;
                        break;
                    case "IF_REDAD6":
                        ageValue = 4;
                        break;
                        default:
                }
                // Each level blocks a shrinking set of item codes. Level 1 blocks REDAD5, 3, 6 and
                // 4; level 2 blocks 3, 6 and 4; level 3 blocks 6 and 4; level 4 blocks only 4. For
                // example, stored IF_REDAD5 gives level 2: an IF_REDAD2 item succeeds, while an
                // IF_REDAD6 item opens the PIN dialog.
                if (ageValue == 0){
                    //0 -> 18 años
                    parentalControlListener.onParentalControlSuccess();
                }else if (ageValue == 1) {
                    //1 -> 7 años
                    if (item.getAgeRangeUid().equals("IF_REDAD5") ||
                    item.getAgeRangeUid().equals("IF_REDAD3") ||
                    item.getAgeRangeUid().equals("IF_REDAD6") ||
                    item.getAgeRangeUid().equals("IF_REDAD4")){
                        // The dialog takes over the decision and reports through the listener
                        // passed to newInstance.
                        ParentalControlDialog.newInstance(context, parentalControlListener).show(((FragmentActivity)context).getSupportFragmentManager(), "ParentalControlDialog");
                    }else{
                        parentalControlListener.onParentalControlSuccess();
                    }
                }else if (ageValue==2){
                    //2 -> 12 años
                    if (item.getAgeRangeUid().equals("IF_REDAD3") ||
                            item.getAgeRangeUid().equals("IF_REDAD6") ||
                            item.getAgeRangeUid().equals("IF_REDAD4")){
                        ParentalControlDialog.newInstance(context, parentalControlListener).show(((FragmentActivity)context).getSupportFragmentManager(), "ParentalControlDialog");
                    }else{
                        parentalControlListener.onParentalControlSuccess();
                    }
                }else if (ageValue==3){
                    // Level 3 comes from the stored IF_REDAD3 limit.
                    if (item.getAgeRangeUid().equals("IF_REDAD6") ||
                            item.getAgeRangeUid().equals("IF_REDAD4")){
                        ParentalControlDialog.newInstance(context, parentalControlListener).show(((FragmentActivity)context).getSupportFragmentManager(), "ParentalControlDialog");
                    }else{
                        parentalControlListener.onParentalControlSuccess();
                    }
                }else if (ageValue==4){
                    //4 -> 16 años
                    if (item.getAgeRangeUid().equals("IF_REDAD4")){
                        ParentalControlDialog.newInstance(context, parentalControlListener).show(((FragmentActivity)context).getSupportFragmentManager(), "ParentalControlDialog");
                    }else{
                        parentalControlListener.onParentalControlSuccess();
                    }
                }
            }else{
                //No tine control parental
                parentalControlListener.onParentalControlSuccess();
            }
        }catch (Exception e){
            // Exceptions from the preferences, the item getters or the FragmentActivity cast all
            // end as a cancellation, so playback is not started.
            parentalControlListener.onParentalControlCanceled();
        }
    }
}
