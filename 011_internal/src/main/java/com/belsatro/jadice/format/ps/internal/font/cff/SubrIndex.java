package com.belsatro.jadice.format.ps.internal.font.cff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Subroutine Index which is used in a Compact Font File to read the Subroutines.
 * The Index starts with a COUNT.
 * The COUNT field stores the number of objects, a 16-bit unsigned integer
 * The OFFSET size is given in the next byte.
 * The offset field array contains the offsets for each data.
 * The offsets are relative: 
 * Given the ith object, the value of offset[i] gives the offset of the object
 * relative to the start of the byte before the first byte of the object data.
 * The array contains a totale of (COUNT+1) offsets, starting with 1.
 * 
 * The last one (COUNT+1) is pointing to the end of the index.
 */
public class SubrIndex extends AbstractIndex {


	private List <byte[]> subroutines;
	private int type2Bias;

	@Override
        void processComplete() {
		final int count = getCount();
		if(count<1240)
			this.type2Bias=107;
		else if(count<33900)
			this.type2Bias=1131;
		else
			this.type2Bias=32768;
	}

	@Override
	void processData(int index, byte[] aData) throws IOException {
		if(this.subroutines==null) {
			this.subroutines = new ArrayList<byte[]>(getCount());
		}
		this.subroutines.add(aData);
	}
	
	@Override
	void processZeroSize() {
		this.subroutines = Collections.emptyList();
	}
	
	public int getBias(int charStringType){
		if(charStringType==2)
			return this.type2Bias;
		return 0;
	}
	
	public byte[] getSubroutine(int index) {
		if(index<0 || index>=this.subroutines.size())
			return null;
		else
			return this.subroutines.get(index);
	}

}
