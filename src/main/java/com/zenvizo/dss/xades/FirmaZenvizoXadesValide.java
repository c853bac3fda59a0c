package com.zenvizo.dss.xades;

import com.zenvizo.dss.util.UtilDSS;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;
import com.zenvizo.dss.xades.util.CompletadoUtil;
import com.zenvizo.dss.xades.util.IFirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.ManifestXMLFirma;
import com.zenvizo.dss.xades.util.ManifestXMLVerifica;
import com.zenvizo.dss.xades.util.MultifirmaUtil;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.ResultadoValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;
import com.zenvizo.dss.xades.util.XMLDocumentValide;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DigestDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.XAdESSignatureUtils;
import eu.europa.esig.dss.xades.reference.CanonicalizationTransform;
import eu.europa.esig.dss.xades.reference.DSSReference;
import eu.europa.esig.dss.xades.reference.DSSTransform;
import eu.europa.esig.dss.xades.signature.ManifestBuilder;
import eu.europa.esig.dss.xades.signature.XAdESService;
import eu.europa.esig.dss.xades.validation.XAdESSignature;
import eu.europa.esig.dss.xades.validation.XMLDocumentValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/*
Clase que proporciona funcionalidad de la API DSS para firmar, multifirmar, completar y verificar
firmas XAdES sobre documentos XMLValide, con firma enveloped o, en modo manifest, enveloping con manifest.
 */
public class FirmaZenvizoXadesValide implements IFirmaZenvizoVerificaComun {

	private static final Logger LOG = LoggerFactory.getLogger(FirmaZenvizoXadesValide.class);
	
	private Inter inter = null;
	private String iIdioma = null;
	private String iPais = null;
	
	private GlobalFirma certsConfianza = null;
	private UtilFirma utilFirma = null;
	private FirmaZenvizoVerificaComun verificaComun = null;
	
	private boolean comprobarOCSP = false;
	
	private boolean isManifest = false;
	
	//estado
	private XMLDocumentValide xDoc = null;
	/**
	 * Signing state shared between the steps. paso1 sets xDoc and toSignDocument, and paso2 sets
	 * parameters, xadesService and dataToSign. paso4 consumes all of them, so one instance must
	 * run only one signing at a time.
	 */
	private DSSDocument toSignDocument = null;
	private XAdESSignatureParameters parameters = null;
	private XAdESService xadesService = null;
    private ToBeSigned dataToSign = null;
    
    

	//Constructor
	public FirmaZenvizoXadesValide(GlobalFirma certsConf, boolean compOCSP, boolean manifest) throws Exception {
		// Messages default to Spanish for Spain.
		init("es", "ES", certsConf, compOCSP, manifest);
	}

	//Constructor
	public FirmaZenvizoXadesValide(String idioma, String pais, GlobalFirma certsConf, boolean compOCSP, boolean manifest) throws Exception {
		init(idioma, pais, certsConf, compOCSP, manifest);
	}

