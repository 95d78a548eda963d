/*
 * Checks that a qualified logger formats a MessageID's pattern with the call's arguments and hands
 * the text to a thread-local listener. It also checks that AbstractQualifiedException builds the
 * same text. Each message is prefixed in brackets with the component ID from getComponentID and
 * the constant's name. The listener is registered only around three calls, so the fourth is not
 * seen.
 */
package com.belsatro.util.log.qualified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.internal.config.LoggingConfiguration;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;

public class QualifiedLoggerTest {

	@MessageComponentID("TEST")
	enum Messages implements MessageID {
		@LogMessage("Page {0} of ''{1}'' is broken.")
		PAGE_BROKEN,
		/**
		 * Has no pattern: arguments are listed in brackets after the prefix, as in [x], and with
		 * none only the prefix is left.
		 */
		NO_TEXT;

		/**
		 * Every expected prefix uses this value, TEST.COMP, not the TEST given in the annotation.
		 */
		public String getComponentID() {
			return "TEST.COMP";
		}
	}

	@Test
	public void qualifiedMessageIsFormattedWithItsArgumentsAndReachesThreadListener() {
		final List<String> seen = new ArrayList<String>();
		QualifiedLogListener listener = new QualifiedLogListener() {
			public void warn(QualifiedLogEvent e) {
				seen.add("warn " + e.getMessage());
			}

			public void error(QualifiedLogEvent e) {
				seen.add("error " + e.getMessage());
			}

			public void fatal(QualifiedLogEvent e) {
				seen.add("fatal " + e.getMessage());
			}
		};
		QualifiedLogger log = LoggerFactory.getQualifiedLogger(QualifiedLoggerTest.class);
		LoggingConfiguration.getGlobal().addThreadLocalQualifiedLogListener(listener);
		try {
			// The throwable is not one of the format arguments. 3 and doc fill {0} and {1}, and
			// the doubled quotes come out as single ones.
			log.error(Messages.PAGE_BROKEN, new RuntimeException(), 3, "doc");
			log.fatal(Messages.NO_TEXT, "x");
			log.warn(Messages.NO_TEXT, new RuntimeException());
		} finally {
			LoggingConfiguration.getGlobal().removeThreadLocalQualifiedLogListener(listener);
		}
		log.warn(Messages.NO_TEXT);

		assertEquals(3, seen.size());
		assertEquals("error [TEST.COMP.PAGE_BROKEN] Page 3 of 'doc' is broken.", seen.get(0));
		assertEquals("fatal [TEST.COMP.NO_TEXT] [x]", seen.get(1));
		assertEquals("warn [TEST.COMP.NO_TEXT]", seen.get(2));
	}

	@Test
	public void exceptionCarriesFormattedMessage() {
		Throwable cause = new Exception();
		AbstractQualifiedException e = new AbstractQualifiedException(Messages.PAGE_BROKEN, cause, 7, "a") {
			private static final long serialVersionUID = 1L;
		};
		assertEquals("[TEST.COMP.PAGE_BROKEN] Page 7 of 'a' is broken.", e.getMessage());
		assertSame(cause, e.getCause());
		assertSame(Messages.PAGE_BROKEN, e.getMessageID());
	}
}
