// Stand-in for the Bukkit API of a Minecraft server: loads the plug-in named in plugin.yml, then
// reads console lines: join <name>, op <name>, as <name> <command> <args>, <command> <args>, stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final Logger logger = Logger.getLogger("Minecraft");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<String, Player> onlinePlayers = new ConcurrentHashMap<String, Player>();
	private final Set<String> operators = new HashSet<String>();
	
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}
		
		public boolean hasPermission(String permission) {
			return true;
		}
		
		public void sendMessage(String message) {
			print(message);
		}
	};
	
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		Bukkit.server = server;
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		for(Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
			server.commands.put((String) command, new PluginCommand((String) command));
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init((String) description.get("name"));
		server.pluginManager.enablePlugin(plugin);
		server.scheduler.runPendingTasks();
		
		// Each line waits for the tasks it started, so scripted input gives the same result every time.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null) {
			line = line.trim();
			if(line.equals("stop")) break;
			if(line.isEmpty()) continue;
			try {
				server.handle(line.split("\\s+"));
			}catch(Exception e) {
				server.logger.log(Level.WARNING, "Could not handle: " + line, e);
			}
			server.scheduler.runPendingTasks();
		}
		server.pluginManager.disablePlugin(plugin);
		server.scheduler.runPendingTasks();
	}
	
	private Server() {
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + record.getMessage());
				if(record.getThrown() != null) record.getThrown().printStackTrace();
			}
			
			public void flush() {
			}
			
			public void close() {
			}
		});
	}
	
	private void handle(String[] words) {
		if(words[0].equals("join")) {
			Player player = new Player(words[1]);
			onlinePlayers.put(words[1].toLowerCase(), player);
			PlayerJoinEvent event = new PlayerJoinEvent(player, words[1] + " joined the game");
			pluginManager.callEvent(event);
			if(!event.getJoinMessage().isEmpty()) print(event.getJoinMessage());
		}else if(words[0].equals("op")) {
			operators.add(words[1].toLowerCase());
			print("Made " + words[1] + " a server operator");
		}else if(words[0].equals("as")) {
			Player player = getPlayer(words[1]);
			if(player == null) {
				print(words[1] + " is not online");
			}else {
				dispatch(player, Arrays.copyOfRange(words, 2, words.length));
			}
		}else {
			dispatch(console, words);
		}
	}
	
	private void dispatch(CommandSender sender, String[] words) {
		PluginCommand command = commands.get(words[0].toLowerCase());
		if(command == null) {
			print("Unknown command: " + words[0]);
		}else if(!pluginManager.isPluginEnabled()) {
			print("Cannot run " + words[0] + ": the plug-in is disabled");
		}else {
			// The boolean from onCommand is dropped in this stub and no plugin.yml permission or
			// usage is checked; in Bukkit a false result makes the server send the command's usage
			// text.
			command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}
	
	/**
	 * Prints a line on the console, without its colour codes.
	 */
	public void print(String line) {
		System.out.println(ChatColor.stripColor(line));
	}
	
	public void kick(Player player, String message) {
		onlinePlayers.remove(player.getName().toLowerCase());
		print(player.getName() + " was kicked: " + message);
	}
	
	public boolean isOp(String name) {
		return operators.contains(name.toLowerCase());
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public BukkitScheduler getScheduler() {
		return scheduler;
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}
	
	/**
	 * Null for a name that plugin.yml does not declare.
	 */
	public PluginCommand getPluginCommand(String name) {
		return commands.get(name);
	}
	
	/**
	 * Online players only.
	 */
	public Player getPlayer(String name) {
		// This stub matches only an exact name, ignoring case; Bukkit's getPlayer also accepts a
		// unique prefix of an online player's name.
		return onlinePlayers.get(name.toLowerCase());
	}
	
	public OfflinePlayer getOfflinePlayer(String name) {
		Player online = getPlayer(name);
		return online != null ? online : new Player(name);
	}
}
