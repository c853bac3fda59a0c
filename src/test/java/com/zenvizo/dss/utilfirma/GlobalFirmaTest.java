/*
 * Tests GlobalFirma's trust store handling, certificate state checks and OCSP queries, together
 * with TDatosCertInfo parsing and filters and Inter messages. The test environment's server
 * supplies the TSA URL, the test CA and an OCSP endpoint. Each test either builds a GlobalFirma
 * from the TSA URL, which starts with no trusted certificates, or takes the prepared one from
 * EntornoPruebas. Trust is added from default resources, jar resources, zip files, JKS stores or
 * single certificates, and esConfianza returns the trusted issuer it finds or null.
 */
package com.zenvizo.dss.utilfirma;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.EntornoPruebas;
import com.zenvizo.dss.util.UtilDSS;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GlobalFirmaTest {

	@TempDir
	File dir;

	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	// Confianzas por defecto (certs.zip), añadir la CA y esConfianza la encuentra como emisora
	@Test
	public void cargaCertificadosDefectoEsConfianza() throws Exception {
		GlobalFirma gf = new GlobalFirma(EntornoPruebas.servidor().getUrlTsa());
		gf.cargaCertificadosDefecto();
		// The bundled certs.zip holds five certificates, none of which issued buena, so
		// esConfianza gives null until the test CA is added.
		assertEquals(5, gf.listaCertsConfianza().size());
		X509Certificate buena = EntornoPruebas.cert("buena");
		assertNull(gf.esConfianza(buena));
		gf.cargaCertConfianzaRecurso(EntornoPruebas.servidor().getCertCA());
		assertEquals(6, gf.listaCertsConfianza().size());
		assertEquals(EntornoPruebas.servidor().getCertCA(), gf.esConfianza(buena));
	}

	// Recurso del jar (el certs.zip incluido y uno que no existe)
	@Test
	public void cargaCertificadosRecursoJar() throws Exception {
		GlobalFirma gf = new GlobalFirma(EntornoPruebas.servidor().getUrlTsa());
		// Loads the bundled zip by classpath path; a missing resource throws with its name in the
		// message.
		gf.cargaCertificadosRecursoJar("com/zenvizo/dss/utilfirma/certs/certs.zip");
		assertEquals(5, gf.listaCertsConfianza().size());
		Exception e = assertThrows(Exception.class, () -> gf.cargaCertificadosRecursoJar("no/existe.zip"));
		assertTrue(e.getMessage().contains("Recurso no encontrado: no/existe.zip"), e.getMessage());
	}

	// Zip de archivo; las carpetas se saltan y una entrada que no es .cer/.crt corta la carga, quedando las anteriores
	@Test
	public void cargaCertificadosListaExtensionIncorrecta() throws Exception {
		File zip = new File(dir, "confianza.zip");
		// Entries in order: a folder (skipped), ca.CRT (accepted, so the extension check ignores
		// case), leeme.txt (stops the load) and otra.cer (never reached). One certificate remains,
		// the CA that esConfianza then finds for buena.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("carpeta/"));
			zos.putNextEntry(new ZipEntry("ca.CRT"));
			zos.write(EntornoPruebas.servidor().getCertCA().getEncoded());
			zos.putNextEntry(new ZipEntry("leeme.txt"));
			zos.write(1);
			zos.putNextEntry(new ZipEntry("otra.cer"));
			zos.write(EntornoPruebas.cert("buena").getEncoded());
		}
		GlobalFirma gf = new GlobalFirma(EntornoPruebas.servidor().getUrlTsa());
		Exception e = assertThrows(Exception.class, () -> gf.cargaCertificadosLista(zip.getAbsolutePath()));
		assertTrue(e.getMessage().contains("Error en extensión de certificado incorrecta: leeme.txt"), e.getMessage());
		assertEquals(1, gf.listaCertsConfianza().size());
		assertNotNull(gf.esConfianza(EntornoPruebas.cert("buena")));
	}

	// Almacén JKS con la CA de pruebas
	@Test
	public void cargaCertConfianzaJKS() throws Exception {
		// An in-memory JKS with the CA as its only trusted entry, stored and reread through a
		// stream with its password.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("ca", EntornoPruebas.servidor().getCertCA());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ks.store(baos, "clave".toCharArray());
		GlobalFirma gf = new GlobalFirma(EntornoPruebas.servidor().getUrlTsa());
		gf.cargaCertConfianzaJKS(new ByteArrayInputStream(baos.toByteArray()), "clave".toCharArray());
		assertEquals(EntornoPruebas.servidor().getCertCA(), gf.esConfianza(EntornoPruebas.cert("buena")));
	}

	// Guardar una lista de confianza en zip y cargarla de nuevo
	@Test
	public void guardaYCargaCertConfianzaArchivoZip() throws Exception {
		TrustedListsCertificateSource tl = new TrustedListsCertificateSource();
		// Two certificate tokens with empty property lists; after the zip round trip, the reread
		// source must hold the same set.
		tl.setTrustPropertiesByCertificates(Map.of(new CertificateToken(EntornoPruebas.servidor().getCertCA()), List.of(),
				new CertificateToken(EntornoPruebas.cert("buena")), List.of()));
		String zip = new File(dir, "tl.zip").getAbsolutePath();
		UtilDSS.guardaCertConfianzaArchivoZip(zip, tl);
		CommonTrustedCertificateSource leidos = new CommonTrustedCertificateSource();
		new UtilDSS().cargaCertConfianzaArchivoZip(zip, leidos);
		assertEquals(tl.getCertificates().size(), leidos.getCertificates().size());
		assertTrue(leidos.getCertificates().containsAll(tl.getCertificates()));
	}

	// Estado válido, revocado por OCSP (o sin comprobarlo), caducado, sin propósito de firma y sin confianza
	@Test
	public void getEstadoCertRamas() throws Exception {
		GlobalFirma gf = EntornoPruebas.globalFirma();
		X509Certificate buena = EntornoPruebas.cert("buena");
		X509Certificate revocada = EntornoPruebas.cert("revocada");
		// The second flag enables the OCSP check: true reports the revoked certificate as Revoked,
		// false lets it pass as valid. The third flag enables the trust check, and false lets an
		// untrusted GlobalFirma report buena as valid.
		assertEquals("Válido hasta: " + sdf.format(buena.getNotAfter()), gf.getEstadoCert(buena, true, true, sdf));
		assertTrue(gf.getEstadoCert(revocada, true, true, sdf).startsWith("Certificado revocado o desconocido. Código respuesta: Revoked."));
		assertTrue(gf.getEstadoCert(revocada, false, true, sdf).startsWith("Válido"));
		assertEquals("Caducado o no válido", gf.getEstadoCert(EntornoPruebas.cert("caducada"), true, true, sdf));
		assertEquals("Caducado o no válido", GlobalFirma.getEstadoCertCaducado(EntornoPruebas.cert("caducada"), sdf));
		// The CA itself is rejected as not for signing, and a certificate with no key usage gets
		// 'Propósito de certificado nulo'.
		assertEquals("No es de firma", gf.getEstadoCert(EntornoPruebas.servidor().getCertCA(), true, true, sdf));
		assertEquals("Propósito de certificado nulo", gf.getEstadoCert(certPropio("CN=Sin usos", null, null), true, true, sdf));
		GlobalFirma sinConfianza = new GlobalFirma(EntornoPruebas.servidor().getUrlTsa());
		assertEquals("No es de confianza", sinConfianza.getEstadoCert(buena, true, true, sdf));
		assertTrue(sinConfianza.getEstadoCert(buena, true, false, sdf).startsWith("Válido"));
	}

	// comprobarRevocacionOcspDSS(Test) contra el OCSP del sustituto y sus rechazos previos
	@Test
	public void comprobarRevocacionOcspDSS() throws Exception {
		GlobalFirma gf = EntornoPruebas.globalFirma();
		// A good certificate gives an empty string from the plain method, while the Test variant
		// returns text starting 'ResponderDSSID: '. A revoked certificate gives 'Revoked. ', and
		// an expired one is refused before any query.
		assertEquals("", gf.comprobarRevocacionOcspDSS(EntornoPruebas.cert("buena")));
		assertTrue(gf.comprobarRevocacionOcspDSSTest(EntornoPruebas.cert("buena")).startsWith("ResponderDSSID: "));
		assertTrue(gf.comprobarRevocacionOcspDSSTest(EntornoPruebas.cert("revocada")).startsWith("Revoked. "));
		Exception e = assertThrows(Exception.class, () -> gf.comprobarRevocacionOcspDSSTest(EntornoPruebas.cert("caducada")));
		assertEquals("El certificado está caducado. No se comprueba su revocación.", e.getMessage());
		GlobalFirma sinConfianza = new GlobalFirma(EntornoPruebas.servidor().getUrlTsa());
		e = assertThrows(Exception.class, () -> sinConfianza.comprobarRevocacionOcspDSS(EntornoPruebas.cert("buena")));
		assertEquals("El certificado no es de confianza. No se comprueba su revocación.", e.getMessage());
		//emisor de confianza que el OCSP no conoce: respuesta "unknown", sin motivo de revocación
		X509Certificate ajeno = certPropio("CN=Ajeno", new KeyUsage(KeyUsage.digitalSignature), EntornoPruebas.servidor().getUrlBase() + "/ocsp");
		sinConfianza.cargaCertConfianzaRecurso(ajeno);
		assertTrue(sinConfianza.comprobarRevocacionOcspDSS(ajeno).startsWith("Unknow. "));
		assertTrue(sinConfianza.comprobarRevocacionOcspDSSTest(ajeno).startsWith("Unknow. "));
		//emisor de confianza sin OCSP en el certificado: no hay respuesta que leer
		X509Certificate sinOcsp = certPropio("CN=Sin OCSP", new KeyUsage(KeyUsage.digitalSignature), null);
		sinConfianza.cargaCertConfianzaRecurso(sinOcsp);
		e = assertThrows(Exception.class, () -> sinConfianza.comprobarRevocacionOcspDSS(sinOcsp));
		assertEquals("No se ha obtenido respuesta OCSP del certificado.", e.getMessage());
		e = assertThrows(Exception.class, () -> sinConfianza.comprobarRevocacionOcspDSSTest(sinOcsp));
		assertEquals("No se ha obtenido respuesta OCSP del certificado.", e.getMessage());
	}

	// Datos del certificado bueno, listado y errores (caducado, letra de NIF, sin NIF)
	@Test
	public void datosCertInfo() throws Exception {
		TDatosCertInfo info = new TDatosCertInfo();
		// For buena: type 'generico', NIF, organization and OCSP URL. listado writes key=value
		// lines ending in CRLF, and the last line is the error count.
		info.infoCertDistinguir(EntornoPruebas.cert("buena"));
		assertEquals("generico", info.tipocert);
		assertEquals("12345678Z", info.nif);
		assertEquals("Zenvizo Pruebas", info.organizacion);
		assertEquals(EntornoPruebas.servidor().getUrlBase() + "/ocsp", info.urlOCSP);
		assertTrue(info.listado().contains("nif=12345678Z\r\nnombrecompleto="), info.listado());
		assertTrue(info.listado().endsWith("nerrores=0\r\n"), info.listado());

		// Each case starts with limpiar on the same instance.
		info.limpiar();
		info.infoCertGenerico(EntornoPruebas.cert("caducada"));
		assertEquals("[error: El certificado ha caducado.]", info.errores.toString());

		info.limpiar();
		// The SERIALNUMBER value IDCES-12345678A gives NIF 12345678A. The letter check expects Z
		// because 12345678 mod 23 = 14, the index of Z in the standard NIF letter table.
		info.infoCertDistinguir(certPropio("CN=Letra mala, SERIALNUMBER=IDCES-12345678A", new KeyUsage(KeyUsage.digitalSignature), null));
		assertEquals("12345678A", info.nif);
		assertEquals("[error: Error validando NIF: 12345678A. Letra NIF no coincide: Z, 12345678]", info.errores.toString());

		info.limpiar();
		// The CA certificate has no NIF, so its only error is 'NIF no encontrado.'.
		info.infoCertGenerico(EntornoPruebas.servidor().getCertCA());
		assertEquals("[NIF no encontrado.]", info.errores.toString());
	}

	// Filtros de emisor y sujeto (null deja pasar, vacío rechaza, sin distinguir mayúsculas)
	@Test
	public void filtrosEmisorSujeto() throws Exception {
		X509Certificate buena = EntornoPruebas.cert("buena");
		// A null filter lets every certificate pass and an empty array rejects all. Matching
		// ignores case, and one matching entry is enough even when another entry fails.
		assertTrue(TDatosCertInfo.certificadoPasaFiltrosIssuer(buena, null));
		assertTrue(TDatosCertInfo.certificadoPasaFiltrosIssuer(buena, new String[] { "FNMT", "ca pruebas zenvizo" }));
		assertFalse(TDatosCertInfo.certificadoPasaFiltrosIssuer(buena, new String[] { "FNMT" }));
		assertFalse(TDatosCertInfo.certificadoPasaFiltrosIssuer(buena, new String[0]));
		assertTrue(TDatosCertInfo.certificadoPasaFiltrosSubject(buena, null));
		assertTrue(TDatosCertInfo.certificadoPasaFiltrosSubject(buena, new String[] { "12345678z" }));
		assertFalse(TDatosCertInfo.certificadoPasaFiltrosSubject(buena, new String[] { "87654321X" }));
		assertFalse(TDatosCertInfo.certificadoPasaFiltrosSubject(buena, new String[0]));
	}

	// Mensajes en castellano, otro idioma cae en ellos y una clave desconocida se devuelve tal cual
	@Test
	public void interMensajes() throws Exception {
		// English falls back to the Spanish text, and an unknown key comes back unchanged.
		assertEquals("Certificado emitido por una autoridad de confianza", new Inter("es", "ES").obMen("infoValidaCertConf"));
		Inter en = new Inter("en", "GB");
		assertEquals("El certificado está vigente", en.obMen("infoValidaCertAcVigente"));
		assertEquals("claveQueNoExiste", en.obMen("claveQueNoExiste"));
	}

	/** Certificado autofirmado vigente con claves EC nuevas (ver EntornoPruebas.certPropio). */
	private static X509Certificate certPropio(String dn, KeyUsage usos, String urlOcsp) throws Exception {
		// Each call makes a new EC key pair, so no two certificates share a key.
		return EntornoPruebas.certPropio(KeyPairGenerator.getInstance("EC").generateKeyPair(), dn, usos, urlOcsp);
	}
}
