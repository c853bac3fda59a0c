package com.zenvizo.dss.utilfirma;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Sirve para recuperar los mensajes por idioma
 *
 */
public class Inter {

    //Variables para revisar el idioma
    private ResourceBundle bundle = null;

    public Inter(String idioma, String pais) {
        refresca(idioma, pais, "com/zenvizo/dss/utilfirma/resources/mensajes");
    }

    public Inter(String idioma, String pais, String resource) {
        refresca(idioma, pais, resource);
    }

    public void refresca(String idioma, String pais, String resource) {
        //Creamos un objeto Locale con el idioma que ha elegido
        Locale loc = new Locale(idioma, pais);
        //ojo: getBundle usa dinamicamente loc
        bundle = ResourceBundle.getBundle(resource, loc);
    }

    public String obMen(String idMensaje) {
        //Comprueba el mensaje.
        String ret;
        try {
            ret = bundle.getString(idMensaje);
        } catch (MissingResourceException e) {
            ret = null;
        }
        if (ret == null) {
            return idMensaje;
        }
        return ret;
    }
}
