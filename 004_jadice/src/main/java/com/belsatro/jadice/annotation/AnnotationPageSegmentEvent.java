package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentEvent;

/**
 * A change event which describes a change of an annotation on a page segment,
 * together with the old and the new value.
 **/
public class AnnotationPageSegmentEvent extends PageSegmentEvent
{
  @Override
  public String toString ()
  {
    // Old and new values are shown through their own toString, so a null value prints as "null".
    return getClass ().getName () + "[" + "annotation="
        + getAnnotation () + ", type= " + getEventType () + ", oldValue= " + oldValue + ", newValue= " + newValue + " ]";
  }

  private static final long serialVersionUID = -7770114072667813122L;

  /**
   * The Enum EventType is a complete and limited enumeration of all attainable annotation changes.
   */
  public static enum EventType
  {
    PROPERTY_ALLOW_RESIZE,
    PROPERTY_LOCATION,
    PROPERTY_SIZE,
    PROPERTY_FILL_COLOR,
    PROPERTY_STROKE_COLOR,
    PROPERTY_ID,
    PROPERTY_ORIGINATOR_NAME,
    PROPERTY_USER_NAME,
    PROPERTY_CREATION_TIMESTAMP,
    PROPERTY_MODIFY_TIMESTAMP,
    PROPERTY_LINE_WIDTH,
    PROPERTY_LINE_PAINTED,
    PROPERTY_FILLED,
    PROPERTY_TEXT_COLOR,
    PROPERTY_FONT_STYLE_ITALIC,
    PROPERTY_FONT_STYLE_BOLD,
    PROPERTY_FONT_EFFECT_UNDERSCORE,
    PROPERTY_FONT_EFFECT_STRIKETHROUGH,
    PROPERTY_FONT_SIZE,
    PROPERTY_FONT_FACE,
    PROPERTY_TEXT,
    PROPERTY_PATH,
    PROPERTY_ARROW_LENGTH,
    PROPERTY_ARROW_ANGLE,
    PROPERTY_ROTATION,
    PROPERTY_GAP,
    PROPERTY_STREAM_CONTENT,
    ROLLED_BACK,
    STATE_ADDED,
    STATE_DELETED,
    STATE_SELECTED,
    STATE_DESELECTED,
    STATE_CREATED,
    ACTION_EDIT_ON,
    ACTION_EDIT_OFF,
  }

  /**
   * All four fields are final, so an event never changes after construction. The old and new
   * values are stored as given, not copied.
   */
  private final AnnotationPageSegmentEvent.EventType eventType;
  private final Annotation annotation;
  private final Object oldValue;
  private final Object newValue;

  /**
   * Package-private, so only code in this package creates these events.
   */
  AnnotationPageSegmentEvent (PageSegment pageSegment, Annotation annotation, EventType eventType, Object oldValue, Object newValue)
  {
    // The superclass receives only the page segment. Its other two arguments are always null here.
    super (null, pageSegment, null);
    this.annotation = annotation;
    this.eventType = eventType;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  /**
   * @return the annotation the time of the event.
   */
  public Annotation getAnnotation ()
  {
    return annotation;
  }

  /**
   * @return the type of the change (location,...)
   */
  public AnnotationPageSegmentEvent.EventType getEventType ()
  {
    return eventType;
  }

  /**
   * @return The new value of the this event
   */
  public Object getNewValue ()
  {
    return newValue;
  }

  /**
   * @return the old value of this event
   */
  public Object getOldValue ()
  {
    return oldValue;
  }
}
