package com.zenvizo.dss.xades.util;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DigestDocument;
import eu.europa.esig.dss.spi.DSSUtils;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Node;

/**
 * Informacion acerca de firma(s) previas de un XML de firma para su validacion o multifirma.
 */
public class MultifirmaUtil {

	/**
	 * NO_RECONOCIDA is the default; the constructor checks for the Manifest form first and looks
	 * for the CONTENT form only when no Manifest DigestValue text is found.
	 */
	public static enum TipoFirmaPrevia {
		NO_RECONOCIDA, // no existe firma previa o no es reconocida
		VALIDE_CONTENT, // se reconoce una firma previa con un tag <CONTENT ...> que indica que se base64 el valor del tag para multifirmar 
		VALIDE_MANIFEST
	}
	
	public TipoFirmaPrevia tipoFirmaPrevia = TipoFirmaPrevia.NO_RECONOCIDA;
	public String idValideTagContent = null;
	public String tipoHash = null; // "http://www.w3.org/2001/04/xmlenc#sha256"
	public byte[] bytesHash = null; // hash indicado en el tag <DigestValue> (entregado en base64)
	public String referenceURI = null; // documento reference <Reference .... URI="documento" 
	public Node docFirmas = null;
	private UtilFirma utilFirma;

	/**
	 * Apertura de archivo XML para información de multifirma.
	 * @param isDoc archivo XML abierto que sirve de base para la información de multifirma
	 * @throws Exception
	 */
	public MultifirmaUtil(InputStream isDoc) throws Exception {
		try {
			tipoFirmaPrevia = TipoFirmaPrevia.NO_RECONOCIDA;
			utilFirma = new UtilFirma();
			docFirmas = utilFirma.obCadenaArchivoXML(isDoc);
			// primero tratamos de localizar el DigestValue alojado en <Manifest>
			// /AFIRMA/Signature/Object/Manifest/Reference/DigestValue

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = null;
			// [last()] selects the last Signature child of AFIRMA, so with several previous
			// signatures only the newest one's Manifest is read. A STRING evaluation with no
			// matching node yields "", which leads to the CONTENT branch.
			expr = xpath.compile("/AFIRMA/Signature[last()]/Object/Manifest/Reference/DigestValue/text()");
			String aux = (String) expr.evaluate(docFirmas, XPathConstants.STRING);
			if ((aux!=null) && (!"".equals(aux))) {

				tipoFirmaPrevia = TipoFirmaPrevia.VALIDE_MANIFEST;
				// Malformed Base64 throws here and is rewrapped by the catch below.
				bytesHash = Base64.decode(aux);

				// /AFIRMA/Signature/Object/Manifest/Reference/DigestMethod
				expr = xpath.compile("/AFIRMA/Signature[last()]/Object/Manifest/Reference/DigestMethod/@Algorithm");
				aux = (String) expr.evaluate(docFirmas, XPathConstants.STRING);
				// Once a Manifest DigestValue has been found, a missing Algorithm or URI is an
				// error. There is no fallback to the CONTENT form.
				if ((aux==null) || ("".equals(aux))) {
					throw new Exception("No hay atributo Algorithm en /Manifest/Reference/DigestMethod");
				}
				tipoHash = aux;

				// reference en /AFIRMA/Signature/Object/Manifest/Reference
				expr = xpath.compile("/AFIRMA/Signature[last()]/Object/Manifest/Reference/@URI");
				aux = (String) expr.evaluate(docFirmas, XPathConstants.STRING);
				if ((aux==null) || ("".equals(aux))) {
					throw new Exception("No hay atributo URI en /Manifest/Reference/@URI");
				}
				referenceURI = aux;
			} else {
				// si no hay <Manifest> o no se reconoce alguna información, nos quedamos con el tag <CONTENT>
				//     <CONTENT Id="IdTagContent" Encoding="BASE64" MimeType="text/xml" Type="Data">

				// intentamos localizar un TAG <CONTENT ...> con el atributo Id como firma previa válida.
				expr = xpath.compile("/AFIRMA/CONTENT/@Id");
				aux = (String) expr.evaluate(docFirmas, XPathConstants.STRING);
				if ((aux!=null) && (!"".equals(aux))) {
					tipoFirmaPrevia = TipoFirmaPrevia.VALIDE_CONTENT;
					idValideTagContent = aux;
				}
			}
		} catch (Exception e) {
			// Every failure, including the messages thrown above, is rewrapped with only its
			// message text, so the original cause and stack trace are dropped.
			throw new Exception("Error procesando XML de firma previa para multifirma: " + e.getMessage());
		}
	}
	
	/**
	 * Descripción literal de la información de multifirma.
	 * @return
	 */
	public String getInfo() {
		return "INFO:" + 
				"\ntipoFirmaPrevia=" + tipoFirmaPrevia.name() +
				"\nidValideTagContent=" + idValideTagContent +
				"\ntipoHash=" + tipoHash +
				"\nbytesHash=" + (bytesHash == null ? "null" : Base64.toBase64String(bytesHash)) +
				"\nreferenceURI=" + referenceURI +
				"\ndocFirmas=" + docFirmas;
	}
	
	/**
	 * Obtiene el DigestAlgorithm equivalente al AlgorithmXML para Digest.
	 * @return el DigestAlgorithm, o null si no se reconoce
	 */
	public static DigestAlgorithm getDigestAlgorithmFromXmlDigest(String tHash){
		DigestAlgorithm ret = null;
		if (tHash.toLowerCase().contains("sha256")){
			ret = DigestAlgorithm.SHA256;
		} else if (tHash.toLowerCase().contains("sha512")){
			ret = DigestAlgorithm.SHA512;
		} else if (tHash.toLowerCase().contains("sha1")){
			ret = DigestAlgorithm.SHA1;
		} else if (tHash.toLowerCase().contains("sha384")){
			ret = DigestAlgorithm.SHA384;
		} 
		return ret;
	}

	/**
	 * Obtiene el DigestDocument equivalente al info Manifest.
	 */
	public DigestDocument getManifestDocumentHash() throws Exception {
		if (tipoFirmaPrevia != TipoFirmaPrevia.VALIDE_MANIFEST) {
			throw new Exception("No es una firma previa Manifest.");
		}
		// tHash is null when tipoHash names an unrecognised algorithm, and it is passed to
		// DigestDocument as it is.
		DigestAlgorithm tHash = getDigestAlgorithmFromXmlDigest(tipoHash);
		return new DigestDocument(tHash, Base64.toBase64String(bytesHash), DSSUtils.decodeURI(referenceURI));
	}

	
	
	
	public static void main(String[] args) throws Exception {
		String firma = args.length > 0 ? args[0] : "K:/desa/cliente_ejemplo/test_dss_560/A01_arangi_multifirmado_externos_combinatoria/1_combinatoria/combinatoria_arangi/arangi_autofirB_CompXL.xml";
		FileInputStream fis = new FileInputStream(firma);
		try {
			MultifirmaUtil mfu = new MultifirmaUtil(fis);
			System.out.println(mfu.getInfo());
		} finally {
			fis.close();			
		}
	}
	

	
}
