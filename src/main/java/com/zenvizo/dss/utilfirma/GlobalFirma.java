/*
 * Holds the signing and validation setup shared across the program: two DSS certificate verifiers,
 * the time-stamp source and a single pool of trusted certificates. The constructor wires both
 * verifiers to the same trusted source, CRL source and OCSP source, so certificates loaded later
 * through any carga* method count for both. esConfianza reads that pool to find a certificate's
 * direct issuer, and the OCSP checks and getEstadoCert rely on it before asking about revocation.
 * getEstadoCert combines date, key-usage, trust and revocation checks into one status string, and
 * callers test its 'Válido' prefix.
 */
package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.util.UtilDSS;
import com.zenvizo.utilssl.AllSSLCommonsDataLoaderDSS63;
import com.zenvizo.utilssl.UtilSSL;

import eu.europa.esig.dss.enumerations.RevocationReason;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.X500PrincipalHelper;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.ListCertificateSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Mantiene toda la información estática necesaria para realizar la firma. En
 * especial lo relativo a la validación y el TSA. También se encarga de
 * cargar los certificados de confianza que se vayan a usar para validar firmas y
 * para obtener los candidatos a firmar.
 *
 */
public class GlobalFirma {

    /**
     * Fixed time-stamp service addresses that callers may pass to the constructor; nothing in this
     * class reads them itself.
     */
    public static final String tsaUrlAccv = "http://tss.accv.es:8318/tsa";
    public static final String tsaUrlIzenpe = "http://tsa.izenpe.com";
    public static final String tsaUrlCatCert = "http://psis.catcert.net/psis/catcert/tsp";

    ///////////////////////////////////////////////////////////////////////////
    // Campos //
    ///////////////////////////////////////////////////////////////////////////
    private CommonCertificateVerifier commonCertificateVerifier = null; //Proceso normal

    /**
     * Set up exactly like commonCertificateVerifier with the same source objects, but it is a
     * separate instance, so a setting changed later on one verifier does not reach the other.
     */
    private CommonCertificateVerifier commonCertificateVerifierPadesCompletar = null; //Para completar firmas PAdES

    /**
     * The one trusted pool behind both verifiers; every carga* method adds to it, and esConfianza
     * and listaCertsConfianza read from it.
     */
    private CommonTrustedCertificateSource localComTrustCertificateSource = null;

