/*
 * Runs the plug-in end to end: each test starts org.bukkit.Server in a child JVM inside a
 * temporary folder, feeds it console lines on stdin, and checks the printed output together with
 * the bans table in the test database. Before each test the table is dropped; writeConfig points
 * the plug-in at the database, and insertRow can seed rows between runs. rows reads the table back
 * in insertion order, and uuid rebuilds the UUID the server gives a name, so a row can be matched
 * to a player.
 */
package com.jalbetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the stand-in server with the plug-in in its own JVM, as the README's start command does,
 * against the MariaDB on 127.0.0.1:3306.
 */
public class ManagerTest {

	/**
	 * Every helper connects with this URL as root with an empty password; writeConfig gives the
	 * plug-in the same host, port and database.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";
	
	@TempDir
	Path folder;
	
	/**
	 * Dropping the whole table means no rows or schema survive from an earlier test.
	 */
	@BeforeEach
	public void dropTable() throws Exception {
		try(Connection connection = DriverManager.getConnection(URL, "root", "")) {
			connection.prepareStatement("DROP TABLE IF EXISTS bans").executeUpdate();
		}
	}
	
	private void writeConfig(String website) throws Exception {
		Path config = folder.resolve("plugins/Ban-Manager/config.yml");
		Files.createDirectories(config.getParent());
		// The password and website are quoted because an empty unquoted YAML value would load as
		// null rather than as an empty string.
		Files.writeString(config, "Host: 127.0.0.1\nPort: 3306\nDatabase: test\nUsername: root\nPassword: ''\nAppeals Website: '" + website + "'\n");
	}
	
