package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.AbstractTextContent;
import com.belsatro.jadice.document.internal.text.Glyph;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A cluster contains a set of horizontally neighbored glyphs. These glyphs
 * share the same base line. A cluster can be associated with another cluster if
 * the has glyph has the same baseline and either overlap horizontally or is
 * near.
 * 
 */
public class Cluster implements IntervalTree.Interval<Float> {

	/**
	 * Contains the bounds of all glyphs contained in this cluster
	 */
	private final Rectangle2D.Float bounds = new Rectangle2D.Float();

	/**
	 * Bounds enlarged on every side by a factor of the glyph height, used to
	 * find neighbouring clusters
	 */
	private final Rectangle2D.Float xBounds = new Rectangle2D.Float();

	private final List<Glyph> glyphs = new ArrayList<Glyph>();

	/**
	 * xBounds grows the glyph box by height × factor on every side. Example: a 20×10 box at (0,0)
	 * with factor 0.5 gets xBounds (-5,-5,30,20).
	 */
	public Cluster(Glyph aGlyph, float topHeightFactor) {		
		glyphs.add(aGlyph);
		bounds.setFrame(aGlyph.getBounds());
		
		final float topHeight = bounds.height * topHeightFactor;		
		xBounds.setFrame(bounds.x - topHeight, 
				bounds.y - topHeight, 
				bounds.width + 2*topHeight, 
				bounds.height + 2*topHeight);
	}

	/**
	 * Merges the given cluster with this one
	 * @param otherCluster the other cluster which is to be merged with this one
	 */
	public void merge(Cluster otherCluster) {
		// Both rectangles become unions, so each side keeps the margin of whichever cluster
		// reached furthest. The other cluster is left unchanged and shares the same Glyph objects.
		glyphs.addAll(otherCluster.getGlyphs());
		bounds.add(otherCluster.getBounds());
		xBounds.add(otherCluster.getXBounds());		
	}

	/**
	 * Checks whether this cluster intersects with another one. The clusters intersect
	 * if they have at least one point in common
	 * 
	 * @param aOtherCluster the other cluster to check against
	 * @return true if the clusters intersect
	 */
	public boolean intersects(Cluster aOtherCluster) {
		return this.bounds.intersects(aOtherCluster.getBounds());
	}

	/**
	 * Checks whether this cluster' xBounds intersects with another one. The
	 * clusters intersect if they have at least one point in common
	 * 
	 * @param aOtherCluster
	 *            the other cluster to check against
	 * @return true if the clusters intersect
	 */
	public boolean xIntersects(Cluster aOtherCluster) {
		return this.xBounds.intersects(aOtherCluster.getXBounds());
	}

	
	/**
	 * Returns the list of glyphs assigned to this cluster
	 * 
	 * @return the glyphs assigned 
	 */
	public List<Glyph> getGlyphs() {
		// Returns the live list. Adding to it does not update bounds or xBounds.
		return glyphs;
	}
	
	/**
	 * Indicates whether the given content is part of this cluster.
	 * 
	 * @param aContent
	 *            the content to check
	 * @return true if the given content is part of this cluster
	 */
	public boolean contains(AbstractTextContent<Glyph> aContent) {
		// Lookup uses equals, so only Glyph elements in the list can match.
		return glyphs.contains(aContent);
	}

	/**
	 * Returns the outer bounds of this cluster
	 * 
	 * @return the bounds
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}
	
	/**
	 * Gets the enlarged bounds.
	 * 
	 * @return the enlarged bounds.
	 */
	public Rectangle2D getXBounds() {
		return xBounds;
	}

	public float getLeftEdge() {
		return bounds.x;
	}
	
	public float getCenter() {
		return bounds.x + bounds.width / 2;
	}
	
	public float getRightEdge() {
		return bounds.x + bounds.width;
	}
	
	public float getXBottom() {
		return xBounds.y;
	}
	
	public float getXTop() {
		return xBounds.y + xBounds.height;
	}

	public float getXHeight() {
		return xBounds.height;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		for (Glyph g : glyphs)
			sb.append(g.getCharacters());

		return sb.toString();
	}

	/**
	 * The interval is the vertical extent of the enlarged bounds. An IntervalTree query by y
	 * therefore also finds clusters within the margin.
	 */
	@Override
	public Float getMin() {
		return Float.valueOf(xBounds.y);
	}

	@Override
	public Float getMax() {
		return Float.valueOf(xBounds.y + xBounds.height);
	}

}
