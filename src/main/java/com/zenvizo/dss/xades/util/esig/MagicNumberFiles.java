package com.zenvizo.dss.xades.util.esig;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Verifica tipos de documento.
 */
public class MagicNumberFiles {

	private static byte[] mPDF = "%PDF".getBytes();

	
	/**
	 * Verifica que la cadena contenga un PDF a partir de los primeros bytes.
	 * 
	 * @param  byte[] f.
	 * @return boolean
	 */	
	public static boolean isPDF(byte[] f){
		// Sin documento (null) no es un PDF
		if (f == null)
			return false;
		byte[] comienzo = Arrays.copyOf(f, mPDF.length);
		return Arrays.equals(mPDF, comienzo);
	}
	

	/**
	 * Verifica que el fichero indicado sea pdf a partir de los primeros bytes.
	 * 
	 * @param  String f.
	 * @return boolean
	 */		
	public static boolean isPDF(String f) throws Exception{
		boolean ret = false;
		
		try{
			File file= new File(f);
			if (file!=null && file.isFile() && file.canRead()){
				 RandomAccessFile randomAccessFile = null;
				 try {
					 randomAccessFile = new RandomAccessFile(file, "r");
					 byte[] comienzo = new byte[mPDF.length];
					 int read=randomAccessFile.read(comienzo);
					 if (read==mPDF.length){
						 ret = Arrays.equals(mPDF, comienzo);
					 } 
				 }finally {
					 if ( randomAccessFile != null) {
						 randomAccessFile.close();
					 }
				 }  
			}
			
			return ret;
		}catch(Exception e){
			throw new Exception("Error accediendo al archivo: "+f+". "+e.getMessage());
		}
	}

}