	private String run(String... lines) throws Exception {
		// Reuses this JVM's java binary and class path, so the child finds the server, the plug-in
		// and its plugin.yml; the working directory makes plugins/Ban-Manager resolve inside the
		// temporary folder.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "org.bukkit.Server");
		// Merging stderr into stdout puts logged stack traces in the returned text, which some
		// tests search for "Exception".
		Process process = builder.directory(folder.toFile()).redirectErrorStream(true).start();
		// Closing the writer ends stdin, so the server's read loop stops, disables the plug-in and
		// exits; without it readAllBytes below would wait forever.
		try(Writer writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			for(String line : lines) {
				writer.write(line + "\n");
			}
		}
		// Reading all output before waitFor keeps a full pipe from stalling the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}
	
	/**
	 * Each row as UUIDTO, PLAYERFROM, TIME, MESSAGE, APPEAL.
	 */
	private List<String[]> rows() throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		try(Connection connection = DriverManager.getConnection(URL, "root", "")) {
			// Ordering by ID puts the first ban of a run at index 0.
			ResultSet rs = connection.prepareStatement("SELECT UUIDTO, PLAYERFROM, TIME, MESSAGE, APPEAL FROM bans ORDER BY ID").executeQuery();
			while(rs.next()) {
				rows.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)});
			}
		}
		return rows;
	}
	
	private void insertRow(String uuid, String time) throws Exception {
		try(Connection connection = DriverManager.getConnection(URL, "root", "")) {
			PreparedStatement statement = connection.prepareStatement("INSERT INTO bans(UUIDTO, PLAYERFROM, TIME, MESSAGE, APPEAL) VALUES(?, ?, ?, ?, ?)");
			statement.setString(1, uuid);
			statement.setString(2, "CONSOLE");
			statement.setString(3, time);
			// The trailing space matches how stored messages look after a command, such as
			// "griefing " in banKicksAndKeepsKicking.
			statement.setString(4, "inserted ");
			// A fixed appeal code lets tests look for "Appeal Code: 42" in the kick text.
			statement.setInt(5, 42);
			statement.executeUpdate();
		}
	}
	
	private static String uuid(String name) {
		// The name-based MD5 UUID of "OfflinePlayer:" plus the name, the same value the server's
		// Player computes, in dashed form.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}
	
	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty parts, so a match at the very end still counts:
		// splitting "xax" on "x" gives three parts, so the count is 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}
	
	@Test
	public void firstStartWritesDefaultsAndDisables() throws Exception {
		// No config.yml exists yet, so the plug-in should write its defaults and refuse to run.
		String output = run("join Steve", "ban Steve x");
		Map<String, Object> expected = new LinkedHashMap<String, Object>();
		expected.put("Host", "");
		// SnakeYAML loads -1 as an Integer, so the map comparison needs an int here.
		expected.put("Port", -1);
		expected.put("Database", "");
		expected.put("Username", "");
		expected.put("Password", "");
		expected.put("Appeals Website", "");
		assertEquals(expected, new Yaml().load(Files.readString(folder.resolve("plugins/Ban-Manager/config.yml"))));
		assertTrue(output.contains("[Ban-Manager] Database is not setup"), output);
		assertFalse(output.contains("Steve is banned forever") || output.contains("Steve was kicked") || output.contains("Exception"), output);
		// A database that refuses the login disables the plug-in too.
		Files.writeString(folder.resolve("plugins/Ban-Manager/config.yml"), "Host: 127.0.0.1\nPort: 3306\nDatabase: test\nUsername: root\nPassword: wrong\n");
		output = run("join Steve", "ban Steve x");
		// The disable message comes before the join, and no listener runs, so the join line
		// appears unchanged and the ban is refused by the server.
		assertTrue(output.contains("[INFO] Disabling Ban-Manager\nSteve joined the game\nCannot run ban: the plug-in is disabled\n"), output);
		assertFalse(output.contains("NullPointerException"), output);
	}
	
	@Test
	public void banKicksAndKeepsKicking() throws Exception {
		writeConfig("");
		String output = run("join Steve", "ban Steve griefing", "join Steve");
		List<String[]> rows = rows();
		assertEquals(1, rows.size());
		String[] row = rows.get(0);
		assertEquals(uuid("Steve"), row[0]);
		assertEquals("CONSOLE", row[1]);
		assertEquals("FOREVER", row[2]);
		assertEquals("griefing ", row[3]);
		assertTrue(output.contains("Steve is banned forever"), output);
		// The kick text includes the appeal code read back from the table; two copies mean Steve
		// was kicked at the ban and again on rejoining.
		String kick = "Steve was kicked: Message: griefing \nFrom: CONSOLE\nTime: FOREVER\nAppeal Code: " + row[4] + "\n";
		assertEquals(2, count(output, kick), output);
		assertFalse(output.contains("Apply to be unban at"), output);
	}
	
	@Test
	public void tempBanStoresExpiryAndKicks() throws Exception {
		writeConfig("");
		long before = System.currentTimeMillis();
		String output = run("join Alex", "tempban Alex d:1h:2 spam", "join Alex");
		long after = System.currentTimeMillis();
		List<String[]> rows = rows();
		assertEquals(1, rows.size());
		long expiry = Long.parseLong(rows.get(0)[2]);
		// d:1h:2 is one day plus two hours: 86400000 + 7200000 = 93600000 ms, so the stored expiry
		// must fall within the run's time window shifted by that length.
		assertTrue(expiry >= before + 93600000L && expiry <= after + 93600000L, rows.get(0)[2]);
		// (?s) lets .* cross line breaks, so the date line may sit anywhere in the output.
		assertTrue(output.matches("(?s).*Alex is banned until: \\d+/\\d+ \\d+:\\d+\n.*"), output);
		assertEquals(2, count(output, "Alex was kicked: Message: spam \nFrom: CONSOLE\nTime: "), output);
		assertFalse(output.contains("Time: FOREVER"), output);
	}
	
	@Test
	public void expiredTempBanIsDeletedOnJoin() throws Exception {
		writeConfig("");
		// An empty run starts and stops the plug-in once, which is expected to create the bans
		// table before insertRow writes to it.
		run();
		// An expiry one second in the past.
		insertRow(uuid("Max"), String.valueOf(System.currentTimeMillis() - 1000));
		String output = run("join Max");
		// endsWith proves Max got in without a kick and that nothing followed his join but the
		// shutdown.
		assertTrue(output.endsWith("Max joined the game\n[INFO] Disabling Ban-Manager\n"), output);
		assertEquals(0, rows().size());
	}
	
	@Test
	public void unbanOfOfflinePlayerLetsHimIn() throws Exception {
		writeConfig("");
		String output = run("join Steve", "ban Steve x", "unban Steve", "join Steve");
		assertTrue(output.contains("Steve is no longer banned\nSteve joined the game\n"), output);
		assertEquals(0, rows().size());
	}
	
	@Test
	public void bansAreLoadedOnRestart() throws Exception {
		writeConfig("");
		run("join Steve", "ban Steve x");
		// Alex's UUID is stored without dashes, and the test still expects him to be kicked from
		// the bans loaded at start.
		insertRow(uuid("Alex").replace("-", ""), "FOREVER");
		String output = run("join Steve", "join Alex");
		assertTrue(output.contains("Steve was kicked: Message: x "), output);
		assertTrue(output.contains("Alex was kicked: Message: inserted \nFrom: CONSOLE\nTime: FOREVER\nAppeal Code: 42"), output);
		assertFalse(output.contains("joined the game"), output);
	}
	
	@Test
	public void kickMessagesLinkTheAppealsWebsite() throws Exception {
		writeConfig("appeals.test");
		String output = run("join Steve", "ban Steve x", "join Alex", "tempban Alex h:1 y");
		List<String[]> rows = rows();
		assertTrue(output.contains("Appeal Code: " + rows.get(0)[4] + "\nApply to be unban at\nappeals.test/?appeals=" + rows.get(0)[4] + "\n"), output);
		assertTrue(output.contains("Appeal Code: " + rows.get(1)[4] + "\nApply to be unban at\nappeals.test/?appeals=" + rows.get(1)[4] + "\n"), output);
	}
	
	@Test
	public void commandMistakes() throws Exception {
		writeConfig("");
		run();
		// A TIME that onJoin cannot read leaves Steve online while he is in the cache.
		insertRow(uuid("Steve"), "unreadable");
		// The first three lines lack arguments; Bob is not an operator, so his three commands are
		// refused; Nobody is offline for ban and tempban and has no ban to lift; Steve is in the
		// cache, so both bans are refused.
		String output = run("ban Steve", "tempban Steve d:1", "unban", "join Bob", "as Bob ban Steve x", "as Bob tempban Steve d:1 x", "as Bob unban Steve",
				"ban Nobody x", "tempban Nobody d:1 x", "unban Nobody", "join Steve", "ban Steve x", "tempban Steve d:1 x");
		assertTrue(output.contains("Incorrect Args: /ban <name> <message>\nIncorrect Args: /tempban <name> <dhms> <message>\nIncorrect Args: /unban <name> \n"), output);
		assertEquals(3, count(output, "[to Bob] You do not have permission\n"), output);
		assertTrue(output.contains("Nobody is not online\nNobody is not online\nNobody is not banned\n"), output);
		assertTrue(output.contains("Steve is already banned\nSteve is already banned\n"), output);
		// The only row left is the inserted one, so no command in this run added or removed a ban.
		assertEquals(1, rows().size());
	}
	
	@Test
	public void tempBanTimeRules() throws Exception {
		writeConfig("");
		long before = System.currentTimeMillis();
		String output = run("join A", "tempban A m:2s:45 t", "join B", "tempban B s:29 t", "join C", "tempban C s:30 t", "join D", "tempban D 1d t", "join E", "tempban E d:9999999999 t", "join F", "tempban F s:90 t");
		long after = System.currentTimeMillis();
		// A time that adds up to nothing bans no one.
		assertEquals(3, count(output, "Incorrect Args: /tempban <name> <dhms> <message>"), output);
		// Expected lengths for A, C and F: 2 m 45 s gives 180000, 30 s gives 60000 and 90 s gives
		// 120000, so seconds round to the nearest minute with halves going up; B's 29 s, D's "1d"
		// and E's huge day count are the three refusals.
		long[] lengths = {180000L, 60000L, 120000L};
		List<String[]> rows = rows();
		assertEquals(lengths.length, rows.size());
		for(int i = 0; i < lengths.length; i++) {
			// Subtracting each length from the stored expiry must give a start time inside the
			// run.
			long start = Long.parseLong(rows.get(i)[2]) - lengths[i];
			assertTrue(start >= before && start <= after, i + ": " + rows.get(i)[2]);
		}
	}
}
