/*
 * A Swing list model holding one TDatosCertLista per signing certificate read from a key store.
 * rellenaDatos picks stores by flag, and each store method lists the token's keys and passes every
 * certificate to rellenaInfoCertificado. That method applies the issuer and subject filters, asks
 * the shared GlobalFirma for a status string and adds the entry. The constructor options decide
 * whether OCSP is queried, whether untrusted certificates are marked and whether only 'Válido'
 * entries are kept.
 */
package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Modelo usado para cargar los certificados en la lista de selección
 *
 */
public class LMSeleccionCertificado extends DefaultListModel {
    private GlobalFirma globalFirma;
    /**
     * Passed to getEstadoCert; when true, each trusted certificate may cost one OCSP request while
     * the list fills.
     */
    private boolean comprobarOCSP = true;
    private boolean mostrarSoloValidos = false;
    /**
     * Passed as soloConfianza, so untrusted certificates get a status that does not start with
     * 'Válido' and, when mostrarSoloValidos is also set, are left out.
     */
    private boolean mostrarSoloConfianza = false;
    /**
     * Handed to the TDatosCertInfo issuer and subject filters respectively.
     */
    private String[] filtrosEmisor = null;
    private String[] filtrosSujeto = null;

    public LMSeleccionCertificado(GlobalFirma gf, boolean compOCSP, boolean mSoloVal, boolean soloConfianza, String[] fEmi, String[] fSuj) {
        this.globalFirma = gf;
        this.comprobarOCSP = compOCSP;
        this.mostrarSoloValidos = mSoloVal;
        this.mostrarSoloConfianza = soloConfianza;
        this.filtrosEmisor = fEmi;
        this.filtrosSujeto = fSuj;
    }

    public void rellenaDatos(boolean[] almacenes) throws Exception {
        boolean[] al = almacenes;
        // Null selects all four stores, and a shorter array leaves the missing positions off; for
        // example, {true} considers only index 0.
        if (al == null) {
            al = new boolean[]{true, true, true, true};
        }

        String error = "";

        if (al.length > 0 && al[0]) {
            //Stores Windows
            try {
                rellenaDatosWindows();
            } catch (Exception e) {
                // A failure is collected instead of thrown at once, and after all flags are
                // checked one exception carries every message, each ending with a period and a
                // newline.
                error = error + e.getMessage() + ".\n";
            }
        }

        if (al.length > 1 && al[1]) {
            //Stores Mozilla
        }

        if (al.length > 2 && al[2]) {
            //Stores Apple
        }

        if (al.length > 3 && al[3]) {
            //Stores Pkcs11
        }

        if (!"".equals(error)) {
            throw new Exception(error);
        }
    }

    //Windows si se usa DSS
    public void rellenaDatosWindows() throws Exception {
        AbstractSignatureTokenConnection manager = null;
        try {
            // The list index i becomes the entry's alias, so it refers to a position in this
            // token's key list; the PIN passed along is an empty array.
            manager = new MSCAPISignatureToken();
            List<DSSPrivateKeyEntry> aliases = manager.getKeys();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            for (int i = 0; i < aliases.size(); i++) {
                X509Certificate cert = aliases.get(i).getCertificate().getCertificate();
                rellenaInfoCertificado("Windows", i, cert, sdf, "".toCharArray());
            }

        } catch (Exception e) {
            throw new Exception("Error cargando certificados Windows: " + e.getMessage());
        } finally {
            // Runs in finally, so the token is closed whether or not reading the keys failed.
            UtilFirma.cerrarManager(manager);

        }
    }

    //Pkcs12 si se usa DSS
    public void rellenaDatosPkcs12(String sArchivo) throws Exception {
        AbstractSignatureTokenConnection manager = null;
        try {

            // The PIN the user enters opens the PKCS#12 file, and the same array is stored in
            // every entry read from it.
            char[] sClave = UtilFirma.dialogoPreguntaClave(null, "Introduzca la clave o PIN del almacén PKCS12", "Pregunta");
            KeyStore.PasswordProtection pass = new KeyStore.PasswordProtection(sClave);
            manager = new Pkcs12SignatureToken(sArchivo, pass);

            List<DSSPrivateKeyEntry> aliases = manager.getKeys();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            for (int i = 0; i < aliases.size(); i++) {
                X509Certificate cert = aliases.get(i).getCertificate().getCertificate();
                // The label 'Pkcs12,' plus the file path is what the renderer matches by prefix.
                rellenaInfoCertificado("Pkcs12," + sArchivo, i, cert, sdf, sClave);
            }
        } catch (Exception e) {
            throw new Exception("Error cargando certificados PKCS12: " + e.getMessage());
        } finally {
            UtilFirma.cerrarManager(manager);
        }
    }

    public void rellenaInfoCertificado(String tipoAlmacen, int alias, X509Certificate cert, SimpleDateFormat sdf, char[] pin) throws Exception {
        TDatosCertLista temp = new TDatosCertLista();

        // Filtered-out certificates return before any status check, so they cause no OCSP call.
        // Their index is skipped, which leaves gaps in the alias numbers: entries 0 and 2 remain
        // when 1 is filtered out.
        if (TDatosCertInfo.certificadoPasaFiltrosIssuer(cert, filtrosEmisor) == false) {
            return;
        }
        if (TDatosCertInfo.certificadoPasaFiltrosSubject(cert, filtrosSujeto) == false) {
            return;
        }

        String dn = cert.getSubjectDN().getName();
        temp.emitidoCorto = UtilFirma.obCN(dn);

        dn = cert.getIssuerDN().getName();
        temp.emisorCorto = UtilFirma.obCN_OU(dn);

        // Depending on comprobarOCSP, this status may involve a network OCSP request.
        String estado = globalFirma.getEstadoCert(cert, comprobarOCSP, mostrarSoloConfianza, sdf);
        temp.estado = estado;

        temp.almacen = tipoAlmacen;
        temp.alias2 = alias;
        temp.hashCert=new UtilFirma().getCertificateHashSha256(cert);
        temp.pin = pin;
        temp.cert = cert;

        // With mostrarSoloValidos set, only entries whose status starts with 'Válido' are added;
        // the rest are built but discarded.
        if (mostrarSoloValidos) {
            if (estado.startsWith("Válido")) {
                this.addElement(temp);
            }
        } else {
            this.addElement(temp);
        }
    }
}
