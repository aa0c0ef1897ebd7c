// Stand-in for the Bukkit API of a Minecraft server: what a plug-in sets to handle a command.
package org.bukkit.command;

public interface CommandExecutor {

	boolean onCommand(CommandSender sender, Command cmd, String label, String[] args);
}
