/*
 * Extracts identity data from an X509Certificate into public string fields: issuer and subject DN
 * text, NIF, name parts, organisation, entity, email, policy, OCSP URL, UID and pseudonym, plus a
 * list of error messages. infoCertDistinguir and infoCertGenerico both first record the two DNs
 * and a validity check. infoCertDistinguir then picks a per-issuer extractor by substring tests on
 * the issuer DN, while infoCertGenerico runs a common extractor. Extractors read DN attributes
 * with cadenaEntre and read extensions by flattening their DER through descodificaASN1 into
 * CR/LF-separated lines, where each value follows the OID token that labels it. Neither entry
 * point calls limpiar, so it must run between certificates on a reused instance.
 */
package com.zenvizo.dss.utilfirma;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Holds the extraction result; every field is public, and callers read them directly after calling
 * one of the infoCert methods.
 */
public class TDatosCertInfo {
	/**
	 * Case-insensitive substrings suited to passing as the filter array of
	 * certificadoPasaFiltrosIssuer.
	 */
	public static final String[] filtrosEmisorSoportados={"PKIGVA","ACCV","DNIE",
		"FNMT","CAMERFIRMA","FIRMAPROFESIONAL","ABOGACIA"};	
	
	public String tipocert;
	public String emisor;
	public String asunto;
	public String nif;
	public String nombrecompleto;
	public String nombre;
	public String apellido1;
	public String apellido2;
	public String email;
	public String entidadnombre;
	public String entidadcif;
	public String aplicacionnombre;
	public String organizacion;
	public String cargo;
	public String oidPolitica;
	public String descripcionPolitica;
	public String urlOCSP;
	public String uid;
	public String pseudonimo;
	/**
	 * Raw list whose elements are read back as String by listado; every add in this class adds a
	 * String, and failures found while extracting are recorded here rather than thrown.
	 */
	public ArrayList errores=new ArrayList();
	
	/**
	 * Starts from the same empty state that limpiar restores, so no field is null before
	 * extraction.
	 */
	public TDatosCertInfo(){
		limpiar();
	}
	
	/**
	 * Resets every field to the empty string and tipocert to its default tag, and empties errores;
	 * extractors only overwrite fields they find, so skipping this between certificates leaves
	 * stale values.
	 */
	public void limpiar(){
		tipocert="generico";
		emisor="";
		asunto="";
		nif="";
		nombrecompleto="";
		nombre="";
		apellido1="";
		apellido2="";
		email="";
		entidadnombre="";
		entidadcif="";
		aplicacionnombre="";
		organizacion="";
		cargo="";
		oidPolitica="";
		descripcionPolitica="";
		urlOCSP="";
		uid="";		
		pseudonimo="";

		errores.clear();		
	}

	/**
	 * Emits one key=value line per field with CRLF endings, then nerrores with the count and
	 * error0, error1, … for each message in insertion order.
	 */
	public String listado(){
		StringBuffer res=new StringBuffer();
		res.append("tipocert="+this.tipocert+"\r\n");
		res.append("emisor="+this.emisor+"\r\n");
		res.append("asunto="+this.asunto+"\r\n");
		res.append("nif="+this.nif+"\r\n");
		res.append("nombrecompleto="+this.nombrecompleto+"\r\n");
		res.append("nombre="+this.nombre+"\r\n");
		res.append("apellido1="+this.apellido1+"\r\n");
		res.append("apellido2="+this.apellido2+"\r\n");
		res.append("email="+this.email+"\r\n");
		res.append("entidadnombre="+this.entidadnombre+"\r\n");
		res.append("entidadcif="+this.entidadcif+"\r\n");
		res.append("aplicacionnombre="+this.aplicacionnombre+"\r\n");
		res.append("organizacion="+this.organizacion+"\r\n");
		res.append("cargo="+this.cargo+"\r\n");
		res.append("oidPolitica="+this.oidPolitica+"\r\n");
		res.append("descripcionPolitica="+this.descripcionPolitica+"\r\n");
		res.append("urlOCSP="+this.urlOCSP+"\r\n");
		res.append("uid="+this.uid+"\r\n");
		res.append("pseudonimo="+this.pseudonimo+"\r\n");
		res.append("nerrores="+this.errores.size()+"\r\n");
		for (int indice=0;indice<this.errores.size();indice++){
			res.append("error" + indice + "=" + (String)this.errores.get(indice) + "\r\n");
		}
		return res.toString();
	}
	
	/**
	 * Order matters: infoInicial must fill emisor and asunto first because distinguirCert and
	 * every extractor parse those strings.
	 */
	public void infoCertDistinguir(X509Certificate cert) throws Exception{
		infoInicial(cert);
		distinguirCert(cert);
	
	}
	
	/**
	 * Skips issuer detection and always runs the common extractor, which is also the only path
	 * that validates the NIF.
	 */
	public void infoCertGenerico(X509Certificate cert) throws Exception{
		infoInicial(cert);
		infoCertGenericoComun(cert);	
	}

	/**
	 * The two DN strings come from getName, and every later cadenaEntre call searches this text.
	 */
	private void infoInicial(X509Certificate cert) throws Exception{
		this.emisor = cert.getIssuerDN().getName();
		this.asunto = cert.getSubjectDN().getName();		
		try{
			// Expiry and not-yet-valid are recorded as messages and extraction continues, so an
			// invalid certificate still yields its data.
			cert.checkValidity();
		}catch(CertificateExpiredException e1){
			errores.add("error: El certificado ha caducado.");
		}catch(CertificateNotYetValidException e2){				
			errores.add("error: El certificado no es aún válido.");
		}			
	}

