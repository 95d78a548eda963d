package com.belsatro.jadice.annotation.internal.marshalling;

import com.belsatro.jadice.annotation.AbstractAnnotationFormat;
import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.internal.marshalling.MarshallingSettings;
import com.belsatro.jadice.format.annotation.JadiceAnnotationFormat;

/**
 * Settings for the {@link AnnotationMarshaller}.
 */
public class AnnotationMarshallingSettings implements MarshallingSettings {
  private static final long serialVersionUID = 1L;

  /**
   * Whether preserve the original source of an annotation is enabled or not.
   */
  private boolean preserveOriginalSource;

  /**
   * The format an annotation is exported to. Preserving the original source
   * might overrule this setting.
   */
  private AbstractAnnotationFormat exportFormat = JadiceAnnotationFormat.INSTANCE;

  /**
   * Copies both fields into a new object; the format instance itself is shared, not cloned.
   */
  @Override
  public ProcessingSettings createSnapshot() {
    final AnnotationMarshallingSettings copy =
        new AnnotationMarshallingSettings();

    copy.preserveOriginalSource = preserveOriginalSource;
    copy.exportFormat = exportFormat;
    return copy;
  }

  /**
   * @return true if the original source should be preserved if present
   */
  public boolean isPreserveOriginalSource() {
    // Only takes effect when the annotation's source has a stream; otherwise AnnotationMarshaller
    // still exports it in the export format.
    return preserveOriginalSource;
  }

  /**
   * Setter for the preserveOriginalSource
   * 
   * @param useOriginalSource
   *          if set to true, the original source annotation of the document is
   *          preserved if possible, otherwise the annotations are send to the
   *          given exportFormat
   * @see #setExportFormat(AbstractAnnotationFormat)
   */
  public void setPreserveOriginalSource(final boolean useOriginalSource) {
    this.preserveOriginalSource = useOriginalSource;
  }

  /**
   * @return the desired destination format or {@link JadiceAnnotationFormat} (default)
   */
  public AbstractAnnotationFormat getExportFormat() {
    return exportFormat;
  }

  /**
   * If an annotation is not preserved as it is on export the Annotation is
   * normalized into the specified format and exported
   * 
   * @param format
   *          the export format
   */
  public void setExportFormat(AbstractAnnotationFormat format) {
    // The marshaller calls methods on this value, so it must not be null when marshalling.
    this.exportFormat = format;
  }
}
