package com.belsatro.jadice.format.annotation;

/**
 * Holds constants only and cannot be subclassed.
 */
public final class JadiceAnnotationConstants {

  /**
   * A description string that identifies the annotation format
   */
  public static final String ANNOTATION_FORMAT_DESCRIPTION = "Jadice XML";
  
}
