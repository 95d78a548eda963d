package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeFilterFactory;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DocTreeProcessorDecorator;
import com.belsatro.jadice.document.render.AbstractListenableRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderSettings;
import com.belsatro.jadice.document.render.RenderSettingsEvent;
import com.belsatro.util.base.Objects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The AnnotationRenderSettings class is an internal class containing
 * annotation-specific rendering settings.
 */
public class AnnotationRenderSettings extends AbstractListenableRenderSettings implements DocTreeFilterFactory
{
  private static final long serialVersionUID = 1L;
  
  /**
   * A type is rendered unless it is in this set. An empty set therefore renders every type.
   */
  private final Set<AnnotationType> disabledTypes;

  /**
   * Instantiates a new annotation render settings.
   */
  public AnnotationRenderSettings ()
  {
    this.disabledTypes = new HashSet<AnnotationType> ();
  }

  private AnnotationRenderSettings (AnnotationRenderSettings renderSettings)
  {
    this ();

    // The types are copied into this object's own new set, so the snapshot and the source can be
    // changed independently.
    this.disabledTypes.addAll (renderSettings.disabledTypes);
  }

  /**
   * Returns whether the given annotation type is considered for redering or not.
   * 
   * @param annotationType
   * @return true if the given annotation type is enabled for rendering, false otherwise
   */
  public boolean isAnnotationRenderingEnabled (AnnotationType annotationType)
  {
    return !disabledTypes.contains (annotationType);
  }

  /**
   * En- or disables the rendering of all annotations with the given type.
   * 
   * @param type
   * @param enable
   */
  public void setAnnotationRenderingEnabled (AnnotationType type, boolean enable)
  {
    // If the state already matches, the call does nothing and fires no event.
    if (enable == !disabledTypes.contains (type))
      return;

    if (enable)
      disabledTypes.remove (type);
    else
      disabledTypes.add (type);

    // The event carries only the type, with null as the old value. Listeners must read the
    // settings back to learn whether the type was enabled or disabled.
    fireChanged ("disabledType", null, type);
  }

  /**
   * Returns an unmodifiable collection containing the types of annotations for which the rendering shall not be considered.
   * 
   * @return an unmodifiable collection of annotation types for which rendering is disabled.
   */
  public Collection<AnnotationType> getDisabledAnnotationTypes ()
  {
    return Collections.unmodifiableSet (disabledTypes);
  }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder ();
    sb.append (getClass ().getName ()).append (", disabledTypes=(");
    if (!disabledTypes.isEmpty ())
    {
      for (AnnotationType annotationType : disabledTypes)
      {
        sb.append (annotationType.getName ()).append (",");
      }
    }
    else
    {
      sb.append ("No annotation types disabled");
    }
    sb.append (")]");

