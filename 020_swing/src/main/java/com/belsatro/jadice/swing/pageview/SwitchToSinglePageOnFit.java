/*
 * Keeps a page view's layout and its dynamic zoom mode consistent in both directions. When the
 * view's settings report that dynamicZoomMode changed to anything other than none, the layout is
 * forced to PAGE. When the layout changes to any style other than PAGE, the dynamic zoom mode is
 * reset to none. A change to PAGE leaves the zoom mode alone, so the layout switch made by the
 * first rule keeps the zoom mode it reacted to.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.render.RenderSettingsEvent;

/**
* This presentation rule takes care of switching the {@link PageView} to
* {@link PageView.Layout#PAGE} mode as soon as a dynamic zoom mode is
* selected.
*/
public class SwitchToSinglePageOnFit extends AbstractPresentationRule {

   /*
    * (non-Javadoc)
    * 
    * @see com.belsatro.jadice.swing.pageview.AbstractPresentationRule#renderSettingChanged(com.belsatro.jadice.swing.pageview.PageView,
    *      com.belsatro.jadice.document.render.RenderSettingsEvent)
    */
   @Override
   public void renderSettingChanged(PageView pageView, RenderSettingsEvent e) {
      if (e.getSource() instanceof PageViewSettings
            && e.getPropertyName().equals("dynamicZoomMode")) {
         // The new mode is read from the current page controls' settings, not from the event
         // itself.
         PageViewSettings settings = pageView.getCurrentPageControls().getSettings(PageViewSettings.class);
         if (settings.getDynamicZoomMode() != PageViewSettings.ZOOM_MODE_NONE) {
            if (pageView.getPageLayoutStyle() != PageView.Layout.PAGE) {
               pageView.setPageLayoutStyle(PageView.Layout.PAGE);
            }
         }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.belsatro.jadice.swing.pageview.AbstractPresentationRule#pageLayoutStyleChanged(com.belsatro.jadice.swing.pageview.PageView,
    *      com.belsatro.jadice.swing.pageview.PageView.Layout)
    */
   @Override
   public void pageLayoutStyleChanged(PageView pageView, PageView.Layout newStyle) {
      if (newStyle != PageView.Layout.PAGE) {
         PageViewSettings settings = pageView.getCurrentPageControls().getSettings(PageViewSettings.class);
         settings.setDynamicZoomMode(PageViewSettings.ZOOM_MODE_NONE);
      }
   }
}
