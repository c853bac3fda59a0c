package com.zenvizo.dss.xades.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Nodo que se utiliza para mantener un árbol con información a mostrar en la validación hasta las hojas de los archivos de firma.
 *
 */
public class NodoInformeValidacion {

	/**
	 * Holds one of the ICON_ constants. Any other value is shown as "CODIGO DE ICONO DESCONOCIDO".
	 */
	private int codIcono;
	private String mensaje;
	private String id; // un valor id para poder verificar la existencia de un nodo en el arbol
	private ArrayList<NodoInformeValidacion> hijos;
	
	/**
	 * objeto java sobre el que facilitar información, como X509Certificate, cuya información (getIssuerDN().getName()) se pondrá entre el icono y el mensaje cuando exista.
	 */
	public Object objeto = null;

	// codIcono
	public static final int ICON_ERROR = -1;
	/**
	 * Severity checks compare equality, never numeric order.
	 */
	public static final int ICON_WARN = 0;  // alerta con icono amarillo
	public static final int ICON_QUEST = 1;  // alerta con icono interrogante
	public static final int ICON_NOICON = 2; // sin icono
	public static final int ICON_INFO = 3;   // información con icono verde
	public static final int ICON_OK = 4;  // info con el icono de ok


	/**
	 * Crea un nodo con la descripción del código de icono a mostrar, su id y el mensaje al usuario.
	 * @param cIco código que indica el icono a mostrar, en ICON_XXX
	 * @param pid
	 * @param men
	 */
	public NodoInformeValidacion(int cIco, String pid, String men) {
		codIcono = cIco;
		mensaje = men;
		id = pid;
		hijos = new ArrayList<NodoInformeValidacion>();
	}
	
	/**
	 * Copia conservando el id y mensaje pero no los hijos.
	 */
	public NodoInformeValidacion obCopiaSinHijos() {
		// The copy shares the same objeto reference and starts with an empty child list.
		NodoInformeValidacion ret = new NodoInformeValidacion(codIcono, id, mensaje);
		ret.objeto = this.objeto;
		return ret;
	}
	
	/**
	 * Obtiene la descripción literal del icono a mostrar (ERROR, ADVERTENCIA, OK, INTERROGANTE, SINICONO, INFORMACION.)
	 * @return
	 */
	public String getDescripcionIcono(){
		String ret = "";
		if (codIcono == ICON_ERROR){ ret = "ERROR"; }
		else if (codIcono == ICON_WARN){ ret = "ADVERTENCIA"; }
		else if (codIcono == ICON_QUEST){ ret = "INTERROGANTE"; }
		else if (codIcono == ICON_NOICON){ ret = "SINICONO"; }
		else if (codIcono == ICON_INFO){ ret = "INFORMACION"; }
		else if (codIcono == ICON_OK){ ret = "OK"; }
		else{ ret = "CODIGO DE ICONO DESCONOCIDO"; }
		return ret;
	}
	
	
	/**
	 * Desde las hojas del árbol, corrige los códigos de iconos de los nodos padres
	 * ajustándolos según tres niveles de gravedad: error (hijo con error), advertencia (hijo con advertencia),
	 * interrogativo (hijo con interrogante).
	 */
	public void ajustaIconosPadresErrores() {
		// Post-order: children are adjusted first, so an error deep in a leaf climbs to the root.
		// ERROR always wins; WARN never replaces ERROR; QUEST replaces neither. A parent is never
		// lowered: an ERROR parent whose children are all OK stays ERROR.
		if (hijos.size()>0) {
			for (int c1 = 0; c1<hijos.size(); c1++) {
				hijos.get(c1).ajustaIconosPadresErrores();
			}
			if (algunHijoConIcono(NodoInformeValidacion.ICON_ERROR)){
				codIcono = ICON_ERROR;
			} else if ((algunHijoConIcono(NodoInformeValidacion.ICON_WARN)) && (codIcono != ICON_ERROR)) {
				codIcono = ICON_WARN;
			} else if ((algunHijoConIcono(NodoInformeValidacion.ICON_QUEST)) && (codIcono != ICON_ERROR)&& (codIcono != ICON_WARN)) {
				codIcono = ICON_QUEST;
			}
		}
	}

	/**
	 * Indica si algún nodo hijo tiene el icono indicado
	 * @param i tipo de icono a comprobar.
	 * @return
	 */
	public boolean algunHijoConIcono(int i) {
		boolean ret = false;
		// Only direct children are checked; deeper levels count only after
		// ajustaIconosPadresErrores has propagated them.
		for (int c1 = 0; c1<hijos.size(); c1++) {
			if (hijos.get(c1).codIcono == i) {
				ret = true;
			}
		}
		return ret;
	}

