package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.commands.AbstractDocumentCommand;

import java.util.Collection;
import java.util.List;

/**
 * Abstract superclass for annotation related actions.
 * <p>
 * It provides access to the current {@link AnnotationPageSegment}, the view's
 * {@link AnnotationTool}, the document's {@link AnnotationRenderSettings} and
 * the selected {@link Annotation}s.
 * </p>
 *
 * 
 */
public abstract class AbstractAnnotationCommand extends
    AbstractDocumentCommand {

  /**
   * Returns a collection of all annotations on the current page.
   * 
   * @return may be <tt>null</tt>
   */
  protected Collection<Annotation> getAnnotations() {
    final AnnotationPageSegment pageSegment = getAnnoPageSegment();
    // Null, not an empty collection, when there is no current page or it has no annotation page
    // segment.
    return pageSegment != null ? pageSegment.getAnnotations() : null;
  }

  /**
   * Returns a collection of currently selected annotations.
   */
  protected List<Annotation> getSelectedAnnotations() {
    // Assumes the tool exists. canExecute() checks for that, so call this only when the command
    // can execute.
    return getAnnotationTool().getSelection();
  }

  /**
   * Returns the annotation page segment of the current page.
   * 
   * @return may be <tt>null</tt> if there is no current page or no page
   *         segment for the current page
   */
  protected AnnotationPageSegment getAnnoPageSegment() {
    final Page currentPage = getPageView().getCurrentPage();
    if (currentPage != null) {
      return Annotations.getAnnotationPageSegment(currentPage);
    }
    return null;
  }

  /**
   * Returns the view's annotation tool.
   */
  protected AnnotationTool getAnnotationTool() {
    return getPageView().getToolManager().getTool(AnnotationTool.class);
  }

  @Override
  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }

    final AnnotationTool annotationTool = getAnnotationTool();
    // Both the annotation tool and the document's render settings must be present for any
    // annotation command to run.
    return  annotationTool != null && getAnnoRenderSettings() != null;
  }

  /**
   * Returns the document's annotation render settings.
   * 
   * @return may be <tt>null</tt>
   */
  protected AnnotationRenderSettings getAnnoRenderSettings() {
    if (getPageView() != null) {
      return getPageView()
          .getDocumentControls()
          .getSettings(AnnotationRenderSettings.class);
    }
    
    return null;
  }

  /**
   * Fallback order: the current page segment's profile, then the document's profile, then the
   * default profile.
   */
  protected AnnotationProfile getAnnotationProfile() {
    AnnotationPageSegment nonNullApps = getAnnoPageSegment();
    
    AnnotationProfile profile = null;
    if (nonNullApps != null) {
      profile = nonNullApps.getAnnotationProfile();
    }
    
    if (null == profile) {
      profile = AnnotationProfile.get(getPageView().getDocument());
    }
    
    if (null == profile) {
      profile = AnnotationProfile.getDefaultProfile();
    }

    return profile;
  }
}
