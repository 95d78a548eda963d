package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.internal.AnnotationChangeHandler;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Permissions;
import com.belsatro.jadice.document.PermissionsProvider;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Memento;
import com.belsatro.util.base.MementoOriginator;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * An annotation is visual element of a document page that is overlayed on the
 * real content of the page. It is generally separate from the standard contents
 * of the page but can be optionally rendered either by itself or together with
 * the contents of a page.
 * </p>
 * <p>
 * Annotations are always associated with a {@link AnnotationType}, that
 * captures the semantics of the annotation according to the
 * {@link AnnotationProfile} they belong to.
 * </p>
 * <p>
 * This class is abstract and its concrete subclasses are the
 * specializations of an annotation, according to their types contained in a
 * {@link AnnotationProfile}.
 * </p>
 */
public abstract class Annotation implements PropertiesProvider, Cloneable, PermissionsProvider<Annotation>, MementoOriginator {
  private static final Logger log = LoggerFactory.getLogger(Annotation.class);

  protected String id = null;
  protected String createdBy;
  protected String lastModifiedBy;
  protected Date createdAt = null;
  protected Date lastModifiedAt = null;

  /** if this is null, the annotation has been initialized */
  protected AnnotationInitializer initializer;

  /**
   * Flag telling whether the annotation has been modified since the last call
   * of {@link #clearModified()}. The default is true.
   */
  protected boolean isModified = true;

  /**
   * User modifiable properties map
   */
  private Map<String, Object> userProperties;

  /**
   * Map of user defined properties
   * 
   * @return A non-null Map of user defined properties
   */
  @Override
  public Map<String, Object> getProperties() {
    // Created lazily under the instance lock so that two first callers get the same map. The
    // ConcurrentHashMap lets later reads and writes go without that lock.
    synchronized (this) {
      if(null == userProperties)
        userProperties = new ConcurrentHashMap<String, Object>();
    }
    return userProperties;
  }

  protected boolean doFireAnnotationEvents = true;

  private volatile int modCount = 0;

  /**
   * Marks the annotation as modified, updates the timestamps and increments
   * the modCount.
   */
  public void setModified() {
    // Both timestamps take the same instant. createdAt is filled in only on the first modification
    // and is never moved afterwards.
    Date now = Calendar.getInstance().getTime();
    if(createdAt == null) {
      createdAt = now;
    }
    lastModifiedAt = now;
    isModified = true;
    modCount++;
  }

  /**
   * Also resets modCount to 0, so counts are relative to the last clear and not to creation.
   */
  public void clearModified() {
    isModified = false;
    modCount = 0;
  }

  protected void fireAnnotationChange(Annotation value, AnnotationPageSegmentEvent.EventType type, Object originalValue,
      Object newValue) {
    // Equal non-null values produce no event. If either side is null, the event still goes out,
    // even when both are null.
    if(originalValue != null && newValue != null) {
      if(originalValue.equals(newValue)) {
        return;
      }
    }

    // With events disabled or no handler attached, the change is still applied by the caller but
    // nobody is notified. AnnotationPageSegment attaches the handler on add and removes it on
    // removal.
    if(!isDoFireAnnotationEvents()) {
      return;
    }

    AnnotationChangeHandler handler = getChangeHandler();
    if(handler == null) {
      return;
    }
    handler.handleAnnotationChange(this, value, type, originalValue, newValue);
  }

