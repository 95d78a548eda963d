package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.Format;

/**
 * Abstract super class for annotation formats. Annotation formats are secondary
 * formats that can be written. The two methods {@link #isSecondary()} and
 * {@link #canWrite()} return true, but must be overridden otherwise.
 */
public abstract class AbstractAnnotationFormat extends Format {
  /**
   * Returns true (see class documentation)
   */
  @Override
  public boolean isSecondary() {
    // Subclasses that are not secondary formats must override this to return false.
    return true;
  }

  /**
   * Returns true (see class documentation)
   */
  @Override
  public boolean canWrite() {
    return true;
  }
}
