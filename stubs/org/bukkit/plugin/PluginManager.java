// Stand-in for the Bukkit API of a Minecraft server: enables the one plug-in and hands it events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private volatile boolean enabled;
	
	public void enablePlugin(JavaPlugin plugin) {
		Bukkit.getServer().getLogger().info("Enabling " + plugin.getName());
		enabled = true;
		plugin.onEnable();
	}
	
	/**
	 * Afterwards the plug-in's commands and listeners no longer run.
	 */
	public synchronized void disablePlugin(JavaPlugin plugin) {
		if(!enabled) return;
		Bukkit.getServer().getLogger().info("Disabling " + plugin.getName());
		enabled = false;
		plugin.onDisable();
	}
	
	public boolean isPluginEnabled() {
		return enabled;
	}
	
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}
	
	/**
	 * Calls each @EventHandler method whose one parameter takes the event.
	 */
	public void callEvent(Object event) {
		for(Listener listener : listeners) {
			for(Method method : listener.getClass().getMethods()) {
				if(!enabled) return;
				if(method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					}catch(Exception e) {
						Bukkit.getServer().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
					}
				}
			}
		}
	}
}
