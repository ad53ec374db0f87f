/*
 * Writes SQLTestReport objects into one MySQL database and table, through a single connection
 * taken from its own pool at construction. createTable runs the report's creation statements.
 * update inserts the report's row, then adds any child rows tied to the generated key. Failures in
 * either are printed and rethrown as IllegalArgumentException.
 */
package org.dradavia.test.framework.scale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A test tool to add the results of some tests to a SQL database.
 * The database location should be specified by the host, port, database attributes
 * of the constructor. The table parameter can be used to have multiple results exist
 * within the same database.
 * 
 *
 */
public class SQLReporter {

	private String databaseName;
	private String tableName;

	private Connection connection = null;
	
	private final SQLConnectionPool connectionPool;
	
	/**
	 * Create a SQL database reporter with the given DB credentials.
	 * 
	 * @param host SQL host name or ip address
	 * @param port SQL port number
	 * @param database SQL database name
	 * @param table SQL table name, this should be specified by the SQLTestReport being put into the database
	 * @param user SQL user name
	 * @param pass SQL user password
	 */
	public SQLReporter(String host, int port, String database, String table, String user, String pass) {
		
		this.databaseName = database;
		this.tableName = table;

		connectionPool = new SQLConnectionPool(host, port, database, user, pass);
		
		try {
			// A failed connection throws, so the reporter is not built.
			connection = connectionPool.getConnection();
		}
		catch(Exception e) {
			System.out.println("Error creating reporter connection");
			throw e;
		}
	}	
	
	/**
	 * Create a table in the database matching the criteria of the reporter.
	 */
	public void createTable(SQLTestReport report) {
		try {
			
			List<PreparedStatement> stmts = report.getCreationStatements(connection, databaseName, tableName);
			try {
				for(PreparedStatement ps : stmts) {
					ps.executeUpdate();
					// Each statement is closed right after it runs; an exception from one stops the
					// ones after it, and all are closed.
					ps.close();
				}
			}
			finally {
				for(PreparedStatement ps : stmts) ps.close();
			}
			
		}
		catch(Exception e) {
			System.out.println("Error adding event: " + e);
			throw new IllegalArgumentException("Exception creating SQL Table", e);
		}
	}
	
	/**
	 * Creates a SQL entry into the configured database for the given results object. 
	 * 
	 * @param report The test report object created during the test.
	 */
	public void update(SQLTestReport report) {
		
		// Holding the report's monitor blocks its synchronized methods, such as addSuccessfulOp,
		// while the row is built and written.
		synchronized(report) {
			
			PreparedStatement stmt = null;
	
			try {
				stmt = report.getUpdateStatement(connection, databaseName, tableName);
				if(stmt != null)
					stmt.executeUpdate();
				try (ResultSet rs = stmt.getGeneratedKeys()) {
					if (rs.next()) {
						List<PreparedStatement> stmts = report.getChildStatements(rs.getLong(1), connection, databaseName, tableName);
						if(stmts != null) {
							try {
								for(PreparedStatement ps : stmts) {
									ps.executeUpdate();
									ps.close();
								}
							}
							finally {
								for(PreparedStatement ps : stmts) ps.close();
							}
						}
					}
				}
				catch(SQLException e) {
					// A driver error saying keys were not requested counts as no key: the insert
					// stands and no child rows are added. Any other SQL error is rethrown.
					if(!e.getMessage().contains("Generated keys not requested.")) {
						throw e;
					}
				}
			}
			catch(Exception e) {
				System.out.println("Error adding event: " + e);
				throw new IllegalArgumentException("Exception updating SQL Table", e);
			}
			finally {
				try{
					if(stmt != null) {
						// Errors from closing the statement are ignored, so they do not replace
						// the outcome of the insert.
						stmt.close();
					}
				}
				catch(Exception e) {} /* Ignore. */
			}
		}
	}
	
	/**
	 * Destroy any resources used by the reporter object, and
	 * close the pool set in the constructor.
	 */
	public void destroy() {
		try {
			if(connection != null)
				connection.close();
			connectionPool.close();
		}
		catch(Exception e) {}
	}
}
