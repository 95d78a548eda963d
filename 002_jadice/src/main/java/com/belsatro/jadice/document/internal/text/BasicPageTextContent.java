/*
 * Holds the text of one page as a list of blocks, plus coverage rectangles for the page regions
 * this content stands for, and turns point pairs, element paths or an area into selections and
 * text extracts. The page is held weakly, and the content counts as valid only while that page
 * still exists and its modification count matches the one captured at construction. merge folds a
 * later result into this one: blocks and coverage wholly inside the other's coverage are dropped,
 * the rest is combined and re-sorted, and length and bounds are recomputed. Point-based selection
 * resolves both points to element paths, orders and adjusts them, then hands them to the
 * path-based overload, which gathers glyph and line rectangles into one GeneralPath.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.text.bbsa.AssemblerUtils;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Numbers;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Default {@link PageTextContent} implementation
 * 
 */
public class BasicPageTextContent extends AbstractTextContent<Block> implements PageTextContent {
  /**
   * Weak so that this content does not keep its page alive; once the page is collected, isValid
   * returns false and getPage returns null.
   */
  private final WeakReference<Page> pageRef;
  /**
   * Page modification count captured at construction; isValid compares it with the page's current
   * count.
   */
  private final long expectedModCount;
  /**
   * Replaced by a freshly sorted list in merge; callers only ever see copies through getChildren.
   */
  private List<Block> blocks;
  public final static String UNPOSITIONED_TEXT_INFO = "unpositioned-text-info";

  /**
   * Cached sum of all block lengths, recomputed by the constructor and by merge whenever the block
   * set changes.
   */
  private int length;
  /**
   * May be null, in which case selection shapes use the logical bounds of glyphs and lines instead
   * of visual bounds.
   */
  private final VisualBoundsProcessor visualBoundsProcessor;
  private final List<Rectangle2D> coverage = new ArrayList<Rectangle2D>();

  public BasicPageTextContent(Page page, long expectedModCount, final Collection initialBlocks,
      VisualBoundsProcessor visualBoundsProcessor, List<Rectangle2D> coverage) {
    this.visualBoundsProcessor = visualBoundsProcessor;
    this.pageRef = new WeakReference<Page>(page);
    this.expectedModCount = expectedModCount;
    // Copied so that merge can remove and add blocks without touching the caller's collection.
    this.blocks = new ArrayList<Block>(initialBlocks);
    // With null coverage the list stays empty, so contains is false for every point and
    // isAreaCovered false for every rectangle.
    if (coverage != null) this.coverage.addAll(coverage);

    // Length is summed over the initial blocks; merge sums it again over the merged blocks.
    this.length = sumBlockLengths();

    updateBounds();
  }

  private int sumBlockLengths() {
    int length = 0;
    for (final Block block : this.blocks) {
      length += block.length();
    }
    return length;
  }

  /**
   * True only when a single coverage rectangle fully contains roi; for coverage (0,0,10,10) and
   * (10,0,10,10), roi (5,0,10,5) is not covered even though together they span it.
   */
  public boolean isAreaCovered(Rectangle2D roi) {
    for (Rectangle2D covered : this.coverage) {
      if (covered.contains(roi)) return true;
    }
    return false;
  }

  /**
   * Returns the union of the given rectangle and all coverage areas intersecting it
   */
  public Rectangle2D getUnionROI(Rectangle2D roi) {
    // TODO something little more clever...
    roi = (Rectangle2D) roi.clone();
    // Works on a clone, so the caller's rectangle is unchanged; in a single pass, a rectangle
    // earlier in the list that only touches the roi after a later union is not added.
    for (Rectangle2D covered : coverage) {
      if (covered.intersects(roi)) {
        roi.add(covered);
      }
    }
    return roi;
  }

