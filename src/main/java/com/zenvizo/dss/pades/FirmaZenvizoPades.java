package com.zenvizo.dss.pades;

import com.zenvizo.dss.pades.util.PadesAspectoFirma;
import com.zenvizo.dss.util.UtilDSS;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;
import com.zenvizo.dss.xades.FirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.IFirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.ResultadoValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;

import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.alert.StatusAlert;
import eu.europa.esig.dss.enumerations.CertificationPermission;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.DSSJavaFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pades.validation.PDFDocumentValidator;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxObjectFactory2;
import eu.europa.esig.dss.spi.DSSASN1Utils;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.event.Level;

/**
 * Clase que encapsula las firmas y verificaciones PAdES
 * 
 */
public class FirmaZenvizoPades implements IFirmaZenvizoVerificaComun {
	/**
	 * Not referenced anywhere in this class.
	 */
	private final static String png5x5transparente = "iVBORw0KGgoAAAANSUhEUgAAAAUAAAAFCAYAAACNbyblAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAADElEQVQI12NgoBMAAABpAAHAHfL4AAAAAElFTkSuQmCC";

	private Inter inter = null;
	private String iIdioma = null;
	private String iPais = null;

	private GlobalFirma certsConfianza = null;
	private UtilFirma utilFirma = null;
	private FirmaZenvizoVerificaComun verificaComun = null;
	private boolean comprobarOCSP = false;

	// Parametros adicionales para:
	// -crear aspecto de firma visual PDF
	// -abrir el PDF si está encriptado
	private String clavePDF = null;
	/**
	 * Besides turning on the visible box, this flag tells borrarPdfPreprocesado whether
	 * pdfPreprocesado is a temporary copy (deletable) or the caller's own input file (never
	 * deleted).
	 */
	private boolean isAspectoFirma = false;
	// fImage, fImage2, posición y paginas desde [1..n] (cero no válido)
	private byte[] fImage = null;
	private byte[] fImage2 = null;
	private boolean fusionaImagenDatos = false;
	/**
	 * Box coordinates are in points on the unrotated page. reposicionaFirmaSiSolapa may move them,
	 * and the moved values stay in place for later signatures made with this object.
	 */
	private float llX = 0; // posición llx, lly, urx, ury
	private float llY = 0;
	private float urX = 200;
	private float urY = 100;
	/**
	 * One-based. preprocesarPDF subtracts 1 before calling PDFBox, so 0 or a value past the last
	 * page fails there with "Página del PDF no encontrada".
	 */
	private int fPage = 1; // número página desde [1..n]
	/**
	 * Not set by any setter. obBBRotadoPagina and getPageRotatedSize write it as a side effect,
	 * and setAspectoFirma2 then reads it to rotate the image.
	 */
	private int fPageRotacion = 0; // rotación de la página en el PDF
	private int tipoAspecto = 1; // tipo_1_default: tipoAspecto = 2: copia_imprimible legal
	private String[] infoFirma = null; // información a incluir como campo de texto (sólo tipo 2)
	private CertificationPermission nivelCertificacionFirma = null;

	// Variables usadas para los pasos de firma
	// ----------------------------------------
	private File pdfPreprocesado = null;
	/**
	 * These fields carry one signature between steps, so a single instance can only have one
	 * signature in progress at a time.
	 */
	private FileDocument toSignDocument = null;
	private PAdESSignatureParameters parameters = null;
	private PAdESService padesService = null;
	private ToBeSigned dataToSign = null;
	private boolean firmaPAdES_SelloCMS = false; // para forzar firma PAdES-T

	/**
	 * Crea un objeto firma con idioma "es", país "ES" y las confianzas indicadas para PAdES
	 * 
	 * @param certsConf         Configuración del objeto global para manejar
	 *                          confianzas y CRLs
	 * @param comprobarOCSP     TRUE para comprobar validez por OCSP
	 * @param firmaPAdES_SelloCMS TRUE para firmar PAdES-T en vez de PAdES-B
	 */
	public FirmaZenvizoPades(GlobalFirma certsConf, boolean comprobarOCSP, boolean firmaPAdES_SelloCMS) {
		// Defaults to Spanish messages; otherwise the same as the five-argument constructor.
		init("es", "ES", certsConf, comprobarOCSP, firmaPAdES_SelloCMS);
	}

	/**
	 * Crea un objeto firma con el idioma, país y confianzas indicadas para PAdES
	 * 
	 * @param idioma            Idioma de esta clase
	 * @param pais              Pais de esta clase
	 * @param certsConf         Configuración del objeto global para manejar
	 *                          confianzas y CRLs
	 * @param comprobarOCSP     TRUE para comprobar validez por OCSP
	 * @param firmaPAdES_SelloCMS TRUE para firmar PAdES-T en vez de PAdES-B
	 */
	public FirmaZenvizoPades(String idioma, String pais, GlobalFirma certsConf, boolean comprobarOCSP,
			boolean firmaPAdES_SelloCMS) {
		init(idioma, pais, certsConf, comprobarOCSP, firmaPAdES_SelloCMS);
	}

	/**
	 * Inicialización interna con el idioma y país para los mensajes de error
	 * 
	 * @param idioma            => Idioma de esta clase
	 * @param pais              => Pais de esta clase
	 * @param firmaPAdES_SelloCMS => TRUE firma PAdES-T en vez de PAdES-B
	 */
	private void init(String idioma, String pais, GlobalFirma certsConf, boolean comprobarOCSP,
			boolean firmaPAdES_SelloCMS) {
		iIdioma = idioma;
		iPais = pais;
		inter = new Inter(idioma, pais);
		utilFirma = new UtilFirma(idioma, pais);
		certsConfianza = certsConf;

		verificaComun = new FirmaZenvizoVerificaComun(this);
		this.comprobarOCSP = comprobarOCSP;
		// Reset so a new object never inherits a certification level; set it again with
		// setNivelCertificacion.
		nivelCertificacionFirma = null;
		this.firmaPAdES_SelloCMS = firmaPAdES_SelloCMS;
	}

	/**
	 * Añade los certificados indicados como confianzas (CAs) del objeto global
	 * de configuración.
	 * 
	 * @param certs Lista de certificados de confianza válidos (CAs) para las firmas
	 * @throws Exception
	 */
	public void incluirConfianzasCAs(List<X509Certificate> certs) throws Exception {
		certsConfianza.cargaCertConfianzaRecurso(certs);
	}

	/**
	 * Se establece el nivel de certificación para las próximas firmas. Con null
	 * no se indica ningún nivel de certificación.
	 * 
	 * @param nCert Nivel de certificación
	 */
	public void setNivelCertificacion(CertificationPermission nCert) {
		// Takes effect at the next paso1GenPades, and only when non-null.
		nivelCertificacionFirma = nCert;
	}

