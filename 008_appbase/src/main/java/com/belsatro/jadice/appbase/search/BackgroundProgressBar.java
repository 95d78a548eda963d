/*
 * Shows a progress fill behind a content component. A colored panel on the bottom layer grows with
 * the progress fraction, while the content fills the whole pane on the layer above it.
 */
package com.belsatro.jadice.appbase.search;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class BackgroundProgressBar extends JLayeredPane {
  private static final long serialVersionUID = 1L;
  
  private final JComponent contentPane;
  private final JPanel bar;
  private float progress;

  public BackgroundProgressBar( final JComponent contentPane, Color color ) {
    this.contentPane = contentPane;

    bar = new JPanel();
    add( bar );
    setLayer( bar, DEFAULT_LAYER.intValue() );

    add( contentPane );
    setLayer( contentPane, 1 );

    setForeground( color );
  }

  /**
   * Overridden so the foreground color tints the fill panel rather than any text.
   */
  public void setForeground( Color color ) {
    bar.setBackground( color );
  }

  public void doLayout() {
    // Clamped to the pane width: with a width of 200, progress 0.25 gives 50 and progress 1.5
    // gives 200.
    final int barWidth = (int) Math.max( Math.min( progress * getWidth(), getWidth() ), 0.0f );
    bar.setBounds( 0, 0, barWidth, getHeight() );
    contentPane.setBounds( 0, 0, getWidth(), getHeight() );
  }

  public void setProgress( float progress ) {
    if ( this.progress != progress ) {
      this.progress = progress;
      invalidate();
      revalidate();
      repaint();
    }
  }

  @Override
  public Dimension getPreferredSize() {
    return contentPane.getPreferredSize();
  }
}
