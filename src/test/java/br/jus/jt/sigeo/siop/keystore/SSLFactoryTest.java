/*
 * Runs real TLS handshakes over loopback. Each test builds a client socket factory with
 * SSLFactory. handshake then starts a one-connection server that requires client authentication
 * and reads back the client subject that the server saw. The static block makes confianca.p12 the
 * JVM's default trust store. The tests cover choosing a key by alias, per-key passwords,
 * trust-store rejection, URL arguments, error types, file-descriptor leaks, and a SoftHSM PKCS#11
 * token.
 */
package br.jus.jt.sigeo.siop.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Stores made with keytool -genkeypair -keyalg RSA -validity 36500, all under password "segredo" but
 * key "dois" ("outrasenha"); confianca.p12 holds the certificates of um, dois and servidor, not estranho.
 */
class SSLFactoryTest {

	/**
	 * CONFIANCA must be declared above the static block, because static initialisers run in text
	 * order.
	 */
	static final String CONFIANCA = caminho("confianca.p12");

	static {
		// The tests that give SSLFactory no trust store rely on this JVM-wide default to accept
		// the server.
		System.setProperty("javax.net.ssl.trustStore", CONFIANCA);
		System.setProperty("javax.net.ssl.trustStorePassword", "segredo");
	}

	static URL recurso(String nome) {
		// The leading slash resolves the name from the classpath root instead of from this
		// package.
		return SSLFactoryTest.class.getResource("/" + nome);
	}

	static String caminho(String nome) {
		// getPath gives a usable file path only when resources sit as files on disk.
		return recurso(nome).getPath();
	}

	/** Returns the subject that a server presenting the given key saw from the client. */
	static String handshake(SSLSocketFactory factory, String aliasServidor) throws Exception {
		// Port 0 picks a free port and the backlog is 1. The server uses the servidor.p12 key
		// named by aliasServidor and trusts confianca.p12.
		SSLServerSocket servidor = (SSLServerSocket) SSLFactory.gerarSSLContext("TLS", "PKCS12", recurso("servidor.p12"), "segredo", aliasServidor, null, "PKCS12", recurso("confianca.p12"), "segredo")
				.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The handshake fails unless the client presents a certificate that confianca.p12 trusts.
		servidor.setNeedClientAuth(true);
		new Thread(() -> {
			try (SSLSocket socket = (SSLSocket) servidor.accept()) {
				// getSession forces the handshake. The thread swallows exceptions, so a failure
				// shows up only on the client side.
				socket.getOutputStream().write((socket.getSession().getPeerPrincipal().getName() + "\n").getBytes());
			} catch (Exception e) {
			}
		}).start();
		// servidor is effectively final, so it can join the resource list. Both sockets are closed
		// on return or on throw.
		try (servidor; SSLSocket cliente = (SSLSocket) factory.createSocket(servidor.getInetAddress(), servidor.getLocalPort())) {
			// The first read drives the client handshake. readLine returns null if the server
			// closes without writing.
			return new BufferedReader(new InputStreamReader(cliente.getInputStream())).readLine();
		}
	}

	@Test
	void aliasEscolheAChave() throws Exception {
		assertEquals("CN=um", handshake(SSLFactory.gerarSSLSocketFactory("TLS", "JKS", caminho("cliente.jks"), "segredo", "um"), "servidor"));
	}

	@Test
	void senhaDaChave() throws Exception {
		assertEquals("CN=dois", handshake(SSLFactory.gerarSSLSocketFactory("TLS", "JKS", caminho("cliente.jks"), "segredo", "dois", "outrasenha"), "servidor"));
	}

	@Test
	void trustStoreRecusaServidorDesconhecido() throws Exception {
		// The key password is null here, but the key "um" still loads under the store password, as
		// the next line shows.
		SSLSocketFactory factory = SSLFactory.gerarSSLSocketFactory("TLS", "JKS", caminho("cliente.jks"), "segredo", "um", null, "PKCS12", CONFIANCA, "segredo");
		assertEquals("CN=um", handshake(factory, "servidor"));
		// The server presents estranho, whose certificate confianca.p12 lacks, so the client
		// rejects it.
		assertThrows(SSLHandshakeException.class, () -> handshake(factory, "estranho"));
	}

