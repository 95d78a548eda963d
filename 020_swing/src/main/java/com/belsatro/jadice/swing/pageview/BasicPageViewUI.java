package com.belsatro.jadice.swing.pageview;

import com.belsatro.util.swing.Painter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

/**
 * Basic implementation of the PageView appearance. This
 * implementation paints a handfull of plain {@link RenderedPage}s.
 */
public class BasicPageViewUI extends PageViewUI {
     /**
      * Called reflectively by the Swing UI machinery; each component gets its own delegate, and
      * the component itself is not needed to create it.
      */
     @SuppressWarnings("unused")
    public static ComponentUI createUI(JComponent comp) {
         return new BasicPageViewUI();
     }
     
     /**
      * This ensures that the component's borders are installed with their user-
      * and not with their UI defaults.
      * 
      * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
      */
    public void installUI(JComponent c) {
        PageView pv = (PageView) c;
        Border pageBorder = pv.getPageBorder();
        // Replace the border only when it is absent or came from UI defaults (UIResource), so a
        // border the application set survives a look-and-feel change.
        if(pageBorder == null || pageBorder instanceof UIResource){
            pv.setPageBorder(UIManager.getBorder("PageView.pageBorder"));
        }
        Border currentPageBorder = pv.getCurrentPageBorder();
        if(currentPageBorder == null || currentPageBorder instanceof UIResource){
            pv.setCurrentPageBorder(UIManager.getBorder("PageView.currentPageBorder"));
        }
    }
    
    /**
     * Reset the component's borders to null, if the current borders have been set to the UI defaults.
     * 
     * @see javax.swing.plaf.ComponentUI#uninstallUI(javax.swing.JComponent)
     */
    public void uninstallUI(JComponent c){
        PageView pv = (PageView) c;
        
        Border pageBorder = pv.getPageBorder();
        // Only borders from UI defaults are cleared; borders set by the application stay on the
        // component.
        if(pageBorder != null && pageBorder instanceof UIResource){
            pv.setPageBorder(null);
        }
        Border currentPageBorder = pv.getCurrentPageBorder();
        if(currentPageBorder != null && currentPageBorder instanceof UIResource){
            pv.setCurrentPageBorder(null);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        return ((PageView) c).getPreferredPageLayoutSize();
    }

    /**
     * Paints the decorations for a page. The decorations include possible selection feedback.
     * 
     * @param g
     *            The graphics in the page's coordinate system
     * @param c
     *            The pageView on which to paint
     * @param pageBounds
     *            A rectangle which specifies the page bounds in the destination
     *            coordinate space
     * @param isCurrentPage
     *            Whether or not paint the current page decorations
     */
    @Override
    public void paintPageDecoration(Graphics2D g, JComponent c, Rectangle pageBounds, boolean isCurrentPage) {
        Border border;
        if (isCurrentPage){
            border = ((PageView)c).getCurrentPageBorder();
        } else {
            border = ((PageView)c).getPageBorder();
        }

        if (null != border) {
            Insets insets = border.getBorderInsets(c);

            // The border is drawn outside the page: the insets grow the rectangle on every side,
            // e.g. a page at (10,10,100,200) with insets of 2 gets its border at (8,8,104,204).
            border
                    .paintBorder(
                            c,
                            g,
                            pageBounds.x - insets.left,
                            pageBounds.y - insets.top,
                            pageBounds.width + insets.left + insets.right,
                            pageBounds.height + insets.top + insets.bottom);
        }
    }

    /**
     * Paints the background for the page display of the the document. By
     * default, this is generates a background depending on the view's
     * background.
     * 
     * @param g
     *            The graphics in the component's coordinate system
     * @param c
     *            The pageView on which to paint
     */
    @Override
    public void paintBackground(Graphics2D g, JComponent c) {
        // The UI default wins over the component background and may be a Color or a Painter.
        Object bgPainter = UIManager.get("PageView.background");

        if (null == bgPainter) {
            bgPainter = c.getBackground();
        }

        // no proper painter - no background
        if (null == bgPainter) {
            return;
        }

        // Any other value type is ignored and leaves the background unpainted.
        if (bgPainter instanceof Color) {
            g.setColor((Color) bgPainter);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        } else if (bgPainter instanceof Painter) {
            Rectangle visibleRect = c.getVisibleRect();

            // The Painter works relative to the visible rectangle's origin; the translation is
            // undone below so later painting on this Graphics is not shifted.
            g.translate(visibleRect.x, visibleRect.y);

            ((Painter) bgPainter).paint(
                        g,
                        null,
                        c.getWidth(),
                        c.getHeight());
            
            g.translate(-visibleRect.x, -visibleRect.y);
        } else {
            // unknown background type .. we just do not care
        }
    }
}
