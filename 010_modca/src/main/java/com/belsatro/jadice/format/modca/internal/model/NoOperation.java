/*
 * Models a structured field whose whole content is kept as an uninterpreted byte array. loadValues
 * fills the array from the stream and clears the modified flag, while the setter replaces the
 * array and sets that flag. The getter and toString call ensureValuesLoaded before reading the
 * field.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;

/**
 * This class models a MO:DCA No Operation structured field (NOP).
 * 
 */
@FormatDescriptor({
@Element(type = "Optional"),
		@Element(type = "UNDEF", name = "undfData", length = -1)
})
public class NoOperation extends ModcaStruct {

	private byte[] undfData;

	public byte[] getUndfData() {
		ensureValuesLoaded();

		return undfData;
	}

	public void setUndfData(byte[] undfData) {
		// Stores the caller's array itself, so later changes to it also change this field.
		this.undfData = undfData;
		
		setValueModified();
	}

	public StructuredFieldType getType() {
		return ModcaTypes.NoOperation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct#
	 * loadValues(com.belsatro.jadice.document.io.SeekableInputStream, int,
	 * com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener)
	 */
	@Override
	protected void loadValues(SeekableInputStream stream, int endOffset, ValidationListener validation) throws IOException {
		final int n = endOffset - 0;
		// The array is sized to exactly endOffset bytes, so an endOffset of 0 gives an empty
		// array, and readFully is asked to fill all of it.
		this.undfData = new byte[n];
		stream.readFully(undfData);
		
		// Marks the freshly read bytes as unmodified, so only later setter calls count as changes.
		resetValueModified();
	}

	@Override
	public String toString() {
		ensureValuesLoaded();

		return "NoOperation [undfData=" + undfData + "]";
	}

}
