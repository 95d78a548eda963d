/*
 * Checks that TGASwingUtil.callNow runs a Callable on the event dispatch thread, returns its
 * result, and rethrows a checked exception wrapped in a RuntimeException. It also checks that
 * ensureEventDispatchThread throws IllegalStateException on the test thread.
 */
package com.belsatro.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TGASwingUtilTest {

	@Test
	public void callNowRunsOnTheEventDispatchThreadAndRethrows() {
		assertEquals(Boolean.TRUE, TGASwingUtil.callNow(new Callable<Boolean>() {
			public Boolean call() {
				// Throws unless this runs on the event dispatch thread, so passing proves where
				// callNow ran the callable.
				TGASwingUtil.ensureEventDispatchThread();
				return Boolean.TRUE;
			}
		}));
		try {
			TGASwingUtil.callNow(new Callable<Object>() {
				public Object call() throws Exception {
					throw new java.io.IOException("broken");
				}
			});
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof java.io.IOException);
			return;
		}
		throw new AssertionError("not rethrown");
	}

	@Test(expected = IllegalStateException.class)
	public void ensureEventDispatchThreadRefusesOtherThreads() {
		TGASwingUtil.ensureEventDispatchThread();
	}
}
