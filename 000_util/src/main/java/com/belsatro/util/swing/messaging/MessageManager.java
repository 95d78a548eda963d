package com.belsatro.util.swing.messaging;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

/**
 * Shows messages by key: the first {@link MessageFactory} that knows the key makes the message,
 * and the {@link MessageListener}s show it.
 */
public final class MessageManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageManager.class);

	private static final List<MessageFactory> FACTORIES = new CopyOnWriteArrayList<MessageFactory>();
	private static final List<MessageListener> LISTENERS = new CopyOnWriteArrayList<MessageListener>();

	private MessageManager() {
	}

	/**
	 * Adds a factory, unless it is there already.
	 */
	public static void addMessageFactory(MessageFactory factory) {
		if (!FACTORIES.contains(factory)) {
			FACTORIES.add(factory);
		}
	}

	/**
	 * Adds a listener, unless it is there already.
	 */
	public static void addMessageListener(MessageListener listener) {
		if (!LISTENERS.contains(listener)) {
			LISTENERS.add(listener);
		}
	}

	/**
	 * Shows the message of the key to every listener.
	 * 
	 * @param parent the component the message concerns, may be <code>null</code>
	 * @param args the arguments filled into the message text
	 * @return the first answer a listener gave, or <code>null</code> if none did or no factory knows
	 *         the key
	 */
	public static MessageResult displayMessage(Component parent, String key, Object[] args) {
		Message message = null;
		for (final MessageFactory factory : FACTORIES) {
			message = factory.createMessage(key, args);
			if (message != null) {
				break;
			}
		}
		if (message == null) {
			LOGGER.warn("No message for key " + key);
			return null;
		}
		MessageResult result = null;
		for (final MessageListener listener : LISTENERS) {
			final MessageResult r = listener.displayMessage(parent, message);
			if (result == null) {
				result = r;
			}
		}
		return result;
	}
}
