/*
 * Mutable instruction holding a target rotation, which starts at ROT_000 when the no-argument
 * constructor is used.
 */
package com.belsatro.jadice.document.internal.instruction;

import com.belsatro.jadice.document.render.BaseRenderSettings;

public class RotateInstruction implements Instruction {
  private BaseRenderSettings.Rotation rotation = BaseRenderSettings.Rotation.ROT_000;

  public RotateInstruction() {
    // default ctor
  }

  /**
   * Stores the argument as given, so passing null replaces the ROT_000 default.
   */
  public RotateInstruction(final BaseRenderSettings.Rotation rotation) {
    this.rotation = rotation;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Reads through getRotation, so the text shows the current value, including null.
    builder.append("Rotate to ").append(getRotation());
    return builder.toString();
  }

  public BaseRenderSettings.Rotation getRotation() {
    return rotation;
  }

  public void setRotation(final BaseRenderSettings.Rotation rotation) {
    this.rotation = rotation;
  }
}
