/*
 * Signs one PDF with PAdES and one detached text file with XAdES Valide using two roles, once for
 * the whole class, and then checks the validation report tree that FirmaZenvizoVerificaComun
 * builds from them. Tests find report nodes by id through nodo, which fails the assertion naming
 * any missing id, and compare messages, icon codes and the objects attached to nodes. Other tests
 * cover the checks for errors and warnings, merging a secondary report into a primary one, the
 * summary and receipt tables from UtilInforme, the MultifirmaUtil console output, and an
 * enveloping .esig signed directly with DSS. The signed files and signers are static fields set in
 * firmas, so @BeforeAll must run before any test uses them.
 */
package com.zenvizo.dss.xades;

import static com.zenvizo.dss.EntornoPruebas.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.pades.FirmaZenvizoPades;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.util.ExceptionCertSelladoCaducado;
import com.zenvizo.dss.xades.util.IFirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.MultifirmaUtil;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;
import com.zenvizo.dss.xades.util.UtilInforme;
import com.zenvizo.dss.xades.util.esig.UtilFirmaEsig;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.dataobject.DSSDataObjectFormat;
import eu.europa.esig.dss.xades.reference.Base64Transform;
import eu.europa.esig.dss.xades.reference.DSSReference;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Informe de validación, sus comprobaciones y resúmenes (PAdES-T y XAdES Valide); firmas .esig.
 */
public class FirmaZenvizoVerificaComunTest {

	@TempDir
	static File dir;
	private static FirmaZenvizoPades pades;
	private static FirmaZenvizoXadesValide xades;
	/**
	 * xmlFirmado is detached from datos, so datos must be passed again whenever xmlFirmado is
	 * verified. pdfFirmado carries its content and is verified with null data.
	 */
	private static File pdfFirmado, xmlFirmado, datos;
	private static X509Certificate cert;

	@BeforeAll
	static void firmas() throws Exception {
		// The certificate comes from the same "buena" store used to sign, so tests can compare it
		// with the certificate the report attaches to the signature node.
		cert = cert("buena");
		pades = new FirmaZenvizoPades(globalFirma(), false, true);
		pdfFirmado = new File(dir, "firmado.pdf");
		try (FileOutputStream os = new FileOutputStream(pdfFirmado)) {
			// The reason "Motivo prueba" is read back later, both as the infoValidaMotivo node and
			// as a column of the receipt table.
			pades.firmarPadesBNifPkcs12(p12("buena"), clave(), null, new String[0], pdf(dir, "doc.pdf", 0).getPath(), os, "Motivo prueba");
		}
		// The signed content is "hola". comprobacionesSobreElInforme verifies the same signature
		// against "adios" to produce a report with errors.
		datos = archivo(dir, "datos.txt", "hola");
		xades = new FirmaZenvizoXadesValide(globalFirma(), false, false);
		// There are two roles, so the roles node in the report starts with a count of 2, followed
		// by the role names in signing order.
		xmlFirmado = firmaXades(xades, "firma.xml", new String[] {"Alcalde", "Secretario"});
	}

	/**
	 * Every XAdES signature made here covers the shared datos file. The signer passed in decides
	 * options such as the EPES policy, which is how the age19 case gets its policy node.
	 */
	private static File firmaXades(FirmaZenvizoXadesValide fx, String nombre, String[] roles) throws Exception {
		File f = new File(dir, nombre);
		try (FileOutputStream os = new FileOutputStream(f)) {
			fx.firmarXadesBNif(0, "", almacen("buena"), clave(), null, datos.getPath(), roles, os);
		}
		return f;
	}

	private static NodoInformeValidacion informe(IFirmaZenvizoVerificaComun f, File firma, File datos) {
		// A null datos file is passed on as a null path, which is used for PAdES, whose content is
		// inside the PDF.
		return new FirmaZenvizoVerificaComun(f).informeVerificar(firma.getPath(), datos == null ? null : datos.getPath());
	}

	private static NodoInformeValidacion nodo(String id, NodoInformeValidacion n) {
		// The assertion message is the id itself, so a missing node reports which id was not
		// found.
		NodoInformeValidacion ret = NodoInformeValidacion.obtenerNodoConId(id, n);
		assertNotNull(ret, id);
		return ret;
	}

