package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.util.base.Objects;
import com.belsatro.util.swing.Rectangles;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A root-to-leaf list of text elements, e.g. page, block, line, word, glyph.
 */
public class ElementPath implements Comparable<ElementPath> {

	private final List<TextContent<?>> elements;

	/**
	 * Constructor for ElementPath
	 */
	public ElementPath() {
		this.elements = new ArrayList<TextContent<?>>(5);
	}

	/**
	 * Constructs a new {@link ElementPath} object
	 * 
	 * @param elements
	 *            A list of elements which build a path through the {@link PageTextContent} tree.
	 */
	public ElementPath(TextContent<?>... elements) {
		this.elements = new ArrayList<TextContent<?>>(5);
		for (TextContent<?> e : elements) {
			append(e);
		}
	}

	/**
	 * Constructs a copy of the given path.
	 * 
	 * @param path
	 *            the path to copy
	 */
	public ElementPath(ElementPath path) {
		this.elements = new ArrayList<TextContent<?>>(5);
		// Only the list is new; the elements themselves are shared with the source path.
		for (TextContent<?> e : path.elements) {
			append(e);
		}
	}

	public void append(TextContent<?> element) {
		getElements().add(element);
	}

	/**
	 * Removes the last element of this path.
	 */
	public void pop() {
		// Throws rather than ignoring the call, so an unbalanced pop shows up immediately.
		if (elements.isEmpty())
			throw new NoSuchElementException("Path is empty");

		elements.remove(elements.size() - 1);
	}

	/**
	 * @return the bounds of the first element, or an empty rectangle if this path is empty
	 */
	public Rectangle2D getBounds() {
		if (getElements().isEmpty()) {
			return new Rectangle();
		}
		return getElements().get(0).getBounds();
	}

	public PageTextContent getPage() {
		for (TextContent<?> e : elements) {
			if (e instanceof PageTextContent) {
				return (PageTextContent) e;
			}
		}
		return null;
	}

	/**
	 * @return the block
	 */
	public Block getBlock() {
		for (TextContent<?> e : elements) {
			if (e instanceof Block) {
				return (Block) e;
			}
		}
		return null;
	}

	/**
	 * @return the line
	 */
	public Line getLine() {
		for (TextContent<?> e : elements) {
			if (e instanceof Line) {
				return (Line) e;
			}
		}
		return null;
	}

	/**
	 * @return the word
	 */
	public Word getWord() {
		for (TextContent<?> e : elements) {
			if (e instanceof Word) {
				return (Word) e;
			}
		}
		return null;
	}

	/**
	 * @return the glyph
	 */
	public Glyph getGlyph() {
		for (TextContent<?> e : elements) {
			if (e instanceof Glyph) {
				return (Glyph) e;
			}
		}
		return null;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Consistent with equals: both depend only on the element list.
		return getClass().hashCode() ^ getElements().hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ElementPath other = (ElementPath) obj;
		return Objects.equals(getElements(), other.getElements());
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (TextContent<?> tc : elements) {
			// Each level is indented two spaces deeper than its parent; the trailing newline is
			// removed below.
			for (int j = 0; j < i; j++)
				b.append("  ");
			b.append(tc).append('\n');
			i++;
		}
		if (b.length() > 0)
			b.deleteCharAt(b.length() - 1);

		return b.toString();
	}

	/**
	 * @return the elements
	 */
	List<TextContent<?>> getElements() {
		return elements;
	}

	/**
	 * @return true, if this {@link ElementPath} contains a {@link Glyph}, i.e. it is not truncated. If it is a
	 *         {@link Word}, {@link Line}, or {@link Block} this path should be truncated to the word, line, or block.
	 */
	public boolean isFullyQualified() {
		return getGlyph() != null;
	}

	@Override
	public int compareTo(ElementPath o) {
		if (elements.size() == 0 && o.elements.size() == 0)
			return 0;
		if (elements.size() == 0)
			return -1;
		if (o.elements.size() == 0)
			return 1;

		// The first elements are not compared, so both paths are assumed to share a root. Each
		// depth compares the child's index within its parent.
		for (int i = 1; i < elements.size() && i < o.elements.size(); i++) {
			TextContent<?> c = elements.get(i - 1), oc = o.elements.get(i - 1);
			int i1 = c.getChildren().indexOf(elements.get(i)),
			i2 = oc.getChildren().indexOf(o.elements.get(i));

			if (i1 != i2) {
				return i1 - i2;
			}
		}

		// When one path is a prefix of the other, the shorter one sorts first.
		if (elements.size() < o.elements.size())
			return -1;
		if (elements.size() > o.elements.size())
			return 1;

		return 0;
	}

	/**
	 * @param granularity
	 *            set the {@link ElementPath} to the start of the path's {@link Granularity}
	 */
	public void setToStart(Granularity granularity) {
		setTo(granularity, true);
	}

	/**
	 * @param granularity
	 *            set the {@link ElementPath} to the end of the path's {@link Granularity}
	 */
	public void setToEnd(Granularity granularity) {
		setTo(granularity, false);
	}

