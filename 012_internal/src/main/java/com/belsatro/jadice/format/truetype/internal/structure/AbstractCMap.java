/*
 * Base for cmap subtables: it keeps the format and language read from a subtable header and picks
 * the concrete subclass by format. Parsing the body, writing it and mapping between codes and
 * glyphs are left to that subclass. loadCMap is the entry point for reading: it seeks, reads the
 * header, calls createMap and then calls the subclass's loadData.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

public abstract class AbstractCMap implements CMap {

    private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(AbstractCMap.class);

    private final int format;
    private final int language;

    protected AbstractCMap(final int format, final int language) {
        this.format = format;
        this.language = language;
    }

    public static AbstractCMap createMap(int format, int language) {

        AbstractCMap result;

        // Only formats 0, 4 and 6 have subclasses; any other value, such as 2 or 12, is logged as
        // unsupported and returns null, so callers must check the result.
        switch (format) {
        case 0:
            result = new CMapFormat0(language);
            break;
        case 4:
            result = new CMapFormat4(language);
            break;
        case 6:
            result = new CMapFormat6(language);
            break;
        default:
            LOG.warn(TTFMessages.UNSUPPORTED_CMAP_FORMAT, format);
            return null;
        }

        return result;
    }

    public static AbstractCMap loadCMap(TrueTypeDataInput in, long offset) {

        // The header is read from the subtable's start at offset, not from wherever the input
        // happens to be.
        in.position(offset);

        final int format = in.readUnsignedShort();
        final int length = in.readUnsignedShort();
        final int language = in.readUnsignedShort();

        AbstractCMap cmap = createMap(format, language);

        // An unsupported format leaves the input positioned just past the six header bytes.
        if (cmap == null) return null;

        cmap.loadData(in, length);

        return cmap;
    }

    public int getFormat() {
        return format;
    }

    public int getLanguage() {
        return language;
    }

    public abstract void loadData(TrueTypeDataInput in, int length);

    public abstract void writeData(TrueTypeDataOutput out);

    public abstract short getLength();

    public abstract int getEntryCount();

    public abstract int getFirstCode();

    public abstract int getLastCode();

    @Override
    public abstract int map(int unicodeCharCode);

    @Override
    public abstract char reverseMap(short glyphIndex);

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("         format: ");
        result.append(getFormat());
        result.append(" length: ");
        result.append(getLength());
        result.append(" language: ");
        result.append(getLanguage());
        result.append("\n");

        return result.toString();
    }
}
