package org.dradavia.test.framework.scale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * An interface for classes whose instances are to be put in a SQL database via a {@link SQLReporter}.
 *
 */
public interface SQLTestReport {

	/**
	 * Get the statements to create a table to hold the results.
	 * 
	 * @param connection The SQL connection
	 * @param database The SQL database
	 * @param table The table in the database to create
	 * @throws Exception SQL exception, or other error.
	 */
	public List<PreparedStatement> getCreationStatements(Connection connection, String database, String table) throws Exception;
	
	/**
	 * Get the statement to enter the results.
	 * 
	 * @param connection The SQL connection
	 * @param database The SQL database
	 * @param table The table in the database to create
	 * @throws Exception SQL exception, or other error.
	 */
	public PreparedStatement getUpdateStatement(Connection connection, String database, String table) throws Exception;
	
	/**
	 * Get any child statements to associate with the update statement.
	 * @param key The generated key of the entry added by the update statement
	 * @param connection The SQL connection
	 * @param database The SQL database
	 * @param table The table in the database
	 * @return The child statements, or null if there are none
	 * @throws Exception SQL exception, or other error.
	 */
	public List<PreparedStatement> getChildStatements(long key, Connection connection, String database, String table) throws Exception;
	
	/**
	 * Reset any locally kept values, typically called after an entry is added to a database.
	 */
	public void reset();
}
