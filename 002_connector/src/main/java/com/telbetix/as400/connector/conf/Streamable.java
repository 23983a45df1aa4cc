/*
 * Base for responses that produce their content by writing to a stream. It offers that content
 * either as an InputStream fed by a background thread or as a complete UTF-8 string.
 */
package com.telbetix.as400.connector.conf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Streamable {

	private static final Logger LOGGER = LoggerFactory.getLogger(Streamable.class.getName());

	public abstract void write(OutputStream os) throws IOException;

	/**
	 * Connects a pipe and starts a thread that runs write into its output end. Exceptions from
	 * write are logged in that thread and not rethrown to the caller. The caller must keep
	 * reading, because the pipe's buffer is bounded and the writer blocks when it fills.
	 */
	public InputStream getInputStream() throws Exception {
		PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream(in);
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Streamable.this.write(out);
				} catch (Exception ex) {
					LOGGER.error("Error in writing data", ex);
				}
			}
		};
		t.start();
		return in;
	}

	/**
	 * Buffers the whole output in memory and decodes it as UTF-8. Exceptions from write propagate
	 * to the caller here.
	 */
	public String toXmlString() throws IOException {
		String xmlData;
		try (ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
			write(bo);
			xmlData = new String(bo.toByteArray(), StandardCharsets.UTF_8);
		}
		return xmlData;
	}

}
