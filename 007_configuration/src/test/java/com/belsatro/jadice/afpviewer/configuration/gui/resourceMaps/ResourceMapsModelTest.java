/*
 * Checks how ResourceMapsModel validates the name of a new master map. A name an added master
 * already has, or an empty name, yields a message, and a name carried only by a map added straight
 * to the resource configuration yields null.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceMaps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceConfigProvider;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;

import org.junit.Test;

public class ResourceMapsModelTest {

  @Test
  public void newMapNeedsANameNoOtherMapHasButMayShareAProfilesName() throws Exception {
    ResourceMapsModel model = new ResourceMapsModel(new AfpResourceConfigProvider());
    model.addMaster("Fonts");
    ResourceMap profile = new ResourceMap();
    profile.setLabel("Profile");
    model.getResourceConfiguration().addResourceMap(profile, true);

    assertNotNull(model.validateNewMasterParameters("Fonts"));
    assertNotNull(model.validateNewMasterParameters(""));
    assertNull(model.validateNewMasterParameters("Profile"));
  }
}
