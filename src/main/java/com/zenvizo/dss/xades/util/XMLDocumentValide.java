/*
 * Wraps a hash in a small AFIRMA XML document and reads such a document back. getXMLValideHash
 * checks the hash length against the UtilFirma default, then writes one CONTENT element holding
 * the hash in Base64 with an Id taken from uuidContent. parseXMLValide puts the Id and the decoded
 * hash back into the same fields, which the two getters return. The MimeType and hashAlgorithm
 * attributes always come from the SHA-256 constants.
 */
package com.zenvizo.dss.xades.util;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;

public class XMLDocumentValide {

	public static final String tipoHashXML = "sha256";
	public static final String tipoHashAlgorithmXML = "http://www.w3.org/2001/04/xmlenc#sha256";

	private String tipoHash;
	private byte[] valorHashDentroXML;
	/**
	 * Holds "CONTENT-" plus a UUID after construction; after parseXMLValide it holds the Id
	 * attribute exactly as read, prefix included.
	 */
	private String uuidContent;
	private UtilFirma utilFirma;

	public XMLDocumentValide() throws Exception {
		new UtilFirma();
		tipoHash = UtilFirma.obHashDefecto();
		valorHashDentroXML = null;
		// A fresh random UUID for each instance gives each generated document its own content Id.
		uuidContent = "CONTENT-" + UUID.randomUUID();		
	}

	/**
	 * @param randomUUID identificador que se usa para el Id del contenido
	 * @throws Exception
	 */
	public XMLDocumentValide(String randomUUID) throws Exception {
		new UtilFirma();
		tipoHash = UtilFirma.obHashDefecto();
		valorHashDentroXML = null;
		uuidContent = "CONTENT-" + randomUUID;
	}

	
	public byte[] getXMLValideHash(byte []vHash) throws Exception {
		
		valorHashDentroXML = vHash;
		// The array length must equal UtilFirma.obLongBytesHashDefecto(); any other length throws,
		// with both sizes in the message, before any XML is built.
		if (valorHashDentroXML.length != UtilFirma.obLongBytesHashDefecto())
			throw new Exception("Tamaño de hash incorrecto para "	+ UtilFirma.obHashDefecto() + " ("	+ UtilFirma.obLongBytesHashDefecto() + 
					" bytes), el hash indicado tiene " + valorHashDentroXML.length + " bytes.");

		StringBuilder sb = new StringBuilder();
		// Each line ends in CRLF, and the whole text is encoded as UTF-8 on return.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<AFIRMA>\r\n");
		sb.append("<CONTENT Encoding=\"http://www.w3.org/2000/09/xmldsig#base64\"");
		sb.append(" Id=" + "\"" + uuidContent+ "\"");
		sb.append(" MimeType=" + "\"" + "hash/" + ""+tipoHashXML+"" + "\"");		
		sb.append(" hashAlgorithm" + "=" + "\"" + tipoHashAlgorithmXML + "\"" +  ">"   );
		sb.append(new String(Base64.encode(valorHashDentroXML))
				+ "</CONTENT>\r\n");
		sb.append("</AFIRMA>\r\n");

		return sb.toString().getBytes("UTF-8");
	}

	
	/**
	 * Lee el Id y el hash contenidos en un XML generado por getXMLValideHash.
	 * 
	 * @param xml
	 * @throws Exception
	 */
	public void parseXMLValide(byte[] xml) throws Exception {
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Any DOCTYPE makes parsing fail and entity references are not expanded, so only plain
			// markup like the generated form is read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml));

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = null;			

			expr = xpath.compile("/AFIRMA/CONTENT/@Id");
			// A STRING evaluation yields an empty string, not null, when the attribute is missing,
			// which is why emptiness is checked.
			String aux = (String) expr.evaluate(doc, XPathConstants.STRING);
			if ((aux == null) || ("".equals(aux)))
				throw new Exception("No hay atributo Id en /AFIRMA/CONTENT");
			uuidContent = aux;

			// These expressions read only the first CONTENT element and its first text node, which
			// is Base64-decoded as a whole.
			expr = xpath.compile("/AFIRMA/CONTENT/text()");
			aux = (String) expr.evaluate(doc, XPathConstants.STRING);
			if ((aux == null) || ("".equals(aux)))
				throw new Exception("No hay valor en /AFIRMA/CONTENT");
			valorHashDentroXML = Base64.decode(aux);

			
		} catch (Exception e) {
			// Every failure, including the missing Id or value above, is rethrown with this prefix
			// and the original message.
			throw new Exception("Error parseando firma Valide: " + e.getMessage());
		}
	}

	public String getIdContent() {
		return uuidContent;
	}
	
	public byte[] getValorHashDentroXML() {
		return valorHashDentroXML;
	}

	
}
