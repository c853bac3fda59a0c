/*
 * Exercises FirmaZenvizoPades signing and verification on PDFs made by EntornoPruebas. The cases
 * cover invisible certified signatures, visible boxes on rotated pages, encrypted input,
 * timestamped and upgraded LT/LTA signatures, the first step of remote signing and the appearance
 * preview. The helper firma signs into the temporary folder with a PKCS#12 store and a fixed NIF,
 * informe verifies the result through FirmaZenvizoVerificaComun, and rects reads the widget
 * rectangles back with PDFBox so placement can be checked. A FirmaZenvizoPades instance keeps
 * state between calls: the appearance, certification level and PDF password set through its
 * setters apply to every later signing with it.
 */
package com.zenvizo.dss.pades;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.EntornoPruebas;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.FirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.ResultadoValidacion;

import eu.europa.esig.dss.enumerations.CertificationPermission;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FirmaZenvizoPadesTest {

	@TempDir
	File dir;

	/**
	 * Builds a signer on the test GlobalFirma; only the PAdES-T test passes selloCMS true, and it
	 * then expects a timestamp node in the report.
	 */
	private static FirmaZenvizoPades firmador(boolean selloCMS) throws Exception {
		return new FirmaZenvizoPades(EntornoPruebas.globalFirma(), false, selloCMS);
	}

	/**
	 * Signs pdf into dir/salida with the named test store. The NIF 12345678Z is the serial number
	 * in the buena certificate's subject, and the empty array and the Pruebas label are passed as
	 * they are.
	 */
	private File firma(FirmaZenvizoPades fz, String p12, File pdf, String salida) throws Exception {
		File f = new File(dir, salida);
		// The stream is closed before the file is returned, so callers can reopen the signed PDF
		// at once.
		try (OutputStream os = new FileOutputStream(f)) {
			fz.firmarPadesBNifPkcs12(EntornoPruebas.p12(p12), EntornoPruebas.clave(), new String[] { "12345678Z" },
					new String[0], pdf.getAbsolutePath(), os, "Pruebas");
		}
		return f;
	}

	private static NodoInformeValidacion informe(FirmaZenvizoPades fz, File f) {
		// The data path is null because PAdES signatures are embedded in the PDF.
		return new FirmaZenvizoVerificaComun(fz).informeVerificar(f.getAbsolutePath(), null);
	}

	private static void assertValida(NodoInformeValidacion inf) {
		// If the check fails, the whole report tree goes into the assertion message to show which
		// node broke.
		StringBuffer sb = new StringBuffer();
		inf.imprimeArbol(sb, 0);
		assertEquals(NodoInformeValidacion.ICON_OK, inf.getCodIcono(), sb.toString());
	}

	/** Rectángulos de las anotaciones de la primera página. */
	private static List<PDRectangle> rects(File f, String clave) throws Exception {
		// Opens the file with the given password ("" for unencrypted files) and collects the
		// annotations of page 0 in page order, so a second visible signature is the second entry.
		try (PDDocument d = Loader.loadPDF(f, clave)) {
			List<PDRectangle> l = new ArrayList<>();
			for (PDAnnotation a : d.getPage(0).getAnnotations())
				l.add(a.getRectangle());
			return l;
		}
	}

	/**
	 * A blank image of the given pixel size, black since TYPE_INT_RGB starts at zero, encoded as
	 * PNG for use as a signature picture.
	 */
	private static byte[] png(int ancho, int alto) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "png", bos);
		return bos.toByteArray();
	}

	// Invisible con nivel de certificación: firma válida, DocMDP y un informe
	@Test
	void firmaPadesBInvisibleCertificadaYVerifica() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		// NO_CHANGE_PERMITTED makes this a certification signature, so the test then looks for a
		// DocMDP entry in the catalog's Perms dictionary.
		fz.setNivelCertificacion(CertificationPermission.NO_CHANGE_PERMITTED);
		File f = firma(fz, "buena", EntornoPruebas.pdf(dir, "a.pdf", 0), "a_firmado.pdf");
		NodoInformeValidacion inf = informe(fz, f);
		assertValida(inf);
		try (PDDocument d = Loader.loadPDF(f)) {
			assertNotNull(d.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS).getItem(COSName.DOCMDP));
		}
		// One signature gives one report and one counted signature.
		ResultadoValidacion rv = fz.verificar(f.getAbsolutePath(), null);
		assertEquals(1, rv.getNumInformes());
		assertEquals(1, rv.getNumeroFirmas());
	}

	// Visibles tipo 1 y 2 en página girada 90º; la segunda en el mismo recuadro se mueve
	@Test
	void firmaPadesVisibleRotadaSeMueveSiSolapa() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		// Box corners (50,50) and (250,150), a 200x100 box, on page 1.
		fz.setAspectoFirmaImagenTipo1(png(40, 20), true, null, 50, 50, 250, 150, 1);
		File f1 = firma(fz, "buena", EntornoPruebas.pdf(dir, "r.pdf", 90), "r1.pdf");
		List<PDRectangle> r1 = rects(f1, "");
		assertEquals(1, r1.size());
		// A4 mide 595.28 de ancho: el recuadro 200x100 queda girado contra el borde derecho
		assertArrayEquals(new float[] { 445.28f, 50, 545.28f, 250 }, cuatro(r1.get(0)), 0.01f);
		fz.setAspectoFirmaImagenTipo2(new String[] { "Antefirma", "Nombre", "Fecha", "Emisor" }, null, false, 50, 50,
				250, 150, 1);
		// The second signature is applied to f1, which is already signed, with the same box; the
		// non-overlap check that follows means the signer moved the new widget.
		File f2 = firma(fz, "buena", f1, "r2.pdf");
		List<PDRectangle> r2 = rects(f2, "");
		assertEquals(2, r2.size());
		// solapan uses <=, so boxes that only share an edge also count as overlapping.
		assertFalse(solapan(r2.get(0), r2.get(1)), r2.toString());
		NodoInformeValidacion inf = informe(fz, f2);
		assertValida(inf);
	}

	// Un titular con punto en el nombre (p. ej. "S.L.") también firma visible
	@Test
	void firmaPadesVisibleTitularConPunto() throws Exception {
		// A fresh EC key and a self-signed certificate whose CN contains dots, saved into a new
		// PKCS#12 file with the shared test password.
		KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X509Certificate c = EntornoPruebas.certPropio(kp, "CN=EMPRESA PRUEBAS S.L., SERIALNUMBER=12345678Z",
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("empresa", kp.getPrivate(), EntornoPruebas.clave(), new Certificate[] { c });
		File p12 = new File(dir, "empresa.p12"), f = new File(dir, "punto.pdf");
		try (OutputStream os = new FileOutputStream(p12)) {
			ks.store(os, EntornoPruebas.clave());
		}
		GlobalFirma gf = EntornoPruebas.globalFirma();
		// The self-signed certificate is added as trusted in this GlobalFirma, and the signer is
		// built on that instance rather than through firmador.
		gf.cargaCertConfianzaRecurso(c);
		FirmaZenvizoPades fz = new FirmaZenvizoPades(gf, false, false);
		// With no image, a 200x100 box at the origin still yields one visible widget.
		fz.setAspectoFirmaImagenTipo1(null, false, null, 0, 0, 200, 100, 1);
		try (OutputStream os = new FileOutputStream(f)) {
			fz.firmarPadesBNifPkcs12(p12.getPath(), EntornoPruebas.clave(), new String[] { "12345678Z" }, new String[0],
					EntornoPruebas.pdf(dir, "p.pdf", 0).getAbsolutePath(), os, "Pruebas");
		}
		assertEquals(1, rects(f, "").size());
		assertEquals(1, fz.verificar(f.getAbsolutePath(), null).getNumeroFirmas());
	}

	private static float[] cuatro(PDRectangle r) {
		// Order: lower-left x, lower-left y, upper-right x, upper-right y, the same as the
		// expected arrays.
		return new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
	}

	private static boolean solapan(PDRectangle a, PDRectangle b) {
		// Axis-aligned boxes overlap when their ranges meet on both axes.
		return a.getLowerLeftX() <= b.getUpperRightX() && b.getLowerLeftX() <= a.getUpperRightX()
				&& a.getLowerLeftY() <= b.getUpperRightY() && b.getLowerLeftY() <= a.getUpperRightY();
	}

	// PDF encriptado; clave errónea rechazada, con la buena firma válida
	@Test
	void firmaPadesPdfEncriptado() throws Exception {
		File pdf = EntornoPruebas.pdf(dir, "e.pdf", 0);
		try (PDDocument d = Loader.loadPDF(pdf)) {
			// Encrypts with owner and user passwords and default permissions, saving over the same
			// file.
			d.protect(new StandardProtectionPolicy("propietario", "usuario", new AccessPermission()));
			d.save(pdf);
		}
		FirmaZenvizoPades fz = firmador(false);
		fz.setAspectoFirmaImagenTipo1(null, false, null, 0, 0, 200, 100, 1);
		// A wrong PDF password must stop signing with a message that the key is incorrect. The
		// user password then lets signing go ahead, and rects opens the result with it.
		fz.setClavePDF("mala");
		Exception e = assertThrows(Exception.class, () -> firma(fz, "buena", pdf, "e_mal.pdf"));
		assertTrue(e.getMessage().contains("la clave aportada no es correcta"), e.getMessage());
		fz.setClavePDF("usuario");
		File f = firma(fz, "buena", pdf, "e_firmado.pdf");
		assertEquals(1, rects(f, "usuario").size());
		NodoInformeValidacion inf = informe(fz, f);
		assertValida(inf);
	}

	// PAdES-T con la TSA sustituta
	@Test
	void firmaPadesTConSello() throws Exception {
		FirmaZenvizoPades fz = firmador(true);
		File f = firma(fz, "buena", EntornoPruebas.pdf(dir, "t.pdf", 0), "t_firmado.pdf");
		NodoInformeValidacion inf = informe(fz, f);
		assertValida(inf);
		// PAdES-T: the report must contain a node saying the signature carries a timestamp.
		assertTrue(NodoInformeValidacion.comprobarAlgunNodoConId("infoValidaSelloTiene", inf));
	}

	// Paso 1 de firma remota devuelve el hash SHA-256 en base64
	@Test
	void firmaPadesPaso1Hash() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		// Step 1 takes only the certificate, not the private key; the result decodes to 32 bytes,
		// the SHA-256 length.
		String h = fz.firmarPadesBNifPaso1(EntornoPruebas.cert("buena"), new String[] { "12345678Z" },
				EntornoPruebas.pdf(dir, "p.pdf", 0).getAbsolutePath(), new String[0], "Pruebas");
		assertEquals(32, Base64.getDecoder().decode(h).length);
	}

	// Vista previa PNG con las proporciones del recuadro (tipos 1 y 2)
	@Test
	void vistaPreviaPNGProporciones() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		// A 300x100 type 1 box gives a PNG with width/height 3.0; the 100x200 type 2 box gives
		// 0.5, even with a null certificate and label.
		fz.setAspectoFirmaImagenTipo1(null, false, null, 0, 0, 300, 100, 1);
		BufferedImage im = ImageIO.read(new ByteArrayInputStream(fz.obVistaPreviaAspectoFirmaPNG(EntornoPruebas.cert("buena"), "Pruebas")));
		assertEquals(3.0, (double) im.getWidth() / im.getHeight(), 0.01);
		fz.setAspectoFirmaImagenTipo2(new String[] { "a", "b", "c", "d" }, null, false, 0, 0, 100, 200, 1);
		im = ImageIO.read(new ByteArrayInputStream(fz.obVistaPreviaAspectoFirmaPNG(null, null)));
		assertEquals(0.5, (double) im.getWidth() / im.getHeight(), 0.01);
	}

	// Completar a LT y luego a LTA
	@Test
	void completarLTyLTA() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		File b = firma(fz, "buena", EntornoPruebas.pdf(dir, "l.pdf", 0), "b.pdf");
		File lt = new File(dir, "lt.pdf"), lta = new File(dir, "lta.pdf");
		try (OutputStream os = new FileOutputStream(lt)) {
			// completarLT writes the upgraded copy of b into lt; completarLTA then starts from lt,
			// not b, and the report shows a re-timestamp node.
			fz.completarLT(b.getAbsolutePath(), os);
		}
		NodoInformeValidacion inf = informe(fz, lt);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("infoValidaTipo", inf).getMensaje().contains("PAdES-BASELINE-LT"));
		try (OutputStream os = new FileOutputStream(lta)) {
			fz.completarLTA(lt.getAbsolutePath(), os);
		}
		inf = informe(fz, lta);
		assertValida(inf);
		assertTrue(NodoInformeValidacion.obtenerNodoConId("infoValidaTipo", inf).getMensaje().contains("PAdES-BASELINE-LTA"));
		assertTrue(NodoInformeValidacion.comprobarAlgunNodoConId("infoNodoResellado", inf));
	}

	// Regla: un certificado caducado detiene la firma con su estado en el mensaje
	@Test
	void firmaPadesCertCaducadoRechazado() throws Exception {
		// With the expired store, signing throws, and the message contains the Caducado state.
		Exception e = assertThrows(Exception.class,
				() -> firma(firmador(false), "caducada", EntornoPruebas.pdf(dir, "c.pdf", 0), "c_firmado.pdf"));
		assertTrue(e.getMessage().contains("Caducado"), e.getMessage());
	}

	// Regla: obBBRotadoPagina para 90/180/270 y rotación no válida rechazada
	@Test
	void obBBRotadoPaginaRotaciones() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		PDPage p = new PDPage(new PDRectangle(595, 842));
		int[] rot = { 90, 180, 270 };
		// For a 200x100 box at the origin on a 595x842 page: 90 swaps width and height against the
		// right edge, [495,0,595,200]; 180 puts it in the top-right corner, [395,742,595,842]; 270
		// puts it top-left, [0,642,100,842].
		String[] esperado = { "[495.0,0.0,595.0,200.0]", "[395.0,742.0,595.0,842.0]", "[0.0,642.0,100.0,842.0]" };
		for (int i = 0; i < rot.length; i++) {
			p.setRotation(rot[i]);
			assertEquals(esperado[i], new PDRectangle(fz.obBBRotadoPagina(p, 0, 0, 200, 100)).toString());
		}
		// PDFBox ya normaliza /Rotate a 0-270: la rotación errónea llega sólo con getRotation sobrescrito
		PDPage mala = new PDPage() {
			@Override
			public int getRotation() {
				return 45;
			}
		};
		Exception e = assertThrows(Exception.class, () -> fz.obBBRotadoPagina(mala, 0, 0, 200, 100));
		assertTrue(e.getMessage().contains("La rotación de página debe ser"));
	}

	// Regla: reposicionaFirmaSiSolapa detecta la colisión y rechaza la página llena
	@Test
	void reposicionaSinSitioRechaza() throws Exception {
		FirmaZenvizoPades fz = firmador(false);
		try (PDDocument d = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.A4);
			d.addPage(p);
			PDAcroForm af = new PDAcroForm(d);
			PDSignatureField campo = new PDSignatureField(af);
			// The widget covers the whole 595x842 page, so any box collides; it is added to the
			// field and to the page annotations.
			campo.getWidgets().get(0).setRectangle(new PDRectangle(0, 0, 595, 842));
			p.getAnnotations().add(campo.getWidgets().get(0));
			// A 20x20 box near the top right lies inside the full-page widget.
			assertTrue(fz.hayColisionDeFirma(p, af, new BoundingBox(500, 800, 520, 820)));
			fz.setAspectoFirmaImagenTipo1(null, false, null, 0, 0, 200, 100, 1);
			// With no free spot for the 200x100 box, repositioning throws 'No hay sitio en la
			// página'.
			Exception e = assertThrows(Exception.class, () -> fz.reposicionaFirmaSiSolapa(p, af));
			assertTrue(e.getMessage().contains("No hay sitio en la página"), e.getMessage());
		}
	}
}
