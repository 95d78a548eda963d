/*
 * Parses a JPEG scan header segment: the components used by the scan with their DC and AC table
 * selectors, the spectral selection range and the approximation bit positions, and exposes them as
 * an "sos" metadata node.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

public class SOSSegment extends Segment {
  public final int numberOfComponents;
  public final ComponentSpecifier[] componentSpecifiers;
  public final int startOfSpectralSelection;
  public final int endOfSpectralSelection;
  final public byte approximationBitPositionHigh;
  final public byte approximationBitPositionLow;

  static class ComponentSpecifier {
    final int componentSelector;
    byte dcTableSelector;
    byte acTableSelector;

    public ComponentSpecifier(SeekableInputStream f) throws IOException {
      componentSelector = f.readUnsignedByte();
      // One byte holds both selectors: first four bits DC, next four AC, so 0x11 selects table 1
      // for each.
      dcTableSelector = (byte)f.readBits(4);
      acTableSelector = (byte)f.readBits(4);
    }

    public void attachMetadata(MutableMetadataNode root) {
      root.addNode("component-specifier")
          .addAttribute("component-selector", componentSelector)
          .addAttribute("dc-table-selector", dcTableSelector)
          .addAttribute("ac-table-selector", acTableSelector);
    }
  }

  public SOSSegment(Marker tag, SeekableInputStream in) throws IOException {
    super(tag, in);

    // Reads in header order: count byte, two bytes per component, two spectral bytes, then one
    // byte split into high and low approximation nibbles; a three-component scan spans 1 + 6 + 2 +
    // 1 = 10 bytes.
    numberOfComponents = in.readUnsignedByte();

    componentSpecifiers = new ComponentSpecifier[numberOfComponents];
    for (int i = 0; i < numberOfComponents; i++) {
      componentSpecifiers[i] = new ComponentSpecifier(in);
    }

    startOfSpectralSelection = in.readUnsignedByte();
    endOfSpectralSelection = in.readUnsignedByte();
    approximationBitPositionHigh = (byte)in.readBits(4);
    approximationBitPositionLow = (byte)in.readBits(4);
  }

  @Override
  public void enrichMetadata(MutableMetadataNode root) {
    // Components are attached as children after the scan attributes, in stream order.
    final MutableMetadataNode sos = root.addNode("sos")
        .addAttribute("approximation-bit-position-high", approximationBitPositionHigh)
        .addAttribute("approximation-bit-position-low", approximationBitPositionLow)
        .addAttribute("end-of-spectral-selection", endOfSpectralSelection)
        .addAttribute("start-of-spectral-selection", startOfSpectralSelection);

    for (final ComponentSpecifier cs : componentSpecifiers)
      cs.attachMetadata(sos);
  }
}
