package com.zenvizo.dss.xades.util;

import com.zenvizo.utilssl.UtilSSL;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.Policy;

import java.util.Base64;

/**
 * Política de firma conforme con la política de firma de la AGE versión v1.9.
 * 
 * Objeto DSS de Policy de la política de firma para Xades.
 */
public class PoliticaFirmaAGE19 {

	public static final String idInterno = "age19";
	/**
	 * XAdES uses the "urn:oid:" form of the OID, while PAdES uses the bare OID.
	 * getPoliticaDSSPades changes only this id.
	 */
	private static String urlArchivoPoliticaXades = "urn:oid:2.16.724.1.3.1.1.2.1.9";
	private static String urlArchivoPoliticaPades = "2.16.724.1.3.1.1.2.1.9";
	private static String hashPoliticaSha1 = "G7roucf600+f03r/o0bAOQ6WAs0=";
	private static String hashPoliticaSha256 = "Dkx2R3nMv8kWo7iSAh+/1SQ70hfseOEaQbpJnURk+pg="; // SHA-256
	private static String algHashPoliticaSha1 = "http://www.w3.org/2000/09/xmldsig#sha1"; 
	private static String algHashPoliticaSha256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	private static String descPolitica = "Política de firma electrónica para la Administración General del Estado";
	private static String qSPURI = "https://sede.060.gob.es/politica_de_firma_anexo_1.pdf";

	
	/**
	 * Obtiene el objeto Policy con los datos de la política conocida para DSS (Xades).
	 */
	public static Policy getPoliticaDSSXades() throws Exception {
		Policy ret = new Policy();
		ret.setDescription(descPolitica);
		ret.setSpuri(qSPURI);
		// The algorithm and the digest value must form a pair. Switching to SHA-256 means changing
		// both this line and the decoded constant.
		ret.setDigestAlgorithm(DigestAlgorithm.SHA1);
		// The MIME decoder accepts line breaks inside the Base64 text.
		ret.setDigestValue(Base64.getMimeDecoder().decode(hashPoliticaSha1));
		ret.setId(urlArchivoPoliticaXades);
		return ret;
	}

	
	/**
	 * Obtiene el objeto Policy con los datos de la política conocida para DSS (Pades).
	 */
	public static Policy getPoliticaDSSPades() throws Exception {
		// A new Policy is built on every call, so changing its id does not affect Policy objects
		// already returned for XAdES.
		Policy ret = getPoliticaDSSXades();
		ret.setId(urlArchivoPoliticaPades);
		return ret;
	}

	
	

	/**
	 * Downloads the policy document and prints the stored SHA-1 value beside the values computed
	 * by UtilFirma, so they can be compared by eye.
	 */
	public static void main(String[] args) throws Exception {
		String updf_politica = qSPURI;
		String hash_politica = hashPoliticaSha1;
		
		UtilSSL.ajustaSSL();
		byte[] bPoliAge = new UtilFirma().getFromUrl(updf_politica);
		System.out.println("Pol TXT: " + new String(bPoliAge));
		System.out.println("HASH del AGE SHA1 no calculado: " + hash_politica);
		System.out.println("HASH del AGE SHA1 calculado   : " + ((new UtilFirma().getHashB64FromUrl(updf_politica, UtilFirma.obHashSha1()))));
		System.out.println("HASH del AGE SHA256 calculado : " + ((new UtilFirma().getHashB64FromUrl(updf_politica, UtilFirma.obHashDefecto()))));
	}
	
}
