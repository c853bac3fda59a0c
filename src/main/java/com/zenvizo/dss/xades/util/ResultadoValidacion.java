package com.zenvizo.dss.xades.util;

import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.validation.reports.Reports;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Objeto con el conjunto de informes de validación de múltiples firmas de un mismo documento.
 * Incluye la información de errores de firma.
 *
 */
public class ResultadoValidacion {

	/**
	 * Order follows addInforme and addInformeFirst; an index passed to getInforme refers to this
	 * order.
	 */
	private ArrayList<Reports> resVal;
	
	/**
	 * Indica si algún documento se modifica después de su última firma.
	 */
	public boolean hashExternoValide = true;

	/**
	 * errores generados por firma. Expresados con un mapa que relaciona el id de firma con un mensaje de error.
	 */
	private HashMap<String, String> erroresFirma;
	
	
	/**
	 * Crea un informe de firmas vacio
	 */
	public ResultadoValidacion() {
		resVal = new ArrayList<Reports>();
		erroresFirma = new HashMap<String, String>();
	}
	
	/**
	 * Añade el informe de firma al final.
	 */
	public void addInforme(Reports rep) {
		resVal.add(rep);
	}
	/**
	 * Añade el informe de firma al inicio.
	 */
	public void addInformeFirst(Reports rep) {
		resVal.add(0, rep);
	}
	
	
	/**
	 * Obtiene el número de informes de firma.
	 */
	public int getNumInformes(){
		return resVal.size();
	}
	

	/**
	 * Obtiene el informe de firma en la posición indicada.
	 */
	public Reports getInforme(int c1){
		return resVal.get(c1);
	}

	
	/**
	 * Obtiene un error a partir del id de firma.
	 */
	public String getErrorFirma(String idFirma) {
		// Returns null both when the id is absent and when null was stored for it.
		if (erroresFirma.containsKey(idFirma)) {
			return erroresFirma.get(idFirma);
		}
		return null;
	}
	
	/**
	 * Si se añade un error a la misma firma, se concatenan 
	 * @param idFirma
	 * @param error
	 */
	public void addErrorFirma(String idFirma, String error) {
		// Repeated errors for one signature are joined with ". ", e.g. "A" then "B" gives "A. B".
		String errorPrevio = getErrorFirma(idFirma);
		if (errorPrevio != null) {
			error = errorPrevio + ". " + error;
		}
		erroresFirma.put(idFirma, error);
	}

	
	/**
	 * Indica el número de firmas que existen
	 * @return
	 * @throws Exception
	 */
    public int getNumeroFirmas() throws Exception {
		int ret = 0;
		try {
			// The count is summed across every report and is 0 when there are none. Any failure is
			// rewrapped with its message only.
			for (int c1 = 0; c1<this.getNumInformes(); c1++) {
				DiagnosticData diagnosticData = this.getInforme(c1).getDiagnosticData();
				ret += diagnosticData.getSignatures().size();
			}
			return ret;
		} catch (Exception e) {
			throw new Exception("Error getting signatures: " + e.getMessage());
		}
    }
	

	
	
}
