/*
 * SUSTITUTO PARA PRUEBAS (stand-in): no es un servidor real. Crea una PKI de prueba (CA raíz, firmantes
 * buena/revocada/caducada en .p12 y certificado de TSA) y sirve en 127.0.0.1 la TSA (POST /tsa, RFC 3161),
 * el OCSP (POST /ocsp, RFC 6960), la CRL (GET /crl) y el certificado (GET /ca) de esa CA, para probar sin
 * los servidores de una autoridad real la firma con sello (PAdES-T, XAdES T/LT/LTA, completarLT/LTA), la
 * revocación (getEstadoCert) y la validación.
 * Arranque: mvn -q exec:java -Dexec.mainClass=com.zenvizo.dss.stubs.ServidorPruebasPKI -Dexec.args="puerto carpeta"
 */
package com.zenvizo.dss.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class ServidorPruebasPKI {

	private static final String CLAVE = "1234";

	private interface Respuesta {
		byte[] genera(byte[] peticion) throws Exception;
	}

	private final HttpServer servidor;
	private final File carpeta;
	private final String urlBase;
	private final DigestCalculatorProvider calculadoras = new JcaDigestCalculatorProviderBuilder().build();
	private final Set<BigInteger> emitidos = new HashSet<>();
	private final Map<BigInteger, Date> revocados = new HashMap<>();
	private long contador = System.currentTimeMillis(); // números de serie, de sello y de CRL
	private KeyPair clavesCA;
	private X509Certificate certCA;
	private TimeStampTokenGenerator generadorSellos;

	/**
	 * Abre el puerto (0 = uno libre) en 127.0.0.1, genera la PKI, deja ca.cer y los .p12 en dirSalida y
	 * empieza a atender.
	 */
	public ServidorPruebasPKI(int puerto, File dirSalida) throws Exception {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		urlBase = "http://127.0.0.1:" + servidor.getAddress().getPort();
		carpeta = dirSalida;
		carpeta.mkdirs();

		clavesCA = generaClaves();
		certCA = emite("CN=CA Pruebas Zenvizo, O=Zenvizo Pruebas, C=ES", clavesCA.getPublic(), -3 * 365, 10 * 365,
				KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
		Files.write(new File(carpeta, "ca.cer").toPath(), certCA.getEncoded());

		KeyPair clavesTSA = generaClaves();
		X509Certificate certTSA = emite("CN=TSA Pruebas Zenvizo, O=Zenvizo Pruebas, C=ES", clavesTSA.getPublic(), -1, 5 * 365,
				KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping);
		generadorSellos = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(calculadoras).build(firmante(clavesTSA), certTSA),
				calculadoras.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.3.6.1.4.1.0.1"));
		generadorSellos.addCertificates(new JcaCertStore(List.of(certTSA)));

		guardaP12("buena", "CN=PRUEBAS BUENA JUAN - 12345678Z, SERIALNUMBER=12345678Z, O=Zenvizo Pruebas, C=ES", -1, 2 * 365);
		X509Certificate revocada = guardaP12("revocada", "CN=PRUEBAS REVOCADA ANA - 87654321X, SERIALNUMBER=87654321X, O=Zenvizo Pruebas, C=ES", -1, 2 * 365);
		// Every revocation recorded here later gets the reason keyCompromise in both the OCSP and
		// the CRL answers, whatever the case being tested.
		revocados.put(revocada.getSerialNumber(), new Date(System.currentTimeMillis() - 3600000L));
		guardaP12("caducada", "CN=PRUEBAS CADUCADA LUIS - 11111111H, SERIALNUMBER=11111111H, O=Zenvizo Pruebas, C=ES", -2 * 365, -1);

		atiende("/tsa", "application/timestamp-reply", this::respuestaTSA);
		atiende("/ocsp", "application/ocsp-response", this::respuestaOCSP);
		atiende("/crl", "application/pkix-crl", this::respuestaCRL);
		atiende("/ca", "application/pkix-cert", peticion -> certCA.getEncoded());
		servidor.start();
	}

	public File getCarpeta() {
		return carpeta;
	}

	public String getClave() {
		return CLAVE;
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public String getUrlBase() {
		return urlBase;
	}

	public String getUrlTsa() {
		return urlBase + "/tsa";
	}

	public X509Certificate getCertCA() {
		return certCA;
	}

	public void parar() {
		servidor.stop(0);
	}

	private void atiende(String ruta, String tipo, Respuesta respuesta) {
		servidor.createContext(ruta, ex -> {
			byte[] cuerpo = null;
			try {
				cuerpo = respuesta.genera(ex.getRequestBody().readAllBytes());
				ex.getResponseHeaders().add("Content-Type", tipo);
			} catch (Exception e) {
				System.err.println("Error atendiendo " + ruta + ": " + e);
			}
			// Any failure, including a request that cannot be parsed, gives HTTP 400 with no body.
			// RFC 3161 and RFC 6960 instead return an encoded response carrying an error status,
			// such as rejection for time stamps or malformedRequest and internalError for OCSP.
			ex.sendResponseHeaders(cuerpo == null ? 400 : 200, cuerpo == null ? -1 : cuerpo.length);
			if (cuerpo != null) {
				ex.getResponseBody().write(cuerpo);
			}
			ex.close();
		});
	}

	private synchronized byte[] respuestaTSA(byte[] peticion) throws Exception {
		return new TimeStampResponseGenerator(generadorSellos, TSPAlgorithms.ALLOWED)
				.generate(new TimeStampRequest(peticion), BigInteger.valueOf(contador++), new Date()).getEncoded();
	}

	private synchronized byte[] respuestaOCSP(byte[] peticion) throws Exception {
		OCSPReq req = new OCSPReq(peticion);
		X509CertificateHolder ca = new JcaX509CertificateHolder(certCA);
		Date ahora = new Date();
		BasicOCSPRespBuilder respuesta = new JcaBasicOCSPRespBuilder(certCA.getPublicKey(), calculadoras.get(CertificateID.HASH_SHA1));
		for (Req r : req.getRequestList()) {
			CertificateID id = r.getCertID();
			Date fechaRevocacion = revocados.get(id.getSerialNumber());
			CertificateStatus estado = CertificateStatus.GOOD;
			if (!id.matchesIssuer(ca, calculadoras) || !emitidos.contains(id.getSerialNumber())) {
				estado = new UnknownStatus();
			} else if (fechaRevocacion != null) {
				estado = new RevokedStatus(fechaRevocacion, CRLReason.keyCompromise);
			}
			respuesta.addResponse(id, estado, ahora, dia(1));
		}
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			respuesta.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				respuesta.build(firmante(clavesCA), new X509CertificateHolder[] { ca }, ahora)).getEncoded();
	}

	private synchronized byte[] respuestaCRL(byte[] peticion) throws Exception {
		JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(certCA, new Date());
		crl.setNextUpdate(dia(1));
		for (Map.Entry<BigInteger, Date> r : revocados.entrySet()) {
			crl.addCRLEntry(r.getKey(), r.getValue(), CRLReason.keyCompromise);
		}
		crl.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(contador++)));
		crl.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(certCA));
		return crl.build(firmante(clavesCA)).getEncoded();
	}

	/** Emite un certificado firmado por la CA (o autofirmado, si aún no hay CA), válido entre los días dados respecto a hoy. */
	private X509Certificate emite(String asunto, PublicKey clavePublica, int diasDesde, int diasHasta, int usos, KeyPurposeId proposito) throws Exception {
		BigInteger numSerie = BigInteger.valueOf(contador++);
		X500Name nombre = new X500Name(asunto);
		boolean esCA = certCA == null;
		JcaX509ExtensionUtils utiles = new JcaX509ExtensionUtils();
		JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(esCA ? nombre : new JcaX509CertificateHolder(certCA).getSubject(),
				numSerie, dia(diasDesde), dia(diasHasta), nombre, clavePublica);
		cb.addExtension(Extension.basicConstraints, true, new BasicConstraints(esCA));
		cb.addExtension(Extension.keyUsage, true, new KeyUsage(usos));
		cb.addExtension(Extension.subjectKeyIdentifier, false, utiles.createSubjectKeyIdentifier(clavePublica));
		if (proposito != null) {
			cb.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(proposito));
		}
		if (!esCA) {
			cb.addExtension(Extension.authorityKeyIdentifier, false, utiles.createAuthorityKeyIdentifier(certCA));
			cb.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, urlBase + "/ocsp")),
					new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, urlBase + "/ca")) }));
			GeneralNames urlCrl = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlBase + "/crl"));
			cb.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(urlCrl), null, null) }));
			emitidos.add(numSerie);
		}
		return new JcaX509CertificateConverter().getCertificate(cb.build(firmante(clavesCA)));
	}

	private X509Certificate guardaP12(String nombre, String asunto, int diasDesde, int diasHasta) throws Exception {
		KeyPair claves = generaClaves();
		X509Certificate cert = emite(asunto, claves.getPublic(), diasDesde, diasHasta, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(nombre, claves.getPrivate(), CLAVE.toCharArray(), new Certificate[] { cert, certCA });
		try (OutputStream os = new FileOutputStream(new File(carpeta, nombre + ".p12"))) {
			ks.store(os, CLAVE.toCharArray());
		}
		return cert;
	}

	private ContentSigner firmante(KeyPair claves) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(claves.getPrivate());
	}

	private static KeyPair generaClaves() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static Date dia(int dias) {
		return new Date(System.currentTimeMillis() + dias * 86400000L);
	}

	/** Argumentos: puerto (0 = libre) y carpeta de salida (por defecto, una temporal). Atiende hasta que se corta. */
	public static void main(String[] args) throws Exception {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File carpeta = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("pki-pruebas").toFile();
		ServidorPruebasPKI s = new ServidorPruebasPKI(puerto, carpeta);
		System.out.println("Carpeta (ca.cer, buena.p12, revocada.p12, caducada.p12): " + s.getCarpeta().getAbsolutePath());
		System.out.println("Clave de los .p12: " + s.getClave());
		System.out.println("TSA: " + s.getUrlTsa());
		System.out.println("OCSP: " + s.getUrlBase() + "/ocsp");
		System.out.println("CRL: " + s.getUrlBase() + "/crl");
		Thread.currentThread().join();
	}
}
