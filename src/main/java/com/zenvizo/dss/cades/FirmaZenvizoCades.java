package com.zenvizo.dss.cades;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;
import com.zenvizo.dss.xades.FirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.IFirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.ResultadoValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;

import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Clase Java de validación de firmas CAdES basada en la librería
 * DSS de la EU (eSignature Digital Signature Services).
 */
public class FirmaZenvizoCades implements IFirmaZenvizoVerificaComun
{
 private Inter	         inter		      = null;
 private String			 iIdioma 	      = null;
 private String			 iPais 		      = null;

 private GlobalFirma          certsConfianza       = null;
 
 private UtilFirma           utilFirma         = null;
 
 private FirmaZenvizoVerificaComun verificaComun = null;
 

 /**
  * Defaults to Spanish messages ("es", "ES").
  */
 public FirmaZenvizoCades(GlobalFirma certsConf) throws Exception
 {
  super();

  init("es", "ES", certsConf);
 }

 public FirmaZenvizoCades(String idioma, String pais, GlobalFirma certsConf) throws Exception
 {
  super();

  init(idioma, pais, certsConf);
 }

 private void init(String idioma, String pais, GlobalFirma certsConf) throws Exception
 {
  iIdioma    = idioma;
  iPais      = pais;

  inter = new Inter(idioma, pais);
  
  utilFirma=new UtilFirma(idioma,pais);

  
  certsConfianza=certsConf;
  
  // Created last because it receives this instance; inter, utilFirma and certsConfianza are
  // already set by then.
  verificaComun = new FirmaZenvizoVerificaComun(this);
 }
 
 @Override
 public Inter getInter()
 {
	 return inter;
 }

 @Override
public GlobalFirma getGlobalFirma() {
	return certsConfianza;
}

 /**
  * Adds the certificates to the GlobalFirma given at construction, the same object whose
  * certificate verifier verificar uses.
  */
 public void incluirConfianzasCAs(List<X509Certificate> certs) throws Exception
 {
	//Añadimos certificados de confianza
	certsConfianza.cargaCertConfianzaRecurso(certs);

 }


 /**
  * Verifica una firma basándose en la librería DSS de la EU (eSignature
  * Digital Signature Services).
  * 
  * @param isFirma Nombre de fichero de la firma.
  * @param isDatos Nombre de fichero de datos para verificar la firma.
  * 
  *               <br>
  *               Si la firma procede de un fichero F64,
  *               se corresponde con el nombre de fichero de datos + ".hashSha1HexMay".
  *               <br>
  *                
  * @return Resultado de la verificación de la firma. 
  * Ver clase ResultadoValidacion.
  * 
  * 
  * @throws Exception
  */
 @Override
 public ResultadoValidacion verificar(String isFirma, String isDatos) throws Exception
 {
  ResultadoValidacion ret = new ResultadoValidacion();
  
	try {		
					
		DSSDocument docFirma = new FileDocument(isFirma);
		DSSDocument docDatos = new FileDocument(isDatos);
		
		CommonCertificateVerifier commonCV=certsConfianza.getCommonCertificateVerifier();
		
		
		SignedDocumentValidator validator =SignedDocumentValidator.fromDocument(docFirma);
		validator.setCertificateVerifier(commonCV); //Para validar cadenas de certificados
		// Asks DSS to extract every token (certificates, revocation data, timestamps) into the
		// reports.
		validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_ALL);

		
		
		// The data file is passed as detached content, since the signature file is validated
		// against it rather than carrying it.
		ArrayList<DSSDocument> detacheds=new ArrayList<DSSDocument>();
		detacheds.add(docDatos);
		
		validator.setDetachedContents(detacheds);
		
		// Obtenemos el informe
		Reports reports=validator.validateDocument();

		// Vemos si existen firmas.
		List<AdvancedSignature> lSigs=validator.getSignatures();
		// Thrown inside the try, so this error reaches the caller with the errorVerificandoXades
		// prefix added.
		if (lSigs==null || lSigs.isEmpty())
		{
	    	throw new Exception(inter.obMen("errorVerificandoNoFirmas"));			
		}    

		ret.addInforme(reports);
    

		

	} catch (Throwable e)
	{
		// Any Throwable, including Errors, becomes a plain Exception whose message is the
		// localized prefix plus the original message. The original cause is not attached.
		throw new Exception(inter.obMen("errorVerificandoXades")
				+ e.getMessage());
	} 
  
  return ret;
 }


 public ResultadoValidacion verificarF64(String isF64, String directorioTemp) throws Exception
 {
	String sDatos=utilFirma.descomprimirF64(isF64, directorioTemp);
	// Expects the F64 contents in directorioTemp as firma.cms and the returned data name plus
	// ".hashSha1HexMay". For example, sDatos "doc.pdf" reads "doc.pdf.hashSha1HexMay".
	String isFirma=directorioTemp + File.separator  +  "firma.cms";
	String isDatos=directorioTemp + File.separator  +  sDatos+".hashSha1HexMay";
	return verificar(isFirma,isDatos);
 }


 /**
  * First half of a two-step verification: only unpacks and returns the data name. Pass it with the
  * same directorioTemp to verificarF64Parte2 or informeVerificarF64Parte2.
  */
 public String verificarF64Parte1(InputStream isF64, String directorioTemp) throws Exception
 {
	return utilFirma.descomprimirF64(isF64, directorioTemp);
 }
 public ResultadoValidacion verificarF64Parte2(String sDatos, String directorioTemp) throws Exception
 {
	String isFirma=directorioTemp + File.separator  +  "firma.cms";
	String isDatos=directorioTemp + File.separator  +  sDatos+".hashSha1HexMay";
	return verificar(isFirma,isDatos);
 }

 /**
  * Same paths as verificarF64Parte2, but returns the report node from verificaComun.
  */
 public NodoInformeValidacion informeVerificarF64Parte2(String sDatos, String directorioTemp) throws Exception
 {
	String isFirma=directorioTemp + File.separator  +  "firma.cms";
	String isDatos=directorioTemp + File.separator  +  sDatos+".hashSha1HexMay";
	return verificaComun.informeVerificar(isFirma,isDatos);
 }



}
