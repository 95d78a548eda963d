/*
 * Builds a Type1Source from a finished Type1Parser by re-reading the parser's stream, choosing a
 * conversion by its first byte and joining subfile views of the font sections into one
 * concatenated stream. The PFA path also measures the encrypted and trailing sections and writes
 * those lengths into the parser's own lengths array, which build then stores. For that reason the
 * converted source must be made before the lengths are read. I/O failures are logged and leave the
 * converted source null.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.ASCIIHexInputStream;
import com.belsatro.jadice.document.io.ConcatenatedInputStream;
import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.io.UncloseableSeekableInputStream;
import com.belsatro.jadice.format.ps.internal.font.type1.msg.Type1FontMessages;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.List;

/**
 * Creates the default type 1 source in required format.
 * 
 */
public class Type1SourceDefaultFactory implements Type1SourceFactory {
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(Type1SourceDefaultFactory.class);

  /**
   * Distance back from the stream end at which the backward scan for '0' characters begins.
   */
  private static final int PFA_SEEK_ZERO_REVERSE_OFFSET = 500;
  /**
   * Number of consecutive non-'0' bytes that ends that scan.
   */
  private static final int PFA_SEEK_ZERO_FRAME_SIZE = 3;

  private final Type1Parser parser;

  public Type1SourceDefaultFactory(Type1Parser parser) {
    this.parser = parser;
  }

  @Override
  public Type1Source build( ) throws JadiceException {
    Type1Source result = new Type1Source();
    // Runs first because the PFA conversion updates, in place, the lengths array that is stored
    // afterwards.
    result.setConvertedSource(createConvertedSource());
    result.setSource(Objects.requireNotNull("source stream", parser.getSourceStream()));
    result.setLengths(Objects.requireNotNull("lengths", parser.getLengths()));
    return result;
  }

  private SeekableInputStream createConvertedSource( ) throws JadiceException {
    SeekableInputStream source = parser.getSourceStream();
    // Locks the shared source, since every step here seeks and reads the same stream position.
    synchronized (source) {
      try {
        source.seek(0);

        int firstByte = source.read() & 0xFF;
        switch (firstByte) {
        case Type1Parser.PFA_START_MARKER:
          return convertPFAtoPFABinary();
        case Type1Parser.PFB_START_MARKER:
          return convertPFBtoPFA();
        default:
          // A first byte that is neither '%' nor 0x80 yields no converted source.
          return null;
        }

      } catch (IOException e) {
        LOG.error(Type1FontMessages.IO_ERROR, e);
        return null;
      } finally {
        try {
          // Rewinds on success and failure alike, so later readers of the source start at 0.
          source.seek(0);
        } catch (IOException e) {
          LOG.error(Type1FontMessages.IO_ERROR, e);
        }
      }
    }
  }

