/*
 * Hosts a SearchPanel in its own frame, whose root pane carries a context holding the page view to
 * search. setPageView stores the view there, getPageView reads it back, and setVisible uses it to
 * place the frame beside the viewer's window. Escape or closing disposes the frame, after which
 * the panel is reset. Each activation refocuses the search field.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextUtils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SearchFrame extends JFrame {
  private static final long serialVersionUID = -8834195717857201832L;

  private class SearchWindowListener extends WindowAdapter {

    @Override
    public void windowActivated( WindowEvent e ) {
      searchPanel.getSearchField().requestFocusInWindow();
    }

    @Override
    public void windowClosed( WindowEvent e ) {
      searchPanel.reset();
    }
  }

  private final SearchPanel searchPanel;

  public SearchFrame() throws MissingResourceException {
    Context.install( getRootPane(), Context.Children.ACTIVE, Context.Ancestors.ALL );

    setIconImage( (Image) UIManager.get( "Jadice.window.icon.image" ) );
    
    // Disposing rather than hiding makes windowClosed fire, which resets the panel.
    this.setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    this.searchPanel = new SearchPanel();
    this.setTitle( I18N.getBundle( getClass() ).getString( "frame.title" ) );

    this.getContentPane().add( searchPanel );

    getRootPane().registerKeyboardAction( new AbstractAction( "Abbrechen" ) {
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        SearchFrame.this.dispose();
      }
    }, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );

    this.addWindowListener( new SearchWindowListener() );

    // Packed after the panel is added, so the size read in setVisible fits the panel.
    this.pack();
  }

  public PageView getPageView() {
    return ContextUtils.findFirst( Context.get( getRootPane() ), PageView.class );
  }

  public void setPageView( PageView pageView ) {
    ContextUtils.replace( getRootPane(), pageView, PageView.class );
  }

  @Override
  public void setVisible( boolean b ) {
    final PageView pageView = getPageView();

    // Placement needs a page view; without one, the location is left unchanged.
    if ( b && null != pageView ) {
      Window p = SwingUtilities.getWindowAncestor( pageView );
      Point location = p.getLocation();
      Dimension size = getSize();

      Rectangle screenBounds = p.getGraphicsConfiguration().getBounds();
      // Places the frame just left of the viewer's window, clamped to the screen's left edge and
      // moved 20 px down when clamped. For example, a window at x 100, a frame width of 300 and a
      // screen at x 0 give x 0, with y raised by 20.
      setLocation( Math.max( location.x - size.width, screenBounds.x ), location.y + ( ( location.x - size.width ) >= screenBounds.x ? 0 : 20 ) );
    }
    super.setVisible( b );
  }
}
