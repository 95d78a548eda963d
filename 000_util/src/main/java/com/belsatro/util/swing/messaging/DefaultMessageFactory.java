package com.belsatro.util.swing.messaging;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

/**
 * Makes messages from a resource bundle. For a key <code>k</code> the bundle holds
 * <code>k.text</code> (a {@link MessageFormat} pattern the arguments are filled into), and
 * optionally <code>k.title</code> and <code>k.type</code> (<code>information</code> by default,
 * <code>warning</code>, <code>error</code> or <code>question</code>). A key without text is unknown
 * here.
 */
public class DefaultMessageFactory implements MessageFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMessageFactory.class);

	private final String bundleName;

	/**
	 * @param bundleName the bundle's base name, with '/' or '.' between the parts; it is loaded
	 *          when the first message is made
	 */
	public DefaultMessageFactory(String bundleName) {
		this.bundleName = bundleName.replace('/', '.');
	}

	public Message createMessage(String key, Object[] args) {
		final ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), DefaultMessageFactory.class.getClassLoader());
		} catch (MissingResourceException e) {
			LOGGER.warn("No message bundle " + bundleName);
			return null;
		}
		if (!bundle.containsKey(key + ".text")) {
			return null;
		}
		final String text = MessageFormat.format(bundle.getString(key + ".text"), args != null ? args : new Object[0]);
		final String title = bundle.containsKey(key + ".title") ? bundle.getString(key + ".title") : null;
		final Message.Type type = bundle.containsKey(key + ".type")
				? Message.Type.valueOf(bundle.getString(key + ".type").trim().toUpperCase(Locale.ENGLISH))
				: Message.Type.INFORMATION;
		return new Message(type, title, text);
	}
}
