/*
 * Keeps an ordered list of annotations for one page, draws them into a cached render tree and
 * supplies their text content. The list is wrapped twice: an interceptor vets every add, and an
 * observer wires each added annotation to this segment's change handler, remembers removed loaded
 * annotations and bumps a shared modification counter. The change handler turns any annotation
 * change into a segment event carrying a damage rectangle, while the counter invalidates cached
 * renderings, which are kept per rotation. Nothing is drawn and no text is returned until
 * setCurrentPage has supplied a page.
 */
package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.auth.ShowAnnotationIntent;
import com.belsatro.jadice.annotation.internal.AnnotationChangeHandler;
import com.belsatro.jadice.annotation.internal.renderer.ShapeBasedAnnotationRenderer;
import com.belsatro.jadice.annotation.internal.renderer.TextAnnotationRenderer;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.document.AbstractMutablePageSegment;
import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.internal.PageAwarePageSegment;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DynamicRenderRoot;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.text.TextContentFactory;
import com.belsatro.jadice.document.internal.text.TextContentRequestResult;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.format.annotation.JadiceAnnotationFormat;
import com.belsatro.util.base.collections.AbstractListInterceptor;
import com.belsatro.util.base.collections.AbstractListObserver;
import com.belsatro.util.base.collections.InterceptableList;
import com.belsatro.util.base.collections.ObservableList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A page segment that renders annotations above a page.
 */
