/*
 * Opens an HTTPS connection to the URL in args[0] and sends it through a socket factory built from
 * the key store and trust store that StoreProperties describes. It then prints the status code and
 * the response body.
 */
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import br.jus.jt.sigeo.siop.keystore.SSLFactory;
import br.jus.jt.sigeo.siop.keystore.StoreProperties;

/**
 * Sends an HTTPS GET to the URL given as argument, with the stores that default-keystore-configuration.json names.
 */
public class Exemplo {

	public static void main(String[] args) throws Exception {
		StoreProperties properties = new StoreProperties();
		ClassLoader classLoader = Exemplo.class.getClassLoader();

		HttpsURLConnection conexao = (HttpsURLConnection) new URL(args[0]).openConnection();
		// Both store paths are looked up as classpath resources through this class's loader.
		// getResource returns null when a resource is not found.
		conexao.setSSLSocketFactory(SSLFactory.gerarSSLSocketFactory("TLS",
				properties.getKeystoreType(), classLoader.getResource(properties.getKeystoreFileResourcePath()), properties.getKeystorePassword(), properties.getKeyAlias(), properties.getKeyPassword(),
				properties.getTruststoreType(), classLoader.getResource(properties.getTruststoreFileResourcePath()), properties.getTruststorePassword()));

		// getResponseCode sends the request and waits for the response. getInputStream on the next
		// line throws an IOException for error statuses of 400 and above.
		System.out.println(conexao.getResponseCode());
		System.out.println(new String(conexao.getInputStream().readAllBytes()));
	}
}
