/*
 * A triplet holding one mapping code byte. loadValues reads that byte and turns it into a
 * MapValues constant, or into a placeholder for a code the enum does not list. The getter and
 * setter work on the field directly: they neither load it first nor mark it as modified, and
 * loadValues clears the modified mark after reading.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.BaseTriplet;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.OpenEnumType;
import com.belsatro.jadice.format.modca.internal.codec.modca.TripletType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;
import com.belsatro.jadice.format.modca.internal.codec.modca.Value;

import java.io.IOException;

@FormatDescriptor(
    @Element(
        type = "CODE",
        name = "mapValue",
        length = 1,
        values = {
                @Value(
                    name = "Position",
                    value = 0x00),
                @Value(
                    name = "PositionAndTrim",
                    value = 0x10),
                @Value(
                    name = "ScaleToFit",
                    value = 0x20),
                @Value(
                    name = "CenterAndTrim",
                    value = 0x30),
                @Value(
                    name = "MigrationMappingImagePointToPel",
                    value = 0x41),
                @Value(
                    name = "MigrationMappingImagePointToPelWithDoubleDot",
                    value = 0x42),
                @Value(
                    name = "MigrationMappingReplicateAndTrim",
                    value = 0x50),
                @Value(
                    name = "ScaleToFill",
                    value = 0x60),
                @Value(
                    name = "UP3iPrintDataMapping",
                    value = 0x70)
        }))
public class MappingOptionTriplet extends BaseTriplet {

  public static interface MapValue extends OpenEnumType { }

  public static enum MapValues implements MapValue {
    Position(0x00),
    PositionAndTrim(0x10),
    ScaleToFit(0x20),
    CenterAndTrim(0x30),
    MigrationMappingImagePointToPel(0x41),
    MigrationMappingImagePointToPelWithDoubleDot(0x42),
    MigrationMappingReplicateAndTrim(0x50),
    ScaleToFill(0x60),
    UP3iPrintDataMapping(0x70);

    public int code() {
      return code;
    }

    /**
     * Looks for the constant whose code matches, so 0x20 gives ScaleToFit. An unlisted code such
     * as 0x45 gets a new object on every call, named "Undefined MapValue (0x45)", so values are
     * best compared by code().
     */
    public static MapValue byCode(final int code) {
      for (MapValues e : values()) {
        if (e.code == code) {
          return e;
        }
      }

      return new MapValue() {
        public int code() {
          return code;
        }

        public String name() {
          return "Undefined MapValue (0x" + Integer.toHexString(code) + ")";
        }
      };
    }

    private MapValues(int code) {
      this.code = code;
    }

    private final int code;
  }

  // Null until loadValues reads it; it also stays null if the triplet body is empty.
  private MapValue mapValue;

  public MapValue getMapValue() {
    return mapValue;
  }

  public void setMapValue(MapValue intCODEValue) {
    this.mapValue = intCODEValue;
  }

  // MapBarcodeObject.MapEntry looks up its mapping option by this same type constant.
  @Override
  public TripletType getType() {
    return ModcaTripletType.MappingOption;
  }

  @Override
  protected void loadValues(ModcaStruct struct, SeekableInputStream in, int len,
      ValidationListener validationListener) throws IOException {
    // An empty body reports the underflow and returns before resetting the modified mark.
    if (len < 1) {
      validationListener.handleDataUnderflow("MapValue", len, 1);
      return;
    }
    // Only the first byte is read. Any further bytes within len are left unread.
    mapValue = MapValues.byCode(in.readUnsignedByte());
    len--;

    resetValueModified();
  }

  @Override
  public String toString() {
    // Unlike the structured fields, this does not load before printing; it shows whatever mapValue
    // holds at the moment, possibly null.
    return "MappingOptionTriplet [" +
    "mapValue="
        + mapValue + "]";
  }
}
