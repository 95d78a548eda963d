/*
 * Provides a keyboard-driven text caret for a page viewer: a plain left click places it on the
 * glyph under the pointer, and Home, End and the arrow keys move it by glyph, word, line, block,
 * page or document. With Shift held, the position before the move becomes an anchor, and the text
 * between anchor and caret is shown as a selection. Positions are kept in the inner
 * CursorPosition, an ElementPath plus a flag saying whether the caret sits at the right or the
 * left edge of its glyph. Every motion ends in cursorChanged, which repaints the old and new
 * caret, scrolls to it, hands the selection to the TextSelectionTool and starts or stops the blink
 * timer. The render method then draws the caret as a thin XOR line on its own page while the blink
 * state is on.
 */
package com.belsatro.jadice.swing.search.tool;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.text.ElementPath;
import com.belsatro.jadice.document.internal.text.Line;
import com.belsatro.jadice.document.internal.text.PageTextContent;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.jadice.search.TextSelectionTool;
import com.belsatro.jadice.search.internal.util.OrientationAwareTextMouseCursors;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.swing.Rectangles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import javax.swing.Timer;

public class TextCursorTool extends Tool {

  // ===========================================================[ inner classes ]

  class CursorPosition {

    /**
     * Null means no caret. Both setTo overloads copy the path, so each CursorPosition owns its
     * path and can move it in place without touching the caller's path.
     */
    ElementPath element;
    /**
     * True puts the caret at the glyph's right edge (max X), false at its left edge.
     */
    boolean right;

    @Override
    public String toString() {
      return (right ? "right" : "left") + " of " + element;
    }

    boolean isSet() {
      // A path that does not resolve down to a glyph counts as unset, so every caller that checks
      // isSet may then use getGlyph, getLine and getBlock.
      return (element != null && element.isFullyQualified());
    }

    /**
     * Builds a vertical segment at the glyph's left or right x that spans the full height of its
     * line, then maps it from block to page coordinates with the block transform. Returns null
     * when unset, so callers check isSet first.
     */
    Shape getShape() {
      if (isSet() && element.isFullyQualified()) {
        final Rectangle2D gb = element.getGlyph().getBounds();
        final Line line = element.getLine();

        final double x = right ? gb.getMaxX() : gb.getX();
        final double y = line.getBounds().getY();

        GeneralPath p = new GeneralPath();
        p.moveTo(x, y);
        p.lineTo(x, y + line.getBounds().getHeight());

        return element.getBlock().getTransform().createTransformedShape(p);
      } else {
        return null;
      }
    }

    Page getPage() {
      // Unwraps the document Page from the path's page text content, or gives null when there is
      // no path or no page.
      return (null == element || null == element.getPage()) ? null : element.getPage().getPage();
    }

    void setTo(final ElementPath element, final boolean right) {
      this.right = right;
      this.element = new ElementPath(element);
    }

    /**
     * Steps one element of g towards the start and returns false only when the path is already at
     * the beginning. A caret on the right edge just flips to the left edge of the same glyph. For
     * WORD inside a word it stops at that word's start. Otherwise it goes back one element and to
     * that element's start.
     */
    boolean backtrack(final Granularity g) {
      if (right) {
        right = false;
      } else {
        ElementPath p = new ElementPath(element);
        p.setToStart(g);
        if (g == Granularity.WORD && !p.equals(element)) {
          // inside a word; just move to the word's start
        } else {
          // If going back and then to the start leaves the path unchanged, nothing lies before it
          // and the caller moves on to the previous page.
          p.backtrack(g);
          p.setToStart(g);
          if (p.equals(element)) {
            // at beginning
            return false;
          }
          // Example: the caret is left of the first glyph of a word. One GLYPH step goes back to
          // the previous word's last glyph, and right is set, so the caret lands on that glyph's
          // right edge and not its left.
          if (g == Granularity.GLYPH && p.getWord() != element.getWord()) {
            // before i'm at left; now right of next word
            right = true;
          }
        }

        element.setTo(p);
      }
      return true;
    }

