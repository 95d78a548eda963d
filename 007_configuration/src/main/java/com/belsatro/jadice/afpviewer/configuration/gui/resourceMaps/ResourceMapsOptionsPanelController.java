/*
 * Gives the options framework the resource maps panel and its help context id; all other
 * controller behaviour comes from AfpResourceOptionsPanelController.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceMaps;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;

import org.openide.util.HelpCtx;

public final class ResourceMapsOptionsPanelController extends AfpResourceOptionsPanelController {

  @Override
  protected ResourceMapsPanel createPanel() {
    return new ResourceMapsPanel(this);
  }

  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("com.belsatro.jadice.afpviewer.configuration.resourceMap");
  }

}