	public int getCodIcono() {
		return codIcono;
	}

	public String getMensaje() {
		return mensaje;
	}
	
	public void setMensaje(String men) {
		mensaje = men;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String pid) {
		id = pid;
	}

	public void hijosAdd(NodoInformeValidacion n) {
		hijos.add(n);
	}
	
	public void hijosAddFirst(NodoInformeValidacion n) {
		// Inserts at index 0 and shifts the existing children right.
		hijos.add(0, n);
	}
	
	public void hijosInsert(NodoInformeValidacion n, int i) {
		hijos.add(i, n);
	}
	/**
	 * Devuelve el número de hijos del nodo
	 * @return
	 */
	public int hijosSize() {
		return hijos.size();
	}
	
	/**
	 * Obtiene el hijo correspondiente a la posición pasada como parámetro
	 * @return
	 */
	public NodoInformeValidacion hijosGet(int i) {
		return hijos.get(i);
	}
	
	
	
	/**
	 * Da por la salida estándar la información del árbol de validación (mensajes y nodos hijos)
	 */
	public void imprimeArbol(int nivel) {
		// Indentation is four spaces per level, e.g. nivel 2 gives 8 spaces.
		String sNivel = "";
		for (int c1 = 0; c1<nivel; c1++) {
			sNivel += "    ";
		}
		if (objeto != null) {
			if (objeto instanceof X509Certificate) {
				X509Certificate cer = (X509Certificate)objeto;
				System.out.println(sNivel + getDescripcionIcono() + ". Cert: " + cer.getIssuerDN().getName() + " " + getMensaje());
			} else if (objeto instanceof Date) {
				System.out.println(sNivel + getDescripcionIcono() + ". Date: " + objeto.toString() + " " + getMensaje());
			} else {
				System.out.println(sNivel + getDescripcionIcono() + ". Object: " + objeto.toString() + " " + getMensaje());
			}
		} else {
			System.out.println(sNivel + getDescripcionIcono() + ": " + getMensaje());
		}
		for (int c1 = 0; c1<hijosSize(); c1++) {
			hijosGet(c1).imprimeArbol(nivel+1);
		}
	}
	
	/**
	 * Añade al StringBuffer la información del árbol de validación (mensajes y nodos hijos)
	 */
	public void imprimeArbol(StringBuffer sb, int nivel) {
		String sNivel = "";
		for (int c1 = 0; c1<nivel; c1++) {
			sNivel += "    ";
		}
		if (objeto != null) {
			if (objeto instanceof X509Certificate) {
				X509Certificate cer = (X509Certificate)objeto;
				sb.append(sNivel + getDescripcionIcono() + ". Cert: " + cer.getIssuerDN().getName() + " " + getMensaje() + "\n");
			} else if (objeto instanceof Date) {
				sb.append(sNivel + getDescripcionIcono() + ". Date: " + objeto.toString() + " " + getMensaje() + "\n");
			} else {
				sb.append(sNivel + getDescripcionIcono() + ". Object: " + objeto.toString() + " " + getMensaje() + "\n");
			}
		} else {
			sb.append(sNivel + getDescripcionIcono() + ": " + getMensaje() + "\n");
		}
		for (int c1 = 0; c1<hijosSize(); c1++) {
			hijosGet(c1).imprimeArbol(sb, nivel+1);
		}
	}
	
