/*
 * Checks that a default StoreProperties reports cliente.jks as the key store and "um" as the
 * alias, and leaves the key password unset.
 */
package br.jus.jt.sigeo.siop.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StorePropertiesTest {

	@Test
	void leArquivo() {
		StoreProperties properties = new StoreProperties();
		assertEquals("cliente.jks", properties.getKeystoreFileResourcePath());
		assertEquals("um", properties.getKeyAlias());
		assertNull(properties.getKeyPassword());
	}
}
