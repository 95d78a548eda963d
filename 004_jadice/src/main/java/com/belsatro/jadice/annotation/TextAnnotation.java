package com.belsatro.jadice.annotation;

import java.awt.Color;
import java.awt.Font;

/**
 * This annotation is used to draw text on the document it is added to. To do so
 * the text to draw and the font to use for drawing can be set and retrieved
 * with this annotation.
 */
public class TextAnnotation extends RectangleAnnotation {
	/**
	 * Starts as null and stays null until setFontFace is called. That setter ignores null, so once
	 * a face is set it can never be cleared again.
	 */
	protected String fontFace;

	/**
	 * Defaults to 0. getFont derives its font with this exact size, so a zero size gives a
	 * zero-sized font until it is set.
	 */
	protected float fontSize;

	// the text of the annotation
	protected String text = ""; //$NON-NLS-1$

	// font style
	protected boolean italic;

	protected boolean bold;

	// font effects
	protected boolean underscored;

	protected boolean strikethrough;

	protected Color textColor = Color.BLACK;

	/**
	 * Not returned by getText and not touched by setText. It changes only through setDefaultText.
	 */
	protected String defaultText = "Text-Annotation"; //$NON-NLS-1$

	// If > 0 the number of allowed characters for user input during editing is
	// restricted.
	private int maxCharacters = -1;

	// If true the text rendered within the bounds of the annotation is scaled
	// to exactly fill the annotation bounds.
	protected boolean scaleText = false;

	// If false the text of this annotation
	// cannot be edited (i.e. do not show a text field)
	protected boolean editable = true;