    /**
     * Steps one element of g towards the end and returns false when the path cannot move, which
     * the caller takes as a reason to go to the next page. For GLYPH, a word boundary takes two
     * steps: from the left of a word's last glyph the first step only sets right on the same
     * glyph, and the next step moves to the following word's first glyph and clears right. Within
     * a word, right is kept as it is.
     */
    boolean advance(final Granularity g) {
      // handle 'right' special
      ElementPath p = new ElementPath(element);
      p.advance(g);
      if (p.equals(element)) {
        // at end
        return false;
      } else {
        if (g == Granularity.GLYPH) {
          if (p.getWord() != element.getWord()) {
            // before i'm at right; now left of next word
            if (right) {
              element.setTo(p);
            }
            right = !right;
          } else {
            element.setTo(p);
          }
        } else {
          element.setTo(p);
        }
        return true;
      }
    }

    /**
     * Tries to restore the horizontal position of the given element.
     */
    private void tryRestoreCursorX(final ElementPath rememberedPosition) {
      // Keeps the horizontal column during line or block moves, and only if the caret is still in
      // the same block as the remembered path. It scans from the start of the caret's line to the
      // first glyph whose x reaches the remembered glyph's x, then picks that glyph or the one
      // before it, whichever is closer.
      if (isSet() && rememberedPosition != null && element.getBlock() == rememberedPosition.getBlock()) {

        final float desiredX = rememberedPosition.getGlyph().getX();

        // set to start of line and proceed until we find the desired X, stop on
        // line break
        ElementPath p = new ElementPath(element);
        p.setToStart(Granularity.LINE);

        final Line line = p.getLine();

        // The line check inside the loop stops the scan once it runs past the line end onto the
        // next line.
        while (p.getGlyph().getX() < desiredX) {
          if (p.getLine() != line) {
            break;
          }

          final ElementPath before = new ElementPath(p);
          p.advance(Granularity.GLYPH);
          // An advance that does not move means the page has no more glyphs, so the caret goes to
          // the end of its line.
          if (p.equals(before)) {
            // end of page; every glyph lies left of the desired x
            end(Granularity.LINE);
            return;
          }
        }

        // Every glyph of the line lies left of the desired x, so the caret goes to the line's last
        // glyph, right edge.
        if (line != p.getLine()) {
          // end of line
          end(Granularity.LINE);
          right = true;
        } else {
          // proceed
          float leftError = Math.abs(p.getGlyph().getX() - desiredX);

          p.backtrack(Granularity.GLYPH);

          // Example: desired x 50, scan stops at a glyph at 55, so leftError is 5; the glyph
          // before it is at 48, distance 2, which is not greater than 5, so the path stays on the
          // glyph at 48. If that glyph lay on an earlier line, the path would step forward again.
          if (p.getLine() != line || Math.abs(p.getGlyph().getX() - desiredX) > leftError) {
            // left is better
            p.advance(Granularity.GLYPH);
          }

          // setTo copies p, and the caret is put on the left edge of the chosen glyph.
          setTo(p, false);
        }
      }
    }

    /**
     * Copies another position, including an unset one, without sharing its path object.
     */
    void setTo(CursorPosition p) {
      if (null != p.element) {
        this.element = new ElementPath(p.element);
      } else {
        this.element = null;
      }
      this.right = p.right;
    }

    /**
     * Only the path is dropped; right keeps its old value, but isSet is false from now on.
     */
    void clear() {
      element = null;
    }

    /**
     * Does nothing while unset. The start of an element puts the caret on the left edge and the
     * end (below) puts it on the right edge.
     */
    void start(Granularity g) {
      if (isSet()) {
        element.setToStart(g);
        right = false;
      }
    }

    void end(Granularity g) {
      if (isSet()) {
        element.setToEnd(g);
        right = true;
      }
    }
  }

  // ===============================================================[ constants ]

  private static final int DEFAULT_BLINK_INTERVAL = 600;

  // ===========================================================[ member vars ]

  private final TextContentServiceInternal textContentService;

  /**
   * The caret being moved; the key handlers ignore input while it is unset.
   */
  private final CursorPosition currentCursorPosition = new CursorPosition();

  /**
   * Snapshot of the caret as last painted, so cursorChanged can repaint and erase it after a move.
   */
  private final CursorPosition lastCursorPosition = new CursorPosition();

  /**
   * Selection start; while set, selection mode is on and the caret does not blink.
   */
  private final CursorPosition anchorSelectionPosition = new CursorPosition();

