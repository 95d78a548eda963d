package com.belsatro.util.log.qualified;

import java.text.MessageFormat;
import java.util.logging.Level;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.internal.config.LoggingConfiguration;
import com.belsatro.util.log.internal.msgrepo.LogMessage;

/**
 * A logger that also logs messages by {@link MessageID}: the id's {@link LogMessage} text is
 * formatted with the arguments, and warnings, errors and fatal messages reach the
 * {@link QualifiedLogListener}s registered for the current thread.
 */
public class QualifiedLogger extends Logger {

	public QualifiedLogger(java.util.logging.Logger delegate) {
		super(delegate);
	}

	/**
	 * Returns "[component.ID] text" with the id's text formatted with the arguments; an id without
	 * a text shows its arguments after it.
	 */
	public static String format(MessageID id, Object... args) {
		String name = id instanceof Enum ? ((Enum<?>) id).name() : String.valueOf(id);
		LogMessage text = null;
		if (id instanceof Enum) {
			try {
				text = ((Enum<?>) id).getDeclaringClass().getField(name).getAnnotation(LogMessage.class);
			} catch (NoSuchFieldException e) {
				// no text
			}
		}
		String message;
		if (text != null)
			message = MessageFormat.format(text.value(), args);
		else
			message = args != null && args.length > 0 ? java.util.Arrays.toString(args) : "";
		return "[" + id.getComponentID() + "." + name + "]" + (message.length() > 0 ? " " + message : "");
	}

	public void warn(MessageID id) {
		qualified(Level.WARNING, id, null);
	}

	public void warn(MessageID id, Throwable t) {
		qualified(Level.WARNING, id, t);
	}

	public void warn(MessageID id, Object... args) {
		qualified(Level.WARNING, id, null, args);
	}

	public void warn(MessageID id, Throwable t, Object... args) {
		qualified(Level.WARNING, id, t, args);
	}

	public void error(MessageID id) {
		qualified(Level.SEVERE, id, null);
	}

	public void error(MessageID id, Throwable t) {
		qualified(Level.SEVERE, id, t);
	}

	public void error(MessageID id, Object... args) {
		qualified(Level.SEVERE, id, null, args);
	}

	public void error(MessageID id, Throwable t, Object... args) {
		qualified(Level.SEVERE, id, t, args);
	}

	public void fatal(MessageID id) {
		qualified(FATAL, id, null);
	}

	public void fatal(MessageID id, Throwable t) {
		qualified(FATAL, id, t);
	}

	public void fatal(MessageID id, Object... args) {
		qualified(FATAL, id, null, args);
	}

	public void fatal(MessageID id, Throwable t, Object... args) {
		qualified(FATAL, id, t, args);
	}

	/** Logged as SEVERE, told to listeners as fatal. */
	private static final Level FATAL = new Level("FATAL", Level.SEVERE.intValue()) {
		private static final long serialVersionUID = 1L;
	};

	private void qualified(Level level, MessageID id, Throwable t, Object... args) {
		String message = format(id, args);
		log(level, message, t);
		QualifiedLogEvent event = new QualifiedLogEvent(id, message);
		for (QualifiedLogListener l : LoggingConfiguration.getGlobal().getThreadLocalQualifiedLogListeners()) {
			if (level == FATAL)
				l.fatal(event);
			else if (level == Level.SEVERE)
				l.error(event);
			else
				l.warn(event);
		}
	}
}
