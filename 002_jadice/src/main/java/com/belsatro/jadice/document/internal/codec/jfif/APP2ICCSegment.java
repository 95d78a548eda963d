/*
 * Parses one JPEG APP2 segment that holds a chunk of an ICC profile; the constructor reads the
 * identifier, chunk number and chunk count. getICCProfileStream walks every such segment of the
 * owning JPEGStream in stream order and joins their payloads into one stream, which getICCProfile
 * passes to ICCProfile.read. Bad ids skip a chunk, while wrong numbers or counts are only logged.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.internal.cms.icc.ICCProfile;
import com.belsatro.jadice.document.io.ConcatenatedInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * <p>
 * APP2 ICC Profile Segment
 * </p>
 */
public class APP2ICCSegment extends Segment {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(APP2ICCSegment.class);

  private static final String ICC_ID = "ICC_PROFILE";

  // length field, "ICC_PROFILE\0", chunk number and chunk count
  private static final int ICC_PAYLOAD_OFFSET = 16;

  private final JPEGStream stream;
  private String idSequence;
  private int seqNr;
  private int seqLength;

  public APP2ICCSegment(final Marker marker, final SeekableInputStream sis, final JPEGStream stream) throws IOException {
    super(marker, sis);
    this.stream = stream;

    // Segments shorter than the header leave idSequence null, so getICCProfileStream skips them as
    // having an invalid id.
    if (length >= ICC_PAYLOAD_OFFSET) {
      byte[] id = new byte[ICC_ID.length()];
      sis.readFully(id);
      idSequence = new String(id, "ASCII");

      // skip null-description
      sis.skip(1);

      seqNr = sis.read();
      seqLength = sis.read();
    }
  }

  @Override
  public void enrichMetadata(final MutableMetadataNode metadata) {
    try {
      // Only the first APP2 ICC segment reports the profile, so it appears once however many
      // chunks exist; read failures become a broken-app2-icc node.
      if (stream.getSegments(APP2ICCSegment.class).indexOf(this) == 0) {
        final MutableMetadataNode icc = metadata.addNode("app2-icc").addAttribute("chunk-count", seqLength);
        icc.add(getICCProfile().getMetadata());
      }
    } catch (final IOException e) {
      metadata.addNode("broken-app2-icc").addText(e.getMessage());
    }
  }

  public SeekableInputStream getICCProfileStream() throws IOException {
    final ConcatenatedInputStream result = new ConcatenatedInputStream();

    // Chunk numbers start at 1; a total of 0 means no chunk count has been seen yet.
    int expectedSeqNr = 1, totalSeqLength = 0;

    for (final APP2ICCSegment iccSeq : stream.getSegments(APP2ICCSegment.class)) {
      if (!ICC_ID.equals(iccSeq.idSequence)) {
        log.warn(JPEGMessages.APP2ICC_INVALID_ID, iccSeq.idSequence);
        continue;
      } else if (expectedSeqNr != iccSeq.seqNr) {
        log.warn(JPEGMessages.APP2ICC_INVALID_CHUNK_NR, iccSeq.seqNr, expectedSeqNr);
      }

      if (totalSeqLength == 0) {
        totalSeqLength = iccSeq.seqLength;
      } else if (totalSeqLength != iccSeq.seqLength) {
        log.warn(JPEGMessages.APP2ICC_INVALID_CHUNK_TOTAL, totalSeqLength, iccSeq.seqLength);
      }

      // A segment of length 100 gives 84 payload bytes starting 16 bytes after startOfSegment.
      result.appendInputStream(new SubfileSeekableInputStream(stream.getStream(), iccSeq.startOfSegment
          + ICC_PAYLOAD_OFFSET, iccSeq.length - ICC_PAYLOAD_OFFSET));

      ++expectedSeqNr;
    }

    // With three accepted chunks expectedSeqNr ends at 4, so a count byte of 3 passes without a
    // warning.
    if (totalSeqLength != expectedSeqNr - 1) {
      log.warn(JPEGMessages.APP2ICC_INVALID_CHUNK_COUNT, expectedSeqNr - 1, totalSeqLength);
    }

    return result;
  }

  public ICCProfile getICCProfile() throws IOException {
    return ICCProfile.read((ImageInputStream) getICCProfileStream());
  }
}
