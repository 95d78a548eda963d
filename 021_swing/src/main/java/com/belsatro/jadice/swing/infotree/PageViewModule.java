package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.swing.pageview.PageView;

/**
 * A module which allows the attachment of a page-view to its instances. When
 * receiving user selection events concerning {@link com.belsatro.jadice.document.Page pages}
 * the module can notify a {@link #setPageView(com.belsatro.jadice.swing.pageview.PageView)}
 * page view. This is left to the concrete implementation in the plugged in
 * {@link com.belsatro.util.swing.flextree.TreeSelectionHandler selection listener}.
 */
public interface PageViewModule
{
  /**
   * Sets the view that user page selections should drive. PageModule's default constructor passes
   * null, leaving no view attached.
   */
  void setPageView(PageView view);
}