  /**
   * Blocks whose bounds lie wholly inside one of nextContent's coverage rectangles are removed, so
   * nextContent's text replaces this content's text in the regions it covers.
   */
  public void merge(BasicPageTextContent nextContent) {
    for (java.util.Iterator<Block> it = this.blocks.iterator(); it.hasNext();) {
      if (nextContent.isAreaCovered(it.next().getBounds())) {
        it.remove();
      }
    }

    // Coverage rectangles that nextContent already covers are dropped the same way.
    for (java.util.Iterator<Rectangle2D> it = this.coverage.iterator(); it.hasNext();) {
      if (nextContent.isAreaCovered(it.next())) {
        it.remove();
      }
    }

    // nextContent's block objects are added as they are, not copied.
    this.blocks.addAll(nextContent.blocks);

    ArrayList<Block> mergeBlocks = new ArrayList<Block>();
    // sortBlocks fills mergeBlocks from the combined list, and that result becomes the new block
    // list.
    AssemblerUtils.sortBlocks(blocks, mergeBlocks);

    this.blocks = mergeBlocks;
    // Recomputed because blocks were both removed and added.
    this.length = sumBlockLengths();
    // Added after the removal loops, so nextContent's own rectangles are never tested against its
    // own coverage.
    this.coverage.addAll(nextContent.coverage);
    // The new bounds are nextContent's bounds widened by every coverage rectangle that intersects
    // them, now including nextContent's own coverage.
    this.bounds = (Rectangle2D.Float) getUnionROI(nextContent.getBounds());
  }

  @Override
  public boolean isValid() {
    final Page page = this.pageRef.get();
    // False once the page is collected or has been modified since this content was built.
    return null != page && this.expectedModCount == page.getModCount();
  }

  @Override
  public List<Block> getChildren() {
    // A copy, so callers cannot change the block list; the selection code indexes into such
    // copies.
    return new ArrayList<Block>(this.blocks);
  }

  @Override
  public int length() {
    return this.length;
  }

  @Override
  public Rectangle2D getBounds() {
    return this.bounds;
  }

  @Override
  public ElementPath findElementAt(final Point2D point) {
    final ElementPath path = new ElementPath();
    findDeepestElement(point, path);
    return path;
  }

  @Override
  public boolean contains(final Point2D point) {
    // Only coverage counts, not block bounds, so a point in a covered area with no text on it
    // still returns true.
    if (!coverage.isEmpty()) {
      for (Rectangle2D r : coverage) {
        if (r != null && r.contains(point)) return true;
      }
    }
    return false;
  }

  public TextExtract getTextExtract(ElementPath start, ElementPath end) {
    // A null start or end falls back to the first or last position of the content, so (null, null)
    // extracts everything.
    if (null == start) {
      start = getStartPath();
    }
    if (null == end) {
      end = getEndPath();
    }

    return new RangeExtract(this, start, end);
  }

  @Override
  public String toString() {
    return "BasicPageTextContent for " + this.pageRef.get();
  }

  @Override
  public Page getPage() {
    return this.pageRef.get();
  }