	/**
	 * Quita el aspecto visual para la firma; se volverá al aspecto natural del
	 * lector por default
	 */
	public void quitarAspectoFirma() {
		isAspectoFirma = false;
	}

	/**
	 * Establece el aspecto de tipo 1 de la firma sobre el PDF, en el rectángulo
	 * entre x ([llX, urX]), y ([llY, urY]) ([0..200, 0..100] default). El texto de
	 * firma se genera al firmar.
	 * 
	 * @param f_im1       Imagen PNG1 [bytes] a mostrar con el texto de firma
	 * @param f_fusionaImagenDatos Si se fusiona o no la imagen firma con el texto de firma
	 * @param f_im2       Imagen PNG2 [bytes] nula si no se quiere mostrar
	 * @param llx         Coordenada pdf izquierda para el aspecto visual de la
	 *                    firma
	 * @param lly         Coordenada pdf inferior para el aspecto visual de la firma
	 * @param urx         Coordenada pdf derecha para el aspecto visual de la firma
	 * @param ury         Coordenada pdf superior para el aspecto visual de la firma
	 * @param pag         Número de página desde [1..n] donde irá el aspecto visual
	 */
	public void setAspectoFirmaImagenTipo1(byte[] f_im1, boolean f_fusionaImagenDatos, byte[] f_im2, float llx, float lly,
			float urx, float ury, int pag) {
		// These settings stay in force for every later signature until quitarAspectoFirma or
		// another setter changes them.
		isAspectoFirma = true;
		fImage = f_im1;
		fusionaImagenDatos = f_fusionaImagenDatos;
		fImage2 = f_im2;
		llX = llx;
		llY = lly;
		urX = urx;
		urY = ury;
		fPage = pag;
		// parámetros fijos para tipo_1 a null
		tipoAspecto = 1;
		// Type 1 builds its text at signing time, so any text from a previous type 2 call is
		// dropped.
		infoFirma = null;
	}

	/**
	 * Establece el aspecto de tipo 2 (copia imprimible legal) de la firma sobre
	 * el PDF: firma e información de firma van en una sola imagen.
	 * 
	 * @param infoFir     Información a incluir en el campo de texto
	 * @param f_im1       Imagen [bytes] formato PNG a mostrar con el texto de firma
	 * @param f_fusionaImagenDatos Si se fusiona o no la imagen firma con el texto de firma
	 * @param llx         Coordenada pdf izquierda para el aspecto visual de la
	 *                    firma
	 * @param lly         Coordenada pdf inferior para el aspecto visual de la firma
	 * @param urx         Coordenada pdf derecha para el aspecto visual de la firma
	 * @param ury         Coordenada pdf superior para el aspecto visual de la firma
	 * @param pag         Número de página desde [1..n] donde irá el aspecto visual
	 */
	public void setAspectoFirmaImagenTipo2(String[] infoFir, byte[] f_im1, boolean f_fusionaImagenDatos, float llx, float lly,
			float urx, float ury, int pag) {
		isAspectoFirma = true;
		fImage = f_im1;
		fusionaImagenDatos = f_fusionaImagenDatos;
		// Type 2 uses only the first image; clear any second image left over from a type 1 call.
		fImage2 = null;
		llX = llx;
		llY = lly;
		urX = urx;
		urY = ury;
		fPage = pag;
		tipoAspecto = 2;
		infoFirma = infoFir;
	}

	/**
	 * Establece la clave del PDF si está encriptado. Por default no.
	 * 
	 * @param clPDF clave del PDF
	 */
	public void setClavePDF(String clPDF) {
		clavePDF = clPDF;
	}

	/**
	 * Devuelve el objeto internacionalización para ver el idioma y país de este
	 * objeto
	 * 
	 * @return objeto internacionalización
	 */
	@Override
	public Inter getInter() {
		return inter;
	}

	/**
	 * Devuelve el objeto para ver o cambiar las confianzas de certificados y CRLs
	 * 
	 * @return GlobalFirma
	 */
	@Override
	public GlobalFirma getGlobalFirma() {
		return certsConfianza;
	}

	/**
	 * Firma con nivel PAdES-B el PDF indicado a partir de un almacén PKCS12 y
	 * su clave.
	 * 
	 * @param rutaPkcs12 Ruta y archivo del almacen PKCS12
	 * @param clavePkcs12 Password (PKCS12) para abrir file datos y obtener
	 *                    clave privada
	 * @param aNifAlias   Lista de NIFs o Nombres usuarios del firmante
	 * @param roles       Todos los nombres de rol del firmante.
	 * @param fis         Ruta completa ficheroEntrada.pdf que se desea firmar
	 * @param osFirma     OutputStream de salida del PDF firmado
	 * @param motivo      Motivo de esta firma (no se incluye si hay POLÍTICA DE FIRMA)
	 * @throws Exception Imposible firmar
	 */
	public void firmarPadesBNifPkcs12(String rutaPkcs12, char[] clavePkcs12, String[] aNifAlias, String roles[],
			String fis, OutputStream osFirma, String motivo) throws Exception {
		// Se obtiene el alias de firma del almacén
		// -------------------------------------------------------------
		int iAlias = utilFirma.obAliasFirmaPkcs12(rutaPkcs12, clavePkcs12);
		// obManager receives the store as "type,path", comma separated.
		String sAlmacen = "Pkcs12," + rutaPkcs12;
		// An empty hash means no certificate hash is given, so the key is chosen by iAlias alone.
		String hashCert = "";

		firmarPadesBNif(iAlias, hashCert, sAlmacen, clavePkcs12, aNifAlias, roles, fis, osFirma, motivo);
	}

	/**
	 * Firma con nivel PAdES-B el PDF indicado a partir del iAlias y tipo de
	 * almacén. Si firmaPAdES_SelloCMS==true => firma con nivel PAdES-T
	 * 
	 * @param iAlias           Índice del alias en el almacén
	 * @param hashCert         Hash del certificado. Si no se indica = "";
	 * @param tipoAlmacen      Tipo de almacén, p.ej. Pkcs12,rutaPkcs12
	 * @param claveAlmacen     Clave del almacen
	 * @param aNifAlias        nifs del certificado del firmante
	 * @param roles            Todos los nombres de rol del firmante.
	 * @param fis              Ruta completa ficheroEntrada.pdf que se desea firmar
	 * @param osFirma          OutputStream de salida del PDF firmado
	 * @param motivo			Motivo de esta firma (no se incluye si hay POLÍTICA DE FIRMA)
	 * @throws Exception Imposible firmar
	 */
	public void firmarPadesBNif(int iAlias, String hashCert, String tipoAlmacen, char[] claveAlmacen, String[] aNifAlias,
			String roles[], String fis, OutputStream osFirma, String motivo) throws Exception {
		// Se obtiene el token y el manager de certificados
		// ------------------------------------------------
		AbstractSignatureTokenConnection manager = utilFirma.obManager(tipoAlmacen, claveAlmacen);
		firmarPadesBNif(iAlias, hashCert, manager, aNifAlias, roles, fis, osFirma, motivo);
	}

