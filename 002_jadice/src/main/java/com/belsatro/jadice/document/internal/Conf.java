/*
 * Process-wide flags that record whether configuration has run. warnUnlessConfigured logs a
 * one-time warning while configured() has not yet been called.
 */
package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.util.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class Conf {

	private Conf() {
	}

	private static AtomicBoolean didWarn = new AtomicBoolean();

	private static AtomicBoolean didConfigure = new AtomicBoolean();

	public static void configured() {
		didConfigure.set(true);
	}

	public static boolean isConfigured() {
		return didConfigure.get();
	}

	public static void warnUnlessConfigured() {
		// getAndSet lets only the first caller see false, so the warning appears at most once,
		// even with concurrent callers.
		if (!didConfigure.get() && !didWarn.getAndSet(true)) {
			LoggerFactory.getLogger(Jadice.class).warn("Running without configuration. All configurable components will use their default configuration.");
		}
	}

}
