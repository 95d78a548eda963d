/*
 * Page segment that keeps annotations in a copy-on-write list and turns them into output on
 * demand. Rendering and text extraction walk the same list, skip annotations whose permissions
 * deny the show intent, and get a fresh renderer from each annotation type's renderer factory.
 * Callers get detached EmbeddedAnnotationImpl snapshots and EmbeddedAnnotationTypeImpl wrappers
 * instead of the live objects. The reported size is the union of all annotation bounds with the
 * origin.
 */
package com.belsatro.jadice.annotation.embedded.internal;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.auth.ShowAnnotationIntent;
import com.belsatro.jadice.annotation.embedded.EmbeddedAnnotation;
import com.belsatro.jadice.annotation.embedded.EmbeddedAnnotationProvider;
import com.belsatro.jadice.annotation.embedded.EmbeddedAnnotationTypeImpl;
import com.belsatro.jadice.annotation.embedded.EmbeddedAnnotationTypeProvider;
import com.belsatro.jadice.annotation.internal.AnnotationTypeProvider;
import com.belsatro.jadice.annotation.internal.renderer.ShapeBasedAnnotationRenderer;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.document.AbstractMutablePageSegment;
import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.text.TextContentFactory;
import com.belsatro.jadice.document.internal.text.TextContentRequestResult;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmbeddedAnnotationPageSegment extends AbstractMutablePageSegment implements
    EmbeddedAnnotationProvider, EmbeddedAnnotationTypeProvider, TextContentFactory {

  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(EmbeddedAnnotationPageSegment.class);

  /**
   * One shared intent instance serves every permission check in rendering and text extraction.
   */
  private static final ShowAnnotationIntent SHOW_INTENT = new ShowAnnotationIntent();

  /**
   * Copy-on-write lets the rendering and text loops iterate a stable snapshot while addAnnotation
   * runs on another thread, without ConcurrentModificationException; each add copies the backing
   * array.
   */
  protected final List<Annotation> annotations = new CopyOnWriteArrayList<Annotation>();

  /**
   * The annotation type provider.
   */
  private final AnnotationTypeProvider annotationTypeProvider;

  /**
   * Creates a new instance of this class.
   * 
   * @param annotationTypeProvider
   *          a non-<code>null</code> provider of annotation types.
   */
  public EmbeddedAnnotationPageSegment(final AnnotationTypeProvider annotationTypeProvider) {
    this.annotationTypeProvider = annotationTypeProvider;
  }

  public AnnotationTypeProvider getAnnotationTypeProvider() {
    return this.annotationTypeProvider;
  }

  /**
   * Each entry is a new snapshot with cloned bounds, so changing the returned list or its
   * rectangles leaves the segment's annotations untouched.
   */
  public List<EmbeddedAnnotation> getEmbeddedAnnotations() {
    final List<EmbeddedAnnotation> out = new ArrayList<EmbeddedAnnotation>(annotations.size());

    for (final Annotation annotation : annotations) {
      out.add(new EmbeddedAnnotationImpl(annotation));
    }

    return out;
  }

  /**
   * The annotation is appended before fireModified runs, so anything reacting to the event already
   * finds it in the list; duplicates are kept.
   */
  public void addAnnotation(final Annotation annotation) {
    this.annotations.add(annotation);

    fireModified();
  }

  @Override
  protected AbstractPageSegment.CacheableRendering doCreateCacheableRendering() throws JadiceException {
    final Container container = createTopLevelContainer();

    for (final Annotation annotation : annotations) {
      // Annotations denied the show intent are left out of the rendering entirely.
      if (annotation.getPermissions().isPermissionGranted(annotation, SHOW_INTENT)) {
        final AnnotationRenderer renderer = getAnnotationRenderer(annotation);

        // Types without a renderer factory yield null and are skipped.
        if (renderer != null) {
          container.add(renderer);
        }
      }
    }

    // The second argument grows linearly with the annotation count, hidden ones included, e.g. 3
    // annotations give 3000.
    return new AbstractPageSegment.CacheableRendering(container, annotations.size() * 1000);
  }

  protected Container createTopLevelContainer() {
    return new Container("Embedded annotations");
  }

  /**
   * Builds a new renderer on every call from the type's factory and binds it to the annotation;
   * returns null, logged at info level, when the type has no factory.
   */
  private AnnotationRenderer<Annotation> getAnnotationRenderer(final Annotation annotation) {
    if (annotation.getType().getRendererFactory() != null) {
      final AnnotationRenderer<Annotation> renderer = (AnnotationRenderer<Annotation>) annotation
          .getType().getRendererFactory().create();
      renderer.setAnnotation(annotation);
      return renderer;
    }

    LOG.info("No renderer factory found for annotation '" + annotation.getClass().getName() + "'");

    return null;
  }

  /**
   * Always claims the best qualification, whatever segment is passed.
   */
  public Qualification getQualification(final PageSegment segment) {
    return Qualification.BEST;
  }

  /**
   * Ignores the segment argument; creates renderers afresh and gathers text only from shape-based
   * ones, so other renderer kinds and null renderers contribute nothing.
   */
  public TextContentRequestResult getTextContent(final PageSegment segment, final Rectangle2D area) {
    final List textContentList = new ArrayList();

    for (final Annotation annotation : annotations) {
      if (annotation.getPermissions().isPermissionGranted(annotation, SHOW_INTENT)) {
        final AnnotationRenderer<Annotation> renderer = getAnnotationRenderer(annotation);
        if (renderer instanceof ShapeBasedAnnotationRenderer) {
          final ShapeBasedAnnotationRenderer shapeBasedRenderer = (ShapeBasedAnnotationRenderer) renderer;
          textContentList.addAll(shapeBasedRenderer.getTextContent());
        }
      }
    }

    return new TextContentRequestResult(textContentList, area);
  }

  /**
   * Accepts every segment, area and priority.
   */
  public boolean isEligible(final PageSegment segment, final Rectangle2D area,
      final TextContentServiceInternal.Priority priority) {
    return true;
  }

  /**
   * Wraps each type from the provider in a new EmbeddedAnnotationTypeImpl, keeping the provider's
   * iteration order.
   */
  public Collection<EmbeddedAnnotationTypeImpl> getEmbeddedAnnotationTypes() {
    final Collection<AnnotationType> types = this.annotationTypeProvider.getAnnotationTypes();
    final ArrayList<EmbeddedAnnotationTypeImpl> out = new ArrayList<EmbeddedAnnotationTypeImpl>(
        types.size());

    for (final AnnotationType type : types) {
      out.add(new EmbeddedAnnotationTypeImpl(type));
    }

    return out;
  }

  public Dimension2D getSize() {
    // Starting at (0,0) with size 1x1 makes the union always include the origin: bounds
    // (100,50,200,30) give a 300x80 size, and an empty list gives 1x1.
    final Rectangle rectangle = new Rectangle(1, 1);

    for (final Annotation annotation : annotations) {
      rectangle.add(annotation.getBounds());
    }

    return rectangle.getSize();
  }

}
