/*
 * Models a medium overlay mapping structured field. Its body is a one-byte group length, three
 * reserved bytes, a run of equal-sized groups and an eight-character name. Each group holds a
 * one-byte id, a flag byte, two reserved bytes and an eight-character name of its own. loadValues
 * must store rGLength before it calls MapEntry.loadAll, because loadAll reads that value back
 * through getRGLength to step from one group to the next. Once the groups are loaded, their total
 * size is subtracted to find what is left for the trailing name.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.BITSField;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.RepeatingGroup;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@FormatDescriptor(
    {
    @Element(
        type = "UBIN",
        name = "rGLength",
        length = 1),
    @Element(
        type = "Reserved",
        length = 3),
    @Element(
        type = "Repeating",
        name = "mapEntrys",
        clazz = MapMediumOverlay.MapEntry.class),
    @Element(
        type = "CHAR",
        name = "oVLName",
        length = 8)
    })
public class MapMediumOverlay extends ModcaStruct {

  // The size in bytes of every map entry. One value is shared by all groups, and it ranges from 0
  // to 255 because it comes from an unsigned byte.
  private short rGLength;

  public short getRGLength() {
    ensureValuesLoaded();

    return rGLength;
  }

  public void setRGLength(short rGLength) {
    this.rGLength = rGLength;

    setValueModified();
  }

  public StructuredFieldType getType() {
    return ModcaTypes.MapMediumOverlay;
  }

  @FormatDescriptor(
      {
      @Element(
          type = "UBIN",
          name = "oLVid",
          length = 1),
      @Element(
          type = "BITS",
          length = 1,
          bitFields = @BITSField(
              name = "rasterIndicator",
              length = 1)),
      @Element(
          type = "Reserved",
          length = 2),
      @Element(
          type = "CHAR",
          name = "oVLName",
          length = 8)
      })
  public static class MapEntry extends RepeatingGroup<MapMediumOverlay> {

    private short oLVid;

    public short getOLVid() {
      return oLVid;
    }

    public void setOLVid(short intUBINValue) {
      this.oLVid = intUBINValue;
    }

    private boolean rasterIndicator;

    public boolean getRasterIndicator() {
      return rasterIndicator;
    }

    public void setRasterIndicator(boolean boolBITSValue) {
      this.rasterIndicator = boolBITSValue;
    }

    private String oVLName; // CHAR(8)

    public String getOVLName() {
      return oVLName;
    }

    public void setOVLName(String strCHARValue) {
      this.oVLName = strCHARValue;
    }

    @Override
    protected int getLength() {
      return 4;
    }

    @Override
    protected void load(MapMediumOverlay struct, SeekableInputStream in, int len,
        ValidationListener validationListener) throws IOException {
      if (len < 1) {
        validationListener.handleDataUnderflow("OLVid", len, 1);
        return;
      }
      // Read unsigned, so the id lies between 0 and 255.
      oLVid = (short) in.readUnsignedByte();
      len--;

      if (len < 1) {
        validationListener.handleDataUnderflow("Flags", len, 1);
        return;
      }
      rasterIndicator = in.readBoolean();
      len--;

      if (len < 2) {
        validationListener.handleDataUnderflow("reserved bytes", len, 2);
        return;
      }
      in.skip(2);
      len -= 2;

      if (len < 8) {
        validationListener.handleDataUnderflow("OVLName", len, 8);
        return;
      }
      // The name is decoded with the enclosing struct's readString, so groups and the struct read
      // text the same way.
      oVLName = struct.readString(in, 8);
      len -= 8;

    }

    static List<MapEntry> loadAll(final MapMediumOverlay struct, final SeekableInputStream in,
        final int len, final ValidationListener validationListener) throws IOException {
      ArrayList<MapEntry> result = new ArrayList<MapEntry>();

      final short length = struct.getRGLength();

      // The loop steps by the fixed rGLength. It stops when fewer than rGLength bytes remain, and
      // a zero length produces no entries at all, so it cannot spin. For example, len 30 with
      // rGLength 12 gives two entries and leaves 6 bytes.
      for (int remaining = len; length > 0 && remaining >= length; remaining -= length) {
        // Marking here and then resetting and skipping afterwards puts the stream exactly rGLength
        // bytes further on, however many bytes load read. A 16-byte group whose load reads only 12
        // bytes still advances by 16.
        in.mark();
        MapEntry element = new MapEntry();
        element.load(struct, in, remaining, validationListener);
        result.add(element);
        in.reset();
        in.skip(length);
      }

      result.trimToSize();

      return result;
    }

    @Override
    public String toString() {
      ensureValuesLoaded();

      return "MapMediumOverlay.MapEntry [" + "oLVid=" + oLVid + ", " + "rasterIndicator=" + rasterIndicator + ", "
          + "oVLName=" + (oVLName != null ? '"' + oVLName + '"' : "null") + "]";
    }

  }

  private List<MapEntry> mapEntrys = Collections.emptyList();

  private String oVLName;

  public List<MapEntry> getMapEntrys() {
    ensureValuesLoaded();

    return Collections.unmodifiableList(mapEntrys);
  }

  public void setMapEntrys(List<MapEntry> mapEntrys) {
    this.mapEntrys = new ArrayList<MapEntry>(mapEntrys);
    setValueModified();
  }

  public String getOVLName() {
    ensureValuesLoaded();

    return oVLName;
  }

  public void setOVLName(String oVLName) {
    this.oVLName = oVLName;
    setValueModified();
  }

  @Override
  protected void loadValues(SeekableInputStream in, int len, ValidationListener validationListener)
      throws IOException {
    // Each underflow check returns at once, so later fields keep their earlier values and the
    // modified mark is not reset.
    if (len < 1) {
      validationListener.handleDataUnderflow("RGLength", len, 1);
      return;
    }
    // This value must be stored before loadAll below, because loadAll takes the group size from
    // it.
    rGLength = (short) in.readUnsignedByte();
    len--;

    if (len < 3) {
      validationListener.handleDataUnderflow("reserved bytes", len, 3);
      return;
    }
    in.skip(3);
    len -= 3;

    mapEntrys = MapEntry.loadAll(this, in, len, validationListener);
    // loadAll does not report how many bytes it used, so that count is rebuilt as entries times
    // group size. With 30 bytes and rGLength 12 this leaves 6, which fails the name check below.
    len -= mapEntrys.size() * rGLength;

    if (len < 8) {
      validationListener.handleDataUnderflow("OVLName", len, 8);
      return;
    }
    // The struct's own trailing name, which is separate from each entry's name.
    oVLName = readString(in, 8);
    len -= 8;

    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();

    return "MapMediumOverlay [" +
    "rGLength=" + rGLength +
    ", " + "mapEntrys=" +
    mapEntrys + ", " + "oVLName=" +
    (oVLName != null ? '"' + oVLName + '"' : "null") +
    "]";
  }
}