  /**
   * Sets the unique identifier for the annotation, if not <code>null</code>.
   * 
   * @param id
   *          the id that should be unique, but it's not enforced.
   * 
   * @see #getID()
   */
  public void setID(String id) {
    // A null id is ignored, so the id cannot be cleared through this setter.
    if(id == null) {
      return;
    }
    if(!id.equals(this.id)) {
      String old = this.id;
      this.id = id;
      // setModified runs before the event so that listeners already see the new timestamp and
      // modCount.
      setModified();
      fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_ID, old, this.id);
    }
  }

  /**
   * Retrieves the unique identifier for the annotation.
   * 
   * @see #setID(String id)
   */
  public String getID() {
    return id;
  }

  /**
   * isModified
   */
  public boolean isModified() {
    return isModified;
  }

  /**
   * Creates a new instance of this annotation.
   */
  @Override
  public abstract Annotation clone();

  /**
   * Type, change handler, event flag and modCount are not copied. Permissions are added to the
   * target's existing ones, not replacing them. User properties replace the target's only when
   * this annotation has a map. Otherwise the target keeps its own.
   */
  protected void copyAttributesTo(Annotation to) {
    to.createdAt = this.createdAt;
    to.id = this.id;
    to.initializer = this.initializer;
    to.isModified = this.isModified;
    to.lastModifiedAt = this.lastModifiedAt;
    to.createdBy = this.createdBy;
    if(this.permissions != null) {
      to.getPermissions().getPermissions().addAll(this.permissions.getPermissions());
    }
    to.lastModifiedBy = this.lastModifiedBy;
    if(this.userProperties != null) {
      to.getProperties().clear();
      to.getProperties().putAll(this.userProperties);
    }
  }

  /**
   * Return true if the annotation is configured to fire annotation modifications
   * to the connected change handler. This is true by default.
   */
  public boolean isDoFireAnnotationEvents() {
    return doFireAnnotationEvents;
  }

  public void setDoFireAnnotationEvents(boolean doFireAnnotationEvents) {
    this.doFireAnnotationEvents = doFireAnnotationEvents;
  }

  /**
   * Translates an object by the given amount.
   */
  public abstract void translate(double tx, double ty);

  /**
   * Sets the size of the bounding box of an annotation.
   */
  public abstract void setSize(double width, double height);

  /**
   * Sets the location of the bounding box to the given position.
   */
  public abstract void setLocation(double x, double y);

  public abstract Rectangle2D getBounds();

  /**
   * Sets a new initializer to the {@link Annotation} to be called at rendering
   * time. The {@link AnnotationInitializer#tryInitialize(Annotation, Page)}
   * method will be called with the {@link Page} to render on.
   * 
   * @param initializer
   */
  public void setInitializer(AnnotationInitializer initializer) {
    this.initializer = initializer;
  }

  /**
   * Return the current initializer, if one has been set.
   * 
   * @return The current initializer, or <code>null</code> if none has been set
   *         or if
   *         {@link AnnotationInitializer#tryInitialize(Annotation, Page)}
   *         has succeeded.
   */
  public AnnotationInitializer getInitializer() {
    return initializer;
  }

  /**
   * Return true if the annotation's initializer is null (expl.: tryInit was
   * called and returned true which sets initializer to null)
   */
  public boolean isInitialized() {
    return initializer == null;
  }

  /**
   * Lets the current initializer, if any, try to initialize this annotation
   * for the given {@link Page}. Once the initializer succeeds, it is removed
   * (the initializer reference is set to null).
   * 
   * @param page
   *          The Page this Annotation is rendered on
   */
  public synchronized void initialize(Page page) {
    // Synchronized so that at most one thread runs the initializer at a time. If it returns false,
    // it stays set and is retried on the next rendering.
    if(initializer != null && initializer.tryInitialize(this, page)) {
      log.debug("Annotation initialized");
      this.initializer = null;
    }
  }

  /**
   * getCreatedBy
   */
  public String getCreatedBy() {
    return createdBy;
  }

  /**
   * setCreatedBy
   */
  public void setCreatedBy(String createdBy) {
    if(createdBy == null) {
      return;
    }
    if(!createdBy.equals(this.createdBy)) {
      String old = this.createdBy;
      this.createdBy = createdBy;
      setModified();
      fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_ORIGINATOR_NAME, old, createdBy);
    }
  }

  /**
   * getLastModifiedBy
   */
  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  /**
   * setLastModifiedBy
   */
  public void setLastModifiedBy(String lastModifiedBy) {
    if(lastModifiedBy == null) {
      return;
    }
    if(!lastModifiedBy.equals(this.lastModifiedBy)) {
      String old = this.lastModifiedBy;
      this.lastModifiedBy = lastModifiedBy;
      setModified();
      fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_USER_NAME, old, lastModifiedBy);
    }
  }

  /**
   * getCreatedAt
   */
  public Date getCreatedAt() {
    return createdAt;
  }

  /**
   * setCreationTimestamp
   */
  public void setCreationTimestamp(Date createdAt) {
    // Compares references. Unlike the string setters, null is accepted, and setModified is not
    // called, so isModified and modCount stay unchanged.
    if(this.createdAt != createdAt) {
      Date old = this.createdAt;
      this.createdAt = createdAt;
      fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_CREATION_TIMESTAMP, old, createdAt);
    }
  }

  /**
   * getLastModifiedAt
   */
  public Date getLastModifiedAt() {
    return lastModifiedAt;
  }

  /**
   * setModifyTimestamp
   */
  public void setModifyTimestamp(Date lastModifiedAt) {
    // Same rules as setCreationTimestamp: reference comparison, null allowed, no setModified.
    if(this.lastModifiedAt != lastModifiedAt) {
      Date old = this.lastModifiedAt;
      this.lastModifiedAt = lastModifiedAt;
      fireAnnotationChange(this, AnnotationPageSegmentEvent.EventType.PROPERTY_MODIFY_TIMESTAMP, old, lastModifiedAt);
    }
  }

  /**
   * This is just a convenience method and increased by 1 every time
   * {@link #setModified()} is called. Used to ensure validity in annotation
   * transaction (rollback for example)
   */
  public int getModCount() {
    return this.modCount;
  }

  /**
   * Creates a memento holding a copy of the current state of this annotation.
   */
  @Override
  public Memento createMemento() {
    return new AnnotationMemento(this, modCount);
  }

  /**
   * Restore objects state from given memento. This also increments the
   * {@link #modCount} property.
   */
  public void restoreFrom(AnnotationMemento from) {
    // The clone is taken before copying so that the event can carry the state from before the
    // rollback.
    final Annotation old = this.clone();

    from.originalState.copyAttributesTo(this);

    // modCount is bumped directly instead of via setModified, so the timestamps restored from the
    // memento are not overwritten with the current time.
    this.modCount++;
    // Passing the pre-rollback clone as the value makes the segment's handler repaint the old
    // bounds as well as the restored ones.
    fireAnnotationChange(old, AnnotationPageSegmentEvent.EventType.ROLLED_BACK, from.originalState, this);
  }

  //
  // ---- Type based properties -------------------------------------------------------------------
  //

  private AnnotationType type;

  public void setType(AnnotationType type) {
    this.type = type;
  }

  public AnnotationType getType() {
    return type;
  }

  //
  // ---- Annotation Event listener -------------------------------------------------------------------
  //

  private AnnotationChangeHandler changeHandler;

  /**
   * @param changeHandler
   *          The changeHandler to set.
   */
  public void setChangeHandler(AnnotationChangeHandler changeHandler) {
    this.changeHandler = changeHandler;
  }

  /**
   * @return Returns the changeHandler.
   */
  public AnnotationChangeHandler getChangeHandler() {
    return changeHandler;
  }

  //
  // ---- Permissions -------------------------------------------------------------------
  //

  private Permissions<Annotation> permissions;

  /**
   * Return the set of permissions on this annotation. These methods guarantee not to return <code>null</code>.
   */
  @Override
  public Permissions<Annotation> getPermissions() {
    if(null == permissions)
      permissions = new Permissions<Annotation>();
    return permissions;
  }
}
