/*
 * Shared F2Dot14 decoding for readers.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

public abstract class AbstractTrueTypeDataInput implements TrueTypeDataInput {

    @Override
    public double readF2Dot14() throws RuntimeIOException {
        final short raw = readSignedShort();

        // The arithmetic shift keeps the sign: raw 0xC000 gives -1 plus 0, which is -1.0.
        final int coeff = raw >> 14;
        final int fraction = raw & 0x00003fff;

        return coeff + (fraction / 16384.0);
    }
}
