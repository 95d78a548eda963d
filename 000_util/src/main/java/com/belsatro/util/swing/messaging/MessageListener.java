package com.belsatro.util.swing.messaging;

import java.awt.Component;

/**
 * Shows messages to the user.
 */
public interface MessageListener {
	/**
	 * @param parent the component the message concerns, may be <code>null</code>
	 * @return the user's answer, or <code>null</code> if this listener did not show the message
	 */
	MessageResult displayMessage(Component parent, Message message);
}
