/*
 * Registers three component configurers with Jadice, each closing over the given preference store.
 * The preferences are read each time a component is configured, not when configure(ps) runs. The
 * mouse-wheel zoom tool gets its activation modifier. The page view gets its prefetcher, prefetch
 * state and range, render-settings preservation and repaint delay, and the thumbnail view gets two
 * rendering switches. A missing preference falls back to the default passed to its getter.
 */
package com.belsatro.jadice.swing.internal;

import com.belsatro.jadice.document.config.ComponentConfigurer;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.jadice.swing.pageview.MouseWheelZoomTool;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.pageview.Prefetcher;
import com.belsatro.jadice.swing.thumbnailview.ThumbnailView;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.preferences.PreferenceStore;

import java.awt.event.InputEvent;

/**
 * {@link PropertiesConfigurer} implementation for the jadice.swing module.
 * 
 */
public class PropertiesConfigurerImpl implements PropertiesConfigurer {
  private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesConfigurerImpl.class);

  @Override
  public void configure(final PreferenceStore ps) {
    Jadice.registerComponentConfigurer(new ComponentConfigurer<MouseWheelZoomTool>() {
      @Override
      public void configure(MouseWheelZoomTool zoomTool) {
        // Trimmed and lower-cased, so " ALT_MASK " matches "alt_mask"; any value other than the
        // three names keeps the Ctrl default.
        String modifier = ps.getPreferenceAsString("jadice.viewer.mouse-wheel-zoom-support.modifier",
            "ctrl_mask").trim().toLowerCase();
        // Ctrl is the default, so the first branch below only restates it.
        int actModifier = InputEvent.CTRL_DOWN_MASK;
        if ("ctrl_mask".equals(modifier)) {
          actModifier = InputEvent.CTRL_DOWN_MASK;
        } else if ("alt_mask".equals(modifier)) {
          actModifier = InputEvent.ALT_DOWN_MASK;
        } else if ("shift_mask".equals(modifier)) {
          actModifier = InputEvent.SHIFT_DOWN_MASK;
        }
        
        zoomTool.setActivationModifiers(actModifier);
      }
    }, MouseWheelZoomTool.class);
    
    // Add the usual defaults
    Jadice.registerComponentConfigurer(new ComponentConfigurer<PageView>() {
      @Override
      public void configure(PageView pageView) {
        // configure the prefetcher
        String prefetchImpl = ps.getPreferenceAsString("jadice.viewer.page-prefetch", null);
        // Without this preference no prefetcher is set here, and the view keeps whatever it
        // already has.
        if (prefetchImpl != null) {
          try {
            // The preference holds a fully qualified class name; the class needs an accessible
            // no-argument constructor and must implement Prefetcher, or newInstance or the cast
            // throws.
            Class<?> clazz = Class.forName(prefetchImpl);
            Prefetcher prefetcher = (Prefetcher) clazz.newInstance();
            pageView.setPrefetcher(prefetcher);
          } catch (Exception e) {
            // Any failure is only logged: the prefetcher stays unchanged, while the prefetch
            // state, range and other settings below are still applied.
            if (LOGGER.isWarnEnabled())
              LOGGER.warn("Could not access page prefetch implementation: " + e);
          }
        }
        // configure the prefetching enable state
        pageView.setPrefetchEnabled(ps.getPreferenceAsBoolean("jadice.viewer.page-prefetching-enabled",
                true));
        // configure the prefetching range
        pageView.setPrefetchRange(ps.getPreferenceAsInt("jadice.viewer.page-prefetching-range", 1));
        
        // configure the keep render settings property
        pageView.setPreserveRenderSettingsOnDocumentChange(ps.getPreferenceAsBoolean("jadice.viewer.keep-rendersettings", false));
        
        // configure the repaint delay
        pageView.setRepaintDelay(ps.getPreferenceAsInt("jadice.viewer.cumulated.repaint.delay", 100));
      }
    }, PageView.class);
    
    // Add the usual defaults
    Jadice.registerComponentConfigurer(new ComponentConfigurer<ThumbnailView>() {
      @Override
      public void configure(ThumbnailView thumbnailView) {
        // Both switches are read on every configure call; applying the page view's render settings
        // is off by default, while transient page rendering is on.
        thumbnailView.setApplyPageViewRenderSettings(ps.getPreferenceAsBoolean("jadice.sorter.apply-viewer-render-settings", false));
        thumbnailView.setEnableTransientPageRendering(ps.getPreferenceAsBoolean("jadice.sorter.transient-page-rendering", true));
      }
    }, ThumbnailView.class);
  }
}
