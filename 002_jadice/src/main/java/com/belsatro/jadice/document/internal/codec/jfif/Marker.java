/*
 * Maps each JPEG marker code byte to a constant carrying its MarkerGroup, which JPEGStream uses to
 * choose how a segment is parsed; codes with no constant resolve to RES.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import java.util.HashMap;
import java.util.Map;

public enum Marker {
  APP0(224, MarkerGroup.APP),
  APP1(225, MarkerGroup.APP),
  APP2(226, MarkerGroup.APP),
  APP3(227, MarkerGroup.APP),
  APP4(228, MarkerGroup.APP),
  APP5(229, MarkerGroup.APP),
  APP6(230, MarkerGroup.APP),
  APP7(231, MarkerGroup.APP),
  APP8(232, MarkerGroup.APP),
  APP9(233, MarkerGroup.APP),
  APP10(234, MarkerGroup.APP),
  APP11(235, MarkerGroup.APP),
  APP12(236, MarkerGroup.APP),
  APP13(237, MarkerGroup.APP),
  APP14(238, MarkerGroup.APP),
  APP15(239, MarkerGroup.APP),
  COM(254, MarkerGroup.COM),
  DAC(204, MarkerGroup.DAC),
  DHP(222, MarkerGroup.SOF),
  DHT(196, MarkerGroup.DHT),
  DNL(220, MarkerGroup.DNL),
  DQT(219, MarkerGroup.DQT),
  DRI(221, MarkerGroup.DRI),
  EOI(217, MarkerGroup.Structure),
  EXP(223, MarkerGroup.EXP),
  JPG(200, MarkerGroup.JPG),
  JPG0(240, MarkerGroup.JPG),
  JPG1(241, MarkerGroup.JPG),
  JPG10(250, MarkerGroup.JPG),
  JPG11(251, MarkerGroup.JPG),
  JPG12(252, MarkerGroup.JPG),
  JPG13(253, MarkerGroup.JPG),
  JPG2(242, MarkerGroup.JPG),
  JPG3(243, MarkerGroup.JPG),
  JPG4(244, MarkerGroup.JPG),
  JPG5(245, MarkerGroup.JPG),
  JPG6(246, MarkerGroup.JPG),
  JPG7(247, MarkerGroup.JPG),
  JPG8(248, MarkerGroup.JPG),
  JPG9(249, MarkerGroup.JPG),
  RES(0, MarkerGroup.Structure),
  RST0(208, MarkerGroup.RST),
  RST1(209, MarkerGroup.RST),
  RST2(210, MarkerGroup.RST),
  RST3(211, MarkerGroup.RST),
  RST4(212, MarkerGroup.RST),
  RST5(213, MarkerGroup.RST),
  RST6(214, MarkerGroup.RST),
  RST7(215, MarkerGroup.RST),
  SOF0(192, MarkerGroup.SOF),
  SOF1(193, MarkerGroup.SOF),
  SOF10(202, MarkerGroup.SOF),
  SOF11(203, MarkerGroup.SOF),
  SOF13(205, MarkerGroup.SOF),
  SOF14(206, MarkerGroup.SOF),
  SOF15(207, MarkerGroup.SOF),
  SOF2(194, MarkerGroup.SOF),
  SOF3(195, MarkerGroup.SOF),
  SOF5(197, MarkerGroup.SOF),
  SOF6(198, MarkerGroup.SOF),
  SOF7(199, MarkerGroup.SOF),
  SOF9(201, MarkerGroup.SOF),
  SOI(216, MarkerGroup.Structure),
  SOS(218, MarkerGroup.SOS),
  TEM(1, MarkerGroup.TEM);

  /**
   * Keyed by the signed byte code, so lookups must pass the narrowed byte, as JPEGStream does with
   * (byte)c.
   */
  private final static Map<Byte, Marker> tagMap;

  static {
    tagMap = new HashMap<Byte, Marker>(30);
    for (final Marker tag : values()) {
      // Runs at class load: a new constant reusing a code makes put return the old entry and the
      // enum fail to initialize.
      if (null != tagMap.put(tag.code, tag)) {
        throw new IllegalArgumentException("duplicate entry: " + tag.name() + " (0x" + Integer.toHexString(tag.code & 0xFF) + ")");
      }
    }
  }

  /**
   * Unknown codes fall back to RES rather than null, so callers can read group without a null
   * check; RES is in the Structure group, so JPEGStream parses such a marker as a
   * StructuralSegment.
   */
  public static Marker byCode(byte code) {
    final Marker res = tagMap.get(code);
    return null != res ? res : RES;
  }

  /**
   * Stored narrowed to a signed byte: 224 (APP0) becomes -32, hence the & 0xFF when printing it in
   * hex as e0.
   */
  public final byte code;
  public final MarkerGroup group;

  private Marker(int code, MarkerGroup group) {
    this.code = (byte)code;
    this.group = group;
  }
}