	private void init(
			String idioma, String pais,
			GlobalFirma certsConf,
			boolean compOCSP,
			boolean manifest) throws Exception  {
		
		this.iIdioma = idioma;
		this.iPais = pais;
		
		//iniciacion de inter
		this.inter = new Inter(idioma, pais);
		//utiles
		this.utilFirma = new UtilFirma(idioma, pais);
		//certificados de confianza
		this.certsConfianza = certsConf;
		// The common verifier receives this instance and reads the locale messages and the trust
		// store through it. That is why inter and certsConfianza are set before or alongside it.
		this.verificaComun = new FirmaZenvizoVerificaComun(this);
		this.comprobarOCSP = compOCSP;
		this.isManifest = manifest;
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
	 * Incluir Confianzas de CAs en caso de no estar en el almacen cacerts utilizado por la JVM
	 * @param certs
	 * @throws Exception
	 */
    public void incluirConfianzasCAs(List<X509Certificate> certs) throws Exception {
    	certsConfianza.cargaCertConfianzaRecurso(certs);
	}

	///////////////////////////////////////////////////////////////////////////
	//FUNCIONES DE VERIFICACION COMUNES
	///////////////////////////////////////////////////////////////////////////
    private String getMimeTypeHash(Node nodoDocAttached) {
    	String ret = null;
		Node att = nodoDocAttached.getAttributes().getNamedItem("MimeType");
		if (att != null) {
			String satt = att.getNodeValue();
			// The prefix check ignores case, and the result is lowercased. For example,
			// "Hash/SHA256" gives "sha256". Any other value, or a missing attribute, gives null.
			if (satt != null && satt.toLowerCase().startsWith("hash/")) {
				ret = satt.toLowerCase().substring("hash/".length());
			}
		}
    	return ret;
    }
    
    private Reports validaConPolitica(SignedDocumentValidator validator, String ruta) throws Exception {
		try {
			ClassLoader cl = getClass().getClassLoader();
			InputStream is = cl.getResourceAsStream(ruta);
			// A missing classpath resource is reported before any validation starts.
			if (is == null) {
				throw new Exception("Recurso de politica de verificación no encontrado.");
			}
			Reports rep = null;
			try {
				rep = validator.validateDocument(is);
			} finally {
				// The policy stream is closed even when validation throws. Any error is then
				// rewrapped with the resource path.
				is.close();
			}
			return rep;
		} catch (Exception e) {
			throw new Exception("Error en la validación con política: " + ruta + ". " + e.getMessage());
		}
    }

	///////////////////////////////////////////////////////////////////////////
	//FUNCIONES DE VERIFICACION DE FIRMAS XMLValides
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Verificar una firma XMLValide.
	 * Dado un archivo xml firmado y su archivo detached correspondiente, se valida la firma
	 * y se comprueba que el hash de los documentos firmados se corresponde con el archivo detached recibido.
	 * @param isFirma
	 * @param isDatos
	 * @return
	 * @throws Exception
	 */
	@Override
	public ResultadoValidacion verificar(String isFirma, String isDatos) throws Exception {
		ResultadoValidacion ret = null;
		try {
			LOG.info("verificar 0 inicio");
			ret = new ResultadoValidacion();
			CommonCertificateVerifier commonCV = certsConfianza.getCommonCertificateVerifier();
			SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(new File(isFirma)));
			XMLDocumentValidator validatorXML = null;
			if (validator instanceof XMLDocumentValidator) {
				validatorXML = (XMLDocumentValidator) validator;
			}
			validator.setCertificateVerifier(commonCV);
			validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_ALL);
			//Detached
			File fisDatos = new File(isDatos);
			FileDocument detached = new FileDocument(fisDatos);
			String nomFisDatos = detached.getName();
			String mimeFisDatos = detached.getMimeType().getMimeTypeString();
			ArrayList<DSSDocument> detacheds = new ArrayList<DSSDocument> ();
			detacheds.add(detached);
			validator.setDetachedContents(detacheds);
			LOG.info("verificar 1");
			Reports reports = validator.validateDocument();
			LOG.info("verificar 2");
			List<AdvancedSignature> lSigs = validator.getSignatures();
			if (lSigs == null || lSigs.isEmpty()) {
				throw new Exception(inter.obMen("errorVerificandoNoFirmas"));
			}

			// Computed once, with the algorithm named by the first hash MimeType met, and then
			// reused for every later signature and document in this call.
			byte[] hashDatos = null;
			Iterator<AdvancedSignature> iSigs = lSigs.iterator();			
			while (iSigs.hasNext()) {
				AdvancedSignature sig = iSigs.next();
				String idFirma = sig.getId();
				List<DSSDocument> lDocs = validator.getOriginalDocuments(idFirma);
				// Only an empty list, not null, triggers the lookup of signer documents straight
				// from the XAdES signature. That lookup needs the XML validator, and the cast
				// assumes every signature here is XAdES.
				if (lDocs != null && lDocs.isEmpty() && validatorXML != null) {
					XAdESSignature signatureXML = (XAdESSignature) validatorXML.getSignatureById(idFirma);
					lDocs = XAdESSignatureUtils.getSignerDocuments(signatureXML);
				}
				if (lDocs == null || lDocs.isEmpty()) {
					ret.addErrorFirma(idFirma, inter.obMen("errorVerificandoDocHash"));
				} else {
					boolean docVERIFICADO = false;
					Iterator<DSSDocument> iDocs = lDocs.iterator();
					while (iDocs.hasNext()) {
						DSSDocument doc = iDocs.next();
						// A document whose name matches the data file but whose MIME type differs
						// is not counted as verified, and it is not tried against the manifest or
						// content branches either.
						if (doc.getName().equals(nomFisDatos)) {
							if (doc.getMimeType().getMimeTypeString().equals(mimeFisDatos)) {
								docVERIFICADO = true;
							}
						} else if (doc.getName().toLowerCase().startsWith("#manifest") || doc.getName().toLowerCase().startsWith("manifest")) {
							try {
								InputStream isDoc = doc.openStream();
								ManifestXMLVerifica mani = null;
								try {
									mani = new ManifestXMLVerifica(isDoc);
								} finally {
									isDoc.close();
								}
								if (mani.coincideHash(isDatos) == false) {
									ret.addErrorFirma(idFirma, inter.obMen("infoValidaNoInternoExternoValide"));
								}
								docVERIFICADO = true;
							} catch (Exception e) {
								throw new Exception(inter.obMen("errorVerificandoHashManifest") + e.getMessage());
							}
						} else if (doc.getName().startsWith("#CONTENT")) {
							try {
								Node nodoDocAttached = null;
								InputStream isDoc = doc.openStream();
								try {
									// Content that doesn't parse as XML goes to the catch branch.
									// Content that parses goes on to the Base64 hash checks below.
									nodoDocAttached = utilFirma.obCadenaArchivoXML(isDoc);
								} catch (Exception ex) {
									//el contenido no es XML: se compara el hash interno o el contenido directo con el hash externo
									isDoc.close();
									
									// The failed parse has consumed the first stream, so the
									// content is opened again before it is hashed.
									isDoc = doc.openStream();
									byte[] hashDocInterno = utilFirma.getHash(isDoc, UtilFirma.obHashDefecto());
									
									byte[] hashDocExterno = utilFirma.getHash(isDatos, UtilFirma.obHashDefecto());
									isDoc.close();
									
									isDoc = doc.openStream();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									UtilDSS.copiarStreams(isDoc, baos);
									// This covers content that holds the raw digest bytes
									// themselves. It is compared directly with the hash of the
									// external file.
									byte[] hashDocDirecto = baos.toByteArray();
									boolean validoUnHashUOtro =
											Arrays.equals(hashDocInterno, hashDocExterno) ||
											Arrays.equals(hashDocDirecto, hashDocExterno);
									if (validoUnHashUOtro == false) {
										ret.addErrorFirma(idFirma, inter.obMen("infoValidaNoInternoExternoValide"));
									}
									docVERIFICADO = true;
								} finally {
									// This closes whichever stream isDoc refers to last. In the
									// catch branch that is the third one opened.
									isDoc.close();
								}
								// This is non-null only when the XML parse succeeded. Otherwise
								// the catch branch has already decided the result.
								if (nodoDocAttached != null) {
									String docAttached = nodoDocAttached.getTextContent();
									if (docAttached == null) {
										throw new Exception(inter.obMen("errorVerificandoObValorHash"));
									} else {
										byte[] hashFirma = Base64.decode(docAttached);
										String hashXML = getMimeTypeHash(nodoDocAttached);
										//sin MimeType de hash: el contenido no es un hash
										if (hashXML == null) {
											try {
												byte[] hashDocInterno = utilFirma.getHash(hashFirma, UtilFirma.obHashDefecto());
												byte[] hashDocExterno = utilFirma.getHash(isDatos, UtilFirma.obHashDefecto());
												if (Arrays.equals(hashDocInterno, hashDocExterno) == false) {
													ret.addErrorFirma(idFirma, inter.obMen("infoValidaNoInternoExternoValide"));
												}
												docVERIFICADO = true;
											} catch (Exception e) {
												throw new Exception(inter.obMen("errorVerificandoObMimeHash"));
											}
										} else {
											//verificacion de un documento de hash interno hashXML y un hashDatos de los datos
											if (hashDatos == null) {
												// The suffix picks the algorithm. For example,
												// MimeType "hash/sha256" gives "sha256", and the
												// data file is hashed with that algorithm.
												hashDatos = utilFirma.getHash(isDatos, UtilFirma.obIdHashXML(hashXML));
											}
											if (Arrays.equals(hashFirma, hashDatos) == false) {
												// A mismatch here only clears the global flag. No
												// error is added to the signature, unlike in the
												// other branches.
												ret.hashExternoValide = false;
											}
											docVERIFICADO = true;
										}
									}
								}
							} catch (Exception e) {
								throw new Exception(inter.obMen("errorVerificandoHash") + e.getMessage());
							}
						}
					}
					// If no document of a signature matched, the whole verification fails. This is
					// not recorded as a per-signature error.
					if (docVERIFICADO == false) {
						throw new Exception(inter.obMen("errorVerificandoDocHash") + sig.getId());
					}
				}
			}
			// The report is added only after every signature passed the loop, so any exception
			// above discards it.
			ret.addInforme(reports);
		} catch (Throwable e) {
			LOG.info("verificar fin error: " + e.getMessage());
			e.printStackTrace();
			throw new Exception(inter.obMen("errorVerificandoXades") + e.getMessage());
		}
		LOG.info("verificar fin OK");
		return ret;
	}

	/**
	 * Verificar firma ZSIG.
	 * Se descomprime la firma .zsig y se invoca a verificar.
	 * @param isZip
	 * @param directorioTemp
	 * @return
	 * @throws Exception
	 */
	public ResultadoValidacion verificarZSIG(String isZip, String directorioTemp) throws Exception {
		//descomprimir en firma.xml y file
		String sDatos = utilFirma.descomprimirZsig(isZip, directorioTemp);
		// The extracted signature is always expected as firma.xml in directorioTemp. The data file
		// keeps the name returned by the extraction.
		String isFirma = directorioTemp + File.separator + "firma.xml";
		String isDatos = directorioTemp + File.separator + sDatos;
		return this.verificar(isFirma, isDatos);
	}

	/**
	 * 1ª PARTE de verificar firma ZSIG, sin validar firma:
	 * se descomprime la firma .zsig en directorioTemp.
	 * @param isZip
	 * @param directorioTemp
	 * @return nombre del archivo de datos
	 * @throws Exception
	 */
	public String verificarZSIGParte1(InputStream isZip, String directorioTemp) throws Exception {
		//descomprimir en firma.xml y file
		// The returned name must be passed unchanged to verificarZSIGParte2 along with the same
		// directorioTemp.
		return utilFirma.descomprimirZsig(isZip, directorioTemp);
	}

	/**
	 * 2ª PARTE de verificar firma ZSIG:
	 * se verifica la firma descomprimida en directorioTemp + "firma.xml"
	 * con el archivo detached en directorioTemp + sDatos.
	 * @param sDatos
	 * @param directorioTemp
	 * @return
	 * @throws Exception
	 */
	public ResultadoValidacion verificarZSIGParte2(String sDatos, String directorioTemp) throws Exception {
		// Must use the same directorioTemp where Parte1 extracted the zip.
		String isFirma = directorioTemp + File.separator + "firma.xml";
		String isDatos = directorioTemp + File.separator + sDatos;
		return this.verificar(isFirma, isDatos);
	}

	/**
	 * PROVEE FORMATO INTERNO SIMPLIFICADO de la validación.
	 * @param sDatos
	 * @param directorioTemp
	 * @return
	 * @throws Exception
	 */
	public NodoInformeValidacion informeVerificarZSIGParte2(String sDatos, String directorioTemp) throws Exception {
		String isFirma = directorioTemp + File.separator + "firma.xml";
		String isDatos = directorioTemp + File.separator + sDatos;
		// Returns the simplified report from the common verifier instead of ResultadoValidacion.
		return this.verificaComun.informeVerificar(isFirma, isDatos);
	}

	///////////////////////////////////////////////////////////////////////////
	//FUNCIONES DE FIRMA XAdES
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Firmar con firma XAdES .zsig LT
	 * Genera un archivo comprimido con la firma XAdES y el archivo de datos.
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param rutaArchivoDatos
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @throws Exception
	 */
	public void firmarLTZsig(int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String rutaArchivoDatos,
			String [] aNifAlias,
			String [] roles,
			OutputStream osFirma) throws Exception {
		try {
			ByteArrayOutputStream baosDetached = new ByteArrayOutputStream();
			// The signature is built fully in memory before the data file is opened again for the
			// zip. The file is read twice, once to hash it and once to package it, so it must not
			// change in between.
			firmarXadesLTNif(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, rutaArchivoDatos, roles, baosDetached);
			//firma XAdES en memoria
			ByteArrayInputStream baisDetached = new ByteArrayInputStream(baosDetached.toByteArray());
			//construccion del archivo zip con las firmas
			FileInputStream isDatos = null;
			try {
				isDatos = new FileInputStream(rutaArchivoDatos);
				String archivoDatos = UtilFirma.getRutaSoloNombre(rutaArchivoDatos);
				utilFirma.crearZsig(baisDetached, isDatos, archivoDatos, osFirma);
			} finally {
				if (isDatos != null) {isDatos.close();}
			}
		} catch (Throwable e) {
			throw new Exception("Error firmando .zsig: " + e.getMessage());
		}
	}

	/**
	 * Firmar con firma XAdES .zsig B
	 * Genera un archivo comprimido con la firma XAdES y el archivo de datos.
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param rutaArchivoDatos
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @throws Exception
	 */
	public void firmarBZsig(int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String rutaArchivoDatos,
			String[] aNifAlias,
			String[] roles,
			OutputStream osFirma) throws Exception {
		try {
			ByteArrayOutputStream baosDetached = new ByteArrayOutputStream();
			firmarXadesBNif(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, rutaArchivoDatos, roles, baosDetached);
			//firma XAdES en memoria
			ByteArrayInputStream baisDetached = new ByteArrayInputStream(baosDetached.toByteArray());
			//construccion del archivo zip con las firmas
			FileInputStream isDatos = null;
			try {
				isDatos = new FileInputStream(rutaArchivoDatos);
				String archivoDatos = UtilFirma.getRutaSoloNombre(rutaArchivoDatos);
				utilFirma.crearZsig(baisDetached, isDatos, archivoDatos, osFirma);
			} finally {
				if (isDatos != null) {isDatos.close();}
			}
		} catch (Throwable e) {
			throw new Exception("Error firmando .zsig: " + e.getMessage());
		}
	}

	/**
	 * Multifirmar una firma .zsig LT
	 * Genera un archivo comprimido con la firma XAdES y el archivo de datos.
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param rutaArchivoDatos
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma InputStream de la firma previa
	 * @throws Exception
	 */
	public void multiFirmarLTZsig(int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String rutaArchivoDatos,
			String[] aNifAlias,
			String[] roles,
			OutputStream osFirma,
			InputStream isFirma) throws Exception {
		try {
			ByteArrayOutputStream baosDetached = new ByteArrayOutputStream();
			// The data path is used only to package the zip. The new signature is built from the
			// previous signature alone.
			multiFirmarXadesLTNif(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, roles, baosDetached, isFirma);
			//firma XAdES en memoria
			ByteArrayInputStream baisDetached = new ByteArrayInputStream(baosDetached.toByteArray());
			//construccion del archivo zip con las firmas
			FileInputStream isDatos = null;
			try {
				isDatos = new FileInputStream(rutaArchivoDatos);
				String archivoDatos = UtilFirma.getRutaSoloNombre(rutaArchivoDatos);
				utilFirma.crearZsig(baisDetached, isDatos, archivoDatos, osFirma);
			} finally {
				if (isDatos != null) {isDatos.close();}
			}
		} catch (Throwable e) {
			throw new Exception("Error multifirmando .zsig: " + e.getMessage());
		}
	}

	/**
	 * Firma XAdES-BASELINE-B de un hash
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param hDatos Hash de los datos a firmar
	 * @param archivoDatos
	 * @param roles
	 * @param osFirma OutputStream para vincular el archivo final de la firma.
	 * @throws Exception
	 */
	public void firmarXadesBNifHash(int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,
			byte[] hDatos,
			String archivoDatos,
			String [] roles,
			OutputStream osFirma) throws Exception {
		// The manager opened here is closed by the called overload.
		AbstractSignatureTokenConnection manager = utilFirma.obManager(tipoAlmacen, claveAlmacen);
		firmarXadesBNifHash(iAlias, hashCert, manager, aNifAlias, hDatos, archivoDatos, roles, osFirma);
	}

	//referencia al nodo de contenido del documento XMLValide
	private DSSReference crearReferenciaNodoXAdES(XAdESSignatureParameters params, DSSDocument document, XMLDocumentValide xDoc) {
        final DSSReference dssReference = new DSSReference();
        // The Id and URI come from the content node id of the XMLValide document. For example, an
        // id "abc" gives Id "REF-abc" and URI "#abc", which points inside the same document.
        dssReference.setId("REF-" + xDoc.getIdContent());
        dssReference.setUri("#" + xDoc.getIdContent());
        dssReference.setContents(document);
        // The digest algorithm is read from params, so it must be set on params before this call.
        dssReference.setDigestMethodAlgorithm(params.getDigestAlgorithm());
        final List<DSSTransform> dssTransformList = new ArrayList<DSSTransform>();
        final CanonicalizationTransform dssTransform = new CanonicalizationTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
        dssTransformList.add(dssTransform);
        dssReference.setTransforms(dssTransformList);
        return dssReference;
	}
	
	//PASOS DE FIRMA
	private void paso1GenDocsFirma(byte[] hDatos, String archivoDatos) throws Exception {		
		xDoc = new XMLDocumentValide();
		// The XMLValide document carries hDatos and is named after the data file. The declared
		// type is always hash/sha256, whatever algorithm produced hDatos.
		toSignDocument = new InMemoryDocument(xDoc.getXMLValideHash(hDatos), "datos.xml");
		toSignDocument.setName(archivoDatos);
		toSignDocument.setMimeType(MimeType.fromMimeTypeString("hash/sha256"));
	}
	private void paso1GenDocsFirma(String rutaArchivoDatos) throws Exception {
		// The hash uses the default algorithm, and only the file name without directories is kept
		// as the document name.
		byte[] hDatos = utilFirma.getHash(rutaArchivoDatos, UtilFirma.obHashDefecto());
		String archivoDatos = UtilFirma.getRutaSoloNombre(rutaArchivoDatos);
		paso1GenDocsFirma(hDatos, archivoDatos);
	}
	private void paso1GenDocsFirmaManifest(DigestDocument doc) throws Exception {
		ArrayList<DSSDocument> lDocs = new ArrayList<DSSDocument> ();
		lDocs.add(doc);
        DigestAlgorithm dAlg = DigestAlgorithm.SHA256;
        if (doc instanceof DigestDocument) {
        	// The manifest reference uses the same algorithm as the digest already in the
        	// document.
        	dAlg = doc.getExistingDigest().getAlgorithm();
        }
		// A random id per call means two signatures over the same digest produce different
		// manifests.
		String manifestId = "manifest-" + UUID.randomUUID();
		ManifestBuilder mani = new ManifestBuilder(manifestId, dAlg, lDocs);
		DSSDocument toSignDocumentManifest = mani.build();
		toSignDocumentManifest.setMimeType(MimeTypeEnum.BINARY);
		toSignDocument = toSignDocumentManifest;
	}

	//prepara los parametros con el certificado y su cadena y obtiene los datos a firmar
	private void paso2GenXades(String [] roles, CertificateToken cer, CertificateToken [] cChain) throws Exception {
		try {
			// Preparamos los parameters
			parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
	        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);
			// A missing certificate stops signing before any reference or service is built.
			if (cer == null) {
				throw new Exception("Ha de indicar un certificado de firma.");
			}			
			parameters.setSigningCertificate(cer);
			if (cChain != null) {
				parameters.setCertificateChain(cChain);
			}
			// False keeps the signature off the EN 319 132 profile. The multisignature path sets
			// the same value.
			parameters.setEn319132(false);
			
			// Needs toSignDocument and xDoc from paso1, so paso1 must run first.
			DSSReference ref = this.crearReferenciaNodoXAdES(parameters, toSignDocument, xDoc);
			List<DSSReference> refs = new ArrayList<DSSReference>();
	        refs.add(ref);
	        parameters.setReferences(refs);
			BLevelParameters bLevelParameters = parameters.bLevel();
			// Arrays.asList needs a non-null roles array.
			bLevelParameters.setClaimedSignerRoles(Arrays.asList(roles));
			//Añadir la poliza
			Policy poly = UtilDSS.getPoliticaDSSXades(certsConfianza.getIdPoliticaEPES());
			// The signature policy is optional. It is added only when one is configured for the
			// id.
			if (poly != null) {
				bLevelParameters.setSignaturePolicy(poly);
			}
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
			// Creamos el service
			xadesService = new XAdESService(commonCertificateVerifier);
	    
			// Obtenemos los datos a firmar
			dataToSign = xadesService.getDataToSign(toSignDocument, parameters);
		} catch (Throwable e) {
			throw new Exception("Error obteniendo datos a firmar: " + e.getMessage(), e);
		}
	}
	//prepara los parametros de la firma con manifest y obtiene los datos a firmar
	private void paso2GenXadesManifest(String [] roles, CertificateToken cer, CertificateToken [] cChain) throws Exception {
		try {
			// Preparamos los parameters
			parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
	        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
	        // With ENVELOPING plus a manifest signature, no explicit references are set. The
	        // references come from the manifest built in paso1GenDocsFirmaManifest.
	        parameters.setManifestSignature(true);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);
			if (cer == null) {
				throw new Exception("Ha de indicar un certificado de firma.");
			}			
			parameters.setSigningCertificate(cer);
			if (cChain != null) {
				parameters.setCertificateChain(cChain);
			}
			parameters.setEn319132(false);
			BLevelParameters bLevelParameters = parameters.bLevel();
			bLevelParameters.setClaimedSignerRoles(Arrays.asList(roles));
			//Añadir la poliza
			Policy poly = UtilDSS.getPoliticaDSSXades(certsConfianza.getIdPoliticaEPES());
			if (poly != null) {
				bLevelParameters.setSignaturePolicy(poly);
			}
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
			// Creamos el service
			xadesService = new XAdESService(commonCertificateVerifier);
	    
			// Obtenemos los datos a firmar
			dataToSign = xadesService.getDataToSign(toSignDocument, parameters);
		} catch (Throwable e) {
			throw new Exception("Error obteniendo datos a firmar manifest: " + e.getMessage(), e);
		}
	}
    //hash sha2 en Base64 de los datos a firmar
    private String paso3GetDatosFirmarSHA2Base64() throws Exception {
		// Base64 of the default hash of the bytes from paso2. This needs dataToSign to be set
		// first.
		return Base64.toBase64String(utilFirma.getHash(dataToSign.getBytes(), UtilFirma.obHashDefecto()));
	}
	private void paso4Firmar(AbstractSignatureTokenConnection manager, DSSPrivateKeyEntry privateKey, OutputStream osFirma) throws Exception {
		// Create the signature value
		DigestAlgorithm digestAlgorithm = parameters.getDigestAlgorithm();
		// The same parameters object from paso2 must reach signDocument. Its B-level data, such as
		// the signing time, was already fixed when the data to sign was computed.
		SignatureValue signatureValue = manager.sign(dataToSign, digestAlgorithm, privateKey);

		// Sign the document
		DSSDocument signedDocument = xadesService.signDocument(
				toSignDocument, parameters, signatureValue);

		UtilDSS.copiarStreams(signedDocument.openStream(), osFirma);
	}

	/**
	 * Firma XAdES-BASELINE-B
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @param aNifAlias
	 * @param hDatos
	 * @param archivoDatos
	 * @param roles
	 * @param osFirma
	 * @throws Exception
	 */
	public void firmarXadesBNifHash(
			int iAlias,
			String hashCert,
			AbstractSignatureTokenConnection manager,
			String [] aNifAlias,
			byte[] hDatos,
			String archivoDatos,
			String [] roles,
			OutputStream osFirma) throws Exception {
		try {
			// Both branches close the manager in the finally block below, including on failure.
			if (this.isManifest == false) {
				//verificar almacen
				List<DSSPrivateKeyEntry> listKeys = utilFirma.verificacionesCertAntesFirma(certsConfianza, iAlias, hashCert, manager, aNifAlias, this.comprobarOCSP);
				DSSPrivateKeyEntry privateKey = utilFirma.buscarCertificadoAlmacen(listKeys, iAlias, hashCert);
				CertificateToken cer = privateKey.getCertificate();
				CertificateToken [] cChain = privateKey.getCertificateChain();
				this.paso1GenDocsFirma(hDatos, archivoDatos);
				this.paso2GenXades(roles, cer, cChain);
				this.paso4Firmar(manager, privateKey, osFirma);
			} else {
				DigestDocument dssDocFirmar = new DigestDocument(
						DigestAlgorithm.SHA256,
						Base64.toBase64String(hDatos),
						"file://" + archivoDatos);
				this.firmarXadesBNifHashManifest(iAlias, hashCert, manager, aNifAlias, dssDocFirmar, roles, osFirma);
			}
		} catch (Throwable e) {
			throw new Exception("Error firmando XAdES-BASELINE-B manifest=" + isManifest + ": " + e.getMessage());
		} finally {
			UtilFirma.cerrarManager(manager);
		}
	}
	private void firmarXadesBNifHashManifest(
			int iAlias,
			String hashCert,
			AbstractSignatureTokenConnection manager,
			String[] aNifAlias,
			DigestDocument docFirmar,
			String[] roles,
			OutputStream osFirma) throws Exception {
			//verificar almacen
			List<DSSPrivateKeyEntry> listKeys = utilFirma.verificacionesCertAntesFirma(certsConfianza, iAlias, hashCert, manager, aNifAlias, this.comprobarOCSP);
			DSSPrivateKeyEntry privateKey = utilFirma.buscarCertificadoAlmacen(listKeys, iAlias, hashCert);
			CertificateToken cer = privateKey.getCertificate();
			CertificateToken [] cChain = privateKey.getCertificateChain();
			this.paso1GenDocsFirmaManifest(docFirmar);
			this.paso2GenXadesManifest(roles, cer, cChain);
			
			// The plain manifest signature is built in memory first, and the encapsulated node is
			// added afterwards while writing to osFirma.
			ByteArrayOutputStream baosFirmaPrevia = new ByteArrayOutputStream();
			this.paso4Firmar(manager, privateKey, baosFirmaPrevia);
			ManifestXMLFirma.addNodoEncapsuladoAFirma(new ByteArrayInputStream(baosFirmaPrevia.toByteArray()), osFirma);
	}

	/**
	 * Completar a XAdES-BASELINE-LT una firma leída de archivo
	 * @param isFirma
	 * @param osFirma
	 * @throws Exception
	 */
	public void completarLT(String isFirma, OutputStream osFirma) throws Exception {
		//GUARDAR EN MEMORIA
		ByteArrayOutputStream baos = new ByteArrayOutputStream();						
		FileInputStream fis = new FileInputStream(isFirma);
		try {
			UtilDSS.copiarStreams(fis, baos);
		} finally {
			fis.close();
		}	
		completarLT(baos.toByteArray(), osFirma);
	}
	/**
	 * Completar a XAdES-BASELINE-LT la ultima firma
	 * @param isFirma Firma previa XAdES. Puede ser multiple.
	 * @param osFirma Firma final XAdES.
	 * @throws Exception
	 */
	public void completarLT(byte[] isFirma, OutputStream osFirma) throws Exception {
		//OBTENER DOCUMENTO CON UNICAMENTE LA ULTIMA FIRMA
		ByteArrayOutputStream baosUltimaFirma = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(isFirma);
		// Only the last signature is extended. A document holding just that signature is extended,
		// and the result is spliced back into the original, so earlier signatures stay
		// byte-for-byte as they were.
		CompletadoUtil.obtenerDocumentoConUltimaFirma(bais, baosUltimaFirma);
		//COMPLETAR ULTIMA FIRMA
		ByteArrayOutputStream baosUltimaFirmaCompleta = new ByteArrayOutputStream();
		InMemoryDocument document = new InMemoryDocument(baosUltimaFirma.toByteArray());
		// A fixed name is given to the in-memory document. The byte array carries no file name.
		document.setName("datos.xml");
		completarLT(document, baosUltimaFirmaCompleta);
		
		//SUSTITUIR UNICAMENTE LA ULTIMA FIRMA
		ByteArrayInputStream baisOriginal = new ByteArrayInputStream(isFirma);
		ByteArrayInputStream baisUltimaFirmaCompleta = new ByteArrayInputStream(baosUltimaFirmaCompleta.toByteArray());
		CompletadoUtil.sustituirUltimaFirma(baisUltimaFirmaCompleta, baisOriginal, osFirma);
	}
	//Completa el documento a XAdES-BASELINE-LT
	private void completarLT(DSSDocument document, OutputStream osFirma) throws Exception {
		try {
			XAdESSignatureParameters parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_LT);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);
			
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
			XAdESService xadesService = new XAdESService(commonCertificateVerifier);
			// Extension to LT needs a timestamp source. The source comes from the GlobalFirma
			// passed at construction.
			xadesService.setTspSource(certsConfianza.getTSPSource());
			DSSDocument extendedDocument = xadesService.extendDocument(document, parameters);
			UtilDSS.copiarStreams(extendedDocument.openStream(), osFirma);
		} catch (Throwable e) {
			throw new Exception("Error completando a XAdES-BASELINE-LT: " + e.getMessage());
		}
	}

	/**
	 * Firmar XAdES-BASELINE-LT de un hash: se firma XAdES-BASELINE-B y se completa a LT.
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param hDatos
	 * @param archivoDatos
	 * @param roles
	 * @param osFirma
	 * @throws Exception
	 */
	public void firmarXadesLTNifHash(
			int iAlias,
			String hashCert,			
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			byte[] hDatos,
			String archivoDatos,
			String [] roles,
			OutputStream osFirma) throws Exception {
		// Phase 1 writes the B signature to memory, and phase 2 extends it to LT. The phase number
		// in the message shows which one failed.
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			firmarXadesBNifHash(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, hDatos, archivoDatos, roles, baos);
		} catch (Exception e) {
			throw new Exception("Error firma XAdES-BASELINE-LT fase 1: " + e.getMessage());
		}
		try {
			completarLT(baos.toByteArray(), osFirma);
		} catch (Exception e) {
			throw new Exception("Error firma XAdES-BASELINE-LT fase 2: " + e.getMessage());
		}
	}

	/**
	 * Firmar XAdES-BASELINE-LT a partir de un archivo
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param isDatos
	 * @param roles
	 * @param osFirma
	 * @throws Exception
	 */
	public void firmarXadesLTNif(
			int iAlias,
			String hashCert,			
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			String isDatos,
			String [] roles,
			OutputStream osFirma) throws Exception {
		byte[] hash = utilFirma.getHash(isDatos, UtilFirma.obHashDefecto());
		// Only the file name, without directories, goes into the signature.
		String archivoDatos = UtilFirma.getRutaSoloNombre(isDatos);
		this.firmarXadesLTNifHash(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, hash, archivoDatos, roles, osFirma);
	}

	/**
	 * Firmar XAdES-BASELINE-B a partir de un archivo
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param isDatos Datos a firmar
	 * @param roles
	 * @param osFirma OutputStream para vincular el archivo final de la firma.
	 * @throws Exception
	 */
	public void firmarXadesBNif(
			int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			String isDatos,
			String [] roles,
			OutputStream osFirma) throws Exception {
		byte[] hash = utilFirma.getHash(isDatos, UtilFirma.obHashDefecto());
		String archivoDatos = UtilFirma.getRutaSoloNombre(isDatos);
		firmarXadesBNifHash(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, hash, archivoDatos, roles, osFirma);
	}

	/**
	 * Multifirma a partir de otra firma XAdES-BASELINE-B
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma InputStream de la firma previa
	 * @throws Exception
	 */
	public void multiFirmarXadesBNif(
			int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			String [] roles,
			OutputStream osFirma,
			InputStream isFirma) throws Exception {
		AbstractSignatureTokenConnection manager = utilFirma.obManager(tipoAlmacen, claveAlmacen);
		multiFirmarXadesBNif(iAlias, hashCert, manager, aNifAlias, roles, osFirma, isFirma);
	}

	/**
	 * Multifirma a partir de otra firma XAdES-BASELINE-B
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma InputStream de la firma previa
	 * @throws Exception
	 */
	public void multiFirmarXadesBNif(
			int iAlias,
			String hashCert,
			AbstractSignatureTokenConnection manager,
			String[] aNifAlias,
			String[] roles,
			OutputStream osFirma,
			InputStream isFirma) throws Exception {
		//leer original del isFirma
		ByteArrayOutputStream baosFirmaPrevia = new ByteArrayOutputStream();
		// The previous signature is read fully, because it is parsed twice: once by MultifirmaUtil
		// and once by the chosen signing routine.
		UtilDSS.copiarStreams(isFirma, baosFirmaPrevia);
		ByteArrayInputStream baisFirma = new ByteArrayInputStream(baosFirmaPrevia.toByteArray());
		//tipo de la firma previa
		MultifirmaUtil multifirma = new MultifirmaUtil(baisFirma);
		// MultifirmaUtil consumed the first stream, so a fresh one is made over the same bytes.
		baisFirma = new ByteArrayInputStream(baosFirmaPrevia.toByteArray());
		if (multifirma.tipoFirmaPrevia == MultifirmaUtil.TipoFirmaPrevia.VALIDE_CONTENT) {
			this.multiFirmarXadesBNifValide(iAlias, hashCert, manager, aNifAlias, roles, osFirma, baisFirma);
		} else if (multifirma.tipoFirmaPrevia == MultifirmaUtil.TipoFirmaPrevia.VALIDE_MANIFEST) {
			DigestDocument docFirmar = multifirma.getManifestDocumentHash();
			this.multiFirmarXadesBNifManifest(iAlias, hashCert, manager, aNifAlias, roles, osFirma, baisFirma, docFirmar);
		} else {
			// On an unrecognized type the manager is still closed. The same message is thrown
			// whether or not closing fails.
			try {
				UtilFirma.cerrarManager(manager);
			} catch (Throwable e) {
				throw new Exception("Firma previa a multifirmar no reconocida.");
			}
			throw new Exception("Firma previa a multifirmar no reconocida.");
		}
	}

	/**
	 * Multifirma con manifest a partir de otra firma XAdES-BASELINE-B
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma InputStream de la firma previa
	 * @param docFirmar
	 * @throws Exception
	 */
	public void multiFirmarXadesBNifManifest(
			int iAlias,
			String hashCert,
			AbstractSignatureTokenConnection manager,
			String [] aNifAlias,			
			String [] roles,
			OutputStream osFirma,
			InputStream isFirma,
			DigestDocument docFirmar) throws Exception {
		try {
			ByteArrayOutputStream baosFirmaManifestSimple = new ByteArrayOutputStream();
			// The new manifest signature is built alone and then merged with the previous
			// signature into osFirma.
			this.firmarXadesBNifHashManifest(iAlias, hashCert, manager, aNifAlias, docFirmar, roles, baosFirmaManifestSimple);
			ManifestXMLFirma.addNodoFirmaMultifirmaPrevia(new ByteArrayInputStream(baosFirmaManifestSimple.toByteArray()), isFirma, osFirma);
		} catch (Throwable e) {
			throw new Exception("Error multifirmando XAdES-BASELINE-B manifest: " + e.getMessage());
		} finally {
			UtilFirma.cerrarManager(manager);
		}
	}

	/**
	 * Multifirma a partir de otra firma XAdES-BASELINE-B sobre documento XMLValide
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma InputStream de la firma previa
	 * @throws Exception
	 */
	public void multiFirmarXadesBNifValide(
			int iAlias,
			String hashCert,
			AbstractSignatureTokenConnection manager,
			String [] aNifAlias,			
			String [] roles,
			OutputStream osFirma,
			InputStream isFirma) throws Exception {
		try {
			//verificacion almacen
			List<DSSPrivateKeyEntry> listKeys = utilFirma.verificacionesCertAntesFirma(certsConfianza, iAlias, hashCert, manager, aNifAlias, this.comprobarOCSP);
			
			// The whole previous signed document becomes the enveloped target of the new
			// signature.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			UtilDSS.copiarStreams(isFirma, baos);
			// Local variables hide the instance fields of the same names, so this path leaves the
			// shared signing state untouched.
			InMemoryDocument toSignDocument = new InMemoryDocument(baos.toByteArray());
			XMLDocumentValide xDoc = new XMLDocumentValide();
			// Parsing the previous document gives the id of its content node, so the new signature
			// references the same node as the earlier ones.
			xDoc.parseXMLValide(toSignDocument.getBytes());
	        toSignDocument.setMimeType(MimeType.fromMimeTypeString("hash/sha256"));

			DSSPrivateKeyEntry privateKey = utilFirma.buscarCertificadoAlmacen(listKeys, iAlias, hashCert);
			
			// Preparamos los parameters
			XAdESSignatureParameters parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
	        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);

			parameters.setSigningCertificate(privateKey.getCertificate());
			// Unlike paso2GenXades, the chain is set with no null check.
			parameters.setCertificateChain(privateKey.getCertificateChain());
			parameters.setEn319132(false);

			DSSReference ref = this.crearReferenciaNodoXAdES(parameters, toSignDocument, xDoc);
			List<DSSReference> refs = new ArrayList<DSSReference>();
	        refs.add(ref);
	        parameters.setReferences(refs);
			BLevelParameters bLevelParameters = parameters.bLevel();
			bLevelParameters.setClaimedSignerRoles(Arrays.asList(roles));
			//Añadir la poliza
			Policy poly = UtilDSS.getPoliticaDSSXades(certsConfianza.getIdPoliticaEPES());
			if (poly != null) {
				bLevelParameters.setSignaturePolicy(poly);
			}
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
			// Creamos el service
			XAdESService xadesService = new XAdESService(commonCertificateVerifier);
			
			// Obtenemos los datos a firmar
			ToBeSigned dataToSign = xadesService.getDataToSign(toSignDocument, parameters);
			
			// Create the signature value
			DigestAlgorithm digestAlgorithm = parameters.getDigestAlgorithm();
			SignatureValue signatureValue = manager.sign(dataToSign, digestAlgorithm, privateKey);

			// Sign the document
			DSSDocument signedDocument = xadesService.signDocument(
					toSignDocument, parameters, signatureValue);
			
			// The output is the previous document with the new signature added to it.
			UtilDSS.copiarStreams(signedDocument.openStream(), osFirma);
		} catch (Throwable e) {
			throw new Exception("Error multifirmando XAdES-BASELINE-B: " + e.getMessage());
		} finally {
			UtilFirma.cerrarManager(manager);
		}
	}

	/**
	 * Multifirmar a partir de una firma previa y completar a XAdES-BASELINE-LT
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma InputStream de la firma previa
	 * @throws Exception
	 */
	public void multiFirmarXadesLTNif(
			int iAlias,
			String hashCert,			
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			String [] roles,
			OutputStream osFirma,
			InputStream isFirma) throws Exception {
		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			// As with single signing, phase 1 is the B multisignature in memory and phase 2
			// extends only its last signature to LT.
			multiFirmarXadesBNif(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, roles, baos, isFirma);
		} catch (Exception e) {
			throw new Exception("Error multifirma XAdES-BASELINE-LT fase 1: " + e.getMessage());
		}
		try {
			completarLT(baos.toByteArray(), osFirma);
		} catch (Exception e) {
			throw new Exception("Error multifirma XAdES-BASELINE-LT fase 2: " + e.getMessage());
		}
	}

	/**
	 * Firma a partir del hash recibido, o multifirma si se recibe una firma previa
	 * @param bHash
	 * @param nombreArchivoDatos
	 * @param roles
	 * @param firma
	 * @param aliasApplet
	 * @param hashCert
	 * @param almacenApplet
	 * @param claveAlmacenApplet
	 * @return
	 * @throws Exception
	 */
	public byte[] firmarHashLT(byte[] bHash, String nombreArchivoDatos, String[] roles, byte[] firma, int aliasApplet, String hashCert, String almacenApplet, char[] claveAlmacenApplet) throws Exception {
		try {
			boolean multifirma = false;
			ByteArrayInputStream bais = null;
			// A null previous signature means single signing over bHash. Otherwise bHash and
			// nombreArchivoDatos are ignored, and the previous signature is signed again.
			if (firma != null) {
				multifirma = true;
				bais = new ByteArrayInputStream(firma);
			}
			ByteArrayOutputStream baos =  new ByteArrayOutputStream();
			if (multifirma) {
				// A null NIF list is passed on to the certificate checks.
				this.multiFirmarXadesLTNif(aliasApplet, hashCert, almacenApplet, claveAlmacenApplet, null, roles, baos, bais);
			} else {
				this.firmarXadesLTNifHash(aliasApplet, hashCert, almacenApplet, claveAlmacenApplet, null, 
						bHash, nombreArchivoDatos,
						roles, baos);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			throw new Exception("Error firmando/multifirmando XAdES-BASELINE-LT: " + e.getMessage());
		}
	}

	/**
	 * Completar firmas XAdES-BASELINE-T
	 * @param isFirma
	 * @param osFirma
	 * @throws Exception
	 */
	public void completarT(String isFirma, OutputStream osFirma) throws Exception {
		//GUARDAR EN MEMORIA
		ByteArrayOutputStream baos = new ByteArrayOutputStream();						
		FileInputStream fis = new FileInputStream(isFirma);
		try {
			UtilDSS.copiarStreams(fis, baos);
		} finally {
			fis.close();
		}
		completarT(baos.toByteArray(), osFirma);
	}
	/**
	 * Completar a XAdES-BASELINE-T la ultima firma
	 * @param isFirma Firma previa XAdES. Puede ser multiple.
	 * @param osFirma Firma final XAdES.
	 * @throws Exception
	 */
	public void completarT(byte[] isFirma, OutputStream osFirma) throws Exception {
		ByteArrayOutputStream baosUltimaFirma = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(isFirma);
		// As in completarLT, only the last signature is extracted, extended and put back in place.
		CompletadoUtil.obtenerDocumentoConUltimaFirma(bais, baosUltimaFirma);
		//COMPLETAR ULTIMA FIRMA
		ByteArrayOutputStream baosUltimaFirmaCompleta = new ByteArrayOutputStream();
		InMemoryDocument document = new InMemoryDocument(baosUltimaFirma.toByteArray());
		document.setName("datos.xml");
		completarT(document, baosUltimaFirmaCompleta);
		
		//SUSTITUIR UNICAMENTE LA ULTIMA FIRMA
		ByteArrayInputStream baisOriginal = new ByteArrayInputStream(isFirma);
		ByteArrayInputStream baisUltimaFirmaCompleta = new ByteArrayInputStream(baosUltimaFirmaCompleta.toByteArray());
		CompletadoUtil.sustituirUltimaFirma(baisUltimaFirmaCompleta, baisOriginal, osFirma);
	}
	//Completa la ultima firma
	private void completarT(DSSDocument document, OutputStream osFirma) throws Exception {
		try {
			XAdESSignatureParameters parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
			XAdESService xadesService = new XAdESService(commonCertificateVerifier);
			xadesService.setTspSource(certsConfianza.getTSPSource());
			DSSDocument extendedDocument = xadesService.extendDocument(document, parameters);
			UtilDSS.copiarStreams(extendedDocument.openStream(), osFirma);
		} catch (Throwable e) {
			throw new Exception("Error completando a XAdES-BASELINE-T: " + e.getMessage());
		}
	}
	/**
	 * Multifirma un XADES T
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param roles
	 * @param osFirma
	 * @param isFirma
	 * @throws Exception
	 */
	public void multiFirmarXadesTNif(
			int iAlias,
			String hashCert,
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			String [] roles,
			OutputStream osFirma,
			InputStream isFirma) throws Exception {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			multiFirmarXadesBNif(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, roles, baos, isFirma);
		} catch (Exception e) {
			throw new Exception("Error multifirma XAdES-BASELINE-T fase 1: " + e.getMessage());
		}
		try {
			completarT(baos.toByteArray(), osFirma);
		} catch (Exception e) {
			throw new Exception("Error multifirma XAdES-BASELINE-T fase 2: " + e.getMessage());
		}
	}
	/**
	 * Firma XAdES T según el hash
	 * @param iAlias
	 * @param hashCert
	 * @param tipoAlmacen
	 * @param claveAlmacen
	 * @param aNifAlias
	 * @param hDatos
	 * @param archivoDatos
	 * @param roles
	 * @param osFirma
	 * @throws Exception
	 */
	public void firmarXadesTNifHash(
			int iAlias,
			String hashCert,			
			String tipoAlmacen,
			char[] claveAlmacen,
			String [] aNifAlias,			
			byte[] hDatos,
			String archivoDatos,
			String [] roles,
			OutputStream osFirma) throws Exception {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			firmarXadesBNifHash(iAlias, hashCert, tipoAlmacen, claveAlmacen, aNifAlias, hDatos, archivoDatos, roles, baos);
		} catch (Exception e) {
			throw new Exception("Error XAdES-BASELINE-T fase 1: " + e.getMessage());
		}
		try {
			completarT(baos.toByteArray(), osFirma);
		} catch (Exception e) {
			throw new Exception("Error XAdES-BASELINE-T fase 2: " + e.getMessage());
		}
	}
	/**
	 * Firma a partir del hash recibido, o multifirma si se recibe una firma previa
	 * @param bHash
	 * @param nombreArchivoDatos
	 * @param roles
	 * @param firma
	 * @param iAliasApplet
	 * @param almacenApplet
	 * @param hashCert
	 * @param claveAlmacenApplet
	 * @return
	 * @throws Exception
	 */
	public byte[] firmarHashT(byte[] bHash, String nombreArchivoDatos, String[] roles, byte[] firma, int iAliasApplet, String almacenApplet, String hashCert, char[] claveAlmacenApplet) throws Exception {
		try {
			boolean multifirma = false;
			ByteArrayInputStream bais = null;
			if (firma != null) {
				multifirma = true;
				bais = new ByteArrayInputStream(firma);
			}
			ByteArrayOutputStream baos =  new ByteArrayOutputStream();
			if (multifirma) {
				this.multiFirmarXadesTNif(iAliasApplet, hashCert, almacenApplet, claveAlmacenApplet, null, roles, baos, bais);
			} else {
				this.firmarXadesTNifHash(iAliasApplet, hashCert, almacenApplet, claveAlmacenApplet, null,
						bHash, nombreArchivoDatos,
						roles, baos);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			throw new Exception("Error firmando/multifirmando XAdES-BASELINE-T: " + e.getMessage());
		}
	}

	/**
	 * COMPLETADOLTA
	 * @param isFirma
	 * @param osFirma
	 * @throws Exception
	 */
	public void completarLTA(String isFirma, OutputStream osFirma) throws Exception {
		completarLTA(UtilDSS.cargarArchivo(isFirma), osFirma);
	}
	/**
	 * COMPLETADOLTA
	 * @param isFirma
	 * @param osFirma
	 * @throws Exception
	 */
	public void completarLTA(byte[] isFirma, OutputStream osFirma) throws Exception {
		// As in completarLT, only the last signature is extracted, extended and put back in place.
		ByteArrayOutputStream baosUltimaFirma = new ByteArrayOutputStream();
		CompletadoUtil.obtenerDocumentoConUltimaFirma(new ByteArrayInputStream(isFirma), baosUltimaFirma);
		InMemoryDocument document = new InMemoryDocument(baosUltimaFirma.toByteArray());
		document.setName("datos.xml");
		ByteArrayOutputStream baosUltimaFirmaCompleta = new ByteArrayOutputStream();
		this.completarLTA(document, baosUltimaFirmaCompleta);
		CompletadoUtil.sustituirUltimaFirma(new ByteArrayInputStream(baosUltimaFirmaCompleta.toByteArray()), new ByteArrayInputStream(isFirma), osFirma);
	}
	/**
	 * Completa a XAdES-BASELINE-LTA el documento con la última firma.
	 */
	private void completarLTA(DSSDocument document, OutputStream osFirma) throws Exception {
		try {
			XAdESSignatureParameters parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_LTA);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
			XAdESService xadesService = new XAdESService(commonCertificateVerifier);
			xadesService.setTspSource(certsConfianza.getTSPSource());
			DSSDocument extendedDocument = xadesService.extendDocument(document, parameters);
			UtilDSS.copiarStreams(extendedDocument.openStream(), osFirma);
		} catch (Throwable e) {
			throw new Exception("Error completando a XAdES-BASELINE-LTA: " + e.getMessage());
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//FUNCIONES de firma con manager de usuario
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Firma B: multifirma si se recibe una firma previa, firma simple en otro caso.
	 * @param bHash hash a firmar.
	 * @param nombreArchivoDatos
	 * @param roles
	 * @param firma firma previa, si la hay, para saber si se trata de multifirma o no.
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @return firma generada o multifirmada.
	 * @throws Exception
	 */
	public byte[] firmarHashB(byte[] bHash, String nombreArchivoDatos, String[] roles, byte[] firma, int iAlias, String hashCert, AbstractSignatureTokenConnection manager) throws Exception {
		try {
			boolean multifirma = false;
			ByteArrayInputStream bais = null;
			if (firma != null) {
				multifirma = true;
				bais = new ByteArrayInputStream(firma);
			}
			ByteArrayOutputStream baos =  new ByteArrayOutputStream();
			// The signing routines close the manager in their finally blocks, so it cannot be
			// reused after this call.
			if (multifirma) {
				this.multiFirmarXadesBNif(iAlias, hashCert, manager, null, roles, baos, bais);
			} else {
				this.firmarXadesBNifHash(iAlias, hashCert, manager, null, 
						bHash, nombreArchivoDatos,
						roles, baos);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			throw new Exception("Error firmando/multifirmando XAdES-BASELINE-B: " + e.getMessage());
		}
	}
	/**
	 * Firma o multifirma B con un manager de usuario AbstractSignatureTokenConnection y completa a LT.
	 * @param bHash
	 * @param nombreArchivoDatos
	 * @param roles
	 * @param firma
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @return
	 * @throws Exception
	 */
	public byte[] firmarHashLT(
			byte[] bHash, String nombreArchivoDatos, String[] roles,
			byte[] firma, int iAlias, String hashCert, AbstractSignatureTokenConnection manager) throws Exception {
		try {
			byte[] firmaB;
			try {
				// The B signature or multisignature is built first. Only its last signature is
				// then extended to LT.
				firmaB = this.firmarHashB(bHash, nombreArchivoDatos, roles, firma, iAlias, hashCert, manager);
			} catch (Exception e) {
				throw new Exception("Error firma/multifirma XAdES-BASELINE-LT fase 1: " + e.getMessage());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				completarLT(firmaB, baos);
			} catch (Exception e) {
				throw new Exception("Error firma/multifirma XAdES-BASELINE-LT fase 2: " + e.getMessage());
			}
			return baos.toByteArray();
		} catch (Exception e) {
			throw new Exception("Error firmando/multifirmando: " + e.getMessage());
		}
	}

	/**
	 * Firma o multifirma B con un manager de usuario AbstractSignatureTokenConnection y completa a T.
	 * @param bHash
	 * @param nombreArchivoDatos
	 * @param roles
	 * @param firma
	 * @param iAlias
	 * @param hashCert
	 * @param manager
	 * @return
	 * @throws Exception
	 */
	public byte[] firmarHashT(
			byte[] bHash, String nombreArchivoDatos, String[] roles,
			byte[] firma, int iAlias, String hashCert, AbstractSignatureTokenConnection manager) throws Exception {
		try {
			byte[] firmaB;
			try {
				// The same as the LT variant, but the extension target is T.
				firmaB = this.firmarHashB(bHash, nombreArchivoDatos, roles, firma, iAlias, hashCert, manager);
			} catch (Exception e) {
				throw new Exception("Error firma/multifirma XAdES-BASELINE-T fase 1: " + e.getMessage());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				completarT(firmaB, baos);
			} catch (Exception e) {
				throw new Exception("Error firma/multifirma XAdES-BASELINE-T fase 2: " + e.getMessage());
			}
			return baos.toByteArray();
		} catch (Exception e) {
			throw new Exception("Error firmando/multifirmando: " + e.getMessage());
		}
	}
}
