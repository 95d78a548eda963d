/*
 * Defines three annotation types for embedded annotations (highlight, mask and note) and hands
 * them out as one list through getAnnotationTypes. The first static block gives each type its
 * annotation class, archetype name, a localized display name from the reader's resource bundle and
 * a renderer factory. The second block collects them into the list. It has to stay after the
 * first, because static initializers run in textual order and the list would otherwise hold nulls.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.annotation.RectangleAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.internal.AnnotationTypeProvider;
import com.belsatro.jadice.annotation.internal.renderer.RectangleAnnotationRenderer;
import com.belsatro.jadice.annotation.internal.renderer.TextAnnotationRenderer;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.annotation.profiles.Parameter;
import com.belsatro.jadice.annotation.profiles.ToolkitBasedFactory;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.format.modca.ModcaReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Provides creation of available annotation types for embedded annotations
 */
public class ModcaAnnotationTypes implements AnnotationTypeProvider {

  /** The Constant HIGHLIGHT_ANNOTATION_TYPE. */
  public static final AnnotationType HIGHLIGHT_ANNOTATION_TYPE;
  
  /** The Constant MASK_ANNOTATION_TYPE. */
  public static final AnnotationType MASK_ANNOTATION_TYPE;
  
  /** The Constant NOTE_ANNOTATION_TYPE. */
  public static final AnnotationType NOTE_ANNOTATION_TYPE;
  
  /** The Constant BUNDLE. */
  protected static final ResourceBundle BUNDLE =
    I18N.getBundle(ModcaReader.class);
    
  static {
    AnnotationType highlightAnnType = new AnnotationType();
    highlightAnnType.setAnnotationClass(RectangleAnnotation.class);
    highlightAnnType.setArchetypeName("EmbeddedHighlightAnnotation");
    // ResourceBundle.getString throws MissingResourceException for an absent key, which makes
    // initialization of this class fail.
    highlightAnnType.setName(BUNDLE.getString("EmbeddedHighlightAnnotation.name"));

    ToolkitBasedFactory tbf = new ToolkitBasedFactory();
    tbf.setClassName(RectangleAnnotationRenderer.class.getName());
    Parameter param = new Parameter();
    param.setName("compositeMode");
    // Only the highlight renderer gets this MULTIPLY composite mode parameter; the mask renderer
    // gets no parameters.
    param.setValue("MULTIPLY");
    tbf.getParameters().add(param);
    highlightAnnType.getRendererFactories().add(tbf);
    HIGHLIGHT_ANNOTATION_TYPE = highlightAnnType;

    // TODO Add MaskAnnotation type to annotation jar!!
    AnnotationType maskAnnType = new AnnotationType();
    maskAnnType.setAnnotationClass(RectangleAnnotation.class);
    maskAnnType.setArchetypeName("EmbeddedMaskAnnotation");
    maskAnnType.setName(BUNDLE.getString("EmbeddedMaskAnnotation.name"));
    // A new factory is needed here, since reusing the highlight's instance would give the mask its
    // compositeMode parameter and share one factory between both types.
    tbf = new ToolkitBasedFactory();
    tbf.setClassName(RectangleAnnotationRenderer.class.getName());
    maskAnnType.getRendererFactories().add(tbf);
    MASK_ANNOTATION_TYPE = maskAnnType;

    AnnotationType noteAnnType = new AnnotationType();
    noteAnnType.setAnnotationClass(TextAnnotation.class);
    noteAnnType.setArchetypeName("EmbeddedNoteAnnotation");
    noteAnnType.setName(BUNDLE.getString("EmbeddedNoteAnnotation.name"));

    tbf = new ToolkitBasedFactory();
    tbf.setClassName(TextAnnotationRenderer.class.getName());
    param = new Parameter();
    param.setName("lineWrap");
    // Note annotations are rendered as text with lineWrap WORD_CR and adjustMode BOUNDS.
    param.setValue("WORD_CR");
    tbf.getParameters().add(param);
    param = new Parameter();
    param.setName("adjustMode");
    param.setValue("BOUNDS");
    tbf.getParameters().add(param);
    noteAnnType.getRendererFactories().add(tbf);
    NOTE_ANNOTATION_TYPE = noteAnnType;
  }

  /** The annotation types. */
  private static final List<AnnotationType> annotationTypes;
  static {
    // The order of the list is highlight, mask, note.
    annotationTypes = new ArrayList<AnnotationType>();
    annotationTypes.add(HIGHLIGHT_ANNOTATION_TYPE);
    annotationTypes.add(MASK_ANNOTATION_TYPE);
    annotationTypes.add(NOTE_ANNOTATION_TYPE);
  }

  /* (non-Javadoc)
   * @see com.belsatro.jadice.annotation.internal.AnnotationTypeProvider#getAnnotationTypes()
   */
  public Collection<AnnotationType> getAnnotationTypes() {
    // The same list instance comes back on every call without being copied, so a change made
    // through it by one caller is seen by all.
    return annotationTypes;
  }

}
