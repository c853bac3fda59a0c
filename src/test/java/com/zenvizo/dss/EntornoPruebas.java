package com.zenvizo.dss;

import com.zenvizo.dss.stubs.ServidorPruebasPKI;
import com.zenvizo.dss.utilfirma.GlobalFirma;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Entorno común de las pruebas: el sustituto de TSA/OCSP/CRL (uno por JVM), una GlobalFirma que
 * confía en su CA, sus almacenes PKCS12 y archivos de datos hechos al vuelo.
 */
public class EntornoPruebas {

	private static ServidorPruebasPKI servidor = null;

	public static synchronized ServidorPruebasPKI servidor() throws Exception {
		if (servidor == null) {
			servidor = new ServidorPruebasPKI(0, Files.createTempDirectory("pki").toFile());
		}
		return servidor;
	}

	/** GlobalFirma con la TSA del sustituto y su CA como confianza. */
	public static GlobalFirma globalFirma() throws Exception {
		GlobalFirma gf = new GlobalFirma(servidor().getUrlTsa());
		gf.cargaCertConfianzaRecurso(servidor().getCertCA());
		return gf;
	}

	/** Ruta del almacén "buena", "revocada" o "caducada". */
	public static String p12(String nombre) throws Exception {
		return new File(servidor().getCarpeta(), nombre + ".p12").getAbsolutePath();
	}

	public static String almacen(String nombre) throws Exception {
		return "Pkcs12," + p12(nombre);
	}

	public static char[] clave() throws Exception {
		return servidor().getClave().toCharArray();
	}

	public static X509Certificate cert(String nombre) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(p12(nombre))) {
			ks.load(fis, clave());
		}
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	public static File archivo(File dir, String nombre, String contenido) throws Exception {
		File f = new File(dir, nombre);
		Files.write(f.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** PDF A4 con una página por rotación indicada. */
	public static File pdf(File dir, String nombre, int... rotaciones) throws Exception {
		File f = new File(dir, nombre);
		try (PDDocument doc = new PDDocument()) {
			for (int rot : rotaciones) {
				PDPage pag = new PDPage(PDRectangle.A4);
				pag.setRotation(rot);
				doc.addPage(pag);
			}
			doc.save(f);
		}
		return f;
	}

	/** Certificado EC autofirmado vigente con las claves, el sujeto, los usos (null = sin keyUsage) y la URL de OCSP (null = sin ella) dados. */
	public static X509Certificate certPropio(KeyPair kp, String dn, KeyUsage usos, String urlOcsp) throws Exception {
		X500Name nombre = new X500Name(dn);
		long ahora = System.currentTimeMillis();
		JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(nombre, BigInteger.ONE, new Date(ahora - 86400000L),
				new Date(ahora + 86400000L), nombre, kp.getPublic());
		if (usos != null) {
			cb.addExtension(Extension.keyUsage, true, usos);
		}
		if (urlOcsp != null) {
			cb.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
					new GeneralName(GeneralName.uniformResourceIdentifier, urlOcsp)));
		}
		return new JcaX509CertificateConverter().getCertificate(cb.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
	}
}
