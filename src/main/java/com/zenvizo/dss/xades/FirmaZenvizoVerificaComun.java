package com.zenvizo.dss.xades;

import com.zenvizo.dss.utilfirma.CertsConfianza;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;
import com.zenvizo.dss.utilfirma.TDatosCertInfo;
import com.zenvizo.dss.xades.util.ExceptionCertSelladoCaducado;
import com.zenvizo.dss.xades.util.IFirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.ResultadoValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;
import com.zenvizo.dss.xades.util.UtilInforme;

import eu.europa.esig.dss.diagnostic.CertificateRevocationWrapper;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.diagnostic.RevocationWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TimestampWrapper;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignerRole;
import eu.europa.esig.dss.enumerations.TimestampType;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.validation.reports.Reports;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase para verificar diferentes firmas electrónicas.<br>
 * Verifica XAdES ESIG, XAdES DSS, CAdES, PAdES.<br>
 * Necesita una clase que implemente IFirmaZenvizoVerificaComun.
 */
public class FirmaZenvizoVerificaComun
{
	/** Log. */
	private static final Logger LOG = LoggerFactory.getLogger(FirmaZenvizoVerificaComun.class);
	
	/** Traducción. */
	private Inter inter = null;
	/** Interfaz con la lógica de verificación. */
	private IFirmaZenvizoVerificaComun verifica = null;
	/** Para verificación de confianza. */
	private GlobalFirma certsConfianza = null;
	/** Si es firma ESIG. */
	private boolean isEsig = false;
	
	/**
	 * Constructor.
	 * @param veri Implementación de la verificación.
	 */
	public FirmaZenvizoVerificaComun(IFirmaZenvizoVerificaComun veri)
	{
		verifica = veri;
		inter = veri.getInter();
		certsConfianza = veri.getGlobalFirma();
		// ESIG handling in verificaFirma and nodoTipoFirma is on only when the implementation is a
		// FirmaZenvizoXadesEsig.
		if (veri instanceof FirmaZenvizoXadesEsig)
			isEsig = true;
	}
	
	/**
	 * Verifica que las propiedades básicas de una firma sean correctas.
	 * @param sw Firma a verificar.
	 * @return Lista con los mensajes o vacío.
	 */
	private String verificaFirma(SignatureWrapper sw)
	{
		// Each failed check adds one translated message. The joined result is empty only when all
		// pass, which informeVerificar tests with equals("").
		ArrayList<String> men = new ArrayList<String>();
		if (!sw.isSignatureValid())
			men.add(inter.obMen("isSignatureValid"));
		if (!sw.isSignatureIntact())
			men.add(inter.obMen("isSignatureIntact"));
		if (!sw.isTrustedChain())
			men.add(inter.obMen("isTrustedChain"));
		if (!sw.isSigningCertificateIdentified())
		{
			// Caso especial para firmas PDF Adobe (SubFilter adbe.pkcs7.detached o adbe.pkcs7.sha1)
			boolean esFirmaPDFAdobe = false;
			// Signatures without a PDF revision leave the Adobe flag false.
			if (sw.getPDFRevision() != null)
			{
				String subfilter = sw.getPDFRevision().getSubFilter();
				if ("adbe.pkcs7.detached".equals(subfilter))	
					esFirmaPDFAdobe = true;
				if ("adbe.pkcs7.sha1".equals(subfilter))	
					esFirmaPDFAdobe = true;
			}
			// CMS-NOT-ETSI is accepted without an identified signing certificate whatever the
			// subfilter. PKCS7 and PDF-NOT-ETSI formats need one of the two Adobe subfilters.
			if ((sw.getSignatureFormat().toString().startsWith("PKCS7-") && esFirmaPDFAdobe) 
				|| (sw.getSignatureFormat().toString().startsWith("PDF-NOT-ETSI") && esFirmaPDFAdobe)
				|| (sw.getSignatureFormat().toString().startsWith("CMS-NOT-ETSI")))
			{
				// En estos formatos se acepta que no se identifique el certificado firmante.
			}
			else
				men.add(inter.obMen("isSigningCertificateIdentified"));
		}
		if (!sw.isBLevelTechnicallyValid())
			men.add(inter.obMen("isBLevelTechnicallyValid"));
		// The T level is checked only when a T level is present.
		if (sw.isThereTLevel() && !sw.isTLevelTechnicallyValid())
			men.add(inter.obMen("isTLevelTechnicallyValid"));
		// Validamos X y A salvo en ESIG
		if (sw.isThereXLevel() && !sw.isXLevelTechnicallyValid() && !isEsig)
			men.add(inter.obMen("isXLevelTechnicallyValid"));
		if (sw.isThereALevel() && !sw.isALevelTechnicallyValid() && !isEsig)
			men.add(inter.obMen("isALevelTechnicallyValid"));
		return UtilInforme.listaCadenas(men, ". ");
	}
	
