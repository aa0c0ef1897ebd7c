/*
 * Handles /unban with exactly one name. It resolves the name through Bukkit's offline player
 * lookup, so the player need not be online. If Utils reports that UUID as banned, it removes the
 * stored ban and also drops the UUID from the Manager.bans collection.
 */
package com.jalbetec.commands;

import com.jalbetec.Manager;
import com.jalbetec.Utils;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class UnBanCommand implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equals("unban")) {
			
			// Exactly one argument is accepted; any extra word gets the usage message.
			if(args.length == 1) {
				if(sender.hasPermission("manager.unban")) {
					
					OfflinePlayer toUnBan = Bukkit.getOfflinePlayer(args[0]);		
					
					if(Utils.isPlayerInBans(toUnBan.getUniqueId())) {
						Utils.unbanPlayer(toUnBan);
						Manager.bans.remove(toUnBan.getUniqueId());
						sender.sendMessage(ChatColor.GREEN + args[0] + " is no longer banned");
					}else {
						sender.sendMessage(ChatColor.RED + args[0] + " is not banned");
					}
					
				}else {
					sender.sendMessage(ChatColor.RED + "You do not have permission");
				}
			}else {
				sender.sendMessage(ChatColor.RED + "Incorrect Args: /unban <name> ");
			}
			
			return true;
		}
		return false;
	}
}