    /**
     * Created once in the constructor from tsaFirmar; getTSPSource always hands out this same
     * instance.
     */
    private TSPSource tspSource = null;
    private String tsaFirmar = null;
    /**
     * Null means no EPES policy id, because setIdPoliticaEPES stores an empty string as null.
     */
    private String idPoliticaEPES = null;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor //
    ///////////////////////////////////////////////////////////////////////////
    public GlobalFirma(String tsa) throws Exception {
        super();
        UtilSSL.ajustaSSL();
        tsaFirmar = tsa;

        commonCertificateVerifier = new CommonCertificateVerifier();
        commonCertificateVerifierPadesCompletar = new CommonCertificateVerifier();

        localComTrustCertificateSource = new CommonTrustedCertificateSource();

        // Both verifiers are given the same source object, so certificates added to it later are
        // seen when either verifier consults its trusted sources.
        commonCertificateVerifier.setTrustedCertSources(new CertificateSource[]{localComTrustCertificateSource});
        commonCertificateVerifierPadesCompletar.setTrustedCertSources(new CertificateSource[]{localComTrustCertificateSource});

        AllSSLCommonsDataLoaderDSS63 commonsHttpDataLoader = new AllSSLCommonsDataLoaderDSS63();

        // One CRL source, fetching through the AllSSLCommonsDataLoaderDSS63 loader, is shared by
        // both verifiers.
        OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
        onlineCRLSource.setDataLoader(commonsHttpDataLoader);
        commonCertificateVerifier.setCrlSource(onlineCRLSource);
        commonCertificateVerifierPadesCompletar.setCrlSource(onlineCRLSource);

        // OCSP gets its own OCSPDataLoader instead of the CRL loader, and the same
        // OnlineOCSPSource goes to both verifiers.
        OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
        OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
        onlineOCSPSource.setDataLoader(ocspDataLoader);
        commonCertificateVerifier.setOcspSource(onlineOCSPSource);
        commonCertificateVerifierPadesCompletar.setOcspSource(onlineOCSPSource);

        // The TSA address is fixed here and nothing in this class sets it again, so signing with
        // another TSA needs a new GlobalFirma.
        OnlineTSPSource tspTemp = new OnlineTSPSource(tsaFirmar);
        tspTemp.setDataLoader(new TimestampDataLoader());
        tspSource = tspTemp;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Funciones get //
    ///////////////////////////////////////////////////////////////////////////
    public CommonCertificateVerifier getCommonCertificateVerifier() {
        return commonCertificateVerifier;
    }

    public CommonCertificateVerifier getCommonCertificateVerifierPadesCompletar() {
        return commonCertificateVerifierPadesCompletar;
    }

    public TSPSource getTSPSource() {
        return tspSource;
    }

    public String getTSA() {
        return tsaFirmar;
    }

    /**
     * Unwraps each CertificateToken of the trusted pool into a new list; an empty pool gives an
     * empty list.
     */
    public List<X509Certificate> listaCertsConfianza() {
        List<X509Certificate> ret = new ArrayList<X509Certificate>();
        Iterator<CertificateToken> lCerts = localComTrustCertificateSource.getCertificates().iterator();
        while (lCerts.hasNext()) {
            ret.add(lCerts.next().getCertificate());
        }
        return ret;
    }

    public void setIdPoliticaEPES(String id) {
        // Storing an empty string as null gives "not set" one form, and a null argument stays
        // null.
        if ("".equals(id)) {
            this.idPoliticaEPES = null;
        } else {
            this.idPoliticaEPES = id;
        }
    }

    public String getIdPoliticaEPES() {
        return idPoliticaEPES;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Carga certificados //
    ///////////////////////////////////////////////////////////////////////////
    public void cargaCertificadosDefecto() throws Exception {
        // Loads the zip bundled on the classpath at this fixed resource path into the shared pool;
        // cargaCertificadosRecursoJar does the same for any resource path.
        new UtilDSS().cargaCertConfianzaRecursoZip("com/zenvizo/dss/utilfirma/certs/certs.zip", localComTrustCertificateSource);
    }

    public void cargaCertificadosRecursoJar(String rutaRecurso) throws Exception {
        new UtilDSS().cargaCertConfianzaRecursoZip(rutaRecurso, localComTrustCertificateSource);
    }

    public void cargaCertificadosLista(String sZip) throws Exception {
        // The path UtilVisor.getDirFile derives from sZip's absolute path, plus a separator, must
        // exist; if it does not, the method returns without loading anything and without an error.
        String cache=UtilVisor.getDirFile(new File(sZip).getAbsolutePath())+File.separatorChar;
        if (new File(cache).exists()){
            new UtilDSS().cargaCertConfianzaArchivoZip(sZip, localComTrustCertificateSource);
        }
    }

    /**
     * Fetches the trusted lists online, using the same derived path of sZip as cache, and writes
     * them into sZip. Nothing is added to the trusted pool here, so cargaCertificadosLista must be
     * called afterwards to use them.
     */
    public void generaCertificadosListaUE(String sZip) throws Exception {
        String cache=UtilVisor.getDirFile(new File(sZip).getAbsolutePath())+File.separatorChar;
        UtilDSS utilDSS = new UtilDSS();
        TrustedListsCertificateSource tzip = utilDSS.obConfianzasEuropeasOnline(cache);
        UtilDSS.guardaCertConfianzaArchivoZip(sZip, tzip);
    }

    /**
     * Same steps as generaCertificadosListaUE, but the lists come from
     * obConfianzasEspanolasOnline.
     */
    public void generaCertificadosListaES(String sZip) throws Exception {
        String cache=UtilVisor.getDirFile(new File(sZip).getAbsolutePath())+File.separatorChar;
        UtilDSS utilDSS = new UtilDSS();
        TrustedListsCertificateSource tzip = utilDSS.obConfianzasEspanolasOnline(cache);
        UtilDSS.guardaCertConfianzaArchivoZip(sZip, tzip);
    }

    public void cargaCertConfianzaWindows() throws Exception {
        // load(null, null) opens this platform store, which takes no stream or password.
        KeyStore keystore = KeyStore.getInstance("Windows-ROOT");
        keystore.load(null, null);
        MSKeystore.fixAliases(keystore);

        Enumeration<String> enu = keystore.aliases();
        while (enu.hasMoreElements()) {
            String alias = enu.nextElement();
            Certificate cer = keystore.getCertificate(alias);
            // Only X.509 entries are added; any other certificate type is skipped.
            if (cer instanceof X509Certificate) {
                cargaCertConfianzaRecurso((X509Certificate) cer);
            }
        }
    }

    /**
     * Writes into the Windows root store, not into the in-memory pool, so it is static and leaves
     * this instance's verifiers unchanged. The alias is the subject CN, and a certificate without
     * a CN is refused with an exception.
     */
    public static void insCertConfianzaWindows(X509Certificate cert) throws Exception {
        KeyStore keystore = KeyStore.getInstance("Windows-ROOT");
        keystore.load(null, null);
        String alias = UtilCadenas.obSubjectCN(cert);
        if (!"".equals(alias)) {
            // If the CN already names a private-key entry, the alias becomes the CN plus '_' plus
            // cert.hashCode(). For example, 'Root CA' becomes 'Root CA_' followed by that hash, so
            // the key entry is not overwritten.
            if (keystore.isKeyEntry(alias)) {
                alias = alias + "_" + cert.hashCode(); //Es de clave privada, alias posible conflicto
            }
            KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(cert);
            keystore.setEntry(alias, entry, null);
        } else {
            throw new Exception("El certificado no tiene CN");
        }
    }

    /**
     * Adds every X.509 certificate under any alias, key entries included, because getCertificate
     * returns the first certificate of a key entry's chain. The stream is read but not closed
     * here, so the caller keeps ownership of it.
     */
    public void cargaCertConfianzaJKS(InputStream is, char[] claveJKS) throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(is, claveJKS);

        Enumeration<String> enu = keystore.aliases();
        while (enu.hasMoreElements()) {
            String alias = enu.nextElement();
            Certificate cer = keystore.getCertificate(alias);
            if (cer instanceof X509Certificate) {
                cargaCertConfianzaRecurso((X509Certificate) cer);
            }
        }
    }

    /**
     * Wraps each certificate in a CertificateToken and adds it to the shared pool in list order;
     * an empty list adds nothing.
     */
    public void cargaCertConfianzaRecurso(List<X509Certificate> certs) throws Exception {
        for (int c1=0; c1<certs.size(); c1++) {
            CertificateToken ct = new CertificateToken(certs.get(c1));
            localComTrustCertificateSource.addCertificate(ct);
        } //for c1
    }

    /**
     * Array form of the list overload, with the same order and the same effect on the pool.
     */
    public void cargaCertConfianzaRecurso(X509Certificate[] certs) throws Exception {
        for (int c1=0; c1<certs.length; c1++) {
            CertificateToken ct = new CertificateToken(certs[c1]);
            localComTrustCertificateSource.addCertificate(ct);
        } //for c1
    }

    public void cargaCertConfianzaRecurso(X509Certificate cert) throws Exception {
        CertificateToken ct = new CertificateToken(cert);
        localComTrustCertificateSource.addCertificate(ct);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Confianza y revocación //
    ///////////////////////////////////////////////////////////////////////////
    public X509Certificate esConfianza(X509Certificate cert) {
        // Finds a trusted certificate that directly issued cert. It takes the trusted entries
        // whose subject equals cert's issuer name and returns the first whose key verifies cert's
        // signature, or null. Only the direct issuer is checked, so a certificate issued by an
        // intermediate that is not in the pool gives null even when the root is trusted.
        CertificateToken ct = new CertificateToken(cert);
        ListCertificateSource lcs = commonCertificateVerifier.getTrustedCertSources();
        X500PrincipalHelper x5 = ct.getIssuer();

        Set<CertificateToken> sct = lcs.getBySubject(x5);

        boolean firmado = false;
        CertificateToken issuer;
        CertificateToken ret = null;
        Iterator<CertificateToken> it = sct.iterator();

        // When several trusted entries share the subject name, as a renewed CA would, the one
        // whose key actually signed cert is returned, not merely the first one found by name.
        while (it.hasNext() && !firmado) {
            issuer = it.next();
            if (ct.isSignedBy(issuer)) {
                firmado = true;
                ret = issuer;
            }
        }
        if (ret == null) {
            return null;
        }
        return ret.getCertificate();
    }

    /**
     * Same checks as comprobarRevocacionOcspDSS, except that a good status returns
     * 'ResponderDSSID: ' plus the response's DSS id instead of an empty string.
     */
    public String comprobarRevocacionOcspDSSTest(X509Certificate cert) throws Exception {
        try {
            // Validity is checked first, so an expired or not-yet-valid certificate fails before
            // any trust lookup or network request.
            cert.checkValidity();
        } catch (Exception e) {
            throw new Exception("El certificado está caducado. No se comprueba su revocación.");
        }

        String err = "El certificado no es de confianza. No se comprueba su revocación.";
        // The trusted issuer is needed to build the OCSP request; without it the method throws
        // instead of asking.
        X509Certificate issuer = esConfianza(cert);
        if (issuer == null) {
            throw new Exception(err);
        }
        CertificateToken cCert = new CertificateToken(cert);
        CertificateToken cIssuer = new CertificateToken(issuer);

        // A new OnlineOCSPSource is created here, separate from the one configured on the
        // verifiers.
        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPToken revToken = ocspSource.getRevocationToken(cCert, cIssuer);
        if (revToken == null) {
            throw new Exception("No se ha obtenido respuesta OCSP del certificado.");
        }

        if (revToken.getStatus().isGood()) {
            String responderId = revToken.getDSSIdAsString();
            return "ResponderDSSID: "+responderId;
        }

        //No ok
        RevocationReason ra = revToken.getReason() == null ? RevocationReason.UNSPECIFIED : revToken.getReason();

        // A missing reason is treated as UNSPECIFIED and compared by numeric value. That case is
        // reported as 'Unknow. ' plus the short name, and every other reason as 'Revoked. ' plus
        // its short name.
        if (ra.getValue() == RevocationReason.UNSPECIFIED.getValue()) {
            //unspecified
            //Puede ser porque no se conozca el certificado
            return "Unknow. "+ra.getShortName();
        }
        return "Revoked. " + ra.getShortName();
    }

    /**
     * Returns an empty string when the OCSP status is good, which getEstadoCert reads as not
     * revoked; otherwise the text starts with 'Unknow.' or 'Revoked.'. It throws for expired or
     * untrusted certificates and when no OCSP response arrives.
     */
    public String comprobarRevocacionOcspDSS(X509Certificate cert) throws Exception {
        try {
            cert.checkValidity();
        } catch (Exception e) {
            throw new Exception("El certificado está caducado. No se comprueba su revocación.");
        }

        String err = "El certificado no es de confianza. No se comprueba su revocación.";
        X509Certificate issuer = esConfianza(cert);
        if (issuer == null) {
            throw new Exception(err);
        }
        CertificateToken cCert = new CertificateToken(cert);
        CertificateToken cIssuer = new CertificateToken(issuer);

        OnlineOCSPSource ocspSource = new OnlineOCSPSource();
        OCSPToken revToken = ocspSource.getRevocationToken(cCert, cIssuer);
        if (revToken == null) {
            throw new Exception("No se ha obtenido respuesta OCSP del certificado.");
        }

        if (revToken.getStatus().isGood()) {
            return "";
        }

        //No ok
        RevocationReason ra = revToken.getReason() == null ? RevocationReason.UNSPECIFIED : revToken.getReason();

        if (ra.getValue() == RevocationReason.UNSPECIFIED.getValue()) {
            //unspecified
            //Puede ser porque no se conozca el certificado
            return "Unknow. "+ra.getShortName();
        }
        return "Revoked. " + ra.getShortName();
    }

    /**
     * Builds a status string in stages. Each stage runs only while the text still starts with
     * 'Válido', so the first failing check sets the final text. A good certificate gives 'Válido
     * hasta: ' plus its notAfter formatted with sdf.
     */
    public String getEstadoCert(X509Certificate cert, boolean comprobarOCSP, boolean soloConfianza, SimpleDateFormat sdf) throws Exception {
        String estado = "Válido hasta: " + sdf.format(cert.getNotAfter());

        try {
            //Comprueba las fechas
            cert.checkValidity();
        } catch (Exception e) {
            // Covers both expired and not-yet-valid certificates, since checkValidity throws for
            // either.
            estado = "Caducado o no válido"; //Pendiente internacionalización
        }

        if (estado.startsWith("Válido")) {
            //Comprueba el propósito

            boolean[] keyUsage = cert.getKeyUsage();
            // getKeyUsage returns null when the extension is absent, and such a certificate is
            // rejected here.
            if (keyUsage != null) {
                if (keyUsage.length > 1) {
                    // Positions 0 and 1 are digitalSignature and nonRepudiation, and at least one
                    // must be set. For example, a usage of only keyEncipherment,
                    // {false,false,true,...}, gives 'No es de firma'.
                    if (!keyUsage[0] && !keyUsage[1]) {
                        //Pendiente internacionalización
                        estado = "No es de firma";
                    }
                } else {
                    // An array of length 0 or 1 is rejected as having no signing purpose, even
                    // when its only flag is set.
                    estado = "No hay propósito de firma"; //Pendiente internacionalización
                }
            } else {
                estado = "Propósito de certificado nulo"; //Pendiente internacionalización
            }
        }

        if (estado.startsWith("Válido")) {
            //Comprueba la confianza y la revocación
            if (esConfianza(cert) == null) {
                // An untrusted certificate changes the status only when soloConfianza is set.
                // Otherwise it keeps its 'Válido' text, but OCSP is skipped, because the request
                // needs the trusted issuer.
                if (soloConfianza) {
                    estado = "No es de confianza"; //Pendiente internacionalización
                }
            } else {
                if (comprobarOCSP) {
                    try {
                        // Any revocation failure, including a missing OCSP response, is caught and
                        // written into the status instead of being thrown, so the method still
                        // returns a status.
                        String sRevocado = comprobarRevocacionOcspDSS(cert);
                        if (!"".equals(sRevocado)) {
                            estado = "Certificado revocado o desconocido. Código respuesta: "+sRevocado; //Pendiente internacionalización
                        }
                    } catch (Exception e) {
                        estado = "Error comprobando revocación: " + e.getMessage(); //Pendiente internacionalización
                    }
                }
            }
        }

        return estado;
    }

    /**
     * Only the date stage of getEstadoCert; it uses no instance state and keeps the same 'Válido'
     * prefix rule.
     */
    public static String getEstadoCertCaducado(X509Certificate cert, SimpleDateFormat sdf) throws Exception {
        String estado = "Válido hasta: " + sdf.format(cert.getNotAfter());

        try {
            //Comprueba las fechas
            cert.checkValidity();
        } catch (Exception e) {
            estado = "Caducado o no válido"; //Pendiente internacionalización
        }

        return estado;
    }
}
