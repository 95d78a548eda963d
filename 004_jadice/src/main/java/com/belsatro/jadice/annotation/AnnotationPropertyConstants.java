package com.belsatro.jadice.annotation;

/**
 * Contains property constants for annotation creation.
 * 
 */
public interface AnnotationPropertyConstants
{

  /**
   * When set as property in a {@link com.belsatro.jadice.gui.input.creation.Creator Creator} via {@link Creator#putClientProperty(Object, Object) putClientProperty(key, value)}, newly created annotations will
   * have their initial size set to the value of this property (a {@link Dimension})
   */
  final static String ANNOTATION_INITIAL = "annotation_initial";

  /**
   * If set to TRUE (see {@link PropertyBoolean#TRUE}) the dialog to enter the description of the annotion will be opened automatically.
   */
  final static String ANNOTATION_DESCRIPTION = "annotation_description";
}
