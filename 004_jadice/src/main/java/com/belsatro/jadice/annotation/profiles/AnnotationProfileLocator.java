package com.belsatro.jadice.annotation.profiles;

/**
 * A custom locator for {@linkplain AnnotationProfile}s.
 * 
 */
public interface AnnotationProfileLocator
{

  /**
   * Locates a {@linkplain AnnotationProfile} based on its
   * {@linkplain AnnotationProfile#getName() name}.
   * 
   * @param name
   *          the name of the profile to find.
   * @return found profile or <code>null</code> otherwise.
   */
  AnnotationProfile locateProfile( String name );
}
