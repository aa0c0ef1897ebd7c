// Stand-in for the Bukkit API of a Minecraft server: runs tasks off and on the main thread.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<Runnable>();
	private final AtomicInteger asyncTasks = new AtomicInteger();
	
	public void runTaskAsynchronously(JavaPlugin plugin, final Runnable task) {
		asyncTasks.incrementAndGet();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					runLogged(task);
				}finally {
					asyncTasks.decrementAndGet();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
	
	public void runTask(JavaPlugin plugin, Runnable task) {
		mainThreadTasks.add(task);
	}
	
	/**
	 * Called on the main thread: runs its tasks until no task is left, here or off it.
	 */
	public void runPendingTasks() throws InterruptedException {
		while(asyncTasks.get() > 0 || !mainThreadTasks.isEmpty()) {
			Runnable task = mainThreadTasks.poll(10, TimeUnit.MILLISECONDS);
			if(task != null) runLogged(task);
		}
	}
	
	private static void runLogged(Runnable task) {
		try {
			task.run();
		}catch(Throwable t) {
			Bukkit.getServer().getLogger().log(Level.WARNING, "A task threw an exception", t);
		}
	}
}
