/*
 * Chooses the sort parameter used when listing a program's videos or seasons. Both methods apply
 * the same rules in the same order. A default-order flag wins outright. Then come program types
 * with a fixed descending order, some only for favorite programs. Finally, favorite programs
 * without parental control sort descending and everything else ascending.
 */
package com.sytenex.androidtv.Utils;

import com.sytenex.androidtv.Storage.Constants;

public class ProgramaFragmentOrderUtils {

    /**
     * Returns a "field,direction" string on multimedia_date_emission. For example, a documentary
     * type without default order gives desc. A favorite of another type with parental control
     * active gives asc.
     */
    public static String getOrderForVideos(String programTypeId, boolean isFavoriteProgram, boolean haveDefaultOrder, boolean haveParentalControl){
        if (haveDefaultOrder){
            return "multimedia_date_emission,asc";
        }else{
            try {
                if (isFavoriteProgram){
                    // Informativos/noticias and evento especial are forced descending only when
                    // the program is a favorite. Otherwise they fall through to the final rule.
                    if (programTypeId!=null && (programTypeId.equals(Constants.PROGRAM_TYPE_ID_INFORMATIVOS_NOTICIAS) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_EVENTO_ESPECIAL))){
                        //Programas con orden descendente fijo
                        return "multimedia_date_emission,desc";
                    }
                }
                // These four types are descending whether or not the program is a favorite.
                if (programTypeId!=null && (programTypeId.equals(Constants.PROGRAM_TYPE_ID_CONCIERTOS) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_ENTREVISTAS) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_REPORTAJES) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_DOCUMENTAL))){
                    //Programas con orden descendente fijo
                    return "multimedia_date_emission,desc";
                }
            }catch (Exception e){
                return "multimedia_date_emission,asc";
            }
            // Parental control overrides the favorite preference and keeps ascending order.
            if (isFavoriteProgram && !haveParentalControl){
                return "multimedia_date_emission,desc";
            }else{
                return "multimedia_date_emission,asc";
            }
        }
    }

    /**
     * Same decisions as getOrderForVideos but on the orden field, with uppercase directions. Note
     * that haveDefaultOrder here yields DESC, whereas for videos it yields asc.
     */
    public static String getOrderForSeason(String programTypeId, boolean isFavoriteProgram, boolean haveDefaultOrder, boolean haveParentalControl){
        if (haveDefaultOrder){
            return "orden,DESC";
        }else{
            try {
                if (isFavoriteProgram){
                    if (programTypeId!=null && (programTypeId.equals(Constants.PROGRAM_TYPE_ID_INFORMATIVOS_NOTICIAS) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_EVENTO_ESPECIAL))){
                        //Programas con orden descendente fijo
                        return "orden,DESC";
                    }
                }
                if (programTypeId!=null && (programTypeId.equals(Constants.PROGRAM_TYPE_ID_CONCIERTOS) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_ENTREVISTAS) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_REPORTAJES) || programTypeId.equals(Constants.PROGRAM_TYPE_ID_DOCUMENTAL))){
                    //Programas con orden descendente fijo
                    return "orden,DESC";
                }
            }catch (Exception e){
                // Unlike the video method, a failure here falls back to descending.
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
