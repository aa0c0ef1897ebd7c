/*
 * Handles /ban. With a player name, a reason and the manager.ban permission, it looks up the named
 * player among those online. It refuses if Utils already lists their UUID as banned, and otherwise
 * stores a permanent ban with the sender's name and the reason.
 */
package com.jalbetec.commands;

import com.jalbetec.Utils;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanCommand implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equals("ban")) {
			
			// Checks run in a fixed order: argument count, then permission, then the online
			// lookup, so a command that is too short gets the usage text even from a sender
			// without permission.
			if(args.length >= 2) {
				if(sender.hasPermission("manager.ban")) {
					
					Player toBan = Bukkit.getPlayer(args[0]);
					if(toBan != null) {
						
						if(!Utils.isPlayerInBans(toBan.getUniqueId())) {
							String message = "";
							// Joins every word after the name, each followed by a space; the
							// colour translate-then-strip below removes &-codes, so "&cHacking
							// now" is stored as "Hacking now ".
							for (int i = 1; i < args.length; i++) {
								message += args[i] + " ";
							}
							message = ChatColor.translateAlternateColorCodes('&', message);
							message = ChatColor.stripColor(message);
							
							Utils.putPlayerInDataBaseBANNED(toBan, sender.getName(), message);
							sender.sendMessage(ChatColor.GREEN + args[0] + " is banned forever");
						}else {
							sender.sendMessage(ChatColor.RED + args[0] + " is already banned");
						}
						
					}else {
						sender.sendMessage(ChatColor.RED + args[0] + " is not online");
					}
				}else {
					sender.sendMessage(ChatColor.RED + "You do not have permission");
				}
			}else {
				sender.sendMessage(ChatColor.RED + "Incorrect Args: /ban <name> <message>");
			}
			
			// Returns true for every /ban outcome so that only the messages above are shown.
			return true;
		}
		return false;
	}
}
