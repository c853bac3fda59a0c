package com.zenvizo.dss.xades.util;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;

/**
 * Lo que FirmaZenvizoVerificaComun necesita de cada firmador (CAdES, PAdES, XAdES, ESIG):
 * sus mensajes, sus confianzas y su verificación.
 */
public interface IFirmaZenvizoVerificaComun {

	public Inter getInter();

	public GlobalFirma getGlobalFirma();

	public ResultadoValidacion verificar(String isFirma, String isDatos) throws Exception;
}
