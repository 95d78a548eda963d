package com.belsatro.jadice.document.internal.codec.jfif;

/**
 * hasLengthField is false only for standalone markers (Structure, RST, TEM), which are not followed by
 * a 2-byte length.
 */
public enum MarkerGroup {
  APP(true),
  JPG(true),
  SOF(true),
  COM(true),
  DAC(true),
  DHT(true),
  DNL(true),
  DQT(true),
  DRI(true),
  Structure(false),
  EXP(true),
  RST(false),
  SOS(true),
  TEM(false);

  public final boolean hasLengthField;

  private MarkerGroup(boolean hasLengthField) {
    this.hasLengthField = hasLengthField;
  }
}
