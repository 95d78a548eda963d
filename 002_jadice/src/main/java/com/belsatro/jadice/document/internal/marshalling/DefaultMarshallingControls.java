/*
 * Gives the marshalling variant of the processing controls. Its only logic is createSnapshot,
 * which builds a new instance from this one through the parent constructor, so the base class
 * decides how the snapshot relates to this one.
 */
package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.AbstractProcessingControls;
import com.belsatro.jadice.document.ProcessingControls;

/**
 * Default {@link MarshallingControls} implementation.
 */
public class DefaultMarshallingControls extends AbstractProcessingControls<MarshallingSettings> implements
    MarshallingControls {

  /**
   * Constructs a new {@link DefaultMarshallingControls}.
   */
  public DefaultMarshallingControls() {
    super();
  }

  public DefaultMarshallingControls(DefaultMarshallingControls parentControls) {
    super(parentControls);
  }

  @Override
  public ProcessingControls<MarshallingSettings> createSnapshot() {
    return new DefaultMarshallingControls(this);
  }
  
}
