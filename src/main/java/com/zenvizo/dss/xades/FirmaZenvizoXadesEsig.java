/*
 * Verifies .esig signatures with DSS. It uses the certificate verifier from a shared GlobalFirma
 * and takes its messages from an Inter chosen by language and country. The constructors only store
 * these. verificar builds a validator from the file, validates it and wraps the DSS reports in a
 * ResultadoValidacion.
 */
package com.zenvizo.dss.xades;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;
import com.zenvizo.dss.xades.util.IFirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.ResultadoValidacion;

import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.util.List;

/**
 * Verificación de firmas .esig: XAdES enveloping con el documento firmado en su interior.
 */
public class FirmaZenvizoXadesEsig implements IFirmaZenvizoVerificaComun {

	private Inter inter = null;
	private GlobalFirma certsConfianza = null;

	//Constructor
	public FirmaZenvizoXadesEsig(GlobalFirma certsConf) throws Exception {
		// Defaults to Spanish messages for Spain.
		this("es", "ES", certsConf);
	}

	//Constructor
	public FirmaZenvizoXadesEsig(String idioma, String pais, GlobalFirma certsConf) throws Exception {
		this.inter = new Inter(idioma, pais);
		this.certsConfianza = certsConf;
	}

	@Override
	public Inter getInter() {
		return inter;
	}

	@Override
	public GlobalFirma getGlobalFirma() {
		return certsConfianza;
	}

	/**
	 * Verifica una firma .esig.
	 * @param isFirma archivo .esig
	 * @param isDatos no se usa: el documento va dentro del .esig
	 * @return
	 * @throws Exception
	 */
	@Override
	public ResultadoValidacion verificar(String isFirma, String isDatos) throws Exception {
		try {
			ResultadoValidacion ret = new ResultadoValidacion();
			SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(isFirma));
			validator.setCertificateVerifier(certsConfianza.getCommonCertificateVerifier());
			// EXTRACT_ALL asks DSS to include the certificates, revocation data and timestamps
			// found in the file in its reports.
			validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_ALL);
			Reports reports = validator.validateDocument();
			// Signatures are read after validateDocument. A file with no signatures is rejected
			// rather than given an empty report.
			List<AdvancedSignature> lSigs = validator.getSignatures();
			if (lSigs == null || lSigs.isEmpty()) {
				throw new Exception(inter.obMen("errorVerificandoNoFirmas"));
			}
			ret.addInforme(reports);
			return ret;
		} catch (Throwable e) {
			// Every failure, including the no-signatures case above, is rethrown as a plain
			// Exception. Its message is the localized prefix plus the original message, and the
			// original exception is not attached as the cause.
			throw new Exception(inter.obMen("errorVerificandoXades") + e.getMessage());
		}
	}
}
