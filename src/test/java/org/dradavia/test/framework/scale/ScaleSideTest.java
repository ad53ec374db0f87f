/*
 * Exercises the scale side end to end: AmazonScaleTestRunner growing auto scaling groups,
 * EC2AddressProvider and AmazonScaleTest choosing instance addresses,
 * DOFDynamoDBCredentialGenerator reserving identities, loadCreds, and SQLReporter writing one row
 * per interval. The server that startAws launches on ports 18443 and 18080 serves the instance and
 * group text it is given, so every test sees the same four instances and two groups.
 */
package org.dradavia.test.framework.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClientBuilder;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dradavia.test.Running;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AwsStandIn;
import stubs.DynamoDBTable;

/** Against the AWS stand-in server (started here), dynalite and MariaDB (started by stubs/services.sh). */
public class ScaleSideTest {
    private static AwsStandIn aws;

    @BeforeClass
    public static void startAws() throws Exception {
        // Instance lines give an id, a state, two addresses and one tag; group lines give a name,
        // then the min, max and desired sizes, which sizes reads back in that order.
        aws = new AwsStandIn(data("instance i-1 running 127.0.0.11 127.0.1.11 nodeType=oas\n"
                + "instance i-2 stopped 127.0.0.12 127.0.1.12 nodeType=oas\n"
                + "instance i-3 running 127.0.0.13 127.0.1.13 nodeType=router\n"
                + "instance i-4 running 127.0.0.14 127.0.1.14 Name=oas\n"
                + "group a 1 5 2\ngroup b 0 2 0\n"));
        aws.start(18443, 18080);
    }

    @AfterClass
    public static void stopAws() {
        aws.stop();
    }

    private static Path data(String text) throws Exception {
        File file = File.createTempFile("data", ".txt");
        file.deleteOnExit();
        return Files.writeString(file.toPath(), text);
    }

    private static String sizes(String group) {
        AmazonAutoScaling client = AmazonAutoScalingClientBuilder.standard().withRegion("us-east-1").build();
        AutoScalingGroup found = client.describeAutoScalingGroups(new DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(group)).getAutoScalingGroups().get(0);
        client.shutdown();
        return found.getMinSize() + " " + found.getMaxSize() + " " + found.getDesiredCapacity();
    }

    @Test
    public void runnerGrowsEachGroupByTheCountEachIterationUntilStopped() throws Exception {
        // Three iterations of count 2 add 6 to each size: a goes from 1 5 2 to 7 11 8, and b from
        // 0 2 0 to 6 8 6.
        assertEquals(0, Running.run(new AmazonScaleTestRunner("AmazonScaleTestRunner"), "--scalegroup", "a", "--scalegroup", "b",
                "--count", "2", "--waittime", "100", "--iterations", "3"));
        assertEquals("7 11 8", sizes("a"));
        assertEquals("6 8 6", sizes("b"));
        // With a 60000 wait and a stop after 1.5 s, the test expects exactly one growth of 1, so
        // the first growth comes without waiting and --count defaults to 1.
        Running once = new Running(new AmazonScaleTestRunner("AmazonScaleTestRunner"), "--scalegroup", "a", "--waittime", "60000");
        Thread.sleep(1500);
        assertEquals(0, once.stop());
        assertEquals("8 12 9", sizes("a"));
        // Without any --scalegroup, setUp fails with exit code 255.
        assertEquals(255, Running.run(new AmazonScaleTestRunner("AmazonScaleTestRunner")));
        Running unknown = new Running(new AmazonScaleTestRunner("AmazonScaleTestRunner"), "--scalegroup", "zz");
        // An unknown group is only noticed in runTest: the message is printed and the exit code is
        // 500.
        assertEquals(500, unknown.await("No matching scale groups found.").stop());
    }

    @Test
    public void ec2AddressesAreThoseOfRunningInstancesWithTheNodeType() throws Exception {
        // Given only a region, the provider is expected to select instances tagged nodeType=oas.
        EC2AddressProvider oas = new EC2AddressProvider("us-west-1");
        // Only i-1 qualifies: i-2 is stopped, i-3 has another node type, and i-4 carries oas under
        // Name rather than nodeType; getAddressList(true) returns the fourth field instead of the
        // third.
        assertEquals(List.of("127.0.0.11"), oas.getAddressList());
        assertEquals(List.of("127.0.1.11"), oas.getAddressList(true));
        oas.destroy();

        List<String> found = new ArrayList<>();
        AmazonScaleTest test = new AmazonScaleTest("ScaleTest") {
            @Override
            public void runTest() {
                found.addAll(addressProvider.getAddressList());
            }

            @Override
            public void cleanUp() {
            }

            @Override
            public void printTestReport() {
            }
        };
        // runTest only records the addresses, so the program ends either on its own or on the
        // "stop" that stop writes.
        Running running = new Running(test, "--region", "us-east-1", "--nodetype", "router", "--logtime", "5");
        assertEquals(0, running.stop());
        assertEquals(List.of("127.0.0.13"), found);
        assertTrue(running.output(), running.output().contains("waittime: 10000\nlogtime: 5\nregion: us-east-1\nnodeType: router\n"));
    }

