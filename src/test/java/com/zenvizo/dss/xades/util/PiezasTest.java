/*
 * Tests two helpers. MagicNumberFiles.isPDF is checked on byte arrays and on paths: it must accept
 * a generated PDF and reject a truncated header, XML bytes, a text file and a path that does not
 * exist. XMLDocumentValide wraps a hash in an XML envelope, and parseXMLValide must read that
 * envelope back.
 */
package com.zenvizo.dss.xades.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.EntornoPruebas;
import com.zenvizo.dss.xades.util.esig.MagicNumberFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PiezasTest {

	@TempDir
	File dir;

	// MagicNumberFiles.isPDF por bytes y por archivo
	@Test
	void isPDFBytesYArchivo() throws Exception {
		File pdf = EntornoPruebas.pdf(dir, "a.pdf", 0);
		assertTrue(MagicNumberFiles.isPDF(Files.readAllBytes(pdf.toPath())));
		assertTrue(MagicNumberFiles.isPDF(pdf.getAbsolutePath()));
		// A truncated header must be rejected, so a prefix of the signature is not enough.
		assertFalse(MagicNumberFiles.isPDF("%PD".getBytes()));
		assertFalse(MagicNumberFiles.isPDF("<?xml".getBytes()));
		assertFalse(MagicNumberFiles.isPDF(EntornoPruebas.archivo(dir, "b.txt", "hola").getAbsolutePath()));
		// A path that does not exist gives false rather than an exception.
		assertFalse(MagicNumberFiles.isPDF(new File(dir, "no.pdf").getAbsolutePath()));
	}

	// XMLDocumentValide construye el sobre y lo lee de vuelta; tamaño e Id obligatorios
	@Test
	void xmlDocumentValideConstruyeYLee() throws Exception {
		// A 32-byte hash with a non-zero first byte, so the round trip compares real content; a
		// 20-byte hash is rejected further down.
		byte[] hash = new byte[32];
		hash[0] = 7;
		byte[] xml = new XMLDocumentValide("abc").getXMLValideHash(hash);
		XMLDocumentValide leido = new XMLDocumentValide();
		leido.parseXMLValide(xml);
		// The Id read back carries a CONTENT- prefix in front of the value given to the
		// constructor.
		assertEquals("CONTENT-abc", leido.getIdContent());
		assertArrayEquals(hash, leido.getValorHashDentroXML());
		Exception e = assertThrows(Exception.class, () -> new XMLDocumentValide().getXMLValideHash(new byte[20]));
		assertTrue(e.getMessage().contains("Tamaño de hash incorrecto"), e.getMessage());
		e = assertThrows(Exception.class, () -> leido.parseXMLValide(
				"<AFIRMA><CONTENT>AAAA</CONTENT></AFIRMA>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(e.getMessage().contains("No hay atributo Id"), e.getMessage());
	}
}
