/*
 * Turns the domain and index range reserved by init into DOF key credentials, one per call. Each
 * credential gets a numbered authentication identity built from the domain's format string.
 */
package org.dradavia.test.framework.scale;

import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;

/**
 * A DynamoDBCredentialGenerator that specifically creates {@link DOFCredentials}.
 *
 */
public class DOFDynamoDBCredentialGenerator extends DynamoDBCredentialGenerator {
	
	public DOFDynamoDBCredentialGenerator(String region, String dynamoDBDatabase) {
		super(region, dynamoDBDatabase);
	}

	/**
	 * Get the credentials to be used for the next connection.
	 * 
	 * @return A credentials object.
	 */
	public DOFCredentials nextCredential() {
		
		// The shared monitor keeps the range check and the increment together, so two threads
		// cannot receive the same index.
		synchronized(credNumberMonitor) {
			
			// With a stored number of 100 and init(2), calls produce indexes 101 and 102, and the
			// third call throws.
			if(credentialIndex >= maxCredIndex)
				throw new IllegalStateException("Credential has reached max number.");
			
			credentialIndex++;
			return DOFCredentials.Key.create(DOFObjectID.Domain.create(domainString), DOFObjectID.Authentication.create(String.format(domainFormatString, credentialIndex)), key);
		}
	}
}