  /**
   * Glyph whose x is the column that line and block moves try to keep. It is updated by clicks,
   * glyph moves and non-document Home/End, but not by word, line or block moves, so repeated
   * Up/Down keep returning to the same column.
   */
  private ElementPath lastPrescribedCursorXPosition;

  private boolean blinkStateOn;

  private final Timer cursorBlinkTimer;

  /**
   * Parameters from the last time the caret was actually drawn; repaint uses them to choose a
   * small dirty area over a full page repaint.
   */
  private RenderParameters lastRenderParameters;

  // ===========================================================[ constructors]

  public TextCursorTool() {
    // Text extraction runs on the default thread pool; when a page's text is ready, that page is
    // repainted. Failed tasks are ignored.
    textContentService = TextContentServiceInternal
        .getInstance(ThreadPoolTaskService.getDefault().getExecutor(
            new TaskScope<TextContentService.TextContentResult>() {
              @Override
              public void taskCompleted(final TextContentService.TextContentResult result) {
                getManager().getViewComponent().repaint(result.getPage());
              }

              public void taskFailed(
                  final Task<TextContentService.TextContentResult> task,
                  final Throwable failure) {}

            }));

    // Each tick flips the blink state and repaints only the caret area; with no caret set, the
    // timer stops itself.
    cursorBlinkTimer = new Timer(DEFAULT_BLINK_INTERVAL, new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        blinkStateOn = !blinkStateOn;

        if (currentCursorPosition.isSet()) {
          repaint(currentCursorPosition);
        } else {
          cursorBlinkTimer.stop();
        }
      }
    });

    cursorBlinkTimer.stop();
    cursorBlinkTimer.setRepeats(true);
  }

  // ==============================================================[ getter/setter]

  public void setBlinkInterval(final int blinkInterval) {
    // Setting both delays makes the first toggle after a restart wait as long as later toggles.
    cursorBlinkTimer.setInitialDelay(blinkInterval);
    cursorBlinkTimer.setDelay(blinkInterval);
  }

  public int getBlinkInterval() {
    return cursorBlinkTimer.getDelay();
  }

  public boolean isCursorSet() {
    return currentCursorPosition.isSet();
  }

  public boolean isSelectionMode() {
    return anchorSelectionPosition.isSet();
  }

  CursorPosition getCurrentCursorPosition() {
    return currentCursorPosition;
  }

  CursorPosition getAnchorSelectionPosition() {
    return anchorSelectionPosition;
  }

  // ===============================================================[ methods ]

  @Override
  protected Tool.ActivationRequest getActivationFeedback(final MouseEditEvent evt) {
    // Offers activation only for a point on a page with no modifier keys and only when that point
    // hits an element that belongs to a line, showing a text cursor matched to the block's
    // orientation.
    if (evt.hasPageContext() && evt.getModifiers() == 0) {
      final ElementPath ep = textContentService.getElementAt(evt.getPage(), evt.getDocumentPoint());
      if (evt.hasPageContext() && ep != null && ep.getLine() != null) {
        return new ActivationRequest("place cursor", OrientationAwareTextMouseCursors.getCursor(evt, ep.getBlock()));
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  protected void handleMouseClicked(final MouseEditEvent evt, final boolean isToolActivated) {
    // Only a single, modifier-free left click places the caret, so checkStartSelection here finds
    // no Shift and drops any anchor.
    if (evt.hasPageContext() && evt.getClickCount() <= 1 && evt.getModifiersEx() == 0
        && evt.getButton() == MouseEvent.BUTTON1) {
      checkStartSelection(evt);

      // set cursor stuff
      this.currentCursorPosition.setTo(
          textContentService.getElementAt(evt.getPage(), evt.getConstrainedDocumentPoint()),
          false);

      // The clicked glyph becomes the column for later Up/Down moves.
      savePrescribedCursorX();

      cursorChanged();
    }
  }

  private void savePrescribedCursorX() {
    if (null != this.currentCursorPosition) {
      // A copy is taken, because the caret's own path is moved in place by later motions.
      this.lastPrescribedCursorXPosition = new ElementPath(this.currentCursorPosition.element);
    } else {
      this.lastPrescribedCursorXPosition = null;
    }
  }

  @Override
  protected void handleKeyPressed(final KeyEditEvent evt, final boolean isToolActivated) {
    // Keys do nothing until a click has placed the caret.
    if (!currentCursorPosition.isSet()) {
      return;
    }

    // The anchor is dealt with before the move, so with Shift it records the position the caret
    // leaves from.
    switch (evt.getKeyCode()) {
    case KeyEvent.VK_HOME:
    case KeyEvent.VK_END:
    case KeyEvent.VK_LEFT:
    case KeyEvent.VK_RIGHT:
    case KeyEvent.VK_UP:
    case KeyEvent.VK_DOWN:
      checkStartSelection(evt);
    }

    // mode switches
    switch (evt.getKeyCode()) {
    // Escape drops the selection and removes the caret.
    case KeyEvent.VK_ESCAPE:
      if (anchorSelectionPosition.isSet()) {
        anchorSelectionPosition.clear();
      }
      hideCursor();
      evt.consume();
      break;
    case KeyEvent.VK_HOME:
      // A null granularity from an unmapped modifier mix makes the motion method return at once,
      // but the key is still consumed.
      cursorToStart(modifierToGranularityHomeEnd(evt));
      evt.consume();
      break;
    case KeyEvent.VK_END:
      cursorToEnd(modifierToGranularityHomeEnd(evt));
      evt.consume();
      break;
    case KeyEvent.VK_UP:
      cursorBacktrack(modifierToGranularityUpDown(evt));
      evt.consume();
      break;
    case KeyEvent.VK_DOWN:
      cursorAdvance(modifierToGranularityUpDown(evt));
      evt.consume();
      break;
    case KeyEvent.VK_LEFT:
      cursorBacktrack(modifierToGranularityLeftRight(evt));
      evt.consume();
      break;
    case KeyEvent.VK_RIGHT:
      cursorAdvance(modifierToGranularityLeftRight(evt));
      evt.consume();
      break;
    }
  }

  private void checkStartSelection(final EditEvent evt) {
    // The anchor is set only if it is not set yet, so repeated Shift+arrow presses keep extending
    // from the same start.
    if ((evt.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
      if (!anchorSelectionPosition.isSet()) {
        anchorSelectionPosition.setTo(currentCursorPosition);
      }
    } else {
      if (anchorSelectionPosition.isSet()) {
        anchorSelectionPosition.clear();
      }
    }
  }

  protected Granularity modifierToGranularityHomeEnd(final KeyEditEvent evt) {
    // Shift is masked out, so it only switches on selection and never changes how far the caret
    // moves. None gives LINE, Ctrl gives DOCUMENT, Alt gives BLOCK, Ctrl+Alt gives PAGE.
    switch (evt.getModifiers() & ~InputEvent.SHIFT_MASK) {
    case 0:
      return Granularity.LINE;
    case InputEvent.CTRL_MASK:
      return Granularity.DOCUMENT;
    case InputEvent.ALT_MASK:
      return Granularity.BLOCK;
    case InputEvent.ALT_MASK | InputEvent.CTRL_MASK:
      return Granularity.PAGE;
    default:
      return null; // do nothing
    }

  }

  /**
   * Up/Down: none moves by line, Ctrl by page, Alt by block; other mixes give null.
   */
  protected Granularity modifierToGranularityUpDown(final KeyEditEvent evt) {
    switch (evt.getModifiers() & ~InputEvent.SHIFT_MASK) {
    case 0:
      return Granularity.LINE;
    case InputEvent.CTRL_MASK:
      return Granularity.PAGE;
    case InputEvent.ALT_MASK:
      return Granularity.BLOCK;
    default:
      return null; // do nothing
    }
  }

  /**
   * Left/Right: none moves by glyph, Ctrl by word; other mixes give null.
   */
  protected Granularity modifierToGranularityLeftRight(final KeyEditEvent evt) {
    switch (evt.getModifiers() & ~InputEvent.SHIFT_MASK) {
    case 0:
      return Granularity.GLYPH;
    case InputEvent.CTRL_MASK:
      return Granularity.WORD;
    default:
      return null; // do nothing
    }
  }

  // ----------------------------------------------------------[ cursor motions ]

  /**
   * Moves the cursor to the end of an element of the specified
   * {@link Granularity}.
   */
  public void cursorToEnd(final Granularity g) {
    // For DOCUMENT the caret goes to the end path of the last page, right edge, but only if that
    // page's text is already available; cursorChanged runs either way, and the column is not
    // saved.
    if (null == g) {
      return;
    }

    if (currentCursorPosition.isSet()) {
      switch (g) {
      case DOCUMENT:
        final Document d = getManager().getViewComponent().getDocument();
        if (null != d && d.getPageCount() > 0) {
          // Example: a document of 5 pages gives index 4.
          final Page page = d.getPage(d.getPageCount() - 1);
          final PageTextContent ptc = textContentService.getTextContent(page);
          if (null != ptc) {
            final ElementPath end = ptc.getEndPath();
            if (end.isFullyQualified()) {
              currentCursorPosition.setTo(end, true);
            }
          }
        }
        cursorChanged();
        break;
      default:
        currentCursorPosition.end(g);
        savePrescribedCursorX();
        cursorChanged();
        break;
      }
    }
  }

  /**
   * Moves the cursor to the start of an element of the specified
   * {@link Granularity}.
   */
  public void cursorToStart(final Granularity g) {
    // Mirrors cursorToEnd: DOCUMENT goes to the start path of page 0 on the left edge if its text
    // is ready; other granularities go to the start of the current element and save the column.
    if (null == g) {
      return;
    }

    if (currentCursorPosition.isSet()) {
      switch (g) {
      case DOCUMENT:
        final Document d = getManager().getViewComponent().getDocument();
        if (null != d && d.getPageCount() > 0) {
          final Page page = d.getPage(0);
          final PageTextContent ptc = textContentService.getTextContent(page);
          if (null != ptc) {
            final ElementPath start = ptc.getStartPath();
            if (start.isFullyQualified()) {
              currentCursorPosition.setTo(start, false);
            }
          }
        }
        cursorChanged();
        break;
      default:
        currentCursorPosition.start(g);
        savePrescribedCursorX();
        cursorChanged();
        break;
      }
    }
  }

  /**
   * Moves the cursor backwards to the previous element of the specified
   * {@link Granularity}.
   */
  public void cursorBacktrack(final Granularity g) {
    // DOCUMENT goes to the document start and PAGE jumps to the end of the previous page. Other
    // granularities step back and fall back to the previous page when nothing lies before the
    // caret.
    if (null == g) {
      return;
    }

    if (currentCursorPosition.isSet()) {
      switch (g) {
      case DOCUMENT:
        cursorToStart(g);
        break;
      case PAGE:
        previousPage();
        break;
      default:
        if (!currentCursorPosition.backtrack(g)) {
          previousPage();
        }

        // catch at-right-of-word-situations
        if (anchorSelectionPosition.isSet() && currentCursorPosition.right) {
          // at right on selecting; goto left
          if (!currentCursorPosition.backtrack(g)) {
            previousPage();
          }
        }

        // A glyph move sets a new column, a word move keeps the old one, and line and block moves
        // try to restore it.
        if (g == Granularity.GLYPH) {
          savePrescribedCursorX();
        } else if (g != Granularity.WORD) {
          currentCursorPosition.tryRestoreCursorX(lastPrescribedCursorXPosition);
        }
        break;
      }
      cursorChanged();
    }
  }

  /**
   * Puts the caret on the previous page's end path with right false, only when the caret is not on
   * the first page and that page's text has been extracted; otherwise the caret stays where it is.
   */
  private void previousPage() {
    final Document d = getManager().getViewComponent().getDocument();
    if (null != d) {
      final int pageIndex = d.getPageIndex(currentCursorPosition.getPage());
      if (pageIndex > 0) {
        final Page p = d.getPage(pageIndex - 1);
        final PageTextContent ptc = textContentService.getTextContent(p);
        if (null != ptc) {
          final ElementPath end = ptc.getEndPath();
          if (end.isFullyQualified()) {
            currentCursorPosition.setTo(end, false);
          }
        }
      }
    }
  }

  /**
   * Moves the cursor forwards to the next element of the specified
   * {@link Granularity}.
   */
  public void cursorAdvance(final Granularity g) {
    // Same scheme as cursorBacktrack, but the extra step for a selection is taken before the main
    // step: a caret on a right edge is first moved across, so the main step starts from a left
    // edge.
    if (null == g || !currentCursorPosition.isSet()) {
      return;
    }

    switch (g) {
    case DOCUMENT:
      cursorToEnd(g);
      break;
    case PAGE:
      nextPage();
      break;
    default:
      if (anchorSelectionPosition.isSet() && currentCursorPosition.right) {
        // skip leftward to rightward
        if (!currentCursorPosition.advance(g)) {
          nextPage();
        }
      }

      if (!currentCursorPosition.advance(g)) {
        nextPage();
      }

      if (g == Granularity.GLYPH) {
        savePrescribedCursorX();
      } else if (g != Granularity.WORD) {
        currentCursorPosition.tryRestoreCursorX(lastPrescribedCursorXPosition);
      }
      break;
    }
    cursorChanged();
  }

  /**
   * Moves to the next page's start path, left edge. The bounds check skips a page index below zero
   * and the last page; for example, with 3 pages an index of 2 is not below 2, so there is no
   * move.
   */
  private void nextPage() {
    final Document d = getManager().getViewComponent().getDocument();
    if (null != d) {
      final int i = d.getPageIndex(currentCursorPosition.getPage());
      if (i >= 0 && i < (d.getPageCount() - 1)) {
        final Page p = d.getPage(i + 1);
        final PageTextContent ptc = textContentService.getTextContent(p);
        if (null != ptc) {
          final ElementPath start = ptc.getStartPath();
          if (start.isFullyQualified()) {
            currentCursorPosition.setTo(start, false);
          }
        }
      }
    }
  }

  /**
   * Hides the cursor and clears the current selection.
   */
  public void hideCursor() {
    // cursorChanged, which also clears the selection tool, only runs when a caret was shown.
    if (anchorSelectionPosition.isSet()) {
      anchorSelectionPosition.clear();
    }
    if (currentCursorPosition.isSet()) {
      currentCursorPosition.clear();
      cursorChanged();
    }
  }

  // ---------------------------------------------------------[ state handling ]

  /**
   * The cursor was changed in some way, all is done including:
   * <li>repaint at old and new position and scroll to the new one
   * <li>update the selection of the {@link TextSelectionTool}
   * <li>reset the blinking
   */
  private void cursorChanged() {
    // repaint last
    if (lastCursorPosition.isSet()) {
      // Erases the caret at its previous place.
      repaint(lastCursorPosition);
    }

    // repaint new position (may of course cause a scroll)
    if (currentCursorPosition.isSet()) {
      repaint(currentCursorPosition);

      final ViewComponent vc = getManager().getViewComponent();

      if (null != vc && vc instanceof PageView) {
        // The caret bounds are widened by half their larger side so scrolling leaves room around
        // it; for a caret 1 wide and 12 tall, dx and dy are both 6.
        final Rectangle2D cb = currentCursorPosition.getShape().getBounds2D();
        final double dx = Math.max(cb.getWidth(), cb.getHeight()) / 2f;
        final double dy = dx;

        final Rectangle2D dcb = Rectangles.dilate(cb, dx, dy);

        ((PageView) vc).scrollRectToVisible(currentCursorPosition.getPage(), dcb);
      }
    }

    // pass information to selection tool
    final TextSelectionTool tst = getManager().getTool(TextSelectionTool.class);

    if (null != tst) {
      // Selections are only pushed when both ends exist; otherwise they are cleared, so dropping
      // the anchor or the caret removes the highlight.
      if (currentCursorPosition.isSet() && anchorSelectionPosition.isSet()) {
        tst.setSelections(buildSelection());
      } else {
        tst.setSelections(null);
      }
    }

    // reset blinking
    if (currentCursorPosition.isSet() && !anchorSelectionPosition.isSet()) {
      // The caret blinks only without a selection; blinkStateOn true shows it at once after each
      // move. While selecting, the timer stops and blinkStateOn false keeps the caret hidden.
      blinkStateOn = true;

      if (!cursorBlinkTimer.isRunning()) {
        cursorBlinkTimer.start();
      }
    } else if (cursorBlinkTimer.isRunning()) {
      blinkStateOn = false;
      cursorBlinkTimer.stop();
    }

    // The snapshot is taken last, after all repaints, so the next change erases exactly this
    // position.
    lastCursorPosition.setTo(currentCursorPosition);
  }

  /**
   * Works on copies of both ends and adjusts them by one glyph so the selected glyphs match the
   * caret edges. For a rightward drag the end is pulled back one glyph and, when the anchor is on
   * a right edge, the start is pushed forward one. For a leftward drag the start is pulled back
   * one unless the anchor is on a right edge. Equal ends are left unchanged.
   */
  private List<Selection> buildSelection() {
    ElementPath start = new ElementPath(anchorSelectionPosition.element);
    ElementPath end = new ElementPath(currentCursorPosition.element);

    final boolean selectRightward = end.compareTo(start) > 0;
    final boolean selectLeftward = end.compareTo(start) < 0;

    if (selectRightward) {
      // left end of (last) word
      end.backtrack(Granularity.GLYPH);

      if (anchorSelectionPosition.right) {
        // right end of (first) word
        start.advance(Granularity.GLYPH);
      }
    }

    if (selectLeftward) {
      // right end of (first) word
      // second: don't if flag is set
      if (!anchorSelectionPosition.right) {
        start.backtrack(Granularity.GLYPH);
      }
    }

    // get and return selection, boxed in a list
    return Collections.singletonList(textContentService.getSelectionBetween(currentCursorPosition.getPage(), start, end,
        Granularity.GLYPH));
  }

  // -------------------------------------------------------------[ rendering ]

  private void repaint(final CursorPosition pos) {
    // An unset position has no shape, so there is nothing to repaint.
    if (!pos.isSet()) {
      return;
    }

    // repaint the whole page unless the cursor's page was the last one rendered
    if (null == lastRenderParameters || lastRenderParameters.getPage() != pos.getPage()) {
      getManager().repaint(pos.getPage());
    } else {
      // Three device pixels are converted to page units with the last render settings and added
      // around the caret, so the one-pixel stroke is fully covered.
      double dxy = lastRenderParameters.getRenderControls().getBaseRenderSettings().deviceToBase(3d);
      getManager().repaint(pos.getPage(), Rectangles.dilate(pos.getShape().getBounds2D(), dxy, dxy));
    }
  }

  @Override
  protected void render(final RenderParameters renderParameters, final boolean isToolActivator) {
    // Draws only when a caret is set, on the page being painted and in the visible blink phase; on
    // other pages or in the hidden phase nothing is drawn, which makes the caret blink.
    if ( // non-empty cursor
    currentCursorPosition.isSet() &&
        // cursor element is rendered at all
        currentCursorPosition.element.isFullyQualified() &&
        // cursor shall be rendered on this page
        currentCursorPosition.getPage() == renderParameters.getPage() &&
        // blinked state is set
        blinkStateOn) {

      // Saved so repaint can compute a small dirty area for this page.
      lastRenderParameters = renderParameters;

      Shape shape = currentCursorPosition.getShape();

      Graphics2D g = renderParameters.getGraphics();
      Color oldColor = g.getColor();
      AffineTransform oldTransform = g.getTransform();
      Stroke oldStroke = g.getStroke();
      Composite oldComposite = g.getComposite();

      try {
        // The caret shape is in page units, so the page's base-to-device transform is applied
        // before drawing.
        g.transform(renderParameters.getRenderControls().getBaseRenderSettings()
            .getAffineTransform(renderParameters.getPage().getSize()));
        g.setColor(Color.BLACK);
        // XOR against white makes the caret black on a white background and inverts other colours,
        // so it stays visible on any content.
        g.setXORMode(Color.WHITE);
        // The stroke width is one device pixel converted to page units, so the caret stays one
        // pixel wide at any zoom.
        g.setStroke(new BasicStroke((float) renderParameters.getRenderControls().getBaseRenderSettings().deviceToBase(1)));

        g.draw(shape);
      } finally {
        // The transform, colour, stroke and composite are put back even if drawing throws, so
        // later painting on the same graphics is not changed by the caret.
        g.setTransform(oldTransform);
        g.setColor(oldColor);
        g.setStroke(oldStroke);
        g.setComposite(oldComposite);
      }
    }
  }

}
