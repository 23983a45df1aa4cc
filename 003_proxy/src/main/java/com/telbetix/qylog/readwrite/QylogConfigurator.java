/*
 * Keeps one process-wide append writer for event lines. init reads the YAML at configPath and
 * takes its file entry, replacing ${key} placeholders from the given properties. It then creates
 * the parent directories and opens the file in UTF-8 append mode, closing any writer an earlier
 * init opened. write appends the event and a line separator, then flushes; before init it silently
 * drops the event. Both methods are synchronized on the class, so lines from concurrent callers do
 * not interleave.
 */
package com.telbetix.qylog.readwrite;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads qylog.yaml and opens the events file it names; events are appended there, one line each.
 * Until it is configured no event is written.
 */
public class QylogConfigurator {

	private static final String FILE = "file";

	private static Writer events;

	private QylogConfigurator() {
	}

	public static synchronized void init(Path configPath, Map<String, String> properties) throws IOException {
		Map<String, Object> conf;
		try (InputStream in = Files.newInputStream(configPath)) {
			conf = new Yaml().load(in);
		}
		// An empty YAML document loads as null, hence the null check.
		if (conf == null || conf.get(FILE) == null) {
			throw new IOException("No '" + FILE + "' in " + configPath);
		}
		String file = conf.get(FILE).toString();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			// Example: file "${home}/qylog/events.log" with home=/var/app becomes
			// "/var/app/qylog/events.log"; a placeholder with no matching property stays as
			// written.
			file = file.replace("${" + property.getKey() + "}", property.getValue());
		}
		Path path = Paths.get(file);
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		if (events != null) {
			events.close();
		}
		events = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	public static synchronized void write(String event) throws IOException {
		if (events != null) {
			events.write(event);
			events.write(System.lineSeparator());
			events.flush();
		}
	}
}
