/*
 * Captures one BNG structured field: its name, the offset passed in by the caller, and values from
 * three triplet kinds decoded by TripletUtils. The constructor rejects any other structured field
 * code, then reads the name and triplets once; the fields are not changed afterwards.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.format.modca.internal.TripletUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct.Triplet;

import java.util.List;

public class BNG_Element
{
    private String                             name;
    private String                             comment;
    /**
     * These boxed fields stay null when the matching triplet is absent, which lets callers tell
     * "not given" apart from zero.
     */
    private Long                               objectCount;
    private Integer                            mediumMapPageNumber;
    private final long                         offset;

    public BNG_Element(ModcaStruct bng, long currentOffset)
    {
        // BNG structured field
        if (bng.getCode() != MODCAConstants.BNG)
            throw new IllegalArgumentException("No BNG struct");

        // The offset is stored exactly as given; it is not read from the structure.
        offset = currentOffset;
        
        init(bng);
    }

    private void init(ModcaStruct bng)
    {
        name = bng.getName();

        List<Triplet> triplets = bng.getTriplets();

        for (Triplet t : triplets)
        {
            // Triplets with other ids are skipped. If an id occurs twice, the later triplet
            // overwrites the earlier value.
            switch (t.bId)
            {
                case 0x65:
                    comment = TripletUtils.parseTriplet0x65(t);
                    break;

                case 0x5E:
                    objectCount = TripletUtils.parseTriplet0x5E(t);
                    break;

                case 0x56:
                    mediumMapPageNumber = TripletUtils.parseTriplet0x56(t);
                    break;
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public String getComment()
    {
        return comment;
    }

    public Long getObjectCount()
    {
        return objectCount;
    }

    public Integer getMediumMapPageNumber()
    {
        return mediumMapPageNumber;
    }

    public long getOffset()
    {
        return offset;
    }
}
