package com.zenvizo.dss.utilfirma;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSASN1Utils;

import java.security.cert.X509Certificate;

/**
 * Utilidades de cadenas
 *
 */
public class UtilCadenas {

    /**
     * Texto entre ini y fin, con la misma regla que TDatosCertInfo.cadenaEntre: "" sin ini, el
     * resto de la cadena sin fin.
     */
    public static String cadenaEntre(String contenido, String ini, String fin) {
        return new TDatosCertInfo().cadenaEntre(contenido, ini, fin);
    }

    /**
     * CN del sujeto del certificado, "" si no tiene.
     */
    public static String obSubjectCN(X509Certificate cert) {
        String cn = DSSASN1Utils.getSubjectCommonName(new CertificateToken(cert));
        return cn == null ? "" : cn;
    }
}
