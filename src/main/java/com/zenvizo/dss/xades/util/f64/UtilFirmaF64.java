package com.zenvizo.dss.xades.util.f64;

import com.zenvizo.dss.util.UtilDSS;
import com.zenvizo.dss.utilfirma.UtilCadenas;
import com.zenvizo.dss.xades.util.UtilFirma;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.encoders.Hex;
import org.jose4j.base64url.Base64;

public class UtilFirmaF64 {
	
	
	//F64 es una forma de serializar una factura electrónica mediante una cadena en base 64
	
	//Página ISO 8859-1 western occidental
	public  static final Charset cCodificacionB64= StandardCharsets.ISO_8859_1;
	public  static final String  sCodificacionB64= cCodificacionB64.name();
	
	public String nombreFicheroFirmado;
	public byte[] ficheroFirmado;
	public String sHashSha1HexMay;
	public byte[] firmaCMS;
	


	public UtilFirmaF64(InputStream isF64)throws Exception {
		try{
			String sF64=leerCadenaWindows(isF64);
			this.nombreFicheroFirmado=UtilCadenas.cadenaEntre(sF64, "<NOMFIC>", "</NOMFIC>").trim();
			this.ficheroFirmado=Base64.decode(UtilCadenas.cadenaEntre(sF64, "<FACB64>", "</FACB64>").trim());
			try{
				UtilFirma utilFirma= new UtilFirma();
				this.sHashSha1HexMay= new String(Hex.encode(utilFirma.getHash(this.ficheroFirmado,UtilFirma.obHashSha1())));
				this.sHashSha1HexMay=this.sHashSha1HexMay.toUpperCase();
			}catch(Exception e){
				throw new Exception(". Error calculando HASH: "+e.getMessage());
			}
			this.firmaCMS=Base64.decode(UtilCadenas.cadenaEntre(sF64, "<FIRB64>", "</FIRB64>").trim());
		}catch(Exception e){
			throw new Exception("Error parseando fichero de tipo F64: "+e.getMessage());
		} 
	}
	
	/**
	 * Lee un fichero y lo devuelve en un String.
	 * Cuidado los archivos .f64 pueden tener codificaciones UTF16 "FFFE" error este cambia los bytes.
	 * Se recomiendan archivos UTF-8
	 * 
	 * @param  String fichero.
	 * @return String.
	 */
	public static String leerCadenaWindows(String fichero) throws Exception {
		  return new String(Files.readAllBytes(Paths.get(fichero)), cCodificacionB64);
	}	
	
	/**
	 * Lee el contenido de un InputStream y lo devuelve en un String.
	 * Cuidado los archivos .f64 pueden tener codificaciones UTF16 "FFFE" error este cambia los bytes.
	 * Se recomiendan archivos UTF-8
	 * 
	 * @param  InputStream fichero.
	 * @return String.
	 */
	public static String leerCadenaWindows(InputStream fichero) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		UtilDSS.copiarStreams(fichero,baos);
		
		return new String(baos.toByteArray(), sCodificacionB64);
	}	
	
	
	/**
	 * Guarda un fichero con una cadena.
	 * Cuidado los archivos .f64 pueden tener codificaciones UTF16 "FFFE" error este cambia los bytes.
	 * Se recomiendan archivos UTF-8
	 * 
	 * @param  String cadena.
	 * @param  String fichero.
	 */
	public static void guardarCadenaWindows(String cadena, String fichero)throws Exception {
	   Files.write(Paths.get(fichero), cadena.getBytes(cCodificacionB64));
	}	
	
	
}
