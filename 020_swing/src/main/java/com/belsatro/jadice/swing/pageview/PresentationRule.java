package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderSettingsEvent;

/**
 * To actively control page layout and formatting a presentation rule can be used.
 * 
 */
public interface PresentationRule {
  /**
   * Called by PresentationRuleManager for every registered rule; view is the view where the change
   * happened.
   */
  public void renderSettingChanged(PageView view, RenderSettingsEvent evt);

  public void viewResized(PageView view);

  public void currentPageChanged(PageView view, Page newPage);

  public void pageLayoutStyleChanged(PageView view, PageView.Layout layoutStyle);
}
