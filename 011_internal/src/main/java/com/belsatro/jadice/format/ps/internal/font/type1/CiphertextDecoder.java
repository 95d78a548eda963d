package com.belsatro.jadice.format.ps.internal.font.type1;

/**
 * A utility class that providing decryption access to the two flavours of
 * PostScript font ciphertext: the eexec-encrypted section of a Type 1 font and
 * encrypted CharStrings.
 */
public class CiphertextDecoder {

    /**
     * The initial seed to be used when decrypting information in the eexec part
     * of a Type 1 font file
     */
    public static final int EEXEC_INITAL_SEED = 55665;

    /**
     * The initial seed to be used when decrypting CharStrings
     */
    public static final int CHARSTRING_INITIAL_SEED = 4330;

    /**
     * Private constructor; this class only has static methods.
     */
    private CiphertextDecoder() {
        // avoid instantiation
    }

    /**
     * Decrypts the given ciphertent in place using the given seed and returns
     * the updated seed value, so this method can be called again later on for
     * the rest of the ciphertext with the returned seed, to continue decrypting
     * from there.
     * 
     * @param buffer
     *            the buffer containing the ciphertext to decrypt
     * @param offset
     *            the offset to the first relevant byte within the buffer
     * @param length
     *            the number of relevant bytes within the buffer
     * @param seed
     *            the seed to use for decryption (same seed as for encryption)
     * @return the updated seed for the next round
     */
    public static int decode(byte[] buffer, int offset, int length, int seed) {

        // Fixed multiplier and increment of the Type 1 encryption scheme; changing either makes
        // all output garbage.
        int c1 = 52845;
        int c2 = 22719;

        for (int i = offset; i < offset + length; i++) {
            // Mask to 0..255, since Java bytes are signed and a negative value would corrupt both
            // the XOR and the seed.
            int cipher = buffer[i] & 0xff;
            // Uses the high byte of the 16-bit seed; e.g. the eexec seed 55665 gives 55665 >> 8 =
            // 217 for the first byte.
            int plain = cipher ^ (seed >> 8);
            // The next seed comes from the ciphertext byte, not the plaintext, and is kept to 16
            // bits. This is why decoding can resume from the returned seed.
            seed = ((cipher + seed) * c1 + c2) & 0xffff;
            // The cast keeps the low 8 bits of the plaintext.
            buffer[i] = (byte) plain;
        }

        return seed;
    }
}
