/*
 * Shared F2Dot14 encoding for writers; it is the inverse of the reader's decoding.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

public abstract class AbstractTrueTypeDataOutput implements TrueTypeDataOutput {

    @Override
    public void writeF2Dot14(double x) throws RuntimeIOException {

        if (x < -2 || x >= 2) {
            throw new RuntimeIOException("F2Dot14 value can only be written within range (val >= -2 and val < 2)");
        }
        // The integer part truncates toward zero; for example, -0.5 gives 0 plus -8192, which is
        // raw 0xE000 and reads back as -0.5.
        final short coeff = (short) (((int) x) * 16384);
        final short fraction = (short) ((x % 1.0) * 16384.0);

        final short raw = (short) (coeff + fraction);
        writeSignedShort(raw);
    }
}
