package com.telbetix.standin.ibmi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The stand-in's data file: user profiles and passwords, each user's environments, system values
 * and the server CCSID. Lines:
 * <pre>
 * ccsid 280
 * sysval QPWDMINLEN 6
 * user SMEUP smeup01
 * env SMEUP 0001 PROD Production environment     (listed by LISAMB, addressed by code or name)
 * fixed SMEUP 0900 DEMO Demo environment          (addressed as /DEMO)
 * </pre>
 */
final class Data {

	static final class Environment {
		final String code;
		final String name;
		final String description;
		final boolean fixed;

		Environment(String code, String name, String description, boolean fixed) {
			this.code = code;
			this.name = name;
			this.description = description;
			this.fixed = fixed;
		}

		/** True when the environment is addressed by the key: its code, or /NAME for a fixed one. */
		boolean addressedBy(String key) {
			return fixed ? key.equalsIgnoreCase("/" + name) : key.equals(code);
		}
	}

	int ccsid = 37;
	final Map<String, Integer> systemValues = new HashMap<>();
	final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, List<Environment>> environments = new HashMap<>();

	static Data load(Path file) throws IOException {
		Data data = new Data();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			switch (f[0]) {
			case "ccsid":
				data.ccsid = Integer.parseInt(f[1]);
				break;
			case "sysval":
				data.systemValues.put(f[1].toUpperCase(Locale.ROOT), Integer.valueOf(f[2]));
				break;
			case "user":
				data.passwords.put(f[1].toUpperCase(Locale.ROOT), f[2]);
				break;
			case "env":
			case "fixed":
				data.environments.computeIfAbsent(f[1].toUpperCase(Locale.ROOT), k -> new ArrayList<>())
						.add(new Environment(f[2], f[3], f.length > 4 ? f[4] : "", f[0].equals("fixed")));
				break;
			default:
				throw new IOException("Unknown line in " + file + ": " + line);
			}
		}
		return data;
	}

	List<Environment> environmentsOf(String user) {
		return environments.getOrDefault(user.trim().toUpperCase(Locale.ROOT), Collections.emptyList());
	}

	/** The user's listed (not fixed) environments with a code after the key, in code order. */
	List<Environment> listedAfter(String user, String key) {
		return environmentsOf(user).stream().filter(e -> !e.fixed && e.code.compareTo(key) > 0)
				.sorted((a, b) -> a.code.compareTo(b.code)).collect(Collectors.toList());
	}

	Environment find(String user, String key) {
		return environmentsOf(user).stream().filter(e -> e.addressedBy(key.trim())).findFirst().orElse(null);
	}
}
