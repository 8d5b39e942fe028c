/*
 * Checked exception that pairs a message with its cause; the tests expect it from SSLFactory.
 */
package br.jus.jt.sigeo.siop.keystore;

public class KeystoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeystoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
