package com.zenvizo.dss.xades.util;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.FileDocument;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Node;

/**
 * Lectura del hash de un ds:Manifest firmado para compararlo con el archivo de datos.
 */
public class ManifestXMLVerifica {

	private DigestAlgorithm algoritmo = null;
	private byte[] valorHash = null;

	/**
	 * Lee el DigestMethod y el DigestValue de la Reference del manifest.
	 * @param manifest XML del ds:Manifest
	 * @throws Exception
	 */
	public ManifestXMLVerifica(InputStream manifest) throws Exception {
		Node raiz = new UtilFirma().obCadenaArchivoXML(manifest);
		XPath xpath = XPathFactory.newInstance().newXPath();
		String alg = xpath.evaluate("Reference/DigestMethod/@Algorithm", raiz);
		String valor = xpath.evaluate("Reference/DigestValue", raiz);
		algoritmo = MultifirmaUtil.getDigestAlgorithmFromXmlDigest(alg);
		if (algoritmo == null || valor.isEmpty()) {
			throw new Exception("Manifest sin algoritmo o valor de hash reconocido: " + alg);
		}
		valorHash = Base64.decode(valor);
	}

	/**
	 * Indica si el hash del archivo de datos coincide con el del manifest.
	 * @param rutaDatos ruta del archivo de datos
	 * @return true si coincide
	 */
	public boolean coincideHash(String rutaDatos) {
		return Arrays.equals(new FileDocument(rutaDatos).getDigestValue(algoritmo), valorHash);
	}
}
