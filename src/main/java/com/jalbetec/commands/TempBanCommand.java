/*
 * Handles /tempban. It parses a duration from the second argument, then stores a ban for an online
 * player who is not already banned. The ban ends at the current time plus that duration and
 * records the sender's name and a reason built from the remaining words. The duration is parsed
 * and checked before the player lookup and permission result are used, so a bad time is reported
 * even for an offline name.
 */
package com.jalbetec.commands;

import com.jalbetec.Utils;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TempBanCommand implements CommandExecutor {

	/**
	 * Matches unit:number pairs such as d:1 or s:90; find() picks them out anywhere in the
	 * argument, so "d:1h:2" yields two pairs and any text between pairs is ignored.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("([dhms]):(\\d+)");
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if(cmd.getName().equals("tempban")) {
			
			if(args.length >= 3) {
				if(sender.hasPermission("manager.tempban")) {
					
					Player toBan = Bukkit.getPlayer(args[0]);	
					Matcher matcher = TIME_PATTERN.matcher(args[1]);
					
					// Starts at zero; a time that adds up to nothing, such as one with no matching
					// pair, is refused below.
					long toBanLength = 0l;
					
					while(matcher.find()) {
						String unit = matcher.group(1);
						// NumberUtils.toInt falls back to 0 when the digits don't fit an int, so
						// an oversized count adds nothing.
						int length = NumberUtils.toInt(matcher.group(2),0);
						
						if(unit.equals("d")) {
							
							toBanLength += TimeUnit.DAYS.toMillis(length);
							
						}else if(unit.equals("h")) {
							
							toBanLength += TimeUnit.HOURS.toMillis(length);
							
						}else if(unit.equals("m")) {
							
							toBanLength += TimeUnit.MINUTES.toMillis(length);
							
						}else if(unit.equals("s")) {
							
							// seconds are rounded to the nearest full minute
							length = (int) ((length + 30L) / 60 * 60);
							// With the rounding, s:89 becomes 60 seconds ((89+30)/60*60) and s:20
							// becomes 0, so a time of only s:20 totals zero and is rejected.
							toBanLength += TimeUnit.SECONDS.toMillis(length);
							
						}
					}
					
					if(toBanLength == 0) {
						sender.sendMessage(ChatColor.RED + "Incorrect Args: /tempban <name> <dhms> <message>");
						return true;
					}
					
					if(toBan != null) {
						
						if(!Utils.isPlayerInBans(toBan.getUniqueId())) {
							String message = "";
							for (int i = 2; i < args.length; i++) {
								message += args[i] + " ";
							}
							
							message = ChatColor.translateAlternateColorCodes('&', message);
							message = ChatColor.stripColor(message);
							
							// The stored value is an absolute end time in epoch milliseconds; for
							// example d:1h:2 adds 86,400,000 + 7,200,000 = 93,600,000 ms to the
							// current time.
							Utils.putPlayerInDataBaseTEMPBANNED(toBan, sender.getName(), message, toBanLength + System.currentTimeMillis());
							sender.sendMessage(ChatColor.GREEN + args[0] + " is banned until: " + Utils.getAmountOfTime(toBanLength));
						}else {
							sender.sendMessage(ChatColor.RED + args[0] + " is already banned");
							return true;
						}
						
					}else {
						sender.sendMessage(ChatColor.RED + args[0] + " is not online");
						return true;
					}
				}else {
					sender.sendMessage(ChatColor.RED + "You do not have permission");
				}
			}else {
				sender.sendMessage(ChatColor.RED + "Incorrect Args: /tempban <name> <dhms> <message>");
			}
			
			return true;
		}
		return false;
	}
}
