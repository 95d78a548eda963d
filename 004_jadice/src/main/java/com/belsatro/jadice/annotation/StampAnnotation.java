package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.internal.TextAnnotationTools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This annotation represents a stamp. It consists of a rectangle inside which a text may be drawn.
 * All text functionality is inherited from {@link TextAnnotation}.
 * 
 * <p>The fillColor property defines the interior color of the rectangle. This will be used only if 
 * the {@link ShapeBasedAnnotation#filled} property is set to true.</p>
 * 
 * @see TextAnnotation
 */
public class StampAnnotation extends TextAnnotation {
	/** The angle of the rotation in degrees. */
	private int rotation;
	
	/** The gap between the text and the frame. */
	private int gap;
	
	/** Which points shall be used to define location/orientation of the stamp. */
	private boolean useCenterAsOrigin = false;
	
	/** Is the user/caller/viewer allowed to rotate the annotation? */
	private boolean allowRotation = true;
	
	/** allows multiple textlines. */
	private boolean allowMultipleTextlines;
	
	/** Shall the line width effect sizing? */
	private boolean ignoreLineWidth = false;
	
	public boolean isUseCenterAsOrigin() {
		return useCenterAsOrigin;
	}

	/**
	 * Controls, which location/orientation translation points shall be used (default need not
	 * be the center).
	 * @param useCenterAsOrigin
	 *            <code>true</code> to use the center as origin
	 */
	public void setUseCenterAsOrigin(boolean useCenterAsOrigin) {
		this.useCenterAsOrigin = useCenterAsOrigin;
	}

	/**
	 * Helper method to determine the translation vector of the rectangle used to
	 * represent the {@link StampAnnotation}.
	 * 
	 * <p>The returned vector is the location of the unrotated upper left corner
	 * of the shape in relation to the upper left corner of the rotated bounding
	 * box.</p> 
	 * 
	 * @return The translation vector of the shape in user space.
	 */
	private Point2D getTranslation() {
		// bounds is the box around the rotated shape. For example, a shape at (100, 100) sized
		// 40x20 and rotated 90 degrees has bounds (110, 90, 20, 40), which gives a translation of
		// (-10, 10).
		Rectangle2D bounds = getBounds();
		Rectangle2D shape = (Rectangle2D) this.shape;

		return new Point2D.Double(shape.getX() - bounds.getX(), shape.getY()
				- bounds.getY());
	}

	/**
	 * Returns the rotation in degrees (i.e. 90 degree, and so on).
	 * 
	 * @return the rotation
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Returns the gap between the text and the frame of the StampAnnotation.
	 * 
	 * @return the gap
	 */
	public int getGap() {
		return gap;
	}

	/**
	 * Sets the gap between the text and the frame.
	 * 
	 * <p>If the current gap is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_GAP}
	 * is fired.</p>
	 * 
	 * @param gap
	 *            the gap to set
	 */
	public void setGap(int gap) {
		if (this.gap != gap) {
			// Snapshot before the gap changes; the rectangle size depends on the gap, so
			// updateSize must follow the assignment.
			StampAnnotation oldState = this.clone();
			
			int oldGap = this.gap;
			this.gap = gap;
			setModified();

			updateSize();
			
			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_GAP,
					new Integer(oldGap), new Integer(gap));
		}
	}

	/**
	 * Sets the StampAnnotations rotation in degrees.
	 * 
	 * <p>If the current rotation is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_ROTATION}
	 * is fired.</p>
	 * 
	 * @param rotation
	 *            the rotation to set in degree
	 */
	public void setRotation(int rotation) {
		if (this.rotation != rotation) {
			StampAnnotation oldState = this.clone();

			int oldRot = this.rotation;
			// The rotated bounding box must be read while the old rotation is still in effect,
			// because it is the reference for repositioning below.
			Rectangle oldBox = getBounds().getBounds();

			this.rotation = rotation;
			setModified();

			// The event fires before the rectangle is recomputed and moved, so at this point
			// listeners see the new rotation at the old location.
			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_ROTATION,
					new Integer(oldRot), new Integer(rotation));

			// In center mode, the center of the rotated bounding box stays fixed. Otherwise, the
			// box's upper-left corner stays where it was: if the old box x is 110 and the new one
			// is 100, the shape moves by +10.
			if (useCenterAsOrigin) {
				updateRectangle();

				Rectangle newBox = getBounds().getBounds();

				translate(oldBox.getCenterX() - newBox.getCenterX(), oldBox
						.getCenterY()
						- newBox.getCenterY());
			} else {
				updateRectangle();

				Rectangle newBox = getBounds().getBounds();
				Rectangle2D curLoc = shape.getBounds();

				// super.setLocation moves the unrotated shape's corner directly. This class's
				// override would recompute the rectangle and add the rotation translation again.
				super.setLocation(curLoc.getX()
						+ (oldBox.x - newBox.x), curLoc.getY()
						+ (oldBox.y - newBox.y));
			}
		}
	}

	/**
	 * Creates a new <code>StampAnnotation</code>.
	 */
	public StampAnnotation() {
		text = defaultText;
	}

	/**
	 * Sets the text of the stamp to the given value. An empty result is
	 * replaced by the default text.
	 * 
	 * <p>If the current text is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_TEXT}
	 * is fired.</p>
	 * 
	 * @param text
	 *            the text to set
	 */
	@Override
	public void setText(String text) {
		String newText = verifyTextInput(text);
		// this.text is never null here, because the constructor and the fallback below both use
		// defaultText.
		if (!this.text.equals(newText)) {
			StampAnnotation oldState = this.clone();

			String oldText = this.text;
			// A null or empty result falls back to defaultText, so the stamp never shows an empty
			// text.
			if (newText == null || newText.length() == 0) {
				this.text = defaultText;
			} else {
				this.text = newText;
			}
			setModified();

			updateSize();

			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_TEXT, oldText,
					this.text);
		}
	}

	/**
	 * Verifies the given text input and returns the text. If multiple textlines
	 * are not enabled, all line break characters are removed; if nothing but
	 * line breaks remains, the default text is returned.
	 * 
	 * @param tempText
	 *            the text to process
	 * 
	 * @return the verified text.
	 */
	private String verifyTextInput(String tempText) {
		String newText = tempText;

		if (!isAllowMultipleTextlines()) {
			// Line breaks act only as delimiters and are dropped: "AB\r\nCD" becomes "ABCD". An
			// empty string, or one made only of breaks, has no tokens and becomes defaultText.
			StringTokenizer st = new StringTokenizer(newText == null ? "" : newText, "\r\n", false);
			String token;
			if (st.hasMoreTokens()) {
				newText = "";
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					newText = newText + token;
				}
			} else {
				newText = defaultText;
			}
		}
		return newText;
	}

	/**
	 * Returns the linecount of the given text.
	 * 
	 * @param text
	 *            the text to examine
	 * 
	 * @return the number of lines.
	 */
	public int getLineCount(String text) {
		int linecount;

		// Normalize all line breaks to LF and count the lines
		linecount = 1;
		// CRLF must be replaced first so that it counts as one break, not two. For example,
		// "a\r\nb\rc" gives 3 lines, and an empty string gives 1.
		text = text.replace("\r\n", "\n").replace("\n\r", "\n").replace("\r",
				"\n");
		while (text.indexOf("\n") != -1) {
			text = text.substring(text.indexOf("\n") + 1);
			linecount++;
		}

		return linecount;
	}

	/**
	 * Sets the font size of the StampAnnotation. This will resize the
	 * annotation shape rectangle to wrap the text correct.
	 * 
	 * <p>If the current font size is changed an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_FONT_SIZE}
	 * is fired.</p>
	 * 
	 * @param fontSize
	 *            The fontSize to set.
	 */
	@Override
	public void setFontSize(float fontSize) {
		if (this.fontSize != fontSize) {
			StampAnnotation oldState = this.clone();
			
			float oldSize = this.fontSize;
			this.fontSize = fontSize;
			setModified();

			updateSize();

			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_SIZE,
					new Float(oldSize), new Float(this.fontSize));
		}
	}

	/**
	 * Updates the size and the position of the "shape" rectangle.
	 */
	private void updateSize() {
		// Both branches recompute the size, then move the shape. Center mode keeps the rotated
		// box's center fixed; otherwise its upper-left corner stays put.
		if (useCenterAsOrigin) {
			Rectangle oldRect = getBounds().getBounds();

			updateRectangle();

			Rectangle newRect = getBounds().getBounds();
			translate(oldRect.getCenterX() - newRect.getCenterX(), oldRect
					.getCenterY()
					- newRect.getCenterY());
		} else {
			Rectangle oldRect = getBounds().getBounds();

			updateRectangle();

			Rectangle newRect = getBounds().getBounds();
			Rectangle2D curLoc = shape.getBounds();

			super.setLocation(curLoc.getX()
					+ (oldRect.x - newRect.x), curLoc.getY()
					+ (oldRect.y - newRect.y));
		}
	}

	/**
	 * Helper method called whenever changes to the shape itself are issued. 
	 * 
	 * <p>This method is called anywhere the width or height of the shape is 
	 * recalculated. Thus anytime the coordinates of the upper-left corner
	 * may change.</p>  
	 */
	private void updateRectangle() {
		// Without a shape there is nothing to resize.
		if (shape == null) {
			return;
		}

		Font font = getFont();

		// The 1x1 image is only used to obtain a Graphics that can supply font metrics.
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY)
				.getGraphics().getFontMetrics(font);
		
		// This is the line height in pixels from the metrics, not the point size of the font.
		int fontSize = metrics.getHeight();

		String convertedText = TextAnnotationTools
				.charConversionToSymbolFont(text, font);

		float rectHeight = fontSize * getLineCount(convertedText);
		
		float rectWidth = 0;
		List<String> lines = TextAnnotationTools.getTextLines(convertedText);
		// The width is the logical advance of the widest line, measured with an identity
		// transform, antialiasing and fractional metrics.
		FontRenderContext frc = new FontRenderContext(null, true, true);

		for (int i = 0; i < lines.size(); i++) {
			GlyphVector gv = font.createGlyphVector(frc, lines.get(
					i).toCharArray());
			Rectangle2D logBounds = gv.getLogicalBounds();

			rectWidth = Math.max(rectWidth, (float) logBounds.getWidth());
		}
		
		/*
		 * Get the line width maybe we have to add some offset 
		 */
		float lineWidthOffset = 0;
		// Half the line width is added on every side, but only when the outline is painted and the
		// line width is not ignored.
		if (!isIgnoreLineWidth() && isLinePainted()) {
			lineWidthOffset = getLineWidth() / 2;
		}
		
		
		Rectangle2D rect = (Rectangle2D) shape;
		// Example: a text width of 50, gap 2 and line width 2 (offset 1) give a width of 5000 + 2
		// * 3 * 72 = 5432, and x moves by -72.
		rect.setRect(rect.getX() - lineWidthOffset * 72,
				rect.getY() - lineWidthOffset * 72, rectWidth * 100 + 2.0F * (gap + lineWidthOffset) * 72, rectHeight * 100
						+ 2.0F * (gap + lineWidthOffset) * 72);
	}

	/**
	 * Returns a path iterator over the shape, rotated by {@link #getRotation()}
	 * degrees about the center of the shape.
	 */
	public PathIterator getPathIterator() {
		Rectangle2D rec = (Rectangle2D) shape;

		AffineTransform at = new AffineTransform();
		// The angle is negated, so a positive rotation turns the stamp counter-clockwise on a
		// y-down device. For example, 90 becomes -PI/2 about the rectangle's center.
		at.setToRotation((Math.PI * -getRotation()) / 180, rec.getX()
				+ rec.getWidth() / 2, rec.getY() + rec.getHeight() / 2);

		return shape.getPathIterator(at);
	}

	/** {@inheritDoc} */
	@Override
	public Rectangle2D getBounds() {
		PathIterator pti = getPathIterator();
		Point min = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Point max = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

		// Only the first four segments are read. For a rectangle these are the four corners, so
		// two coordinates per segment are enough.
		for (int i = 0; i < 4; i++) {
			double[] coords = new double[2];
			pti.currentSegment(coords);

			// The casts truncate toward zero, so the returned bounds always have integer
			// coordinates.
			int x = (int) coords[0];
			int y = (int) coords[1];

			min.x = Math.min(x, min.x);
			min.y = Math.min(y, min.y);
			max.x = Math.max(x, max.x);
			max.y = Math.max(y, max.y);

			pti.next();
		}

		return new Rectangle(min.x, min.y, max.x - min.x, max.y - min.y);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>It is not possible to set the size for this annotation. This call will
	 * be ignored. Size of the annotation depends on the text.</p>
	 */
	@Override
	public void setSize(double width, double height) {
		// do nothing.
	}

	/**
	 * Translates the annotation along the X and Y axis.
	 * 
	 * <p>If after the translation the annotations bounds have changed, an 
	 * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_LOCATION}
	 * is fired.</p>
	 * 
	 * @param newX
	 * 	 The relative translation in X direction
	 * @param newY
	 *   The relative translation in Y direction
	 */
	@Override
	public void translate(double newX, double newY) {
		// A zero offset does nothing and fires no event.
		if (newX != 0 || newY != 0) {
			StampAnnotation oldState = this.clone();

			Rectangle2D curRec = shape.getBounds2D();
			shape.setFrame(curRec.getX() + newX, curRec
					.getY()
					+ newY, shape.getWidth(),
					shape.getHeight());
			setModified();
			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_LOCATION,
					curRec.getBounds().getLocation(), shape.getBounds().getLocation());
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>This function fires an {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_LOCATION}.</p>
	 */
	@Override
	public void setLocation(double x, double y) {
		// The rectangle is recomputed first, so the size used below matches the current text and
		// font.
		updateRectangle();
		
		// In center mode, (x, y) becomes the center of the shape. Otherwise it is the upper-left
		// corner of the rotated bounding box.
		if (useCenterAsOrigin) {
			Rectangle transformed = shape.getBounds();
			super.setLocation(x - transformed.getWidth() / 2, y
					- transformed.getHeight() / 2);
		} else {
			Point2D p = getTranslation();
			super.setLocation(x + p.getX(), y + p.getY());
		}
	}

	/** {@inheritDoc} */
	@Override
	public StampAnnotation clone() {
		StampAnnotation ap = new StampAnnotation();
		copyAttributesTo(ap);
		// The clone keeps the original modification time rather than looking newer.
		ap.setModifyTimestamp(getLastModifiedAt());

		return ap;
	}

	/**
	 * Sets whether the text may consist of multiple lines.
	 * 
	 * @param allow
	 *            <code>true</code> to allow multiple text lines
	 */
	public void setAllowMultipleTextlines(boolean allow) {
		this.allowMultipleTextlines = allow;
	}

	/**
	 * Returns whether the text may consist of multiple lines.
	 * 
	 * @return <code>true</code> if multiple text lines are allowed
	 */
	public boolean isAllowMultipleTextlines() {
		return this.allowMultipleTextlines;
	}

	/** {@inheritDoc} */
	@Override
	protected void copyAttributesTo(Annotation ann) {
		super.copyAttributesTo(ann);

		StampAnnotation sa = (StampAnnotation) ann;
		sa.allowMultipleTextlines = this.allowMultipleTextlines;
		sa.gap = this.gap;
		sa.rotation = this.rotation;
		sa.useCenterAsOrigin = this.useCenterAsOrigin;
		sa.allowRotation = this.allowRotation;
		sa.ignoreLineWidth = this.ignoreLineWidth;
	}
	
	@Override
	public RectangularShape getShape() {
		return super.getShape();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>This function fires an {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_FONT_FACE}
	 * if the current font face is changed.</p>
	 */
	@Override
	public void setFontFace(String fontFace) {
		if (fontFace == null) {
			return;
		}

		// A null fontFace is ignored. If no face was set before, the event reports the old value
		// as "".
		if (this.fontFace == null || !this.fontFace.equals(fontFace)) {
			StampAnnotation oldState = this.clone();

			String oldFont = this.fontFace == null ? "" : this.fontFace;
			this.fontFace = fontFace;
			setModified();

			updateSize();

			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_FACE,
					oldFont, this.fontFace);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>This function fires an {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_FONT_STYLE_ITALIC}.</p>
	 */
	@Override
	public void setItalic(boolean newItalic) {
		if (italic != newItalic) {
			StampAnnotation oldState = this.clone();

			boolean oldItalic = italic;
			this.italic = newItalic;
			setModified();

			updateSize();

			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_STYLE_ITALIC,
					oldItalic, newItalic);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>This function fires an {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_FONT_STYLE_BOLD}.</p>
	 */
	@Override
	public void setBold(boolean newBold) {
		if (bold != newBold) {
			StampAnnotation oldState = this.clone();

			boolean oldBold = bold;
			this.bold = newBold;
			setModified();

			updateSize();

			fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_FONT_STYLE_BOLD,
					oldBold, newBold);
		}
	}

	public boolean isAllowRotation() {
		return allowRotation;
	}

	public void setAllowRotation(boolean allowRotation) {
		this.allowRotation = allowRotation;
	}

	@Override
	public void setLineWidth(float lineWidth) {
		// The check runs before super so the size is only recomputed on a real change; super fires
		// its event before the resize.
		if (this.lineWidth != lineWidth) {
			super.setLineWidth(lineWidth);
			updateSize();
		}
	}
	
	public boolean isIgnoreLineWidth() {
		return ignoreLineWidth;
	}

	public void setIgnoreLineWidth(boolean ignoreLineWidth) {
		// This has no effect on the size until the next call recomputes the rectangle.
		this.ignoreLineWidth = ignoreLineWidth;
	}

}