	/**
	 * Fills fields from the subject DN and the standard extensions; getNIF relies on asunto
	 * already being set by infoInicial.
	 */
	private void infoCertGenericoComun(X509Certificate cert) throws Exception{
		tipocert="generico";
		getNIF();
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);
		this.email=getCorreo(cert);
		obPseudonimo(cert);		
		obNombreApellido(cert);
		organizacion=cadenaEntre(asunto,"O=",",");
	}
	
	
	/**
	 * Takes SERIALNUMBER= and falls back to SN=, strips either prefix, upper-cases, then
	 * validates; an empty result adds a message without the "error: " prefix used elsewhere.
	 */
	private void getNIF(){
		nif=cadenaEntre(asunto,"SERIALNUMBER=",",");
		if ("".equals(nif))
			nif=cadenaEntre(asunto,"SN=",",");
		// The prefixes are checked in sequence, so a value carrying both, IDCES- first, loses
		// both.
		String filtraPrefijo="IDCES-";
		if (nif.startsWith(filtraPrefijo))
			nif=nif.substring(filtraPrefijo.length());			
		filtraPrefijo="VATES-";
		if (nif.startsWith(filtraPrefijo))
			nif=nif.substring(filtraPrefijo.length());			
		nif=nif.toUpperCase();
		// Validation failures become messages, so the extracted nif is kept even when its letter
		// does not match.
		if (!"".equals(nif)){
			try{
				nifValido(nif);
			}catch(Exception e){
				errores.add("error: " + e.getMessage());
			}			
		}else
			errores.add("NIF no encontrado.");
	}
	
	/**
	 * Throws when the check letter disagrees with the number; any inner failure, including a parse
	 * error or a bad index, is rethrown with the full NIF prepended.
	 */
	private void nifValido(String nif) throws Exception{
		try{
			String letrasNIF = "TRWAGMYFPDXBNJZSQVHLCKE";	
			// Everything but the last character is the number; a one-character NIF leaves an empty
			// string, which fails to parse.
			String sNumero = nif.substring(0, nif.length() - 1);
			int dni;
			try{
				dni = Integer.parseInt(sNumero);
			}catch(Exception e){
				throw new Exception("Número no válido: " +  sNumero);
			}				
			// Worked example: 12345678Z gives 12345678 % 23 = 14, and index 14 of the letter table
			// is Z, so it passes.
			dni %= 23;
			String letraCalculada=letrasNIF.substring(dni, dni + 1);
			if (!letraCalculada.equals(nif.substring(nif.length() - 1, nif.length())))
				throw new Exception("Letra NIF no coincide: " +  letraCalculada + ", " + sNumero);	
		}catch(Exception e){
			throw new Exception("Error validando NIF: " + nif + ". " + e.getMessage());
		}
	}
	
	/**
	 * The first matching test wins, so the order of these branches decides the tipocert tag and
	 * extractor; an issuer matching none of them gets the common extractor.
	 */
	private void distinguirCert(X509Certificate cert) throws Exception{
		if (this.emisor.indexOf("O=Generalitat Valenciana")>-1 && this.emisor.indexOf("OU=PKIGVA")>-1){
			this.tipocert="gva";
			gvaCert(cert);
		}else 
			if (this.emisor.indexOf("O=ACCV")>-1 && this.emisor.indexOf("OU=PKIACCV")>-1){			
				this.tipocert="gva2";
				gvaCert(cert);
			}else if (this.emisor.indexOf("CN=ACCV")>-1 && this.emisor.indexOf("O=ISTEC")>-1){
				this.tipocert="gva3";
				gvaCert(cert);
			}else if (this.emisor.indexOf("O=Generalitat Valenciana")>-1 && this.emisor.indexOf("OU=PKIGVA")>-1
					&& (this.emisor.indexOf("CN=CATEST1")>-1 || this.emisor.indexOf("CN=SUB_CA_WINDOWS3")>-1)){
				this.tipocert="gvatest";
				gvatestCert(cert);				
			}else if (this.emisor.indexOf("O=FNMT")>-1 && this.emisor.indexOf("OU=FNMT Clase 2 CA")>-1){
				this.tipocert="fnmt";
				fnmtCert(cert);
			}else if (this.emisor.indexOf("O=FNMT-RCM")>-1){
				this.tipocert="fnmt2";
				fnmtCert2(cert);				
			}else if (this.emisor.toLowerCase().indexOf("abogacia")>-1){
				this.tipocert="aca";
				acaCert(cert);
			}else if (this.emisor.indexOf("AC Camerfirma Certificados Camerales")>-1
					|| this.emisor.indexOf("AC Camerfirma SA")>-1
					|| this.emisor.indexOf("AC CAMERFIRMA S.A.")>-1
					|| this.emisor.indexOf("AC Camerfirma S.A.")>-1){
				this.tipocert="camerfirma";
				camerfirmaCert(cert);
			}else if (this.emisor.indexOf("O=DIRECCION GENERAL DE LA POLICIA")>-1 && this.emisor.indexOf("OU=DNIE")>-1){
				this.tipocert="dnie";
				dnieCert(cert);				
			}else if ((this.emisor.indexOf("CN=TGSolutionsCA")>-1 || this.emisor.indexOf("CN=TGSolutions CA")>-1)
					&& this.emisor.indexOf("O=TGSolutions")>-1){
				this.tipocert="telefonica";
				telefonicaCert(cert);				
			}else if (isMultiCA(cert)==1){
				this.tipocert="mcav1";
				multiCAv1(cert);				
			}else if ((this.emisor.indexOf("CN=Ulindi CA")>-1 || this.emisor.indexOf("CN=Ulindi CA")>-1)
					&& this.emisor.indexOf("O=Ulindi CA")>-1){
				this.tipocert="ulindi";
				ulindiCert(cert);
			}else if (this.emisor.indexOf("CN=Autoridad de Certificacion Firmaprofesional CIF A62634068")>-1
					|| this.emisor.indexOf("CN=AC Firmaprofesional")>-1){
				this.tipocert="firmaprofesional";
				firmaprCert(cert);				
			}else{
				infoCertGenericoComun(cert);				
			}
	}


	void gvaCert(X509Certificate cert) throws Exception{
		gvaCertComun(cert);	
	}
	
	void gvatestCert(X509Certificate cert) throws Exception{
		gvaCertComun(cert);	
	}	
	
	/**
	 * Prints to standard output each non-critical then each critical extension OID, with its value
	 * flattened by descodificaASN1 when present.
	 */
	void infoDebugExtendida(X509Certificate cert) throws Exception{
		byte[] ext=null;
		Set nonCritSet = cert.getNonCriticalExtensionOIDs();
		if (nonCritSet!=null){
			Iterator i=nonCritSet.iterator();
			while (i.hasNext()){
				String oid=(String)i.next();
				System.out.println("OID non critical: " + oid);
				ext=cert.getExtensionValue(oid);				
				if (ext!=null)
					System.out.println("valor: " + TDatosCertInfo.descodificaASN1(ext));
			}
		}
		
		nonCritSet = cert.getCriticalExtensionOIDs();
		if (nonCritSet!=null){
			Iterator i=nonCritSet.iterator();
			while (i.hasNext()){
				String oid=(String)i.next();
				System.out.println("OID critical: " + oid);				
				ext=cert.getExtensionValue(oid);				
				if (ext!=null)
					System.out.println("valor: " + TDatosCertInfo.descodificaASN1(ext));
			}
		}		
	}

	/**
	 * Leaves both policy fields untouched when the extension is absent; any failure is rethrown
	 * with a prefixed message.
	 */
	void obPoliticaCertificado(X509Certificate cert) throws Exception {
		try{
			final String OID_CERTIFICATE_POLICIES = "2.5.29.32";
			final String OID_QT_CPS="1.3.6.1.5.5.7.2.1";
			final String OID_QT_UNOTICE="1.3.6.1.5.5.7.2.2";
			
			byte[] extension=null;
			extension=cert.getExtensionValue(OID_CERTIFICATE_POLICIES);
			if (extension!=null){
				// The first line of the flattened extension is taken as the policy OID; later
				// policy OIDs are skipped because only qualifier OIDs are matched.
				StringTokenizer st = new StringTokenizer(descodificaASN1(extension),"\r\n");
				if (st.hasMoreTokens())
					oidPolitica=st.nextToken();
				String descPolitica="";
				// The token right after each CPS or user-notice OID is appended with a trailing
				// space, e.g. lines P, CPS-oid, U give oidPolitica P and descripcionPolitica "U ".
				while (st.hasMoreTokens()){
					String aux=st.nextToken();
					if (OID_QT_CPS.equals(aux)){
						if (st.hasMoreTokens())
							descPolitica+=st.nextToken() + " ";
					}else if (OID_QT_UNOTICE.equals(aux)){
						if (st.hasMoreTokens())
							descPolitica+=st.nextToken() + " ";					
					}
				}		
				descripcionPolitica=descPolitica;
			}	
		}catch(Exception e){
			throw new Exception("Error obteniendo política de certificado: " +  e.getMessage());		
		}
	}

	/**
	 * The CIF comes from the OID.2.5.4.97= attribute with any VATES- prefix removed, and the O=
	 * value fills both organizacion and entidadnombre.
	 */
	public void obEntidadCIFNombre(String cadAsunto){
		entidadcif=cadenaEntre(cadAsunto,"OID.2.5.4.97=",",");			
		String filtraPrefijo="VATES-";
		if (entidadcif.startsWith(filtraPrefijo))
			entidadcif=entidadcif.substring(filtraPrefijo.length());			
		organizacion=cadenaEntre(cadAsunto,"O=",",");		
		entidadnombre=organizacion;		
	}

	
	/**
	 * NIF, name line and pseudonym come from the token after their OID in the flattened subject
	 * alternative name; the NIF taken here is neither stripped of prefixes nor validated.
	 */
	void gvaCertComun(X509Certificate cert) throws Exception{
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);
		final String OID_SUBJECT_ALT_NAME="2.5.29.17";		
		final String OID_NIF="0.9.2342.19200300.100.1.1";
		final String OID_NAME="2.5.4.3";
		final String OID_PSEUDONIMO="2.16.724.1.3.5.4.2.12";
		byte[] extension=null;		
		String linNom="";
		// A later occurrence of the same OID overwrites an earlier one, and an OID that is the
		// last token leaves its field unchanged.
		extension=cert.getExtensionValue(OID_SUBJECT_ALT_NAME);
		if (extension!=null){
			StringTokenizer st = new StringTokenizer(descodificaASN1(extension),"\r\n");							    	
			while (st.hasMoreTokens()){	    		
				String soid=st.nextToken();							    				    		
				if (OID_NIF.equals(soid)){
					if (st.hasMoreTokens())
						nif=st.nextToken();									
				}else if (OID_NAME.equals(soid)){
					if (st.hasMoreTokens())
						linNom=st.nextToken();
				}else if (OID_PSEUDONIMO.equals(soid)){
					if (st.hasMoreTokens())
						pseudonimo=st.nextToken();
				}
			}	       
		}
		// Splits the name line on '|': "A|B|C" gives nombre A, apellido1 B, apellido2 C; "A|B"
		// gives apellido1 B; "A" gives only nombre.
		if (!"".equals(linNom)){
			int i=0;
			int f=0;
			f=linNom.indexOf('|',i);
			if (f>-1){
				nombre=linNom.substring(i,f);
				i=f+1;
				f=linNom.indexOf('|',i);
				if (f>-1){
					apellido1=linNom.substring(i,f);
					apellido2=linNom.substring(f+1,linNom.length());
				}else{
					apellido1=linNom.substring(i,linNom.length());
				}
			}else{
				nombre=linNom.substring(0,linNom.length());
			}	
			// Built as "apellido1 apellido2, nombre", so "A|B|C" yields "B C, A".
			nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		}
		organizacion=cadenaEntre(asunto,"O=",",");
		// Entity and application data are read only when the subject carries those OU markers
		// followed by a comma.
		if (asunto.indexOf("OU=Entidades,")>-1){
			entidadnombre=cadenaEntre(asunto,"CN=",",");
			entidadcif=cadenaEntre(asunto,"SERIALNUMBER=",",");	
			if ("".equals(entidadcif))
				entidadcif=cadenaEntre(asunto,"SN=",",");	
		}
		if (asunto.indexOf("OU=Aplicaciones,")>-1){
			aplicacionnombre=cadenaEntre(asunto,"CN=",",");			
		}
		email=getCorreo(cert);		
	}

	/**
	 * Returns the text after the first occurrence of ini up to the next fin, or to the end of
	 * contenido if no fin follows, or "" if ini is absent; e.g. "CN=Ana, O=Org, C=ES" with "O="
	 * finds O= at 8, the comma at 13, and yields "Org".
	 */
	String cadenaEntre(String contenido, String ini, String fin){
		String ret="";
		int inicio=contenido.indexOf(ini,0);
		if (inicio>-1){
			int fin2=contenido.indexOf(fin,inicio);
			if (fin2>-1){
				ret=contenido.substring(inicio + ini.length(),fin2);			
			}else{
				fin2=contenido.length();
				ret=contenido.substring(inicio + ini.length(),fin2);			
			}			
		}else		
			ret="";
		return ret;
	}


	/**
	 * Same search as cadenaEntre, but returns "" when fin does not follow ini instead of running
	 * to the end.
	 */
	String cadenaEntreExacta(String contenido, String ini, String fin) {
		String ret = "";
		int inicio = contenido.indexOf(ini, 0);
		if (inicio > -1) {
			int fin2 = contenido.indexOf(fin, inicio);
			if (fin2 > -1) {
				ret = contenido.substring(inicio + ini.length(), fin2);
			}
		}
		return ret;
	}
	

	/**
	 * Reads NIF, surnames, given name and entity data from the token after their OIDs in the
	 * subject alternative name, stripping IDCES- from the NIF and VATES- from the CIF.
	 */
	void fnmtCert(X509Certificate cert) throws Exception{
		byte[] extension=null;
		organizacion=cadenaEntre(asunto,"O=",",");
		extension=cert.getExtensionValue("2.5.29.17");							
		if (extension!=null){							
			StringTokenizer st = new StringTokenizer(descodificaASN1(extension),"\r\n");										    				   	    		
			while (st.hasMoreTokens()){		
				String temp_oid=st.nextToken();						    				    					

				// Reset on each token so an OID that is the last token sets its field to "".
				String temp_valor="";							
				if ("1.3.6.1.4.1.5734.1.4".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					nif=temp_valor;

					String sQuitar = "IDCES-";
					if (nif.startsWith(sQuitar)){	    				
						nif = nif.substring(sQuitar.length());
					}
				}		
				if ("1.3.6.1.4.1.5734.1.3".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					apellido2=temp_valor;
				}
				if ("1.3.6.1.4.1.5734.1.2".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					apellido1=temp_valor;
				}
				if ("1.3.6.1.4.1.5734.1.1".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					nombre=temp_valor;
				}													
				if ("1.3.6.1.4.1.5734.1.6".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					entidadnombre=temp_valor;
				}
				if ("1.3.6.1.4.1.5734.1.7".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					entidadcif=temp_valor;
					String sQuitar = "VATES-";
					if (entidadcif.startsWith(sQuitar)){	    				
						entidadcif = entidadcif.substring(sQuitar.length());
					}
				}										    						    				  	    		
			}	                             	        	   	        		
		}
		// With no name values found this still gives " , ", since the separators are always added.
		nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		this.email=getCorreo(cert);
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);
	}

	/**
	 * Same extraction as fnmtCert, chosen by a broader issuer test in distinguirCert.
	 */
	void fnmtCert2(X509Certificate cert) throws Exception{
		byte[] extension=null;
		organizacion=cadenaEntre(asunto,"O=",",");
		extension=cert.getExtensionValue("2.5.29.17");							
		if (extension!=null){							
			StringTokenizer st = new StringTokenizer(descodificaASN1(extension),"\r\n");										    				   	    		
			while (st.hasMoreTokens()){		
				String temp_oid=st.nextToken();						    				    					
				String temp_valor="";							
				if ("1.3.6.1.4.1.5734.1.4".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					nif=temp_valor;
					String sQuitar = "IDCES-";
					if (nif.startsWith(sQuitar)){	    				
						nif = nif.substring(sQuitar.length());
					}
				}		
				if ("1.3.6.1.4.1.5734.1.3".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					apellido2=temp_valor;
				}
				if ("1.3.6.1.4.1.5734.1.2".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					apellido1=temp_valor;
				}
				if ("1.3.6.1.4.1.5734.1.1".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					nombre=temp_valor;
				}													
				if ("1.3.6.1.4.1.5734.1.6".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					entidadnombre=temp_valor;
				}
				if ("1.3.6.1.4.1.5734.1.7".equals(temp_oid)){
					if (st.hasMoreTokens())
						temp_valor=st.nextToken();
					entidadcif=temp_valor;
					String sQuitar = "VATES-";
					if (entidadcif.startsWith(sQuitar))
						entidadcif = entidadcif.substring(sQuitar.length());
				}										    						    				  	    		
			}	                             	        	   	        		
		}
		nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		this.email=getCorreo(cert);
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);
	}
	
	/**
	 * Certificates issued before the fixed cutoff still get all fields extracted; the cutoff only
	 * adds an error message.
	 */
	void acaCert(X509Certificate cert) throws Exception{
		Calendar cal = Calendar.getInstance();
		cal.set(2005, 8, 17);

		// Calendar.set changes only year, month and day, so the cutoff keeps the current time of
		// day.
		if (cert.getNotBefore().before(cal.getTime())){
			errores.add("error: No se da soporte a los certificados emitidos por el ACA antes del 17 del 8 del 2005. Actualice su certificado.");			
		}

		nombre=cadenaEntre(asunto,"GIVENNAME=",",");
		apellido1=cadenaEntre(asunto,"SURNAME=",",");
		apellido2=cadenaEntre(asunto,"1.3.6.1.4.1.16533.30.1=",",");
		nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		nif=cadenaEntre(asunto,"SN=",",");
		if ("".equals(nif))
			nif=cadenaEntre(asunto,"SERIALNUMBER=",",");		

		obEntidadCIFNombre(asunto);
		
		this.email=getCorreo(cert);
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);	
	}


	/**
	 * Names come from subject attributes, the second surname from a dedicated OID attribute, and
	 * the NIF prefers SERIALNUMBER= over SN=.
	 */
	void camerfirmaCert(X509Certificate cert) throws Exception{		
		nombre=cadenaEntre(asunto,"GIVENNAME=",",");
		apellido1=cadenaEntre(asunto,"SURNAME=",",");
		apellido2=cadenaEntre(asunto,"1.3.6.1.4.1.16533.30.1=",",");
		nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		nif=cadenaEntre(asunto,"SERIALNUMBER=",",");
		if ("".equals(nif))
			nif=cadenaEntre(asunto,"SN=",",");
		String filtraPrefijo="IDCES-";
		if (nif.startsWith(filtraPrefijo)){	    				
			nif = nif.substring(filtraPrefijo.length());
		}		
		obEntidadCIFNombre(asunto);
		cargo=cadenaEntre(asunto,"T=",",");
		this.email=getCorreo(cert);
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);
	}	

	/**
	 * Like camerfirmaCert but also fills entity name and CIF from CN and serial number, and takes
	 * the personal NIF from its own OID attribute.
	 */
	void camerfirmaPJCert(X509Certificate cert) throws Exception{
		entidadnombre=cadenaEntre(asunto,"CN=",",");
		entidadcif=cadenaEntre(asunto,"SERIALNUMBER=",",");	
		if ("".equals(entidadcif))
			entidadcif=cadenaEntre(asunto,"SN=",",");	
		nombre=cadenaEntre(asunto,"GIVENNAME=",",");
		apellido1=cadenaEntre(asunto,"SURNAME=",",");
		apellido2=cadenaEntre(asunto,"1.3.6.1.4.1.16533.30.1=",",");
		nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		nif=cadenaEntre(asunto,"1.3.6.1.4.1.18838.1.1=",",");		
		organizacion=cadenaEntre(asunto,"O=",",");
		cargo=cadenaEntre(asunto,"T=",",");
		this.email=getCorreo(cert);		
	}
	
	/**
	 * Takes names and NIF from the subject, preferring SN= over SERIALNUMBER=, and the
	 * organisation from the issuer.
	 */
	void dnieCert(X509Certificate cert) throws Exception{
		nombre=cadenaEntre(asunto,"GIVENNAME=",",");
		apellido1=cadenaEntre(asunto,"SURNAME=",",");
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);
		
		// The second surname is the text after "apellido1 " up to a backslash, falling back to a
		// comma; e.g. subject "CN=A B\, C, SURNAME=A" gives "B".
		apellido2 = cadenaEntreExacta(asunto, apellido1 + " ", "\\");
		if ("".equals(apellido2)) { 
			apellido2 = cadenaEntreExacta(asunto, apellido1 + " ", ",");
		}
		nombrecompleto = apellido1 + " " + apellido2 + ", " + nombre;
		nif = cadenaEntre(asunto, "SN=", ",");
		if ("".equals(nif))
			nif = cadenaEntre(asunto, "SERIALNUMBER=", ",");
		// Read from emisor, not asunto, so it names the issuing organisation.
		organizacion = cadenaEntre(emisor, "O=", ",");
	}
		
	/**
	 * Each subject alternative name is a collection of type and value; the last String value
	 * containing '@' wins, and "" is returned when none does or the extension is absent.
	 */
	String getCorreo(X509Certificate cert) throws Exception{
		String ret="";
		Collection nombres = cert.getSubjectAlternativeNames();
		Collection coleccion=null;
		Object obj=null;
		String cadena=null;
		if (nombres != null) {
			Iterator i = nombres.iterator();
			while (i.hasNext()) {
				obj = i.next();
				if (obj instanceof Collection){
					coleccion=(Collection)obj;
					if (coleccion!=null){
						Iterator j=coleccion.iterator();
						while (j.hasNext()){
							obj=j.next();
							if (obj instanceof String){
								cadena=(String)obj;
								if (cadena.indexOf('@')>-1)
									ret=cadena;
							}
						}
					}
				}						
			}
		}			
		return ret;
	}

	/**
	 * Takes the whole CN as nombre and nombrecompleto, plus UID from the subject and the
	 * organisation from the issuer.
	 */
	void ulindiCert(X509Certificate cert) throws Exception{
		nombre=cadenaEntre(asunto,"CN=",",");
		uid=cadenaEntre(asunto,"UID=",",");
		organizacion=cadenaEntre(emisor,"O=",",");
		nombrecompleto=nombre;
		this.email=getCorreo(cert);	
	}
	
	
	/**
	 * Identical extraction to ulindiCert, chosen by a different issuer test.
	 */
	void telefonicaCert(X509Certificate cert) throws Exception{
		nombre=cadenaEntre(asunto,"CN=",",");
		uid=cadenaEntre(asunto,"UID=",",");
		organizacion=cadenaEntre(emisor,"O=",",");
		nombrecompleto=nombre;
		this.email=getCorreo(cert);	
	}
	
	/**
	 * Reads name and surname by scanning the DER-decoded subject for an OID token and taking the
	 * next line, and email from subject alternative names of type 1.
	 */
	void accCert(X509Certificate cert) throws Exception {
		String ASNDecodeSubject = descodificaASN1(cert.getSubjectX500Principal().getEncoded());
		// Splitting on \n leaves a trailing \r on each token, which the trim loop removes so the
		// OID comparisons can match.
		String[] SubjectTokens = ASNDecodeSubject.split("\\n");
		
		int i = 0;
		for (i = 0; i < SubjectTokens.length; i++) {
			SubjectTokens[i] = SubjectTokens[i].trim();
		}
		
		// Leaves i at the first matching token or at length; the following check also requires a
		// next token to exist.
		for (i = 0; ((i < SubjectTokens.length) && (!"2.5.4.42".equals(SubjectTokens[i]))); i++) {}
		if ((i < SubjectTokens.length) && (i + 1 < SubjectTokens.length) && ("2.5.4.42".equals(SubjectTokens[i]))) {
			this.nombre = SubjectTokens[i + 1];	
		}
		
		for (i = 0; ((i < SubjectTokens.length) && (!"2.5.4.4".equals(SubjectTokens[i]))); i++) {}
		if ((i < SubjectTokens.length) && (i + 1 < SubjectTokens.length) && ("2.5.4.4".equals(SubjectTokens[i]))) {
			this.apellido1 = SubjectTokens[i + 1];
			this.apellido2 = cadenaEntreExacta(this.asunto, this.apellido1 + " ", ",");
			
			// The space before apellido2 is added only when it is non-empty, so "A" with no second
			// surname gives "A, nombre".
			this.nombrecompleto = this.apellido1 + ("".equals(this.apellido2) ? "":" " + this.apellido2) + ", " + this.nombre;
		}
		
		this.nif = cadenaEntre(asunto, "SN=", ",");
		if ("".equals(this.nif)) {
			this.nif = cadenaEntre(asunto, "SERIALNUMBER=", ",");
		}
		this.organizacion = cadenaEntre(asunto, "O=", ",");
		this.cargo = cadenaEntre(asunto, "T=", ",");
		
		Collection c_alternative = cert.getSubjectAlternativeNames();
		if (c_alternative != null) {
			Iterator it_altIter = c_alternative.iterator();
			
			while (it_altIter.hasNext()) {
				List l_element = (List)it_altIter.next();
				
				// Each entry is a List whose first element is the type as an Integer; the last
				// type-1 entry sets the email.
				if (((Integer)l_element.get(0)).intValue() == 1) {	//	RFC822NAME
					this.email = (String)l_element.get(1);
				}
			}
		}
	}

	
	/**
	 * Like camerfirmaCert but prefers SN= for the NIF, strips only IDCES-, and guards cargo
	 * against the ST= attribute.
	 */
	void firmaprCert(X509Certificate cert) throws Exception{
		nombre=cadenaEntre(asunto,"GIVENNAME=",",");
		apellido1=cadenaEntre(asunto,"SURNAME=",",");
		obPoliticaCertificado(cert);
		nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;		
		nif=cadenaEntre(asunto,"SN=",",");
		if ("".equals(nif))
			nif=cadenaEntre(asunto,"SERIALNUMBER=",",");
		
		String filtraPrefijo="IDCES-";
		if (nif.startsWith(filtraPrefijo))
			nif=nif.substring(filtraPrefijo.length());					
		
		obEntidadCIFNombre(asunto);		
		
		// cadenaEntre matches substrings, so "T=" can hit inside "ST="; " T=" is tried first, and
		// a fallback value equal to the ST= value is discarded. E.g. "CN=X, ST=Prov" gives "" then
		// "Prov", which equals st, so cargo stays "".
		String st=cadenaEntre(asunto,"ST=",",");
		cargo=cadenaEntre(asunto," T=",",");	
		if ("".equals(cargo)){
			cargo=cadenaEntre(asunto,"T=",",");
			if (st.equals(cargo))
				cargo="";
		}
		obUrlOcsp(cert);		
	}
	
	/**
	 * Flattens an ASN.1 tree depth-first: octet strings are parsed again as DER, sequences, sets
	 * and tagged objects recurse, and strings and OIDs each add one CRLF-terminated line; other
	 * types add nothing.
	 */
	public static String descodificaASN1(ASN1Primitive d) throws Exception{
		String ret="";
		ASN1Primitive elemento=null;
		if (d!=null){
			if (d instanceof org.bouncycastle.asn1.ASN1OctetString){			
				ret+=descodificaASN1(((ASN1OctetString)d).getOctets());
			}else if (d instanceof org.bouncycastle.asn1.DEROctetString){			
				ret+=descodificaASN1(((DEROctetString)d).getOctets());
			}else if (d instanceof org.bouncycastle.asn1.ASN1Sequence){				
				Enumeration enu=((ASN1Sequence)d).getObjects();
				while (enu.hasMoreElements()){
					elemento=(org.bouncycastle.asn1.ASN1Primitive)enu.nextElement();
					ret+=descodificaASN1(elemento);
				}				
			}else if (d instanceof org.bouncycastle.asn1.DERSequence){				
				Enumeration enu=((DERSequence)d).getObjects();
				while (enu.hasMoreElements()){
					elemento=(org.bouncycastle.asn1.ASN1Primitive)enu.nextElement();
					ret+=descodificaASN1(elemento);
				}				
			}else if (d instanceof org.bouncycastle.asn1.ASN1TaggedObject){
				elemento=((ASN1TaggedObject)d).getBaseObject().toASN1Primitive();
				ret+=descodificaASN1(elemento);				
			}else if (d instanceof org.bouncycastle.asn1.DERTaggedObject){
				elemento=((DERTaggedObject)d).toASN1Primitive();
				ret+=descodificaASN1(elemento);								
			}else if (d instanceof org.bouncycastle.asn1.ASN1Set){
				Enumeration enu=((ASN1Set)d).getObjects();
				while (enu.hasMoreElements()){
					elemento=(org.bouncycastle.asn1.ASN1Primitive)enu.nextElement();
					ret+=descodificaASN1(elemento);
				}				
			}else if (d instanceof org.bouncycastle.asn1.ASN1String){
				// Each text value becomes its own line so callers can pair it with the OID line
				// before it.
				ret+= ((ASN1String)d).getString() + "\r\n";
			}else if (d instanceof org.bouncycastle.asn1.DERBitString){
				// bit strings are skipped
			}else if (d instanceof  org.bouncycastle.asn1.ASN1ObjectIdentifier){
				ret+=((ASN1ObjectIdentifier)d).getId() + "\r\n";
			}
		}
		return ret;
	}
	
	
	/**
	 * Decodes every top-level object in the buffer and concatenates their lines; if the bytes are
	 * not DER, the raw bytes as a default-charset string become a single line.
	 */
	public static String descodificaASN1(byte[] der) throws Exception{
		String ret="";
		ASN1Primitive elemento=null;

		ByteArrayInputStream bais = null;
		bais = new ByteArrayInputStream(der);		
		ASN1InputStream deris=new ASN1InputStream(bais);
		try{
			// Loops while unread bytes remain, so concatenated encodings are all decoded.
			while(bais.available()>0){
				elemento=deris.readObject();
				if (elemento==null)
					return new String(der) + "\r\n";
				ret+=descodificaASN1(elemento);							
			}
		}catch(Exception e){
			// Any parse failure abandons the partial result and returns the whole buffer as text.
			return new String(der) + "\r\n";
		}
		return ret;
	}	
	
	
	/**
	 * Returns 1 as soon as any String subject alternative name contains DC=mcav1, otherwise 0,
	 * including when the certificate has no such names.
	 */
	public int isMultiCA(X509Certificate cert) throws Exception  {
		int ret=0;
		Collection nombres = cert.getSubjectAlternativeNames();
		if (nombres != null) {
			Iterator i = nombres.iterator();
			while (i.hasNext()) {
				Object obj = i.next();
				if (obj instanceof Collection) {								
					Collection coleccion = (Collection)obj;
					Iterator j = coleccion.iterator();
					while (j.hasNext()) {
						obj = j.next();

						if (obj instanceof String) {
							String cadena = (String)obj;						
							if (cadena.indexOf("DC=mcav1")>-1)
								return 1;
						}											
					}
				}
			}
		}
		return ret;
	} 
	
	/**
	 * When the access-information extension is present, urlOCSP is set to the token after the last
	 * OCSP method OID, or to "" if none; when absent, the field is untouched.
	 */
	public void obUrlOcsp(X509Certificate cert) throws Exception{		
		final String OID_OCSP_AIA_EXTENSION = "1.3.6.1.5.5.7.1.1";
		final String OID_OCSP_AIA_EXTENSION_URI="1.3.6.1.5.5.7.48.1";
		try{			
			String uOCSP = "";
			byte[] extension= cert.getExtensionValue(OID_OCSP_AIA_EXTENSION);
			 if (extension != null) {
				 String sdesco=descodificaASN1(extension);	 
				 StringTokenizer st = new StringTokenizer(sdesco, "\r\n");
				 while (st.hasMoreTokens()) {
					 String aux = st.nextToken();		
					 // Each access description flattens to the method OID line then the location
					 // line, which is why the next token is the URL.
					 if (OID_OCSP_AIA_EXTENSION_URI.equals(aux)){
						 if (st.hasMoreTokens())
							 uOCSP=st.nextToken();
					 }						
				 }
				 urlOCSP=uOCSP;
			 }
		}catch(Exception e){
			throw new Exception("Error obteniendo url OCSP de certificado: " +  e.getMessage());
		}
	}
	
	
	/**
	 * Sets pseudonimo from the token after its OID in the subject alternative name; failures are
	 * rethrown with a prefixed message.
	 */
	public void obPseudonimo(X509Certificate cert) throws Exception{		
		final String OID_PSEUDONIMO="2.16.724.1.3.5.4.2.12";
		try{
			byte[] extension=null;
			String linNom="";
			extension=cert.getExtensionValue("2.5.29.17");
			if (extension!=null){
				StringTokenizer st = new StringTokenizer(descodificaASN1(extension),"\r\n");							    	
				while (st.hasMoreTokens()){	    		
					String soid=st.nextToken();							    										   		
					if (OID_PSEUDONIMO.equals(soid)){
						if (st.hasMoreTokens())
							pseudonimo=st.nextToken();
					}
				}	       
			}
		}catch(Exception e){
			throw new Exception("Error obteniendo pseudonimo de certificado: " +  e.getMessage());
		}
	}	
	
	
	/**
	 * Clears apellido2 and builds "SURNAME, GIVENNAME" with no second surname; with neither
	 * attribute present the result is ", ".
	 */
	public void obNombreApellido(X509Certificate cert) throws Exception{
		nombre=cadenaEntre(asunto,"GIVENNAME=",",");
		apellido1=cadenaEntre(asunto,"SURNAME=",",");
		apellido2="";
		nombrecompleto=apellido1 + ", " + nombre;
	}		


	/**
	 * Same alternative-name parsing as gvaCertComun without the pseudonym, plus UID from the
	 * subject.
	 */
	public void multiCAv1(X509Certificate cert) throws Exception{
		obPoliticaCertificado(cert);
		obUrlOcsp(cert);		
		final String OID_NIF="0.9.2342.19200300.100.1.1";
		final String OID_NAME="2.5.4.3";
		uid=cadenaEntre(asunto,"UID=",",");
		byte[] extension=null;
		String linNom="";
		extension=cert.getExtensionValue("2.5.29.17");
		if (extension!=null){
			StringTokenizer st = new StringTokenizer(descodificaASN1(extension),"\r\n");							    	
			while (st.hasMoreTokens()){	    		
				String soid=st.nextToken();							    				    		
				if (OID_NIF.equals(soid)){
					if (st.hasMoreTokens())
						nif=st.nextToken();									
				}else if (OID_NAME.equals(soid)){
					if (st.hasMoreTokens())
						linNom=st.nextToken();
				}
			}	       
		}
		if (!"".equals(linNom)){
			int i=0;
			int f=0;
			f=linNom.indexOf('|',i);
			if (f>-1){
				nombre=linNom.substring(i,f);
				i=f+1;
				f=linNom.indexOf('|',i);
				if (f>-1){
					apellido1=linNom.substring(i,f);
					apellido2=linNom.substring(f+1,linNom.length());
				}else{
					apellido1=linNom.substring(i,linNom.length());
				}
			}else{
				nombre=linNom.substring(0,linNom.length());
			}	
			nombrecompleto=apellido1 + " " + apellido2 + ", " + nombre;
		}
		organizacion=cadenaEntre(asunto,"O=",",");
		
		// entidadnombre is set to the organisation only when this CIF attribute is present.
		entidadcif=cadenaEntre(asunto,"1.3.6.1.4.1.4710.1.3.2=",",");
		if (!"".equals(entidadcif))
			entidadnombre=organizacion;
		
		email=getCorreo(cert);
	}
		
	
	/**
	 * True when any filter occurs in cad, ignoring case, e.g. "accv" matches "CN=ACCV CA"; an
	 * empty filter array gives false.
	 */
	public static boolean compruebaFiltros(String cad, String[] filtros){
		boolean ret=false;		
		for (int indice=0;!ret && indice<filtros.length;indice++){
			int i=cad.toLowerCase().indexOf(filtros[indice].toLowerCase());
			if (i>-1)
				ret=true;
		}
		return ret;
	}
	
	
	/**
	 * A null filter array means no filtering and returns true, while an empty array rejects every
	 * certificate.
	 */
	public static boolean certificadoPasaFiltrosIssuer(X509Certificate cert, String[] filtrosEmisor){
		boolean ret=true;
		String dn=cert.getIssuerDN().getName();
		if (filtrosEmisor!=null){
			if (!compruebaFiltros(dn, filtrosEmisor))
				ret=false;
		}	
		return ret;
	}
	

	/**
	 * Same rule as the issuer check, applied to the subject DN text.
	 */
	public static boolean certificadoPasaFiltrosSubject(X509Certificate cert, String[] filtrosSubject){
		boolean ret=true;
		String dn=cert.getSubjectDN().getName();		
		if (filtrosSubject!=null){
			if (!compruebaFiltros(dn, filtrosSubject))
				ret=false;
		}	
		return ret;
	}

}
