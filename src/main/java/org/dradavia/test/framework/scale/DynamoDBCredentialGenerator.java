/*
 * Reserves a block of credential indexes in a shared DynamoDB table, so parallel test machines use
 * distinct identities. init scans the table and picks the domain row with the lowest "number". It
 * then advances that row by the requested count with a conditional update. Subclasses hand out
 * credentials from the reserved range under the same monitor, and destroy shuts the client down.
 */
package org.dradavia.test.framework.scale;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A credential generator that uses a DynamoDB to store what credentials
 * are next in line to be used for credentials.
 * 
 */
public abstract class DynamoDBCredentialGenerator implements CredentialGenerator {

	private String database;
	protected final byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Each generator's own client, shut down by its destroy.
	 */
	private AmazonDynamoDB client;
	protected String domainString;
	protected String domainFormatString;
	/**
	 * Holds the last index handed out; issued indexes run from the stored number plus one up to
	 * maxCredIndex.
	 */
	protected int credentialIndex;
	/**
	 * Highest index that may be issued: the stored number plus the requested count.
	 */
	protected int maxCredIndex;
	protected final Object credNumberMonitor = new Object();

	/**
	 * 
	 * Construct a generator for the given region and database.
	 * 
	 * @param region The Amazon region the database exists in.
	 * @param database The name of the table in the DynamoDB that stores the next
	 * 		credential that should be used.	
	 */
	public DynamoDBCredentialGenerator(String region, String database) {
		this.database = database;
		client = AmazonDynamoDBClientBuilder.standard().withRegion(region).build();
	}
	
	/**
	 * Initialize the credential generator to prepare to fill in in a number
	 * of credentials..
	 * 
	 * @param credNumber The number of credentials to generate.
	 */
	@Override
	public void init(int credNumber) {

		synchronized(credNumberMonitor) {

			// Query the database for the domain with the lowest current credential
			// index. We start the test from this index.

			boolean success = false;

			// Each retry rescans the table, so a row another machine just advanced is re-read with
			// its new number.
			while(!success) {

				ScanRequest scanRequest = new ScanRequest().withTableName(database);
				List<Map<String, AttributeValue>> items = client.scan(scanRequest).getItems();

				if(items == null || items.isEmpty())
					throw new IllegalStateException("Database must contain at least 1 domain.");

				// The number of the domain with the lowest index.
				int credNumberVal = getInteger(items.get(0).get("number")); 
				// Example: rows with numbers 40, 15, 15 select row 1. Only a strictly smaller
				// number replaces the current choice, so the first of equal minimums wins.
				int domain = 0;
				for(int i = 1; i < items.size(); i++) {
					int num = getInteger(items.get(i).get("number"));
					if(num < credNumberVal) {
						domain = i;
						credNumberVal = num;
					}
				}

				credentialIndex = credNumberVal;
				// Example: a stored number of 15 with credNumber 10 gives credentialIndex 15 and
				// maxCredIndex 25.
				maxCredIndex = credentialIndex + credNumber;
				domainString = items.get(domain).get("domainid").getS();
				domainFormatString = items.get(domain).get("identityFormat").getS();

				// Increment the index with this domain so the next test starts from a higher index.
				DynamoDB dynamoDB = new DynamoDB(client);
				Table table = dynamoDB.getTable(database);

				Map<String, String> expressionAttributeNames = new HashMap<String, String>();
				expressionAttributeNames.put("#P", "number");

				Map<String, Object> expressionAttributeValues = new HashMap<String, Object>();
				expressionAttributeValues.put(":val1", credentialIndex + credNumber);
				expressionAttributeValues.put(":val2", credentialIndex);

				try {
					// The condition makes the write apply only if the row still holds the number
					// read in the scan. If two machines picked the same row, only one can reserve
					// the range. A failed condition leads to a 100 ms pause and a full retry; any
					// other exception escapes init.
					table.updateItem(new PrimaryKey("domainid", domainString),
							"set #P = :val1", // Update Expression
							"#P = :val2", //Condition Expression
							expressionAttributeNames,
							expressionAttributeValues
							);

					// If we reach here successfully we are not competing for the same domains
					// if multiple machines are being run in parallel.
					success = true;
				}
				catch(ConditionalCheckFailedException e) {

					// It is probable this table was being modified by another machine at the
					// same time. The database does not support transactions, so it possible we have
					// selected the same domain for the same index. We will back off and then try
					// again.
					try { Thread.sleep(100); }
					catch(InterruptedException e1) {}
				}
			}
		}
		
		// Printed after the monitor is released, once a reservation has succeeded.
		System.out.println("Credential Generator Ready.");
	}
	
	/**
	 * Helper method to get integer attribute from DynamoDB query.
	 * 
	 * @param num The DynamoDB entry attribute value object.
	 * @return The int value of the attribute.
	 */
	private int getInteger(AttributeValue num) {
		// DynamoDB carries numbers as strings, so a non-integer value or one outside int range
		// makes parseInt throw, and that exception escapes init.
		return Integer.parseInt(num.getN());
	}
	
	/**
	 * Get the credentials to be used for the next connection.
	 * 
	 * @return A credentials object.
	 */
	public abstract Object nextCredential();
	
	/**
	 * Release any resources used by this generator.
	 */
	public void destroy() {
		client.shutdown();
	}
	
	/**
	 * Load AWS credentials from a file.
	 * 
	 * @param path The path to the file.
	 * @return AWSCredentials loaded from the file.
	 */
	public static AWSCredentials loadCreds(String path) {

		// Returns null both for a null path and when the file cannot be read, so callers must
		// handle a null result.
		if(path == null) return null;

		try {
			return new PropertiesCredentials(new File(path));
		}
		catch(Exception e) {
			System.out.println("Failed to load credentials file\n" + e.getMessage());
		}

		return null;
	}
}