  /**
   * Points are in page coordinates; a null start stands for the page origin and the first element,
   * a null end for the bottom-right page corner and the last element.
   */
  public Selection getSelectionBetween(Point2D start, Point2D end, Granularity granularity) {
    // With no blocks there is nothing for findClosest to resolve against.
    if (blocks.isEmpty()) return new EmptySelection(this, getPage());

    ElementPath startPath;
    if (null != start) {
      startPath = findClosest(start);
    } else {
      startPath = getStartPath();
      start = new Point2D.Float(0, 0);
    }

    ElementPath endPath;
    if (null != end) {
      endPath = findClosest(end);
    } else {
      endPath = getEndPath();
      end = new Point2D.Double(getPage().getSize().getWidth(), getPage().getSize().getHeight());
    }

    // Records whether the drag ran backwards; the line correction below adjusts endPath for a
    // forward drag and startPath for a backward one.
    boolean forward = true;

    // swap order if we are in the wrong direction
    if (startPath.compareTo(endPath) > 0) {
      // Points are swapped along with the paths, so each point stays paired with its own path.
      ElementPath tmp = endPath;
      endPath = startPath;
      startPath = tmp;
      Point2D tmpPoint = end;
      end = start;
      start = tmpPoint;

      forward = false;
    }

    if (null == startPath.getBlock() || null == endPath.getBlock()) { return new EmptySelection(this, getPage()); }

    // Both paths are aligned to the chosen granularity before their elements are looked up.
    startPath.setToStart(granularity);
    endPath.setToEnd(granularity);

    final TextContent<?> startElement = startPath.getElement(granularity);
    final TextContent<?> endElement = endPath.getElement(granularity);

    final Block startBlock = startPath.getBlock();
    final Block endBlock = endPath.getBlock();

    // convert to child coordinates
    final Point2D startLocCalc = startBlock.toChildCoordinates(start);
    // Points are converted into each block's own coordinate space, where its lines and glyphs are
    // measured; the block-bounds checks below still use the page coordinates.
    final Point2D endLocCalc = endBlock.toChildCoordinates(end);

    // May move startPath one step forward or endPath one step back before the line correction.
    applyWritingDirectionDiscriminator(granularity, startPath, endPath, startElement, endElement, startLocCalc,
        endLocCalc);
    if (forward) {
      // The end point lies outside its line, so page Y against the block bounds decides where the
      // end goes: before the block, on some line inside it, or at its end.
      if (!endPath.getLine().contains(endLocCalc)) {
        // The drop was beyond the end of the line

        if (endBlock.getBounds().getMinY() > end.getY()) {
          // .. and before the block
          endPath.backtrack(Granularity.BLOCK);
        } else if (endBlock.getBounds().getMaxY() > end.getY()) {
          // .. and in the block

          // FIXME optimize: this is brute force
          endPath.setToEnd(Granularity.GLYPH);
          // Picks the first line whose span from its own top to the next line's top holds the
          // local Y; with lines whose tops are at 0, 12 and 24, a Y of 15 picks the line at 12.
          for (int i = 0; i < endBlock.getChildren().size(); i++) {
            final Line line = endBlock.getChildren().get(i);

            // Null for the last line, which then matches without a test, so the loop always finds
            // a line.
            final Line nextLine = i < endBlock.getChildren().size() - 1 ? endBlock.getChildren().get(i + 1) : null;

            if (null == nextLine
                    || Numbers.isWithin(endLocCalc.getY(), line.getBounds().getMinY(), nextLine.getBounds().getMinY())) {
              // Cuts the path back to block level, descends into the found line and moves to its
              // last element.
              endPath.truncateTo(Granularity.BLOCK);
              endPath.append(line);
              endPath.setToEnd(Granularity.LINE);

              break;
            }
          }
        } else {
          // .. and after the block
          endPath.setToEnd(Granularity.BLOCK);
        }
      }
    } else {
      // Mirror of the forward case for the start point of a backward drag.
      if (!startPath.getLine().contains(startLocCalc)) {
        // The drop was beyond the end of the line

        if (startBlock.getBounds().getMaxY() < start.getY()) {
          // .. and after the block
          startPath.advance(Granularity.BLOCK);
        } else if (startBlock.getBounds().getMinY() < start.getY()) {
          // .. and in the block

          // FIXME optimize: this is brute force
          startPath.setToEnd(Granularity.GLYPH);
          // Scans upward from the last line; a line matches when the local Y lies between the
          // previous line's bottom and its own bottom, and the first line matches without a test.
          for (int i = startBlock.getChildren().size() - 1; i >= 0; i--) {
            final Line line = startBlock.getChildren().get(i);

            final Line prevLine = i > 0 ? startBlock.getChildren().get(i - 1) : null;

            if (null == prevLine
                    || Numbers.isWithin(
                            startLocCalc.getY(),
                            prevLine.getBounds().getMaxY(),
                            line.getBounds().getMaxY())) {
              startPath.truncateTo(Granularity.BLOCK);
              startPath.append(line);
              // For the start of a selection the path goes to the beginning of the found line
              // rather than its end.
              startPath.setToStart(Granularity.LINE);

              break;
            }
          }
        } else {

          // .. and before the block
          startPath.setToStart(Granularity.BLOCK);
        }
      }
    }

    // The corrections can make the paths cross, for example when a forward end backtracks past the
    // start, and then nothing is selected.
    if (startPath.compareTo(endPath) > 0) { return new EmptySelection(this, getPage()); }

    return getSelectionBetween(startPath, endPath, granularity);
  }