	/** Copia del nodo con solo sus primeros hijos. */
	private static NodoInformeValidacion copia(NodoInformeValidacion n, int hijos) {
		// This builds trees without the later children of a node. hijos must not exceed the number
		// of children n has.
		NodoInformeValidacion ret = n.obCopiaSinHijos();
		for (int i = 0; i < hijos; i++)
			ret.hijosAdd(n.hijosGet(i));
		return ret;
	}

	/** Informe hecho a mano: una firma cuyo último sello tiene la TSA caducada (advertencia). */
	private static NodoInformeValidacion arbolTsaCaducada() {
		NodoInformeValidacion raiz = new NodoInformeValidacion(4, "infoValidaRaiz", "Informe");
		NodoInformeValidacion firma = new NodoInformeValidacion(4, "nFirma0", "Firma 1");
		firma.hijosAdd(new NodoInformeValidacion(0, "infoValidaSelloVigenteNo", "TSA caducada"));
		raiz.hijosAdd(firma);
		// This runs after every child is added, so the parent icons account for the child with
		// code 0.
		raiz.ajustaIconosPadresErrores();
		return raiz;
	}

	// Árbol de un PAdES-T (firma, certificado, sello, OCSP, motivo) y de un XAdES (roles; política solo con age19).
	@Test
	void informeVerificarArbolPadesYXades() throws Exception {
		NodoInformeValidacion n = informe(pades, pdfFirmado, null);
		NodoInformeValidacion firma = nodo("nFirma0", n);
		assertEquals(4, n.getCodIcono());
		// The signature node's objeto is the signer certificate itself, compared by equals with
		// the certificate from the store.
		assertEquals(cert, firma.objeto);
		assertEquals("PRUEBAS BUENA JUAN - 12345678Z", nodo("infoCNCert", n).getMensaje());
		// The objeto of infoValidaSelloTiene holds the timestamp date. resumenesDelInforme formats
		// it to build the expected table row.
		assertNotNull(nodo("infoValidaSelloTiene", n).objeto);
		assertEquals(4, nodo("infoValidaCertAcRevocadoNo", n).getCodIcono());
		NodoInformeValidacion motivo = nodo("infoValidaMotivo", n);
		assertTrue(motivo.getMensaje().endsWith(": Motivo prueba"), motivo.getMensaje());
		StringBuffer sb = new StringBuffer();
		n.imprimeArbol(sb, 0);
		// imprimeArbol indents each level by four spaces. The signature at depth 1 prints as "OK.
		// Cert: " followed by the issuer DN and its message, and the reason at depth 2 prints with
		// eight spaces and "INFORMACION: ".
		assertTrue(sb.toString().contains("\n    OK. Cert: " + cert.getIssuerDN().getName() + " " + firma.getMensaje() + "\n"), sb.toString());
		assertTrue(sb.toString().contains("\n        INFORMACION: " + motivo.getMensaje() + "\n"));

		n = informe(xades, xmlFirmado, datos);
		assertEquals(4, n.getCodIcono());
		NodoInformeValidacion roles = nodo("infoValidaInfoRoles", n);
		// Child 0 carries the count and ends in ": 2". Child 2, the second role, ends in ":
		// Secretario".
		assertTrue(roles.hijosGet(0).getMensaje().endsWith(": 2"));
		assertTrue(roles.hijosGet(2).getMensaje().endsWith(": Secretario"));
		nodo("infoValidaSelloNoTiene", n);
		// Without a policy id there is no policy node. A new signer configured with age19 produces
		// a signature whose report has infoValidaPolIni.
		assertNull(NodoInformeValidacion.obtenerNodoConId("infoValidaPolIni", n));
		GlobalFirma gf = globalFirma();
		gf.setIdPoliticaEPES("age19");
		FirmaZenvizoXadesValide conPolitica = new FirmaZenvizoXadesValide(gf, false, false);
		nodo("infoValidaPolIni", informe(conPolitica, firmaXades(conPolitica, "politica.xml", new String[0]), datos));
	}

