package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.auth.AddAnnotationIntent;
import com.belsatro.jadice.annotation.profiles.AnnotationFactory;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.injection.Parameter;

/**
 * Activates the AnnotationTool and sets the view into annotation createMode. <br />
 * If the annotationType argument is '' (empty), the editMode is set instead.
 * 
 */
public class AnnotationModeCommand extends AbstractAnnotationModeCommand {

  private static final Logger log = LoggerFactory
      .getLogger(AnnotationModeCommand.class);

  private String factoryNameName;

  protected AnnotationFactory getAnnotationFactory() {
    // The profile is fetched before the name check, even when the name turns out to be empty.
    final AnnotationProfile annotationProfile = getAnnotationProfile();
    // An empty annotationType yields no factory. execute() then switches the tool to edit mode,
    // and canExecute() keeps the command enabled.
    if (factoryNameName.length() == 0) {
      return null;
    }

    AnnotationFactory factory = annotationProfile.getFactory(factoryNameName);

    // An unknown factory name is logged only at debug level, and null is returned.
    if (null == factory) {
      if (log.isDebugEnabled()) {
        log.debug("Invalid annotation factory " + factoryNameName + ". No annotation creation provided.");
      }
    }

    return factory;
  }

  protected void execute() {
    // The reset-after-creation setting is decided before the tool is activated and its mode is
    // set.
    respectAnnotationResetMode(getPageView());

    ToolManager toolManager = getPageView().getToolManager();
    //retrieve the annotation tool instance and select it as the active tool
    toolManager.activate(AnnotationTool.class);

    AnnotationFactory factory = getAnnotationFactory();
    if (null != factory) {
      toolManager.getTool(AnnotationTool.class).setCreateMode(factory);
    } else {
      toolManager.getTool(AnnotationTool.class).setEditMode();
    }
  }

  @Override
  public boolean isSelected() {

    if (getPageView().getToolManager().isActive(AnnotationTool.class)) {
      AnnotationFactory baseKey = getAnnotationFactory();
      // Selected only while the annotation tool is active and its create mode is the very factory
      // this command resolves to.
      return super.isCurrentAnnotationType(baseKey);
    }
    return false;
  }

  @Override
  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }
    // Disable the command if adding annotations to the document is not permitted
    if (getPageView() != null && getPageView().getDocument() != null &&
          !getPageView().getDocument().getPermissions().isPermissionGranted(getPageView().getDocument(),
              new AddAnnotationIntent())) {
      return false;
    }
    

    // A null factory disables the command only if the name was unknown; an empty name means edit mode.
    final AnnotationFactory annotationFactory = getAnnotationFactory();
    if (annotationFactory == null) {
      return factoryNameName.length() == 0;
    }

    final AnnotationRenderSettings annoRenderSettings = getAnnoRenderSettings();
    // Without render settings the command stays enabled. Otherwise the factory's base type must
    // currently be rendered.
    return (annoRenderSettings == null || 
        annoRenderSettings.isAnnotationRenderingEnabled(annotationFactory
        .getBaseType()));
  }

  @Parameter(name = "annotationType")
  public void setFactoryNameName(final String factoryNameName) {
    this.factoryNameName = factoryNameName;
  }

}
