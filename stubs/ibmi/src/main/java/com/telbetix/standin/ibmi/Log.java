package com.telbetix.standin.ibmi;

import java.time.LocalTime;

/** One line per connection and request, on standard output. */
final class Log {

	private Log() {
	}

	static synchronized void line(String text) {
		System.out.println(LocalTime.now() + " [" + Thread.currentThread().getName() + "] " + text);
		System.out.flush();
	}
}