	// Falls back to the next coarser granularity if the path has no element at the requested one
	private void setTo(Granularity granularity, boolean start) {
		TextContent<?> c;
		switch (granularity) {
		// Deliberate fall-through: WORD falls back to LINE, and LINE falls back to BLOCK. BLOCK
		// does not fall back to PAGE.
		case WORD:
			c = getWord();
			if (null != c) {
				break;
			}
		case LINE:
			c = getLine();
			if (null != c) {
				break;
			}
		case BLOCK:
			c = getBlock();
			break;
		case PAGE:
			c = getPage();
			break;
		case GLYPH:
			// A glyph is already the finest level, so the path is left unchanged.
			return;
		default:
			throw new IllegalArgumentException("Unknown granularity " + granularity);
		}
		// If no element is found at the requested or coarser level, the path is unchanged.
		if (null != c) {
			setTo(c, start);
		}
	}

	private void setTo(TextContent<?> c, boolean start) {
		// Drops c and everything below it, then appends c's own start or end path in their place.
		elements.subList(elements.indexOf(c), elements.size()).clear();
		ElementPath path = start ? c.getStartPath() : c.getEndPath();
		for (TextContent<?> ce : path.elements) {
			append(ce);
		}
	}

	public TextContent<?> getElement(Granularity granularity) {
		TextContent<?> c;
		switch (granularity) {
		case BLOCK:
			c = getBlock();
			break;
		case LINE:
			c = getLine();
			break;
		case WORD:
			c = getWord();
			break;
		case GLYPH:
			c = getGlyph();
			break;
		// PAGE is rejected here, so advance, backtrack and truncateTo throw for it.
		default:
			throw new IllegalArgumentException("Unknown granularity " + granularity);
		}
		return c;
	}

	/**
	 * Removes all elements below the element at the given granularity.
	 * 
	 * @param granularity
	 */
	public void truncateTo(Granularity granularity) {
		TextContent<?> c = getElement(granularity);

		if (null == c) {
			return;
		}

		int start = elements.indexOf(c);

		if (start < 0) {
			return;
		}

		// Removes every element below c; c itself stays last.
		for (int i = start + 1; elements.size() > i;) {
			elements.remove(i);
		}
	}

	/**
	 * Moves this path to the start of the element following the element at the specified granularity.
	 * 
	 * @param granularity
	 */
	public void advance(Granularity granularity) {
		if (elements.isEmpty())
			return;

		TextContent<?> currentElement = getElement(granularity), aim = currentElement;

		int idx = elements.indexOf(currentElement);
		roll(aim, idx, true);
	}

	/**
	 * Moves this path to the end of the element preceding the element at the specified granularity.
	 * 
	 * @param granularity
	 */
	public void backtrack(Granularity granularity) {
		if (elements.isEmpty())
			return;

		TextContent<?> currentElement = getElement(granularity), aim = currentElement;

		int idx = elements.indexOf(currentElement);
		roll(aim, idx, false);
	}

	private void roll(TextContent<?> aim, int idx, boolean forward) {
		// The root, or an element not in the path (index -1), cannot move; the path stays as it
		// is.
		if (idx < 1)
			return;

		TextContent<?> parent = elements.get(idx - 1);
		List<? extends TextContent<?>> children = parent.getChildren();
		int i = children.indexOf(aim);

		if (forward) {
			// At the last sibling, moving forward means moving the parent instead. At the root the
			// recursion stops without any change.
			if (i < children.size() - 1) {
				TextContent<?> rollingElement = children.get(i + 1);
				elements.subList(idx, elements.size()).clear();
				for (TextContent<?> e : rollingElement.getStartPath().elements) {
					append(e);
				}
			} else {
				roll(parent, idx - 1, forward);
			}
		} else {
			// At the first sibling, moving backward means moving the parent instead.
			if (i > 0) {
				TextContent<?> rollingElement = children.get(i - 1);
				elements.subList(idx, elements.size()).clear();
				for (TextContent<?> e : rollingElement.getEndPath().elements) {
					append(e);
				}
			} else {
				roll(parent, idx - 1, forward);
			}
		}
	}

	/**
	 * @return true, if there are no elements in this path.
	 */
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public double distance(Point2D point) {
		if (elements.isEmpty()) {
			// An empty path is farther away than any real element.
			return Double.MAX_VALUE;
		}
		for (TextContent<?> tc : elements) {
			if (tc instanceof AbstractTextContent<?>) {
				// The point is mapped into each level's child coordinates before measuring against
				// the last element's bounds.
				point = ((AbstractTextContent<?>) tc).toChildCoordinates(point);
			}
		}

		TextContent<?> tc = elements.get(elements.size() - 1);
		return Rectangles.distance(tc.getBounds(), point);
	}

	public int size() {
		return elements.size();
	}

	public void setTo(ElementPath elementPath) {
		this.elements.clear();
		// Copies the references, so this path and the given one do not share a list afterwards.
		this.elements.addAll(elementPath.elements);
	}

}