	// Comprobaciones sobre un informe bueno, uno con errores (datos cambiados) y uno con la TSA caducada.
	@Test
	void comprobacionesSobreElInforme() throws Exception {
		FirmaZenvizoVerificaComun vc = new FirmaZenvizoVerificaComun(pades);
		NodoInformeValidacion bueno = informe(pades, pdfFirmado, null);
		// For a clean report each check returns without throwing. The NIF lists given here include
		// the signer's NIF.
		vc.verificarErroresGraves(bueno);
		vc.verificarErroresGravesMasAdvertencias(bueno, new String[] {"12345678Z"});
		vc.verificarErroresGravesMasAdvertenciasUltimaFirma(bueno, new String[] {"12345678Z"});
		assertTrue(vc.verificarSinErroresSinAdvertencias(bueno));
		assertEquals(cert, vc.obtenerCertUltimaFirma(bueno));
		// This passes when any listed NIF matches the last signer, and throws only when none does,
		// as the next assertion shows.
		vc.verificaUltimaFirmaNIF(bueno, new String[] {"00000000T", "12345678Z"});
		Exception e = assertThrows(Exception.class, () -> vc.verificaUltimaFirmaNIF(bueno, new String[] {"00000000T"}));
		assertTrue(e.getMessage().contains("no contiene uno de los NIFs o Alias indicados"), e.getMessage());

		File otros = archivo(dir, "otros.txt", "adios");
		FirmaZenvizoVerificaComun vx = new FirmaZenvizoVerificaComun(xades);
		// Verifying against changed content throws a message that lists faulty signatures numbered
		// from 1 and names the signer's subject DN before the errors.
		e = assertThrows(Exception.class, () -> vx.verificarErroresGraves(xmlFirmado.getPath(), otros.getPath()));
		assertTrue(e.getMessage().startsWith("Firmas con errores: Firma 1. " + cert.getSubjectDN().getName() + ". Errores: "), e.getMessage());
		assertFalse(vx.verificarSinErroresSinAdvertencias(xmlFirmado.getPath(), otros.getPath()));

		// The hand-built tree has a warning but no serious error, so verificarErroresGraves
		// passes. The warning check throws ExceptionCertSelladoCaducado carrying the node's
		// message, "TSA caducada".
		NodoInformeValidacion tsaCaducada = arbolTsaCaducada();
		vc.verificarErroresGraves(tsaCaducada);
		e = assertThrows(ExceptionCertSelladoCaducado.class, () -> vc.verificarErroresGravesMasAdvertencias(tsaCaducada, null));
		assertEquals("TSA caducada", e.getMessage());
		assertFalse(vc.verificarSinErroresSinAdvertencias(tsaCaducada));
	}

	// verificarErroresGravesMasAdvertenciasUltimaFirma también da ExceptionCertSelladoCaducado si caducó la TSA.
	@Test
	void ultimaFirmaConTsaCaducada() throws Exception {
		// A null NIF list still reaches the timestamp check and throws the same exception as the
		// full warning check.
		assertThrows(ExceptionCertSelladoCaducado.class,
			() -> new FirmaZenvizoVerificaComun(pades).verificarErroresGravesMasAdvertenciasUltimaFirma(arbolTsaCaducada(), null));
	}

