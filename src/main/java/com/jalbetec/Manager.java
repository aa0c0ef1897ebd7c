/*
 * Plugin entry point that caches ban rows from a SQL table in a shared UUID-keyed map and kicks
 * banned players as they join. On enable it seeds and saves config keys, then connects, creates
 * the table and loads all rows on an async task, while commands and the join listener are
 * registered at once on the server thread. Expired timed bans are cleared lazily at join.
 */
package com.jalbetec;

import com.jalbetec.commands.BanCommand;
import com.jalbetec.commands.TempBanCommand;
import com.jalbetec.commands.UnBanCommand;
import com.jalbetec.database.SQLDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Manager extends JavaPlugin implements Listener {

	/**
	 * Set in onEnable; Utils reaches the plugin through getInstance for scheduling and config.
	 */
	private static Manager instance;
	/**
	 * Written from async tasks in Utils and read on the server thread in onJoin, hence a
	 * concurrent map.
	 */
	public static ConcurrentHashMap<UUID, BanInformation> bans = new ConcurrentHashMap<UUID, BanInformation>();
	
	@Override
	public void onEnable() {
		this.instance = this;
		// Makes saveConfig write the defaults added below while keeping values already present.
		getConfig().options().copyDefaults(true);
		if(!getConfig().contains("Host")) getConfig().addDefault("Host", "");
		if(!getConfig().contains("Port")) getConfig().addDefault("Port", -1);
		if(!getConfig().contains("Database")) getConfig().addDefault("Database", "");
		if(!getConfig().contains("Username")) getConfig().addDefault("Username", "");
		if(!getConfig().contains("Password")) getConfig().addDefault("Password", "");
		if(!getConfig().contains("Appeals Website")) getConfig().addDefault("Appeals Website", "");
		saveConfig();
		Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
			public void run() {
				SQLDatabase.setConnection();
				// Without a connection the table is neither created nor loaded, so the map stays
				// empty.
				if(SQLDatabase.getConnection() == null) return;
				setDatabase();
				addBansToHashMap();
			}
		});
		setupCommands();
		getServer().getPluginManager().registerEvents(this, this);
	}
	
	public void onDisable() {
		saveConfig();
	}
	
	private void setDatabase() {
		String query = "CREATE TABLE IF NOT EXISTS bans(ID INT NOT NULL AUTO_INCREMENT,UUIDTO TEXT NOT NULL,PLAYERFROM TEXT NOT NULL,TIME TEXT,MESSAGE TEXT NULL,APPEAL BIGINT,PRIMARY KEY(ID));";
		Connection connection = SQLDatabase.getConnection();
		try(PreparedStatement statement = connection.prepareStatement(query)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void addBansToHashMap() {
		String query = "SELECT * FROM bans;";
		Connection connection = SQLDatabase.getConnection();
		try(PreparedStatement statement = connection.prepareStatement(query)) {
			ResultSet rs = statement.executeQuery();
			while(rs.next()) {
				// Column 2 is UUIDTO; hyphenated values pass the regex unchanged, and 32-digit
				// ones get hyphens added.
				UUID uuid = Utils.getUUIDWithoutHypens(rs.getString(2));
				// Reads by index in CREATE TABLE order: 6 APPEAL, 3 PLAYERFROM, 5 MESSAGE, 4 TIME.
				BanInformation information = new BanInformation(rs.getInt(6), rs.getString(3), rs.getString(5), rs.getString(4));
				bans.put(uuid, information);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void setupCommands() {
		// Each command must be declared in the plugin descriptor, or getPluginCommand returns
		// null.
		getServer().getPluginCommand("ban").setExecutor(new BanCommand());
		getServer().getPluginCommand("tempban").setExecutor(new TempBanCommand());
		getServer().getPluginCommand("unban").setExecutor(new UnBanCommand());
	}
	
	public static Manager getInstance() {
		return instance;
	}
	
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		if(Utils.isPlayerInBans(e.getPlayer().getUniqueId())) {
			BanInformation info = bans.get(e.getPlayer().getUniqueId());
			// FOREVER marks a permanent ban; any other value is parsed as an epoch-millisecond
			// expiry, and non-numeric text throws NumberFormatException.
			if(info.getTime().equals("FOREVER")) {
				// Suppresses the join broadcast for a player who is about to be kicked.
				e.setJoinMessage("");
				e.getPlayer().kickPlayer(Utils.getKickMessageBANNED(info));
			} else {
				if(System.currentTimeMillis() >= Long.parseLong(info.getTime())) {
					// Expired, e.g. expiry 5000 and now 6000: the row is deleted asynchronously,
					// the map entry is dropped here, and the player stays on.
					Utils.unbanPlayer(e.getPlayer());
					bans.remove(e.getPlayer().getUniqueId());
				} else {
					e.setJoinMessage("");
					e.getPlayer().kickPlayer(Utils.getKickMessageTEMPBANNED(info));
				}
			}
		}
	}
	
}
