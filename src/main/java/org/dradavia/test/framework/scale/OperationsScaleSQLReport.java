/*
 * Counts successful and failed operations for one test node, collects failure messages, and writes
 * them as one row. Callers record results through addSuccessfulOp and addFailedOp. toString stamps
 * the end time, getUpdateStatement builds the insert from the current counts and times, and reset
 * begins a new interval. Each row also carries the EC2 instance ID, or "Not found" when the
 * metadata lookup fails.
 */
package org.dradavia.test.framework.scale;

import com.amazonaws.util.EC2MetadataUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test report object that tracks the results of a scale test that spawns
 * a large number of nodes that performs a set of operations on each node.
 * 
 * It tracks the start and stop time for the nodes, number successful
 * operation invocations, number failed operation invocations, and
 * a list of failure messages. The report is reset as each node is run.
 * 
 *
 */
public class OperationsScaleSQLReport implements SQLTestReport {
	
	Date start;
	Date end;
	
	private String id;
	private AtomicInteger successfulOps = new AtomicInteger(0);
	private AtomicInteger failedOps = new AtomicInteger(0);
	private List<String> errors = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Shared by all reports in the process; set from EC2 instance metadata in the constructor.
	 */
	private static String instanceID = "";
	
	/**
	 * The insert's seven placeholders fill these columns in this order, after the default value
	 * for entry.
	 */
	private static String creationString =
			"  `entry` INT NOT NULL AUTO_INCREMENT,\n" + 
			"  `id` VARCHAR(64), \n" + 
			"  `instanceID` VARCHAR(64), \n" + 
			"  `starttime` TIMESTAMP(1) ,\n" + 
			"  `endtime` TIMESTAMP(1) ,\n" +
			"  `numsuccess` INT ,\n" + 
			"  `numfail` INT ,\n" + 
			"  `errors` TEXT ,\n" + 
			"  PRIMARY KEY (`entry`)";
	
	/**
	 * Construct a report for a test whose id is the provided string.
	 * 
	 * @param id The id of the test.
	 */
	public OperationsScaleSQLReport(String id) { 
		
		getInstanceId();
		start = new Date();
		this.id = id;
	}
	
	@Override
	public PreparedStatement getUpdateStatement(Connection connection, String database, String table) throws Exception {
	
		// end is only set by toString, so toString must run before this method, or end.getTime
		// throws NullPointerException.
		PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + database + "." + table +" values(default, ?, ?, ?, ?, ?, ?, ?)");
		stmt.setString(1, id);
		stmt.setString(2, instanceID);
		stmt.setTimestamp(3, new Timestamp(start.getTime()));
		stmt.setTimestamp(4, new Timestamp(end.getTime()));
		stmt.setInt(5, successfulOps.get());
		stmt.setInt(6, failedOps.get());
		// List.toString writes the messages bracketed and comma-separated, for example "[timeout,
		// refused]".
		stmt.setString(7, errors.toString());
		
		return stmt;
	}
	
	@Override
	public List<PreparedStatement> getCreationStatements(Connection connection, String database, String table) throws Exception {
	
		List<PreparedStatement> ret = new ArrayList<PreparedStatement>();
		
		// Succeeds without change when the table already exists, so repeated runs can share one
		// table.
		PreparedStatement stmt = connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + "`" + database + "`.`" + table + "` (\n" + creationString + ");");
		ret.add(stmt);
		
		return ret;
	}
	
	@Override
	public List<PreparedStatement> getChildStatements(long generatedKey, Connection connection, String database, String table) throws Exception {
		// Null tells SQLReporter there are no child rows to insert.
		return null;
	}
	
	@Override
	public void reset() {
		
		successfulOps.set(0);
		failedOps.set(0);
		// end is left as it was; it changes again only on the next toString call.
		start = new Date();
		
		synchronized(errors) {
			errors.clear();
		}
	}

	@Override
	public String toString() { 

		// Each call moves the end time, so the row written later covers the time up to the last
		// toString call.
		end = new Date();
		
		return "id: " + id + "\nstarttime: " + start.getTime() + " endtime: " + end.getTime() + " numsuccess: " + successfulOps.get() + " numfail: " + failedOps.get() + " errors: " + errors.toString();
	}
	
	/**
	 * Add a successfully invoked operation to the report.
	 */
	public synchronized void addSuccessfulOp() {
		successfulOps.incrementAndGet();
	}
	
	/**
	 * Add an invocation failure to the report.
	 * 
	 * @param message The failure message.
	 */
	public synchronized void addFailedOp(String message) {
		failedOps.incrementAndGet();
		
		synchronized(errors) {
			errors.add(message);
		}
	}

	private static void getInstanceId() {
		if(instanceID != null && instanceID.equals("")) {
			try {
				// Any failure, such as running outside EC2, stores "Not found" so that building a
				// report does not fail.
				instanceID = EC2MetadataUtils.getInstanceId();
			}
			catch(Exception e) { instanceID = "Not found"; }
		}
	}
}
