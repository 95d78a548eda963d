/*
 * Validates a file-based resource location by combining the shared details check with a check that
 * the path names an existing directory. All resulting messages are joined, each followed by a
 * newline. The result is null when no location is selected or when both checks pass.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceFileLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class ResourceFileLocationModel extends ResourceLocationDetailsModel<ResourceFileLocation> {

  public ResourceFileLocationModel(final ResourceLocationsModel masterModel) {
    super(masterModel);
  }

  @Override
  protected String validateDetail() throws ResourceConfigException {
    String message = null;
    if (getResourceLocation() != null) {
      final List<String> messages = new ArrayList<>();
      String superMessage = super.validateDetail();
      if (superMessage != null) {
        messages.add(superMessage);
      }
      // A null or empty path fails before any File is created, so a missing path gets the same
      // message as a path that is not a directory.
      if (getResourceLocation().getPath() == null || getResourceLocation().getPath().isEmpty() 
          || !new File(getResourceLocation().getPath()).isDirectory()) {
        messages.add(NbBundle.getMessage(ResourceGroupLocationModel.class,
            "ResourceFileLocationPanel.error.unknownPath"));
      }
      if (!messages.isEmpty()) {
        final StringBuilder messageBuilder = new StringBuilder();
        for (final String singleMessage : messages) {
          messageBuilder.append(singleMessage);
          messageBuilder.append("\n");
        }
        message = messageBuilder.toString();
      }
    }
    return message;
  }
}
