/*
 * Models a barcode mapping structured field whose body is nothing but repeating groups. Each group
 * carries triplets, and the mapping option triplet is taken from them. loadValues hands the whole
 * body length to MapEntry.loadAll. loadAll loads groups until that length is used up, measuring
 * each group by how far the stream advanced. The top-level accessors load first and mark the value
 * as modified; the entry accessors only read or write their field.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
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
    @Element(
        type = "Repeating",
        name = "mapEntrys",
        clazz = MapBarcodeObject.MapEntry.class))
public class MapBarcodeObject extends ModcaStruct {

  public StructuredFieldType getType() {
    return ModcaTypes.MapBarcodeObject;
  }

  @FormatDescriptor(
      @Element(
          type = "Triplets",
          allowed = {MappingOptionTriplet.class}))
  public static class MapEntry extends RepeatingGroup<MapBarcodeObject> {

    private MappingOptionTriplet mappingOptionTriplet;

    public MappingOptionTriplet getMappingOptionTriplet() {
      return mappingOptionTriplet;
    }

    public void setMappingOptionTriplet(MappingOptionTriplet mappingOptionTriplet) {
      this.mappingOptionTriplet = mappingOptionTriplet;
    }

    @Override
    protected int getLength() {
      return 1;
    }

    @Override
    protected void load(MapBarcodeObject struct, SeekableInputStream in, int len,
        ValidationListener validationListener) throws IOException {
      // The group has no length field of its own, so it is bounded only by the bytes left in the
      // field. How many entries result therefore depends on how many bytes loadTriplets consumes
      // for each one.
      loadTriplets(struct, in, len, validationListener);
      // The cast assumes that the triplet stored under MappingOption is a MappingOptionTriplet;
      // when several are present, only the one getTriplet returns is kept.
      mappingOptionTriplet = (MappingOptionTriplet) getTriplet(ModcaTripletType.MappingOption);
    }

    static List<MapEntry> loadAll(final MapBarcodeObject struct, final SeekableInputStream in,
        final int len, final ValidationListener validationListener) throws IOException {
      ArrayList<MapEntry> result = new ArrayList<MapEntry>();

      // Each entry is given every byte still left, and remaining shrinks by what that entry
      // actually read.
      for (int remaining = len; remaining > 0;) {
        final long start = in.getStreamPosition();
        MapEntry element = new MapEntry();
        element.load(struct, in, remaining, validationListener);
        result.add(element);
        // advance by the bytes this group actually consumed
        final int consumed = (int) (in.getStreamPosition() - start);
        // If an entry read nothing, nothing further would change, so the loop stops here; that
        // empty entry is still in the result.
        if (consumed <= 0) {
          break;
        }
        remaining -= consumed;
      }

      result.trimToSize();

      return result;
    }

    @Override
    public String toString() {
      ensureValuesLoaded();

      return "MapBarcodeObject.MapEntry [" + "mappingOptionTriplet=" + mappingOptionTriplet + "]";
    }
  }

  private List<MapEntry> mapEntrys = Collections.emptyList();

  public List<MapEntry> getMapEntrys() {
    ensureValuesLoaded();

    return Collections.unmodifiableList(mapEntrys);
  }

  public void setMapEntrys(List<MapEntry> mapEntrys) {
    this.mapEntrys = new ArrayList<MapEntry>(mapEntrys);
    setValueModified();
  }

  @Override
  protected void loadValues(SeekableInputStream in, int len, ValidationListener validationListener)
      throws IOException {
    // The whole body is made of entries, so all of len is passed on.
    mapEntrys = MapEntry.loadAll(this, in, len, validationListener);

    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();

    return "MapBarcodeObject [" +
    "mapEntrys=" + mapEntrys + "]";
  }
}