  /**
   * Glyph-drop heuristic that assumes left-to-right text and runs only when both elements are
   * present and differ. At GLYPH granularity, a start point right of the start element's centre
   * and below its top moves start one step ahead. At any granularity, an end point left of the end
   * element's centre and above its bottom moves end one step back: for an end glyph spanning x 10
   * to 20, a local end x of 14 is left of the centre at 15.
   */
  private void applyWritingDirectionDiscriminator(Granularity granularity,
                                                  ElementPath startPath,
                                                  ElementPath endPath,
                                                  TextContent<?> startElement,
                                                  TextContent<?> endElement,
                                                  Point2D startLocCalc,
                                                  Point2D endLocCalc) {
    if (null != startElement && null != endElement && !startElement.equals(endElement)) {

      // HACK: if a glyph is directly dropped in front of the next
      // (this is associative) we need heuristics to detect that
      // this needs to be marked as a selection properly. This
      // assumes left to right
      if (granularity == Granularity.GLYPH) {
        // heuristics only:
        // folds for front part
        // in elements marked to center of element
        //
        if (startElement.getBounds().getCenterX() < startLocCalc.getX()
                && startElement.getBounds().getMinY() < startLocCalc.getY()) {
          startPath.advance(granularity);
        }
      }
      // fold for back part in elements marked to center
      //
      if (endElement.getBounds().getCenterX() > endLocCalc.getX()
          && endElement.getBounds().getMaxY() > endLocCalc.getY()) {
        endPath.backtrack(granularity);
      }
    }
  }