    @Test
    public void credentialGeneratorReservesTheLowestDomainsNextIdentities() throws Exception {
        String table = "creds" + System.nanoTime();
        // Each line gives a domain, its last used number and an identity pattern whose %d takes a
        // number; d2 and d3 tie for the lowest at 15.
        DynamoDBTable.main(new String[]{"us-west-1", table, data("[6:d1] 40 [3:a%d@d1]\n[6:d2] 15 [3:b%d@d2]\n[6:d3] 15 [3:c%d@d3]\n").toString()});
        AmazonDynamoDB client = AmazonDynamoDBClientBuilder.standard().withRegion("us-west-1").build();
        String first15 = null;
        // The test expects the tie to go to whichever row with 15 the scan returns first.
        for (Map<String, AttributeValue> row : client.scan(table, List.of("domainid", "number")).getItems()) {
            if (first15 == null && row.get("number").getN().equals("15")) {
                first15 = row.get("domainid").getS();
            }
        }
        String name = first15.substring(3, 5);
        char letter = name.equals("d2") ? 'b' : 'c';

        DOFDynamoDBCredentialGenerator generator = new DOFDynamoDBCredentialGenerator("us-west-1", table);
        generator.init(2);
        // From 15, the two reserved identities are 16 and 17, e.g. "[3:b16@d2] in [6:d2]" when d2
        // came first.
        assertEquals("[3:" + letter + "16@" + name + "] in " + first15, generator.nextCredential().toString());
        assertEquals("[3:" + letter + "17@" + name + "] in " + first15, generator.nextCredential().toString());
        assertThrows(IllegalStateException.class, generator::nextCredential);
        // After both reserved identities are used, the table holds 17, the last number handed out.
        assertEquals("17", client.getItem(table, Map.of("domainid", new AttributeValue(first15))).getItem().get("number").getN());

        String empty = "empty" + System.nanoTime();
        DynamoDBTable.main(new String[]{"us-west-1", empty, data("").toString()});
        // With no domains at all, init throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new DOFDynamoDBCredentialGenerator("us-west-1", empty).init(1));
        client.shutdown();
    }

    @Test
    public void loadCredsReadsAPropertiesFileOrGivesNull() throws Exception {
        // A properties file with accessKey and secretKey yields AWS credentials; a null or missing
        // path yields null rather than an exception.
        assertEquals("id", DynamoDBCredentialGenerator.loadCreds(data("accessKey=id\nsecretKey=secret\n").toString()).getAWSAccessKeyId());
        assertNull(DynamoDBCredentialGenerator.loadCreds(null));
        assertNull(DynamoDBCredentialGenerator.loadCreds("/nonexistent/creds.properties"));
    }

    @Test
    public void reporterWritesARowAnInterval() throws Exception {
        String table = "ops" + System.nanoTime();
        SQLReporter reporter = new SQLReporter("localhost", 3306, "qa", table, "qa", "qa");
        OperationsScaleSQLReport report = new OperationsScaleSQLReport("node1");
        reporter.createTable(report);
        // A second createTable on the existing table is expected not to throw.
        reporter.createTable(report);
        report.addSuccessfulOp();
        report.addSuccessfulOp();
        report.addFailedOp("timeout");
        // toString is called before each update, the same order that printTestReport uses.
        report.toString();
        reporter.update(report);
        report.reset();
        report.addFailedOp("refused");
        report.toString();
        reporter.update(report);
        reporter.destroy();

        try (Connection sql = new SQLConnectionPool("localhost", 3306, "qa", "qa", "qa").getConnection();
             ResultSet rows = sql.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY entry")) {
            assertTrue(rows.next());
            // The first row holds the report name as id, i-1 as instanceID, the counts 2 and 1,
            // and the errors as a bracketed list.
            assertEquals("node1 i-1 2 1 [timeout]", rows.getString("id") + " " + rows.getString("instanceID") + " " + rows.getInt("numsuccess")
                    + " " + rows.getInt("numfail") + " " + rows.getString("errors"));
            long end = rows.getTimestamp("endtime").getTime();
            assertTrue(rows.next());
            assertEquals("0 1 [refused]", rows.getInt("numsuccess") + " " + rows.getInt("numfail") + " " + rows.getString("errors"));
            // The second interval starts no more than 100 ms before the first one ends, so reset
            // begins the new interval where the last one stopped.
            assertTrue(rows.getTimestamp("starttime").getTime() >= end - 100);
        }
        // A wrong password surfaces as an IllegalStateException from getConnection.
        assertThrows(IllegalStateException.class, () -> new SQLConnectionPool("localhost", 3306, "qa", "qa", "wrong").getConnection());
    }
}
