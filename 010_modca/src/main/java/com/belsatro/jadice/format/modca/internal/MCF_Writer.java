/*
 * Builds a fixed Map Coded Font structured field from a constant 18-byte payload and wraps it. It
 * reads no input, so every call produces the same bytes.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class MCF_Writer
{
	public MCF_Writer()
	{
	}


	public ModcaStruct write()
	{
		// The leading 2-byte length is taken from b.length, so it always equals the array size.
		byte[] b = new byte[18];
		int offset = 0;

		// 2 byte field length
		ModcaStruct.storeInt(b, offset, 2, b.length);
		offset += 2;

		// 1 byte fixed value 0x04
		ModcaStruct.storeInt(b, offset, 1, 0x04);
		offset++;

		ModcaStruct.storeInt(b, offset, 1, 0x24);
		offset++;

		ModcaStruct.storeInt(b, offset, 2, 0x0501);
		offset += 2;

		ModcaStruct.storeInt(b, offset, 1, 0x0C);
		offset++;

		ModcaStruct.storeInt(b, offset, 1, 0x02);
		offset++;

		ModcaStruct.storeInt(b, offset, 1, 0x84);
		offset++;

		// reserved
		ModcaStruct.storeInt(b, offset, 1, 0x00);
		offset++;

		ModcaStruct.storeInt(b, offset, 2, 0x02B9);
		offset += 2;

		ModcaStruct.storeInt(b, offset, 2, 0x0111);
		offset += 2;

		ModcaStruct.storeInt(b, offset, 2, 0x01A0);
		offset += 2;

		// This last 2-byte value brings offset to exactly 18, filling the array with no gap or
		// overrun.
		ModcaStruct.storeInt(b, offset, 2, 0x0078);
		offset += 2;

		// structured field type of the Map Coded Font
		return ModcaStruct.create(null, MODCAConstants.MCF, b);
	}

}
