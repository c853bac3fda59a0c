package com.zenvizo.dss.utilfirma;

import java.io.File;

/**
 * Utilidades de rutas
 *
 */
public class UtilVisor {

    /**
     * Carpeta de la ruta de un archivo, sin separador final.
     */
    public static String getDirFile(String ruta) {
        return new File(ruta).getParent();
    }
}
