package com.sytenex.androidtv.Utils;

public class ProgramaFragmentOrderUtils {

    /**
     * Returns the sort parameter for a program's videos. haveDefaultOrder always wins with
     * ascending order. Listed programs are fixed descending. Otherwise favourites without parental
     * control get newest first.
     */
    public static String getOrderForVideos(String programId, boolean isFavoriteProgram, boolean haveDefaultOrder, boolean haveParentalControl){
        if (haveDefaultOrder){
            return "multimedia_date_emission,asc";
        }else{
            try {
                if (isFavoriteProgram){
                    // These two ids are descending only when favourite, while the four ids below
                    // are descending in every case.
                    if (programId!=null && (programId.equals("132534") || programId.equals("136522"))){
                        //Programas con orden descendente fijo
                        return "multimedia_date_emission,desc";
                    }
                }
                if (programId!=null && (programId.equals("136613") || programId.equals("136525") || programId.equals("136521") || programId.equals("137650"))){
                    //Programas con orden descendente fijo
                    return "multimedia_date_emission,desc";
                }
            }catch (Exception e){
                return "multimedia_date_emission,asc";
            }
            if (isFavoriteProgram && !haveParentalControl){
                return "multimedia_date_emission,desc";
            }else{
                return "multimedia_date_emission,asc";
            }
        }
    }

    /**
     * This mirrors the video order using "orden" values. Unlike the video order, haveDefaultOrder
     * gives DESC here.
     */
    public static String getOrderForSeason(String programId, boolean isFavoriteProgram, boolean haveDefaultOrder, boolean haveParentalControl){
        if (haveDefaultOrder){
            return "orden,DESC";
        }else{
            try {
                if (isFavoriteProgram){
                    if (programId!=null && (programId.equals("132534") || programId.equals("136522"))){
                        //Programas con orden descendente fijo
                        return "orden,DESC";
                    }
                }
                if (programId!=null && (programId.equals("136613") || programId.equals("136525") || programId.equals("136521") || programId.equals("137650"))){
                    //Programas con orden descendente fijo
                    return "orden,DESC";
                }
            }catch (Exception e){
                return "orden,DESC";
            }
            if (isFavoriteProgram && !haveParentalControl){
                return "orden,DESC";
            }else{
                return "orden,ASC";
            }
        }
    }

}
