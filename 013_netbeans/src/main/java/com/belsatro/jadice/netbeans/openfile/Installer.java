package com.belsatro.jadice.netbeans.openfile;

import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;

import org.openide.modules.ModuleInstall;

/**
 * Installer encapsulating settings that should be applied, when the module is activated.<br>
 */
public class Installer extends ModuleInstall {
    /**
     * Invoked by the NetBeans module system when the module is loaded; configuration is applied
     * before the recent files list is set up.
     */
    @Override
    public void restored() {
        // apply the jadice properties configuration
        JadicePropertiesConfiguration.configure();
        // initialize the recent files list
        RecentFiles.init();
    }
}
