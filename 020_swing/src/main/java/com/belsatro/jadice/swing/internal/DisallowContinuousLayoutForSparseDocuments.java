package com.belsatro.jadice.swing.internal;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.internal.sparse.SparseDocument;
import com.belsatro.jadice.swing.pageview.AbstractPresentationRule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.pageview.PageView.Layout;

/**
 * {@link PresentationRule} for internal use only. 
 */
public class DisallowContinuousLayoutForSparseDocuments extends AbstractPresentationRule {
  
  @Override
  public void pageLayoutStyleChanged(PageView pageView, Layout style) {
    fixLayoutStyle(pageView, style);
  }

  @Override
  public void currentPageChanged(PageView pageView, Page page) {
    fixLayoutStyle(pageView, pageView.getPageLayoutStyle());
  }
  
  /**
   * Re-run on page changes as well as on layout changes, so the layout style is checked again on
   * every page change.
   */
  private void fixLayoutStyle(PageView pageView, Layout style) {
    // Only sparse documents are restricted in their layout. 
    UIDocument d = pageView.getDocument();
    // A view without a document, or a non-sparse document, keeps any layout.
    if (null == d || !(d instanceof SparseDocument)) {
      return;
    }
    
    // Page and spread layouts are allowed.
    switch (style) {
      case PAGE:
      case SPREAD:
        // Every other style falls through the switch and is forced to PAGE.
        return;
    }

    // Any other layout is replaced by a page layout
    pageView.setPageLayoutStyle(Layout.PAGE);
  }
}
