/*
 * Base window that shows a FlexibleTree for the document of the page view in the viewer window
 * that was activated last. It follows the window registry: activating a ViewerTopComponent rebinds
 * the tree to that viewer's page view, and closing the followed viewer unbinds it and shows a
 * placeholder input. setPageView moves the document listener, tree input, context entry and
 * PageViewModule links from the old view to the new one. Subclasses supply tree modules in
 * populateTreeModules, which runs during construction before the first page view is bound. Tree
 * selections are copied into the component's context.
 */
package com.belsatro.jadice.netbeans.trees;

import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.netbeans.filetypes.ViewerTopComponent;
import com.belsatro.jadice.netbeans.windows.TopComponentWithHelp;
import com.belsatro.jadice.swing.infotree.PageViewModule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.SelectionHandlerFeature;
import com.belsatro.util.swing.flextree.TreeModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Base class for the info trees of this module.
 */
public abstract class InfoTreeTopComponent extends TopComponentWithHelp implements PropertyChangeListener {

  private FlexibleTree infoTree;
  /**
   * The viewer being followed; null when none is.
   */
  private ViewerTopComponent editor;
  private PageView pageView;

  /**
   * setPageView registers this only for the "document" property, so the tree input follows a
   * document swap inside the same page view.
   */
  private final PropertyChangeListener pageViewListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("document")) {
        UIDocument<Component> doc = InfoTreeTopComponent.this.getPageView().getDocument();
        InfoTreeTopComponent.this.getInfoTree().setInput(doc);
      }
    }
  };

  public InfoTreeTopComponent() {
    initComponents();
    putClientProperty("netbeans.winsys.tc.keep_preferred_size_when_slided_in", Boolean.TRUE); //$NON-NLS-1$
  }

  protected PageView getPageView() {
    return pageView;
  }

  protected void setPageView(PageView pageView) {
    // Unhooks the old view first, so its listener and context entry don't outlive the rebinding.
    if (null != getPageView()) {
      getPageView().removePropertyChangeListener("document", pageViewListener);
      getInfoTree().setInput(""); // cleanup a bit the model //$NON-NLS-1$
      ContextUtils.removeByClass(infoTree, PageView.class);
    }

    this.pageView = pageView;

    // Runs even when pageView is null, so PageViewModules are also told when no view is bound.
    for (TreeModule m : infoTree.getTreeModules()) {
      if (m instanceof PageViewModule) {
        ((PageViewModule) m).setPageView(pageView);
      }
    }

    if (null != getPageView()) {
      getPageView().addPropertyChangeListener("document", pageViewListener);
      getInfoTree().setInput(getPageView().getDocument());
      ContextUtils.add(getInfoTree(), getPageView());
    }

    // The root is selected after every rebinding, including to null, so the context updater
    // replaces the previous selection.
    getInfoTree().setSelectionPath(getInfoTree().getRootPath());
  }

  public FlexibleTree getInfoTree() {
    return infoTree;
  }

  private void initComponents() {
    setLayout(new BorderLayout());
    // infoTree must exist before the selection listener, the selection feature and the modules are
    // attached to it.
    infoTree = new FlexibleTree();
    add(new JScrollPane(infoTree), BorderLayout.CENTER);
    Context.install(this, Context.Children.ACTIVE, Context.Ancestors.ALL);

    // Picks up a viewer already active when this window is built.
    TopComponent localEditor = WindowManager.getDefault().getRegistry().getActivated();
    if (localEditor instanceof ViewerTopComponent) {
      editor = (ViewerTopComponent) localEditor;
    }

    getInfoTree().addTreeSelectionListener(new ContextUpdater());

    SelectionHandlerFeature.install(getInfoTree());

    // Modules are populated before setPageView so that the loop in setPageView reaches their
    // PageViewModules.
    populateTreeModules();
    if (editor != null) {
      setPageView(editor.getPageView());
    }
  }

  protected abstract void populateTreeModules();

  @Override
  public void componentOpened() {
    WindowManager.getDefault().getRegistry().addPropertyChangeListener(this);
    // Catches up with the viewer closed or activated while this component was closed.
    if (editor != null && !editor.isOpened()) {
      // The closed viewer is passed as the new value so the check in propertyChange matches the
      // field.
      propertyChange(new PropertyChangeEvent(this, TopComponent.Registry.PROP_TC_CLOSED, null, editor));
    }
    // This event carries no values; propertyChange asks the registry directly for the activated
    // window.
    propertyChange(new PropertyChangeEvent(this, TopComponent.Registry.PROP_ACTIVATED, null, null));
  }

  @Override
  public void componentClosed() {
    WindowManager.getDefault().getRegistry().removePropertyChangeListener(this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // If the ViewerTopComponent closes listen to that event set the editor field to null
    // and reset the tree
    if (TopComponent.Registry.PROP_TC_CLOSED.equals(evt.getPropertyName())
        && editor == evt.getNewValue()) {
      // Order matters: setPageView(null) sets an empty input, and the placeholder set next
      // replaces it.
      editor = null;
      setPageView(null);
      infoTree.setInput("No Document"); //$NON-NLS-1$
    }

    // otherwise listen to the ViewerTopComponents activated event
    if (TopComponent.Registry.PROP_ACTIVATED.equals(evt.getPropertyName())) {
      TopComponent newActivated = WindowManager.getDefault().getRegistry().getActivated();
      // Activating a window that is not a viewer, such as this tree, keeps the current binding.
      if (editor != newActivated && newActivated instanceof ViewerTopComponent) {
        editor = (ViewerTopComponent) newActivated;
        setPageView(editor.getPageView());
      }
    }
  }

  /**
   * Mirrors the tree selection into this window's context.
   */
  private class ContextUpdater implements TreeSelectionListener {
    @Override
    public void valueChanged(TreeSelectionEvent e) {
      final Context context = Context.get(InfoTreeTopComponent.this);

      // Without an installed context, selections are not propagated.
      if (context != null) {
        TreePath[] selectionPaths = InfoTreeTopComponent.this.infoTree.getSelectionPaths();

        if (null != selectionPaths) {
          // For two selected rows, the context is replaced by the two node objects at the ends of
          // their paths.
          List<Object> selectedElements = new ArrayList<Object>(selectionPaths.length);
          for (TreePath p : selectionPaths) {
            selectedElements.add(p.getLastPathComponent());
          }

          ContextUtils.replace(context, selectedElements);
        }
        else {
          // A null selection, such as after the tree loses all selected rows, empties the context.
          context.clear();
        }
      }
    }
  }
}
