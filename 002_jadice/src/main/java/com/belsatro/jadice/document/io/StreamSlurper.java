package com.belsatro.jadice.document.io;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Drains an InputStream, either synchronously or in a background thread, by
 * reading from it until no more data can be got from it.
 */
class StreamSlurper implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(StreamSlurper.class);

	/** Reference to the drained stream. */
	private final InputStream is;

	/**
	 * Runs on the calling thread and returns only once the stream reports end of data or throws.
	 */
	static void slurpSynchronously(InputStream stream) {
		new StreamSlurper(stream, true);
	}

	static void slurpAsynchronously(InputStream stream) {
		new StreamSlurper(stream, false);
	}

	private StreamSlurper(InputStream is, boolean synchronous) {
		this.is = is;

		if (!synchronous) {
			// Daemon so an undrained stream never keeps the JVM alive; lowest priority so draining
			// yields to real work.
			final Thread thread = new Thread(this, "slurper");
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);

			// Go
			thread.start();
		} else {
			run();
		}
	}

	
	/**
	 * Drains the stream.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			int read;
			final byte[] buf = new byte[4096];

			do {
				// Locks the stream per read, so other code synchronizing on the same stream never
				// sees an interleaved read.
				synchronized (is) {
					read = is.read(buf);
				}
			} while (read != -1);
		} catch (IOException e) {
		   // An IOException ends draining; it is logged, not rethrown.
		   log.warn("Slurper Thread got an exception.", e);
		}
	}
}
