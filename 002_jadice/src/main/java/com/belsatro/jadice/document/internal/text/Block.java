package com.belsatro.jadice.document.internal.text;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A block groups Lines; its transform maps line and glyph coordinates into page space, which is
 * how selection shapes are placed. getBlockCharacteristics never returns null, so callers may
 * switch on it directly.
 */
public interface Block extends TextContent<Line> {
  /**
   * Block specific characteristics.
   * 
   * <p>
   * The returned characteristics may be used by implementations to provide
   * specialized handling in accordance with the given characteristics. For
   * instance, implementations can assume a specific reading order within a
   * {@link #PREFORMATTED} block rather than heuristically determining the
   * reading order, or may require coherent line breaks, or treat
   * {@linkplain #NONE non-specialized} blocks more generous.
   * 
   * 
   */
  public enum BlockCharacteristics {
    /**
     * Represents unspecific characteristics.
     */
    NONE,

    /**
     * Denotes a block that represents a subsection of the text within its
     * boundaries as <i>preformatted</i>.
     * 
     * <p>
     * Implementors of this interface can assume that all lines of text within a
     * preformatted block: </br> (1) must not cross columns or float objects.
     * </br> (2) must provide a coherent line break (i.e. there is no
     * sane/meaningful chance to re-flow the textual content other than adhering
     * to the given linebreaks).
     */
    PREFORMATTED;
  }

  /**
   * Represents the characteristics of the block.
   * 
   * @return the encoded characteristics (never <code>null</code>)
   * @see BlockCharacteristics
   */
  public BlockCharacteristics getBlockCharacteristics();

  /**
   * Retrieve the {@link AffineTransform}s
   * 
   * @return the transform
   */
  public AffineTransform getTransform();

  /**
   * Returns the boundaries of the text within the blocks bounding box without
   * any margins (i.e. the {@link Line}-boundaries to the fullest extend).
   * 
   * @return the inner boundaries, i.e. the minimum size of the block.
   */
  public Rectangle2D getInnerBounds();

}
