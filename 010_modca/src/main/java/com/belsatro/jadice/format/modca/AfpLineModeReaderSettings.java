package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.ProcessingSettings;

public class AfpLineModeReaderSettings extends MODCAReaderSettings {

  /**
   * Enumeration of all possible values which determine if a
   * Record has a fixed size or not.
   */
  public enum RecordSizeMode {
    /**
     * -1 is a marker for "no fixed size", not a length; check the mode before using
     * getRecordSize() as a byte count.
     */
    VARIABLE(-1),
    FIXED_64(64),
    FIXED_80(80);
    
    private final int recordSize;
    
    private RecordSizeMode(int recordSize) {
      this.recordSize = recordSize;
    }
    
    public int getRecordSize() {
      return recordSize;
    }
  }
  
  /**
   * Enumeration of all possible values which determine how to process
   * control characters in the<br>AFP Line Mode Data Stream.
   */
  public enum ControlCharacterMode {    
    ANSI_CARRIAGE,
    MACHINE_CODE
  }
  
  private static final long serialVersionUID = 1L;

  private boolean trcBytePresent= false;
  private RecordSizeMode recordSizeMode = RecordSizeMode.VARIABLE;
  /**
   * Defaults: no TRC byte, variable record sizes, ANSI carriage control characters.
   */
  private ControlCharacterMode controlCharacterMode = ControlCharacterMode.ANSI_CARRIAGE;
  
  /**
   * A fresh instance is built here, not through super.createSnapshot(). Only the inherited font
   * mode and resource loader are carried over. The other inherited settings start from their
   * defaults in the snapshot, so a new inherited setting has to be copied here too.
   */
  @Override
  public ProcessingSettings createSnapshot() {
    AfpLineModeReaderSettings snapshot = new AfpLineModeReaderSettings();
    
    snapshot.setFontMode(getFontMode());
    snapshot.setResourceLoader(getResourceLoader());

    // All three values are primitives or enum constants, so assigning them gives the snapshot
    // settings that later setter calls cannot change.
    snapshot.trcBytePresent = trcBytePresent;
    snapshot.recordSizeMode = recordSizeMode;
    snapshot.controlCharacterMode = controlCharacterMode;
    
    return snapshot;
  }

  /**
   * @return true if a TRC (Table Reference Character) byte is present in each
   *         Record, otherwise false.
   */
  public boolean isTrcBytePresent() {
    return trcBytePresent;
  }

  /**
   * @param trcBytePresent
   *          true if a TRC (Table Reference Character) byte is present in each
   *          Record, otherwise false.
   */
  public void setTrcBytePresent(boolean trcBytePresent) {
    this.trcBytePresent = trcBytePresent;
  }

  /**
   * @return A value which determines if the Record has a fixed size or not.
   */
  public RecordSizeMode getRecordSizeMode() {
    return recordSizeMode;
  }

  /**
   * @param recordSizeMode
   *          A value which determines if the Record has a fixed size or not.
   */
  public void setRecordSizeMode(RecordSizeMode recordSizeMode) {
    // No null check; a null mode is stored as given.
    this.recordSizeMode = recordSizeMode;
  }

  /**
   * @return A value which determines how to process control characters in the
   *         AFP Line Mode Data Stream.
   */
  public ControlCharacterMode getControlCharacterMode() {
    return controlCharacterMode;
  }

  /**
   * @param controlCharacterMode
   *          A value which determines how to process control characters in the
   *          AFP Line Mode Data Stream.
   */
  public void setControlCharacterMode(ControlCharacterMode controlCharacterMode) {
    this.controlCharacterMode = controlCharacterMode;
  }
}
