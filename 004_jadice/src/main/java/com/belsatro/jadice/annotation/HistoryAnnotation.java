package com.belsatro.jadice.annotation;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.text.MessageFormat;

/**
 * This class defines a special form of {@link TextAnnotation}. The difference to its superclass is that
 * a HistoryAnnotation will never show the entire Annotation history (something that can only be obtained through the {@link #getEntireText()} method) but
 * neatly structured appended at an extra line below this Annotation's text. History entries at the top too.
 * That automatic appending is the reason for the class's name.<br/>
 * <br/>
 * Additionaly history lines can be moved straight to the top (<tt>HistoryPatternPosition.TOP</tt>) or remain at the bottom of the text body (<tt>HistoryPatternPosition.BOTTOM</tt>), <tt><b>BOTTOM</b></tt> is the default.
 * @see HistoryPatternPosition
 */
public class HistoryAnnotation extends TextAnnotation {
	/**
	 * Defines the position of the automatically appended information about the last modification to the text in the Annotation.
	 *
	 */
	public enum HistoryPatternPosition {
		/**
		 * Place the text about last modification at the top.
		 */
		TOP,
		/**
		 * Place the text about last modification at the bottom.
		 */
		BOTTOM;
	}
	
	private static final Logger logger = LoggerFactory.getLogger(HistoryAnnotation.class);

	/**
	 * Kept apart from text; getEntireText always ends with it, and setEntireText replaces only
	 * this part.
	 */
	protected String secureText = "";

	private HistoryPatternPosition patternPosition = HistoryPatternPosition.BOTTOM;

	/**
	 * Argument 0 is the user; argument 1 is formatted twice, as a yyyy-MM-dd date and as a 12-hour
	 * time with an AM/PM marker.
	 */
	private static final String INFO_TEXT_PATTERN = "<---[Created by {0} at {1,date,yyyy-MM-dd} {1,time,hh:mm:ss a}]--->";
	
	/**
	 * Holds the pattern in the keyword form the caller gave; historyPatternMessageFormat holds the
	 * translated form that is actually used.
	 */
	private String historyPattern = new String(INFO_TEXT_PATTERN);
	
	private MessageFormat historyPatternMessageFormat = new MessageFormat(INFO_TEXT_PATTERN);

	
	/**
	 * Gets the entire history along with the secured annotation value.
	 * 
	 * @return the entire text
	 */
	public String getEntireText() {
		// With no visible text, no history entry is generated and only secureText is returned.
		if (text.length() == 0) return secureText;
		
		if (patternPosition == HistoryPatternPosition.TOP) {
			// TOP yields "entry\ntext\nsecureText", while BOTTOM swaps the first two parts; the
			// final else is reached only when the position is null, which setPatternPosition
			// accepts.
			return createHistoryEntry() + "\n" + text + "\n" + secureText;
		} else if (patternPosition == HistoryPatternPosition.BOTTOM) {
				return text + "\n" + createHistoryEntry() + "\n" + secureText;
		} else {
			return secureText;
		}
	}
	
	/**
	 * Sets the entire history text.
	 * @param text The entire history text.
	 */
	public void setEntireText(String text) {
		this.secureText = text;
	}

	/**
	 * Returns a copy of this HistoryAnnotation, which is completely independent of the one it derives from.
	 *
	 * @see AnnotationPageSegment
	 */
	@Override
	public HistoryAnnotation clone() {
		HistoryAnnotation clone = new HistoryAnnotation();
		copyAttributesTo(clone);
		
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.TextAnnotation#copyAttributesTo(com.belsatro.jadice.annotation.Annotation)
	 */
	@Override
	protected void copyAttributesTo(Annotation a) {
		super.copyAttributesTo(a);

		HistoryAnnotation annotation = (HistoryAnnotation) a;
	
		annotation.secureText = this.secureText;
		annotation.patternPosition = this.patternPosition;
		// MessageFormat is mutable and applyPattern changes it in place, so each copy needs its
		// own instance; the String is immutable and can be shared.
		annotation.historyPatternMessageFormat = (MessageFormat) this.historyPatternMessageFormat.clone();
		annotation.historyPattern = this.historyPattern;
	}
	
	/**
	 * This will create the info String containing last edit author and last edit date
	 */
	private String createHistoryEntry() {
		final String user = getLastModifiedBy();
		
		// The user fills argument 0, and the last-modified time fills argument 1, which supplies
		// both the date field and the time field.
		return historyPatternMessageFormat.format(new Object[] { user, getLastModifiedAt().getTime() });
	}

	/**
	 * Replace the pattern that will be placed around the text where information about the last edit is stored. The pattern uses "user" for 
	 * the user name, "date" for the date and "time" for the time. 
	 * 
	 * @param pattern patters that will be used. Must not be <code>null</code>.
	 * @throws NullPointerException in case the pattern is <code>null</code>; an invalid pattern is logged and the default pattern is used instead
	 */
	public void setHistoryPattern(String pattern) {
		if (pattern == null) throw new NullPointerException("historyPattern == null.");
		// An equal pattern returns early and keeps the current formatter, including a default
		// applied after an earlier rejection.
		if (historyPattern.equals(pattern)) return;
		
		historyPattern = new String(pattern);
		
		/*
		 * Map the keywords onto MessageFormat arguments; if the result can't be parsed,
		 * fall back to the default pattern.
		 */
		String testPatternAtt = pattern.replace("user", "0").replace("date", "1,date").replace("time","1,time");
		// Keywords are replaced anywhere in the string: "{user} {date}" becomes "{0} {1,date}",
		// but "username" in literal text also becomes "0name".
		try {
			historyPatternMessageFormat.applyPattern(testPatternAtt); 
		} catch (Exception e) {
			logger.error("Given history pattern: " + pattern + " is invalid. Using default pattern.", e);
			// Only the formatter reverts; historyPattern and getHistoryPattern still hold the
			// rejected string.
			historyPatternMessageFormat.applyPattern(INFO_TEXT_PATTERN);
		} 
	}
	
	/**
	 * Return the history pattern.
	 * @return the history pattern.
	 */
	public String getHistoryPattern() {
		return this.historyPattern;
	}
	
	/**
	 * Get the {@link HistoryPatternPosition}.
	 * @return the {@link HistoryPatternPosition}
	 */
	public HistoryPatternPosition getPatternPosition() {
		return patternPosition;
	}

	/**
	 * Set the {@link HistoryPatternPosition}.
	 * @param pos The {@link HistoryPatternPosition}
	 */
	public void setPatternPosition(HistoryPatternPosition pos) {
		this.patternPosition = pos;
	}
}