    return sb.toString ();
  }

  @Override
  public AnnotationRenderSettings createSnapshot ()
  {
    return new AnnotationRenderSettings (this);
  }

  @Override
  public int hashCode ()
  {
    // Derived only from disabledTypes, matching equals, which compares nothing else.
    return 0x5de60c5 ^ disabledTypes.hashCode ();
  }

  /**
   * Two <code>AnnotationRenderSettings</code> are equal, if and only
   * <ul>
   * <li>their class objects are equal and,</li>
   * <li>their <code>disabledTypes</code> are equal</li>
   * </ul>
   * 
   * @param obj
   *          the reference object with which to compare.
   * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
   */
  @Override
  public boolean equals (Object obj)
  {
    // An exact class match is required, so an instance of a subclass never equals an instance of
    // this class. This keeps equals symmetric.
    if (obj != null && obj.getClass ().equals (getClass ()))
    {
      AnnotationRenderSettings eq = (AnnotationRenderSettings) obj;

      return Objects.equals (disabledTypes, eq.disabledTypes);
    }

    return false;
  }

  /**
   * Enables all annotation types
   * 
   */
  public void enableAllAnnotationTypes ()
  {
    if (!disabledTypes.isEmpty ())
    {
      // The set is copied before clearing so that each formerly disabled type still gets one
      // event. An empty set fires none.
      Object[] oArray = disabledTypes.toArray ();
      disabledTypes.clear ();
      // Fire change event for all elements
      for (Object enabledType : oArray)
      {
        fireChanged ("disabledType", null, enabledType);
      }
    }
  }

  /**
   * Updates this <code>AnnotationRenderSettings</code> with the values from the given other <code>RenderSettings</code>: The <code>other</code> <code>RenderSettings</code> must be an instance
   * of this class and the details must contain an <code>AnnotationType</code> (or a <code>RenderSettingsEvent</code> carrying one) which will be en- or disabled in this settings, depending on
   * the respective setting in <code>other</code>.
   * 
   * @param propertyName
   *          the name of the <code>AnnotationRenderSettings</code> member to be updated
   * @param other
   *          the <code>RenderSettings</code> from which the new values are obtained
   * @param details
   *          an instance of <code>AnnotationType</code>, whose setting is used to en- or disable that annotation type in the settings.
   * 
   * @see RenderSettings#update(String, RenderSettings, Object...)
   */
  @Override
  public void update (String propertyName, RenderSettings other, Object... details)
  {
    if (propertyName == null)
      throw new IllegalArgumentException ("propertyName must not be null.");

    if (other == null)
      throw new IllegalArgumentException ("other setting must not be null.");

    if (!(other instanceof AnnotationRenderSettings))
      throw new IllegalArgumentException ("other setting is not of the same type of this class.");

    // When it is for the disabled types property
    AnnotationRenderSettings oAnnotationRenderSettings = (AnnotationRenderSettings) other;
    // Any other property name is accepted and ignored.
    if ("disabledType".equals (propertyName))
    {
      if (details == null)
        throw new IllegalArgumentException ("details must not be null for an update of " + propertyName);

      Object[] argumentList = details;
      if (argumentList.length == 0 || argumentList[0] == null)
        throw new IllegalArgumentException ("details must not be empty for an update of " + propertyName);


      AnnotationType annotationType = null;
      // The detail is either the RenderSettingsEvent fired by setAnnotationRenderingEnabled, whose
      // new value is the type, or the type itself. Any other object leaves annotationType null,
      // and nothing changes.
      if (RenderSettingsEvent.class.isInstance (argumentList[0]))
        annotationType = (AnnotationType) RenderSettingsEvent.class.cast (argumentList[0]).getNewValue ();

      else if (AnnotationType.class.isAssignableFrom (argumentList[0].getClass ()))
        annotationType = (AnnotationType) argumentList[0];

      if (annotationType != null)
      {
        // Only this one type is synchronised with other's state. Unlike
        // setAnnotationRenderingEnabled, no event is fired.
        if (oAnnotationRenderSettings.isAnnotationRenderingEnabled (annotationType))
        {
          this.disabledTypes.remove (annotationType);
        }
        else
        {
          this.disabledTypes.add (annotationType);
        }
      }
    }
  }

  @Override
  public DocTreeProcessor filter (DocTreeProcessor decoratee, RenderControls controls)
  {
    return new DocTreeProcessorDecorator<DocTreeProcessor> (decoratee)
    {
      @Override
      public boolean enter (Container element) throws JadiceException
      {
        // Elements that are not annotation renderers pass through unchanged.
        if (element instanceof AnnotationRenderer)
        {
          AnnotationRenderer<?> annotationRenderer = (AnnotationRenderer<?>) element;
          Annotation annotation = annotationRenderer.getAnnotationToRender ();
          // A missing annotation or a missing type is always rendered. The check reads the live
          // disabledTypes of this settings object at traversal time, not when the filter was
          // created.
          if (annotation == null || annotation.getType () == null || !disabledTypes.contains (annotation.getType ()))
            return super.enter (element);
          else
          {
            // don't render this annotation
            return false;
          }
        }

        return super.enter (element);
      }
    };
  }
}
