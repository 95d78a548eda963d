package com.belsatro.jadice.format.annotation;

import com.belsatro.jadice.annotation.AnnotationReaderSettings;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.read.ReaderSettings;

/**
 * Reader settings for the Annotation format.
 *
 */
public class JadiceAnnotationReaderSettings extends AnnotationReaderSettings implements ReaderSettings {
	private static final long serialVersionUID = 1L;

  /**
   * Defaults to false, so an undefined property name fails the read.
   */
  private boolean ignoreUndefinedAnnotationProperty;

  /**
   * Passed unchanged to the XML input factory as the stream encoding.
   */
  private String encoding = "utf-8";

  @Override
  public ProcessingSettings createSnapshot() {
    // Every field added to this class must also be copied here, or snapshots will silently lose
    // it.
    JadiceAnnotationReaderSettings snapshot = new JadiceAnnotationReaderSettings();
    super.initSnapshot(snapshot);
    snapshot.ignoreUndefinedAnnotationProperty = ignoreUndefinedAnnotationProperty;
    snapshot.encoding = encoding;
    return snapshot;
  }

  /**
   * Configures whether an unknown annotation property should be ignored or
   * an exception should be thrown. Default is false which means all annotation
   * properties must be defined.
   *
   * @param ignoreUndefinedAnnotationProperty <code>true</code> if undefined
   * annotation properties should be ignored while reading the jadice annotation,
   * <code>false</code> otherwise
   */
  public void setIgnoreUndefinedAnnotationProperty(boolean ignoreUndefinedAnnotationProperty)
  {
    this.ignoreUndefinedAnnotationProperty = ignoreUndefinedAnnotationProperty;
  }

  public boolean isIgnoreUndefinedAnnotationProperty() {
    return ignoreUndefinedAnnotationProperty;
  }

  /**
   * Sets an AnnotationProfile to be used instead of any AnnotationProfile's
   * defined in the document to be read.
   *
   * @param annotationProfile
   */
  @Override
  public void setAnnotationProfile(AnnotationProfile annotationProfile) {
    // Writes the superclass field directly. A non-null value overrides both the root and page
    // "profile" attributes.
    this.annotationProfile = annotationProfile;
  }

  /**
   * @return Returns the specific AnnotationProfile to which the reader is
   *         restricted or <code>null</code> if no specific profile is
   *         configured.
   */
  @Override
  public AnnotationProfile getAnnotationProfile() {
    return super.getAnnotationProfile();
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
}
