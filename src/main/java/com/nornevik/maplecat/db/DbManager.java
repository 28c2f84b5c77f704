/*
 * Opens JDBC connections for a named connection, reading the driver class, connection string, user
 * name and password from the context's init attributes under keys ending in that name.
 */
package com.nornevik.maplecat.db;

import com.nornevik.weppli.IWeppliContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbManager{
	private IWeppliContext iWeppliContext = null;
	
	public DbManager(IWeppliContext iWeppliContext){
		this.iWeppliContext = iWeppliContext;
	}
	public Connection getConn(String conn_name) throws SQLException{
			String db_driver_name = iWeppliContext.getInitAttr("dbman_driver_name_" + conn_name);
			// The driver class is loaded only when its attribute is set and non-empty; a missing
			// class is rethrown as an SQLException wrapping the cause.
			if (db_driver_name != null && !db_driver_name.isEmpty()) {
				try {
					Class.forName(db_driver_name);
				} catch (ClassNotFoundException e) {
					throw new SQLException(e);
				}
			}
			
			// For name "main" the keys read are dbman_conn_str_main, dbman_db_username_main and
			// dbman_db_password_main.
			String db_conn_str = iWeppliContext.getInitAttr("dbman_conn_str_" + conn_name);
			String db_username = iWeppliContext.getInitAttr("dbman_db_username_" + conn_name);
			String db_password = iWeppliContext.getInitAttr("dbman_db_password_" + conn_name);

            return DriverManager.getConnection(
            		db_conn_str, 
            		db_username, 
            		db_password
            );
	}
}
