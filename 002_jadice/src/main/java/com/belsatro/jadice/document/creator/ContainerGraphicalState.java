/*
 * Implements GraphicalState on top of a render-model Container: drawing calls append AWTShape or
 * glyph-vector elements to the container, and colors and transform are read back from that
 * container's paints and transformation. A root state wraps an existing container; child states,
 * created through InternalGraphicalStateFactory, make a nested container and add it to the
 * parent's, so the state tree mirrors the container tree. Font family and size are kept in fields
 * on each state and resolved through the parent chain by the inherited getters, with the AWT Font
 * cached on the nearest state that defines them.
 */
package com.belsatro.jadice.document.creator;

import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Paint;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;

class ContainerGraphicalState extends AbstractHierarchicalGraphicalStateSupport implements GraphicalState {

	private static final FontRenderContext DEFAULT_FONT_RENDER_CTX = new FontRenderContext(
			new AffineTransform(), true, false);

	protected final ContainerGraphicalState parent;
	protected final Container container;

	/**
	 * The child's container is added to the parent's container here, at creation time, before
	 * anything is drawn into it.
	 */
	public ContainerGraphicalState(ContainerGraphicalState parent) {
		super();
		this.parent = parent;
		this.container = new Container(parent.getContainer());

		parent.getContainer().add(this.container);
	}

	/**
	 * Root state: with no parent, every inherited lookup ends here; AbstractContentsPageSegment
	 * sets the default font and paints on such a state.
	 */
	public ContainerGraphicalState(Container container) {
		super();
		this.container = container;
		this.parent = null;
	}

	public void fillShape(Shape shape) {
		if (shape == null)
			throw new IllegalArgumentException("shape must not be null");

		container.add(new AWTShape(shape, com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH));
	}

	public GraphicalStateFactory createSubGraphicalStateFactory() {
		return new InternalGraphicalStateFactory(this);
	}

	@Override
	protected Color getLocalNonStrokingColor() {
		// Only a plain Color counts as a local color; any other Paint makes this level report
		// unset, so the RGB getter falls back to the parent.
		final Paint paint = container.getNonStrokingPaint();

		if (paint instanceof Color) return (Color) paint;
		else return null;
	}

	@Override
	public GraphicalState getParent() {
		return this.parent;
	}

	@Override
	public AffineTransform getLocalTransform() {
		return container.getTransformation();
	}

	public Container getContainer() {
		return this.container;
	}

	public void strokeAndFillShape(Shape shape) {
		if (shape == null)
			throw new IllegalArgumentException("shape must not be null");

		container.add(new AWTShape(shape, com.belsatro.jadice.document.internal.model.Shape.RenderMode.DRAW_AND_FILL_PATH));
	}

	public void strokeShape(Shape shape) {
		if (shape == null)
			throw new IllegalArgumentException("shape must not be null");

		container.add(new AWTShape(shape, com.belsatro.jadice.document.internal.model.Shape.RenderMode.DRAW_PATH));
	}

	@Override
	protected Color getLocalStrokingColor() {
		final Paint paint = container.getStrokingPaint();

		if (paint instanceof Color) return (Color) paint;
		else return null;
	}

	private String fontFamilyName;

	public void setFontFamilyName(final String fontFamilyName) {
		this.fontFamilyName = fontFamilyName;
	}

	@Override
	protected String getLocalFontFamilyName() {
		return fontFamilyName;
	}

	protected Font awtFontInstance;
	private float fontSize = -1;

	/**
	 * @return the currently used awt font instance.
	 */
	protected Font getAWTFontInstance() {
		// Walks up to the nearest state with its own family or a positive size; that state owns
		// the cached Font, so a child that sets no font reuses the ancestor's instance. Family and
		// size themselves are resolved from this state, not from the one found.
		ContainerGraphicalState gfxState = this;

		// walk up to the nearest state that defines a font family or size
		while (gfxState != null && (gfxState.fontFamilyName == null && gfxState.fontSize <= 0) &&
				(gfxState = gfxState.parent) != null);

		if (gfxState == null)
			throw new IllegalStateException("no font has been set");

		// The size resolved over the whole chain must be positive, since non-positive means unset.
		if (getFontSize() <= 0)
			throw new IllegalArgumentException("no font size has been set");

		if (gfxState.awtFontInstance == null) {
			final float fontSize = getFontSize();
			// The Font constructor takes an int size, so 12.5 first becomes 12; the check below
			// then derives the exact 12.5f, while whole sizes keep the int-built font.
			gfxState.awtFontInstance = new Font(getFontFamilyName(), Font.PLAIN, (int) fontSize);

			if (fontSize != Math.floor(fontSize))
				gfxState.awtFontInstance = gfxState.awtFontInstance.deriveFont(fontSize);
		}

		return gfxState.awtFontInstance;
	}

	/**
	 * The glyph layout uses an identity transform with antialiasing on and fractional metrics off;
	 * the glyph vector is placed at (x,y) with the resolved font size.
	 */
	public void fillText(float x, float y, String text) {
		final GlyphVector glyphVector = getAWTFontInstance().createGlyphVector(
				DEFAULT_FONT_RENDER_CTX, text);

		final AWTGlyphVector awtGlyphVector = new AWTGlyphVector(x, y, getFontSize(), glyphVector,
				text.toCharArray(), null);

		awtGlyphVector.setRenderingMode(AbstractGlyphVector.RenderingMode.FILL_TEXT);

		container.add(awtGlyphVector);
	}

	/**
	 * No range check here, unlike the factory; a non-positive value makes this level inherit the
	 * parent's size.
	 */
	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	@Override
	protected float getLocalFontSize() {
		return this.fontSize;
	}
}
