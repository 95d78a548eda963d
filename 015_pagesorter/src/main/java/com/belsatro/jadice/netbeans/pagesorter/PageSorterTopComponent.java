/*
 * Hosts a PageSorterPanel in a window that is always persisted, named and given a tooltip from
 * Bundle, and tied to the page sorter's help context ID. Persistence writes only a version
 * property, and reading it back has no effect.
 */
package com.belsatro.jadice.netbeans.pagesorter;

import com.belsatro.jadice.netbeans.windows.TopComponentWithHelp;

import java.awt.BorderLayout;
import java.util.Properties;

import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

/**
 * Top component which opens the Page Sorter
 */
@TopComponent.Description(
                          preferredID = PageSorterTopComponent.TC_PREFERRED_ID,
                          persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class PageSorterTopComponent
    extends TopComponentWithHelp {
  static final String TC_PREFERRED_ID = "PageSorterTopComponent";

  public PageSorterTopComponent() {
    initComponents();
    setName(Bundle.CTL_PageSorterTopComponent());
    setToolTipText(Bundle.HINT_PageSorterTopComponent());
  }

  private PageSorterPanel pageSorterPanel1;

  private void initComponents() {
    this.pageSorterPanel1 = new PageSorterPanel();
    setLayout(new BorderLayout());
    // "Center" is the BorderLayout center region, so the panel fills the whole window.
    add(this.pageSorterPanel1, "Center");
  }

  /**
   * The open and close hooks do nothing because the panel manages its own registry listener
   * through addNotify and removeNotify.
   */
  @Override
  public void componentOpened() {
  }

  @Override
  public void componentClosed() {
  }

  void writeProperties(java.util.Properties p) {
    p.setProperty("version", "1.0");
  }

  void readProperties(java.util.Properties p) {
    p.getProperty("version");
  }

  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("com.belsatro.jadice.netbeans.pagesorter");

  }
}
