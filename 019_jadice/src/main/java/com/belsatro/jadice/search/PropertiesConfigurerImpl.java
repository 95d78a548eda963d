/*
 * Registers a configurer with Jadice that sets each TextSelectionTool's drag-selection activation
 * button from a preference: the right mouse button when the preference is true, otherwise the
 * left.
 */
package com.belsatro.jadice.search;

import com.belsatro.jadice.document.config.ComponentConfigurer;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.util.preferences.PreferenceStore;

import java.awt.event.InputEvent;

public class PropertiesConfigurerImpl implements PropertiesConfigurer {
  
  @Override
  public void configure(final PreferenceStore ps) {
    ComponentConfigurer<TextSelectionTool> tstc = new ComponentConfigurer<TextSelectionTool>() {
      @Override
      public void configure(TextSelectionTool component) {
        // The preference is read each time a tool is configured, not at registration; if it is
        // unset, the default false selects BUTTON1.
        int mask = ps.getPreferenceAsBoolean("jadice.addon.search.dragselection.rightmousebutton", false) ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        component.setActivationModifiers(mask);
      }
    };
    
    Jadice.registerComponentConfigurer(tstc, TextSelectionTool.class);
  }
  
}
