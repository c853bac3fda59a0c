/*
 * Checks CAdES detached verification and F64 invoice verification end to end. firmaCades makes
 * real signatures with the DSS CAdESService from a PKCS#12 store of the test environment, and f64
 * wraps an invoice and a CMS in the tagged F64 text format. The tests pass both to
 * FirmaZenvizoCades and FirmaZenvizoVerificaComun and read the icon codes of the resulting report
 * nodes: 4 on signatures that verify, 0 where only a warning is raised, -1 for a changed invoice.
 * In the split F64 flow, verificarF64Parte1 has to fill the working folder before
 * verificarF64Parte2 reads from it.
 */
package com.zenvizo.dss.cades;

import static com.zenvizo.dss.EntornoPruebas.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.FirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.ExceptionCertSelladoCaducado;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.ResultadoValidacion;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verificación de firmas CAdES detached y de facturas F64.
 */
public class FirmaZenvizoCadesTest {

	/**
	 * JUnit injects a fresh folder for each test, and f64 writes factura.f64 into it, so later
	 * calls in one test overwrite the earlier file.
	 */
	@TempDir
	File dir;

	/** Firma CAdES detached del nivel dado de los datos hecha con DSS y el almacén indicado. */
	private static byte[] firmaCades(byte[] datos, String almacen, Date fecha, SignatureLevel nivel) throws Exception {
		// The store is opened with the shared test password and closed after signing, and its
		// first key signs.
		try (Pkcs12SignatureToken token = new Pkcs12SignatureToken(p12(almacen), new KeyStore.PasswordProtection(clave()))) {
			DSSPrivateKeyEntry clave = token.getKeys().get(0);
			CAdESSignatureParameters param = new CAdESSignatureParameters();
			param.setSignatureLevel(nivel);
			param.setSignaturePackaging(SignaturePackaging.DETACHED);
			param.setSigningCertificate(clave.getCertificate());
			// Lets callers backdate the signed signing time; the revoked and expired cases use
			// this to sign days in the past.
			param.bLevel().setSigningDate(fecha);
			GlobalFirma gf = globalFirma();
			CAdESService servicio = new CAdESService(gf.getCommonCertificateVerifier());
			// The TSP source is only needed above level B: CAdES_BASELINE_LT includes a signature
			// timestamp, while B ignores it.
			servicio.setTspSource(gf.getTSPSource());
			DSSDocument doc = new InMemoryDocument(datos);
			// DSS three-step flow: getDataToSign builds the bytes to sign, the token signs them
			// with the parameters' digest algorithm, and signDocument assembles the CMS, which
			// under DETACHED packaging leaves the data out.
			try (InputStream is = servicio.signDocument(doc, param,
					token.sign(servicio.getDataToSign(doc, param), param.getDigestAlgorithm(), clave)).openStream()) {
				return is.readAllBytes();
			}
		}
	}

	/** Archivo F64 con la factura y la firma CMS dadas. */
	private File f64(byte[] factura, byte[] cms) throws Exception {
		Base64.Encoder b64 = Base64.getEncoder();
		// Three tagged fields: file name, base64 invoice and base64 CMS, in that order.
		return archivo(dir, "factura.f64", "<NOMFIC>factura.xml</NOMFIC><FACB64>" + b64.encodeToString(factura)
			+ "</FACB64><FIRB64>" + b64.encodeToString(cms) + "</FIRB64>");
	}

