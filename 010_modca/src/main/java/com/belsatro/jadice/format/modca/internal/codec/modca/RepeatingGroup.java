package com.belsatro.jadice.format.modca.internal.codec.modca;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * A repeating group read inside parent structured field C. Its triplets are held by
 * TripletContainer.
 */
public abstract class RepeatingGroup<C extends ModcaStruct> extends
    TripletContainer {
  /**
   * Returns the length of the repeating group.
   * 
   * @return the length
   */
  protected abstract int getLength();

  /**
   * Force subclasses to implement a repeating group reader method.
   */
  protected abstract void load(C _parent, SeekableInputStream _stream,
      int _length, ValidationListener _listener) throws IOException;

}