  /**
   * Returns null unless both paths are fully qualified. Glyph rectangles on the start and end
   * lines are merged into one pending rectangle per line, whole lines in between are appended one
   * by one, and each piece is mapped through its block's transform into page space.
   */
  @Override
  public Selection getSelectionBetween(ElementPath start, ElementPath end, Granularity granularity) {
    if (null == start) {
      start = getStartPath();
    }
    if (null == end) {
      end = getEndPath();
    }
    if (start.isFullyQualified() && end.isFullyQualified()) {
      if (start.compareTo(end) > 0) {
        ElementPath tmp = end;
        end = start;
        start = tmp;
      }
      start.setToStart(granularity);
      end.setToEnd(granularity);

      final GeneralPath path = new GeneralPath();
      // TODO Add Word and Line Continuity handling!

      final Rectangle2D.Float pending = new Rectangle2D.Float();

      // Glyphs in Word (until the needed end of word)
      final List<?> word = start.getWord().getChildren();
      final int glyphIndex = word.indexOf(start.getGlyph());
      // Up to the last glyph of the word unless start and end share the word.
      final int endIndex = start.getWord() == end.getWord() ? word.indexOf(end.getGlyph()) : word.size() - 1;

      for (int i = glyphIndex; i <= endIndex; i++) {
        addGlyph(pending, (Glyph) word.get(i));
      }

      // Words in line (after the start word)
      final List<?> line = start.getLine().getChildren();
      final int startWordIndex = line.indexOf(start.getWord());
      // Using size as the exclusive bound includes every word after the start word when the end is
      // on another line.
      final int endWordIndex = start.getLine() == end.getLine() ? line.indexOf(end.getWord()) : line.size();

      for (int i = startWordIndex + 1; i < endWordIndex; i++) {
        final Word wordTmp = (Word) line.get(i);
        for (final Glyph glyph : wordTmp) {
          addGlyph(pending, glyph);
        }
      }

      // there is something in pending and we have left the start line
      if (!pending.isEmpty() && start.getLine() != end.getLine()) {
        // Flushed with the start block's transform before the start line is left, because the end
        // line's glyphs may belong to a block with a different transform; on a single line,
        // pending keeps collecting instead.
        flush(start.getBlock(), path, pending);
      }

      // Lines in start block (after the start line)
      final List<?> block = start.getBlock().getChildren();
      final int startLineIndex = block.indexOf(start.getLine());
      // With block size as the exclusive bound, every line after the start line is taken when the
      // end lies in another block.
      final int endLineIndex = start.getBlock() == end.getBlock() ? block.indexOf(end.getLine()) : block.size();

      for (int i = startLineIndex + 1; i < endLineIndex; i++) {
        appendLine(path, (Line) block.get(i), start.getBlock());
      }

      // Blocks between start block and end block
      final List<?> blocksTmp = getChildren();
      // indexOf on the copied list finds the blocks by equals; only blocks strictly between the
      // two are appended whole.
      final int startBlockIndex = blocksTmp.indexOf(start.getBlock());
      final int endBlockIndex = blocksTmp.indexOf(end.getBlock());

      for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
        final Block blockTmp = (Block) blocksTmp.get(i);
        for (final Line lineTmp : blockTmp) {
          appendLine(path, lineTmp, (Block) blocksTmp.get(i));
        }
      }

      // Lines in end block (before the end line)
      final List<?> end_block = end.getBlock().getChildren();
      // In a single block, start and end index are both the end line, so the loop adds nothing;
      // the start-block loop has already covered the lines in between.
      final int end_startLineIndex = start.getBlock() == end.getBlock() ? end_block.indexOf(end.getLine()) : 0;
      final int end_endLineIndex = end_block.indexOf(end.getLine());

      for (int i = end_startLineIndex; i < end_endLineIndex; i++) {
        appendLine(path, (Line) end_block.get(i), end.getBlock());
      }

      // Words in end line (before the end word)
      final List<?> end_line = end.getLine().getChildren();
      // On a single line the loop is empty for the same reason; the start-line loop has already
      // added those words.
      final int end_startWordIndex = start.getLine() == end.getLine() ? end_line.indexOf(end.getWord()) : 0;
      final int end_endWordIndex = end_line.indexOf(end.getWord());

      for (int i = end_startWordIndex; i < end_endWordIndex; i++) {
        final Word wordTmp = (Word) end_line.get(i);
        for (final Glyph glyph : wordTmp) {
          addGlyph(pending, glyph);
        }
      }

      // Glyphs in word (start of word to end of glyphs needed)
      if (start.getWord() != end.getWord()) {
        // When start and end share a word, the first loop has already covered its glyphs.
        final List<?> wordTmp = end.getWord().getChildren();
        final int endIndexTmp = wordTmp.indexOf(end.getGlyph());

        for (int i = 0; i <= endIndexTmp; i++) {
          addGlyph(pending, (Glyph) wordTmp.get(i));
        }
      }

      // there is something left in pending
      if (!pending.isEmpty()) {
        // The leftover glyphs are on the end line, so they are mapped with the end block's
        // transform.
        flush(end.getBlock(), path, pending);
      }

      return new DefaultSelection(this, path, start, end);
    }
    // Reached when either path is not fully qualified.
    return null;
  }

  private void appendLine(final GeneralPath path, final Line l, final Block block) {
    Rectangle2D bounds;
    if (null != visualBoundsProcessor) {
      bounds = visualBoundsProcessor.getVisualBounds(l).getBounds2D();
    } else {
      bounds = l.getBounds();
    }
    // Line bounds are block-local and are mapped into page space with the block's transform.
    path.append(AffineTransforms.createTransformedShape(block.getTransform(), bounds), false);
  }

  private void flush(final Block block, final GeneralPath path, final Rectangle2D.Float pending) {
    path.append(AffineTransforms.createTransformedShape(block.getTransform(), pending), false);
    // Reset to an empty rectangle so that addGlyph treats the next glyph as the first one again.
    pending.setRect(0, 0, 0, 0);
  }

  private void addGlyph(final Rectangle2D.Float pending, final Glyph glyph) {
    Rectangle2D bounds;
    if (null != visualBoundsProcessor) {
      bounds = visualBoundsProcessor.getVisualBounds(glyph).getBounds2D();
    } else {
      bounds = glyph.getBounds();
    }

    // A union with the empty rectangle at (0,0) would stretch pending to the origin: a glyph at
    // (100,50,5,10) would give (0,0,105,60) instead of its own frame.
    if (pending.isEmpty()) {
      pending.setFrame(bounds);
    } else {
      pending.add(bounds);
    }
  }

  public Selection getSelectionInArea(Rectangle area) {
    GeneralPath path = new GeneralPath();

    final List<TextContent<?>> chain = new ArrayList<TextContent<?>>();

    // findElementsInArea fills both path and chain, starting from the identity transform.
    findElementsInArea(area, path, chain, new AffineTransform());

    return new AreaSelection(this, path, chain);
  }

  public TextExtract getTextExtract(List<TextContent<?>> chain) {
    return new AreaExtract(this, chain);
  }

}
