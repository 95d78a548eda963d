/*
 * Deletes the annotations selected in the view's annotation tool and then propagates a context
 * change. The command is enabled only when the inherited checks pass, the selection is non-empty,
 * and both the document and every selected annotation grant a RemoveAnnotationIntent.
 */
package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.auth.RemoveAnnotationIntent;

import java.util.Collection;

/**
 * Deletes the currently selected annotations.
 *
 * 
 */
public class AnnotationDeleteCommand extends AbstractAnnotationCommand {

  protected void execute() {
    getAnnotationTool().deleteSelected();
    propagateContextChange();
  }

  @Override
  protected boolean canExecute() {
    if(!super.canExecute()) {
      return false;
    }
    
    final Collection<Annotation> selectedAnnotations = getSelectedAnnotations();
    if (selectedAnnotations == null || selectedAnnotations.isEmpty()) {
      return false;
    }
    
    final RemoveAnnotationIntent removeAnnotationIntent = new RemoveAnnotationIntent();
    // The document-level permission is checked first; if it is denied, no annotation is asked.
    boolean granted = document.getPermissions().isPermissionGranted(document, removeAnnotationIntent);
    if(!granted) {
      return false;
    }
    
    // One intent instance is reused for all checks, and the first annotation that denies it ends
    // the loop, so reaching the return means every selected annotation granted it.
    for (Annotation annotation : selectedAnnotations) {
      granted &= annotation.getPermissions().isPermissionGranted(annotation, removeAnnotationIntent);
      if(!granted) {
        return false;
      }
    }
      
    return granted;
  }

}
