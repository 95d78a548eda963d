package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.profiles.AnnotationProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the container for configuration data which is to be used in the
 * {@link AnnotationReader}
 */
public class AnnotationReaderSettings
{

  protected AnnotationProfile annotationProfile;
  protected List<AnnotationCustomizer> customizers;

  /**
   * Creates the setting object with default values
   */
  public AnnotationReaderSettings ()
  {
    customizers = new ArrayList<AnnotationCustomizer> ();
  }

  /**
   * Copies the current settings into the given snapshot. The customizer list
   * is copied, the customizers themselves are shared.
   * 
   * @param snapshot
   *          the destination
   */
  public void initSnapshot (AnnotationReaderSettings snapshot)
  {
    // The list is a new one, so registering or removing customizers on either object leaves the
    // other unchanged. The customizer instances stay shared.
    snapshot.customizers = new ArrayList<AnnotationCustomizer> (this.customizers);
    snapshot.annotationProfile = this.annotationProfile;
  }

  public AnnotationProfile getAnnotationProfile ()
  {
    return annotationProfile;
  }

  public void setAnnotationProfile (AnnotationProfile annotationProfile)
  {
    // Null is rejected here, but the field starts out null, so the getter returns null until a
    // profile is set.
    if (annotationProfile == null)
      throw new IllegalArgumentException ("Annotation profile == null is not allowed");
    this.annotationProfile = annotationProfile;
  }

  /**
   * Returns all currently registered {@link AnnotationCustomizer}. This method
   * never returns {@code null}.
   * 
   * @return the currently registered instances
   */
  public List<AnnotationCustomizer> getAnnotationCustomizers ()
  {
    // This is the live list, not a copy. Adding to it changes these settings directly.
    return customizers;
  }
}