	// Fusión (firmas del secundario delante, cuenta "n+m", iconos); se rechaza un secundario de CA ajena.
	@Test
	void fusionaInformesValidacion() throws Exception {
		FirmaZenvizoVerificaComun vc = new FirmaZenvizoVerificaComun(pades);
		NodoInformeValidacion primario = informe(pades, pdfFirmado, null);
		NodoInformeValidacion firmaPrimario = nodo("nFirma0", primario);
		// The secondary holds a count node whose objeto is 2, plus two signatures, S1 with code 4
		// and S2 with code 0. The primary holds one signature.
		NodoInformeValidacion secundario = new NodoInformeValidacion(4, "infoValidaRaiz", "Secundario");
		NodoInformeValidacion num = new NodoInformeValidacion(3, "infoValidaNumFirmas", "2");
		num.objeto = 2;
		NodoInformeValidacion s0 = new NodoInformeValidacion(4, "nFirma0", "S1");
		NodoInformeValidacion s1 = new NodoInformeValidacion(0, "nFirma1", "S2");
		secundario.hijosAdd(num);
		secundario.hijosAdd(s0);
		secundario.hijosAdd(s1);
		// After the merge the count node stays at index 0, with a message ending "2+1" and objeto
		// 3. S1 and S2 move to indexes 1 and 2, ahead of the primary's own signature at 3, and the
		// root takes code 0 from S2.
		vc.fusionaInformesValidacion(primario, secundario);
		assertSame(s0, primario.hijosGet(1));
		assertSame(s1, primario.hijosGet(2));
		assertSame(firmaPrimario, primario.hijosGet(3));
		assertTrue(primario.hijosGet(0).getMensaje().endsWith("2+1"), primario.hijosGet(0).getMensaje());
		assertEquals(3, primario.hijosGet(0).objeto);
		assertEquals(0, primario.getCodIcono());

		// A GlobalFirma built only from the TSA URL verifies the same PDF with
		// infoValidaCertNoConf at code -1. Merging such a report as secondary throws "secundario
		// tiene errores".
		GlobalFirma sinCA = new GlobalFirma(servidor().getUrlTsa());
		NodoInformeValidacion ajeno = informe(new FirmaZenvizoPades(sinCA, false, false), pdfFirmado, null);
		assertEquals(-1, nodo("infoValidaCertNoConf", ajeno).getCodIcono());
		Exception e = assertThrows(Exception.class, () -> vc.fusionaInformesValidacion(informe(pades, pdfFirmado, null), ajeno));
		assertTrue(e.getMessage().contains("secundario tiene errores"), e.getMessage());
	}

	// Extracto simplificado (XAdES con roles) y tabla del justificante (PAdES-T con motivo), con el hash primero.
	@Test
	void resumenesDelInforme() throws Exception {
		NodoInformeValidacion n = informe(xades, xmlFirmado, datos);
		// The hash line is inserted as child 0 with id idHash. The extract still starts its rows
		// at nFirma0, so the hash node adds no row.
		UtilInforme.incluirHashInforme(n, "Hash: ABC");
		assertEquals("idHash", n.hijosGet(0).getId());
		NodoInformeValidacion fila = UtilInforme.obInformeExtractoSimplificado(n).hijosGet(0);
		assertEquals("nFirma0", fila.getId());
		// Each extract row has three children: the issuer, the timestamp status (ending in the
		// same message as the report's timestamp node), and the roles joined by ", ".
		assertEquals(3, fila.hijosSize());
		assertEquals("Emisor", fila.hijosGet(0).getId());
		assertEquals("CA Pruebas Zenvizo", fila.hijosGet(0).getMensaje());
		assertTrue(fila.hijosGet(1).getMensaje().endsWith(nodo("infoValidaSelloNoTiene", n).getMensaje()));
		assertEquals("Alcalde, Secretario", fila.hijosGet(2).getMensaje());

		n = informe(pades, pdfFirmado, null);
		UtilInforme.incluirHashInforme(n, "Hash: ABC");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// The timestamp date is formatted in UTC as dd/MM/yyyy to match the date column of the
		// table.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fecha = sdf.format(nodo("infoValidaSelloTiene", n).objeto);
		UtilInforme ui = new UtilInforme(new UtilFirma());
		// One row per signature, with columns for subject name, reason, timestamp date, issuer and
		// the certificate serial in decimal.
		String[][] tabla = ui.generaInfoJustificanteArbol3y5(n);
		assertEquals(1, tabla.length);
		assertArrayEquals(new String[] {"PRUEBAS BUENA JUAN - 12345678Z", "Motivo prueba", fecha, "CA Pruebas Zenvizo",
			cert.getSerialNumber().toString()}, tabla[0]);
		// Un certificado sin información ampliada, o con ella a medias, deja la fila igual
		NodoInformeValidacion firma = nodo("nFirma0", n), certInfo = firma.hijosGet(2);
		// certInfo is child 2 of the signature. Both copies keep its first four children, and the
		// second copy also gets child 4 cut to five children.
		NodoInformeValidacion[] certs = {copia(certInfo, 4), copia(certInfo, 4)};
		certs[1].hijosAdd(copia(certInfo.hijosGet(4), 5));
		for (NodoInformeValidacion c : certs) {
			// Each rebuilt tree keeps the first two root children and every signature child except
			// certInfo, which is replaced by c. The table row therefore depends on that
			// certificate node alone.
			NodoInformeValidacion f = copia(firma, 2), raiz = copia(n, 2);
			f.hijosAdd(c);
			for (int i = 3; i < firma.hijosSize(); i++)
				f.hijosAdd(firma.hijosGet(i));
			raiz.hijosAdd(f);
			assertArrayEquals(tabla[0], ui.generaInfoJustificanteArbol3y5(raiz)[0]);
		}
		// A root with code -1 is rejected before any row is built.
		Exception e = assertThrows(Exception.class,
			() -> ui.generaInfoJustificanteArbol3y5(new NodoInformeValidacion(-1, "infoValidaRaiz", "Informe")));
		assertEquals("No se genera copia porque la verificación es inválida.", e.getMessage());
	}

