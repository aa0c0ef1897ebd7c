// Stand-in for the Bukkit API of a Minecraft server: static access to the one running Server.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public class Bukkit {

	static Server server;
	
	public static Server getServer() {
		return server;
	}
	
	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}
	
	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}
	
	public static OfflinePlayer getOfflinePlayer(String name) {
		return server.getOfflinePlayer(name);
	}
}
