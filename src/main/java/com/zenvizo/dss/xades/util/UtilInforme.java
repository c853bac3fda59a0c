/*
 * Turns a validation-report tree of NodoInformeValidacion nodes into simpler forms: a trimmed tree
 * with issuer, time and roles for each signature row, and a String table of five columns for each
 * signature. Both walkers read the tree the same way. Signature rows start at child 2 of the root,
 * or at child 3 when child 1 carries ICON_ERROR. Inside each row, child 2 holds the certificate
 * and child 3 the roles. Leaf values are read with obCadenaValorArbol, and the instance form takes
 * a fallback message from the Inter of its UtilFirma.
 */
package com.zenvizo.dss.xades.util;

import com.zenvizo.dss.utilfirma.Inter;

import eu.europa.esig.dss.jaxb.object.Message;

import java.util.List;

public class UtilInforme {

	private UtilFirma utilFirma = null;
	/**
	 * Message lookup used only for the text put in the reason column when a row has neither roles
	 * nor a reason.
	 */
	private Inter inter = null;

	public UtilInforme(UtilFirma uf) {
		utilFirma = uf;
		inter = uf.getInter();
	}

	/**
	 * Función que optimiza los nodos del árbol para simplificar la información.
	 */
	public static NodoInformeValidacion obInformeExtractoSimplificado(
			NodoInformeValidacion niv) throws Exception {
		NodoInformeValidacion ret = null;

		// The result root comes from obCopiaSinHijos on niv, and the simplified rows are appended
		// to it in order.
		ret = niv.obCopiaSinHijos();

		// Example: with 6 children and child 1 marked ICON_ERROR, that error node is copied into
		// the result and rows are read from indices 3 to 5, giving three rows; otherwise rows
		// start at index 2.
		int saltaHastaNodohijo = 2;
		if (niv.hijosGet(1).getCodIcono() == NodoInformeValidacion.ICON_ERROR) {
			saltaHastaNodohijo = 3;
			ret.hijosAdd(niv.hijosGet(1).obCopiaSinHijos());
		}

		int numFirmas = niv.hijosSize() - saltaHastaNodohijo;
		for (int c1 = 0; c1 < numFirmas; c1++) {
			NodoInformeValidacion nFila = niv.hijosGet(c1 + saltaHastaNodohijo);
			NodoInformeValidacion nFilaSimple = nFila.obCopiaSinHijos();
			ret.hijosAdd(nFilaSimple);
			// Una fila sin certificado, sello y roles termina el extracto
			if (nFila.hijosSize() < 4)
				break;

			// Within a row, child 2 is the certificate node and child 3 the roles node. The issuer
			// comes from the certificate's child 0.
			NodoInformeValidacion nCert = nFila.hijosGet(2);
			// The issuer leaf keeps the icon of the certificate's first child, so a problem
			// flagged there stays visible in the extract.
			String sEmisor = obCadenaValorArbol(nCert.hijosGet(0).getMensaje());
			nFilaSimple.hijosAdd(new NodoInformeValidacion(nCert.hijosGet(0)
					.getCodIcono(), "Emisor", sEmisor));

			NodoInformeValidacion nSello = NodoInformeValidacion
					.obtenerNodoConId("infoValidaSello", nFila);
			String sHora;
			// With more than two children, the stamp's child 2 gives the time; otherwise the
			// signing date looked up by id within the stamp node, if found, is put before the text
			// of the stamp's first child.
			if (nSello.hijosSize() > 2) {
				sHora = obCadenaValorArbol(nSello.hijosGet(2).getMensaje());
			} else {
				NodoInformeValidacion horaSinSello = NodoInformeValidacion
						.obtenerNodoConId("infoValidaFechaFirma", nSello);
				if (horaSinSello != null) {
					String aux1 = obCadenaValorArbol(horaSinSello.getMensaje());
					sHora = aux1 + " " + nSello.hijosGet(0).getMensaje();
				} else {
					sHora = nSello.hijosGet(0).getMensaje();
				}
			}
			nFilaSimple.hijosAdd(new NodoInformeValidacion(nSello.getCodIcono(),
					"Hora", sHora));

			// Roles are the role node's children from index 1 on, joined with ", ", and child 0 is
			// skipped; example: four children whose values are A, B, C after the first give "A, B,
			// C", while one child or none gives no roles leaf.
			String roles = "";
			int r = 1;
			if (nFila.hijosGet(3).hijosSize() > 1) {
				roles += obCadenaValorArbol(nFila.hijosGet(3).hijosGet(r)
						.getMensaje());
			}
			for (r = 2; r < nFila.hijosGet(3).hijosSize(); r++) {
				roles += ", "
						+ obCadenaValorArbol(nFila.hijosGet(3).hijosGet(r)
								.getMensaje());
			}
			if (!"".equals(roles)) {
				nFilaSimple.hijosAdd(new NodoInformeValidacion(nFila.hijosGet(3)
						.getCodIcono(), "", roles));
			}
		}

		return ret;
	}