	/**
	 * Genera el nombre del campo firma
	 * 
	 * @param certFirma
	 * @return nombre del campo de firma
	 */
	private String obtenerNombreCampoFirma(CertificateToken certFirma) {
		// nombre del campo firma + timestamp para evitar coincidencias de nombres de
		// campo. El nombre parcial de un campo no admite puntos (p. ej. "S.L.").
		String nom1 = DSSASN1Utils.getHumanReadableName(certFirma).replace('.', '_');
		// The millisecond suffix makes fields from repeated signatures by the same signer have
		// different names, because DSS locates the field by this exact name.
		String nom2 = "_" + System.currentTimeMillis(); // timestamp
		return nom1 + nom2;

	}

	/**
	 * Bounding box en posición REAL de firma (cuida rotaciones) en la página
	 * 
	 * @param page Pagina del PDF
	 * @param llX  Coordenada llx en formato pdf de la página (con orientacion 0)
	 * @param llY  Coordenada lly en formato pdf de la página (con orientacion 0)
	 * @param urX  Coordenada urx en formato pdf de la página (con orientacion 0)
	 * @param urY  Coordenada ury en formato pdf de la página (con orientacion 0)
	 * @return BoundingBox del recuadro firma en la página PDF según la
	 *         orientación que tenga la página
	 * @throws Exception Orientación no válida.
	 */
	public BoundingBox obBBRotadoPagina(PDPage page, float llX, float llY, float urX, float urY) throws Exception {
		// At rotation 0 the input box is returned unchanged.
		BoundingBox bbRect = new BoundingBox(llX, llY, urX, urY);
		// Medidas de la página y del recuadro de firma (pág sin inclinar)
		float ancho_pag = page.getBBox().getWidth();
		float alto_pag = page.getBBox().getHeight();
		float ancho_fir = urX - llX;
		float alto_fir = urY - llY;
		float llx, lly, urx, ury;
		// Side effect: the rotation is saved for setAspectoFirma2. This happens every time,
		// including when the method is only used for collision checks.
		fPageRotacion = page.getRotation();
		switch (fPageRotacion) {
		case 0:
			break;

		case 90:
			// Example: 595x842 page, box (0,0,200,100) → (495,0,595,200). Width and height swap
			// and the box sits against the right edge.
			llx = ancho_pag - llY - alto_fir;
			lly = llX;
			urx = ancho_pag - llY;
			ury = llX + ancho_fir;
			bbRect = new BoundingBox(llx, lly, urx, ury);
			break;

		case 180:
			// Example: 595x842 page, box (0,0,200,100) → (395,742,595,842), the opposite corner.
			llx = ancho_pag - llX - ancho_fir;
			lly = alto_pag - llY - alto_fir;
			urx = ancho_pag - llX;
			ury = alto_pag - llY;
			bbRect = new BoundingBox(llx, lly, urx, ury);
			break;

		case 270:
			// Example: 595x842 page, box (0,0,200,100) → (0,642,100,842).
			llx = llY;
			lly = alto_pag - llX - ancho_fir;
			urx = llY + alto_fir;
			ury = alto_pag - llX;
			bbRect = new BoundingBox(llx, lly, urx, ury);
			break;

		default:
			// Any rotation other than the four right angles is rejected rather than guessed at.
			throw new Exception("La rotación de página debe ser [0, 90, 180, 270]");
		}
		return bbRect;
	}

	/**
	 * Devuelve un PDF de un filePdf dado
	 * 
	 * @param pdfIn Archivo PDF
	 * @return PDF
	 * @throws Exception
	 */
	private PDDocument obPDF(String pdfIn) throws Exception {
		PDDocument doc = null;
		try {
			// Carga inicial
			doc = Loader.loadPDF(new File(pdfIn));
		} catch (InvalidPasswordException e1) {
			try {
				doc = Loader.loadPDF(new File(pdfIn), clavePDF);
			} catch (Exception e2) {
				// Any failure on the second attempt, not only a wrong password, is reported as a
				// bad key.
				throw new Exception("El PDF está encriptado pero la clave aportada no es correcta: " + e2.getMessage(),
						e2);
			}
		}
		return doc;
	}

	/**
	 * Devuelve una página de un PDF dado
	 * 
	 * @param doc PDF
	 * @param pag Número de página
	 * @return Página
	 * @throws Exception
	 */
	private PDPage obPagina(PDDocument doc, int pag) throws Exception {
		PDPage page = null;
		try {
			// PDFBox pages are zero-based here, unlike fPage.
			page = doc.getPage(pag);
		} catch (Exception e) {
			throw new Exception("Página del PDF no encontrada: " + pag + ". " + e.getMessage(), e);
		}
		return page;
	}

	private void insertarAnotacionIncremental(PDPage page, PDFormXObject form) throws Exception {
		PDAnnotationRubberStamp rubberStamp = new PDAnnotationRubberStamp();
		rubberStamp.setName("TopSecret");
		rubberStamp.setRectangle(new PDRectangle(100, 100));
		rubberStamp.setContents("A top secret note");

		PDAppearanceStream myDic = new PDAppearanceStream(form.getCOSObject());
		myDic.getCOSObject().setNeedToBeUpdated(true);
		PDAppearanceDictionary appearance = new PDAppearanceDictionary(new COSDictionary());
		appearance.getCOSObject().setNeedToBeUpdated(true);
		appearance.setNormalAppearance(myDic);
		rubberStamp.setAppearance(appearance);
		rubberStamp.getCOSObject().setNeedToBeUpdated(true);

		// Añadir
		page.getAnnotations().add(rubberStamp);
		page.getCOSObject().setNeedToBeUpdated(true);
	}

