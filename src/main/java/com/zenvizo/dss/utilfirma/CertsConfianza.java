package com.zenvizo.dss.utilfirma;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Lectura de los certificados de confianza
 *
 */
public class CertsConfianza {

    /**
     * Certificado X.509 (DER o PEM) leído hasta el final del stream, que no se cierra: puede ser la
     * entrada actual de un zip.
     */
    public static X509Certificate obCertArchivo(InputStream is) throws Exception {
        return obCertArchivo(is.readAllBytes());
    }

    /**
     * Certificado X.509 (DER o PEM) de los bytes dados.
     */
    public static X509Certificate obCertArchivo(byte[] datos) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(datos));
    }
}
