/*
 * Names the menu item types the app accepts and filters menu entries down to them. checkMenuType
 * is a whitelist over MenuItem.getTipo, and the 4K cover entry is also gated on the device
 * display.
 */
package com.sytenex.androidtv.Utils;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;

public class MenuUtils {

    public static final String TIPO_PORTADA = "portada";
    public static final String TIPO_DIRECTOS = "directos";
    public static final String TIPO_PARRILLA = "parrilla";
    public static final String TIPO_PORTADA_4K = "portada4k";
    public static final String TIPO_BUSCADOR_AZ = "buscadorAZ";
    public static final String TIPO_SEGUIR_VIENDO = "seguirviendo";
    public static final String TIPO_INICIAR_SESION = "iniciarSesion";
    public static final String TIPO_CERRAR_SESION = "cerrarsesion";
    public static final String TIPO_SUBMENU = "submenu";
    public static final String TIPO_MIS_LISTAS = "mislistas";
    /**
     * Matched exactly, spelling included, against the type string in the menu data.
     */
    public static final String TIPO_CONTROL_PARENTAL = "control_parenntal";
    public static final String TIPO_INFORMACION = "informacion";

    /**
     * Returns false for a null or unlisted type. Every listed type except portada4k is accepted
     * unconditionally. portada4k is accepted only when DeviceUtils.is4KOrHigher(activity) is true.
     * Matching is case-sensitive because it is a String switch.
     */
    public static boolean checkMenuType(BaseActivity activity, MenuItem menuItem){
        boolean check = false;
        if (menuItem.getTipo()!=null){
            switch (menuItem.getTipo()){
                case TIPO_INFORMACION:
                case TIPO_SEGUIR_VIENDO:
                case TIPO_CONTROL_PARENTAL:
                case TIPO_MIS_LISTAS:
                case TIPO_CERRAR_SESION:
                case TIPO_INICIAR_SESION:
                case TIPO_BUSCADOR_AZ:
                case TIPO_DIRECTOS:
                case TIPO_PARRILLA:
                case TIPO_PORTADA:
                case TIPO_SUBMENU:
                    check = true;
                    break;
                case TIPO_PORTADA_4K:
                    if (DeviceUtils.is4KOrHigher(activity)){
                        check = true;
                    }
                    break;
                // Unknown types fall through here and leave check false.
                default:

            }
        }
        return check;
    }
}
