package com.belsatro.util.concurrent.tasks.applet;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the task service's threads for an applet: in the thread group and with the context class
 * loader of the thread that created this manager.
 */
public class AppletExecutorManager implements ThreadFactory {
	private final ThreadGroup group = Thread.currentThread().getThreadGroup();
	private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
	private final AtomicInteger count = new AtomicInteger();

	public Thread newThread(Runnable r) {
		Thread t = new Thread(group, r, "applet-" + count.incrementAndGet());
		t.setContextClassLoader(loader);
		return t;
	}
}
