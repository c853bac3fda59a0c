/*
 * Adapts Apache HttpClient 5's DefaultHostnameVerifier to the JDK HostnameVerifier interface, so a
 * new default verifier decides each hostname check.
 */
package com.zenvizo.utilssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;

public class SSLHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return new DefaultHostnameVerifier().verify(hostname, session);
    }
}
