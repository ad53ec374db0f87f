/*
 * Wraps a DBCP BasicDataSource set up for one MySQL database from host, port, name and
 * credentials, hands out pooled connections and closes them with the pool.
 */
package org.dradavia.test.framework.scale;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * A pool of database SQL connections to be used by certain tests
 * for tracking test progress in SQL databases.
 * 
 *
 */
public class SQLConnectionPool {
	
    private final BasicDataSource dataSource;
    
    /**
     * Instantiate a connection pool that will connect with the given credentials.
     * 
     * @param host SQL host name or ip address
     * @param port SQL port number
     * @param database SQL database name
     * @param user SQL user name
     * @param pass SQL user password
     */
    public SQLConnectionPool(String host, int port, String database, String user, String pass) {
    	
    	dataSource = new BasicDataSource();
        dataSource.setDriverClassName("com.mysql.jdbc.Driver");
        dataSource.setUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        dataSource.setUsername(user);
        dataSource.setPassword(pass);
    }

    public Connection getConnection() {
    	try {
    		// Failures are printed and rethrown unchecked, so no caller is handed a null connection.
    		return dataSource.getConnection();
    	}
    	catch(Exception e) {
    		System.out.println("Error creating database connection: " + e); 
    		throw new IllegalStateException("Error creating database connection", e);
    	}
    }

    /**
     * Closes the pool and the database connections it holds.
     */
    public void close() throws SQLException {
    	dataSource.close();
    }
}
