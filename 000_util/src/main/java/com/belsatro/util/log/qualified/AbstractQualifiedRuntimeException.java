/*
 * An unchecked exception carrying a MessageID and its arguments; its message is built once at
 * construction by QualifiedLogger.format and stays fixed afterwards.
 */
package com.belsatro.util.log.qualified;

/**
 * An unchecked exception whose message is a {@link MessageID}'s text formatted with its arguments.
 */
public abstract class AbstractQualifiedRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final MessageID messageID;
	private final Object[] arguments;

	protected AbstractQualifiedRuntimeException(MessageID messageID, Object... arguments) {
		// This shorter constructor passes a null cause, so getCause returns null unless initCause
		// sets one later.
		this(messageID, null, arguments);
	}

	protected AbstractQualifiedRuntimeException(MessageID messageID, Throwable cause, Object... arguments) {
		super(QualifiedLogger.format(messageID, arguments), cause);
		this.messageID = messageID;
		this.arguments = arguments;
	}

	public MessageID getMessageID() {
		return messageID;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