  private SeekableInputStream convertPFAtoPFABinary( ) throws IOException {
    ConcatenatedInputStream streamConcatenation = new ConcatenatedInputStream();

    long[] lengths = parser.getLengths();

    SeekableInputStream source = parser.getSourceStream();

    // if the stream length is unknown, pull the stream into memory to determine it
    try {
      source.seek(0);
      // A negative length means unknown, so the stream is buffered in memory and read to its end,
      // which lets the tail be found by seeking from the length.
      if ( source.length() < 0 ) {
        source = new MemoryInputStream(new UncloseableSeekableInputStream(source));
        IOUtils.drainSynchronously(source);
        if ( source.length() < 0 ) {
          throw new IllegalStateException("Stream length not known after read to EOF"); // just in case
        }
      }
    } finally {
      // restore position
      source.seek(0);
    }

    int b;
    // pfa files may contain \n and/or \r at the end, cut them off, too
    int numCotrolBytes = 0;
    // Counts CR and LF bytes at the very end; a file ending in '0\r\n' gives 2.
    do {
      source.seek(source.length() - 1 - numCotrolBytes);
      b = source.readByte();
      // cut on various cr/lr types in the field
      if ( 0x0A == b          // LF on UNIX
          || 0x0D == b        // CR on MAC
          ) {
        numCotrolBytes++;
      }
    } while ( 0x0A == b         // LF on UNIX
        || 0x0D == b       // CR on MAC
        );

    source.seek(source.length() - PFA_SEEK_ZERO_REVERSE_OFFSET);

    int zeroFramePos;

    // Each pass reads one byte and then seeks back two, so the scan walks backward. Every '0'
    // resets the counter and sets lengths[2] to the bytes from that '0' to the end, minus the
    // trailing CR/LF bytes. For example, a '0' at 500 bytes from the end with one control byte
    // gives 499.
    for (zeroFramePos = PFA_SEEK_ZERO_FRAME_SIZE; zeroFramePos > 0;) {
      if ( '0' == source.read() ) {
        zeroFramePos = PFA_SEEK_ZERO_FRAME_SIZE;
        lengths[2] = source.length() - source.getStreamPosition() - numCotrolBytes + 1;
      } else {
        zeroFramePos--;
      }
      source.seek(source.getStreamPosition() - 2);
    }

    // read to the end to determine the total length
    IOUtils.drainSynchronously(source);
    // The encrypted section is what remains between the clear-text length recorded by the parser
    // and the trailer. For example, 10000 total, 2000 leading, 499 trailing and 1 control byte
    // give 7500; a negative result becomes 0.
    lengths[1] = Math.max(0, source.getStreamPosition() - lengths[0] - lengths[2] - numCotrolBytes);

    SubfileSeekableInputStream in1 = new SubfileSeekableInputStream(parser.getSourceStream(), 0, lengths[0]);
    SeekableInputStream in2 = new SubfileSeekableInputStream(parser.getSourceStream(), lengths[0], lengths[1]);
    // The trailing view has no length bound and runs to the stream end.
    SubfileSeekableInputStream in3 = new SubfileSeekableInputStream(parser.getSourceStream(), lengths[0] + lengths[1],
      Long.MAX_VALUE);

    // When four leading hex digits are found, the section is decoded, drained to count the decoded
    // bytes, stored in lengths[1] and rewound. Fewer than four bytes raise EOFException, which
    // ends in a null converted source.
    if ( Type1Parser.checkASCII(in2, 4) ) {
      in2 = new ASCIIHexInputStream(in2);
      IOUtils.drainSynchronously(in2);
      lengths[1] = in2.getStreamPosition();
      in2.seek(0);
    }

    streamConcatenation.appendInputStream(in1);
    streamConcatenation.appendInputStream(in2);
    streamConcatenation.appendInputStream(in3);

    return streamConcatenation;
  }

  private SeekableInputStream convertPFBtoPFA( ) throws IOException {
    ConcatenatedInputStream streamConcatenation = new ConcatenatedInputStream();
    SeekableInputStream source = parser.getSourceStream();

    List<Type1Parser.PFBSegmentHeader> headers = parser.getSegmentHeaders();

    // Only the first three segments are used, since the parser rejects fonts with fewer. Their
    // headers are dropped and the section bytes are joined as they are.
    for (int segmentPartsIndex = 0; segmentPartsIndex < Type1Parser.BLOCK_COUNT; segmentPartsIndex++) {
      Type1Parser.PFBSegmentHeader pfbHeader = headers.get(segmentPartsIndex);

      SeekableInputStream is = new SubfileSeekableInputStream(source, pfbHeader.pfbSegmentPosition,
        pfbHeader.pfbSegmentSize);

      if (0 == segmentPartsIndex) {
        // Prepends a single '%' when the leading section lacks it.
        if ( Type1Parser.PFA_START_MARKER != (is.read() & 0xFF) ) {
          streamConcatenation.appendInputStream(new MemoryInputStream(new byte[] {
            Type1Parser.PFA_START_MARKER
          }));
        }
        // Undoes the probe read so the whole leading section is appended.
        is.seek(0);
      }

      streamConcatenation.appendInputStream(is);
    }

    return streamConcatenation;
  }

}