	// MultifirmaUtil.main con la ruta en args[0] reconoce una firma Valide CONTENT.
	@Test
	void multifirmaUtilMainFirmaValide() throws Exception {
		PrintStream salidaOriginal = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// MultifirmaUtil.main prints its result to System.out. The stream is swapped for a UTF-8
		// buffer and restored in finally, even when main throws.
		System.setOut(new PrintStream(salida, true, "UTF-8"));
		try {
			MultifirmaUtil.main(new String[] {xmlFirmado.getPath()});
		} finally {
			System.setOut(salidaOriginal);
		}
		// The output has key=value lines. The type line must be followed directly by an
		// idValideTagContent value starting with "CONTENT-".
		assertTrue(salida.toString("UTF-8").contains("tipoFirmaPrevia=VALIDE_CONTENT\nidValideTagContent=CONTENT-"), salida.toString("UTF-8"));
	}

	// Un .esig (enveloping con DSS, nombre en la Description) se verifica y UtilFirmaEsig saca el PDF y su nombre.
	@Test
	void verificaEsigYExtraeDocumento() throws Exception {
		byte[] pdf = Files.readAllBytes(pdf(dir, "contrato.pdf", 0).toPath());
		File firma = new File(dir, "firma.esig");
		try (Pkcs12SignatureToken token = new Pkcs12SignatureToken(p12("buena"), new KeyStore.PasswordProtection(clave()))) {
			DSSPrivateKeyEntry clave = token.getKeys().get(0);
			XAdESSignatureParameters param = new XAdESSignatureParameters();
			param.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
			param.setSignaturePackaging(SignaturePackaging.ENVELOPING);
			param.setSigningCertificate(clave.getCertificate());
			DSSDocument doc = new InMemoryDocument(pdf, "doc.pdf", MimeTypeEnum.PDF);
			// The reference r-doc points to the enveloped object o-doc through a Base64 transform.
			// The data object format refers back to #r-doc and stores the file name in its
			// Description.
			DSSReference ref = new DSSReference();
			ref.setId("r-doc");
			ref.setUri("#o-doc");
			ref.setContents(doc);
			ref.setDigestMethodAlgorithm(DigestAlgorithm.SHA256);
			ref.setTransforms(List.of(new Base64Transform()));
			param.setReferences(List.of(ref));
			DSSDataObjectFormat formato = new DSSDataObjectFormat();
			formato.setObjectReference("#r-doc");
			formato.setMimeType(MimeTypeEnum.PDF.getMimeTypeString());
			formato.setDescription("contrato.pdf");
			param.setDataObjectFormatList(List.of(formato));
			XAdESService servicio = new XAdESService(new CommonCertificateVerifier());
			// DSS signs in three steps: compute the data to sign, sign it with the token using the
			// parameters' digest algorithm, then build and save the signed document.
			servicio.signDocument(doc, param, token.sign(servicio.getDataToSign(doc, param), param.getDigestAlgorithm(), clave))
				.save(firma.getPath());
		}
		assertEquals(4, informe(new FirmaZenvizoXadesEsig(globalFirma()), firma, null).getCodIcono());
		UtilFirmaEsig uf = new UtilFirmaEsig();
		try (InputStream is = new FileInputStream(firma)) {
			// obUltimoDocumento must read the stream first. Only then do obNombreDocumento and
			// obBinDocumento return the Description name and the original PDF bytes.
			uf.obUltimoDocumento(is);
		}
		assertEquals("contrato.pdf", uf.obNombreDocumento());
		assertArrayEquals(pdf, uf.obBinDocumento());
	}
}
