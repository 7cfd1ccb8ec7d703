package com.jalrorel.testing;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Collects what the engine stand-in prints (it prints through System.out), still passing it on to
 * the console.
 */
public class EngineLines extends ExternalResource {
	private final ByteArrayOutputStream lines = new ByteArrayOutputStream();
	private PrintStream saved;

	@Override
	protected void before() {
		saved = System.out;
		// The anonymous stream keeps its own copy, since saved can change before a late print.
		final PrintStream console = saved;
		System.setOut(new PrintStream(lines, true) {
			@Override
			public void println(String line) {
				// Only println(String) is echoed to the console; other print methods reach the
				// buffer alone.
				super.println(line);
				console.println(line);
			}
		});
	}

	@Override
	protected void after() {
		System.setOut(saved);
	}

	public String text() {
		// Takes the monitor that ByteArrayOutputStream's own synchronized writes use.
		synchronized (lines) {
			return lines.toString();
		}
	}

	/** Counts the printed lines that start with the given text. */
	public int count(String start) {
		int n = 0;
		for (String line : text().split("\n")) {
			if (line.startsWith(start)) n++;
		}
		return n;
	}

	/** Waits up to the given time for a line that starts with the given text. */
	public void await(String start, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (count(start) == 0) {
			// The failure includes everything printed, to show what came instead.
			if (System.currentTimeMillis() > end) fail("engine never printed: " + start + "\n" + text());
			Thread.sleep(20);
		}
	}
}
