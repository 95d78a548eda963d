package com.belsatro.util.swing.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's answer to a message, as named values.
 */
public class MessageResult {
	/**
	 * The answer to a question: a Boolean, <code>true</code> for yes.
	 */
	public static final String BOOLEAN_DECISION = "BOOLEAN_DECISION";

	private final Map<String, Object> values = new HashMap<String, Object>();

	public void put(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * @return the value, or <code>null</code> if the answer has none of that name
	 */
	public Object get(String name) {
		return values.get(name);
	}
}
