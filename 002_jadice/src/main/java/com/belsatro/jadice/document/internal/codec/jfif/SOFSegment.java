/*
 * Parses a JPEG frame header segment into its sample precision, image height and width, and a
 * per-component specifier array, and writes them out as a "sof" metadata node.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

public class SOFSegment extends Segment {
  public final int samplePrecision;
  public final int numberOfLines;
  public final int numberOfSamplesPerLine;
  public final int numberOfComponents;

  /**
   * Its length equals numberOfComponents and is what JPEGStream's color guess switches on: 1, 3 or
   * 4 entries.
   */
  public final ComponentSpecifier[] componentSpecifiers;

  public static class ComponentSpecifier {
    public final int componentIdentifier;
    public final byte horizontalSamplingFactor;
    public final byte verticalSamplingFactor;
    public final int quantizationTableSelector;

    public ComponentSpecifier(SeekableInputStream f) throws IOException {
      componentIdentifier = f.readUnsignedByte();
      // The two 4-bit reads split one byte: the first four bits give the horizontal factor, the
      // next four the vertical, so 0x21 yields 2 and 1.
      horizontalSamplingFactor = (byte)f.readBits(4);
      verticalSamplingFactor = (byte)f.readBits(4);
      quantizationTableSelector = f.readUnsignedByte();
    }

    public void attachMetadata(MutableMetadataNode root) {
      root.addNode("component-specifier")
          .addAttribute("component-identifier", componentIdentifier)
          .addAttribute("horizontal-sampling-factor", horizontalSamplingFactor)
          .addAttribute("vertical-sampling-factor", verticalSamplingFactor)
          .addAttribute("quantization-table-selector", quantizationTableSelector);
    }
  }

  public SOFSegment(Marker tag, SeekableInputStream f) throws IOException {
    super(tag, f);

    // Fields are read in header order: one byte, two shorts, one byte, then three bytes per
    // component, so three components consume 6 + 9 = 15 bytes.
    samplePrecision = f.readUnsignedByte();
    numberOfLines = f.readUnsignedShort();
    numberOfSamplesPerLine = f.readUnsignedShort();
    numberOfComponents = f.readUnsignedByte();

    // A count of zero leaves an empty array.
    componentSpecifiers = new ComponentSpecifier[numberOfComponents];
    for (int i = 0; i < numberOfComponents; i++) {
      componentSpecifiers[i] = new ComponentSpecifier(f);
    }
  }

  @Override
  public void enrichMetadata(MutableMetadataNode root) {
    final MutableMetadataNode sof = root.addNode("sof")
        .addAttribute("process", tag)
        .addAttribute("number-of-components", numberOfComponents)
        .addAttribute("number-of-lines", numberOfLines)
        .addAttribute("samples-per-lines", numberOfSamplesPerLine)
        .addAttribute("sample-precision", samplePrecision);

    for (final ComponentSpecifier cc : componentSpecifiers) {
      cc.attachMetadata(sof);
    }
  }
}
