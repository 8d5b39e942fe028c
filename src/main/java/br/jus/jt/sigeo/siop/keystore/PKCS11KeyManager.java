package br.jus.jt.sigeo.siop.keystore;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * The URL points at the token's SunPKCS11 configuration file and the store password is its PIN.
 */
public class PKCS11KeyManager extends AliasKeyManager {

	public PKCS11KeyManager(URL keyStoreURL, String keyStorePass) throws Exception {
		super(carregarToken(keyStoreURL, keyStorePass), null, keyStorePass);
	}

	private static KeyStore carregarToken(URL keyStoreURL, String keyStorePass) throws Exception {
		String configuracao;
		try (InputStream stream = keyStoreURL.openStream()) {
			configuracao = new String(stream.readAllBytes());
		}
		Provider provider = Security.getProvider("SunPKCS11").configure("--" + configuracao);
		// The handshake signs through the installed provider, so a token already installed keeps its own.
		if (Security.addProvider(provider) < 0) provider = Security.getProvider(provider.getName());
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, keyStorePass.toCharArray());
		return keyStore;
	}
}
