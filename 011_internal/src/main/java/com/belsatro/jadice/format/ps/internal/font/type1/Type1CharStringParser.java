package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.io.ByteUtils;
import com.belsatro.jadice.format.ps.internal.font.cff.Type2CharStringParser;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;
import com.belsatro.util.base.collections.IntHashtable;

/**
 * Differs from type 2 charstrings in the handling of integer encoding
 */
public class Type1CharStringParser extends Type2CharStringParser {

    public Type1CharStringParser(byte[] content) {
        super(content);
    }

    public Type1CharStringParser(byte[] content, IntHashtable<PSOperator> customOperatorTable,
            IntHashtable<PSOperator> customEscapedOperatorTable) {
        super(content, customOperatorTable, customEscapedOperatorTable);
    }

    /**
     * Only the leading byte 255 is handled here; all other encodings use the Type 2 rules.
     */
    @Override
    protected DecRes decodeNumber(int pos, byte[] bytes) {
        // Type1 allows for 32-bit numbers, 4 bytes following the leading
        // byte valued "255"
        if (ByteUtils.signedByteToUnsignedInt(bytes[pos]) == 255) {
            // Needs four bytes after pos; a truncated charstring throws
            // ArrayIndexOutOfBoundsException.
            int b0 = ByteUtils.signedByteToUnsignedInt(bytes[pos + 1]);
            int b1 = ByteUtils.signedByteToUnsignedInt(bytes[pos + 2]);
            int b2 = ByteUtils.signedByteToUnsignedInt(bytes[pos + 3]);
            int b3 = ByteUtils.signedByteToUnsignedInt(bytes[pos + 4]);

            // -> no 16.16 interpretation here, just a straight signed
            // int in big endian
            int ret32 = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
            // Five bytes are consumed: the 255 marker and the four value bytes.
            return new DecRes(5, ret32);
        }
        // other numbers: same as type 2
        return super.decodeNumber(pos, bytes);
    }
}
