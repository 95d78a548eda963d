/*
 * Tests ProfilesModel's rules for naming a new profile and AddMapToProfileValidator's detection of
 * resource maps that clash. ConfigUtils points at a configuration file that does not exist, so
 * each AfpResourceConfigProvider starts out empty, and map creates a ResourceMap and registers it
 * in the given configuration.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.afpviewer.configuration.AfpViewerConfigUtils;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceConfigProvider;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourcesConfiguration;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.jadice.netbeans.utilities.AddValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProfilesModelTest {

  /**
   * The configuration of the tests, found by AfpResourceConfigProvider in the default Lookup; its
   * file does not exist, so every provider starts with an empty configuration.
   */
  public static class ConfigUtils extends AfpViewerConfigUtils {
    public ConfigUtils() {
      super("no-such-resource-configuration.xml");
    }
  }

  /**
   * Sets label, prefix and resource type; passing null for prefix and type gives an untyped map.
   */
  static ResourceMap map(ResourcesConfiguration config, String label, String prefix, ResourceLoader.Type type) {
    ResourceMap map = new ResourceMap();
    map.setLabel(label);
    map.setPrefix(prefix);
    map.setResourceType(type);
    config.addResourceMap(map, false);
    return map;
  }

  @Test
  public void newProfileNeedsAnUnusedNonBlankName() throws Exception {
    ProfilesModel model = new ProfilesModel(new AfpResourceConfigProvider());
    // The first profile added gets index 0.
    assertEquals(0, model.addMaster("Default"));

    // A non-null result is an error: a duplicate name and a blank name are refused, while
    // "default", which differs only in case, is accepted.
    assertNotNull(model.validateNewMasterParameters("Default"));
    assertNotNull(model.validateNewMasterParameters("  "));
    assertNull(model.validateNewMasterParameters("default"));
  }

  @Test
  public void mapsConflictOnEqualPrefixAndType() throws Exception {
    ResourcesConfiguration config = new AfpResourceConfigProvider().getConfiguration();
    ResourceMap assigned = map(config, "A", "X", ResourceLoader.Type.Overlay);
    ResourceMap sameAsAssigned = map(config, "B", "X", ResourceLoader.Type.Overlay);
    ResourceMap untyped1 = map(config, "C", null, null);
    ResourceMap untyped2 = map(config, "D", null, null);
    ResourceMap otherType = map(config, "E", "X", ResourceLoader.Type.PageSegment);

    // The first list holds the map already assigned and the second the maps being added: "B" has
    // the same prefix and type as "A", "C" and "D" are both untyped, and "E" differs from "A" only
    // in type.
    List<AddValidator.Conflict> conflicts = new AddMapToProfileValidator().canAdd(Collections.singletonList(assigned),
        Arrays.asList(sameAsAssigned, untyped1, untyped2, otherType));

    // Exactly two conflicts are expected, since "E" clashes with nothing: first assigned against
    // the new "B", then "C" against another map within the selection.
    assertEquals(2, conflicts.size());
    assertSame(assigned, conflicts.get(0).getSelectedElement());
    assertSame(sameAsAssigned, conflicts.get(0).getConflictingElement());
    assertFalse(conflicts.get(0).isConflictWithinSelection());
    assertSame(untyped1, conflicts.get(1).getConflictingElement());
    assertTrue(conflicts.get(1).isConflictWithinSelection());
  }
}
