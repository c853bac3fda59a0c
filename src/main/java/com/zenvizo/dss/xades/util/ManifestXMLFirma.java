package com.zenvizo.dss.xades.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Composición de los XML de firma con manifest: las firmas enveloping se alojan bajo un nodo AFIRMA.
 * Las firmas se copian byte a byte para que sigan siendo válidas.
 */
public class ManifestXMLFirma {

	private static final String cierreAFIRMA = "</AFIRMA>";

	/**
	 * Encapsula la firma enveloping con manifest bajo un nodo raíz AFIRMA.
	 * @param firmaManifest firma con ds:Signature como raíz
	 * @param os documento AFIRMA con la firma
	 * @throws Exception
	 */
	public static void addNodoEncapsuladoAFirma(InputStream firmaManifest, OutputStream os) throws Exception {
		byte[] firma = firmaManifest.readAllBytes();
		String texto = new String(firma, StandardCharsets.ISO_8859_1);
		int pos = 0;
		// sin la declaración XML de la firma
		if (texto.startsWith("<?xml")) {
			pos = texto.indexOf("?>") + 2;
		}
		os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<AFIRMA>".getBytes(StandardCharsets.UTF_8));
		os.write(firma, pos, firma.length - pos);
		os.write(cierreAFIRMA.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Añade la firma del documento AFIRMA nuevo al final del documento AFIRMA previo.
	 * @param nuevaFirma documento AFIRMA con la nueva firma
	 * @param firmaPrevia documento AFIRMA con las firmas previas
	 * @param os documento AFIRMA con todas las firmas
	 * @throws Exception
	 */
	public static void addNodoFirmaMultifirmaPrevia(InputStream nuevaFirma, InputStream firmaPrevia, OutputStream os) throws Exception {
		byte[] nueva = nuevaFirma.readAllBytes();
		byte[] previa = firmaPrevia.readAllBytes();
		List<int[]> firmas = CompletadoUtil.obRangosFirmas(nueva);
		int[] r = firmas.get(firmas.size() - 1);
		int cierre = new String(previa, StandardCharsets.ISO_8859_1).lastIndexOf(cierreAFIRMA);
		if (cierre < 0) {
			throw new Exception("La firma previa no tiene nodo AFIRMA.");
		}
		os.write(previa, 0, cierre);
		os.write(nueva, r[0], r[1] - r[0]);
		os.write(previa, cierre, previa.length - cierre);
	}
}
