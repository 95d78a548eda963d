/*
 * Decodes one structured field describing an object placement into plain int fields, all in the
 * constructor, so each getter only returns what was read then. Fixed-position values come first
 * from byte offsets within the struct. Triplets follow: a measurement-units triplet and an
 * area-size triplet are kept as parsed objects, and a mapping-option triplet replaces the default
 * option.
 */
package com.belsatro.jadice.format.modca.internal;

import java.util.Iterator;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct.Triplet;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x10;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x4B;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x4C;

public class IOB_Command
{
	private int objectType = 0;
	private int xOffset = 0;
	private int yOffset = 0;
	private int xOrientation = 0;
	private int yOrientation = 0;
	private int xContentOffset = 0;
	private int yContentOffset = 0;
	private int referenceCoordinateSystem = 0;
	Triplet_0x4B triplet_0x4B = null;
	Triplet_0x4C triplet_0x4C = null;
	/**
	 * Kept as-is when no 0x04 triplet is present; otherwise the parsed value replaces it.
	 */
	int mappingOption = 0x20;

	/** Creates a new instance of IOB_Command */
	public IOB_Command(ModcaStruct struct)
	{
		init(struct);
	}

	private void init(ModcaStruct struct)
	{
		// Offsets and orientations are read at fixed offsets 9 to 26. The four offset values are
		// read as signed 3-byte numbers so they can be negative, while the others are unsigned.
		objectType = struct.getInt(9, 1);
		xOffset = struct.getSInt(10, 3);
		yOffset = struct.getSInt(13, 3);
		xOrientation = struct.getInt(16, 2);
		yOrientation = struct.getInt(18, 2);
		xContentOffset = struct.getSInt(20, 3);
		yContentOffset = struct.getSInt(23, 3);
		referenceCoordinateSystem = struct.getInt(26, 1);

		Iterator<Triplet> Triplets = struct.getTriplets().iterator();
		Triplet _Triplet;

		// Triplets are handled in order, so a repeated id overwrites the earlier value. Unknown
		// ids fall through all branches and are ignored.
		while (Triplets.hasNext()) {
			_Triplet = Triplets.next();
			// ignore Fully Qualified Name for the moment
			if (_Triplet.bId == 0x02) { // skip
				continue;
			}
			else if (_Triplet.bId == 0x04) { // Mapping Option
				mappingOption = TripletUtils.parseTriplet0x04(_Triplet);
			}
         else if (_Triplet.bId == 0x10) { // Object Classification
            // The classification triplet is parsed but the result is dropped, so nothing from it
            // is stored.
            new Triplet_0x10(_Triplet);
         }
         else if (_Triplet.bId == 0x4B) { // Measurement Units
            triplet_0x4B = new Triplet_0x4B(_Triplet);
         }
         else if (_Triplet.bId == 0x4C) { // Object Area Size
            triplet_0x4C = new Triplet_0x4C(_Triplet);
         }
		}
	}

	public int getObjectType()
	{
		return objectType;
	}

	public int getxOffset()
	{
		return xOffset;
	}


	public int getyOffset()
	{
		return yOffset;
	}


	public int getxOrientation()
	{
		return xOrientation;
	}

	public int getyOrientation()
	{
		return yOrientation;
	}


	public int getxContentOffset()
	{
		return xContentOffset;
	}

	public int getyContentOffset()
	{
		return yContentOffset;
	}

	public int getReferenceCoordinateSystem()
	{
		return referenceCoordinateSystem;
	}
}
