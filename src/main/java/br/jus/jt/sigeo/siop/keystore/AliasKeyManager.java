/*
 * Wraps the JDK's default X509KeyManager. The public constructor loads a store from a URL. The
 * protected constructor takes a store that is already loaded, optionally narrows it to one alias,
 * and builds the delegate from it. Every interface method forwards to that delegate unchanged.
 */
package br.jus.jt.sigeo.siop.keystore;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Presents the key named by the alias or, with no alias, the one that the JDK's key manager picks.
 */
public class AliasKeyManager implements X509KeyManager {

	private final X509KeyManager delegate;

	public AliasKeyManager(String keyStoreType, URL keyStoreURL, String keyStorePass, String keyAlias, String keyPass) throws Exception {
		this(carregarKeyStore(keyStoreType, keyStoreURL, keyStorePass), keyAlias, keyPass);
	}

	/**
	 * keyPass must not be null, or toCharArray throws. The same password both reads the chosen
	 * entry and initialises the factory.
	 */
	protected AliasKeyManager(KeyStore keyStore, String keyAlias, String keyPass) throws Exception {
		char[] senha = keyPass.toCharArray();
		if (keyAlias!=null) {
			// Only the chosen entry is kept, so keys under other passwords are never read.
			KeyStore escolhida = KeyStore.getInstance(keyStore.getType());
			// Loading with null turns the new store into an empty, initialised one; setKeyEntry
			// would throw on a store that was never loaded.
			escolhida.load(null, null);
			// The entry is stored again under senha, so the factory initialised with senha below
			// can recover it.
			escolhida.setKeyEntry(keyAlias, keyStore.getKey(keyAlias, senha), senha, keyStore.getCertificateChain(keyAlias));
			keyStore = escolhida;
		}
		// Without an alias, the whole store goes to the factory under the key password.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, senha);
		// The default factory's first manager is taken and cast to X509KeyManager.
		this.delegate = (X509KeyManager) keyManagerFactory.getKeyManagers()[0];
	}

	private static KeyStore carregarKeyStore(String keyStoreType, URL keyStoreURL, String keyStorePass) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// try-with-resources closes the stream even when load fails on a wrong password.
		try (InputStream stream = keyStoreURL.openStream()) {
			keyStore.load(stream, keyStorePass.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Each of these methods forwards to the delegate unchanged.
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate.getClientAliases(keyType, issuers);
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return delegate.chooseClientAlias(keyType, issuers, socket);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate.getServerAliases(keyType, issuers);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return delegate.chooseServerAlias(keyType, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}
}
