package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.format.modca.internal.IocaPageSegment;

import java.io.IOException;

/**
 * <p>
 * Reader for the image container format IOCA.
 * </p>
 * <p>
 * The Reader decouples an IOCA image file into its pages. {@link IocaPageSegment} pages are representing one page and are
 * the subject of the actual processing.
 * </p>
 */
public final class IocaReader extends FormatReader {

  /**
   * Walks the records after the header. A record is either a one-byte ID plus a one-byte length,
   * or 0xFE followed by an ID byte and a two-byte big-endian length. 0x91 starts a page, 0x71 ends
   * the loop, and any other ID is skipped.
   */
  @Override
  protected void doRead(final ReaderParameters pReaderParameters, final FormatReaderProcessor pProcessor)
      throws IOException, JadiceException {
    final SeekableInputStream in = pReaderParameters.getStream();
    final byte[] buffer = new byte[1];
    int tmpId1 = 0;
    int tmpId2 = 0;
    long startPos;
    boolean gi_Flag = true;
    int startNum = 0;

    // Page segments share this stream. Each block therefore seeks to its own position under the
    // lock and never trusts where the last holder left it.
    synchronized (in) {
      in.seek(0);

      in.read(buffer);
      tmpId1 = (0xff & buffer[0]);
      in.read(buffer);
      tmpId2 = (0xff & buffer[0]);

      if (tmpId1 != 0x70 || (tmpId2 != 0x00 && tmpId2 != 0x04)) {
        throw new IOException("No IOCA image data !!!");
      }

      // Strip Descriptor if any.
      if (tmpId2 == 0x04) {
        // tmpId2 is 0x04 here, so four descriptor bytes are skipped: a header 70 04 leaves the
        // position at 2 + 4 = 6.
        in.skip(tmpId2);
      }

      startPos = in.getStreamPosition();
    }

    while (gi_Flag) {
      int gi_ID = 0;
      int gi_Length = 0;
      long sp2;

      synchronized (in) {
        in.seek(startPos);

        // Get the GI-ID of this triplet,if two bytes or three bytes.
        if (in.read(buffer) < 0) {
          throw new IOException("Unexpected end of IOCA image data");
        }
        gi_ID = (0xff & buffer[0]);
        // Example: FE 92 01 00 gives ID 0x92 and length 0x0100 = 256.
        if (gi_ID == 0xfe) {
          in.read(buffer);
          gi_ID = buffer[0] & 0xFF;
          in.read(buffer);
          gi_Length = (buffer[0] & 0xFF) << 8;
          in.read(buffer);
          gi_Length += buffer[0] & 0xFF;
        }
        else {
          in.read(buffer);
          gi_Length = buffer[0] & 0xFF;
        }
        // Minus ID bytes stripping.
        sp2 = in.getStreamPosition();
      }

      switch (gi_ID) {
        case 0x71: {
          gi_Flag = false;
          break;
        }

        case 0x91: {
          /*
           * This is a new page segment.
           */
          pProcessor.readStarted(startNum);
          final byte[] bytes = null;
          final IocaPageSegment pageSegment;
          synchronized (in) {
            // For a short record (ID byte plus length byte) sp2 - 2 is the ID byte, so the segment
            // reads from the start of its record; a record at 10 gives sp2 = 12 and a seek back to
            // 10.
            in.seek(sp2 - 2);
            pageSegment = new IocaPageSegment(this, in, startNum);
          }
          pProcessor.processPageSegment(pageSegment, startNum, DocumentLayer.DEFAULT, null, null);
          // Page numbers are zero-based and count only 0x91 records.
          startNum++;
          break;

        }

        default: {}
      }

      synchronized (in) {
        // Seek back to sp2 because the page segment may have moved the stream. The next record
        // then starts gi_Length bytes after the length field, however much the segment consumed.
        in.seek(sp2);
        in.skip(gi_Length);
        startPos = in.getStreamPosition();
      }
    }
  }
}
