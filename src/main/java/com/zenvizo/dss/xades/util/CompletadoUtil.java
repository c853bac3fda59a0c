package com.zenvizo.dss.xades.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Completado de la última firma de un XML con varias firmas hijas de la raíz.
 * Se trabaja sobre los bytes para que las firmas anteriores queden intactas.
 */
public class CompletadoUtil {

	/**
	 * Escribe el documento sin las firmas hijas de la raíz salvo la última.
	 * @param isFirma documento con una o varias firmas
	 * @param os documento con únicamente la última firma
	 * @throws Exception
	 */
	public static void obtenerDocumentoConUltimaFirma(InputStream isFirma, OutputStream os) throws Exception {
		byte[] xml = isFirma.readAllBytes();
		List<int[]> firmas = obRangosFirmas(xml);
		int pos = 0;
		for (int i = 0; i < firmas.size() - 1; i++) {
			os.write(xml, pos, firmas.get(i)[0] - pos);
			pos = firmas.get(i)[1];
		}
		os.write(xml, pos, xml.length - pos);
	}

	/**
	 * Escribe el original con su última firma sustituida por la última firma del documento completado.
	 * @param ultimaFirmaCompleta documento devuelto por la extensión de DSS
	 * @param original documento original con todas sus firmas
	 * @param os documento final
	 * @throws Exception
	 */
	public static void sustituirUltimaFirma(InputStream ultimaFirmaCompleta, InputStream original, OutputStream os) throws Exception {
		byte[] completa = ultimaFirmaCompleta.readAllBytes();
		byte[] xml = original.readAllBytes();
		List<int[]> lc = obRangosFirmas(completa);
		List<int[]> lo = obRangosFirmas(xml);
		int[] rc = lc.get(lc.size() - 1);
		int[] ro = lo.get(lo.size() - 1);
		os.write(xml, 0, ro[0]);
		os.write(completa, rc[0], rc[1] - rc[0]);
		os.write(xml, ro[1], xml.length - ro[1]);
	}

	/**
	 * Rangos de bytes [inicio, fin) de los elementos Signature hijos directos de la raíz.
	 */
	static List<int[]> obRangosFirmas(byte[] xml) throws Exception {
		List<int[]> ret = new ArrayList<int[]>();
		int prof = 0;
		int inicio = -1;
		int i = buscar(xml, "<", 0, false);
		while (i >= 0) {
			int fin;
			if (empiezaPor(xml, i, "<!--")) {
				fin = buscar(xml, "-->", i, true) + 3;
			} else if (empiezaPor(xml, i, "<![CDATA[")) {
				fin = buscar(xml, "]]>", i, true) + 3;
			} else if (empiezaPor(xml, i, "<?") || empiezaPor(xml, i, "<!")) {
				fin = buscar(xml, ">", i, true) + 1;
			} else {
				// fin de etiqueta sin contar los '>' de los valores de atributos
				fin = i + 1;
				byte comilla = 0;
				while (fin < xml.length && (comilla != 0 || xml[fin] != '>')) {
					if (comilla == 0 && (xml[fin] == '"' || xml[fin] == '\'')) {
						comilla = xml[fin];
					} else if (comilla == xml[fin]) {
						comilla = 0;
					}
					fin++;
				}
				if (fin == xml.length) {
					throw new Exception("XML de firma mal formado.");
				}
				fin++;
				if (xml[i + 1] == '/') {
					prof--;
					if (prof == 1 && inicio >= 0) {
						ret.add(new int[] {inicio, fin});
						inicio = -1;
					}
				} else {
					boolean vacio = xml[fin - 2] == '/';
					if (prof == 1 && esFirma(xml, i + 1)) {
						if (vacio) {
							ret.add(new int[] {i, fin});
						} else {
							inicio = i;
						}
					}
					if (!vacio) {
						prof++;
					}
				}
			}
			i = buscar(xml, "<", fin, false);
		}
		if (ret.isEmpty()) {
			throw new Exception("No se han encontrado firmas en el XML.");
		}
		return ret;
	}

	//nombre de la etiqueta en pos es Signature, con o sin prefijo
	private static boolean esFirma(byte[] xml, int pos) {
		int fin = pos;
		while (fin < xml.length && xml[fin] != '>' && xml[fin] != '/' && !Character.isWhitespace(xml[fin])) {
			fin++;
		}
		String nombre = new String(xml, pos, fin - pos, StandardCharsets.UTF_8);
		return nombre.equals("Signature") || nombre.endsWith(":Signature");
	}

	private static boolean empiezaPor(byte[] xml, int pos, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		if (pos + b.length > xml.length) {
			return false;
		}
		for (int j = 0; j < b.length; j++) {
			if (xml[pos + j] != b[j]) {
				return false;
			}
		}
		return true;
	}

	private static int buscar(byte[] xml, String s, int desde, boolean obligatorio) throws Exception {
		for (int j = desde; j < xml.length; j++) {
			if (empiezaPor(xml, j, s)) {
				return j;
			}
		}
		if (obligatorio) {
			throw new Exception("XML de firma mal formado.");
		}
		return -1;
	}
}
