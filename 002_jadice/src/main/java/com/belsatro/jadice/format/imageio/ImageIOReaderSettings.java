package com.belsatro.jadice.format.imageio;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.read.NCIReaderSettings;

/**
 * General settings available to all image io based readers. Unlike the
 * {@link NCIReaderSettings}, the {@link #getDefaultResolution() default resolution}
 * is set to 96.0f.
 */
public class ImageIOReaderSettings extends NCIReaderSettings {

  private static final long serialVersionUID = 1L;

  public ImageIOReaderSettings() {
    super();
    // Overrides the inherited default resolution with 96 dpi.
    setDefaultResolution(new Resolution(96f));
  }

  @Override
  public ProcessingSettings createSnapshot() {
    // A new ImageIOReaderSettings is created so the snapshot keeps this subclass type.
    ImageIOReaderSettings clone = new ImageIOReaderSettings();
    initSnapshot(clone);
    return clone;
  }
}
