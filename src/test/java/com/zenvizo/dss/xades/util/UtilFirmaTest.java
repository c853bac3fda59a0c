/*
 * Tests UtilFirma rules, one per method. They cover choosing a hash algorithm by name, picking a
 * key from a PKCS#12 store by certificate hash or by index, and rejecting unusable certificates
 * before signing. They also cover reading the CN or OU from a DN and round trips through the zsig
 * and F64 containers. Fixtures come from the static helpers of EntornoPruebas, and each test
 * writes only into the JUnit temporary folder dir.
 */
package com.zenvizo.dss.xades.util;

import static com.zenvizo.dss.EntornoPruebas.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.utilfirma.GlobalFirma;

import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilFirmaTest {

	/**
	 * JUnit's default lifecycle creates a new test instance for each method, so this instance
	 * never carries state from one test to the next.
	 */
	private final UtilFirma util = new UtilFirma();

	@TempDir
	File dir;

	private static byte[] lee(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	//Regla: el algoritmo de hash se elige por nombre (sufijo del MimeType o nombre Java)
	@Test
	public void hashPorNombre() throws Exception {
		byte[] datos = "datos".getBytes(StandardCharsets.UTF_8);
		// Expected values come from the JDK MessageDigest, so only the mapping from name to
		// algorithm is under test.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(datos), util.getHash(datos, UtilFirma.obIdHashXML("sha1")));
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(datos), util.getHash(datos, UtilFirma.obIdHashXML("sha512")));
		File f = archivo(dir, "d.txt", "datos");
		// The path variant hashes the file's bytes, and the default algorithm must give the
		// SHA-256 of the same text written to d.txt.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(datos), util.getHash(f.getPath(), UtilFirma.obHashDefecto()));
	}

	//Regla: elección del certificado del almacén por hash (manda sobre el índice) o por índice
	@Test
	public void eleccionCertificadoAlmacen() throws Exception {
		assertEquals(0, util.obAliasFirmaPkcs12(p12("buena"), clave()));
		AbstractSignatureTokenConnection manager = util.obManager(almacen("buena"), clave());
		try {
			List<DSSPrivateKeyEntry> keys = manager.getKeys();
			// SHA-256 of the DER-encoded certificate in upper-case hex, the form
			// buscarCertificadoAlmacen compares against.
			String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert("buena").getEncoded()));
			// A matching hash selects the key even with index 5, so the hash takes priority over
			// the index.
			assertSame(keys.get(0), util.buscarCertificadoAlmacen(keys, 5, hash));
			// With an empty hash the index alone decides.
			assertSame(keys.get(0), util.buscarCertificadoAlmacen(keys, 0, ""));
			// Index 1 has no key here, and a hash that matches no certificate does not rescue it
			// either; both cases must fail with the same message prefix.
			for (String h : new String[] {"", "00ff"}) {
				Exception e = assertThrows(Exception.class, () -> util.buscarCertificadoAlmacen(keys, 1, h));
				assertTrue(e.getMessage().startsWith("No se encuentra el certificado"), e.getMessage());
			}
		} finally {
			// Closed in finally so that a failed assertion does not leave the store connection
			// open.
			UtilFirma.cerrarManager(manager);
		}
		Exception e = assertThrows(Exception.class, () -> util.obManager("Otro", clave()));
		assertTrue(e.getMessage().startsWith("Tipo de almacén no soportado"), e.getMessage());
	}

	//Regla: antes de firmar se rechaza un certificado no "Válido" (caducado, revocado por OCSP, sin confianza) o fuera del filtro NIF/alias
	@Test
	public void verificacionesCertAntesFirmaRechaza() throws Exception {
		GlobalFirma gf = globalFirma();
		// Only the revoked case turns on the OCSP check, because revocation is only found by
		// asking the responder; the expired certificate fails on its dates alone.
		comprueba(gf, cert("caducada"), null, false, "Certificado no válido para firmar: Caducado");
		comprueba(gf, cert("revocada"), null, true, "Certificado no válido para firmar: Certificado revocado");
		// A GlobalFirma built only from the TSA URL, rather than through globalFirma(), leads even
		// the good certificate to be reported as not trusted.
		comprueba(new GlobalFirma(servidor().getUrlTsa()), cert("buena"), null, false, "Certificado no válido para firmar: No es de confianza");
		// The certificate itself is valid here, so it is rejected only because neither the NIF nor
		// the alias in the filter matches it.
		comprueba(gf, cert("buena"), new String[] {"99999999R", "PEPE"}, false, "El certificado no corresponde a ninguno de los NIF");
	}

	private void comprueba(GlobalFirma gf, X509Certificate cert, String[] filtro, boolean ocsp, String mensaje) {
		// Only the message prefix is compared, so any detail after it may vary; the full message
		// is printed on failure.
		Exception e = assertThrows(Exception.class, () -> util.verificacionesCertAntesFirma(gf, cert, filtro, ocsp));
		assertTrue(e.getMessage().startsWith(mensaje), e.getMessage());
	}

	//Regla: CN (el de más a la izquierda, con comas escapadas) o, sin CN, la OU del DN
	@Test
	public void obCNyCN_OU() {
		// The escaped comma is kept in the value without its backslash, and the leftmost CN wins
		// over the later one.
		assertEquals("Apellido, Nombre", UtilFirma.obCN("CN=Apellido\\, Nombre, OU=Unidad, CN=Otro, O=Org"));
		// With no CN, obCN gives an empty string while obCN_OU falls back to the OU.
		assertEquals("", UtilFirma.obCN("OU=Unidad, O=Org"));
		assertEquals("Unidad", UtilFirma.obCN_OU("OU=Unidad, O=Org"));
		assertEquals("Nombre", UtilFirma.obCN_OU("CN=Nombre, OU=Unidad"));
		// Text that is not a DN throws instead of giving an empty string.
		assertThrows(IllegalArgumentException.class, () -> UtilFirma.obCN("no es un DN"));
	}

	//Regla: zsig de ida y vuelta; las rutas de las entradas no salen de la carpeta; sin datos es error
	@Test
	public void zsigIdaYVuelta() throws Exception {
		File sub = new File(dir, "sub");
		sub.mkdir();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The entry name ../datos.txt tries to climb out of the target folder; extraction must
		// reduce it to datos.txt inside sub.
		util.crearZsig(new ByteArrayInputStream("<firma/>".getBytes()), new ByteArrayInputStream("datos".getBytes()), "../datos.txt", baos);
		assertEquals("datos.txt", util.descomprimirZsig(new ByteArrayInputStream(baos.toByteArray()), sub.getPath()));
		assertEquals("<firma/>", new String(lee(new File(sub, "firma.xml"))));
		assertEquals("datos", new String(lee(new File(sub, "datos.txt"))));
		// Nothing may be written to the parent folder.
		assertFalse(new File(dir, "datos.txt").exists());
		// A single byte that is not a zip yields no data entry, and the error message is matched
		// in full.
		Exception e = assertThrows(Exception.class, () -> util.descomprimirZsig(new ByteArrayInputStream("x".getBytes()), dir.getPath()));
		assertEquals("Error descomprimiendo zsig: no contiene archivo de datos", e.getMessage());
	}

	//Regla: F64 de ida y vuelta: factura, CMS y hash SHA-1 hex en mayúsculas de la factura
	@Test
	public void f64IdaYVuelta() throws Exception {
		byte[] factura = "<Facturae/>".getBytes(StandardCharsets.UTF_8);
		// Four arbitrary bytes are enough, because the round trip only compares them byte for
		// byte.
		byte[] cms = {0x30, (byte) 0x82, 0x01, 0x02};
		Base64.Encoder b64 = Base64.getEncoder();
		// Layout: NOMFIC holds the file name, with its surrounding spaces trimmed on reading.
		// FACB64 holds the invoice and FIRB64 the signature, both in Base64, with lines ended by
		// CRLF.
		File f64 = archivo(dir, "factura.f64", "<NOMFIC> factura.xsig </NOMFIC>\r\n<FACB64>" + b64.encodeToString(factura)
				+ "</FACB64>\r\n<FIRB64>" + b64.encodeToString(cms) + "</FIRB64>\r\n");
		// Three files come out: the invoice under its NOMFIC name, the signature as firma.cms, and
		// a side file named after the invoice plus .hashSha1HexMay that holds the invoice's SHA-1
		// in upper-case hex.
		assertEquals("factura.xsig", util.descomprimirF64(f64.getPath(), dir.getPath()));
		assertArrayEquals(factura, lee(new File(dir, "factura.xsig")));
		assertArrayEquals(cms, lee(new File(dir, "firma.cms")));
		assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(factura)),
				new String(lee(new File(dir, "factura.xsig.hashSha1HexMay"))));
	}
}
