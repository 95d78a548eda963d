/*
 * Maps a fixed set of profile names to XML resources on the classpath and loads the matching
 * annotation profile on request, delegating parsing to AnnotationProfile.load.
 */
package com.belsatro.jadice.annotation.profiles;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DefaultAnnotationProfileLocator implements AnnotationProfileLocator {

  /**
   * Keys are matched exactly and case-sensitively against the name passed to locateProfile, and
   * values are absolute resource paths.
   */
  static private final Map<String, String> RESOURCE_NAME_BY_PROFILE_NAME = new HashMap<String, String>();

  static {

    RESOURCE_NAME_BY_PROFILE_NAME.put("Default", "/default-annotation-profile.xml");
    RESOURCE_NAME_BY_PROFILE_NAME.put("IBM ContentManager 8", "/cm8-annotation-profile.xml");
    RESOURCE_NAME_BY_PROFILE_NAME.put("IBM ContentManager 7", "/cm7-annotation-profile.xml");
    RESOURCE_NAME_BY_PROFILE_NAME.put("FileNet IS", "/filenet-is-annotation-profile.xml");
    RESOURCE_NAME_BY_PROFILE_NAME.put("FileNet P8", "/filenet-p8-annotation-profile.xml");
    RESOURCE_NAME_BY_PROFILE_NAME.put("IPlus Annotation Profile", "/iplus-annotation-profile.xml");
  }

  /**
   * Returns null both for a name that is not in the map and for a mapped name whose resource is
   * absent from the classpath; anything thrown by AnnotationProfile.load is not caught here.
   */
  public AnnotationProfile locateProfile(final String profileName) {
    final String resourceName = RESOURCE_NAME_BY_PROFILE_NAME.get(profileName);
    if (null != resourceName) {
      // The leading slash in each path makes Class.getResource treat it as absolute rather than
      // relative to this class's package.
      final URL resource = DefaultAnnotationProfileLocator.class.getResource(resourceName);
      if (null != resource) {
        return AnnotationProfile.load(resource);
      }
    }
    return null;
  }
}
