package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.injection.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Toggles the visibility of certain annotation types.<br />
 * Annotation visibility may be changed for certain types, by providing a
 * parameter <code>annotationTypes</code> as a comma-seperated list of type-keys. <br />
 * If a wildcard '<code>*</code>' is provided in this list, the visibility of all annotation types is toggled.
 * 
 * <pre>
 * [e.g.]
 *  class = 'com.belsatro.jadice.swing.annotation.commands.AnnotationVisibilityCommand' annotationTypes='*'
 *  class = 'com.belsatro.jadice.swing.annotation.commands.AnnotationVisibilityCommand' annotationTypes='DEFAULT'
 *  class = 'com.belsatro.jadice.swing.annotation.commands.AnnotationVisibilityCommand' annotationTypes='TEXT, CIRCLE'
 * </pre>
 *
 * 
 */
public class AnnotationVisibilityCommand extends AbstractAnnotationCommand {
  private static final Logger log = LoggerFactory
                                      .getLogger(AnnotationVisibilityCommand.class);

  private String[]            typeNames;

  protected Collection<AnnotationType> getAnnotationTypes() {
    // The profile is fetched even when no type names are set.
    AnnotationProfile annotationProfile = getAnnotationProfile();
    
    List<AnnotationType> types = new ArrayList<AnnotationType>();
    // Without an annotationTypes parameter the list is empty. isSelected() then returns true, and
    // toggling only switches the tool to edit mode.
    if(typeNames == null) {
      return types;
    }
    
    for (String key : typeNames) {
      // The wildcard adds every type of the profile. Mixed with explicit keys, a type may appear
      // twice, which only sets the same value twice.
      if(key.equals("*")) {
        types.addAll(annotationProfile.getTypes());
      } else {
        AnnotationType type = annotationProfile.getType(key);
        if(type == null) {
          if(log.isWarnEnabled()) {
            // Unknown keys are skipped. The warning lists all configured keys, not just the
            // unknown one.
            log.warn("Invalid annotation type " + Arrays.toString(typeNames) + ". No annotation creation provided.");
          }
        }
        else {
          types.add(type);
        }
      }
    }
    
    return types;
  }

  
  @Override
  protected void execute() {
    toogleAnnotationVisibility();
  }

  /**
   * @return <code>true</code> if all annotations are visible
   */
  @Override
  public boolean isSelected() {
    final AnnotationRenderSettings annoRenderSettings = getAnnoRenderSettings();
    // Without render settings all annotations count as visible.
    if (annoRenderSettings == null) {
      return true;
    }
    boolean selected = true;
    for (AnnotationType type : getAnnotationTypes()) {
      // True only if every listed type is rendered. A single hidden type makes the result false.
      selected &= annoRenderSettings.isAnnotationRenderingEnabled(type);
    }
    return selected;
  }

  protected void toogleAnnotationVisibility() {
    // The new state inverts "all visible". For example, with TEXT shown and CIRCLE hidden,
    // isSelected() is false, so both types become shown.
    final boolean selected = !isSelected();
    final AnnotationRenderSettings annoRenderSettings = getAnnoRenderSettings();
    for (AnnotationType type : getAnnotationTypes()) {
      annoRenderSettings.setAnnotationRenderingEnabled(type, selected);
    }
    // Hiding types leaves create mode: the tool goes to edit mode and will reset create mode after
    // the next creation.
    if (!selected) {
      // if annotation types get hidden, the annotation tool is switched to
      // editmode
      final AnnotationTool tool = getPageView().getToolManager().getTool(AnnotationTool.class);
      tool.setEditMode();
      tool.setResetAnnotationModeAfterCreation(true);
    }
  }

  @Override
  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }
    final AnnotationTool annotationTool = getPageView().getToolManager().getTool(AnnotationTool.class);
   
    // Enabled only while the annotation tool is in EDIT mode.
    return annotationTool.getMode() == AnnotationTool.Mode.EDIT;
  }
  
  @Parameter(name = "annotationTypes")
  public void setTypeNames(final String typeNames) {
    // Only whitespace around commas is removed. "TEXT, CIRCLE" gives TEXT and CIRCLE, but leading
    // or trailing whitespace of the whole value stays in the first or last key.
    this.typeNames = typeNames.split("\\s*,\\s*");
  }
}
