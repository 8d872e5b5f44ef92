/*
 * Maps an age-range code to its age badge drawable resource.
 */
package com.sytenex.androidtv.Utils;

import com.sytenex.androidtv.R;

public class AgeRangeUtils {

    /**
     * IF_REDAD3 and IF_REDAD5 share the 12 badge. A null or unlisted code returns 0, so callers
     * must treat 0 as "no badge" rather than a resource id.
     */
    public static int getAgeRangeDrawable(String ageRangeUid) {
        int id = 0;
        if (ageRangeUid!=null){
            switch (ageRangeUid){
                case "IF_REDAD2":
                    id = R.drawable.age_range_7;
                    break;
                case "IF_REDAD3":
                case "IF_REDAD5":
                    id = R.drawable.age_range_12;
                    break;
                case "IF_REDAD6":
                    id = R.drawable.age_range_16;
                    break;
                case "IF_REDAD4":
                    id = R.drawable.age_range_18;
                    break;
                case "IF_REDAD0":
                    id = R.drawable.age_range_tp;
                    break;
                default:
                    id = 0;
            }
        }
        return id;
    }

}
