package com.belsatro.jadice.format.ps.internal.shared;

/**
 * Receives the end of a CharString, kept apart from path drawing.
 */
public interface IPostScriptCharFinishingDevice {
  /** ends CharString execution */
  void endchar();
}
