/*
 * Fills a Swing list model with one TDatosCertLista row per trusted certificate, in list order.
 * Each row holds the certificate, short subject and issuer names, the expiry status from
 * GlobalFirma and a SHA-256 hash.
 */
package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Modelo usado para cargar los certificados de confianza en la lista
 *
 */
public class LMSeleccionCertificadoListaConfianza extends DefaultListModel {

    public void rellenaDatos(List<X509Certificate> certs) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // Rows are appended without clearing the model, so calling this twice lists each
        // certificate twice.
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate cert = certs.get(i);
            TDatosCertLista temp = new TDatosCertLista();

            // obCN_OU falls back to the OU value when the DN has no CN, and gives "" when it has
            // neither.
            temp.emitidoCorto = UtilFirma.obCN_OU(cert.getSubjectDN().getName()); //Hay raíces sin CN
            temp.emisorCorto = UtilFirma.obCN_OU(cert.getIssuerDN().getName());
            temp.estado = GlobalFirma.getEstadoCertCaducado(cert, sdf);
            temp.almacen = "Confianza";
            // alias2 records the certificate's position in certs, starting at 0.
            temp.alias2 = i;
            temp.hashCert = new UtilFirma().getCertificateHashSha256(cert);
            temp.cert = cert;

            this.addElement(temp);
        }
    }
}