public class AnnotationPageSegment
    extends AbstractMutablePageSegment
    implements PageAwarePageSegment, TextContentFactory, DynamicRenderRoot {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(AnnotationPageSegment.class);

  /**
   * Shared intent passed to each annotation's permissions in both rendering and text extraction;
   * annotations not granted it are skipped in both.
   */
  private static final ShowAnnotationIntent SHOW_INTENT = new ShowAnnotationIntent();

  /** the annotation profile that defines this annotation page segment */
  private AnnotationProfile annotationProfile;

  /**
   * The interceptor runs approveAdd before an element enters the list, and the observer reacts
   * after adds and removals. The copy-on-write list at the core lets rendering iterate a snapshot
   * while other threads change the list.
   */
  private final List<Annotation> annotations = new InterceptableList<Annotation>(
      new ObservableList<Annotation>(new CopyOnWriteArrayList<Annotation>(),
                                     new AbstractListObserver<Annotation>() {
                                       @Override
                                       public void elementAdded(int index, Annotation element) {
                                         // The first annotation added fixes the profile if none
                                         // was set, so every later add is checked against that
                                         // profile in approveAdd.
                                         if(null == annotationProfile)
                                           annotationProfile = element.getType().getAnnotationProfile();
                                         // Attaching the segment's handler routes the annotation's
                                         // own property changes into fireModified. It also marks
                                         // the annotation as owned by this segment for the check
                                         // in approveAdd.
                                         element.setChangeHandler(annoHandler);
                                         // Updated is null, so the damage covers only the
                                         // annotation's current renderer bounds plus the margin.
                                         annoHandler
                                             .handleAnnotationChange(element,
                                                                     null,
                                                                     AnnotationPageSegmentEvent.EventType.STATE_ADDED,
                                                                     this,
                                                                     this);
                                         // Any add invalidates every cached
                                         // AnnotationCacheableRendering, since they compare
                                         // against this counter.
                                         modCount.incrementAndGet();
                                       }

                                       @Override
                                       public void elementRemoved(int index, Annotation element) {
                                         // Detaching lets the annotation be added to another
                                         // segment later and stops its changes from firing events
                                         // here.
                                         element.setChangeHandler(null);
                                         // Only annotations whose "annotation_initial" property
                                         // reads true are remembered. They are inserted at the
                                         // front, so the most recent removal comes first.
                                         if(isLoadedAnnotation(element))
                                           deletedAnnotations.add(0, element);
                                         annoHandler
                                             .handleAnnotationChange(element,
                                                                     null,
                                                                     AnnotationPageSegmentEvent.EventType.STATE_DELETED,
                                                                     this,
                                                                     this);
                                         modCount.incrementAndGet();
                                       }
                                     }),
      new AbstractListInterceptor<Annotation>() {
        @Override
        public boolean approveAdd(int index, Annotation element) {
          // Null and duplicate adds are refused quietly by returning false; duplicates are found
          // through contains, i.e. equals.
          if(null == element || annotations.contains(element)) return false;
          if(element.getType() == null)
            throw new IllegalArgumentException("The annotation about to be added does not have a type");
          // The profile check applies only once a profile is known, either set explicitly or taken
          // from the first added annotation.
          if(annotationProfile != null && !annotationProfile.contains(element.getType()))
            throw new IllegalArgumentException("The annotation about to be added belongs to a different annotation profile: "
                                               + element.getType().getAnnotationProfile()
                                               + " != "
                                               + annotationProfile);
          final AnnotationChangeHandler oldHandler = element.getChangeHandler();
          // Re-adding an annotation that already carries this segment's own handler is allowed; a
          // handler from elsewhere is not.
          if(oldHandler != null && oldHandler != annoHandler)
            throw new IllegalArgumentException("Annotation already belongs to an other AnnotationPageSegment");
          return true;
        }
      });

  /*
   * loaded annotations that have been removed from this segment
   */
  private final List<Annotation> deletedAnnotations = new CopyOnWriteArrayList<Annotation>();

  /**
   * Converts annotation changes into segment events whose damage area covers the annotation's
   * current bounds and, for a rollback, the bounds of the prior state too. restoreFrom passes the
   * pre-rollback clone as updated.
   */
  private final AnnotationChangeHandler annoHandler = new AnnotationChangeHandler() {

    @Override
    public void handleAnnotationChange(Annotation comingFrom, Annotation updated,
        AnnotationPageSegmentEvent.EventType eventType, Object oldValue, Object newValue) {

      AnnotationPageSegmentEvent evt = new AnnotationPageSegmentEvent(AnnotationPageSegment.this,
                                                                      comingFrom,
                                                                      eventType,
                                                                      oldValue,
                                                                      newValue);

      Rectangle2D.Float damage = new Rectangle2D.Float();
      // Damage is always measured with the unrotated renderer, which is created and cached if
      // missing.
      AnnotationRenderer<? extends Annotation> currentRenderer = getAnnotationRenderer(comingFrom);
      if(currentRenderer != null)
        damage.setFrame(currentRenderer.getBoundingBox());

      // the previous state of the annotation must be repainted as well
      if(updated != null && (updated != comingFrom)) {
        // The prior state is a throwaway clone, so its renderer is looked up but never put into
        // the cache.
        AnnotationRenderer<? extends Annotation> oldRenderer =
                getAnnotationRendererNoCache(updated, BaseRenderSettings.Rotation.ROT_000);
        if(oldRenderer != null)
          damage.add(oldRenderer.getBoundingBox());
      }
      // enlarge the damaged area by a margin on each side
      double inflate = 144.0;

      // Example: bounds (10, 20, 100, 50) give (-134, -124, 388, 338), adding 144 on every side.
      Rectangle2D.Double inflated =
              new Rectangle2D.Double(damage.getX() - inflate,
                                     damage.getY() - inflate,
                                     damage.getWidth() + 2 * inflate,
                                     damage.getHeight() + 2 * inflate);
      // The inflated rectangle encloses the original one, so the union simply equals the inflated
      // rectangle.
      damage.add(inflated);
      evt.setDamage(damage);
      fireModified(evt);
    }
  };

  /**
   * In the code here, only list adds and removals increment this; renderings snapshot it to detect
   * staleness.
   */
  private final AtomicInteger modCount = new AtomicInteger();

  /** the page this segment is processed on */
  private Page page;

  public AnnotationPageSegment() {
    // Without a given source, the segment uses one with no stream, the annotation format and -1.
    setSource(new DefaultPageSegmentSource((SeekableInputStream)null, JadiceAnnotationFormat.INSTANCE, -1));
  }

  public AnnotationPageSegment(PageSegmentSource source) {
    setSource(source);
  }

  /**
   * A null or duplicate annotation is ignored. One without a type, from another profile or owned
   * by another segment makes the list throw IllegalArgumentException.
   */
  public void addAnnotation(Annotation annotation) {
    /* nothing else to do: the list is self registering the annotations to this page segment */
    annotations.add(annotation);
  }

  /**
   * The union starts from an empty rectangle at the origin, so (0, 0) is always included and
   * coordinates are rounded outward to integers. Example: a single annotation at (100, 200, 50,
   * 30) gives 150 x 230; an empty list gives 0 x 0.
   */
  public Dimension2D getSize() {
    java.awt.Rectangle r = new java.awt.Rectangle();
    for(Annotation a : annotations) {
      r.add(a.getBounds());
    }
    return r.getSize();
  }

  private boolean isLoadedAnnotation(Annotation annotation) {
    try {
      // A missing property makes toString throw NullPointerException, which is caught, so the
      // result is false. Any value other than a case-insensitive "true" also gives false.
      String anno_loaded = annotation.getProperties().get("annotation_initial").toString();
      return Boolean.valueOf(anno_loaded);
    } catch(Exception e) {
      if(log.isWarnEnabled()) {
        log.debug("Initial (Annotation loaded) info not found", e);
      }
    }
    return false;
  }

  public void deleteAnnotation(Annotation annotation) {
    // Removal passes through the observer, which detaches the handler and fires STATE_DELETED.
    annotations.remove(annotation);
  }

  public void deleteAnnotations(Collection<Annotation> annotations) {
    this.annotations.removeAll(annotations);
  }

  /**
   * Filtering a copy of the current list keeps the selected annotations in their existing relative
   * order. Re-appending them puts them last, so they are drawn on top.
   */
  public void toFront(Collection<Annotation> annotations) {
    List<Annotation> selectedAnnotations = new ArrayList<Annotation>(this.annotations);
    selectedAnnotations.retainAll(annotations);
    this.annotations.removeAll(selectedAnnotations);
    this.annotations.addAll(selectedAnnotations);
    // The removal step may have recorded loaded annotations as deleted; since they are still
    // present, they are taken back out of that list.
    deletedAnnotations.removeAll(selectedAnnotations);
  }

  /**
   * Example: list [A, B, C] with toBack({C, A}) selects [A, C], leaves [B], and then becomes [A,
   * C, B], so A and C are drawn first, underneath.
   */
  public void toBack(Collection<Annotation> annotations) {
    List<Annotation> selectedAnnotations = new ArrayList<Annotation>(this.annotations);
    selectedAnnotations.retainAll(annotations);
    this.annotations.removeAll(selectedAnnotations);
    this.annotations.addAll(0, selectedAnnotations);
    deletedAnnotations.removeAll(selectedAnnotations);
  }

  public List<Annotation> getAnnotations() {
    // The live wrapped list is returned, so callers' changes still pass the interceptor and
    // observer.
    return annotations;
  }

  public Collection<Annotation> getDeletedAnnotations() {
    return deletedAnnotations;
  }

  public Dimension getPageResolution() {
    // Both axes use the document base resolution.
    return new Dimension(Document.BASE_RESOLUTION, Document.BASE_RESOLUTION);
  }

  @Override
  public String toString() {
    return "AnnotationPageSegment";
  }

  /**
   * Get the renderer for this annotation.
   */
  public static <A extends Annotation> AnnotationRenderer<A> getAnnotationRenderer(A annotation) {
    return getAnnotationRenderer(annotation, BaseRenderSettings.Rotation.ROT_000);
  }

  /**
   * Renderers are cached per annotation under the renderer class name plus the rotation, with a
   * fixed size estimate of 1000. A null annotation yields null. When the type has no renderer
   * factory, nothing is cached and creation is retried on every call.
   */
  private static <A extends Annotation> AnnotationRenderer<A>
      getAnnotationRenderer(A annotation, BaseRenderSettings.Rotation rotation) {
    if(annotation == null) return null;
    @SuppressWarnings("unchecked")
    AnnotationRenderer<A> renderer =
        (AnnotationRenderer<A>)CacheManager.get().get(annotation, AnnotationRenderer.class.getName() + rotation);
    if(renderer != null) return renderer;

    // The renderer passed here is always null, because a cache hit has already returned.
    renderer = createRenderer(annotation, renderer);
    if(renderer != null) {
      int sizeEstimate = 1000;
      CacheManager.get().put(annotation, AnnotationRenderer.class.getName() + rotation, renderer, sizeEstimate);
    }
    return renderer;
  }

  /**
   * Same lookup as above but never stores a renderer it creates.
   */
  private static AnnotationRenderer<? extends Annotation>
      getAnnotationRendererNoCache(Annotation annotation, BaseRenderSettings.Rotation rotation) {
    @SuppressWarnings("unchecked")
    AnnotationRenderer<Annotation> renderer =
        (AnnotationRenderer<Annotation>)CacheManager.get().get(annotation,
                                                               AnnotationRenderer.class.getName() + rotation);
    if(renderer != null) return renderer;

    return createRenderer(annotation, renderer);
  }

  /**
   * Returns the passed renderer unchanged when the type has no factory; both callers pass null, so
   * the result is then null.
   */
  private static <A extends Annotation> AnnotationRenderer<A> createRenderer(A annotation,
      AnnotationRenderer<A> renderer) {
    if(annotation.getType().getRendererFactory() != null) {
      // noinspection unchecked
      renderer = (AnnotationRenderer<A>)annotation.getType().getRendererFactory().create();
      renderer.setAnnotation(annotation);
    }
    return renderer;
  }

  /**
   * A wrapper around a rendering element that records the rotation the
   * rendering was created for.
   */
  private class AnnotationCacheableRendering extends CacheableRendering {
    /**
     * Snapshot of the segment's counter at creation time; isValid compares it with the current
     * value.
     */
    private final int modCount;
    private final BaseRenderSettings.Rotation rotation;

    public AnnotationCacheableRendering(RenderElement rendering, BaseRenderSettings.Rotation rotation,
        int estimatedSize) {
      super(rendering, estimatedSize);
      this.rotation = rotation;
      this.modCount = AnnotationPageSegment.this.modCount.get();
    }

    public BaseRenderSettings.Rotation getRotation() {
      return rotation;
    }

    @Override
    public boolean isValid() {
      // Stays valid until the next add or removal on the segment.
      return modCount == AnnotationPageSegment.this.modCount.get();
    }
  }

  @Override
  public RenderElement createRendering() {
    return createRendering(DefaultRenderControls.getNotNull(null));
  }

  /**
   * Returns the cached rendering, if one exists and was created for the
   * rotation requested by the renderControls.
   * 
   * @param renderControls
   * @return the matching cached rendering or <code>null</code>
   */
  protected AbstractPageSegment.CacheableRendering getCachedRendering(RenderControls renderControls) {
    // Each rotation has its own cache entry. The type and rotation test also rejects entries that
    // are not AnnotationCacheableRendering.
    Object object = CacheManager.get()
                                .get(this,
                                     CACHE_KEY_CONTENTS
                                         + renderControls.getBaseRenderSettings().getRotation().name());
    return (object == null || !(object instanceof AnnotationCacheableRendering)
                           || ((AnnotationCacheableRendering) object).getRotation() !=
                           renderControls.getBaseRenderSettings().getRotation())
                               ? null
                               : (AbstractPageSegment.CacheableRendering) object;
  }

  @Override
  public RenderElement createRendering(RenderControls renderControls) {

    renderControls = DefaultRenderControls.getNotNull(renderControls);

    AbstractPageSegment.CacheableRendering cacheableRendering = getCachedRendering(renderControls);
    // Double-checked: a fast lookup without the lock, then a re-check under the lock so concurrent
    // callers do not build the same rendering twice.
    if(cacheableRendering == null || !cacheableRendering.isValid()) {
      synchronized (this) {
        cacheableRendering = getCachedRendering(renderControls);
        if(cacheableRendering == null || !cacheableRendering.isValid()) {
          if(log.isDebugEnabled()) {
            log.debug("Cache MISS for rendering of " + this);
          }
          try {
            cacheableRendering = doCreateCacheableRendering(renderControls);
            if(log.isDebugEnabled()) {
              log.debug("Rendering of " + this + " created.");
            }
          } catch(Error e) {
            log.fatal(RenderLogMessages.RE_INIT_ERROR, e);
            // A broken-image placeholder is cached by the finally block and the Error is rethrown.
            // Because the placeholder is a plain CacheableRendering, getCachedRendering ignores it
            // and the next call rebuilds.
            cacheableRendering = new AbstractPageSegment.CacheableRendering(Image.createBrokenImage(), 10);
            throw e;
          } catch(Exception e) {
            log.fatal(RenderLogMessages.RE_INIT_ERROR, e);
            // An Exception is logged and swallowed, and the caller receives the broken-image
            // placeholder.
            cacheableRendering = new AbstractPageSegment.CacheableRendering(Image.createBrokenImage(), 10);
          } finally {
            if(null != cacheableRendering) {
              CacheManager.get()
                          .put(this,
                               CACHE_KEY_CONTENTS
                                   + renderControls.getBaseRenderSettings().getRotation().name(),
                               cacheableRendering,
                               cacheableRendering.getEstimatedSize());
            }
          }
        }
      }
    } else {
      if(log.isDebugEnabled()) {
        log.debug("Cache hit for rendering of " + this);
      }
    }
    // An empty container stands in if no rendering exists at all.
    return cacheableRendering != null ? cacheableRendering.getRendering() : new Container();
  }

  protected AbstractPageSegment.CacheableRendering doCreateCacheableRendering() throws JadiceException {
    return doCreateCacheableRendering(DefaultRenderControls.getNotNull(null));
  }

  /**
   * Without a page the container stays empty. Otherwise each permitted annotation is initialized
   * against the page, its renderer is fetched for the requested rotation and added in list order,
   * so later annotations draw over earlier ones. The size estimate counts all annotations,
   * including hidden ones; for example, 3 annotations give 3000.
   */
  protected AbstractPageSegment.CacheableRendering doCreateCacheableRendering(RenderControls renderControls)
      throws JadiceException {
    Container container = new Container("annotations");

    if(null != this.page) {
      for(Annotation annotation : annotations) {
        // check permissions
        if(annotation.getPermissions().isPermissionGranted(annotation, SHOW_INTENT)) {
          // initialize if not yet done
          annotation.initialize(page);

          // get renderer for this annotation
          AnnotationRenderer<? extends Annotation> annotationRenderer =
              getAnnotationRenderer(annotation, renderControls.getBaseRenderSettings().getRotation());
          // Text renderers that keep their text upright are given the current rotation so they can
          // compensate for it.
          if(annotationRenderer instanceof TextAnnotationRenderer &&
              ((TextAnnotationRenderer)annotationRenderer).isForceTextUpRight()) {
            ((TextAnnotationRenderer)annotationRenderer).setRotation(renderControls.getBaseRenderSettings()
                                                                                   .getRotation());
          }

          container.add(annotationRenderer);
        }
      }
    }
    return new AnnotationCacheableRendering(container,
                                            renderControls.getBaseRenderSettings().getRotation(),
                                            annotations.size() * 1000);
  }

  /**
   * Sets the annotation profile. Setting a profile is not allowed once the
   * segment contains or has contained annotations.
   */
  @Deprecated
  public void setAnnotationProfile(AnnotationProfile annotationProfile) {
    // Only a non-null profile is refused once annotations are present or loaded ones were deleted;
    // clearing to null is always allowed.
    if(annotationProfile != null && (annotations.size() > 0 || deletedAnnotations.size() > 0))
      throw new IllegalStateException(
                                      "Annotation profile already set, no change allowed (pagesegment already contains annotations)");
    this.annotationProfile = annotationProfile;
  }

  public AnnotationProfile getAnnotationProfile() {
    return annotationProfile;
  }

  @Override
  public boolean isAuxiliary() {
    return true;
  }

  @Override
  public TextContentRequestResult getTextContent(PageSegment requestor, Rectangle2D requestedArea) {
    // Collects text from permitted annotations, initializing each against the page as rendering
    // does; requestedArea is only passed to the result, not used for filtering.
    List retVal = new ArrayList();
    if(null != this.page) {
      for(Annotation annotation : annotations) {
        if(annotation.getPermissions().isPermissionGranted(annotation, SHOW_INTENT)) {
          annotation.initialize(page);
          AnnotationRenderer<?> r = getAnnotationRenderer(annotation);
          // Only shape-based renderers contribute text content.
          if(r instanceof ShapeBasedAnnotationRenderer) retVal.addAll(((ShapeBasedAnnotationRenderer)r).getTextContent());
        }
      }
    }
    return new TextContentRequestResult(retVal, requestedArea);
  }

  @Override
  public Qualification getQualification(PageSegment requestor) {
    // This segment reports the best qualification to every requestor.
    return Qualification.BEST;
  }

  @Override
  public boolean isEligible(PageSegment requestor, Rectangle2D area, TextContentServiceInternal.Priority priority) {
    // Eligible for any requestor, area and priority.
    return true;
  }

  /**
   * Remembers the page this segment is shown on. Only the first page set is
   * kept. It is only used to init the Annotation
   */
  @Override
  public void setCurrentPage(Page page) {
    // The first non-null page is kept and later calls are ignored; a null argument leaves the
    // segment still waiting for a page.
    if(null == this.page)
      this.page = page;
  }
}
