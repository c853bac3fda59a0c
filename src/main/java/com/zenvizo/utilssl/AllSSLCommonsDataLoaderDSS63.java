/*
 * Builds a DSS CommonsDataLoader whose hostname checks go through SSLHostnameVerifier, set once at
 * construction.
 */
package com.zenvizo.utilssl;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;

/**
 * 
 * Cliente básico para conexiones SSL.
 *
 */
public class AllSSLCommonsDataLoaderDSS63 extends CommonsDataLoader {

	public AllSSLCommonsDataLoaderDSS63() {
        super();
        setHostnameVerifier(new SSLHostnameVerifier());
	}
}
