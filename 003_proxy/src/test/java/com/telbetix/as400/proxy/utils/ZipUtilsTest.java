/*
 * Checks that ZipUtils.unzip refuses an archive entry named "../evil.txt", whose path leads out of
 * the target folder: it throws IOException and writes no file beside the target in the parent
 * folder.
 */
package com.telbetix.as400.proxy.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

	@Test
	void refusesAnEntryOutsideItsFolder(@TempDir Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The archive is built in memory, and closing the stream finishes it before its bytes are
		// read.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write("x".getBytes());
		}
		// The target is a subfolder, so a resolved "../evil.txt" would land in the temporary
		// folder checked below.
		Path target = Files.createDirectory(dir.resolve("etc"));
		assertThrows(IOException.class,
				() -> ZipUtils.unzip(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), target));
		// No file may exist there even after the exception, so the archive is refused before
		// anything is written.
		assertFalse(Files.exists(dir.resolve("evil.txt")));
	}
}