	// CAdES detached contra su archivo de datos y factura F64 (entera y en dos partes); una factura cambiada falla.
	@Test
	void verificaCadesDetachedYF64() throws Exception {
		FirmaZenvizoCades cades = new FirmaZenvizoCades(globalFirma());
		File datos = archivo(dir, "datos.txt", "hola");
		File firma = new File(dir, "datos.txt.p7s");
		// The signature sits beside its data as datos.txt.p7s, and verificar gets both paths
		// because the CMS carries no content.
		Files.write(firma.toPath(), firmaCades("hola".getBytes(), "buena", new Date(), SignatureLevel.CAdES_BASELINE_B));
		assertEquals(1, cades.verificar(firma.getPath(), datos.getPath()).getNumeroFirmas());
		assertTrue(new FirmaZenvizoVerificaComun(cades).verificarSinErroresSinAdvertencias(firma.getPath(), datos.getPath()));
		// CAdES-LT lleva dentro la revocación: el estado actual del certificado no se consulta por OCSP
		Files.write(firma.toPath(), firmaCades("hola".getBytes(), "buena", new Date(), SignatureLevel.CAdES_BASELINE_LT));
		NodoInformeValidacion lt = new FirmaZenvizoVerificaComun(cades).informeVerificar(firma.getPath(), datos.getPath());
		// Same code 4 as the B-level F64 check, while the report adds the node saying current
		// revocation was not checked.
		assertEquals(4, lt.getCodIcono());
		assertNotNull(NodoInformeValidacion.obtenerNodoConId("infoValidaCertAcRevocadoNoComprobadoXL", lt));

		byte[] factura = "<Factura>1</Factura>".getBytes();
		// The F64 CMS signs the uppercase hex SHA-1 of the invoice as US-ASCII text rather than
		// the invoice bytes: 20 digest bytes become 40 characters, and the test expects
		// verificarF64 to accept this form.
		String hash = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(factura)).toUpperCase();
		byte[] cms = firmaCades(hash.getBytes("US-ASCII"), "buena", new Date(), SignatureLevel.CAdES_BASELINE_B);
		// verificarF64 extracts into this subfolder, which is created first; the test then checks
		// that factura.xml there holds the original bytes.
		File tmp = Files.createDirectory(new File(dir, "f64").toPath()).toFile();
		ResultadoValidacion rv = cades.verificarF64(f64(factura, cms).getPath(), tmp.getPath());
		assertTrue(rv.getInforme(0).getDiagnosticData().getSignatures().get(0).isSignatureIntact());
		assertArrayEquals(factura, Files.readAllBytes(new File(tmp, "factura.xml").toPath()));
		try (InputStream is = new FileInputStream(f64(factura, cms))) {
			// Part 1 reads the F64 stream, writes its files into tmp and returns the NOMFIC name;
			// part 2 verifies by that name, so part 1 runs first.
			assertEquals("factura.xml", cades.verificarF64Parte1(is, tmp.getPath()));
		}
		assertEquals(1, cades.verificarF64Parte2("factura.xml", tmp.getPath()).getNumeroFirmas());
		assertEquals(4, cades.informeVerificarF64Parte2("factura.xml", tmp.getPath()).getCodIcono());

		// The CMS made for invoice 1 is paired with invoice 2, so the hash no longer matches. Part
		// 1 does not throw; part 2 reports -1 at the root and on the first signature node nFirma0.
		try (InputStream is = new FileInputStream(f64("<Factura>2</Factura>".getBytes(), cms))) {
			cades.verificarF64Parte1(is, tmp.getPath());
		}
		NodoInformeValidacion n = cades.informeVerificarF64Parte2("factura.xml", tmp.getPath());
		assertEquals(-1, n.getCodIcono());
		assertEquals(-1, NodoInformeValidacion.obtenerNodoConId("nFirma0", n).getCodIcono());
	}

	// Firmante revocado (OCSP) o caducado solo advierte: pasa verificarErroresGraves, no verificarErroresGravesMasAdvertencias.
	@Test
	void firmantesRevocadoYCaducadoAdvierten() throws Exception {
		FirmaZenvizoVerificaComun vc = new FirmaZenvizoVerificaComun(new FirmaZenvizoCades(globalFirma()));
		File datos = archivo(dir, "datos.txt", "hola");
		// Each case lists the store name, the report node expected with code 0, and the days to
		// backdate the signing date (0 for revoked, 2 for expired).
		String[][] casos = {{"revocada", "infoValidaCertAcRevocado", "0"}, {"caducada", "infoValidaCertAcVigenteNo", "2"}};
		for (String[] caso : casos) {
			File firma = new File(dir, caso[0] + ".p7s");
			// 86400000 ms is one day, and the long literal keeps the product in long arithmetic; 2
			// days gives 172800000 ms before now.
			Date fecha = new Date(System.currentTimeMillis() - Integer.parseInt(caso[2]) * 86400000L);
			Files.write(firma.toPath(), firmaCades("hola".getBytes(), caso[0], fecha, SignatureLevel.CAdES_BASELINE_B));
			NodoInformeValidacion n = vc.informeVerificar(firma.getPath(), datos.getPath());
			assertEquals(0, n.getCodIcono(), caso[0]);
			assertEquals(0, NodoInformeValidacion.obtenerNodoConId(caso[1], n).getCodIcono());
			// Warnings alone pass the serious-error check without an exception. The stricter check
			// throws a plain exception, not ExceptionCertSelladoCaducado, whose message starts by
			// naming Firma 1.
			vc.verificarErroresGraves(n);
			Exception e = assertThrows(Exception.class, () -> vc.verificarErroresGravesMasAdvertencias(n, null));
			assertFalse(e instanceof ExceptionCertSelladoCaducado);
			assertTrue(e.getMessage().startsWith("Firmas con errores o advertencias: Firma 1. "), e.getMessage());
		}
	}
}
