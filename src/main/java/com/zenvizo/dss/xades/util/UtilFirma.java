package com.zenvizo.dss.xades.util;

import com.zenvizo.dss.util.UtilDSS;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.Inter;
import com.zenvizo.dss.utilfirma.TDatosCertInfo;
import com.zenvizo.dss.xades.util.f64.UtilFirmaF64;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Node;

/**
 * Utilidades comunes de firma: hashes, almacenes de certificados, zsig, F64, XML y diálogos.
 */
public class UtilFirma {

	private Inter inter;

	public UtilFirma() {
		this("es", "ES");
	}

	public UtilFirma(String idioma, String pais) {
		inter = new Inter(idioma, pais);
	}

	public Inter getInter() {
		return inter;
	}

	//HASH: los nombres son los de MessageDigest ("SHA-256")
	public static String obHashDefecto() {
		return "SHA-256";
	}

	public static String obHashSha1() {
		return "SHA-1";
	}

	public static int obLongBytesHashDefecto() {
		return 32;
	}

	/**
	 * Nombre del hash a partir del sufijo de un MimeType "hash/xxx", p.ej. "sha256" da "SHA-256".
	 */
	public static String obIdHashXML(String hashXML) {
		return DigestAlgorithm.forName(hashXML.toUpperCase()).getJavaName();
	}

	public byte[] getHash(byte[] datos, String alg) throws Exception {
		return DSSUtils.digest(DigestAlgorithm.forJavaName(alg), datos);
	}

	public byte[] getHash(String rutaArchivo, String alg) throws Exception {
		FileInputStream fis = new FileInputStream(rutaArchivo);
		try {
			return getHash(fis, alg);
		} finally {
			fis.close();
		}
	}

	public byte[] getHash(InputStream is, String alg) throws Exception {
		return DSSUtils.digest(DigestAlgorithm.forJavaName(alg), is);
	}

	public byte[] getFromUrl(String url) throws Exception {
		InputStream is = new URL(url).openStream();
		try {
			return is.readAllBytes();
		} finally {
			is.close();
		}
	}

	public String getHashB64FromUrl(String url, String alg) throws Exception {
		return Base64.toBase64String(getHash(getFromUrl(url), alg));
	}

	public static String getRutaSoloNombre(String ruta) {
		return new File(ruta).getName();
	}

	//NOMBRES: valores de un DN ("CN=Apellido\, Nombre, O=..."), "" si no está
	public static String obCN(String dn) {
		return obValorDN(dn, "CN");
	}

	public static String obCN_OU(String dn) {
		String ret = obCN(dn);
		if ("".equals(ret)) {
			ret = obValorDN(dn, "OU");
		}
		return ret;
	}

