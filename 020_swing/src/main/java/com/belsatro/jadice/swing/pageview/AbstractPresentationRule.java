package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderSettingsEvent;

/**
 * A base implementation of the {@link PresentationRule} interface with
 * dummy rule implementation so that implementors don't have to care.
 */
public class AbstractPresentationRule implements PresentationRule {

  /**
   * All callbacks do nothing, so subclasses override only the events they react to.
   */
  @Override
  public void renderSettingChanged(final PageView view, RenderSettingsEvent event) {
    // NOP
  }

  @Override
  public void viewResized(PageView view) {
    // NOP
  }

  @Override
  public void currentPageChanged(PageView view, Page page) {
    // NOP
  }

  @Override
  public void pageLayoutStyleChanged(PageView view, PageView.Layout style) {
    // NOP
  }

}
