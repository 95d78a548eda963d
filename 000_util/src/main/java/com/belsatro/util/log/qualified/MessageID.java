package com.belsatro.util.log.qualified;

/**
 * Identifies a log message; implemented by enums whose constants carry a
 * {@link com.belsatro.util.log.internal.msgrepo.LogMessage} text.
 */
public interface MessageID {
	String getComponentID();
}
