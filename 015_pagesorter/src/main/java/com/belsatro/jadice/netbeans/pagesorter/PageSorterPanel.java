/*
 * Keeps a page sorter bound to the page view of the most recently activated viewer window. The
 * panel listens to the window registry. Activating a ViewerTopComponent rebinds the sorter to that
 * window's PageView, and closing the bound viewer unbinds it. The listener is added in the
 * constructor, re-added in each addNotify and dropped in removeNotify.
 */
package com.belsatro.jadice.netbeans.pagesorter;

import com.belsatro.jadice.netbeans.filetypes.ViewerTopComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.thumbnailview.PageSorter;
import com.belsatro.jadice.swing.thumbnailview.ThumbnailNavigationTool;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class PageSorterPanel extends JPanel implements PropertyChangeListener {
  private final PageSorter        pageSorter;
  private ViewerTopComponent      editor;

  public PageSorterPanel() {
    super();
    this.setLayout(new BorderLayout());
    WindowManager.getDefault().getRegistry().addPropertyChangeListener(this);
    TopComponent localEditor =
        WindowManager.getDefault().getRegistry().getActivated();
    pageSorter = new PageSorter();
    // Makes a single click on a thumbnail trigger navigation.
    pageSorter.getThumbnailView().getToolManager()
        .getTool(ThumbnailNavigationTool.class).setNavigationClickCount(1);
    // If no viewer is active at construction, the sorter starts without a page view and waits for
    // an activation event.
    if (localEditor instanceof ViewerTopComponent) {
      editor = (ViewerTopComponent) localEditor;
      pageSorter.setPageView(editor.getLookup().lookup(PageView.class));
    }
    this.add(pageSorter);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Re-registered when shown again; removing first keeps a single registration.
    WindowManager.getDefault().getRegistry().removePropertyChangeListener(this);
    WindowManager.getDefault().getRegistry().addPropertyChangeListener(this);
    // While hidden the panel has no listener, so a viewer closed in that time never reached
    // propertyChange; the stale binding is cleared here instead.
    if (editor != null && !editor.isOpened()) {
      editor = null;
      pageSorter.setPageView(null);
    }
    // Takes up a viewer activated while the panel was hidden.
    propertyChange(new PropertyChangeEvent(this, TopComponent.Registry.PROP_ACTIVATED, null, null));
  }

  @Override
  public void removeNotify() {
    WindowManager.getDefault().getRegistry().removePropertyChangeListener(this);
    super.removeNotify();
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if (TopComponent.Registry.PROP_TC_CLOSED.equals(evt.getPropertyName())) {
      // The closed component arrives as the event's new value; only closing the bound viewer
      // unbinds, and other windows closing are ignored.
      if (editor == evt.getNewValue()) {
        editor = null;
        pageSorter.setPageView(null);
      }
    } else if (TopComponent.Registry.PROP_ACTIVATED.equals(evt.getPropertyName())) {
      // Reads the registry rather than the event values, which is why addNotify can pass a
      // synthetic event with null values.
      TopComponent newActivated = WindowManager.getDefault().getRegistry().getActivated();
      // Activating a non-viewer window, such as this sorter's own window, keeps the current
      // binding, so the sorter stays on the last viewer.
      if (editor != newActivated && newActivated instanceof ViewerTopComponent) {
        editor = (ViewerTopComponent) newActivated;
        pageSorter.setPageView(newActivated.getLookup().lookup(PageView.class));
      }
    }
  }
}
