/*
 * Declares the public class FirmaZenvizoRsa, which has no fields or methods.
 */
package com.zenvizo.dss.rsa;

public class FirmaZenvizoRsa {
}
