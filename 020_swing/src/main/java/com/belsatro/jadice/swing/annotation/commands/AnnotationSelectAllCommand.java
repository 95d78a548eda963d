/*
 * Selects every annotation of the view's current page in the annotation tool. The command is
 * enabled only if the inherited checks pass and the page has at least one annotation, each of
 * which grants a ShowAnnotationIntent.
 */
package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.auth.ShowAnnotationIntent;
import com.belsatro.jadice.document.Page;

import java.util.Collection;

/**
 * Selects all annotations of the current page.
 * 
 * 
 */
public class AnnotationSelectAllCommand extends AbstractAnnotationCommand {

  @Override
  protected void execute() {
    final Page currentPage = getPageView().getCurrentPage();
    // execute looks up the page and segment again instead of relying on canExecute, and does
    // nothing when either is missing.
    if (currentPage == null) {
      return;
    }
    final AnnotationPageSegment pageSegment = Annotations
        .getAnnotationPageSegment(currentPage);
    if (pageSegment != null) {
      getAnnotationTool().select(pageSegment.getAnnotations(), currentPage);
    }
  }

  @Override
  protected boolean canExecute() {    
    // the tool is available
    return super.canExecute() && canRead();
  }

  private boolean canRead() {

    Collection<Annotation> annotations = getAnnotations();

    // A page without a segment or without annotations disables the command, since there is nothing
    // to select.
    if (annotations == null || annotations.isEmpty()) {
      return false;
    }

    ShowAnnotationIntent requiredPermission = new ShowAnnotationIntent();

    boolean granted = true;
    // The first annotation that denies the intent stops the loop. With three annotations where the
    // second denies, the third is never checked and the result is false.
    for (Annotation annotation : annotations) {
      granted &= annotation.getPermissions().isPermissionGranted(annotation, requiredPermission);

      if (!granted) {
        break;
      }
    }
    return granted;
  }
}
