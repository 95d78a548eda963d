package com.belsatro.jadice.format.modca.internal;

/**
 * Constants used in PTOCA abstract syntax
 * 
 */
public interface PtocaConstants {

  // special codepage name for unknown CPGID
  public static final int UNKNOWN_CODEPAGE_ID = -1;

  // Code Point Encoding Scheme
  /** use single-byte encoding */
  public static final int CODEPOINT_ENCODING_SINGLE_BYTE = 0x00;
  /** use double-byte encoding */
  public static final int CODEPOINT_ENCODING_DOUBLE_BYTE = 0x01;

  // Presentation Text Command Names (PTOCA Primitives)
  // Basic PTOCA Primitives
//@formatter:off
  public static final int BSU = 0xf2; // Begin Text Presentation Space
  /**
   * Each value is the one-byte function type of a PTOCA control sequence, so all fit in 0x00–0xFF.
   * Every code listed is even. The chained form of a control sequence uses the same code plus one,
   * so 0xC9 is a chained RMI.
   */
  public static final int ESU = 0xf4; // End Text Presentation Space
  public static final int STC = 0x74; // Set Text Color
  public static final int USC = 0x76; // Set Underscore Color
  public static final int SEC = 0x80; // Set Extended Text Color
  public static final int SIM = 0xc0; // Set Inline Margin
  public static final int SIA = 0xc2; // Set Intercharacter Adjustment
  public static final int SVI = 0xc4; // Set Variable Space Character Increment
  public static final int AMI = 0xc6; // Absolute Move Inline
  public static final int RMI = 0xc8; // Relative Move Inline
  public static final int SBI = 0xd0; // Set Baseline Increment
  public static final int AMB = 0xd2; // Absolute Move Baseline
  public static final int RMB = 0xd4; // Relative Move Baseline
  public static final int BLN = 0xd8; // Begin Line
  public static final int TRN = 0xda; // Transparent Data
  public static final int DIR = 0xe4; // Draw I-Axis Rule
  public static final int DBR = 0xe6; // Draw B-Axis Rule
  public static final int RPS = 0xee; // Repeat String
  public static final int SCFL = 0xf0; // Set Coded Font Local
  public static final int STO = 0xf6; // Set Text Orientation
  public static final int NOP = 0xf8; // No Operation
//@formatter:on

}
