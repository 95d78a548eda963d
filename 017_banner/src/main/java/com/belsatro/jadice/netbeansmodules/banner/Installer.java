package com.belsatro.jadice.netbeansmodules.banner;

import org.openide.modules.ModuleInstall;

/**
 * Sets the property that tells NetBeans which menu bar instance to use.
 */
public class Installer extends ModuleInstall {

  @Override
  public void restored() {
    // Points NetBeans at the menu bar instance registered under this config path.
    System.setProperty("netbeans.winsys.menu_bar.path", "LookAndFeel/MenuBar.instance");
  }
}
