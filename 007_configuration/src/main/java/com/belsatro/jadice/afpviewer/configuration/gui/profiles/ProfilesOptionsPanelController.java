/*
 * Connects the profiles page to the generic resource options controller by building a
 * ProfilesPanel bound to this controller and naming the profiles help topic.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;

import org.openide.util.HelpCtx;

public final class ProfilesOptionsPanelController extends
    AfpResourceOptionsPanelController {

  @Override
  protected ProfilesPanel createPanel() {
    return new ProfilesPanel(this);
  }

  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("com.belsatro.jadice.afpviewer.configuration.profile");
  }
}
