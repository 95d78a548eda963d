/*
 * Reads, writes and checks the value of a tag that points to a chain of sub-IFDs. On read it turns
 * the stored offset into an IFD[]; on save it writes that IFD list back out.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.stream.ImageOutputStream;

public class SubIFDFieldHandler extends FieldHandler {
  /**
   * Tag group the sub-IFDs are loaded with, for example EXIF for the Exif pointer tag.
   */
  private final TagGroup group;

  public SubIFDFieldHandler(TagGroup group) {
    this.group = group;
  }

  @Override
  public Object unmarshalFieldValue(Field f, Object v) throws IOException {
    // An already-loaded value passes through unchanged, so a second call reads nothing from the
    // stream.
    if (v instanceof IFD[])
      return v;
    if (!f.isValueTypeSupported(Field.ValueType.LONG))
      throw new IllegalArgumentException("Expected a pointer to a sub-IFD (long[]), but got a " + v.getClass());
    final SeekableInputStream stream = f.getStream();
    // Locking the shared stream keeps other readers from moving its position while the chain is
    // read and the old position is restored.
    synchronized (stream) {
      // restore the stream position after reading the sub-IFD chain
      final long pos = stream.getStreamPosition();
      try {
        final List<IFD> result = TIFFStream.loadIFDs(stream, f.getValueAs(Field.ValueType.LONG).longValue(), group);
        return result.toArray(new IFD[result.size()]);
      } finally {
        stream.seek(pos);
      }
    }
  }

  @Override
  public int writeData(Field f, IFD parent, ImageOutputStream stream) throws IOException {
    TIFFStream.saveIFDs(stream, Arrays.asList((IFD[]) f.getValue()), false);

    return f.getCount();
  }

  @Override
  public Field.FieldType validateValue(Field f, Object value) {
    if (value instanceof IFD || value instanceof IFD[])
      return Field.FieldType.LONG;

    throw new IllegalArgumentException("Only an IFD or IFD[] is an acceptable value for a Sub-IFD field");
  }

  @Override
  public Object normalizeValue(Field f, Object value) {
    // A single IFD is wrapped into a one-element array, so writeData can cast getValue to IFD[].
    if (value instanceof IFD)
      return new IFD[] { (IFD) value };
    else
      return super.normalizeValue(f, value);
  }

  public TagGroup getGroup() {
    return group;
  }
}
