package com.belsatro.util.swing.messaging;

/**
 * A message to show the user, made by a {@link MessageFactory}.
 */
public class Message {
	/**
	 * The kind of a message; a question asks for a yes or no.
	 */
	public enum Type {
		INFORMATION, WARNING, ERROR, QUESTION
	}

	private final Type type;
	private final String title;
	private final String text;

	public Message(Type type, String title, String text) {
		this.type = type;
		this.title = title;
		this.text = text;
	}

	public Type getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
