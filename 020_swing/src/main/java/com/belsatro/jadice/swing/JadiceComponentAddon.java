package com.belsatro.jadice.swing;

import com.belsatro.jadice.swing.internal.gui.GlobalJadiceComponentAddon;
import com.belsatro.util.swing.plaf.AbstractComponentAddon;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

/**
 * component addons for jadice components
 */
public class JadiceComponentAddon extends AbstractComponentAddon {

  static {
    // register addon for global jadice components
    LookAndFeelAddons.contribute(new GlobalJadiceComponentAddon());
  }

  /**
   * Create new JadiceComponentAddon with the specified name.
   * 
   * @param name name of the addon
   */
  protected JadiceComponentAddon(String name) {
    // Instances come only from subclasses. The global jadice addon is contributed once, when this
    // class is first initialized.
    super(name);
  }
}
