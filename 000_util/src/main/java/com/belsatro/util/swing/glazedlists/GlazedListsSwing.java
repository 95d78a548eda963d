package com.belsatro.util.swing.glazedlists;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.impl.gui.ThreadProxyEventList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

/**
 * Swing list factory beyond those of Glazed Lists' own GlazedListsSwing.
 */
public final class GlazedListsSwing {
	private GlazedListsSwing() {
	}

	/**
	 * Like GlazedListsSwing.swingThreadProxyList, but the copy catches up on the Swing event thread
	 * only after the delay, with all changes made meanwhile at once.
	 */
	public static <E> TransformedList<E, E> deferredSwingThreadProxyList(EventList<E> source, final long delay,
			final TimeUnit unit) {
		return new ThreadProxyEventList<E>(source) {
			@Override
			protected void schedule(final Runnable runnable) {
				final Timer timer = new Timer((int) unit.toMillis(delay), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						runnable.run();
					}
				});
				timer.setRepeats(false);
				timer.start();
			}
		};
	}
}