	/**
	 * Crea un pdf temporal con el mismo contenido que el original pero con el
	 * recuadro de firma ya incluido.
	 * 
	 * @param pdfIn           PDF a preprocesar
	 * @param nombreCampoFirma Nombre del campo firma
	 * @return File pdf temporal creado
	 * @throws Exception Si hay algun error al preprocesar el PDF
	 */
	public File preprocesarPDF(String pdfIn, String nombreCampoFirma) throws Exception {
		try {
			File pdfOut = File.createTempFile("sigdss_", ".pdf");
			// Normally deleted earlier by borrarPdfPreprocesado. This call covers paths that never
			// reach it.
			pdfOut.deleteOnExit(); // elimina al salir de la JVM si no se ha eliminado antes

			// Se cargan los datos del PDF origen
			PDDocument doc = obPDF(pdfIn);
			try {

				// Se obtiene el formulario AcroForm y si no existe se crea
				PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
				if (acroForm == null) {
					// A newly created AcroForm needs a default font resource. The "/Helv" key
					// registered here must match the name used in the default appearance string
					// below.
					PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
					PDResources resources = new PDResources();
					resources.put(COSName.getPDFName("Helv"), font);
					acroForm = new PDAcroForm(doc);
					acroForm.setDefaultResources(resources);

					// it seems that form fields need some font information, so we add this
					// information to the default appearance string
					String defaultAppearanceString = "/Helv 0 Tf 0 g";
					acroForm.setDefaultAppearance(defaultAppearanceString);
					doc.getDocumentCatalog().setAcroForm(acroForm);
				}

				// Obtiene la página indicada [1..n] => [0..n-1]
				PDPage page = obPagina(doc, fPage - 1);

				// Creación elemento campo firma
				// Nombre de campo único
				PDSignatureField signatureField = new PDSignatureField(acroForm);
				signatureField.setPartialName(nombreCampoFirma);
				// saveIncremental writes only objects flagged as needing an update. Every object
				// touched below is flagged, or it would be missing from the saved file.
				signatureField.getCOSObject().setNeedToBeUpdated(true);

				// Obtiene la anotación asociada al campo firma
				PDAnnotationWidget widget = signatureField.getWidgets().get(0);

				// Evita superposiciones de recuadros firma moviendo el recuadro a otra
				// posición si es necesario
				reposicionaFirmaSiSolapa(page, acroForm);

				// Posición rectángulo visual de la firma rotada correctamente
				BoundingBox bbRect = new BoundingBox(llX, llY, urX, urY);
				BoundingBox bbRectRotado = obBBRotadoPagina(page, llX, llY, urX, urY);

				// Coloca el recuadro firma en el widget
				PDRectangle rect = new PDRectangle(bbRectRotado);
				// The widget Rect is in page space, so it takes the rotated box.
				widget.setRectangle(rect);

				widget.setPage(page);
				widget.getCOSObject().setNeedToBeUpdated(true);

				// Apariencia del recuadro de firma
				PDAppearanceDictionary apDic = new PDAppearanceDictionary();
				PDAppearanceStream apStr = new PDAppearanceStream(doc);
				// The appearance BBox starts at the origin, so the border below is drawn from
				// (0,0) to the box size.
				apStr.setBBox(rect.createRetranslatedRectangle());
				apDic.setNormalAppearance(apStr);

				// Sólo dibuja el borde del recuadro, sin imagenes ni texto
				PDPageContentStream content = new PDPageContentStream(doc, apStr);
				content.addRect(0f, 0f, rect.getWidth(), rect.getHeight());
				content.setStrokingColor(Color.BLACK); // recuadro firma en negro
				content.setLineWidth(1); // anchura trazo
				content.stroke();
				content.close();

				// Aplica la apariencia al widget de la firma
				widget.setAppearance(apDic);

				// Añadir anotación widget a la página en la que estamos.
				page.getAnnotations().add(widget);
				page.getCOSObject().setNeedToBeUpdated(true);

				// Añadir el campo al formulario
				acroForm.getFields().add(signatureField);
				acroForm.getCOSObject().setNeedToBeUpdated(true);
				doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);

				// Salvar el form (Incremental).
				FileOutputStream fos = new FileOutputStream(pdfOut);
				try {
					// An incremental save appends changes after the original bytes, so any
					// signatures already in the PDF still cover unchanged data.
					doc.saveIncremental(fos);
				} finally {
					fos.close();
				}

			} finally {
				doc.close();
			}
			return pdfOut;

		} catch (Exception e) {
			throw new Exception("Error procesando PDF: " + e.getMessage(), e);
		}
	}

	/**
	 * Primer paso para crear las firmas PAdES. Se prepara todo lo necesario y se
	 * obtienen los datos a firmar.
	 * 
	 * @param roles    Todos los nombres de rol del firmante.
	 * @param fis		Nombre del fichero a firmar.
	 * @param motivo	Motivo de la firma (no se incluye si hay POLÍTICA DE FIRMA)
	 * @param cer      certificado de FIRMA
	 * @param cChain   resto de cadena a la FIRMA
	 * @throws Exception caso de error
	 */
	private void paso1GenPades(String[] roles, String fis, String motivo, 
			CertificateToken cer, CertificateToken[] cChain) throws Exception {
		// Se preparan los parámetros de firma
		// -----------------------------------
		parameters = new PAdESSignatureParameters();

		// Level T needs a TSP source, which is set further down.
		if (firmaPAdES_SelloCMS)
			parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
		else
			parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);

		// Parámetros generales de la firma PAdES
		// ---------------------------------
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		parameters.setSigningCertificate(cer);
		if (nivelCertificacionFirma != null)
			parameters.setPermission(nivelCertificacionFirma);
		// Clave del PDF encriptado para que DSS también lo abra
		if (clavePDF != null)
			parameters.setPasswordProtection(clavePDF.toCharArray());


		// FIRMA VISIBLE
		// Se crea un campo firma con nombre concreto en un PDF temporal
		if (isAspectoFirma) {
			// Preprocessing must come before setAspectoFirma2. It stores fPageRotacion and may
			// move the box, and the image is rotated and sized from those values.
			String nombreCampoFirma = obtenerNombreCampoFirma(cer);
			pdfPreprocesado = preprocesarPDF(fis, nombreCampoFirma); // PDF con recuadro firma
			SignatureImageParameters sip = setAspectoFirma2(cer.getCertificate(), motivo);
			// Links the DSS image to the field created in the temporary PDF, so DSS fills that
			// field instead of adding a new one.
			sip.getFieldParameters().setFieldId(nombreCampoFirma);
			parameters.setImageParameters(sip);

		} else
			pdfPreprocesado = new File(fis); // PDF sin recuadro firma

		toSignDocument = new FileDocument(pdfPreprocesado);

		// Cadena del certificado del firmante.
		// -----------------------------------------------
		if (cChain != null)
			parameters.setCertificateChain(cChain);


		// Parametros específicos firma
		// ----------------------------
		BLevelParameters bLevelParameters = parameters.bLevel();
		// The signing date becomes part of dataToSign. paso4Firmar must use this same parameters
		// object, or the signature value will not match.
		bLevelParameters.setSigningDate(new Date());
		// roles must not be null; Arrays.asList fails on it.
		bLevelParameters.setClaimedSignerRoles(Arrays.asList(roles));
		// Con política de firma no se incluye el motivo
		Policy poly = UtilDSS.getPoliticaDSSPades(certsConfianza.getIdPoliticaEPES());
		// Policy and reason are exclusive: with a policy the reason is never written.
		if (poly != null)
			bLevelParameters.setSignaturePolicy(poly);
		else
			parameters.setReason(motivo);


		// Servicio PAdES con el verificador de certificados
		// -------------------------------------------------
		CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();
		padesService = new PAdESService(commonCertificateVerifier);
		padesService.setPdfObjFactory(new PdfBoxObjectFactory2());


		// Datos a firmar
		// ------------------------------------------------------
		dataToSign = padesService.getDataToSign(toSignDocument, parameters);


		// Servicio de tiempo
		// ------------------
		if (firmaPAdES_SelloCMS)
			padesService.setTspSource(certsConfianza.getTSPSource());
	}

	/**
	 * Devuelve el hash de los datos a firmar.
	 * 
	 * @return Cadena en base64 del hash de los datos a firmar
	 * @throws Exception Error al obtener el hash
	 */
	private String paso3GetDatosFirmarSHA2Base64() throws Exception {
		// In remote signing this base64 digest of dataToSign is what the external signer receives.
		return Base64.toBase64String(utilFirma.getHash(dataToSign.getBytes(), UtilFirma.obHashDefecto()));
	}


	/**
	 * Último paso de la firma PAdES: firma los datos con la clave privada y
	 * escribe en osFirma el PDF firmado a partir de lo preparado en el paso1.
	 * 
	 * @param manager    AbstractSignatureTokenConnection con el que firmar.
	 * @param privateKey Clave privada de firma
	 * @param osFirma    OutputStream donde dejar el PDF firmado
	 * @throws Exception caso de error
	 */
	private void paso4Firmar(AbstractSignatureTokenConnection manager, DSSPrivateKeyEntry privateKey, OutputStream osFirma)
			throws Exception {
		// The fields filled by paso1GenPades must still be present. A failed or missing step 1
		// leaves pdfPreprocesado null.
		if (pdfPreprocesado == null)
			throw new Exception("Error en paso previo de firma: no hay pdf pre.");

		DigestAlgorithm digestAlgorithm = parameters.getDigestAlgorithm();
		// The digest must be the one used when building dataToSign, so it is read back from
		// parameters instead of being repeated.
		SignatureValue signatureValue = manager.sign(dataToSign, digestAlgorithm, privateKey);
		DSSDocument signedDocument = padesService.signDocument(toSignDocument, parameters, signatureValue);

		// Salida
		UtilDSS.copiarStreams(signedDocument.openStream(), osFirma);
	}

	/**
	 * Borra el PDF temporal creado para el aspecto de firma
	 * 
	 */
	private void borrarPdfPreprocesado() {

		// Without a visible box pdfPreprocesado is the caller's input file, so it is only deleted
		// when it is a temporary copy.
		if (isAspectoFirma && pdfPreprocesado != null) {
			pdfPreprocesado.delete();
			pdfPreprocesado = null;
		}
	}

	/**
	 * Paso1 para realizar firma en remoto. Realiza las verificaciones del
	 * certificado indicado, prepara la firma y devuelve el hash de los datos a
	 * firmar.
	 * 
	 * @param certFirma Certificado de firma
	 * @param aNifAlias Lista de NIFs o Nombres usuarios del firmante
	 * @param fis       Ruta completa ficheroEntrada.pdf que se desea firmar
	 * @param roles     Todos los nombres de rol del firmante.
	 * @param motivo    Motivo de esta firma (no se incluye si hay POLÍTICA DE FIRMA)
	 * @return cadena en Base64 del hash de los datos a firmar
	 * @throws Exception
	 */
	public String firmarPadesBNifPaso1(X509Certificate certFirma, String[] aNifAlias, String fis, String[] roles,
			String motivo) throws Exception {
		// Cleared so a failure before preprocessing cannot delete a file left over from an earlier
		// signature.
		pdfPreprocesado = null;
		try {
			// Verificaciones certificado antes de la firma
			// --------------------------------------------
			utilFirma.verificacionesCertAntesFirma(certsConfianza, certFirma, aNifAlias, comprobarOCSP);

			// No chain is passed, so only the signing certificate goes into the signature.
			paso1GenPades(roles, fis, motivo, new CertificateToken(certFirma), null);
			// After success the temporary PDF and the step state are kept in the fields for the
			// later step.
			return paso3GetDatosFirmarSHA2Base64();
		} catch (Throwable e) {
			try {
				borrarPdfPreprocesado();
			} catch (Throwable e2) {
			}
			throw new Exception("Error firmando en remoto paso 1 PAdES-BASELINE-B: " + e.getMessage());
		}
	}

	/**
	 * Firma el PDF indicado con el certificado del almacén localizado por iAlias
	 * y hashCert. Al terminar borra el PDF temporal y cierra el manager.
	 * 
	 * @param iAlias           Índice del alias en el almacén
	 * @param hashCert         Hash del certificado. Si no se indica = "";
	 * @param manager          AbstractSignatureTokenConnection ya conectado a un
	 *                         almacén.
	 * @param aNifAlias        Lista de NIFs o Nombres usuarios del firmante
	 * @param roles            Todos los nombres de rol del firmante.
	 * @param fis              Ruta completa ficheroEntrada.pdf que se desea firmar
	 * @param osFirma          OutputStream de salida del PDF firmado
	 * @param motivo			Motivo de esta firma (no se incluye si hay POLÍTICA DE FIRMA)
	 * @throws Exception Imposible firmar
	 */
	public void firmarPadesBNif(int iAlias, String hashCert, AbstractSignatureTokenConnection manager, String[] aNifAlias,
			String roles[], String fis, OutputStream osFirma, String motivo) throws Exception {
		pdfPreprocesado = null;
		try {
			// Verificaciones certificado antes de la firma
			// --------------------------------------------
			List<DSSPrivateKeyEntry> listKeys = utilFirma.verificacionesCertAntesFirma(certsConfianza, iAlias, hashCert, manager, aNifAlias, comprobarOCSP);

			// Clave privada del certificado en el almacén
			DSSPrivateKeyEntry privateKey = utilFirma.buscarCertificadoAlmacen(listKeys, iAlias, hashCert);

			CertificateToken cer = privateKey.getCertificate();
			CertificateToken[] cChain = privateKey.getCertificateChain();
			paso1GenPades(roles, fis, motivo, cer, cChain);
			paso4Firmar(manager, privateKey, osFirma);

		} catch (Throwable e) {
			throw new Exception("Error firmando PAdES-BASELINE-B: " + e.getMessage());
		} finally {
			// Always runs, success or failure. The manager is closed here, so the caller cannot
			// reuse it afterwards.
			borrarPdfPreprocesado();
			UtilFirma.cerrarManager(manager);
		}
	}

	/**
	 * Completa una firma PAdES a nivel PAdES-LT
	 *
	 * @param isFirma  Ruta y archivo completo del documento PDF con firma PAdES
	 * @param osFirma  OutputStream del documento PDF completado
	 * @throws Exception
	 */
	public void completarLT(String isFirma, OutputStream osFirma) throws Exception {
		try {
			FileDocument document = new FileDocument(isFirma);

			// Parametros de la firma PAdES
			PAdESSignatureParameters parameters = new PAdESSignatureParameters();

			// Nivel de salida
			parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_LT);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);

			// LT uses a different verifier from LTA and from signing.
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifierPadesCompletar();

			// Si la firma ya tiene un nivel superior se avisa en el log y no se para
			StatusAlert sa = new LogOnStatusAlert(Level.WARN);
			// Signatures already above the requested level are logged as a warning instead of
			// stopping the extension.
			commonCertificateVerifier.setAugmentationAlertOnHigherSignatureLevel(sa);

			PAdESService service = new PAdESService(commonCertificateVerifier);
			// Extension may need new timestamps, so the TSP source is set before extendDocument.
			service.setTspSource(certsConfianza.getTSPSource());
			DSSDocument extendedDocument = service.extendDocument(document, parameters);

			// Salida
			UtilDSS.copiarStreams(extendedDocument.openStream(), osFirma);

		} catch (Throwable e) {
			throw new Exception("Error completando a PAdES-BASELINE-LT: " + e.getMessage());
		}

	}

	/**
	 * Completa una firma PAdES a nivel PAdES-LTA
	 *
	 * @param isFirma Ruta y archivo completo del documento PDF con firma PAdES
	 * @param osFirma OutputStream del documento PDF completado
	 * @throws Exception
	 */
	public void completarLTA(String isFirma, OutputStream osFirma) throws Exception {
		try {
			FileDocument document = new FileDocument(isFirma);

			// Parametros de la firma PAdES
			PAdESSignatureParameters parameters = new PAdESSignatureParameters();

			// Nivel de salida
			parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_LTA);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);

			// LTA uses the same verifier as signing and validation.
			CommonCertificateVerifier commonCertificateVerifier = certsConfianza.getCommonCertificateVerifier();

			// Si la firma ya tiene un nivel superior se avisa en el log y no se para
			StatusAlert sa = new LogOnStatusAlert(Level.WARN);
			commonCertificateVerifier.setAugmentationAlertOnHigherSignatureLevel(sa);

			PAdESService service = new PAdESService(commonCertificateVerifier);
			// Required for LTA, which adds an archive timestamp.
			service.setTspSource(certsConfianza.getTSPSource());
			DSSDocument extendedDocument = service.extendDocument(document, parameters);

			// Salida
			UtilDSS.copiarStreams(extendedDocument.openStream(), osFirma);

		} catch (Throwable e) {
			throw new Exception("Error completando a PAdES-BASELINE-LTA: " + e.getMessage());
		}

	}

	/**
	 * Crea el texto de aspecto por defecto de la firma que saldrá en el campo de
	 * firma.
	 * 
	 * @param cert   Certificado del firmante
	 * @param motivo Motivo de esta firma
	 * @return String[]
	 */
	private String[] crearTextoFirmaReader(X509Certificate cert, String motivo) {
		// Local time zone
		SimpleDateFormat sdfLocal = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		// UTC time zone
		SimpleDateFormat sdfUTC = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS 'GMT'Z z");
		sdfUTC.setTimeZone(new SimpleTimeZone(2, "UTC"));

		// Date uses the JVM default time zone. A null motivo is printed as "Razón: null".
		String cads[] = { "Firma válida",
				"Firmado por: " + UtilFirma.obCN(cert.getSubjectDN().getName()),
				"Fecha: " + sdfLocal.format(new Date()), "Razón: " + motivo };
		return cads;
	}

	/**
	 * Crea la imagen PNG del aspecto visual de la firma
	 * @throws Exception 
	 */
	public byte[] obVistaPreviaAspectoFirmaPNG(X509Certificate cert, String motivo) throws Exception {
		BufferedImage bImagenFirmaFinal;
		if (tipoAspecto == 1) {
			// Type 1 overwrites infoFirma with newly generated text; type 2 uses the caller's
			// lines unchanged.
			infoFirma = crearTextoFirmaReader(cert, motivo);
			bImagenFirmaFinal = PadesAspectoFirma.genImagenAspectoFirmaReader(infoFirma, fImage, fusionaImagenDatos, llX, llY, urX, urY);
		} else {
			bImagenFirmaFinal = PadesAspectoFirma.genImagenAspectoFirmaCopiaImprimible(infoFirma, fImage, llX, llY, urX, urY);			
		}
		// This preview is a PNG without page rotation, and its date differs from the signing time.
		// The signed image is a rotated JPEG.
		return PadesAspectoFirma.getPNG(bImagenFirmaFinal);
	}

	/**
	 * Crea opciones de configuración visual para la firma PAdES.
	 * 
	 * @param motivo Motivo de esta firma
	 * @return SignatureImageParameters
	 * @throws Exception Parámetros incorrectos
	 */
	private SignatureImageParameters setAspectoFirma2(X509Certificate cert, String motivo) throws Exception {
		SignatureImageParameters imageParameters = new SignatureImageParameters();

		// Tamaño del recuadro (ancho y alto)
		imageParameters.getFieldParameters().setWidth((int) Math.abs(urX - llX));
		imageParameters.getFieldParameters().setHeight((int) Math.abs(urY - llY));

		// Página del recuadro
		imageParameters.getFieldParameters().setPage(fPage);

		// Tipo 1: texto de firma generado; tipo 2: copia imprimible legal
		BufferedImage bImagenFirmaFinal;
		if (tipoAspecto == 1) {
			infoFirma = crearTextoFirmaReader(cert, motivo);
			bImagenFirmaFinal = PadesAspectoFirma.genImagenAspectoFirmaReader(infoFirma, fImage, fusionaImagenDatos, llX, llY, urX, urY);
		} else {
			bImagenFirmaFinal = PadesAspectoFirma.genImagenAspectoFirmaCopiaImprimible(infoFirma, fImage, llX, llY, urX, urY);			
		}

		// Rotación para esta página en concreto
		BufferedImage bImagenFirmaFinalRotada = PadesAspectoFirma.rotate(bImagenFirmaFinal, fPageRotacion);
		// JPEG quality 0.7.
		byte[] imagenFirmaFinalJPG = PadesAspectoFirma.getJPG(bImagenFirmaFinalRotada, 0.7f);
		InMemoryDocument dImage = new InMemoryDocument(imagenFirmaFinalJPG);
		imageParameters.setImage(dImage);

		return imageParameters;
	}

	@SuppressWarnings("unused")
	private SignatureImageParameters setAspectoFirma_pruebaInicial() throws Exception {

		SignatureImageParameters imageParameters = new SignatureImageParameters();

		// Tamaño del recuadro (ancho y alto)
		imageParameters.getFieldParameters().setWidth((int) Math.abs(urX - llX));
		imageParameters.getFieldParameters().setHeight((int) Math.abs(urY - llY));

		// Página del recuadro
		imageParameters.getFieldParameters().setPage(fPage);

		if (fImage == null || fusionaImagenDatos) {
			SignatureImageTextParameters textParameters = new SignatureImageTextParameters();

			// Font
			DSSJavaFont font = new DSSJavaFont(new Font("serif", Font.PLAIN, 14));
			textParameters.setFont(font);

			// Font color
			textParameters.setTextColor(Color.BLACK);

			// Text
			String sText = " ";
			textParameters.setText(sText);

			imageParameters.setTextParameters(textParameters);
		}
		if (fImage != null) {
			InMemoryDocument dImage = new InMemoryDocument(fImage);
			imageParameters.setImage(dImage);
		}

		return imageParameters;
	}

	/**
	 * Indica mediante devolver TRUE si el punto indicado está dentro del
	 * rectángulo indicado
	 * 
	 * @param r rectángulo
	 * @param x coordenada x del punto
	 * @param y coordenada y del punto
	 * @return TRUE si el punto está dentro
	 */
	public boolean isPointIn(BoundingBox r, float x, float y) {
		boolean ret = false;
		// Edges count as inside, so boxes that only share a border are treated as overlapping.
		if (x >= r.getLowerLeftX() && x <= r.getUpperRightX() && y >= r.getLowerLeftY() && y <= r.getUpperRightY())
			ret = true;
		return ret;
	}

	/**
	 * Indica mediante devolver TRUE si alguna esquina de uno de los rectángulos
	 * está dentro del otro o si se cruzan
	 * 
	 * @param r1
	 * @param r2
	 * 
	 * @return TRUE si están solapados
	 */
	public boolean isRectSolapado(BoundingBox r1, BoundingBox r2) {
		boolean ret = false;
		// Si alguna esquina de r2 pertenece a r1
		if (isPointIn(r1, r2.getLowerLeftX(), r2.getLowerLeftY())
				|| isPointIn(r1, r2.getLowerLeftX(), r2.getUpperRightY())
				|| isPointIn(r1, r2.getUpperRightX(), r2.getLowerLeftY())
				|| isPointIn(r1, r2.getUpperRightX(), r2.getUpperRightY()))
			ret = true;
		// Si alguna esquina de r1 pertenece a r2
		if (isPointIn(r2, r1.getLowerLeftX(), r1.getLowerLeftY())
				|| isPointIn(r2, r1.getLowerLeftX(), r1.getUpperRightY())
				|| isPointIn(r2, r1.getUpperRightX(), r1.getLowerLeftY())
				|| isPointIn(r2, r1.getUpperRightX(), r1.getUpperRightY()))
			ret = true;
		// Si se cruzan sin esquinas dentro (uno más ancho y el otro más alto)
		if (r1.getLowerLeftX() <= r2.getUpperRightX() && r2.getLowerLeftX() <= r1.getUpperRightX()
				&& r1.getLowerLeftY() <= r2.getUpperRightY() && r2.getLowerLeftY() <= r1.getUpperRightY())
			ret = true;
		return ret;
	}

	/**
	 * Obtiene las medidas de la página reales en un BBox según rotación en la
	 * página
	 * 
	 * @param page Página indicada
	 * @return BoundingBox equivalente al tamaño real
	 * @throws Exception
	 */
	public BoundingBox getPageRotatedSize(PDPage page) throws Exception {
		BoundingBox bbRect = null;
		float ancho_pag = page.getBBox().getWidth();
		float alto_pag = page.getBBox().getHeight();
		// Also overwrites fPageRotacion as a side effect.
		fPageRotacion = page.getRotation();
		switch (fPageRotacion) {
		case 0:
			bbRect = new BoundingBox(0, 0, ancho_pag, alto_pag);
			break;

		case 90:
			// Quarter turns swap the sides: 595x842 becomes 842x595.
			bbRect = new BoundingBox(0, 0, alto_pag, ancho_pag);
			break;

		case 180:
			bbRect = new BoundingBox(0, 0, ancho_pag, alto_pag);
			break;

		case 270:
			bbRect = new BoundingBox(0, 0, alto_pag, ancho_pag);
			break;

		default:
			throw new Exception("La rotación de página debe ser [0, 90, 180, 270]");

		}
		return bbRect;
	}

	/**
	 * Si el recuadro de firma solapa con otra firma de la página, lo mueve a la
	 * primera posición libre según el cuadrante en el que esté.
	 * 
	 * @param page    Página del PDF donde se pondrá el recuadro de firma.
	 * @param acroForm Acroform del PDF
	 * @throws Exception Imposible posicionar sin solapar u otros errores
	 */
	public void reposicionaFirmaSiSolapa(PDPage page, PDAcroForm acroForm) throws Exception {
		// Detectamos si la firma colisiona con alguna otra en esa página
		BoundingBox firmaActual = new BoundingBox(llX, llY, urX, urY);
		// The box is tested as given first. It moves only if that test fails.
		if (hayColisionDeFirma(page, acroForm, firmaActual)) {
			float anchoFirmaActual = Math.abs(urX - llX);
			float altoFirmaActual = Math.abs(urY - llY);
			// The 1-point margin matters because edges count as overlap. Without it a neighbour
			// placed exactly alongside would still collide.
			float anchoFirmaActualMargen = anchoFirmaActual + 1;
			float altoFirmaActualMargen = altoFirmaActual + 1;
			// Tamaño de página según su rotación
			BoundingBox bbPageDim = getPageRotatedSize(page);
			float anchoPag = bbPageDim.getUpperRightX();
			float altoPag = bbPageDim.getUpperRightY();
			// Cuadrantes de la página
			BoundingBox left_bottom = new BoundingBox(0, 0, anchoPag / 2, altoPag / 2);
			BoundingBox right_bottom = new BoundingBox(anchoPag / 2, 0, anchoPag, altoPag / 2);
			BoundingBox left_top = new BoundingBox(0, altoPag / 2, anchoPag / 2, altoPag);
			BoundingBox right_top = new BoundingBox(anchoPag / 2, altoPag / 2, anchoPag, altoPag);
			// Zona donde buscar una posición libre
			BoundingBox zonaFirmable = null;

			float varAncho = 0, varAlto = 0;

			// Según el cuadrante, se busca hacia el lado opuesto de la página
			if (isRectSolapado(firmaActual, left_bottom)) {
				// Hacia la derecha y arriba
				zonaFirmable = new BoundingBox(llX, llY, anchoPag, altoPag);
				varAncho = anchoFirmaActualMargen;
				varAlto = altoFirmaActualMargen;
			} else if (isRectSolapado(firmaActual, right_bottom)) {
				// Hacia la izquierda y arriba
				zonaFirmable = new BoundingBox(0, llY, urX, altoPag);
				varAncho = -anchoFirmaActualMargen;
				varAlto = altoFirmaActualMargen;
			} else if (isRectSolapado(firmaActual, left_top)) {
				// Hacia la derecha y abajo
				zonaFirmable = new BoundingBox(llX, 0, anchoPag, urY);
				varAncho = anchoFirmaActualMargen;
				varAlto = -altoFirmaActualMargen;
			} else if (isRectSolapado(firmaActual, right_top)) {
				// Hacia la izquierda y abajo
				zonaFirmable = new BoundingBox(0, 0, urX, urY);
				varAncho = -anchoFirmaActualMargen;
				varAlto = -altoFirmaActualMargen;
			} else {
				// Reached only when the box touches no quadrant, meaning it lies completely off
				// the page.
				throw new Exception("El recuadro de firma se sale de todos los cuadrantes de la página indicada.");
			}

			// Example, rotation 0, 595x842 page, box (0,0,200,100): step is 201x101, zone is
			// 595x842, so cols=2 and fils=8.
			int cols = (int) (zonaFirmable.getWidth() / (anchoFirmaActualMargen));
			int fils = (int) (zonaFirmable.getHeight() / (altoFirmaActualMargen));
			boolean firmado = false;
			for (int f = 0; f < fils && !firmado; f++) {
				// Scans row by row and takes the first free slot. With the example above, the
				// first try is x 201..401 on the original row.
				int c = (f == 0) ? 1 : 0; // la posición original ya colisiona
				for (; c < cols && !firmado; c++) {
					float t_llX = llX + c * varAncho;
					float t_llY = llY + f * varAlto;
					float t_urX = urX + c * varAncho;
					float t_urY = urY + f * varAlto;
					BoundingBox temp = new BoundingBox(t_llX, t_llY, t_urX, t_urY);
					if (!hayColisionDeFirma(page, acroForm, temp)) {
						// Moves the box for this signature and for any later one made with this
						// object.
						llX = t_llX;
						llY = t_llY;
						urX = t_urX;
						urY = t_urY;
						firmado = true;
					}
				}
			}
			// Throws instead of overlapping when every grid slot collides.
			if (!firmado)
				throw new Exception("No hay sitio en la página indicada para incluir una firma sin solapar con otras, con los parámetros indicados.");
		}
	}

	/**
	 * Verifica si una firma en el BoundingBox indicado colisiona con otras
	 * firmas en la página indicada.
	 * 
	 * @param page  Página PDF en la que se verifica las posibles colisiones
	 * @param acroForm Acroform del PDF
	 * @param firmaAct BoundingBox de la firma en estudio (página sin rotar)
	 * @return TRUE si solapa BoundingBox con firmas en la página indicada del PDF
	 * @throws Exception Algún problema verificando
	 */
	public boolean hayColisionDeFirma(PDPage page, PDAcroForm acroForm, BoundingBox firmaAct) throws Exception {
		boolean solapado = false;
		try {
			// Recuadro de la firma según la rotación de la página
			BoundingBox firmaActualRotada = obBBRotadoPagina(page, firmaAct.getLowerLeftX(), firmaAct.getLowerLeftY(),
					firmaAct.getUpperRightX(), firmaAct.getUpperRightY());

			// Se comparan con las anotaciones de firma de la página
			for (Iterator<PDAnnotation> lAnots = page.getAnnotations().iterator(); lAnots.hasNext()
					&& solapado == false;) {
				PDAnnotation anot = lAnots.next();
				// Only annotations whose own dictionary has /FT /Sig are compared. The loop stops
				// at the first overlap.
				if (COSName.SIG.equals(anot.getCOSObject().getCOSName(COSName.FT))) {
					PDRectangle r = anot.getRectangle();
					if (isRectSolapado(new BoundingBox(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()), firmaActualRotada))
						solapado = true;
				}
			}
			return solapado;

		} catch (Exception e) {
			throw new Exception("Error detectando colisiones de firmas: " + e.getMessage());
		}
	}


	// FIRMA PAdES -END
	// -------------------------------------------------------------------------------------


	// *****************************************************************************************
	// VERIFICACION
	// *****************************************************************************************

	/**
	 * Valida las firmas del documento indicado con las confianzas de este objeto
	 * y devuelve los informes de validación.
	 * 
	 * @param isFirma  Ruta del fichero con la firma
	 * @param isDatos  No se usa
	 * @return ResultadoValidacion con el informe de validación
	 * @throws Exception Error verificando
	 */
	@Override
	public ResultadoValidacion verificar(String isFirma, String isDatos) throws Exception {
		ResultadoValidacion ret = null;
		try {
			ret = new ResultadoValidacion();

			CommonCertificateVerifier commonCV = certsConfianza.getCommonCertificateVerifier();
			// isDatos is ignored; PAdES signatures are inside the PDF.
			SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(new File(isFirma)));
			validator.setCertificateVerifier(commonCV);
			// EXTRACT_ALL includes the certificates, revocation data and timestamps in the
			// reports.
			validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_ALL);
			if (clavePDF != null && validator instanceof PDFDocumentValidator)
				((PDFDocumentValidator) validator).setPasswordProtection(clavePDF.toCharArray());

			Reports reports = validator.validateDocument();
			ret.addInforme(reports);

			return ret;
		} catch (Throwable e) {
			throw new Exception(inter.obMen("errorVerificandoXades") + e.getMessage());
		}
	}

}
