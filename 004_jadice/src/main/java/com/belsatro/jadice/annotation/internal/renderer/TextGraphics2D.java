package com.belsatro.jadice.annotation.internal.renderer;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.DebugGraphics;
import javax.swing.JComponent;

/**
 * A graphics context that draws nothing but collects the text painted into it, one entry per row
 * of the component, so that painting a wrapping text component into it yields the component's
 * wrapped lines, empty ones included. Pieces drawn on one row (split at tabs) are joined with a tab.
 */
public class TextGraphics2D extends DebugGraphics {

  private final List<String> lines;

  private final Graphics graphics;

  /** The baseline of the first row and the height of a row, from the component's font. */
  private final int firstBaseline;
  private final int rowHeight;

  /**
   * @param lines the list receiving the painted rows
   * @param component the component to be painted; its font gives the rows
   */
  public TextGraphics2D(final List<String> lines, final JComponent component) {
    this(lines, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(),
        component.getInsets().top + component.getFontMetrics(component.getFont()).getAscent(),
        Math.max(1, component.getFontMetrics(component.getFont()).getHeight()));
    setFont(component.getFont());
  }

  private TextGraphics2D(final List<String> lines, final Graphics graphics, final int firstBaseline,
      final int rowHeight) {
    super(graphics);
    this.lines = lines;
    this.graphics = graphics;
    this.firstBaseline = firstBaseline;
    this.rowHeight = rowHeight;
  }

  @Override
  public Graphics create() {
    return new TextGraphics2D(lines, graphics.create(), firstBaseline, rowHeight);
  }

  @Override
  public Graphics create(final int x, final int y, final int width, final int height) {
    return new TextGraphics2D(lines, graphics.create(x, y, width, height), firstBaseline - y, rowHeight);
  }

  @Override
  public void drawString(final String text, final int x, final int y) {
    final int row = Math.max(0, (y - firstBaseline) / rowHeight);
    while (lines.size() <= row)
      lines.add("");
    lines.set(row, lines.get(row).isEmpty() ? text : lines.get(row) + "\t" + text);
  }

  @Override
  public void drawChars(final char[] data, final int offset, final int length, final int x, final int y) {
    drawString(new String(data, offset, length), x, y);
  }
}
