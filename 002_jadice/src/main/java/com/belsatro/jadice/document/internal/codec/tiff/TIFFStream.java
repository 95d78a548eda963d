package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.internal.codec.InvalidFormatException;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.imageio.stream.ImageOutputStream;

/**
 * A Helper class to load an {@link IFD} from an input stream or save it to an
 * output stream.
 */
public final class TIFFStream {

  public static void load(SeekableInputStream stream, IFDConsumer ifdConsumer) throws IOException {
    load(stream, ifdConsumer, TagGroup.TIFF6);
  }

  public static List<IFD> load(SeekableInputStream stream) throws IOException {
    final List<IFD> result = new LinkedList<IFD>();
    load(stream, new IFDConsumer() {

      public void ifdLoaded(IFD ifd) {
        result.add(ifd);
      }

      public boolean isCanceled() {
        return false;
      }
    }, TagGroup.TIFF6);

    return result;
  }

  public static void load(SeekableInputStream stream, IFDConsumer ifdConsumer, TagGroup group)
      throws IOException {
    final long firstIFD;
    synchronized (stream) {

      // The header is always read from offset 0, whatever the stream's current position.
      stream.seek(0);

      // Check the header
      int i0 = stream.readUnsignedByte();
      int i1 = stream.readUnsignedByte();
      // Only "II" or "MM" is accepted. A mixed pair such as "IM" is rejected.
      if (i0 != 0x49 || i1 != 0x49) { // Intel
        if (i0 != 0x4d || i1 != 0x4d) { // motorola
          throw new InvalidFormatException("Not a valid TIFF header");
        }
      }
      final boolean intel = (i0 == 0x49);

      // The byte order must be set before the magic number and the first offset are read, because
      // both are stored in the file's order.
      stream.setByteOrder(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
      if (stream.readUnsignedShort() != 42) {
        throw new InvalidFormatException("Not a TIFF stream: missing 0x2a magic");
      }

      // The offset is read as an unsigned 32-bit value, so it fits in a long without going
      // negative. The IFD chain is then read outside this lock.
      firstIFD = stream.readUnsignedInt();
    }

    // iterate the chain of IFD's in the data stream
    loadIFDs(stream, ifdConsumer, firstIFD, group);
  }

  /**
   * Loads all (sub-)IFD's from the given InputStream starting at stream position <code>offset</code> and uses the {@link IFDConsumer} to
   * handle each IFD just read.
   * 
   * @param stream
   *          the InputStream containing the (sub-)IFD's.
   * @param ifdConsumer
   *          the IFDConsumer consuming the IFD's as they are loaded from the InputStream
   * @param offset
   *          the offset of the first IFD from which on the InputStream will be loaded
   * @param group
   *          the tag group to be assumed for this and any following IFD's
   * @return the offset of the next IFD
   * @throws IOException
   *           if an IO error occurs on <code>stream</code>
   */
  public static long loadIFDs(SeekableInputStream stream, IFDConsumer ifdConsumer, long offset, TagGroup group)
      throws IOException {
    final Set<Long> visitedOffsets = new HashSet<Long>();
    // The loop stops when the offset reaches 0 or when the consumer cancels.
    while (offset > 0L && (ifdConsumer == null || !ifdConsumer.isCanceled())) {
      // A chain that points back to an offset already read would otherwise loop forever.
      if (!visitedOffsets.add(offset)) {
        // the chain refers back to an IFD that has already been read: end of chain
        return 0;
      }
      final IFD ifd = IFD.load(stream, offset, group);
      if (ifd == null) {
        // no IFD could be loaded: end of chain
        return 0;
      }

      // The next offset is read before the consumer runs. After a cancel, the pending offset is
      // returned so the caller can resume there.
      offset = ifd.getNextIFD();

      // pass IFD to consumer
      if (null != ifdConsumer) {
        ifdConsumer.ifdLoaded(ifd);
      }
    }
    // This is 0 or less at the normal end of the chain, and the unread next offset after a cancel.
    return offset;
  }

  public static List<IFD> loadIFDs(SeekableInputStream stream, long offset, TagGroup group) throws IOException {
    final List<IFD> result = new LinkedList<IFD>();
    loadIFDs(stream, new IFDConsumer() {

      public void ifdLoaded(IFD ifd) {
        result.add(ifd);
      }

      public boolean isCanceled() {
        return false;
      }
    }, offset, group);

    return result;
  }

  public static void save(ImageOutputStream stream, List<IFD> ifds) throws IOException {
    synchronized (stream) {
      if (stream.getByteOrder() == ByteOrder.BIG_ENDIAN) {
        stream.write(new byte[] {
            0x4d,
            0x4d
        });
      } else {
        stream.write(new byte[] {
            0x49,
            0x49
        });
      }

      stream.writeShort(42); // Version Number
      // The first IFD starts at 8 because the header is 2 + 2 + 4 bytes. This holds only if the
      // header is written at stream position 0.
      stream.writeInt(8); // Offset of the first IFD

      saveIFDs(stream, ifds, true);
    }
  }

  public static void saveIFDs(ImageOutputStream stream, List<IFD> ifds, boolean flush) throws IOException {
    Iterator<IFD> it = ifds.iterator();
    while (it.hasNext()) {
      IFD ifd = it.next();

      // Passing hasNext() tells each IFD whether another IFD follows it in this list.
      ifd.save(stream, it.hasNext());

      // Sub-IFDs are saved with flush false, so only top-level saves flush after each IFD.
      if (flush) {
        stream.flush();
      }
    }
  }
}
