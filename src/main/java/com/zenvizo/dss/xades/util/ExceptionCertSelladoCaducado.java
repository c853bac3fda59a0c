package com.zenvizo.dss.xades.util;

/**
 * Error de verificación debido a que el certificado de la TSA del último sello ha caducado.
 */
public class ExceptionCertSelladoCaducado extends Exception {

	public ExceptionCertSelladoCaducado(String mensaje) {
		super(mensaje);
	}
}
