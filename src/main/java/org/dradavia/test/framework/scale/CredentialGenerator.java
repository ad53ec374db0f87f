package org.dradavia.test.framework.scale;

/**
 * An interface for classes that generate domains and identities for use in
 * test to test domain and identity scaling.
 *
 */
public interface CredentialGenerator {

	/**
	 * Initialize the credential generator to prepare to fill in in a number
	 * of credentials..
	 * 
	 * @param credNumber The number of credentials to generate.
	 */
	public void init(int credNumber);
	
	/**
	 * Get the credentials to be used for the next connection.
	 * 
	 * @return A credentials object.
	 */
	public Object nextCredential();
	
	/**
	 * Release any resources used by this generator.
	 */
	public void destroy();
	
}
