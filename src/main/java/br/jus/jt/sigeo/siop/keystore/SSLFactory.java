/*
 * Builds SSL socket factories and contexts from a key store and an optional trust store. The
 * path-based overloads turn file paths into file URLs, and the URL-based ones pass their URLs
 * straight on. All of them reach gerarSSLContext, which fills in missing store types and the key
 * password, then asks gerarX509KeyManager and gerarTrustManager for managers and initialises the
 * context. Either manager array comes back null when its store is not given. Failures are wrapped
 * in KeystoreException at each level.
 */
package br.jus.jt.sigeo.siop.keystore;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

public class SSLFactory {
	
	public static final String SSL_SOCKET_FACTORY = "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory";

	/**
	 * With no key password and no trust store, the key password falls back to keyStorePass and the
	 * default trust managers apply.
	 */
	public static SSLSocketFactory gerarSSLSocketFactory (String algorithm, String keyStoreType, String keyStorePath, String keyStorePass, String keyAlias) throws KeystoreException {
		return gerarSSLSocketFactory(algorithm, keyStoreType, keyStorePath, keyStorePass, keyAlias,null,null, null, null);
	}

	public static SSLSocketFactory gerarSSLSocketFactory (String algorithm, String keyStoreType, String keyStorePath, String keyStorePass, String keyAlias, String keyPass) throws KeystoreException {
		return gerarSSLSocketFactory(algorithm, keyStoreType, keyStorePath, keyStorePass, keyAlias, keyPass,null, null, null);
	}

	public static SSLSocketFactory gerarSSLSocketFactory (String algorithm, String keyStoreType, String keyStorePath, String keyStorePass, String keyAlias, String keyPass, String trustStoreType, String trustStorePath, String trustStorePass) throws KeystoreException {
		try {
			URL keyStoreURL = null;
			URL trustStoreURL = null;

			if (keyStorePath!=null) keyStoreURL = new URL("file:///" + keyStorePath);
			if (trustStorePath!=null) trustStoreURL = new URL("file:///" + trustStorePath);

			return gerarSSLContext (algorithm, keyStoreType, keyStoreURL, keyStorePass, keyAlias, keyPass, trustStoreType, trustStoreURL, trustStorePass).getSocketFactory();
		} catch (Exception e) {
			throw new KeystoreException("Erro ao gerar SSLSocketFactory.", e);
		}
	}

	/**
	 * Same as the path overload, but callers can point at any URL the JVM can open, such as a
	 * classpath resource URL.
	 */
	public static SSLSocketFactory gerarSSLSocketFactory (String algorithm,
			String keyStoreType, URL keyStoreURL, String keyStorePass, String keyAlias, String keyPass,
			String trustStoreType, URL trustStoreURL, String trustStorePass) throws KeystoreException {
		try {
			return gerarSSLContext (algorithm, keyStoreType, keyStoreURL, keyStorePass, keyAlias, keyPass, trustStoreType, trustStoreURL, trustStorePass).getSocketFactory();
		} catch (Exception e) {
			throw new KeystoreException("Erro ao gerar SSLSocketFactory.", e);
		}
	}

	public static SSLContext gerarSSLContext (String algorithm,
			String keyStoreType, URL keyStoreURL, String keyStorePass, String keyAlias, String keyPass,
			String trustStoreType, URL trustStoreURL, String trustStorePass) throws KeystoreException {

		// A null key password means the key entry shares the store password.
		if (keyPass==null) keyPass=keyStorePass;
		
		StoreType keyType = null;
		// With no type given, the JVM default type is uppercased to match an enum name, so
		// "pkcs12" becomes PKCS12. A name with no matching constant makes valueOf throw
		// IllegalArgumentException here, outside the try, so it is not wrapped in
		// KeystoreException.
		if (keyStoreType==null) keyType = StoreType.valueOf(KeyStore.getDefaultType().toUpperCase());
		else keyType = StoreType.valueOf(keyStoreType.toUpperCase());
		
		StoreType trustType = null;
		if (trustStoreType==null) trustType = StoreType.valueOf(KeyStore.getDefaultType().toUpperCase());
		else trustType = StoreType.valueOf(trustStoreType.toUpperCase());

		try {
			SSLContext sslContext = SSLContext.getInstance(algorithm);

			X509KeyManager[] keyManagers = gerarX509KeyManager(keyType, keyStoreURL, keyStorePass, keyAlias, keyPass);
			TrustManager[] trustManagers = gerarTrustManager(trustType, trustStoreURL, trustStorePass);

			// A null array for either manager lets SSLContext.init pick the installed default
			// managers instead.
			sslContext.init(keyManagers, trustManagers, new SecureRandom());

			return sslContext;
		} catch (Exception e) {
			throw new KeystoreException("Erro ao gerar SSLContext.", e);
		}
	}

	/**
	 * Returns null unless type, URL and store password are all given. PKCS11 stores get a
	 * PKCS11KeyManager built from the URL and password only, so alias and key password are ignored
	 * there. Other types pass the enum name as the key store type, together with alias and key
	 * password, to AliasKeyManager.
	 */
	public static X509KeyManager[] gerarX509KeyManager (StoreType keyStoreType, URL keyStoreURL, String keyStorePass, String keyAlias, String keyPass) throws KeystoreException {
		X509KeyManager[] keyManagers = null;

		if (keyStoreType!=null && keyStoreURL!=null && keyStorePass!=null) {
			try {
				switch (keyStoreType) {

				case PKCS11 :
					keyManagers = new X509KeyManager[] {
							new PKCS11KeyManager(keyStoreURL, keyStorePass)
					};
					break;

				default :
					keyManagers = new X509KeyManager[] {
							new AliasKeyManager(keyStoreType.toString(), keyStoreURL, keyStorePass, keyAlias, keyPass)
					};
					break;
				}

			} catch (Exception e) {
				throw new KeystoreException("Erro ao gerar X509KeyManager.", e);
			}
		}

		return keyManagers;
	}


	public static TrustManager[] gerarTrustManager (StoreType trustStoreType, URL trustStoreURL, String trustStorePass) throws KeystoreException {
		// Sem truststore informado, retorna null para usar os gerenciadores de confiança padrão da JVM.
		TrustManager[] trustManagers =null;

		if (trustStoreType!=null && trustStoreURL!=null && trustStorePass!=null) {

			// try-with-resources closes the stream after loading, also when loading fails.
			try (InputStream stream = trustStoreURL.openStream()) {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

				//Recupera ou inicializa o JavaKeyStore conforme cada caso.
				KeyStore keyStore = KeyStore.getInstance(trustStoreType.toString());
				// The enum name doubles as the KeyStore type, so JKS opens
				// KeyStore.getInstance("JKS"). A wrong password makes load fail, and that failure
				// ends up wrapped in KeystoreException.
				keyStore.load(stream, trustStorePass.toCharArray());
				trustManagerFactory.init(keyStore);
				trustManagers = trustManagerFactory.getTrustManagers();
			} catch (Exception e) {
				throw new KeystoreException("Erro ao gerar TrustManager.", e);
			}

		}
		return trustManagers;
	}
}
