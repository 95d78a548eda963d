/*
 * Walks a page's render tree back to front and turns each glyph vector that has Unicode characters
 * and lies at least partly inside the render root into a list of positioned Glyph objects, which
 * it hands to a GlyphCollector with the transform in effect. The nested processor keeps a stack of
 * accumulated container transforms: entering a container pushes the combined transform and leaving
 * pops back to the parent's, so currentTransform follows the nesting depth. The render root's
 * bounds, recorded on entry, serve as the visibility test for every glyph vector. Traversal
 * failures are logged, not thrown.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector2;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeProcessorAdapter;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TextExtractor {

	private static final QualifiedLogger LOG = LoggerFactory
			.getQualifiedLogger(TextExtractor.class);
	
	private static class TextIndexProcessor extends DocTreeProcessorAdapter {
		
		/**
		 * The bottom entry is the identity pushed in the constructor; leave peeks after popping,
		 * so enter and leave calls must pair up to keep that entry in place.
		 */
		private final Stack<AffineTransform> transformStack;
		private final GlyphCollector collector;
		private AffineTransform currentTransform;
		/**
		 * Set by enter(RenderRoot), so a render root must be entered before process sees any glyph
		 * vector.
		 */
		private Rectangle2D renderRootBounds;
		
		TextIndexProcessor(GlyphCollector collector) {
			this.collector = collector;
			this.transformStack = new Stack<AffineTransform>();
			this.transformStack.add(new AffineTransform());
			this.currentTransform = transformStack.peek();
		}
		
		@Override
		public void process(ModelElement element) throws JadiceException {
			// The checks run in this order, so an element matching more than one type takes the
			// first branch that fits.
			if (element instanceof JadiceGlyphVector) {
				final JadiceGlyphVector glyphVec = (JadiceGlyphVector) element;
				if (null == glyphVec.getUnicodeChars())
					return;

				// The vector's visual bounds are mapped by the accumulated container transform and
				// compared with the render root bounds; a vector wholly outside is skipped.
				if (!AffineTransforms.createTransformedBounds2D(currentTransform,
						glyphVec.getVisualBounds()).intersects(renderRootBounds))
					return;	

				// Local frame is a translation to the vector's origin followed by its own
				// transform, e.g. pos (10,20) with an identity transform gives translate(10,20).
				AffineTransform transform = AffineTransform.getTranslateInstance(
						glyphVec.getPosX(), glyphVec.getPosY());
				transform.concatenate(glyphVec.getTransform());
				
				// Copied because concatenate mutates in place and currentTransform is shared with
				// the stack entry.
				final AffineTransform localToDevice = new AffineTransform(currentTransform);
				localToDevice.concatenate(transform);

				try {
					// The inverse maps the vector's geometry back into its local frame; a
					// non-invertible transform, such as a zero scale, logs a warning and drops
					// this vector.
					collector.consumeGlyphs(getGlyphs(glyphVec, transform.createInverse(),
						localToDevice), localToDevice);
				} catch (NoninvertibleTransformException ex) {
					LOG.warn(LogMessages.NONINVERTIBLE_TRANSFORM_EXCEPTION, ex);
				}
			} else if (element instanceof AbstractGlyphVector) {
				final AbstractGlyphVector glyphVec = (AbstractGlyphVector) element;
				if (null == glyphVec.getUnicodeChars())
					return;

				if (!AffineTransforms.createTransformedBounds2D(currentTransform,
						glyphVec.getVisualBounds()).intersects(renderRootBounds))
					return;
				
				collector.consumeGlyphs(getGlyphs(glyphVec), currentTransform);
			} else if (element instanceof JadiceGlyphVector2) {
				final JadiceGlyphVector2 glyphVec = (JadiceGlyphVector2) element;
				if (null == glyphVec.getUnicodeChars())
					return;

				if (!AffineTransforms.createTransformedBounds2D(currentTransform,
						glyphVec.getVisualBounds()).intersects(renderRootBounds))
					return;
				
				collector.consumeGlyphs(getGlyphs(glyphVec), currentTransform);
			}
		}
		
		/**
		 * A shared top edge, height and right edge come from the union of all glyph bounds in the
		 * local frame. Each width is the gap to the next glyph's position, and the last glyph
		 * reaches the union's right edge. Example: mapped positions 0, 6, 12, origin x 100, maxX
		 * 120 give widths 6, 6 and -12+(120-100)=8. Entries whose characters are null are dropped
		 * but still set their neighbour's width.
		 */
		private List<Glyph> getGlyphs(JadiceGlyphVector glyphVec, AffineTransform deviceToLocal,
				AffineTransform localToDevice) {
			final int numGlyphs = glyphVec.getNumGlyphs();

			List<Rectangle2D> glyphVisBounds = new ArrayList<Rectangle2D>(numGlyphs);
			Rectangle2D visBounds = new Rectangle2D.Double();
			for (int i = 0; i < numGlyphs; i++) {
				Rectangle2D gVB = deviceToLocal.createTransformedShape(
						glyphVec.getGlyphVisualBounds(i)).getBounds2D();
				glyphVisBounds.add(gVB);
				// The first bounds seed the union with setFrame, since adding to the empty
				// starting rectangle would stretch the union out to its origin point.
				if (visBounds.isEmpty())
					visBounds.setFrame(gVB);
				else
					visBounds.add(gVB);
			}

			float baseline = (float) visBounds.getY();
			float height = (float) visBounds.getHeight();
			float maxX = (float) visBounds.getMaxX();
			char[][] unicodeCharacters = glyphVec.getUnicodeChars();

			Point2D.Double glyphOrigin = new Point2D.Double(glyphVec.getPosX(), glyphVec
					.getPosY());
			// The origin gets the full mapping including translation, while glyph positions below
			// use deltaTransform, so they stay offsets from this origin.
			deviceToLocal.transform(glyphOrigin, glyphOrigin);
			double ox = glyphOrigin.getX();
			double oy = glyphOrigin.getY();

			List<Glyph> glyphs = new ArrayList<Glyph>(numGlyphs);
			for (int i = 0; i < numGlyphs; ++i) {
				final Point2D glyphPos = glyphVec.getGlyphPosition(i);
				deviceToLocal.deltaTransform(glyphPos, glyphPos);
				float px = (float) glyphPos.getX();
				float py = (float) glyphPos.getY();
				double x = px + ox;
				double w;
				if (i < numGlyphs - 1) {
					Point2D glyphPosNext = glyphVec.getGlyphPosition(i + 1);
					deviceToLocal.deltaTransform(glyphPosNext, glyphPosNext);
					w = -px + glyphPosNext.getX();
				} else
					w = -px + (maxX - ox);

				if (unicodeCharacters[i] != null)
					glyphs.add(new Glyph(unicodeCharacters[i], (float) x, baseline,
							(float) w, height, (float) (py + oy)));
			}

			return glyphs;
		}
		
		/**
		 * Same width scheme without any transform. Example: posX 50, glyph x offsets 0 and 5,
		 * visual maxX 62 give widths 5 and 62-50-5=7.
		 */
		private List<Glyph> getGlyphs(AbstractGlyphVector glyphVec) {
			final Rectangle2D visibleArea = glyphVec.getVisualBounds();

			float baseline = (float) visibleArea.getY();
			float height = (float) visibleArea.getHeight();
			float maxX = (float) visibleArea.getMaxX();

			char[][] unicodeCharacters = glyphVec.getUnicodeChars();

			float posX = glyphVec.getPosX();
			float posY = glyphVec.getPosY();

			final int numGlyphs = glyphVec.getNumGlyphs();
			List<Glyph> glyphs = new ArrayList<Glyph>(numGlyphs);
			for (int i = 0; i < numGlyphs; ++i) {
				final Point2D glyphPos = glyphVec.getGlyphPosition(i);
				float px = (float) glyphPos.getX();
				float py = (float) glyphPos.getY();
				float x = posX + px;
				final double w;
				if (i < numGlyphs - 1)
					w = glyphVec.getGlyphPosition(i + 1).getX();
				else
					w = maxX - posX;

				glyphs.add(new Glyph(unicodeCharacters[i], x, baseline, (float) (w - px),
						height, py + posY));
			}

			return glyphs;
		}
		
		/**
		 * Each glyph's position is the translation of its own transform. Its width is the gap to
		 * the next glyph's translation, and the last glyph uses the width of its own visual
		 * bounds. Example: translations 0 and 7, last bounds width 5 give widths 7 and 5.
		 */
		private List<Glyph> getGlyphs(JadiceGlyphVector2 glyphVec) {
			final Rectangle2D visibleArea = glyphVec.getVisualBounds();

			float baseline = (float) visibleArea.getY();
			float height = (float) visibleArea.getHeight();

			char[][] unicodeCharacters = glyphVec.getUnicodeChars();

			final int numGlyphs = glyphVec.getNumGlyphs();
			List<Glyph> glyphs = new ArrayList<Glyph>(numGlyphs);

			for (int i = 0; i < numGlyphs; ++i) {
				final AffineTransform glyphTransform = glyphVec.getGlyphTransform(i);

				float posX = (float) glyphTransform.getTranslateX();
				float posY = (float) glyphTransform.getTranslateY();

				final float w;
				if (i < numGlyphs - 1) {
					AffineTransform gt = glyphVec.getGlyphTransform(i + 1);
					double ax = gt.getTranslateX();

					w = (float) (ax - posX);
				} else {
					w = (float) (glyphVec.getGlyphVisualBounds(i).getBounds2D().getWidth());
				}

				glyphs.add(new Glyph(unicodeCharacters[i], posX, baseline, w, height, posY));
			}

			return glyphs;
		}
		
		@Override
		public boolean enter(RenderRoot renderRoot) throws JadiceException {
			renderRootBounds = renderRoot.getBounds();
			return true;
		}
		
		@Override
		public boolean enter(Container container) throws JadiceException {
			// A container without a transformation inherits the parent's. It still pushes an entry
			// so that leave's pop stays balanced.
			AffineTransform containerTransform = container.getTransformation();
			if (containerTransform != null) {
				// Copied before concatenating so the parent's stack entry stays unchanged.
				currentTransform = new AffineTransform(currentTransform);
				currentTransform.concatenate(containerTransform);
			}
			transformStack.push(currentTransform);
			return true;
		}

		@Override
		public void leave(Container container) throws JadiceException {
			transformStack.pop();
			// Restores the parent's accumulated transform.
			currentTransform = transformStack.peek();
		}
		
	}

	private static final Logger log = LoggerFactory.getLogger(TextExtractor.class);

	private static final boolean ENABLE_DEBUG = false;

	private final BackToFrontTraversal btf = new BackToFrontTraversal();
	
	/**
	 * A fresh processor per call resets the transform stack and clip. Any exception is logged, and
	 * the collector keeps whatever glyphs it already received.
	 */
	public void extractGylphs(Page page, GlyphCollector collector) {
		TextIndexProcessor tip = new TextIndexProcessor(collector);
		try {
			btf.traverse(page, tip, new DefaultRenderControls());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("uable to generate page text index", e);
			}
		}
	}

	public void extractGylphs(PageSegment segment, GlyphCollector collector) {
		TextIndexProcessor tip = new TextIndexProcessor(collector);
		try {
			// Segments that are not a RenderRoot produce no glyphs.
			if (segment instanceof RenderRoot) {
				btf.traverse((RenderRoot) segment, tip);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("uable to generate page text index", e);
			}
		}
	}
	
}
