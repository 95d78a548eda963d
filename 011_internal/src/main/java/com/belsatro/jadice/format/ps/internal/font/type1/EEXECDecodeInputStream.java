package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * An InputStream that decodes a stream of eexec-encrypted bytes on-the-fly.
 * <p>
 * The caller has to make sure that the sourcestream pointer is pointing to the
 * start of the encrypted section.
 */
public class EEXECDecodeInputStream extends SeekableInputStream {

    // read only one byte
    private final byte[] singleByte = new byte[1];

    // after reading n bytes, source stream pointer advances by n, but we keep
    // the last seed around
    private int lastSeed = CiphertextDecoder.EEXEC_INITAL_SEED;

    // the underlying stream
    private final SeekableInputStream source;

    /**
     * Counts decrypted bytes from the start of the encrypted section; this is independent of the
     * source's own position.
     */
    private long streamPos = 0;

    /**
     * Source position of the start of the encrypted section, recorded on the first read; -1 until
     * then.
     */
    private long sourceStart = -1;

    /**
     * Creates an input stream that will call methods on the given stream to read
     * ciphertent and forward decrypted plaintext.
     * 
     * @param source
     *            the encrypted input, depending on this stream, pointing to the
     *            current start of an encrypted section which must be read
     *            sequentially until this stream is closed
     */
    public EEXECDecodeInputStream(SeekableInputStream source) {
        // The seed starts at the eexec value, so the first byte read must be the first encrypted
        // byte.
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        checkClosed();

        // read one byte - if fail, return end of stream
        // (the stream position is advanced by read(byte[], int, int))
        if (read(singleByte, 0, singleByte.length) < 0) {
            // End of the source is reported as -1, as InputStream requires.
            return -1;
        }

        // else return it, made positive (data bytes are expected as
        // c&0xff)
        return singleByte[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        checkClosed();

        // reads are always byte-aligned
        bitOffset = 0;

        if (sourceStart < 0) {
            sourceStart = source.getStreamPosition();
        }

        // read bytes from underlying stream
        int read = source.read(buffer, off, len);

        // if fail, return end of stream
        if (read == -1) {
            return -1;
        }

        // else, decrypt all of the bytes into place and return their count.
        // Save seed as state for next bytes to follow.
        int newSeed = CiphertextDecoder.decode(buffer, off, read, lastSeed);
        // The seed must carry over between calls. Restarting each chunk from the initial seed
        // would decrypt everything after the first chunk wrongly.
        lastSeed = newSeed;
        streamPos += read;
        return read;
    }

    @Override
    public long getStreamPosition() throws IOException {
        checkClosed();
        return streamPos;
    }

    @Override
    public void seek(long pos) throws IOException {
        checkClosed();
        // Data before flushedPos may be gone and cannot be replayed to rebuild the seed.
        if (pos < this.flushedPos) {
            throw new IndexOutOfBoundsException("pos < flushedPos!");
        }

        bitOffset = 0;
        if (pos == streamPos) {
            return; // no work seeking to current pos
        }

        // we might have to rewind the inner source...
        if (pos < streamPos) {
            // Going backwards means replaying from the start, because the seed at a position
            // depends on every byte before it. The source is rewound to where the encrypted section
            // starts.
            source.seek(sourceStart);
            streamPos = 0;
            lastSeed = CiphertextDecoder.EEXEC_INITAL_SEED;
        }

        // and then read forward to the requested position, updating the seed
        byte[] buf = new byte[1024];
        // Starts at 1 so the loop runs at least once; it stops early if the source ends.
        int didRead = 1;
        while (streamPos < pos && didRead > -1) {
            // Reads of at most 1024 bytes; each read advances streamPos and the seed, and the
            // decrypted bytes are discarded.
            didRead = read(buf, 0, Math.min(buf.length, (int) (pos - streamPos)));
        }
        streamPos = pos;
    }

    @Override
    public long length() throws IOException {
        return source.length();
    }

    @Override
    public long getSizeEstimate() {
        return source.getSizeEstimate();
    }
}
