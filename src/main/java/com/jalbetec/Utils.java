/*
 * Static helpers that insert and delete ban rows, keep Manager.bans in step and build the kick
 * screens. A ban is inserted on an async task; only after the insert succeeds is it cached in the
 * map and the kick handed back to the server thread. Kick text is built from BanInformation as
 * legacy colour-coded strings, with an appeal link added when the Appeals Website setting is
 * non-empty. Unbanning deletes the row only, leaving the map entry to the caller, as onJoin does.
 */
package com.jalbetec;

import com.jalbetec.database.SQLDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class Utils {

	/**
	 * Source of the 0–9999 appeal codes drawn in getAppealCode.
	 */
	private static final Random RANDOM;
	
	static {
		RANDOM = new Random();
	}
	
	public static boolean isPlayerInBans(UUID uuid) {
		// Membership only; expiry is checked by the caller.
		return Manager.bans.containsKey(uuid);
	}
	
	/**
	 * Inserts hyphens at 8-4-4-4: "aaaaaaaabbbbccccddddeeeeeeeeeeee" becomes
	 * "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee"; a hyphenated string has no run of 21 hex digits, so
	 * it is returned unchanged.
	 */
	public static UUID getUUIDWithoutHypens(String uuid) {
		return UUID.fromString(uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5"));
	}
	
	public static void putPlayerInDataBaseBANNED(final Player player, final String from, final String message) {
		Bukkit.getScheduler().runTaskAsynchronously(Manager.getInstance(), new Runnable() {
			public void run() {
				Connection connection = SQLDatabase.getConnection();
				String query = "INSERT INTO bans(UUIDTO, PLAYERFROM, TIME, MESSAGE, APPEAL) VALUES(?, ?, ?, ?, ?);";
				try(PreparedStatement statement = connection.prepareStatement(query)) {
					// Stored with hyphens, the same form unbanPlayer matches on.
					statement.setString(1, player.getUniqueId().toString());
					statement.setString(2, from);
					// FOREVER is the marker onJoin and the permanent kick screen rely on.
					statement.setString(3, "FOREVER");
					statement.setString(4, message);
					int appealCode = getAppealCode();
					statement.setInt(5, appealCode);
					statement.executeUpdate();
					BanInformation info = new BanInformation(appealCode, from, message, "FOREVER");
					// Reached only if the insert succeeded; on SQLException nothing is cached and
					// the player is not kicked.
					Manager.bans.put(player.getUniqueId(), info);
					// Kicking is handed back to the server thread rather than done from this async
					// task.
					Bukkit.getScheduler().runTask(Manager.getInstance(), new Runnable() {
						public void run() {
							kickPlayerBANNED(Manager.bans.get(player.getUniqueId()), player);
						}
					});
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void putPlayerInDataBaseTEMPBANNED(final Player player, final String from, final String message, final long time) {
		Bukkit.getScheduler().runTaskAsynchronously(Manager.getInstance(), new Runnable() {
			public void run() {
				Connection connection = SQLDatabase.getConnection();
				String query = "INSERT INTO bans(UUIDTO, PLAYERFROM, TIME, MESSAGE, APPEAL) VALUES(?, ?, ?, ?, ?);";
				try(PreparedStatement statement = connection.prepareStatement(query)) {
					statement.setString(1, player.getUniqueId().toString());
					statement.setString(2, from);
					// Treated as an absolute epoch-millisecond expiry by onJoin and
					// getKickMessageTEMPBANNED.
					statement.setString(3, time+"");
					statement.setString(4, message);
					int appealCode = getAppealCode();
					statement.setInt(5, appealCode);
					statement.executeUpdate();
					BanInformation info = new BanInformation(appealCode, from, message, time+"");
					Manager.bans.put(player.getUniqueId(), info);
					Bukkit.getScheduler().runTask(Manager.getInstance(), new Runnable() {
						public void run() {
							kickPlayerTEMPBANNED(Manager.bans.get(player.getUniqueId()), player);
						}
					});
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static String getKickMessageTEMPBANNED(BanInformation info) {
		TextComponent message = new TextComponent(info.getMessage());
		message.setColor(ChatColor.RED);
		message.setBold(true);
		message.setItalic(true);
		String sendMessage = message.toLegacyText();
		
		TextComponent from = new TextComponent(info.getFrom());
		from.setColor(ChatColor.GREEN);
		from.setBold(true);
		from.setItalic(true);
		String sendFrom = from.toLegacyText();
		
		// Remaining duration; getAmountOfTime adds the current time back, so the screen shows the
		// expiry clock time, e.g. expiry 10000 and now 4000 give 6000, which becomes about 10000
		// again.
		long timeLeft = Long.parseLong(info.getTime()) - System.currentTimeMillis();
		
		TextComponent time = new TextComponent(getAmountOfTime(timeLeft));
		time.setColor(ChatColor.DARK_RED);
		time.setBold(true);
		time.setItalic(true);
		String sendTime = time.toLegacyText();
		
		TextComponent appeal = new TextComponent(info.getAppealCode()+"");
		appeal.setColor(ChatColor.DARK_GREEN);
		appeal.setBold(true);
		appeal.setItalic(true);
		String sendAppeal = appeal.toLegacyText();
		
		if(!usingWebsite()) {
			// ChatColor.WHITE resets the colour before each label so it does not inherit the
			// previous field's style.
			return "Message: " + sendMessage + ChatColor.WHITE + "\nFrom: " + sendFrom + ChatColor.WHITE + "\nTime: " + sendTime + ChatColor.WHITE + "\nAppeal Code: " + sendAppeal;
		}
		
		TextComponent website = new TextComponent("Apply to be unban at");
		website.setColor(ChatColor.WHITE);
		website.setBold(true);
		website.setItalic(true);
		
		// Configured base plus the code, e.g. base "<site>" and code 42 give "<site>/?appeals=42".
		String url = Manager.getInstance().getConfig().getString("Appeals Website") + "/?appeals=" + info.getAppealCode();
		return "Message: " + sendMessage + ChatColor.WHITE + "\nFrom: " + sendFrom + ChatColor.WHITE + "\nTime: " + sendTime + ChatColor.WHITE + "\nAppeal Code: " + sendAppeal + "\n" + website.toLegacyText() + "\n" + url;
	}
	
	/**
	 * Must be called on the server thread, as the scheduled tasks above do.
	 */
	static void kickPlayerBANNED(BanInformation info, Player player) {
		player.kickPlayer(getKickMessageBANNED(info));
	}
	
	static void kickPlayerTEMPBANNED(BanInformation info, Player player) {
		player.kickPlayer(getKickMessageTEMPBANNED(info));
	}
	
	/**
	 * Formats now plus millis in the default time zone as month/day hour:minute on a 12-hour clock
	 * with no AM/PM and unpadded minutes, e.g. 15:05 gives "3:5".
	 */
	public static String getAmountOfTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis + System.currentTimeMillis());
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR);
		// Calendar.HOUR runs 0–11, so midnight and noon show as 12.
		if(mHour == 0) mHour = 12;
		int mMinute = c.get(Calendar.MINUTE);
		return mMonth + "/" + mDay + " " + mHour + ":" + mMinute;
	}
	
	public static boolean usingWebsite() {
		// onEnable seeds this key with an empty default, so empty means no appeal site.
		return !(Manager.getInstance().getConfig().getString("Appeals Website").equals(""));
	}
	
	/**
	 * Same layout as the temporary-ban screen, but the time field shows the stored text as is,
	 * normally FOREVER.
	 */
	public static String getKickMessageBANNED(BanInformation info) {
		TextComponent message = new TextComponent(info.getMessage());
		message.setColor(ChatColor.RED);
		message.setBold(true);
		message.setItalic(true);
		String sendMessage = message.toLegacyText();
		
		TextComponent from = new TextComponent(info.getFrom());
		from.setColor(ChatColor.GREEN);
		from.setBold(true);
		from.setItalic(true);
		String sendFrom = from.toLegacyText();
		
		TextComponent time = new TextComponent(info.getTime());
		time.setColor(ChatColor.DARK_RED);
		time.setBold(true);
		time.setItalic(true);
		String sendTime = time.toLegacyText();
		
		TextComponent appeal = new TextComponent(info.getAppealCode()+"");
		appeal.setColor(ChatColor.DARK_GREEN);
		appeal.setBold(true);
		appeal.setItalic(true);
		String sendAppeal = appeal.toLegacyText();
		
		if(!usingWebsite()) {
			return "Message: " + sendMessage + ChatColor.WHITE + "\nFrom: " + sendFrom + ChatColor.WHITE + "\nTime: " + sendTime + ChatColor.WHITE + "\nAppeal Code: " + sendAppeal;
		}
		
		TextComponent website = new TextComponent("Apply to be unban at");
		website.setColor(ChatColor.WHITE);
		website.setBold(true);
		website.setItalic(true);
		
		String url = Manager.getInstance().getConfig().getString("Appeals Website") + "/?appeals=" + info.getAppealCode();
		
		return "Message: " + sendMessage + ChatColor.WHITE + "\nFrom: " + sendFrom + ChatColor.WHITE + "\nTime: " + sendTime + ChatColor.WHITE + "\nAppeal Code: " + sendAppeal + "\n" + website.toLegacyText() + "\n" + url;
	}
	
	/**
	 * Draws a code in 0–9999 and redraws while it equals a code already cached in the map,
	 * resetting the scan index after each redraw; codes are checked only against the map, not the
	 * table.
	 */
	static int getAppealCode() {
		int appealCode = RANDOM.nextInt(10000);
		List<Integer> appeals = new ArrayList<Integer>();
		for(BanInformation info : Manager.bans.values()) {
			appeals.add(info.getAppealCode());
		}
		for(int i = 0; i < appeals.size(); i++) {
			while(appealCode == appeals.get(i)) {
				appealCode = RANDOM.nextInt(10000);
				i = 0;
			}
		}
		return appealCode;
	}
	
	/**
	 * Deletes every row for this UUID on an async task; the cached map entry is not touched here.
	 */
	public static void unbanPlayer(final Player player) {
		Bukkit.getScheduler().runTaskAsynchronously(Manager.getInstance(), new Runnable() {
			public void run() {
				String query = "DELETE FROM bans WHERE UUIDTO=?;";
				Connection connection = SQLDatabase.getConnection();
				try(PreparedStatement statement = connection.prepareStatement(query)) {
					statement.setString(1, player.getUniqueId().toString());
					statement.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same delete for a player who may be offline, matched by UUID in hyphenated form.
	 */
	public static void unbanPlayer(final OfflinePlayer player) {
		Bukkit.getScheduler().runTaskAsynchronously(Manager.getInstance(), new Runnable() {
			public void run() {
				String query = "DELETE FROM bans WHERE UUIDTO=?;";
				Connection connection = SQLDatabase.getConnection();
				try(PreparedStatement statement = connection.prepareStatement(query)) {
					statement.setString(1, player.getUniqueId().toString());
					statement.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
