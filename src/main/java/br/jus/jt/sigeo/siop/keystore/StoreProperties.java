/*
 * Loads key store and trust store settings from the JSON classpath resource
 * default-keystore-configuration.json into a private delegate via Gson, and exposes them through
 * read-only getters. The constructor runs init, so the values are ready right after construction.
 * Any key missing from the JSON leaves its getter returning null.
 */
package br.jus.jt.sigeo.siop.keystore;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StoreProperties {

	private static final String CONF_DEFAULT_KEYSTORE = "default-keystore-configuration.json";
	
	private StorePropertiesDelegate delegate;
	
	/**
	 * Gson fills these fields by matching JSON keys to field names, so renaming a field changes
	 * which JSON key it reads.
	 */
	private class StorePropertiesDelegate {
		
		String keystoreFileResourcePath = null;
		
		String keystoreType = null;
		
		String keystorePassword = null;
		
		String keyAlias = null;
		
		String keyPassword = null;
		
		String truststoreFileResourcePath = null;
		
		String truststoreType = null;
		
		String truststorePassword = null;
	}
	
	public StoreProperties() {
		init();
	}
	
	public String getKeystoreFileResourcePath() {
		return this.delegate.keystoreFileResourcePath;
	}
	
	public String getKeystoreType() {
		return this.delegate.keystoreType;
	}
	
	public String getKeystorePassword() {
		return this.delegate.keystorePassword;
	}
	
	public String getKeyAlias() {
		return this.delegate.keyAlias;
	}
	
	public String getKeyPassword() {
		return this.delegate.keyPassword;
	}
	
	public String getTruststoreFileResourcePath() {
		return this.delegate.truststoreFileResourcePath;
	}
	
	public String getTruststoreType() {
		return this.delegate.truststoreType;
	}
	
	public String getTruststorePassword() {
		return this.delegate.truststorePassword;
	}
	
	/**
	 * Calling init again rereads the resource and replaces the whole delegate.
	 */
	public void init() {
		InputStream stream = null;
		try {
			stream = StoreProperties.class.getClassLoader().getResourceAsStream(CONF_DEFAULT_KEYSTORE);
			this.delegate = new Gson().fromJson( new InputStreamReader(stream), StorePropertiesDelegate.class);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
