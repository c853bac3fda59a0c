package com.zenvizo.dss.utilfirma;

import java.awt.Component;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Ventana con las propiedades de un certificado
 *
 */
public class DInfoCertificados {

    /**
     * Muestra en una ventana modal el sujeto, el emisor, el número de serie, la validez y los
     * datos que distingue TDatosCertInfo.
     */
    public static void abrirCert(Component padre, X509Certificate cert) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        TDatosCertInfo dci = new TDatosCertInfo();
        dci.infoCertDistinguir(cert);

        JTextArea texto = new JTextArea("Sujeto: " + cert.getSubjectDN().getName()
                + "\nEmisor: " + cert.getIssuerDN().getName()
                + "\nNúmero de serie: " + cert.getSerialNumber()
                + "\nVálido desde: " + sdf.format(cert.getNotBefore()) + " hasta " + sdf.format(cert.getNotAfter())
                + "\n\n" + dci.listado().replace("\r\n", "\n"), 20, 60);
        texto.setEditable(false);
        texto.setCaretPosition(0);

        JOptionPane.showOptionDialog(padre, new JScrollPane(texto), "Propiedades del certificado",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{"Cerrar"}, "Cerrar");
    }
}