	private static String obValorDN(String dn, String tipo) {
		String ret = "";
		try {
			// getRdns() va de derecha a izquierda: se queda el valor más a la izquierda
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				Attribute att = rdn.toAttributes().get(tipo);
				if (att != null) {
					ret = att.get().toString();
				}
			}
		} catch (NamingException e) {
			throw new IllegalArgumentException("DN no válido: " + dn);
		}
		return ret;
	}

	/**
	 * Hex del SHA-256 del certificado (DER): identifica el certificado en el almacén.
	 */
	public String getCertificateHashSha256(X509Certificate cert) throws Exception {
		return Hex.toHexString(getHash(cert.getEncoded(), obHashDefecto()));
	}

	//ALMACENES
	/**
	 * @param tipoAlmacen "Windows" o "Pkcs12,rutaPkcs12"
	 */
	public AbstractSignatureTokenConnection obManager(String tipoAlmacen, char[] clave) throws Exception {
		if ("Windows".equals(tipoAlmacen)) {
			return new MSCAPISignatureToken();
		}
		if (tipoAlmacen.startsWith("Pkcs12,")) {
			return new Pkcs12SignatureToken(tipoAlmacen.substring("Pkcs12,".length()), new KeyStore.PasswordProtection(clave));
		}
		throw new Exception("Tipo de almacén no soportado: " + tipoAlmacen);
	}

	public static void cerrarManager(AbstractSignatureTokenConnection manager) {
		if (manager != null) {
			manager.close();
		}
	}

	/**
	 * Índice de la primera clave del PKCS12 con uso de firma (digitalSignature o nonRepudiation).
	 */
	public int obAliasFirmaPkcs12(String ruta, char[] clave) throws Exception {
		AbstractSignatureTokenConnection manager = obManager("Pkcs12," + ruta, clave);
		try {
			List<DSSPrivateKeyEntry> keys = manager.getKeys();
			for (int i = 0; i < keys.size(); i++) {
				boolean[] keyUsage = keys.get(i).getCertificate().getCertificate().getKeyUsage();
				if (keyUsage != null && keyUsage.length > 1 && (keyUsage[0] || keyUsage[1])) {
					return i;
				}
			}
		} finally {
			cerrarManager(manager);
		}
		throw new Exception("No hay certificado de firma en el almacén PKCS12: " + ruta);
	}

	/**
	 * Clave cuyo certificado tiene el hash hashCert o, si hashCert es "", la de índice iAlias.
	 */
	public DSSPrivateKeyEntry buscarCertificadoAlmacen(List<DSSPrivateKeyEntry> keys, int iAlias, String hashCert) throws Exception {
		if (hashCert == null || "".equals(hashCert)) {
			if (iAlias >= 0 && iAlias < keys.size()) {
				return keys.get(iAlias);
			}
		} else {
			for (DSSPrivateKeyEntry key : keys) {
				if (hashCert.equalsIgnoreCase(getCertificateHashSha256(key.getCertificate().getCertificate()))) {
					return key;
				}
			}
		}
		throw new Exception("No se encuentra el certificado en el almacén (alias " + iAlias + ", hash '" + hashCert + "')");
	}

	/**
	 * Rechaza el certificado si su estado no es "Válido..." o no pasa el filtro de NIFs/nombres.
	 */
	public void verificacionesCertAntesFirma(GlobalFirma globalFirma, X509Certificate cert, String[] aNifAlias, boolean comprobarOCSP) throws Exception {
		String estado = globalFirma.getEstadoCert(cert, comprobarOCSP, true, new SimpleDateFormat("dd/MM/yyyy"));
		if (!estado.startsWith("Válido")) {
			throw new Exception("Certificado no válido para firmar: " + estado);
		}
		if (!TDatosCertInfo.certificadoPasaFiltrosSubject(cert, aNifAlias)) {
			throw new Exception("El certificado no corresponde a ninguno de los NIF o nombres indicados: " + String.join(", ", aNifAlias));
		}
	}

	/**
	 * Verifica el certificado que elige buscarCertificadoAlmacen y devuelve las claves del almacén.
	 */
	public List<DSSPrivateKeyEntry> verificacionesCertAntesFirma(GlobalFirma globalFirma, int iAlias, String hashCert, AbstractSignatureTokenConnection manager, String[] aNifAlias, boolean comprobarOCSP) throws Exception {
		List<DSSPrivateKeyEntry> keys = manager.getKeys();
		X509Certificate cert = buscarCertificadoAlmacen(keys, iAlias, hashCert).getCertificate().getCertificate();
		verificacionesCertAntesFirma(globalFirma, cert, aNifAlias, comprobarOCSP);
		return keys;
	}

	//ZSIG: zip con firma.xml y el archivo de datos
	public void crearZsig(InputStream firma, InputStream datos, String nombreDatos, OutputStream os) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(os);
		zos.putNextEntry(new ZipEntry("firma.xml"));
		UtilDSS.copiarStreams(firma, zos);
		zos.putNextEntry(new ZipEntry(nombreDatos));
		UtilDSS.copiarStreams(datos, zos);
		// finish y no close: el OutputStream es del llamante
		zos.finish();
	}

	public String descomprimirZsig(String rutaZip, String dirTemp) throws Exception {
		FileInputStream fis = new FileInputStream(rutaZip);
		try {
			return descomprimirZsig(fis, dirTemp);
		} finally {
			fis.close();
		}
	}

	/**
	 * Escribe firma.xml y el archivo de datos en dirTemp.
	 * @return nombre del archivo de datos
	 */
	public String descomprimirZsig(InputStream isZip, String dirTemp) throws Exception {
		String ret = null;
		try {
			ZipInputStream zis = new ZipInputStream(isZip);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String nombre = getRutaSoloNombre(ze.getName());
				Files.copy(zis, Paths.get(dirTemp, nombre), StandardCopyOption.REPLACE_EXISTING);
				if (!"firma.xml".equals(nombre)) {
					ret = nombre;
				}
			}
			if (ret == null) {
				throw new Exception("no contiene archivo de datos");
			}
		} catch (Exception e) {
			throw new Exception("Error descomprimiendo zsig: " + e.getMessage());
		}
		return ret;
	}

	//F64
	public String descomprimirF64(String rutaF64, String dirTemp) throws Exception {
		FileInputStream fis = new FileInputStream(rutaF64);
		try {
			return descomprimirF64(fis, dirTemp);
		} finally {
			fis.close();
		}
	}

	/**
	 * Escribe en dirTemp firma.cms, nombre.hashSha1HexMay (lo firmado por el CMS) y nombre (la factura).
	 * @return nombre de la factura
	 */
	public String descomprimirF64(InputStream isF64, String dirTemp) throws Exception {
		UtilFirmaF64 f64 = new UtilFirmaF64(isF64);
		String nombre = getRutaSoloNombre(f64.nombreFicheroFirmado);
		Files.write(Paths.get(dirTemp, "firma.cms"), f64.firmaCMS);
		Files.write(Paths.get(dirTemp, nombre + ".hashSha1HexMay"), f64.sHashSha1HexMay.getBytes(UtilFirmaF64.cCodificacionB64));
		Files.write(Paths.get(dirTemp, nombre), f64.ficheroFirmado);
		return nombre;
	}

	/**
	 * Elemento raíz del XML leído (sin espacios de nombres y sin entidades externas).
	 */
	public Node obCadenaArchivoXML(InputStream is) throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builderFactory.setExpandEntityReferences(false);
		return builderFactory.newDocumentBuilder().parse(is).getDocumentElement();
	}

	//DIALOGOS
	public void dialogoError(Component padre, String mensaje) {
		JOptionPane.showMessageDialog(padre, mensaje, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void dialogoInfo(Component padre, String mensaje) {
		JOptionPane.showMessageDialog(padre, mensaje, "Información", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Pide una clave con un campo de contraseña; Cancelar lanza una excepción.
	 */
	public static char[] dialogoPreguntaClave(Component padre, String mensaje, String titulo) throws Exception {
		JPasswordField campoClave = new JPasswordField();
		int opcion = JOptionPane.showConfirmDialog(padre, new Object[] {mensaje, campoClave}, titulo, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (opcion != JOptionPane.OK_OPTION) {
			throw new Exception("Introducción de clave cancelada");
		}
		return campoClave.getPassword();
	}
}
