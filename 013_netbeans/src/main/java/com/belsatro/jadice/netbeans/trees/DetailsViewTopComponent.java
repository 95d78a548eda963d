package com.belsatro.jadice.netbeans.trees;

import com.belsatro.jadice.netbeans.windows.TopComponentWithHelp;
import com.belsatro.util.swing.flextree.DetailViewFeature;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which displays the details of the selection in the active info tree.
 *
 */
@TopComponent.Description(
  preferredID = "DetailsViewTopComponent",
  persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class DetailsViewTopComponent extends TopComponentWithHelp implements PropertyChangeListener {

  private InfoTreeTopComponent treeView;
  private DetailViewFeature detailFeature;

  public DetailsViewTopComponent() {
    initComponents();
    setName(Bundle.CTL_DetailsViewTopComponent());
    setToolTipText(Bundle.HINT_DetailsViewTopComponent());
    putClientProperty(
        "netbeans.winsys.tc.keep_preferred_size_when_slided_in", Boolean.TRUE); //$NON-NLS-1$
  }

  /**
   * Called from within the constructor to initialize the component.
   */
  private void initComponents() {
    setLayout(new BorderLayout());
  }

  @Override
  public void componentOpened() {
    // Window activation changes call propertyChange, which moves the detail feature to the active
    // info tree.
    WindowManager.getDefault().getRegistry().addPropertyChangeListener(this);
    if (treeView != null) {
      // Reinstalls the detail feature that componentClosed removed from the followed tree.
      propertyChange(null);
    }
  }

  @Override
  public void componentClosed() {
    WindowManager.getDefault().getRegistry().removePropertyChangeListener(this);
    if (detailFeature != null) {
      detailFeature.uninstall();
      detailFeature = null;
    }
  }

  void writeProperties(Properties p) {
    // Only a version marker is persisted.
    p.setProperty("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  void readProperties(Properties p) {
    p.getProperty("version"); //$NON-NLS-1$
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    TopComponent localTreeView = WindowManager.getDefault().getRegistry().getActivated();

    // The activated becomes a new tree view
    if (localTreeView != treeView && localTreeView instanceof InfoTreeTopComponent) {
      treeView = (InfoTreeTopComponent) localTreeView;
    }

    // If the detail feature is installed on another tree, uninstall it
    if (detailFeature != null && treeView != null
        && detailFeature.getFlextree() != treeView.getInfoTree()) {
      // Removed from the old tree before the feature is installed on the new one.
      detailFeature.uninstall();
    }

    // If there is a tree view, install the detail feature on its tree
    if (treeView != null
        && (detailFeature == null || detailFeature.getFlextree() != treeView.getInfoTree())) {
      // Installs only when there is no feature yet or it sits on another tree, so repeated events
      // do not install it twice.
      detailFeature = DetailViewFeature.install(treeView.getInfoTree(), this);
    }
  }

  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("com.belsatro.jadice.netbeans.trees.details"); //$NON-NLS-1$
  }
}
