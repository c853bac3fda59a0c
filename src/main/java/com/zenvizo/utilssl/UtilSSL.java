/*
 * Sets JVM-wide defaults for each HttpsURLConnection created afterwards: a TLSv1.2 socket factory
 * and SSLHostnameVerifier, so it must run before those connections are opened.
 */
package com.zenvizo.utilssl;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class UtilSSL {

	public static void ajustaSSL() throws Exception {
		try {
			TrustManager[] trusts = null;
			HostnameVerifier hv = new SSLHostnameVerifier();	
			
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			// Null key and trust managers make the context fall back to the JDK's default key
			// store and trust store.
			sc.init(null, trusts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());	
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		}catch (Exception e) {
			throw new Exception("Error ajustando SSL: "+e.getMessage(), e);
		}
	}	

}
