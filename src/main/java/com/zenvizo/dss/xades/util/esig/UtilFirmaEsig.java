package com.zenvizo.dss.xades.util.esig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;

public class UtilFirmaEsig {
	
	
	private String e_doc_b64="/Signature/Object[last()]";
	private String e_doc_enc="/Signature/Object[last()]/@Encoding";
	private String e_doc_mim="/Signature/Object[last()]/@MimeType";
	private String e_doc_id="/Signature/Object[last()]/@Id";
	
	private String e_dig_alg=null;
	private String e_dig_val=null;
	private String e_xpath=null;
	
	public String doc_enc;
	public String doc_mim;
	public String doc_id;
	
	public String doc_trans;
	public String sdoc_nombre;
	public String sdoc_codi;
	
	public String dig_alg;
	public String dig_val;
	

	
	public UtilFirmaEsig() throws Exception {}	

	
	/**
	 * Obtiene el último documento del fichero xml incluyendo firmas y documentos incrustados.
	 * La forma es cargar la primera firma y recursivamente cargar la más incrustada, 
	 * y se acaba al llegar a un documento o fallar.
	 * 
	 * @param  InputStream is.
	 */
	public void obUltimoDocumento(InputStream is) throws Exception{
	
		sdoc_nombre="";
		doc_trans="";
		
		byte[] bIs = obBytesInputStream(is);
		
		initRecursivo(bIs);
	}	
	
	/**
	 * Obtiene el primer documento del fichero xml.
	 * 
	 * @param  InputStream is.
	 */
	public void obPrimerDocumento(InputStream is) throws Exception{
		
		sdoc_nombre="";
		doc_trans="";
		
		init(is);
	}	
	
	/**
	 * Vuelca a una matriz el contenido de un InputStream.
	 * 
	 * @param  InputStream is.
	 * @return byte[]
	 */
	public static byte[] obBytesInputStream(InputStream is) throws Exception{
		byte[] buffer = new byte[1024];
		int len;

	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			while ((len = is.read(buffer)) > -1) {
				   baos.write(buffer, 0, len);
			}
		} finally {
	        baos.close();
		}	
		
		return baos.toByteArray();
	}	
	
	
	private void initRecursivo(byte[] firma) throws Exception{
		
		init(new ByteArrayInputStream(firma));
		
		if ("".equals(this.sdoc_nombre)){
			if (MagicNumberFiles.isPDF(obBinDocumento())){
				this.sdoc_nombre="documento.pdf";
				return;
			}	
		} else{
			if (this.sdoc_nombre.toLowerCase().endsWith("pdf")){
				return;
			}
		}	
		
		try{
			initRecursivo(obBinDocumento());
		} catch (Exception e){
			   return;   
		}	


	}
	
	
	
	/**
	 * Carga los parametros más importantes del xml para su procesamiento posterior.
	 * 
	 * @param  InputStream is.
	 */
	private void init(InputStream is) throws Exception{
	
	   try {
				
		   DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		   // Evita la resolución de entidades externas del xml recibido
		   builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   builderFactory.setExpandEntityReferences(false);
		   DocumentBuilder builder=null;
		   builder = builderFactory.newDocumentBuilder();
		   
		   Document document = builder.parse(is);
		   XPath xPath = XPathFactory.newInstance().newXPath();
		   
		   this.doc_enc = xPath.compile(this.e_doc_enc).evaluate(document);
		   this.doc_mim = xPath.compile(this.e_doc_mim).evaluate(document);
		   this.doc_id  = xPath.compile(this.e_doc_id).evaluate(document);
		   
		   if ("".equals(this.doc_id)) {
			   throw new Exception("No se ha localizado id de documento .esig");
	       }	
		   
		   this.e_xpath="Signature/SignedInfo/Reference[@URI='#"+this.doc_id+"']/Transforms/Transform/XPath"; 
		   this.e_dig_alg="Signature/SignedInfo/Reference[@URI='#"+this.doc_id+"']/DigestMethod/@Algorithm"; 
		   this.e_dig_val="Signature/SignedInfo/Reference[@URI='#"+this.doc_id+"']/DigestValue"; 
		   
		   String v_xpath = xPath.compile(this.e_xpath).evaluate(document);
		   
		   if ("".equals(v_xpath)) {
			   this.doc_trans = xPath.compile(this.e_doc_b64).evaluate(document);   
		   } else{
			   this.doc_trans = xPath.compile(this.e_doc_b64+"/node()["+v_xpath+"]").evaluate(document);   
		   }	

		   this.dig_alg = xPath.compile(this.e_dig_alg).evaluate(document);
		   this.dig_val = xPath.compile(this.e_dig_val).evaluate(document);
         
		   if ("".equals(this.doc_trans)) {
			   throw new Exception("No se ha localizado el documento incrustado en .esig");
           }	
		   
		   String id_firma  = xPath.compile("Signature/SignedInfo/Reference[@URI='#"+this.doc_id+"']/@Id").evaluate(document);
			   
		   this.sdoc_nombre  = xPath.compile("//SignedDataObjectProperties/DataObjectFormat[@ObjectReference='#"+id_firma+"']/Description").evaluate(document);
		   if (this.doc_mim.toLowerCase().endsWith("pdf") && !this.sdoc_nombre.toLowerCase().endsWith("pdf")){
			   this.sdoc_nombre="documento_mimetype.pdf"; 
			}	
		   
		   this.sdoc_codi  = xPath.compile("//SignedDataObjectProperties/DataObjectFormat[@ObjectReference='#"+id_firma+"']/Encoding").evaluate(document);
		   
		   if ("".equals(this.doc_trans)) {
			   throw new Exception("No se ha localizado el documento incrustado en .esig");
	       }	
	       
	    } catch (Exception e) {
	       throw new Exception("Error procesando xml .esig: "+ e.getMessage());
	    }
	}
	

	
	
	/**
	 * Indica el nombre del documento. Puede lanzar excepcion si el documento lo marca empty y el archivo no es un pdf.
	 * Si hay archivo, es un pdf y sdoc_nombre es empty devuelve "documento.pdf"
	 * 
	 * @return String.
	 */		
	public String obNombreDocumento() throws Exception{
		if ("".equals(this.sdoc_nombre)){
			if (!MagicNumberFiles.isPDF(this.obBinDocumento())){
				throw new Exception("No hay nombre de archivo y el archvo no es un PDF.");
			}	
			this.sdoc_nombre="documento.pdf";
		}	
		return this.sdoc_nombre;
	}	
	
	/**
	 * Devuelve el nombre del documento, si esta vacio y lo es, "documento.pdf".
	 * 
	 * @return String
	 */		
	public String obNombreDocumentoSinExcepcion(){
		if ("".equals(this.sdoc_nombre)){
			if (MagicNumberFiles.isPDF(this.obBinDocumento())){
				this.sdoc_nombre="documento.pdf";
			}	
		}	
		return this.sdoc_nombre;
	}	

	
	
	/**
	 * Devuelve el binario del documento
	 * 
	 * @return byte[].
	 */
	public byte[] obBinDocumento() {
		
		if ("".equals(this.doc_trans)){
			return null;
		}	
		return Base64.decode(this.doc_trans);
	}	

}
