// Stand-in for the Bukkit API of a Minecraft server: a plug-in's main class, with its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

	private String name;
	private File configFile;
	private FileConfiguration config;
	
	/**
	 * Called by the server before it enables the plug-in; the data folder is plugins/<name>/.
	 */
	public final void init(String name) {
		this.name = name;
		this.configFile = new File(new File("plugins", name), "config.yml");
	}
	
	public void onEnable() {
	}
	
	public void onDisable() {
	}
	
	public String getName() {
		return name;
	}
	
	public FileConfiguration getConfig() {
		if(config == null) {
			config = FileConfiguration.load(configFile);
		}
		return config;
	}
	
	public void saveConfig() {
		try {
			getConfig().save(configFile);
		}catch(IOException e) {
			getServer().getLogger().log(Level.SEVERE, "Could not save " + configFile, e);
		}
	}
	
	public Server getServer() {
		return Bukkit.getServer();
	}
}