	@Test
	void porURL() throws Exception {
		// Passes the type in lowercase and gives URLs instead of file paths.
		assertEquals("CN=dois", handshake(SSLFactory.gerarSSLSocketFactory("TLS", "jks", recurso("cliente.jks"), "segredo", "dois", "outrasenha", "PKCS12", recurso("confianca.p12"), "segredo"), "servidor"));
	}

	@Test
	void erros() {
		assertThrows(KeystoreException.class, () -> SSLFactory.gerarSSLSocketFactory("TLS", "JKS", caminho("cliente.jks"), "errada", "um"));
		assertEquals("Erro ao gerar TrustManager.", assertThrows(KeystoreException.class, () -> SSLFactory.gerarTrustManager(StoreType.PKCS12, recurso("confianca.p12"), "errada")).getMessage());
		// An unknown type given to gerarSSLContext surfaces as IllegalArgumentException. Through
		// gerarSSLSocketFactory it arrives wrapped in KeystoreException.
		assertThrows(IllegalArgumentException.class, () -> SSLFactory.gerarSSLContext("TLS", "XYZ", null, null, null, null, null, null, null));
		assertThrows(KeystoreException.class, () -> SSLFactory.gerarSSLSocketFactory("TLS", "XYZ", null, null, null));
	}

	@Test
	void trustStoreFechaOArquivo() throws Exception {
		// The cast works only on Unix-like JVMs.
		UnixOperatingSystemMXBean sistema = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long abertos = sistema.getOpenFileDescriptorCount();
		for (int vez = 0; vez < 20; vez++) {
			SSLFactory.gerarTrustManager(StoreType.PKCS12, recurso("confianca.p12"), "segredo");
			assertThrows(KeystoreException.class, () -> SSLFactory.gerarTrustManager(StoreType.PKCS12, recurso("confianca.p12"), "errada"));
		}
		// After 20 successful and 20 failing loads, one leaked descriptor per call would add 20 to
		// 40; the margin of 10 absorbs unrelated files.
		assertTrue(sistema.getOpenFileDescriptorCount() - abertos < 10);
	}

	@Test
	void tokenPKCS11() throws Exception {
		Path alvo = Path.of("target").toAbsolutePath();
		// Sends token storage to a fresh directory under target.
		Files.writeString(alvo.resolve("softhsm2.conf"), "directories.tokendir = " + Files.createTempDirectory(alvo, "tokens") + "\n");
		// Initialises a token labelled teste in a free slot with user PIN 123456. waitFor blocks
		// until the tool exits.
		new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "teste", "--pin", "123456", "--so-pin", "654321").inheritIO().start().waitFor();
		Path configuracao = Files.writeString(alvo.resolve("pkcs11.cfg"), "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n");

		// configure takes a file name here. PKCS11KeyManager instead passes the file contents
		// prefixed with "--", which SunPKCS11 reads as inline configuration.
		KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure(configuracao.toString()));
		token.load(null, "123456".toCharArray());
		KeyStore cliente = KeyStore.getInstance("JKS");
		cliente.load(recurso("cliente.jks").openStream(), "segredo".toCharArray());
		// Copies key "um" from cliente.jks into the token. Token entries need no password, since
		// the token is already logged in with the PIN.
		token.setKeyEntry("um", cliente.getKey("um", "segredo".toCharArray()), null, cliente.getCertificateChain("um"));

		// The second factory finds the token's provider already installed.
		for (int vez = 0; vez < 2; vez++) {
			// The configuration path stands as the store and the alias is null, so the manager
			// picks the token's only key.
			assertEquals("CN=um", handshake(SSLFactory.gerarSSLSocketFactory("TLS", "PKCS11", configuracao.toString(), "123456", null, null, "PKCS12", CONFIANCA, "segredo"), "servidor"));
		}
	}
}
