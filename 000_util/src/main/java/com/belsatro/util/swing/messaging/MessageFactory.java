package com.belsatro.util.swing.messaging;

/**
 * Makes the messages it knows by key.
 */
public interface MessageFactory {
	/**
	 * @param args the arguments filled into the message text
	 * @return the message, or <code>null</code> if the key is unknown here
	 */
	Message createMessage(String key, Object[] args);
}
