package com.belsatro.jadice.format.modca.internal.ptoca.writer;

/**
 * Unchained codes. All are even, and code + 1, which is written for chained commands, never equals
 * another entry here.
 */
public interface PTOCA_Constants {

  int BSU = 0xF2; // Begin String Unit
  int ESU = 0xF4; // End String Unit
  int STC = 0x74; // Set Text Color
  int USC = 0x76; // Use Standard Code Page
  int SEC = 0x80;
  int SIM = 0xC0; // Set Inline Margin
  int SIA = 0xC2; // Set Intercharacter Adjustment
  int SVI = 0xC4; // Set Variable Space Character Increment
  int AMI = 0xC6; // Set Absolute Move Inline
  int RMI = 0xC8; // Set Relative Move Inline
  int SBI = 0xD0; // Set Baseline Increment
  int AMB = 0xD2; // Set Absolute Move Baseline
  int RMB = 0xD4; // Set Relative Move Baseline
  int BLN = 0xD8; // Begin Line
  int TRN = 0xDA; // Transparent Data
  int DIR = 0xE4; // Draw I-Axis Rule
  int DBR = 0xE6; // Draw B-Axis Rule
  int RPS = 0xEE; // Repeat String
  int SCFL = 0xF0; // Set Coded Font Local
  int STO = 0xF6; // Set Text Orientation
  int NOP = 0xF8; // No Operation
}
