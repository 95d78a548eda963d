package com.belsatro.util.log.qualified;

/**
 * A qualified message as logged: its id and formatted text.
 */
public class QualifiedLogEvent {
	private final MessageID messageID;
	private final String message;

	public QualifiedLogEvent(MessageID messageID, String message) {
		this.messageID = messageID;
		this.message = message;
	}

	public MessageID getMessageID() {
		return messageID;
	}

	public String getMessage() {
		return message;
	}
}
