package com.belsatro.jadice.document.internal.text;

import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.collections.FrozenList;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A block that has a position on the page.
 * 
 */
public class PositionedBlock extends LinkableTextContent<Line> implements Block {
  /**
   * Orders blocks by the left edge of their page-coordinate bounds, which for a rotated or sheared
   * block is the transformed box, not the text origin.
   */
  public static final Comparator<Block> COMP_X = new Comparator<Block>() {
    public int compare(Block o1, Block o2) {
      return Double.compare(o1.getBounds().getX(), o2.getBounds().getX());
    }
  };

  public static final Comparator<Block> COMP_Y = new Comparator<Block>() {
    public int compare(Block o1, Block o2) {
      return Double.compare(o1.getBounds().getY(), o2.getBounds().getY());
    }
  };

  private final List<Line>        lines;
  private final AffineTransform   baseTransform;
  private final AffineTransform   inverseTransform;
  private final int               length;
  private final Rectangle2D.Float innerBounds = new Rectangle2D.Float();

  /**
   * A new Block with NONE as BlockCharacteristics.
   * 
   * @param baseTransform
   *          The transformation to be applied before adding this block to the
   *          page text. The base transformation contains at least the
   *          translation but may also contain rotation or shear
   *          transformations.
   * @param list
   *          The lines that form this block.
   */
  public PositionedBlock(AffineTransform baseTransform, List<Line> list) {
    this(baseTransform, list, BlockCharacteristics.NONE);
  }

  /**
   * @param baseTransform
   *          The transformation to be applied before adding this block to the
   *          page text. The base transformation contains at least the
   *          translation but may also contain rotation or shear
   *          transformations. e.g. text bottom -> top
   * @param list
   *          The lines that form this block.
   * @param bc
   *          The characteristics of this block
   */
  public PositionedBlock(AffineTransform baseTransform, List<Line> list,
      BlockCharacteristics bc) {

    // A block with no lines is rejected here; every later step assumes at least one line.
    if (list.isEmpty()) {
      throw new IllegalArgumentException(
          "A block must have at least one line");
    }

    if (bc == null) {
      throw new IllegalArgumentException("bc must not be null.");
    }

    this.bc = bc;
    this.baseTransform = baseTransform;
    try {
      // The inverse is computed once, because contains, toChildCoordinates and findElementsInArea
      // all map page points into block space.
      inverseTransform = baseTransform.createInverse();
    } catch (NoninvertibleTransformException e) {
      throw new IllegalArgumentException("The transform must be invertible", e);
    }

    // Only this frozen wrapper is kept and returned by getChildren; length below is summed once
    // and is not recalculated.
    lines = new FrozenList<Line>(list);

    int tmp = 0;
    for (Line l : list) {
      tmp += l.length();
    }
    length = tmp;
    // Must run after lines are set, because the bounds are derived from the children.
    updateBounds();

  }

  @Override
  public int length() {
    return length;
  }

  @Override
  public List<Line> getChildren() {
    return lines;
  }

  @Override
  public Rectangle2D getBounds() {
    return bounds;
  }

  @Override
  public AffineTransform getTransform() {
    return baseTransform;
  }

  @Override
  public boolean contains(Point2D p) {
    // Cheap rejection on the outer box first. A rotated block's box covers more than the block, so
    // a hit is then checked against the inner bounds in block space.
    if (!bounds.contains(p)) {
      return false;
    }
    Point2D tmp = inverseTransform.transform(p, null);
    return getInnerBounds().contains(tmp);
  }

  @Override
  public Rectangle2D.Float getInnerBounds() {
    return innerBounds;
  }

  @Override
  public Point2D toChildCoordinates(Point2D p) {
    // Transforms into a copy so the caller's point is left unchanged.
    return inverseTransform.transform(p, (Point2D) p.clone());
  }

  @Override
  public String toString() {
    return "PositionedBlock [lines=" + lines.size() + ", x=" + bounds.x
        + ", y=" + bounds.y + ", w=" + bounds.width + ", h=" + bounds.height
        + "]";
  }

  @Override
  public void updateBounds() {
    super.updateBounds();
    // The order matters: the untransformed child bounds are saved as the inner bounds before
    // bounds is overwritten with their transformed box.
    innerBounds.setRect(bounds);
    bounds.setRect(AffineTransforms.createTransformedBounds2D(baseTransform,
        bounds));
  }

  public void findElementsInArea(Shape s, GeneralPath gp,
      List<TextContent<?>> al, AffineTransform at) {
    // Lines are stored in block space, so the search shape is mapped there first; the identity
    // case skips the work.
    if (!inverseTransform.isIdentity()) {
      s = AffineTransforms.createTransformedShape(inverseTransform, s);
    }

    for (Iterator<Line> it = getChildren().iterator(); it.hasNext();) {
      final TextContent<?> cnt = (TextContent<?>) it.next();
      final Rectangle2D bnd = cnt.getBounds();
      // A fully covered line is taken whole without descending into its words.
      if (s.contains(bnd)) {
        gp.append(bnd, false);
        al.add(cnt);
      }
      else {
        if (s.intersects(bnd)) {
          // A new transform is only allocated when the base transform adds something; otherwise
          // the caller's context is passed through.
          AffineTransform childTransform = at;
          if (!baseTransform.isIdentity()) {
            childTransform = new AffineTransform(at);
            childTransform.concatenate(baseTransform);
          }
          cnt.findElementsInArea(s, gp, al, childTransform);
        }
      }
    }
  }

  @Override
  ChildLayout getChildLayout() {
    return ChildLayout.Vertical;
  }

  /**
   * The constructor assigns this after field initializers run, so this default only stands if no
   * constructor sets it.
   */
  private BlockCharacteristics bc = BlockCharacteristics.NONE;

  @Override
  public BlockCharacteristics getBlockCharacteristics() {
    return bc;
  }

}
