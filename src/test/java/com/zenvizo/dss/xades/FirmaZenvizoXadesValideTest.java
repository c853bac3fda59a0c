/*
 * Signs a small text file with FirmaZenvizoXadesValide in several forms and verifies each result
 * through FirmaZenvizoVerificaComun. Each test writes its own content into a per-test temporary
 * directory and signs it with firmaB or a hash variant. It then passes the signature file and the
 * same content file to informe, which asserts the root icon description and the signature count
 * before returning the tree for checks on node ids and messages. The cases cover an EPES policy,
 * manifest mode, multisignature, completing to T, LT and LTA, zsig packages verified in one or two
 * steps, and content changed after signing.
 */
package com.zenvizo.dss.xades;

import static com.zenvizo.dss.EntornoPruebas.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.ResultadoValidacion;

import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FirmaZenvizoXadesValideTest {

	/**
	 * Every signature here is made with the "buena" store, passing this NIF list. The single role
	 * is read back as the infoValidaRol message.
	 */
	private static final String[] NIF = {"12345678Z"};
	private static final String[] ROLES = {"Firmante"};

	/**
	 * The field is not static, so each test gets a fresh directory and can reuse names such as
	 * datos.txt and firma.xml.
	 */
	@TempDir
	File dir;

	/**
	 * Verification takes file paths, so signature bytes held in memory are written to dir first.
	 */
	private File guarda(String nombre, byte[] b) throws Exception {
		File f = new File(dir, nombre);
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * The signature is written to memory so its bytes can feed multisignature, completion or a
	 * file.
	 */
	private byte[] firmaB(FirmaZenvizoXadesValide f, File datos) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		f.firmarXadesBNif(0, "", almacen("buena"), clave(), NIF, datos.getPath(), ROLES, baos);
		return baos.toByteArray();
	}

	//informe de la firma, comprobando el icono de la raíz y el número de firmas
	private NodoInformeValidacion informe(FirmaZenvizoXadesValide f, File firma, File datos, String icono, int numFirmas) {
		NodoInformeValidacion n = new FirmaZenvizoVerificaComun(f).informeVerificar(firma.getPath(), datos.getPath());
		StringBuffer sb = new StringBuffer();
		// The printed tree serves only as the failure message of both assertions. The count objeto
		// is compared against an autoboxed Integer.
		n.imprimeArbol(sb, 0);
		assertEquals(icono, n.getDescripcionIcono(), sb.toString());
		assertEquals(numFirmas, NodoInformeValidacion.obtenerNodoConId("infoValidaNumFirmas", n).objeto, sb.toString());
		return n;
	}

	//primer elemento ds:Signature del documento
	private static String primeraFirma(byte[] b) {
		// ISO-8859-1 maps each byte to one char, so any bytes decode without loss. The slice runs
		// from the first "<ds:Signature" up to, but not including, the first closing tag.
		String s = new String(b, StandardCharsets.ISO_8859_1);
		return s.substring(s.indexOf("<ds:Signature"), s.indexOf("</ds:Signature>"));
	}

	//Firma B de archivo con roles y filtro NIF, y de hash con política AGE 1.9
	@Test
	public void firmaXadesBYVerifica() throws Exception {
		File datos = archivo(dir, "datos.txt", "contenido a firmar");
		FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide(globalFirma(), true, false);
		NodoInformeValidacion n = informe(f, guarda("firma.xml", firmaB(f, datos)), datos, "OK", 1);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("infoValidaRol", n).getMensaje().endsWith("Firmante"));

		GlobalFirma gf = globalFirma();
		gf.setIdPoliticaEPES("age19");
		f = new FirmaZenvizoXadesValide(gf, false, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only the SHA-256 digest of the file and its name are signed. Verification below still
		// receives the file itself.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(datos.toPath()));
		f.firmarXadesBNifHash(0, "", almacen("buena"), clave(), NIF, hash, "datos.txt", ROLES, baos);
		assertTrue(baos.toString("UTF-8").contains("urn:oid:2.16.724.1.3.1.1.2.1.9"));
		//sin red no se obtiene el documento de la política: la firma es válida y la política da error
		n = informe(f, guarda("firmaPol.xml", baos.toByteArray()), datos, "ERROR", 1);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("nFirma0", n).getMensaje().endsWith("válida"));
		assertTrue(NodoInformeValidacion.obtenerNodoConId("infoValidaPolError", n).getMensaje().contains("policy content is not obtained"));
	}

	//Firma B en modo manifest
	@Test
	public void firmaXadesBManifestYVerifica() throws Exception {
		File datos = archivo(dir, "datos.txt", "contenido a firmar");
		// With true as the third argument, the output wraps the signature in an <AFIRMA> element,
		// which the next assertion checks.
		FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide(globalFirma(), false, true);
		byte[] firma = firmaB(f, datos);
		assertTrue(new String(firma, StandardCharsets.UTF_8).contains("<AFIRMA><ds:Signature"));
		informe(f, guarda("firma.xml", firma), datos, "OK", 1);
	}

	//Multifirma de firma Valide y de firma manifest; firma previa no reconocida
	@Test
	public void multifirmaXadesB() throws Exception {
		File datos = archivo(dir, "datos.txt", "contenido a firmar");
		FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide(globalFirma(), false, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The previous signature is read from the stream and the new document goes to baos, so the
		// report counts 2.
		f.multiFirmarXadesBNif(0, "", almacen("buena"), clave(), NIF, ROLES, baos, new ByteArrayInputStream(firmaB(f, datos)));
		informe(f, guarda("multi.xml", baos.toByteArray()), datos, "OK", 2);

		FirmaZenvizoXadesValide fm = new FirmaZenvizoXadesValide(globalFirma(), false, true);
		// firmarHashB with a null hash and name adds a second signature to the manifest signature.
		// multiFirmarXadesBNif then adds a third, giving a count of 3.
		byte[] multi = fm.firmarHashB(null, null, ROLES, firmaB(fm, datos), 0, "",
				new Pkcs12SignatureToken(p12("buena"), new KeyStore.PasswordProtection(clave())));
		baos = new ByteArrayOutputStream();
		fm.multiFirmarXadesBNif(0, "", almacen("buena"), clave(), NIF, ROLES, baos, new ByteArrayInputStream(multi));
		informe(fm, guarda("multiManifest.xml", baos.toByteArray()), datos, "OK", 3);
		//todas las firmas del manifest referencian el mismo documento
		Matcher m = Pattern.compile("<ds:Manifest[^>]*><ds:Reference[^>]* URI=\"([^\"]*)\"").matcher(baos.toString("UTF-8"));
		List<String> uris = new ArrayList<>();
		while (m.find()) {
			uris.add(m.group(1));
		}
		assertEquals(3, uris.size(), uris.toString());
		assertEquals(1, new HashSet<>(uris).size(), uris.toString());

		// A document such as "<a/>" that holds no recognised signature is rejected.
		Exception e = assertThrows(Exception.class, () -> f.multiFirmarXadesBNif(0, "", almacen("buena"), clave(), NIF, ROLES,
				new ByteArrayOutputStream(), new ByteArrayInputStream("<a/>".getBytes())));
		assertTrue(e.getMessage().contains("Firma previa a multifirmar no reconocida"), e.getMessage());
	}

	//Completar T, LT y LTA cambia solo la última firma; firmarHashT/LT
	@Test
	public void completarTLTLTAConservaPrimeraFirma() throws Exception {
		File datos = archivo(dir, "datos.txt", "contenido a firmar");
		FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide(globalFirma(), false, false);
		byte[] b = firmaB(f, datos);
		// Adding a T signature to b must leave the first signature byte for byte the same. The
		// same holds after LT and LTA.
		byte[] t = f.firmarHashT(null, null, ROLES, b, 0, almacen("buena"), "", clave());
		assertEquals(primeraFirma(b), primeraFirma(t));
		File ft = guarda("t.xml", t);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		f.completarLT(ft.getPath(), baos);
		byte[] lt = baos.toByteArray();
		assertEquals(primeraFirma(b), primeraFirma(lt));
		NodoInformeValidacion n = informe(f, guarda("lt.xml", lt), datos, "OK", 2);
		// Child 0 of each signature node states its level. The first signature stays at B while
		// the one added is completed to LT.
		assertTrue(NodoInformeValidacion.obtenerNodoConId("nFirma0", n).hijosGet(0).getMensaje().endsWith("XAdES-BASELINE-B"));
		assertTrue(NodoInformeValidacion.obtenerNodoConId("nFirma1", n).hijosGet(0).getMensaje().endsWith("XAdES-BASELINE-LT"));

		baos = new ByteArrayOutputStream();
		f.completarLTA(guarda("lt.xml", lt).getPath(), baos);
		assertEquals(primeraFirma(b), primeraFirma(baos.toByteArray()));
		n = informe(f, guarda("lta.xml", baos.toByteArray()), datos, "OK", 2);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("nFirma1", n).hijosGet(0).getMensaje().endsWith("XAdES-BASELINE-LTA"));
		// LTA completion adds a re-timestamp node to the report.
		assertTrue(NodoInformeValidacion.comprobarAlgunNodoConId("infoNodoResellado", n));

		byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(datos.toPath()));
		// With a hash and no previous signature, firmarHashLT produces a single LT signature.
		byte[] lt1 = f.firmarHashLT(hash, "datos.txt", ROLES, null, 0, "",
				new Pkcs12SignatureToken(p12("buena"), new KeyStore.PasswordProtection(clave())));
		n = informe(f, guarda("lt1.xml", lt1), datos, "OK", 1);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("nFirma0", n).hijosGet(0).getMensaje().endsWith("XAdES-BASELINE-LT"));

		//Regla: un sello de otros datos invalida esa firma sin cortar el informe
		Pattern sello = Pattern.compile("EncapsulatedTimeStamp[^>]*>([^<]*)<");
		Matcher mt = sello.matcher(new String(t, StandardCharsets.UTF_8)), mlt = sello.matcher(new String(lt1, StandardCharsets.UTF_8));
		assertTrue(mt.find() && mlt.find());
		// The first timestamp of t is swapped for the one in lt1, which covers other data. Only
		// nFirma1 gets code -1, the count stays 2, and no errorValidaExcepcion node appears.
		byte[] otroSello = new String(t, StandardCharsets.UTF_8).replace(mt.group(1), mlt.group(1)).getBytes(StandardCharsets.UTF_8);
		n = informe(f, guarda("otroSello.xml", otroSello), datos, "ERROR", 2);
		assertEquals(-1, NodoInformeValidacion.obtenerNodoConId("nFirma1", n).getCodIcono());
		assertNull(NodoInformeValidacion.obtenerNodoConId("errorValidaExcepcion", n));
	}

	//Zsig B verificado, zsig LT multifirmado y verificado en dos partes
	@Test
	public void zsigFirmaMultifirmaVerifica() throws Exception {
		File datos = archivo(dir, "datos.txt", "contenido a firmar");
		FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide(globalFirma(), false, false);
		File zB = new File(dir, "b.zsig");
		try (FileOutputStream fos = new FileOutputStream(zB)) {
			f.firmarBZsig(0, "", almacen("buena"), clave(), datos.getPath(), NIF, ROLES, fos);
		}
		File dB = new File(dir, "dB");
		dB.mkdir();
		// verificarZSIG unpacks the zsig into dB and reports that the signed data matches, with
		// one signature.
		ResultadoValidacion rv = f.verificarZSIG(zB.getPath(), dB.getPath());
		assertTrue(rv.hashExternoValide);
		assertEquals(1, rv.getNumeroFirmas());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		f.firmarLTZsig(0, "", almacen("buena"), clave(), datos.getPath(), NIF, ROLES, baos);
		File dLT = new File(dir, "dLT");
		dLT.mkdir();
		// Part 1 unpacks the LT zsig into dLT. The firma.xml it leaves there becomes the previous
		// signature for multiFirmarLTZsig.
		f.verificarZSIGParte1(new ByteArrayInputStream(baos.toByteArray()), dLT.getPath());
		baos = new ByteArrayOutputStream();
		try (FileInputStream fis = new FileInputStream(new File(dLT, "firma.xml"))) {
			f.multiFirmarLTZsig(0, "", almacen("buena"), clave(), datos.getPath(), NIF, ROLES, baos, fis);
		}
		File dM = new File(dir, "dM");
		dM.mkdir();
		// Part 1 returns the data file name, and part 2 needs that name together with the same
		// directory, so the calls must run in this order.
		String nombre = f.verificarZSIGParte1(new ByteArrayInputStream(baos.toByteArray()), dM.getPath());
		assertEquals("datos.txt", nombre);
		NodoInformeValidacion n = f.informeVerificarZSIGParte2(nombre, dM.getPath());
		assertEquals("OK", n.getDescripcionIcono());
		assertEquals(2, NodoInformeValidacion.obtenerNodoConId("infoValidaNumFirmas", n).objeto);
	}

	//Verificar con un archivo de datos cambiado, en forma Valide y manifest
	@Test
	public void verificarDatosCambiados() throws Exception {
		File datos = archivo(dir, "datos.txt", "contenido a firmar");
		FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide(globalFirma(), false, false);
		File firma = guarda("firma.xml", firmaB(f, datos));
		FirmaZenvizoXadesValide fm = new FirmaZenvizoXadesValide(globalFirma(), false, true);
		File firmaM = guarda("firmaM.xml", firmaB(fm, datos));
		// The content file is overwritten at the same path after both signatures exist, so both
		// now verify against changed data.
		archivo(dir, "datos.txt", "contenido cambiado");
		// The direct verification reports that the data no longer matches, and both report forms
		// end in ERROR. The manifest form also says so in the signature message.
		assertFalse(f.verificar(firma.getPath(), datos.getPath()).hashExternoValide);
		informe(f, firma, datos, "ERROR", 1);
		NodoInformeValidacion n = informe(fm, firmaM, datos, "ERROR", 1);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("nFirma0", n).getMensaje().contains("no coincide"));
	}
}
