// Stand-in for the Bukkit API of a Minecraft server: a player, named as on an offline-mode server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {

	private final String name;
	private final UUID uniqueId;
	
	public Player(String name) {
		this.name = name;
		// An offline-mode server derives the UUID from the name alone.
		this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}
	
	public String getName() {
		return name;
	}
	
	public UUID getUniqueId() {
		return uniqueId;
	}
	
	/**
	 * Permissions that plugin.yml does not declare belong to operators only.
	 */
	public boolean hasPermission(String permission) {
		return Bukkit.getServer().isOp(name);
	}
	
	public void sendMessage(String message) {
		Bukkit.getServer().print("[to " + name + "] " + message);
	}
	
	public void kickPlayer(String message) {
		Bukkit.getServer().kick(this, message);
	}
}
