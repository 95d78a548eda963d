package com.belsatro.util.log.qualified;

/**
 * A qualified message as logged: its id, formatted text and cause.
 */
public class QualifiedLogEvent {
	private final MessageID messageID;
	private final String message;
	private final Throwable throwable;

	public QualifiedLogEvent(MessageID messageID, String message, Throwable throwable) {
		this.messageID = messageID;
		this.message = message;
		this.throwable = throwable;
	}

	public MessageID getMessageID() {
		return messageID;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
