/*
 * Loads a credential table into the DynamoDB stand-in (dynalite) for DynamoDBCredentialGenerator:
 * it makes the table, keyed by "domainid", if it is missing and puts one row a line of the data file.
 *
 * java -cp <jar> <SDK settings> stubs.DynamoDBTable <region> <table> <data file>
 *
 * Data file lines: <domainid> <number> <identityFormat>
 */
package stubs;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class DynamoDBTable {

    public static void main(String[] args) throws Exception {
        AmazonDynamoDB client = AmazonDynamoDBClientBuilder.standard().withRegion(args[0]).build();
        TableUtils.createTableIfNotExists(client, new CreateTableRequest().withTableName(args[1])
                .withAttributeDefinitions(new AttributeDefinition("domainid", ScalarAttributeType.S))
                .withKeySchema(new KeySchemaElement("domainid", KeyType.HASH))
                .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
        TableUtils.waitUntilActive(client, args[1], 60000, 100);
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            String[] row = line.trim().split("\\s+");
            if (row.length == 3) {
                client.putItem(args[1], Map.of("domainid", new AttributeValue(row[0]), "number", new AttributeValue().withN(row[1]),
                        "identityFormat", new AttributeValue(row[2])));
            }
        }
        client.shutdown();
        System.out.println("Loaded " + args[2] + " into table " + args[1]);
    }
}
