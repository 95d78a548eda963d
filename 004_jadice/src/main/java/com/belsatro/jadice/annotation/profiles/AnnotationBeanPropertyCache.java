package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes sure there is only one BeanProperty present for one value of PropertyProfile
 */
public class AnnotationBeanPropertyCache
{
  private static final Logger LOGGER = LoggerFactory.getLogger ( AnnotationBeanPropertyCache.class );
  /**
   * Keyed by PropertyProfile equality, so equal profiles share one BeanProperty. This static map
   * lives for the whole runtime.
   */
  private static final Map<PropertyProfile<?>, BeanProperty<?, ?>> BEAN_PROPERTY_CACHE = new HashMap<PropertyProfile<?>, BeanProperty<?, ?>> ( );

  /**
   * Gets a BeanProperty representing a property of an Annotation
   * 
   * @param description
   *          containing all necessary information about the underlying PropertyDescriptor
   * @return the corresponding BeanProperty
   */
  public static <V> BeanProperty<Annotation, V> get ( PropertyProfile<V> description )
  {
    // A profile without a property name gets null, and nothing is cached for it.
    if ( null == description.getPropertyName ( ) )
    {
      return null;
    }
    // The cast relies on the cached property having been created for the same profile, and so for
    // the same value type V.
    BeanProperty<Annotation, V> bp = (BeanProperty<Annotation, V>) BEAN_PROPERTY_CACHE.get ( description );
    if ( null == bp )
    {
      if ( LOGGER.isDebugEnabled ( ) )
        LOGGER.debug ( "Creating BeanProperty " + description.getPropertyName ( ) + " for annotation class "
            + description.getAnnotationProfile ( ).getAnnotationClass ( ) );
      bp = new BeanProperty<Annotation, V> ( description.getAnnotationProfile ( ).getAnnotationClass ( ), description
          .getPropertyName ( ), true, true );
      BEAN_PROPERTY_CACHE.put ( description, bp );
    }
    return bp;
  }

  private AnnotationBeanPropertyCache ( )
  {
    // don't instantiate
  }

}
