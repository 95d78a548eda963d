/*
 * Parses, re-emits and exposes the component records of a composite glyph that follow the header
 * Glyf.getGlyf has already read. read loops until a record lacks the more-components flag, then
 * reads instructions only if that last record asks for them. write and getDataLength both take the
 * argument width and the presence of instructions from the stored flags, so they stay in step when
 * setFlag changes them; the scale count, however, is fixed at read time. getTransform turns a
 * record's arguments and scale values into a six-element affine matrix.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * A glyph composed of other glyphs, each placed by an offset (or by matching points) and an
 * optional scale or 2x2 matrix. Components are written back as they were read.
 */
public class GlyfCompound extends Glyf {

  /**
   * Masks within the component flags word; only these bits are interpreted here, and every other
   * bit is kept and written back unchanged.
   */
  private static final int ARG_1_AND_2_ARE_WORDS = 0x0001;
  private static final int ARGS_ARE_XY_VALUES = 0x0002;
  private static final int WE_HAVE_A_SCALE = 0x0008;
  private static final int MORE_COMPONENTS = 0x0020;
  private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
  private static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;
  private static final int WE_HAVE_INSTRUCTIONS = 0x0100;

  /**
   * One component: its flags, glyph index, the two arguments and the raw F2Dot14 values of the
   * scale (1, 2 or 4 of them, as the flags tell).
   */
  private static class Component {
    int flags;
    int glyphIndex;
    int arg1;
    int arg2;
    short[] scale;
  }

  private final List<Component> components = new ArrayList<Component>();

  /**
   * Stays empty unless the last component read carries WE_HAVE_INSTRUCTIONS.
   */
  private short[] instructions = new short[0];

  @Override
  protected void read(TrueTypeDataInput in) {
    Component c;
    do {
      c = new Component();
      c.flags = in.readUnsignedShort();
      c.glyphIndex = in.readUnsignedShort();
      // Offsets are signed and point numbers unsigned, so a byte 0xFF reads as -1 for an offset
      // and as 255 for a point.
      final boolean xy = (c.flags & ARGS_ARE_XY_VALUES) != 0;
      if ((c.flags & ARG_1_AND_2_ARE_WORDS) != 0) {
        c.arg1 = xy ? in.readSignedShort() : in.readUnsignedShort();
        c.arg2 = xy ? in.readSignedShort() : in.readUnsignedShort();
      } else {
        c.arg1 = xy ? in.readSignedByte() : in.readUnsignedByte();
        c.arg2 = xy ? in.readSignedByte() : in.readUnsignedByte();
      }
      // The largest scale form present wins: a two-by-two flag gives four values even when the
      // single-scale bit is also set.
      c.scale = new short[getScaleCount(c.flags)];
      for (int i = 0; i < c.scale.length; i++) {
        c.scale[i] = in.readSignedShort();
      }
      components.add(c);
    } while ((c.flags & MORE_COMPONENTS) != 0);

    // c is the last component read, so only its flag decides whether instructions follow.
    if ((c.flags & WE_HAVE_INSTRUCTIONS) != 0) {
      instructions = new short[in.readUnsignedShort()];
      for (int i = 0; i < instructions.length; i++) {
        instructions[i] = in.readUnsignedByte();
      }
    }
  }

  private static int getScaleCount(int flags) {
    return (flags & WE_HAVE_A_TWO_BY_TWO) != 0 ? 4 : (flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0 ? 2 : (flags & WE_HAVE_A_SCALE) != 0 ? 1 : 0;
  }

  @Override
  public void write(TrueTypeDataOutput out) {
    for (Component c : components) {
      out.writeUnsignedShort(c.flags);
      out.writeUnsignedShort(c.glyphIndex);
      if ((c.flags & ARG_1_AND_2_ARE_WORDS) != 0) {
        // Masking writes signed offsets back in two's complement: -1 becomes 0xFFFF as a word or
        // 0xFF as a byte.
        out.writeUnsignedShort(c.arg1 & 0xFFFF);
        out.writeUnsignedShort(c.arg2 & 0xFFFF);
      } else {
        out.writeUnsignedByte((short) (c.arg1 & 0xFF));
        out.writeUnsignedByte((short) (c.arg2 & 0xFF));
      }
      for (short s : c.scale) {
        out.writeSignedShort(s);
      }
    }
    // Uses the same last-component test as read, so stored instructions are written only while
    // that flag is set, and a flagged glyph without any writes a zero count.
    if (hasInstructions()) {
      out.writeUnsignedShort(instructions.length);
      for (short instruction : instructions) {
        out.writeUnsignedByte(instruction);
      }
    }
    writePadding(out);
  }

  private boolean hasInstructions() {
    return !components.isEmpty() && (components.get(components.size() - 1).flags & WE_HAVE_INSTRUCTIONS) != 0;
  }

  @Override
  protected int getDataLength() {
    int length = hasInstructions() ? 2 + instructions.length : 0;
    for (Component c : components) {
      // Each component has 4 bytes for flags and glyph index, 2 or 4 for the arguments and 2 per
      // scale value; word arguments with one scale therefore give 10.
      length += 4 + ((c.flags & ARG_1_AND_2_ARE_WORDS) != 0 ? 4 : 2) + 2 * c.scale.length;
    }
    return length;
  }

  public int getNumComponents() {
    return components.size();
  }

  public int getGlyphIndex(int component) {
    return components.get(component).glyphIndex;
  }

  public void setGlyphIndex(int component, int glyphIndex) {
    components.get(component).glyphIndex = glyphIndex;
  }

  public int getFlag(int component) {
    return components.get(component).flags;
  }

  public void setFlag(int component, int flags) {
    components.get(component).flags = flags;
  }

  /**
   * @return the placement of the component as {m00, m10, m01, m11, m02, m12}; components placed
   *         by matching points get no offset
   */
  public double[] getTransform(int component) {
    final Component c = components.get(component);
    final double[] m = { 1, 0, 0, 1, 0, 0 };
    // Without ARGS_ARE_XY_VALUES the arguments are point numbers, so they never enter the matrix.
    if ((c.flags & ARGS_ARE_XY_VALUES) != 0) {
      m[4] = c.arg1;
      m[5] = c.arg2;
    }
    switch (c.scale.length) {
    case 1:
      m[0] = m[3] = f2Dot14(c.scale[0]);
      break;
    case 2:
      m[0] = f2Dot14(c.scale[0]);
      m[3] = f2Dot14(c.scale[1]);
      break;
    case 4:
      // xscale, scale01, scale10, yscale
      m[0] = f2Dot14(c.scale[0]);
      m[1] = f2Dot14(c.scale[1]);
      m[2] = f2Dot14(c.scale[2]);
      m[3] = f2Dot14(c.scale[3]);
      break;
    default:
    }
    return m;
  }

  /**
   * Divides by 2^14: 0x4000 gives 1.0, 0x2000 gives 0.5 and 0xC000 as a short gives -1.0.
   */
  private static double f2Dot14(short raw) {
    return raw / 16384.0;
  }

  public int getNumInstructions() {
    return instructions.length;
  }

  public short getInstruction(int i) {
    return instructions[i];
  }
}