	/**
	 * Puntúa el tipo de firma.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 * @return Tipo.
	 * @throws Exception Error.
	 */
	private String nodoTipoFirma(NodoInformeValidacion nFirmaN, SignatureWrapper sw) throws Exception
	{	
		String tipoFirma = sw.getSignatureFormat().toString();
		// Solución ESIG. Tenemos que cambiar el tipo para poder sacar bien los
		// niveles de extensión que se corresponden con ESIG.
		if (sw.isThereXLevel() && !sw.isXLevelTechnicallyValid() && isEsig)
			tipoFirma = "XAdES_X";
		// A is tested after X, so when both apply the type ends as XAdES_A. The returned string
		// drives the prefix tests in nodoInfoEstadoActualCert.
		if (sw.isThereALevel() && !sw.isALevelTechnicallyValid() && isEsig)
			tipoFirma = "XAdES_A";
		nFirmaN.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaTipo", 
			inter.obMen("infoValidaTipo") + tipoFirma));
		return tipoFirma;
	}

	
	/**
	 * Puntúa información de cada certificado.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 * @param diagnosticData Para leer certificados.
	 * @return Certificado.
	 * @throws Exception Error.
	 */
	private X509Certificate nodoInfoCert(NodoInformeValidacion nFirmaN, SignatureWrapper sw, DiagnosticData diagnosticData) throws Exception
	{	
		// El certificado ha de estar reconocido siempre
		X509Certificate cert = null;
		try
		{
			String idCertFirma = sw.getSigningCertificate().getId();
			CertificateWrapper cw = diagnosticData.getUsedCertificateById(idCertFirma);
			cert = CertsConfianza.obCertArchivo(cw.getBinaries());
		}
		catch(Exception e)
		{
			// Any failure finding the signing certificate adds this node and rethrows. The catch
			// in informeVerificar then ends the loop, so later signatures and reports get no node.
			nFirmaN.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoCNCert", "No signing certificate."));
			throw new Exception("No signing certificate: " + e.getMessage());
		}
		// CN para usar rápido sin profundizar en el certificado
		nFirmaN.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
			"infoCNCert", UtilFirma.obCN(cert.getSubjectDN().getName())));
		NodoInformeValidacion nInfoCert = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaInfo", 
			inter.obMen("infoValidaInfo"));
		// The signature node's objeto holds this X509Certificate. obtenerCertUltimaFirma and the
		// description methods cast it back; it stays null if the lookup above failed.
		nFirmaN.hijosAdd(nInfoCert);
		// Objeto a incluir
		nFirmaN.objeto = cert;
		// Emisor y sujeto resumidos
		nInfoCert.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "CNinfoValidaIssuer", 
			inter.obMen("infoValidaIssuer") + UtilFirma.obCN_OU(cert.getIssuerDN().getName())));
		nInfoCert.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "CNinfoValidaSubject", 
			inter.obMen("infoValidaSubject") + UtilFirma.obCN(cert.getSubjectDN().getName())));
		// Número de serie
		nInfoCert.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaNS", 
			inter.obMen("infoValidaNS") + cert.getSerialNumber()));
		// Para indicar la confianza del certificado
		if (certsConfianza.esConfianza(cert) != null)
			nInfoCert.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, "infoValidaCertConf", inter.obMen("infoValidaCertConf")));
		else
			nInfoCert.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "infoValidaCertNoConf", inter.obMen("infoValidaCertNoConf")));
		// Info avanzada al certificado
		NodoInformeValidacion nInfoCertA = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaInfoAmp", 
			inter.obMen("infoValidaInfoAmp"));
		nInfoCert.hijosAdd(nInfoCertA);
		// Emisor y sujeto completos
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaIssuer", 
			inter.obMen("infoValidaIssuer") + cert.getIssuerDN().getName()));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaSubject", 
			inter.obMen("infoValidaSubject") + cert.getSubjectDN().getName()));
		// Información desglosada sobre el certificado
		// Ojo, puede no tener NIF ni apellidos sobre todo en certificados anónimos
		TDatosCertInfo dci = new TDatosCertInfo();
		dci.infoCertDistinguir(cert);
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaNif", 
			inter.obMen("infoValidaNif") + dci.nif));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaNombre", 
			inter.obMen("infoValidaNombre") + dci.nombre));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaApe1", 
			inter.obMen("infoValidaApe1") + dci.apellido1));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaApe2", 
			inter.obMen("infoValidaApe2") + dci.apellido2));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaEmail", 
			inter.obMen("infoValidaEmail") + dci.email));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaAlias", 
			inter.obMen("infoValidaAlias") + dci.pseudonimo));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaPolOID", 
			inter.obMen("infoValidaPolOID") + dci.oidPolitica));
		nInfoCertA.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaPolDesc", 
			inter.obMen("infoValidaPolDesc") + dci.descripcionPolitica));
		
		return cert;
	}

	/**
	 * Puntúa los roles declarados por el firmante.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 * @throws Exception Error.
	 */
	private void nodoInfoRoles(NodoInformeValidacion nFirmaN, SignatureWrapper sw) throws Exception
	{
		// Obtener los roles de la firma
		List<XmlSignerRole> lroles = sw.getClaimedRoles();
		// Puntuamos los roles
		NodoInformeValidacion nInfoRoles = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
			"infoValidaInfoRoles", inter.obMen("infoValidaInfoRoles"));
		nFirmaN.hijosAdd(nInfoRoles);
		// An empty role list gives a count of 0 and no role nodes.
		nInfoRoles.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
			"infoValidaNomRoles", inter.obMen("infoValidaNomRoles") + lroles.size()));
		Iterator<XmlSignerRole> itroles = lroles.iterator();
		while(itroles.hasNext())
		{
			nInfoRoles.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaRol", inter.obMen("infoValidaRol") + itroles.next().getRole()));
		}
	}

	/**
	 * Lógica para validar un sello de tiempo.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 * @param diagnosticData Para leer certificados.
	 * @param cert Certificado.
	 * @return Fecha firma sellada. NULL si no tiene un único sello de firma.
	 * @throws Exception Error.
	 */
	private Date nodoInfoSello(NodoInformeValidacion nFirmaN, SignatureWrapper sw, 
		DiagnosticData diagnosticData, X509Certificate cert) throws Exception
	{
		Date ret = null;
		NodoInformeValidacion nInfoSello = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
			"infoValidaSello", inter.obMen("infoValidaSello"));
		nFirmaN.hijosAdd(nInfoSello);
		// Miramos el sello de tiempo de la firma (puede haber más de 1)
		List<TimestampWrapper> lSTW = sw.getTimestampListByType(TimestampType.SIGNATURE_TIMESTAMP);
		// Falls back to document timestamps when there is no signature timestamp.
		if (lSTW.isEmpty())
			lSTW = sw.getTimestampListByType(TimestampType.DOCUMENT_TIMESTAMP);
		// Prints day/month/year, time, milliseconds, then offset and zone name, ending like
		// "GMT+0000 UTC".
		SimpleDateFormat sdfUTC = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS 'GMT'Z z");
		SimpleTimeZone stzUTC = new SimpleTimeZone(0, "UTC");
		sdfUTC.setTimeZone(stzUTC);
		// This format uses the JVM default time zone and prints no zone.
		SimpleDateFormat sdfLocal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Se espera un único sello de tiempo de firma
		if (lSTW.size() != 1)
		{
			// Both zero and several timestamps land here. The method then returns null, which
			// turns off the revoked-before-timestamp check in nodoInfoEstadoActualCert.
			nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaSelloNoTiene", inter.obMen("infoValidaSelloNoTiene")));
			// Sin sello mostramos la fecha de firma declarada en la propia firma
			Date horaSinSello = sw.getClaimedSigningTime();
			if (horaSinSello != null)
			{
				NodoInformeValidacion nInfoValidaFechaFirma = new NodoInformeValidacion(
					NodoInformeValidacion.ICON_INFO, "infoValidaFechaFirma", 
					inter.obMen("infoValidaFechaFirma") + sdfLocal.format(horaSinSello));
				nInfoValidaFechaFirma.objeto = horaSinSello;
				nInfoSello.hijosAdd(nInfoValidaFechaFirma);
			}
			
		}
		else
		{
			TimestampWrapper selloFirma = lSTW.get(0);
			// Obtenemos el instante de sello
			Date instante = selloFirma.getProductionTime();
			ret = instante;

			boolean eraValido = true;
			try
			{
				// Comprobamos que el certificado de firma era válido en el instante del sello
				cert.checkValidity(instante);
			}
			catch(Exception err)
			{
				// A signing certificate that is expired or not yet valid at the timestamp instant
				// is recorded as an error node, not thrown.
				eraValido = false;
			}
			
			NodoInformeValidacion nInfoValidaSelloTiene = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaSelloTiene", inter.obMen("infoValidaSelloTiene"));
			nInfoValidaSelloTiene.objeto = instante;
			nInfoSello.hijosAdd(nInfoValidaSelloTiene);
			// Imprimimos las fechas en el informe
			nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaSelloHUTC", inter.obMen("infoValidaSelloHUTC") + sdfUTC.format(instante)));
			nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaSelloHLocal", inter.obMen("infoValidaSelloHLocal") + sdfLocal.format(instante)));
	
			if (eraValido)
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, "infoValidaSelloCertFirma", inter.obMen("infoValidaSelloCertFirma")));
			else
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "infoValidaSelloCertFirmaNo", inter.obMen("infoValidaSelloCertFirmaNo")));
			// Certificado del sello
			String idCertSello = selloFirma.getSigningCertificate().getId();
			// A failed lookup of the timestamp's certificate throws out of the method and ends the
			// whole report loop.
			CertificateWrapper cwSello = diagnosticData.getUsedCertificateById(idCertSello);
			X509Certificate xSello = CertsConfianza.obCertArchivo(cwSello.getBinaries());
			// Comprobamos confianza del certificado mostrando
			if (certsConfianza.esConfianza(xSello) != null)
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, "infoValidaSelloConfi", inter.obMen("infoValidaSelloConfi")));
			else
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "infoValidaSelloConfiNo", inter.obMen("infoValidaSelloConfiNo")));
			nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaSelloCertSubject", 
				inter.obMen("infoValidaSelloCertSubject") + UtilFirma.obCN(xSello.getSubjectDN().getName())));
			// Se toma el sello más reciente (entre el de firma y los de archivo) para ver la caducidad
			// del certificado de su TSA.
			CertificateWrapper cwUltimoSello = cwSello;
			Date dUltimoSello = instante;
			if (sw.isThereALevel())
			{
				lSTW = sw.getTimestampListByType(TimestampType.ARCHIVE_TIMESTAMP);
				for (int cs = 0; cs < lSTW.size(); cs++)
				{
					TimestampWrapper selloA = lSTW.get(cs);
					// Only a strictly later archive timestamp replaces the current one; an equal
					// production time keeps the earlier. With the signature stamp at T1 and
					// archive stamps at T2 < T3, the certificate of the T3 stamp is the one
					// checked.
					if (selloA.getProductionTime().getTime() > dUltimoSello.getTime())
					{
						dUltimoSello = selloA.getProductionTime();
						String idCertSelloA = selloA.getSigningCertificate().getId();
						cwUltimoSello = diagnosticData.getUsedCertificateById(idCertSelloA);
					}
				}
			}
			// checkValidity() with no argument tests against the current clock, unlike the check
			// at the timestamp instant above.
			X509Certificate cUltimoSello = CertsConfianza.obCertArchivo(cwUltimoSello.getBinaries());
			// Mostramos la caducidad del certificado que firmó el último sello que se tiene en cuenta.
			boolean esValidoTsa = true;
			try
			{
				// Vigencia actual del certificado de la TSA del último sello
				cUltimoSello.checkValidity();
			}
			catch(Exception err)
			{
				esValidoTsa = false;
			}
			// An expired current TSA certificate is a warning (0), not an error. The id
			// infoValidaSelloVigenteNo is searched for by the verification methods to raise
			// ExceptionCertSelladoCaducado, so its id and icon must stay as they are.
			if (!esValidoTsa)
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_WARN, "infoValidaSelloVigenteNo", 
					inter.obMen("infoValidaSelloVigenteNo")));
			else
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, "infoValidaSelloVigente", 
					inter.obMen("infoValidaSelloVigente")));
			NodoInformeValidacion nInfoCadu = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaSelloTSACaduca", 
				inter.obMen("infoValidaSelloTSACaduca") + sdfLocal.format(cUltimoSello.getNotAfter()));
			nInfoCadu.objeto = cUltimoSello.getNotAfter();
			nInfoSello.hijosAdd(nInfoCadu);
		}
		return ret;
	}
	
	
	/**
	 * Comprueba si un certificado está revocado a partir de los datos de información de la firma.
	 * @param cert Certificado.
	 * @param diagnosticData Para leer certificados.
	 * @return TRUE.
	 */
	private boolean isCertificateValidFromRevocationInfoFromSignature(X509Certificate cert, DiagnosticData diagnosticData)
	{
		boolean ret = true;
		Set<RevocationWrapper> srw = diagnosticData.getAllRevocationData();
		Iterator<RevocationWrapper> isrv = srw.iterator();
		while(isrv.hasNext())
		{
			RevocationWrapper rw = isrv.next();
			if (rw.isInternalRevocationOrigin())
			{
				
			}
		}
		return ret;
	}
	
	/**
	 * Obtenemos la fecha de revocación de un certificado de la firma a partir de la información de firma.
	 * @param signatureWrapper Firma.
	 * @return Fecha revocación o NULL si no hay info o no está revocado.
	 */
	private Date getCertificateDateRevokedFromInfoSignature(SignatureWrapper signatureWrapper)
	{
		Date ret = null;
		CertificateWrapper cw = signatureWrapper.getSigningCertificate();
		// Only revocation data embedded in the signature (internal origin) counts. No data
		// available returns null.
		if (cw.isRevocationDataAvailable())
		{
			List<CertificateRevocationWrapper> lcrw = cw.getCertificateRevocationData();
			Iterator<CertificateRevocationWrapper> crws = lcrw.iterator();
			while(crws.hasNext())
			{
				CertificateRevocationWrapper crw = crws.next();
				if (crw.isInternalRevocationOrigin())
				{
					if (crw.isRevoked())
					{
						// No se sale del bucle: se queda la última fecha de revocación encontrada.
						ret = crw.getRevocationDate();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Información del certificado y su estado.
	 * @param nFirmaN Nodo.
	 * @param tipoFirma Tipo firma.
	 * @param cert Certificado.
	 * @param signatureWrapper Firma.
	 * @param fechaFirmaSellada Fecha sello, NULL si no tiene.
	 */
	private void nodoInfoEstadoActualCert(NodoInformeValidacion nFirmaN, String tipoFirma, X509Certificate cert, 
		SignatureWrapper signatureWrapper, Date fechaFirmaSellada)
	{
		// Se comprueba el estado actual del certificado: vigencia y revocación
		NodoInformeValidacion nInfoActual = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaEstadoCert", 
			inter.obMen("infoValidaEstadoCert"));
		nFirmaN.hijosAdd(nInfoActual);
		// With 0, current expiry and OCSP revocation show as warnings. The embedded-revocation
		// branch sets 3, so both become information only.
		int iconoEstadoCertificadoActual = NodoInformeValidacion.ICON_WARN;
		boolean esIncrustadoOCSP = false;
		// Si la firma incluye la información de revocación (niveles X, XL, A, LT, LTA) no comprobamos por OCSP.
		if (tipoFirma.startsWith("XAdES_XL") || tipoFirma.startsWith("XAdES_A") || tipoFirma.startsWith("XAdES_X") ||
			tipoFirma.startsWith("XAdES-X") || tipoFirma.startsWith("XAdES-XL") || tipoFirma.startsWith("XAdES-A") ||
			((tipoFirma.startsWith("XML-NOT-ETSI") && (signatureWrapper.isThereALevel() || signatureWrapper.isThereXLevel()))) || 
			((tipoFirma.startsWith("PDF-NOT-ETSI") && (signatureWrapper.isThereALevel() || signatureWrapper.isThereXLevel()))) ||
			tipoFirma.startsWith("PKCS7-LTA") || tipoFirma.startsWith("PKCS7-LT") ||
			tipoFirma.startsWith("CAdES-BASELINE-LT") || tipoFirma.startsWith("CAdES-BASELINE-LTA") ||
			tipoFirma.startsWith("XAdES-BASELINE-LT") || tipoFirma.startsWith("XAdES-BASELINE-LTA") ||
			tipoFirma.startsWith("PAdES-BASELINE-LT") || tipoFirma.startsWith("PAdES-BASELINE-LTA"))
		{
			// These are prefix tests, so "XAdES_X" also matches "XAdES_XL". The types forced for
			// ESIG in nodoTipoFirma always land in this branch.
			nInfoActual.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaInfoXL", 
				inter.obMen("infoValidaInfoXL")));
			// La caducidad o revocación actual se muestra solo como información.
			iconoEstadoCertificadoActual = NodoInformeValidacion.ICON_INFO;
			// La información de revocación está incorporada en la firma.
			esIncrustadoOCSP = true;
			// Si el certificado estaba revocado antes del sello de la firma, es un error.
			Date fechaRevocacion = getCertificateDateRevokedFromInfoSignature(signatureWrapper);
			// A revocation is an error only when the signature timestamp is strictly after the
			// revocation date. With no single signature timestamp (null) or no embedded
			// revocation, nothing is added here.
			if (fechaRevocacion != null)
			{
				if (fechaFirmaSellada != null)
				{
					if (fechaFirmaSellada.after(fechaRevocacion))
					{
						nInfoActual.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "infoValidaInfoXLRevocado", 
							inter.obMen("infoValidaInfoXLRevocado")));
					}
				}
			}
		}
		// Vigencia actual del certificado
		boolean esValido = true;
		try
		{
		    cert.checkValidity();
		}
		catch(Exception err)
		{
			esValido = false;
		}
		if (esValido)
			nInfoActual.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, 
				"infoValidaCertAcVigente", inter.obMen("infoValidaCertAcVigente")));
		else
			nInfoActual.hijosAdd(new NodoInformeValidacion(iconoEstadoCertificadoActual, 
				"infoValidaCertAcVigenteNo", inter.obMen("infoValidaCertAcVigenteNo")));
		try
		{
			// Comprobar la revocación del certificado
			if (esValido)
			{
				// Si la revocación no está incluida en la firma se consulta por OCSP
				if (!esIncrustadoOCSP)
				{
					// An empty result means OCSP reported no revocation; any other text is
					// appended to the message. This is reached only when the certificate is
					// currently within its validity period.
					String sRes = certsConfianza.comprobarRevocacionOcspDSS(cert);
					if ("".equals(sRes))
						nInfoActual.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, 
							"infoValidaCertAcRevocadoNo", inter.obMen("infoValidaCertAcRevocadoNo")));
					else
						nInfoActual.hijosAdd(new NodoInformeValidacion(iconoEstadoCertificadoActual, "infoValidaCertAcRevocado", 
							inter.obMen("infoValidaCertAcRevocado") + sRes));
				}
				else
				{
					// La revocación del certificado está incluida en la firma.
					nInfoActual.hijosAdd(new NodoInformeValidacion(iconoEstadoCertificadoActual, "infoValidaCertAcRevocadoNoComprobadoXL", 
						inter.obMen("infoValidaCertAcRevocadoNoComprobadoXL")));
				}
			}
			else
				nInfoActual.hijosAdd(new NodoInformeValidacion(iconoEstadoCertificadoActual, "infoValidaCertAcRevocadoNoComprobado", 
					inter.obMen("infoValidaCertAcRevocadoNoComprobado")));
		}
		catch (Exception e)
		{
			// OCSP or lookup failures become an error node instead of aborting the report.
			nInfoActual.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "infoValidaCertError", 
				inter.obMen("infoValidaCertError") + e.getMessage()));
		}
	}
	
	/**
	 * Puntúa la política de la firma.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 */
	private void nodoInfoPoliticas(NodoInformeValidacion nFirmaN, SignatureWrapper sw)
	{
		// Obtener los datos de las políticas
		if (sw.isPolicyPresent())
		{
			NodoInformeValidacion nInfoPolitica = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaPolIni", inter.obMen("infoValidaPolIni"));
			nFirmaN.hijosAdd(nInfoPolitica);
			// Details are shown only when the policy processing error is empty; otherwise one
			// error node carries it.
			if (Utils.isStringEmpty(sw.getPolicyProcessingError()))
			{
				nInfoPolitica.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoValidaPolId", inter.obMen("infoValidaPolId") + sw.getPolicyId()));
				nInfoPolitica.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoValidaPolDes", inter.obMen("infoValidaPolDes") + sw.getPolicyDescription()));
				nInfoPolitica.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoValidaPolDescarga", inter.obMen("infoValidaPolDescarga") + sw.getPolicyUrl()));
			}
			else
			{
				nInfoPolitica.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, 
					"infoValidaPolError", inter.obMen("infoValidaPolError") + sw.getPolicyProcessingError()));
			}
		}
	}
	
	/**
	 * Puntúa los resellados de la firma.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 * @param diagnosticData Para leer certificados.
	 * @throws Exception Error.
	 */
	private void nodoInfoReselladosLTA(NodoInformeValidacion nFirmaN, SignatureWrapper sw, DiagnosticData diagnosticData) throws Exception
	{
		// Timestamps are listed only when the signature has an A level.
		if (sw.isThereALevel())
		{
			NodoInformeValidacion nInfoReSello = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoNodoResellado", 
				inter.obMen("infoNodoResellado"));
			nFirmaN.hijosAdd(nInfoReSello);
			SimpleDateFormat sdfUTC = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS 'GMT'Z z");
			SimpleTimeZone stzUTC = new SimpleTimeZone(0, "UTC");
			sdfUTC.setTimeZone(stzUTC);
			SimpleDateFormat sdfLocal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// Archive timestamps are numbered from 1. Their node ids repeat those of
			// nodoInfoSello, so an untrusted archive TSA counts as an error in the same way.
			List<TimestampWrapper> lSTW = sw.getTimestampListByType(TimestampType.ARCHIVE_TIMESTAMP);
			// Si no hay sellos de archivo se usan los de documento
			if (lSTW.isEmpty())
				lSTW = sw.getTimestampListByType(TimestampType.DOCUMENT_TIMESTAMP);
			// Se recorren sin comprobar la cadena del certificado de cada sello.
			for (int cs = 0; cs < lSTW.size(); cs++)
			{
				NodoInformeValidacion nInfoSello = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoNodoReselladoInstante", inter.obMen("infoNodoReselladoInstante") + (cs + 1));
				nInfoReSello.hijosAdd(nInfoSello);
				TimestampWrapper selloA = lSTW.get(cs);
				Date resello = selloA.getProductionTime();
				// Imprimimos las fechas en el informe
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoValidaReSelloHUTC", inter.obMen("infoValidaReSelloHUTC") + sdfUTC.format(resello)));
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoValidaReSelloHLocal", inter.obMen("infoValidaReSelloHLocal") + sdfLocal.format(resello)));
				// Certificado de cada sello
				String idCertSello = selloA.getSigningCertificate().getId();
				CertificateWrapper cwSello = diagnosticData.getUsedCertificateById(idCertSello);
				// A failed lookup here also throws out and ends the report loop.
				X509Certificate xSello = CertsConfianza.obCertArchivo(cwSello.getBinaries());
				// Comprobamos confianza del certificado
				if (certsConfianza.esConfianza(xSello) != null)
					nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, "infoValidaSelloConfi", 
						inter.obMen("infoValidaSelloConfi")));
				else
					nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "infoValidaSelloConfiNo", 
						inter.obMen("infoValidaSelloConfiNo")));
				nInfoSello.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
					"infoValidaSelloCertSubject", inter.obMen("infoValidaSelloCertSubject") + UtilFirma.obCN(xSello.getSubjectDN().getName())));
			}
		}
	}
	
	/**
	 * Puntuamos el motivo del firmante para firmar si lo tiene.
	 * @param nFirmaN Nodo.
	 * @param sw Firma.
	 */
	private void nodoInfoMotivo(NodoInformeValidacion nFirmaN, SignatureWrapper sw)
	{
		String motivo = sw.getReason();
		// Only a null reason is skipped; an empty reason still adds a node.
		if (motivo != null)
		{
			NodoInformeValidacion nInfoMotivo = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, "infoValidaMotivo", 
				inter.obMen("infoValidaMotivo") + motivo);
			nFirmaN.hijosAdd(nInfoMotivo);
		}
	}
	
	/**
	 * Creamos un informe general en forma de árbol con la información obtenida de las firmas validadas.
	 * Los iconos de los nodos padres se ajustan según los de sus hijos.
	 * @param isFirma Firma o firmas.
	 * @param isDatos Datos asociados si corresponde.
	 * @return Nodo raíz del informe.
	 */
	public NodoInformeValidacion informeVerificar(String isFirma, String isDatos)
	{
		// The root starts as valid (4); ajustaIconosPadresErrores lowers it from its children.
		NodoInformeValidacion nRaiz = new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, "infoValidaRaiz", inter.obMen("infoValidaRaiz"));
		try
		{
			// Validamos
			ResultadoValidacion rv = verifica.verificar(isFirma, isDatos);
			// Analizar errores de verificación del hash externo
			if (!rv.hashExternoValide)
			{
				String mExcepcion = inter.obMen("infoValidaNoHashExternoValide");
				nRaiz.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, 
					"errorValidaExcepcion", inter.obMen("errorValidaExcepcion") + mExcepcion));
			}
			// Indicamos el número de firmas que da el validar
			int numeroFirmas = rv.getNumeroFirmas();
			NodoInformeValidacion nInfoNumFirmas = new NodoInformeValidacion(NodoInformeValidacion.ICON_INFO, 
				"infoValidaNumFirmas", inter.obMen("infoValidaNumFirmas") + numeroFirmas);
			// The Integer count is kept for fusionaInformesValidacion, which casts it back.
			nInfoNumFirmas.objeto = numeroFirmas;
			nRaiz.hijosAdd(nInfoNumFirmas);
			// Recorremos los informes
			int numeroFirmaActual = 0;
			for (int cd = 0; cd < rv.getNumInformes(); cd++)
			{
				// Datos de validación
				Reports reps = rv.getInforme(cd);
				SimpleReport simple = reps.getSimpleReport();
				// Para obtener los de todos los certificados
				DiagnosticData diagnosticData = reps.getDiagnosticData();
				// Analizamos cada firma
				List<SignatureWrapper> lsig = diagnosticData.getSignatures();
				for (int c1 = 0; c1 < lsig.size(); c1++)
				{
					// Obtenemos la información de la firma de una de las firmas
					SignatureWrapper sw = lsig.get(c1);
					String idFirma = sw.getId();
					// Nodo a la firma
					NodoInformeValidacion nFirmaN = null;
					// Verifica las propiedades básicas de la firma
					String verificaFirma = verificaFirma(sw);
					// Basic checks passed. A failed external hash still marks every such signature
					// invalid.
					if ("".equals(verificaFirma))
					{
						// Firma validada correctamente; se comprueba el hash externo y los errores de la firma
						if (!rv.hashExternoValide)
							nFirmaN = new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, 
								"nFirma" + numeroFirmaActual, inter.obMen("infoValidaFirma") + (numeroFirmaActual + 1) +
									inter.obMen("infoValidaInvalidaHash"));
						else
						{
							// Seguimos analizando errores por si acaso detectamos en el proceso
							String errorFirma = rv.getErrorFirma(idFirma);
							// Errors the implementation recorded for this signature id override
							// the passed basic checks.
							if (errorFirma == null)
								nFirmaN = new NodoInformeValidacion(NodoInformeValidacion.ICON_OK, 
									"nFirma" + numeroFirmaActual, inter.obMen("infoValidaFirma") + (numeroFirmaActual + 1) +
									inter.obMen("infoValidaValida"));
							else
								nFirmaN = new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, 
									"nFirma" + numeroFirmaActual, inter.obMen("infoValidaFirma") + (numeroFirmaActual + 1) +
									inter.obMen("infoValidaInvalida") + errorFirma);
						}
							
					}
					else
					{
						// Firma no válida
						// Añadimos mensaje informativo con el error encontrado por si hubiera
						String masError = sw.getErrorMessage();
						// masError only reaches the log, not the report.
						if (masError == null)
							masError = "";
						masError = masError + simple.getIndication(idFirma) + ". " + 
							simple.getSubIndication(idFirma);
						// Recoger los errores, advertencias e información de la validación
						List<Message> lerr = simple.getAdESValidationErrors(idFirma);
						List<Message> lwar = simple.getAdESValidationWarnings(idFirma);
						List<Message> linf = simple.getAdESValidationInfo(idFirma);
						// Only the errors list goes into the node text; warnings and info are only
						// logged.
						nFirmaN = new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "nFirma" + 
							numeroFirmaActual, inter.obMen("infoValidaFirma") + (numeroFirmaActual + 1) + 
							inter.obMen("infoValidaInvalida") + verificaFirma + ". " + UtilInforme.listaCadenasMsg(lerr, ", "));
						LOG.info("Log verificación firma: " + numeroFirmaActual + ", " + idFirma);
						LOG.info("Error: " + UtilInforme.listaCadenasMsg(lerr, ", "));
						LOG.info("Adver: " + UtilInforme.listaCadenasMsg(lwar, ", "));
						LOG.info("Infor: " + UtilInforme.listaCadenasMsg(linf, ", "));
						LOG.info("Estad: " + masError);
					}
					nRaiz.hijosAdd(nFirmaN);
					// The counter runs across all reports, so ids nFirma0, nFirma1... are unique
					// and match the "nFirma" + index lookup in fusionaInformesValidacion. The node
					// is attached before its children. The steps below keep their order: the
					// certificate is needed by the timestamp check, and the timestamp date by the
					// current-state check.
					numeroFirmaActual++;
					
					// Tipo firma
					String tipoFirma = nodoTipoFirma(nFirmaN, sw);
					// Información del certificado y análisis completo
					X509Certificate certFirma = nodoInfoCert(nFirmaN, sw, diagnosticData);
					// La información de los roles
					nodoInfoRoles(nFirmaN, sw);
					// Validamos el sello de tiempo si lo tiene
					Date fechaFirmaSellada = nodoInfoSello(nFirmaN, sw, diagnosticData, certFirma);
					// Estado actual del certificado
					nodoInfoEstadoActualCert(nFirmaN, tipoFirma, certFirma, sw, fechaFirmaSellada);
					// Analizamos la política de la firma
					nodoInfoPoliticas(nFirmaN, sw);
					// Analizamos los resellados de archivo si los tiene
					nodoInfoReselladosLTA(nFirmaN, sw, diagnosticData);
					// Motivo de la firma si lo tiene incluido
					nodoInfoMotivo(nFirmaN, sw);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception skips the remaining signatures and reports. The partial tree is still
			// returned with this error node and has its icons adjusted below.
			nRaiz.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.ICON_ERROR, "errorValidaExcepcion", 
				inter.obMen("errorValidaExcepcion") + e.getMessage()));
		}
		// Actualizamos el icono de los nodos padres según el icono de los hijos
		nRaiz.ajustaIconosPadresErrores();
		return nRaiz;
	}

	/**
	 * Verificar la firma buscando errores a partir del informe creado. El informe es de TODAS las FIRMAS.
	 * @param nodo Informe con la validación.
	 * @throws Exception Si hay error o no es válida.
	 */
	public void verificarErroresGraves(NodoInformeValidacion nodo) throws Exception
	{
		String errores = "";
		// Only leaf error messages count. An empty string means no errors, and nothing is thrown.
		errores = NodoInformeValidacion.obTodosMensajesErrorArbolHojas(errores, nodo);
		if (!"".equals(errores))
		{
			// Sacamos información de las firmas con errores
			String infoFirmas = obtenerDescripcionesFirmasConErrores(nodo);
			errores = "Firmas con errores: " + infoFirmas + ". Errores: " + errores;
			throw new Exception(errores);
		}
	}

	/**
	 * Verificar la firma buscando errores a partir del informe creado. El informe es de TODAS las FIRMAS.
	 * @param isFirma Firma.
	 * @param isDatos Datos.
	 * @throws Exception Si hay error o no es válida.
	 */
	public void verificarErroresGraves(String isFirma, String isDatos) throws Exception
	{
		NodoInformeValidacion nodo = informeVerificar(isFirma, isDatos);
		verificarErroresGraves(nodo);
	}

	/**
	 * Obtenemos el nodo de la última firma.
	 * @param informeCompleto Informe.
	 * @return Última firma.
	 * @throws Exception Si no hay firmas o error.
	 */
	public NodoInformeValidacion obtenerNodoUltimaFirma(NodoInformeValidacion informeCompleto) throws Exception
	{
		NodoInformeValidacion ret = null;
		try
		{
			// Obtener todas las firmas
			ArrayList<NodoInformeValidacion> listaFirmas = new ArrayList<NodoInformeValidacion>();
			// Collects nodes whose id starts with nFirma. The last one collected is taken as the
			// last signature, so the result follows the tree order.
			NodoInformeValidacion.obtenerObjNodosConIdInicial("nFirma", informeCompleto, listaFirmas);
			if (listaFirmas.isEmpty())
				throw new Exception("No hay lista de firmas.");
			// Coger la última firma
			NodoInformeValidacion ultFirma = listaFirmas.get(listaFirmas.size() - 1);
			if (ultFirma == null)
				throw new Exception("No se ha encontrado la última firma.");
			ret = ultFirma;
		}
		catch (Exception e)
		{
			throw new Exception("Error obteniendo la última firma: " + e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Obtenemos el nombre de las firmas con error.
	 * @param informeCompleto Informe.
	 * @return Descripción firmas (concatenado varias) o vacío si no hay firmas con errores.
	 * @throws Exception Error.
	 */
	public String obtenerDescripcionesFirmasConErrores(NodoInformeValidacion informeCompleto) throws Exception
	{
		String ret = "";
		try
		{
			// Obtener todas las firmas
			ArrayList<NodoInformeValidacion> listaFirmas = new ArrayList<NodoInformeValidacion>();
			NodoInformeValidacion.obtenerObjNodosConIdInicial("nFirma", informeCompleto, listaFirmas);
			if (!listaFirmas.isEmpty())
			{
				for (int c1 = 0; c1 < listaFirmas.size(); c1++)
				{
					// Obtenemos nodo firma
					NodoInformeValidacion nodoFirma = listaFirmas.get(c1);
					// Only error icon -1 is listed. The number c1 + 1 is the position in the
					// collected list, not the nFirma index.
					if (nodoFirma.getCodIcono() == NodoInformeValidacion.ICON_ERROR)
					{
						String infoFirma = "Firma " + (c1 + 1);
						// Añadir el subject name del certificado de firma si lo tiene ya que se indicó en el nodo
						X509Certificate cer = (X509Certificate)nodoFirma.objeto;
						if (cer != null)
							infoFirma = infoFirma + ". " + cer.getSubjectDN().getName();
						// Entries are joined with " | ", e.g. "Firma 1. CN=A | Firma 3. CN=B".
						if ("".equals(ret))
							ret = ret + infoFirma;
						else
							ret = ret + " | " + infoFirma;
					}
				}
			}
			return ret;
		}
		catch (Exception e)
		{
			throw new Exception("Error obteniendo firmas con errores: " + e.getMessage());
		}
	}

	/**
	 * Obtenemos el nombre de las firmas con error o advertencia.
	 * @param informeCompleto Informe.
	 * @return Descripción firmas (concatenado varias) o vacío si no hay firmas con errores o advertencias.
	 * @throws Exception Error.
	 */
	public String obtenerDescripcionesFirmasConErroresOAdvertencia(NodoInformeValidacion informeCompleto) throws Exception
	{
		String ret = "";
		try
		{
			// Obtener todas las firmas
			ArrayList<NodoInformeValidacion> listaFirmas = new ArrayList<NodoInformeValidacion>();
			NodoInformeValidacion.obtenerObjNodosConIdInicial("nFirma", informeCompleto, listaFirmas);
			if (!listaFirmas.isEmpty())
			{
				for (int c1 = 0; c1 < listaFirmas.size(); c1++)
				{
					// Obtenemos nodo firma
					NodoInformeValidacion nodoFirma = listaFirmas.get(c1);
					// Warnings (icon 0) are listed as well as errors.
					if (nodoFirma.getCodIcono() == NodoInformeValidacion.ICON_ERROR || nodoFirma.getCodIcono() == NodoInformeValidacion.ICON_WARN)
					{
						String infoFirma = "Firma " + (c1 + 1);
						// Añadir el subject name del certificado de firma si lo tiene ya que se indicó en el nodo
						X509Certificate cer = (X509Certificate)nodoFirma.objeto;
						if (cer != null)
							infoFirma = infoFirma + ". " + cer.getSubjectDN().getName();
						if ("".equals(ret))
							ret = ret + infoFirma;
						else
							ret = ret + " | " + infoFirma;
					}
				}
			}
			return ret;
		}
		catch (Exception e)
		{
			throw new Exception("Error obteniendo firmas con errores o advertencias: " + e.getMessage());
		}
	}

	/**
	 * Obtenemos el certificado de la última firma.
	 * @param informeCompleto Informe de la validación.
	 * @return Certificado de la última firma.
	 * @throws Exception Si hay error o no está informado.
	 */
	public X509Certificate obtenerCertUltimaFirma(NodoInformeValidacion informeCompleto) throws Exception
	{
		NodoInformeValidacion ultFirma = obtenerNodoUltimaFirma(informeCompleto);
		// El certificado de firma se guarda en el nodo de la firma (ver nodoInfoCert)
		X509Certificate cer = (X509Certificate)ultFirma.objeto;
		if (cer != null)
		{
			return cer;
		}
		throw new Exception("No se ha encontrado el certificado de la última firma.");
	}
	
	/**
	 * Verifica que el último certificado de firma coincide con alguno de los NIFs o alias indicados.
	 * @param nodo Informe con la validación.
	 * @param aNifAlias NIFs o alias que deben estar contenidos.
	 * @throws Exception Si el certificado no pasa los filtros o hay error.
	 */
	public void verificaUltimaFirmaNIF(NodoInformeValidacion nodo, String[] aNifAlias) throws Exception
	{
		// A null or empty list skips the NIF/alias check entirely.
		if (aNifAlias == null)
			return;
		if (aNifAlias.length == 0)
			return;
		try
		{
			// Obtener el certificado de la última firma
			X509Certificate cer = obtenerCertUltimaFirma(nodo);
			if (!TDatosCertInfo.certificadoPasaFiltrosSubject(cer, aNifAlias))
			{
				String subj = cer.getSubjectDN().getName();
				throw new Exception("El CN del sujeto del certificado de firma (" + subj + "), no contiene uno de los NIFs o Alias indicados.");
			}
		}
		catch (Exception e)
		{
			throw new Exception("Error verificando NIFs o Alias de la última firma: " + e.getMessage());
		}
	}
	
	/**
	 * Verificar la firma buscando errores y advertencias a partir del informe creado y que el último
	 * certificado de firma coincida con uno de los NIFs o Alias indicados. Solo de la ÚLTIMA FIRMA.
	 * @param isFirma Firma.
	 * @param isDatos Datos.
	 * @param aNifAlias NIFs o alias que deben estar contenidos en la última firma.
	 * @throws Exception Error.
	 * Excepción tipo ExceptionCertSelladoCaducado tratamiento especial si el error es porque la TSA de la última firma caducó.
	 */
	public void verificarErroresGravesMasAdvertenciasUltimaFirma(String isFirma, String isDatos, String[] aNifAlias) throws Exception
	{
		NodoInformeValidacion nodo = informeVerificar(isFirma, isDatos);
		verificarErroresGravesMasAdvertenciasUltimaFirma(nodo, aNifAlias);
	}
	
	/**
	 * Verificar la firma buscando errores y advertencias a partir del informe creado y que el último
	 * certificado de firma coincida con uno de los NIFs o Alias indicados. Solo de la ÚLTIMA FIRMA.
	 * @param informeCompleto Informe.
	 * @param aNifAlias NIFs o alias que deben estar contenidos en la última firma.
	 * @throws Exception Error.
	 * Excepción tipo ExceptionCertSelladoCaducado tratamiento especial si el error es porque la TSA de la última firma caducó.
	 */
	public void verificarErroresGravesMasAdvertenciasUltimaFirma(NodoInformeValidacion informeCompleto, String[] aNifAlias) throws Exception
	{
		try
		{
			// El último certificado de firma debe coincidir con algún NIF o Alias aceptable
			verificaUltimaFirmaNIF(informeCompleto, aNifAlias);
			NodoInformeValidacion ultFirma = obtenerNodoUltimaFirma(informeCompleto);
			// Recoger errores
			String errores = "";
			errores = NodoInformeValidacion.obTodosMensajesErrorMasAdvertenciaArbolHojas(errores, ultFirma);
			if (!"".equals(errores))
			{
				// Same rule as verificarErroresGravesMasAdvertencias, but judged on the last
				// signature node and its subtree only.
				if (ultFirma.getCodIcono() == NodoInformeValidacion.ICON_ERROR)
					throw new Exception(errores);
				else if (ultFirma.getCodIcono() == NodoInformeValidacion.ICON_WARN)
				{
					// Si el último sello de tiempo caducó devolvemos una excepción especial
					NodoInformeValidacion nerr = NodoInformeValidacion.obtenerNodoConId("infoValidaSelloVigenteNo", ultFirma);
					if (nerr != null)
						throw new ExceptionCertSelladoCaducado(nerr.getMensaje());
					else
						throw new Exception(errores);
				}
				else
					throw new Exception(errores);
			}
		}
		catch (ExceptionCertSelladoCaducado e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new Exception("Error verificando la última firma: " + e.getMessage());
		}
	}
	
	/**
	 * Verificar la firma buscando errores y advertencias a partir del informe creado y que el último certificado de
	 * firma coincida con uno de los NIFs o Alias indicados. El informe es de TODAS las FIRMAS.
	 * @param isFirma Firma.
	 * @param isDatos Datos.
	 * @param aNifAlias NIFs o alias que deben estar contenidos en la última firma.
	 * @throws Exception Si hay error o no es válida.
	 */
	public void verificarErroresGravesMasAdvertencias(String isFirma, String isDatos, String[] aNifAlias) throws Exception
	{
		NodoInformeValidacion nodo = informeVerificar(isFirma, isDatos);
		verificarErroresGravesMasAdvertencias(nodo, aNifAlias);
	}
	
	/**
	 * Verificar la firma buscando errores y advertencias a partir del informe creado y que el último 
	 * certificado de firma coincida con uno de los NIFs o Alias indicados. El informe es de TODAS las FIRMAS.
	 * @param nodo Informe con la validación.
	 * @param aNifAlias NIFs o alias que deben estar contenidos en la última firma.
	 * @throws Exception Con los errores encontrados.
	 */
	public void verificarErroresGravesMasAdvertencias(NodoInformeValidacion nodo, String[] aNifAlias) throws Exception
	{
		verificaUltimaFirmaNIF(nodo, aNifAlias);
		String errores = "";
		errores = NodoInformeValidacion.obTodosMensajesErrorMasAdvertenciaArbolHojas(errores, nodo);
		if (!"".equals(errores))
		{
			// Sacamos información de las firmas con errores
			String firmas = obtenerDescripcionesFirmasConErroresOAdvertencia(nodo);
			errores = "Firmas con errores o advertencias: " + firmas + ". Errores o advertencias: " + errores;
			// The decision uses the root icon. With -1 a plain exception is thrown. With 0,
			// ExceptionCertSelladoCaducado is thrown whenever an expired-TSA node exists anywhere
			// in the tree, even if another warning caused the 0.
			if (nodo.getCodIcono() == NodoInformeValidacion.ICON_ERROR)
			{
				throw new Exception(errores);
			}
			else if (nodo.getCodIcono() == NodoInformeValidacion.ICON_WARN)
			{
				// Si el último sello de tiempo caducó devolvemos una excepción especial
				NodoInformeValidacion nerr = NodoInformeValidacion.obtenerNodoConId("infoValidaSelloVigenteNo", nodo);
				if (nerr != null)
					throw new ExceptionCertSelladoCaducado(nerr.getMensaje());
				else
					throw new Exception(errores);
			}
			else
				throw new Exception(errores);
		}
	}
	
	/**
	 * Indicamos si una firma está validada sin errores ni advertencias.
	 * @param isFirma Firma.
	 * @param isDatos Datos (si no están en firma implícita).
	 * @return TRUE si no tiene ni errores ni advertencias. FALSE si algo contiene.
	 * @throws Exception Si hay error.
	 */
	public boolean verificarSinErroresSinAdvertencias(String isFirma, String isDatos) throws Exception
	{
		try
		{
			NodoInformeValidacion nodo = informeVerificar(isFirma, isDatos);
			return verificarSinErroresSinAdvertencias(nodo);
		}
		catch (Exception e)
		{
			throw new Exception("La firma contiene algún error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Indicamos si una firma está validada sin errores ni advertencias.
	 * @param nodo Informe con la validación.
	 * @return TRUE si no tiene ni errores ni advertencias. FALSE si algo contiene.
	 * @throws Exception Error.
	 */
	public boolean verificarSinErroresSinAdvertencias(NodoInformeValidacion nodo) throws Exception
	{
		// Solo pasan los informes cuyo icono raíz es correcto
		if (nodo.getCodIcono() == NodoInformeValidacion.ICON_OK)
			return true;
		// Any icon other than 4, including 3, counts as not clean.
		return false;
	}
	
	/**
	 * Mezcla dos informes de validación. Las firmas del informe secundario se insertan en el principal
	 * delante de las suyas. El informe primario indica el número de firmas.
	 * @param informe1 Principal.
	 * @param informe2 Secundario.
	 * @throws Exception Error. Si alguno tiene información de error no se fusiona.
	 */
	public void fusionaInformesValidacion(NodoInformeValidacion informe1, NodoInformeValidacion informe2) throws Exception
	{
		// Ninguno de los dos informes puede tener errores
		NodoInformeValidacion raizI2 = NodoInformeValidacion.obtenerNodoConId("infoValidaRaiz", informe2);
		// Each root is found by id, so the node passed in may be the root or any node above it.
		if (raizI2.getCodIcono() == NodoInformeValidacion.ICON_ERROR)
		{
			throw new Exception("El informe de verificación secundario tiene errores. No se añaden sus firmas.");
		}
		NodoInformeValidacion raizI1 = NodoInformeValidacion.obtenerNodoConId("infoValidaRaiz", informe1);
		if (raizI1.getCodIcono() == NodoInformeValidacion.ICON_ERROR)
		{
			throw new Exception("El informe de verificación primario tiene errores. No se añaden más firmas.");
		}
		// Cantidad firmas del primario
		NodoInformeValidacion nFirmasI1 = NodoInformeValidacion.obtenerNodoConId("infoValidaNumFirmas", informe1);
		if (nFirmasI1 == null)
		{
			throw new Exception("El informe de verificación primario no tiene firmas. No se añaden más firmas.");
		}
		int iFirmasI1 = (Integer)nFirmasI1.objeto;
		// Obtenemos el número de firmas del secundario
		NodoInformeValidacion nFirmasI2 = NodoInformeValidacion.obtenerNodoConId("infoValidaNumFirmas", informe2);
		// A secondary without a count node, or with zero signatures, leaves the primary unchanged.
		if (nFirmasI2 == null)
			return;
		int iFirmasI2 = (Integer)nFirmasI2.objeto;
		if (iFirmasI2 == 0)
			return;
		// Insertamos las firmas del secundario en orden inverso en la posición 1 del primario,
		// de forma que quedan en su orden original.
		for (int c1 = iFirmasI2 - 1; c1 >= 0; c1--)
		{
			// Secondary signatures are looked up as nFirma0 to nFirma(n-1), the numbering
			// informeVerificar gives. If a lower index is missing, the merge stops with some
			// higher ones already inserted into the primary.
			NodoInformeValidacion firmaI2 = NodoInformeValidacion.obtenerNodoConId("nFirma" + c1 + "", informe2);
			if (firmaI2 == null)
			{
				throw new Exception("Error procesando las firmas del informe secundario. Firma no encontrada: " + (c1 + 1));
			}
			// Index 1 is just after the signature count node. In reports built by
			// informeVerificar, that node is the root's first child unless the external hash
			// failed, and a root with icon -1 was already rejected above. Looping from the last
			// secondary signature down to the first keeps their order: inserting nFirma2, then
			// nFirma1, then nFirma0 at 1 gives nFirma0, nFirma1, nFirma2, all ahead of the
			// primary's signatures.
			raizI1.hijosInsert(firmaI2, 1);
		}
		// The count text reads secondary plus primary, e.g. 2 and 3 show "2+3", while objeto holds
		// the sum 5 as an Integer so a later merge can cast it back.
		nFirmasI1.setMensaje(inter.obMen("infoValidaNumFirmas") + iFirmasI2 + "+" + iFirmasI1);
		nFirmasI1.objeto = iFirmasI1 + iFirmasI2;
		// Recalculamos los iconos de los nodos padres
		informe1.ajustaIconosPadresErrores();
	}
	
}
