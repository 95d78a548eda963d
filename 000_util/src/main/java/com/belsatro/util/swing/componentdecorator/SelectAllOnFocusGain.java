package com.belsatro.util.swing.componentdecorator;

import java.awt.EventQueue;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * Makes a text component select its whole text whenever it gains the focus.
 */
public final class SelectAllOnFocusGain {
	private SelectAllOnFocusGain() {
	}

	public static void decorate(final JTextComponent c) {
		c.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// later, so a click that brought the focus does not move the caret afterwards
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						c.selectAll();
					}
				});
			}
		});
	}
}
