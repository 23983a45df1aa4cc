/*
 * Writes the entries of a zip stream under a destination directory, creating directories as
 * needed.
 */
package com.telbetix.as400.proxy.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static void unzip(ZipInputStream zipInputStream, Path destinationDir) throws IOException {
		ZipEntry entry;
		while ((entry = zipInputStream.getNextEntry()) != null) {
			// For example, with destination /tmp/out the entry "../x.txt" normalizes to
			// /tmp/x.txt, fails the prefix check, and stops the extraction. Files already written
			// stay on disk.
			Path toPath = destinationDir.resolve(entry.getName()).normalize();
			// Reject entries that would be written outside the destination directory
			if (!toPath.startsWith(destinationDir.normalize())) {
				throw new IOException("Zip entry outside of destination directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				Files.createDirectories(toPath);
			} else {
				Files.createDirectories(toPath.getParent());
				// This reads only the current entry, because the zip stream ends at the entry
				// boundary. With no copy options it fails if the target file already exists.
				Files.copy(zipInputStream, toPath);
			}
		}
	}
}