	/**
	 * Returns the text to display in this annotation. An empty string is
	 * returned if there is no text set for display.<br>
	 * <b>Note:</b><br>
	 * This does <i>not</i> return the default text, see
	 * {@link #getDefaultText()}
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set the annotations text content. A <code>null</code>-argument is stored
	 * as an empty string.
	 */
	public void setText( String text ) {
		// The text is never null, because it starts as "" and null is stored as "". Old and new
		// values reach listeners only when the text actually changed.
		if (!this.text.equals( text )) {
			String oldText = this.text;

			if (text == null) {
				this.text = ""; //$NON-NLS-1$
			}
			else {
				this.text = text;
			}

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_TEXT, oldText, this.text );
		}
	}

	/**
	 * Returns the text-size in points.
	 */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * Sets the font size in points.
	 */
	public void setFontSize( float fontSize ) {
		// This is an exact float comparison. The boxed Floats carry the old and new size to
		// listeners.
		if (this.fontSize != fontSize) {
			float oldFontSize = this.fontSize;
			this.fontSize = fontSize;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_SIZE, new Float( oldFontSize ), new Float(
					this.fontSize ) );
		}
	}

	/**
	 * Returns the name of the font used for displaying the text of this
	 * annotation, or <code>null</code> if no font face is set.
	 */
	public String getFontFace() {
		return fontFace;
	}

	/**
	 * Sets the name of the font face to use for text-display.<br>
	 * The font face used must be produced by
	 * {@link java.awt.GraphicsEnvironment}, for example by using
	 * {@link java.awt.GraphicsEnvironment#getAvailableFontFamilyNames()}.<br>
	 * If a <code>null</code>-argument is passed, no action is carried out.
	 */
	public void setFontFace( String fontFace ) {
		if (fontFace == null) return;

		if (this.fontFace == null || !this.fontFace.equals( fontFace )) {
			// When no face was set before, listeners receive "" as the old value instead of null.
			String oldFontFace = (this.fontFace == null) ? "" : this.fontFace; //$NON-NLS-1$
			this.fontFace = fontFace;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_FACE, oldFontFace, fontFace );
		}
	}

	/**
	 * The timestamp is copied after the attributes, so the copy reports the source's last
	 * modification time and not its own.
	 */
	public TextAnnotation clone() {
		TextAnnotation clone = new TextAnnotation();
		copyAttributesTo( clone );
		clone.setModifyTimestamp( getLastModifiedAt() );
		return clone;
	}

	/**
	 * Throws ClassCastException unless other is a TextAnnotation. Strings and Colors are shared
	 * with the source, not duplicated.
	 */
	protected void copyAttributesTo( Annotation other ) {
		super.copyAttributesTo( other );

		TextAnnotation clone = ( TextAnnotation ) other;

		clone.fontFace = fontFace;
		clone.fontSize = fontSize;

		clone.textColor = textColor;

		clone.strikethrough = strikethrough;
		clone.underscored = underscored;

		clone.bold = bold;
		clone.italic = italic;

		clone.text = text;
		clone.editable = editable;

		clone.defaultText = defaultText;
		clone.maxCharacters = maxCharacters;
		clone.scaleText = scaleText;
	}

	/**
	 * Returns the font used by this annotation for creating the display of the
	 * text.
	 */
	public Font getFont() {
		// The style bits are 1 for bold and 2 for italic, matching Font.BOLD and Font.ITALIC. Bold
		// plus italic gives 3, which is BOLD|ITALIC.
		int style = 0;

		if (bold) style++;
		if (italic) style += 2;

		// The 16 is replaced at once, because the float argument selects deriveFont(float size).
		// For example, fontSize 12 gives a 12.0pt font. A null face yields the logical font
		// "Default".
		return new Font( fontFace, style, 16 ).deriveFont( fontSize );
	}

	/**
	 * Return the text color
	 */
	public Color getTextColor() {
		return textColor;
	}

	/**
	 * Sets the text color. If a <code>null</code>-argument is passed, no action
	 * is carried out.
	 */
	public void setTextColor( Color color ) {
		if (color == null) return;

		// textColor is never null: it starts as BLACK and null arguments are ignored.
		if (!textColor.equals( color )) {
			Color oldColor = textColor;
			textColor = color;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_TEXT_COLOR, oldColor, color );
		}
	}

	/**
	 * Returns whether or not the text displayed uses an italic font.
	 */
	public boolean isItalic() {
		return italic;
	}

	/**
	 * If true a font with italic style is used to display the text of this
	 * annotation.
	 */
	public void setItalic( boolean italic ) {
		if (this.italic != italic) {
			boolean oldItalic = this.italic;
			this.italic = italic;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_STYLE_ITALIC, oldItalic, italic );
		}
	}

	/**
	 * Returns whether or not the text displayed uses an bold font.
	 */
	public boolean isBold() {
		return bold;
	}

	/**
	 * If true a font with a bold style is used to display the text of this
	 * annotation.
	 */
	public void setBold( boolean bold ) {
		if (this.bold != bold) {
			boolean oldBold = this.bold;
			this.bold = bold;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_STYLE_BOLD, oldBold, bold );
		}
	}

	/**
	 * Returns whether or not the underscore effect is enabled. If it is enabled
	 * all text displayed for this annotation is underscored.
	 */
	public boolean isUnderscored() {
		return underscored;
	}

	/**
	 * Set the underscore effect to <code>true</code> or <code>false</code>.
	 */
	public void setUnderscored( boolean on ) {
		if (underscored != on) {
			boolean oldOn = underscored;
			underscored = on;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_EFFECT_UNDERSCORE, oldOn, on );
		}
	}

	/**
	 * Returns <code>true</code> if strike-through effect is enabled.
	 */
	public boolean isStrikethrough() {
		return strikethrough;
	}

	/**
	 * Set strike-through effect on or off.
	 */
	public void setStrikethrough( boolean on ) {
		if (strikethrough != on) {
			boolean oldOn = strikethrough;
			strikethrough = on;

			setModified();
			fireAnnotationChange( this, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_EFFECT_STRIKETHROUGH, oldOn, on );
		}
	}

	/**
	 * This parameter is used by some AnnotationViews for user editing the text
	 * in a text field. For this the user can enter only a specified number of
	 * characters. On default this property is -1 which indicates that the number
	 * of characters is not restricted.
	 */
	public void setMaxCharacters( int maxCharacters ) {
		// Fires no change event and does not mark the annotation modified. Any value of 0 or less
		// means unrestricted.
		this.maxCharacters = maxCharacters;
	}

	/**
	 * @see #setMaxCharacters(int)
	 */
	public int getMaxCharacters() {
		return maxCharacters;
	}

	/**
	 * Returns true if this annotation has its text scaled to fill its bounds.
	 */
	public boolean isScaleText() {
		return scaleText;
	}

	/**
	 * If set to true the text rendered with this annotation will be scaled to
	 * exactly fill the annotation's bounds
	 */
	public void setScaleText( boolean scaleText ) {
		// Like setEditable and setDefaultText, this neither fires an event nor marks the
		// annotation modified.
		this.scaleText = scaleText;
	}

	/**
	 * If an annotation is not editable no text field for editing that
	 * annotation's text should be shown.
	 * 
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set whether this annotation is editable.
	 * 
	 * @param editable
	 *            the editable to set
	 */
	public void setEditable( boolean editable ) {
		this.editable = editable;
	}

	/**
	 * Sets the default text.
	 */
	public void setDefaultText( String defaultText ) {
		this.defaultText = defaultText;
	}

	/**
	 * Returns the default text.
	 */
	public String getDefaultText() {
		return defaultText;
	}

}
