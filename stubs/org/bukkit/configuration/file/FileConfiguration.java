// Stand-in for the Bukkit API of a Minecraft server: config.yml values over their defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private boolean copyDefaults;
	
	/**
	 * Reads the file where it exists; a missing file gives an empty configuration.
	 */
	public static FileConfiguration load(File file) {
		FileConfiguration config = new FileConfiguration();
		if(file.exists()) {
			try(Reader reader = new FileReader(file)) {
				Map<String, Object> read = new Yaml().load(reader);
				if(read != null) config.values.putAll(read);
			}catch(IOException e) {
				throw new IllegalStateException("Could not read " + file, e);
			}
		}
		return config;
	}
	
	public FileConfiguration options() {
		return this;
	}
	
	/**
	 * When true, save writes the defaults beside the values.
	 */
	public FileConfiguration copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
		return this;
	}
	
	public boolean contains(String path) {
		return get(path) != null;
	}
	
	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}
	
	private Object get(String path) {
		// This stub looks keys up whole; Bukkit treats each dot in a path as a step into a nested
		// section.
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}
	
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
	
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	
	public void save(File file) throws IOException {
		Map<String, Object> saved = new LinkedHashMap<String, Object>();
		if(copyDefaults) saved.putAll(defaults);
		saved.putAll(values);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try(Writer writer = new FileWriter(file)) {
			new Yaml(options).dump(saved, writer);
		}
	}
}