	/**
	 * Función de apoyo para obtener vlores a partir de un registro del árbol
	 * normal proporcionado por el DSS
	 */
	public static String obCadenaValorArbol(String descripcion) {
		// Example: "Issuer: X" returns "X", and only the first separator counts, so "a: b: c"
		// gives "b: c"; text without ": " is returned whole.
		int i = descripcion.indexOf(": ");
		if (i > -1)
			return descripcion.substring(i + 2);
		else
			return descripcion;
	}

	public static void incluirHashInforme(NodoInformeValidacion niv,
			String hashHTML) {
		// The new node goes before all existing children, so every other child's index rises by
		// one.
		niv.hijosAddFirst(new NodoInformeValidacion(
				NodoInformeValidacion.ICON_INFO, "idHash", hashHTML));
	}

	/**
	 * Builds one row per signature with columns 0 holder name, 1 roles or reason, 2 date, 3 issuer
	 * and 4 the value of certificate child 2; a root marked ICON_ERROR is refused before any row
	 * is read.
	 */
	public String[][] generaInfoJustificanteArbol3y5(
			NodoInformeValidacion ultimoInformeValidacion) throws Exception {

		if (ultimoInformeValidacion != null
				&& ultimoInformeValidacion.getCodIcono() == NodoInformeValidacion.ICON_ERROR)
			throw new Exception(
					"No se genera copia porque la verificación es inválida.");

		// Inside this block any Throwable, including the missing-report case, is replaced by one
		// generic message, so the specific cause is not passed on.
		try {
			String[][] ret = null;

			if (ultimoInformeValidacion == null)
				throw new Exception("No hay informe de validación activo");

			int saltaHastaNodohijo = 2;
			if (ultimoInformeValidacion.hijosGet(1).getCodIcono() == NodoInformeValidacion.ICON_ERROR)
				saltaHastaNodohijo = 3;

			int numFirmas = ultimoInformeValidacion.hijosSize()
					- saltaHastaNodohijo;
			ret = new String[numFirmas][5];
			for (int c1 = 0; c1 < numFirmas; c1++) {
				NodoInformeValidacion nFila = ultimoInformeValidacion
						.hijosGet(c1 + saltaHastaNodohijo);

				// titular
				ret[c1][0] = ""
						+ obCadenaValorArbol(nFila.hijosGet(1).getMensaje());

				NodoInformeValidacion nCert = nFila.hijosGet(2);

				ret[c1][3] = ""
						+ obCadenaValorArbol(nCert.hijosGet(0).getMensaje());
				ret[c1][4] = ""
						+ obCadenaValorArbol(nCert.hijosGet(2).getMensaje());
				// Extended certificate data is used only when child 4 exists and has at least six
				// children: children 3 to 5 give name and surnames, and id lookups give the alias
				// and the policy OID.
				if (nCert.hijosSize() > 4) {
					NodoInformeValidacion nAmpliada = nCert.hijosGet(4);
					if (nAmpliada.hijosSize() > 5) {

						String nomb = obCadenaValorArbol(nAmpliada.hijosGet(3)
								.getMensaje());
						String ape1 = obCadenaValorArbol(nAmpliada.hijosGet(4)
								.getMensaje());
						String ape2 = obCadenaValorArbol(nAmpliada.hijosGet(5)
								.getMensaje());

						NodoInformeValidacion nAlias = NodoInformeValidacion
								.obtenerNodoConId("infoValidaAlias", nAmpliada);
						String alias = obCadenaValorArbol(nAlias.getMensaje());

						NodoInformeValidacion nOID = NodoInformeValidacion
								.obtenerNodoConId("infoValidaPolOID",
										nAmpliada);
						String oidc = obCadenaValorArbol(nOID.getMensaje());

						// The composed name replaces the holder only when a name exists and the
						// policy OID differs from the listed one; a non-empty alias then overrides
						// either value.
						if (!"".equals(nomb)
								&& !oidc.equals("1.3.6.1.4.1.8149.3.5.4.0"))
							ret[c1][0] = nomb + " " + ape1 + " " + ape2;
						if (!"".equals(alias))
							ret[c1][0] = alias;

					}
				}

				// razon: los roles si los hay, si no el motivo de la firma
				String roles = "";
				int r = 1;
				if (nFila.hijosGet(3).hijosSize() > 1)
					roles += obCadenaValorArbol(nFila.hijosGet(3).hijosGet(r)
							.getMensaje());
				for (r = 2; r < nFila.hijosGet(3).hijosSize(); r++)
					roles += ", "
							+ obCadenaValorArbol(nFila.hijosGet(3).hijosGet(r)
									.getMensaje());
				if (!roles.equals("")) {
					ret[c1][1] = roles;
				} else {
					// Without roles, the value of the reason node is used; when that node is
					// absent or its value is empty, the Inter message is used instead.
					NodoInformeValidacion nMotivo = NodoInformeValidacion
							.obtenerNodoConId("infoValidaMotivo", nFila);
					String reason = "";
					if (nMotivo != null)
						reason = obCadenaValorArbol(nMotivo.getMensaje());
					if ("".equals(reason) == false)
						ret[c1][1] = reason;
					else
						ret[c1][1] = inter.obMen("infoGenCopiaNoRolNoMotivo");
				}

				// fecha
				NodoInformeValidacion nSello = NodoInformeValidacion
						.obtenerNodoConId("infoValidaSello", nFila);
				if (nSello.hijosSize() > 2) {
					String aux1 = obCadenaValorArbol(nSello.hijosGet(2)
							.getMensaje());
					// Only the text before the first space is kept, so "aaa bbb" gives "aaa"; text
					// with no space makes substring throw, which surfaces as the generic error.
					ret[c1][2] = aux1.substring(0, aux1.indexOf(' '));
				} else {
					NodoInformeValidacion horaSinSello = NodoInformeValidacion
							.obtenerNodoConId("infoValidaFechaFirma", nSello);
					if (horaSinSello != null) {
						String aux1 = obCadenaValorArbol(horaSinSello
								.getMensaje());
						ret[c1][2] = aux1.substring(0, aux1.indexOf(' '));
					} else {
						// With no stamp time and no signing date, the date column holds an empty
						// string rather than null.
						ret[c1][2] = "";
					}
				}
			}
			if (ret == null)
				throw new Exception("No hay datos para tabla de firmas");
			return ret;
		} catch (Throwable e) {
			throw new Exception("Error obteniendo información de tabla de firmas del PDF");
		}
	}

	// ////////// FUNCION DE CONCATENACION
	/**
	 * Función para opener una lista de cadenas de un List<String> utilizando un
	 * separador intermedio.
	 */
	public static String listaCadenas(List<String> cads, String sep) {
		// Example: ["a","b","c"] with " | " gives "a | b | c"; an empty list gives "" and a
		// one-item list gives that item with no separator.
		String ret = "";
		if (cads.size() > 0)
			ret = cads.get(0);
		for (int c1 = 1; c1 < cads.size(); c1++) {
			ret += sep + cads.get(c1);
		}

		return ret;
	}

	/**
	 * idem para List<Message>
	 */
	public static String listaCadenasMsg(List<Message> cads, String sep) {
		// Same joining as listaCadenas, applied to the getValue text of each Message.
		String ret = "";
		if (cads.size() > 0)
			ret = cads.get(0).getValue();
		for (int c1 = 1; c1 < cads.size(); c1++) {
			ret += sep + cads.get(c1).getValue();
		}

		return ret;
	}

}
