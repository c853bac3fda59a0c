/*
 * Holds one row of a certificate list in public fields that list models fill in. By default the
 * strings and pin are empty, the references are null and alias2 is -1.
 */
package com.zenvizo.dss.utilfirma;

import java.security.cert.X509Certificate;

import javax.swing.JLabel;

/**
 * Fila de las listas de certificados
 *
 */
public class TDatosCertLista {
    public String emitidoCorto = "";
    public String emisorCorto = "";
    public String estado = "";
    public String almacen = "";
    public int alias2 = -1;
    public String hashCert = "";
    public char[] pin = "".toCharArray();
    public X509Certificate cert = null;
    public JLabel link = null;
}
