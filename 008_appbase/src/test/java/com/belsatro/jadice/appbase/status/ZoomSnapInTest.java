/*
 * Checks that ZoomSnapIn follows the zoom of a PageView put into its context before addNotify.
 * Setting zoom 2 on the view's base render settings must make the combo box at child index 1 show
 * "200%".
 */
package com.belsatro.jadice.appbase.status;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;

import java.awt.EventQueue;
import javax.swing.JComboBox;

import org.junit.Test;

public class ZoomSnapInTest {
  private ZoomSnapIn snapIn;
  private PageView pageView;

  @Test
  public void showsZoomOfPageViewFoundBeforeItWasDisplayable() throws Exception {
    EventQueue.invokeAndWait(() -> {
      snapIn = new ZoomSnapIn();
      pageView = new PageView();
      // the viewer's container finds the page view while the window is not yet shown
      Context.get(snapIn).add(pageView);
      snapIn.addNotify();
    });
    EventQueue.invokeAndWait(() -> pageView.getDocumentControls().getBaseRenderSettings().setZoom(2f));
    // Lets events queued by the zoom change run before the combo box is read.
    EventQueue.invokeAndWait(() -> { });
    assertEquals("200%", ((JComboBox<?>) snapIn.getComponent(1)).getSelectedItem());
  }
}