	/**
	 * Obtiene el conjunto de mensajes de los avisos de error que se han producido en el arbol de validación separados por "|" a partir de un nodo del mismo.
	 * @param erroresPrevios errores identificados en el mismo nivel del arbol, para que se añadan a los existentes (puede pasarse en blanco para obtener los errores del árbol)
	 * @param nodo
	 * @return
	 */
	public static String obTodosMensajesErrorArbol(String erroresPrevios, NodoInformeValidacion nodo) {
		// Pre-order, so a parent's message comes before its children's. " | " is added only when
		// the accumulated text is non-empty, e.g. root "A" and child "B" give "A | B".
		String ret = erroresPrevios;
		if (nodo.codIcono == ICON_ERROR) {
			if ("".equals(ret)) {
				ret += nodo.getMensaje();				
			} else {
				ret += " | " + nodo.getMensaje();
			}
		}
		for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
			ret = obTodosMensajesErrorArbol(ret, nodo.hijosGet(c1));
		}
		return ret;
	}
	
	/**
	 * Obtiene el conjunto de mensajes de los avisos de error y de advertencia que se han producido en el arbol de validación separados por "|" a partir de un nodo del mismo.
	 * @param erroresPrevios errores identificados en el mismo nivel del arbol, para que se añadan a los existentes (puede pasarse en blanco para obtener los errores del árbol)
	 * @param nodo
	 * @return
	 */
	public static String obTodosMensajesErrorMasAdvertenciaArbol(String erroresPrevios, NodoInformeValidacion nodo) {
		String ret = erroresPrevios;
		if ((nodo.codIcono == ICON_ERROR) || (nodo.codIcono == ICON_WARN)) {
			if ("".equals(ret)) {
				ret += nodo.getMensaje();				
			} else {
				ret += " | " + nodo.getMensaje();
			}
		}
		for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
			ret = obTodosMensajesErrorMasAdvertenciaArbol(ret, nodo.hijosGet(c1));
		}
		return ret;
	}

	/**
	 * Same traversal as obTodosMensajesErrorArbol: inner nodes with ICON_ERROR are included as
	 * well as leaves.
	 */
	public static String obTodosMensajesErrorArbolHojas(String erroresPrevios, NodoInformeValidacion nodo) {
		String ret = erroresPrevios;
		if (nodo.codIcono == ICON_ERROR) {
			if ("".equals(ret)) {
				ret += nodo.getMensaje();				
			} else {
				ret += " | " + nodo.getMensaje();
			}
		}
		for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
			ret = obTodosMensajesErrorArbolHojas(ret, nodo.hijosGet(c1));
		}
		return ret;
	}
	/**
	 * Same traversal as obTodosMensajesErrorMasAdvertenciaArbol, so inner nodes are included too.
	 */
	public static String obTodosMensajesErrorMasAdvertenciaArbolHojas(String erroresPrevios, NodoInformeValidacion nodo) {
		String ret = erroresPrevios;
		if ((nodo.codIcono == ICON_ERROR) || (nodo.codIcono == ICON_WARN)) {
			if ("".equals(ret)) {
				ret += nodo.getMensaje();				
			} else {
				ret += " | " + nodo.getMensaje();
			}
		}
		for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
			ret = obTodosMensajesErrorMasAdvertenciaArbolHojas(ret, nodo.hijosGet(c1));
		}
		return ret;
	}

	/**
	 * Busca en un árbol de nodos si existe un nodo que tenga el id pasado como parámetro.
	 */
	public static boolean comprobarAlgunNodoConId(String pid, NodoInformeValidacion nodo) {
		NodoInformeValidacion ret = obtenerNodoConId(pid, nodo);
		if (ret == null) {
			return false;
		}
		return true;
	}
	/**
	 * Busca en un árbol de nodos un nodo que tenga el id pasado como parámetro y lo obtiene.
	 */
	public static NodoInformeValidacion obtenerNodoConId(String pid, NodoInformeValidacion nodo) {
		NodoInformeValidacion ret = null;
		// Depth-first pre-order; the first match is returned. A null pid throws, and a node whose
		// id is null never matches.
		if (pid.equals(nodo.id)) {
			return nodo;
		}
		for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
			ret = obtenerNodoConId(pid, nodo.hijosGet(c1));
			if (ret != null) {
				return ret;
			}
		}
		return ret;
	}


	/**
	 * Obtiene los ids de todos los nodos que contengan el principio del id pasado como parámetro.
	 */
	public static void obtenerIdsNodosConIdInicial(String pidInicial, NodoInformeValidacion nodo, List<String> listaIds) {
		NodoInformeValidacion ret = null;
		// When a node matches, its descendants are not visited, so matching ids nested under a
		// match are not listed. A null node id throws NullPointerException.
		if (nodo.id.startsWith(pidInicial)) {
			listaIds.add(nodo.id);
		} else {			
			for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
				obtenerIdsNodosConIdInicial(pidInicial, nodo.hijosGet(c1), listaIds);
			}
		}
		return;
	}
	
	
	
	
	/**
	 * Obtiene los objetos de nodo de todos los nodos que contengan el principio del id pasado como parámetro.
	 */
	public static void obtenerObjNodosConIdInicial(String pidInicial, NodoInformeValidacion nodo, List<NodoInformeValidacion> listaNodos) {
		NodoInformeValidacion ret = null;
		// As in obtenerIdsNodosConIdInicial, the descent stops at the first matching node on each
		// branch.
		if (nodo.id.startsWith(pidInicial)) {
			listaNodos.add(nodo);
		} else {			
			for (int c1 = 0; c1<nodo.hijosSize(); c1++) {
				obtenerObjNodosConIdInicial(pidInicial, nodo.hijosGet(c1), listaNodos);
			}
		}
		return;
	}
	
	
	
	
}
