/*
 * Opens and holds one static MySQL JDBC connection built from the plugin config's Host, Port,
 * Username, Password and Database keys; getConnection returns null until setConnection has
 * succeeded.
 */
package com.jalbetec.database;

import com.jalbetec.Manager;

import java.sql.Connection;
import java.sql.DriverManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class SQLDatabase {
	
	private static Connection connection = null;
	
	public static void setConnection() {
		
		FileConfiguration config = Manager.getInstance().getConfig();
		// A Port of -1 marks an unconfigured database: the plugin is disabled and no connection is
		// made.
		if(config.getInt("Port") == -1) {
			Bukkit.getServer().getLogger().severe("[Ban-Manager] Database is not setup");
			Bukkit.getServer().getPluginManager().disablePlugin(Manager.getInstance());
			return;
		}
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
			String hostAndPort = config.getString("Host") + ":" + config.getInt("Port");
			String username = config.getString("Username");
			String password = config.getString("Password");
			String db = config.getString("Database");
			connection = DriverManager.getConnection("jdbc:mysql://" + hostAndPort + "/" + db + 
			"?autoReconnect=true&sslMode=PREFERRED", username, password);			
		}catch(Exception e) {
			// Any failure, from loading the driver to connecting, disables the plugin without
			// assigning the field.
			e.printStackTrace();
			Bukkit.getServer().getPluginManager().disablePlugin(Manager.getInstance());
		}
		
	}
	
	public static Connection getConnection() {
		return connection;
	}
}
