/*
 * Names double as KeyStore types, and SSLFactory uppercases its input to match them.
 */
package br.jus.jt.sigeo.siop.keystore;

public enum StoreType {
	PKCS11, 
	PKCS12,
	JKS, 
	JCEKS, 
}
