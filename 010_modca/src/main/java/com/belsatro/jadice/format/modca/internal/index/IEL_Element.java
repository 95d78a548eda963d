/*
 * Decodes one IEL structured field into index data: name strings, a page number, byte and
 * structured-field offsets and extents, and an object count. The constructor rejects any other
 * code and walks the triplets once, dispatching on triplet id. For the offset and extent triplets,
 * the data length selects between 4-byte and 8-byte reading. Each field stays null unless its
 * triplet is present, and toString prints all of them for inspection.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.format.modca.internal.TripletUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct.Triplet;

import java.util.List;

public class IEL_Element
{
    /**
     * Package-visible fields. A null value means the triplet that would set it was absent or had
     * an unhandled form.
     */
    String  indexElementGID;
    String  beginMediumMapName;
    String  beginPageGroupName;
    String  beginPageName;
    Integer mediumMapPageNumber;
    Long    objectByteOffset;
    Long    objectStructuredFieldOffset;
    Long    objectByteExtent;
    Long    objectStructuredFieldExtent;
    Long    objectCount;

    public IEL_Element(ModcaStruct iel)
    {
        // IEL structured field
        if (iel.getCode() != MODCAConstants.IEL)
            throw new IllegalArgumentException("No IEL struct");

        init(iel);
    }

    private void init(ModcaStruct iel)
    {
        List<Triplet> triplets = iel.getTriplets();

        for (Triplet t : triplets)
        {
            switch (t.bId)
            {
                case 0x02:

                    // A 0x02 triplet carries one of several names. The value from getInt(0, 1)
                    // picks the field that receives it: 0xCA the element GID, 0x8D the medium map,
                    // 0x0D the page group, 0x87 the page. Any other value drops the name.
                    if (t.getInt(0, 1) == 0xCA)
                        indexElementGID = TripletUtils.parseTriplet0x02String(t);
                    else if (t.getInt(0, 1) == 0x8D)
                        beginMediumMapName = TripletUtils.parseTriplet0x02String(t);
                    else if (t.getInt(0, 1) == 0x0D)
                        beginPageGroupName = TripletUtils.parseTriplet0x02String(t);
                    else if (t.getInt(0, 1) == 0x87)
                        beginPageName = TripletUtils.parseTriplet0x02String(t);
                    break;

                case 0x56:
                    // The page number is read directly as four bytes here, while BNG_Element uses
                    // TripletUtils for the same triplet id.
                    mediumMapPageNumber = t.getInt(0, 4);
                    break;

                case 0x2D:

                    // Data lengths other than 4 or 8 leave the offset unchanged.
                    if (t.data.length == 4)
                    {
                        objectByteOffset = (long) (t.getInt(0, 4));

                        // The int literal 0xFFFFFFFF widens to -1L, so a 4-byte value that getInt
                        // returns as -1 is stored as null, meaning no offset. The 8-byte form has
                        // no such marker.
                        if (objectByteOffset == 0xFFFFFFFF)
                            objectByteOffset = null;
                    }
                    else if (t.data.length == 8)
                    {
                        // In the 8-byte form, the four bytes at offset 4 are the high half and the
                        // four at offset 0 are the low half. Masking the low half with 0xFFFFFFFFL
                        // stops its sign bit from spreading. Example: high 0x00000001 and low
                        // 0x80000000 give 0x180000000, not a negative number.
                        objectByteOffset = ((long) t.getInt(4, 4) << 32);
                        objectByteOffset = objectByteOffset | (0xFFFFFFFFL & t.getInt(0, 4));
                    }
                    break;

                case 0x58:
                    if (t.data.length == 4)
                    {
                        // Uses the same decoding and the same -1-to-null rule as the byte offset
                        // above.
                        objectStructuredFieldOffset = (long) (t.getInt(0, 4));

                        if (objectStructuredFieldOffset == 0xFFFFFFFF)
                            objectStructuredFieldOffset = null;
                    }
                    else if (t.data.length == 8)
                    {
                        objectStructuredFieldOffset = ((long) t.getInt(4, 4) << 32);
                        objectStructuredFieldOffset = objectStructuredFieldOffset | (0xFFFFFFFFL & t.getInt(0, 4));
                    }
                    break;

                case 0x57:
                    // Extents use the same 4- or 8-byte layout but have no null marker, so an
                    // all-ones 4-byte extent is kept as -1.
                    if (t.data.length == 4)
                    {
                        objectByteExtent = (long) (t.getInt(0, 4));
                    }
                    else if (t.data.length == 8)
                    {
                        objectByteExtent = ((long) t.getInt(4, 4) << 32);
                        objectByteExtent = objectByteExtent | (0xFFFFFFFFL & t.getInt(0, 4));
                    }
                    break;

                case 0x59:
                    if (t.data.length == 4)
                    {
                        objectStructuredFieldExtent = (long) (t.getInt(0, 4));
                    }
                    else if (t.data.length == 8)
                    {
                        objectStructuredFieldExtent = ((long) t.getInt(4, 4) << 32);
                        objectStructuredFieldExtent = objectStructuredFieldExtent | (0xFFFFFFFFL & t.getInt(0, 4));
                    }
                    break;

                case 0x5E:
                    objectCount = TripletUtils.parseTriplet0x5E(t);
                    break;
            }
        }
    }

    @Override
    public String toString()
    {
        // Fields that were never set print as 'null' inside the quotes, because string
        // concatenation turns null into that text.
        String result = "-[IEL]-----" + "\n";

        result += "indexElementGID = '" + indexElementGID + "'";
        result += "\n";
        result += "beginMediumMapName = '" + beginMediumMapName + "'";
        result += "\n";
        result += "beginPageGroupName = '" + beginPageGroupName + "'";
        result += "\n";
        result += "beginPageName = '" + beginPageName + "'";
        result += "\n";
        result += "mediumMapPageNumber = '" + mediumMapPageNumber + "'";
        result += "\n";
        result += "objectByteOffset = '" + objectByteOffset + "'";
        result += "\n";
        result += "objectStructuredFieldOffset = '" + objectStructuredFieldOffset + "'";
        result += "\n";
        result += "objectByteExtent = '" + objectByteExtent + "'";
        result += "\n";
        result += "objectStructuredFieldExtent = '" + objectStructuredFieldExtent + "'";
        result += "\n";
        result += "objectCount = '" + objectCount + "'";
        result += "\n";
        result += "-[IEL end]-----";

        return result;
    }

    /**
     * Only three fields have getters; the rest can be read only within the package or through
     * toString.
     */
    public String getIndexElementGID()
    {
        return indexElementGID;
    }

    public String getBeginPageName()
    {
        return beginPageName;
    }

    public String getBeginPageGroupName()
    {
        return beginPageGroupName;
    }
}
