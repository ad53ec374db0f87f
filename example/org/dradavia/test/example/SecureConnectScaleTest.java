/*
 * The library's example: a scale test. Every wait time it connects a secure DOF connection, with the
 * next credentials from the DynamoDB credential table, to each address of the EC2 instances of the
 * node type, and counts each success and failure. Every log time it prints the report and writes it
 * to the SQL table; it runs until "stop".
 */
package org.dradavia.test.example;

import com.beust.jcommander.Parameter;

import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFConnection;
import org.dradavia.core.transport.inet.InetTransport;
import org.dradavia.test.framework.QAConnection;
import org.dradavia.test.framework.scale.AmazonScaleTest;
import org.dradavia.test.framework.scale.DOFDynamoDBCredentialGenerator;
import org.dradavia.test.framework.scale.OperationsScaleSQLReport;
import org.dradavia.test.framework.scale.SQLReporter;

/**
 * Scale test on AmazonScaleTest: setUp prepares credentials, the SQL reporter and a DOF, runTest
 * hands connectToEach to the inherited waitForStop, and printTestReport and cleanUp null-check
 * what setUp managed to create.
 */
public class SecureConnectScaleTest extends AmazonScaleTest {

	@Parameter(names = "--credtable", description = "The DynamoDB table of credential domains.") public String credTable = "credentials";
	/**
	 * Passed to credentials.init; ScaleSideTest shows that after init(2) two nextCredential calls
	 * succeed and a third throws IllegalStateException, which connectToEach then counts as a
	 * failed connection.
	 */
	@Parameter(names = "--credcount", description = "The number of credentials to reserve.") public int credCount = 1000;
	@Parameter(names = "--sqlhost", description = "The SQL host for the report.") public String sqlHost = "localhost";
	@Parameter(names = "--sqlport", description = "The SQL port.") public int sqlPort = 3306;
	@Parameter(names = "--sqldatabase", description = "The SQL database.") public String sqlDatabase = "qa";
	@Parameter(names = "--sqltable", description = "The SQL table of the report.") public String sqlTable = "scale";
	@Parameter(names = "--sqluser", description = "The SQL user.") public String sqlUser = "qa";
	@Parameter(names = "--sqlpassword", description = "The SQL password.") public String sqlPassword = "qa";

	private DOF dof;
	private DOFDynamoDBCredentialGenerator credentials;
	private SQLReporter reporter;
	/**
	 * Assigned only after createTable returns, so it stays null when setUp fails earlier, and
	 * printTestReport then does nothing.
	 */
	private OperationsScaleSQLReport report;

	public static void main(String[] args) {
		// The result of run becomes the process exit code: 255 for a setUp failure and 500 for a
		// runTest failure, per the Test interface.
		System.exit(new SecureConnectScaleTest("SecureConnectScaleTest").run(args));
	}

	public SecureConnectScaleTest(String name) {
		super(name);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		credentials = new DOFDynamoDBCredentialGenerator(region, credTable);
		// An empty credential table makes init throw IllegalStateException, as ScaleSideTest
		// checks, and that fails setUp.
		credentials.init(credCount);
		reporter = new SQLReporter(sqlHost, sqlPort, sqlDatabase, sqlTable, sqlUser, sqlPassword);
		OperationsScaleSQLReport sqlReport = new OperationsScaleSQLReport(testName);
		reporter.createTable(sqlReport);
		report = sqlReport;
		dof = new DOF(new DOF.Config.Builder().build());
		dof.setName(testName);
	}

	@Override
	public void runTest() throws Exception {
		waitForStop(logTime, waitTime, this::connectToEach);
	}

	/** Connects once to each address, counting successes and failures. */
	private void connectToEach() {
		for (String address : addressProvider.getAddressList()) {
			QAConnection connection = new QAConnection(testName);
			try {
				// Port 3567 is fixed, the same as the --port default in CommonOptions; every
				// attempt draws one new credential, so at most credCount attempts can succeed.
				connection.createAsSecure(dof, InetTransport.createAddress(address, 3567), DOFConnection.Type.STREAM, credentials.nextCredential(), false);
				connection.connect(5000);
				report.addSuccessfulOp();
			}
			catch(Exception e) {
				report.addFailedOp(address + ": " + e.getMessage());
			}
			finally {
				// QAConnection.destroy skips a connection that was never created, so this also
				// runs when createAsSecure threw.
				connection.destroy();
			}
		}
	}

	@Override
	public void printTestReport() {
		if(report != null) {
			System.out.println(report);
			reporter.update(report);
			// The reset comes after the row is written, so each row counts only its own interval;
			// ScaleSideTest expects an update after a reset to hold just the new failure.
			report.reset();
		}
	}

	@Override
	public void cleanUp() {
		if(dof != null) dof.destroy();
		if(reporter != null) reporter.destroy();
		if(credentials != null) credentials.destroy();
		if(addressProvider != null) addressProvider.destroy();
	}

	@Override
	public void printTestOptions() {
		super.printTestOptions();
		System.out.println("credtable: " + credTable);
		System.out.println("credcount: " + credCount);
		System.out.println("sql: " + sqlUser + "@" + sqlHost + ":" + sqlPort + "/" + sqlDatabase + "." + sqlTable);
	}
}
