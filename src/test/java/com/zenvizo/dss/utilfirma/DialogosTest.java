/*
 * Tests the certificate selection list models and their cell renderer without opening any dialog.
 * cargaP12 opens a PKCS#12 store through UtilFirma and passes each key's certificate to
 * rellenaInfoCertificado. The tests then read back the TDatosCertLista rows, their state text and
 * the icon the renderer picks. The constructor flags and the issuer and subject filters of
 * LMSeleccionCertificado decide which certificates enter the list.
 */
package com.zenvizo.dss.utilfirma;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvizo.dss.EntornoPruebas;
import com.zenvizo.dss.xades.util.UtilFirma;

import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;

import java.awt.Container;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

public class DialogosTest {

	/**
	 * The same format is passed to the models, so the expected 'Válido hasta' dates match their
	 * state texts.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	// El selector carga los PKCS12 como tras pedir el PIN; estado, hash, PIN e icono de pkcs12 o de no válido
	@Test
	public void seleccionCertificadoPkcs12() throws Exception {
		// With these flags the expired certificate is still listed, with state 'Caducado o no
		// válido' and the invalid icon; each row keeps the store path, key index, SHA-256 hash and
		// PIN.
		LMSeleccionCertificado mo = new LMSeleccionCertificado(EntornoPruebas.globalFirma(), true, false, true, null, null);
		cargaP12(mo, "buena");
		cargaP12(mo, "caducada");
		assertEquals(2, mo.getSize());
		TDatosCertLista buena = (TDatosCertLista) mo.get(0);
		X509Certificate cert = EntornoPruebas.cert("buena");
		assertEquals("Válido hasta: " + sdf.format(cert.getNotAfter()), buena.estado);
		assertEquals("PRUEBAS BUENA JUAN - 12345678Z", buena.emitidoCorto);
		assertEquals("CA Pruebas Zenvizo", buena.emisorCorto);
		assertEquals(EntornoPruebas.almacen("buena"), buena.almacen);
		assertEquals(0, buena.alias2);
		assertEquals(new UtilFirma().getCertificateHashSha256(cert), buena.hashCert);
		assertArrayEquals(EntornoPruebas.clave(), buena.pin);
		assertTrue(icono(mo, 0).endsWith("/certificate_pkcs12.png"), icono(mo, 0));
		TDatosCertLista caducada = (TDatosCertLista) mo.get(1);
		assertEquals("Caducado o no válido", caducada.estado);
		assertTrue(icono(mo, 1).endsWith("/certicon_novalido.png"), icono(mo, 1));
	}

	// Solo válidos descarta el caducado; con filtros de emisor y sujeto solo entra el que casa con ambos
	@Test
	public void seleccionCertificadoFiltros() throws Exception {
		GlobalFirma gf = EntornoPruebas.globalFirma();
		// With these flags only valid certificates enter, so the expired one loaded first leaves
		// no row.
		LMSeleccionCertificado mo = new LMSeleccionCertificado(gf, false, true, false, null, null);
		cargaP12(mo, "caducada");
		cargaP12(mo, "buena");
		assertEquals(1, mo.getSize());
		assertEquals("PRUEBAS BUENA JUAN - 12345678Z", ((TDatosCertLista) mo.get(0)).emitidoCorto);
		// Issuer filter 'zenvizo' and subject filter 87654321X: buena fails the subject filter,
		// and the revoked certificate is listed because revocation does not exclude it here.
		mo = new LMSeleccionCertificado(gf, false, false, false, new String[] { "zenvizo" }, new String[] { "87654321X" });
		cargaP12(mo, "buena");
		cargaP12(mo, "revocada");
		assertEquals(1, mo.getSize());
		assertEquals(EntornoPruebas.almacen("revocada"), ((TDatosCertLista) mo.get(0)).almacen);
	}

	// La lista de confianza tiene un elemento por certificado, raíces sin CN por su OU, e icono genérico si es válido
	@Test
	public void listaConfianza() throws Exception {
		GlobalFirma gf = EntornoPruebas.globalFirma();
		gf.cargaCertificadosDefecto();
		List<X509Certificate> certs = gf.listaCertsConfianza();
		LMSeleccionCertificadoListaConfianza mo = new LMSeleccionCertificadoListaConfianza();
		mo.rellenaDatos(certs);
		// One row per trusted certificate, six in all, and row i holds the same object as
		// certs[i], so order is kept.
		assertEquals(6, mo.getSize());
		boolean fnmt = false;
		for (int i = 0; i < mo.getSize(); i++) {
			TDatosCertLista d = (TDatosCertLista) mo.get(i);
			assertSame(certs.get(i), d.cert);
			assertEquals("Confianza", d.almacen);
			assertEquals(GlobalFirma.getEstadoCertCaducado(d.cert, sdf), d.estado);
			fnmt |= "AC RAIZ FNMT-RCM".equals(d.emitidoCorto);
			// The generic icon is checked only for rows whose state starts with 'Válido'.
			if (d.estado.startsWith("Válido")) {
				assertTrue(icono(mo, i).endsWith("/certicon.png"), icono(mo, i));
			}
		}
		assertTrue(fnmt);
	}

	/** Lo que hace rellenaDatosPkcs12 tras preguntar el PIN. */
	private void cargaP12(LMSeleccionCertificado mo, String nombre) throws Exception {
		// Goes through the store keys without the PIN prompt; the manager is closed in finally
		// even when a row fails.
		AbstractSignatureTokenConnection manager = new UtilFirma().obManager(EntornoPruebas.almacen(nombre), EntornoPruebas.clave());
		try {
			for (int i = 0; i < manager.getKeys().size(); i++) {
				mo.rellenaInfoCertificado(EntornoPruebas.almacen(nombre), i, manager.getKeys().get(i).getCertificate().getCertificate(), sdf,
						EntornoPruebas.clave());
			}
		} finally {
			UtilFirma.cerrarManager(manager);
		}
	}

	/** Descripción (URL) del icono que el renderer pone a la fila. */
	private static String icono(ListModel mo, int i) {
		// Renders row i with a throwaway JList; the icon is found as the first child of the first
		// child of the row, so a layout change in LCRSeleccionCertificado breaks this lookup.
		Container fila = (Container) new LCRSeleccionCertificado().getListCellRendererComponent(new JList(mo), mo.getElementAt(i), i, false, false);
		JLabel etiqueta = (JLabel) ((Container) fila.getComponent(0)).getComponent(0);
		return ((ImageIcon) etiqueta.getIcon()).getDescription();
	}
}
