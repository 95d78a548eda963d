package com.belsatro.jadice.format.modca.internal;

/**
 * In this class all relevant data about a raster is encapsulated.
 */
class FocaCharacterRaster {

	/** raster is m x n pixel in size (m: width ; n: height) */
	private int rasterWidth = -1;
	private int rasterHeight = -1;

	/**
	 * <em>t1/1</em> Raster Number Offset - positions the 1st RDW for this Raster in relation to the RISnnnn
	 * recordnnnn's initial RDWa RDW (A reference point) in the Raster Data Table RDTnnnn
	 **/
	private int rasterOffset = -1;

	/**
	 * <em>(t1/66)a</em> Offset Alignment is the number of Raster Data Words (RDWs) represented between the
	 * Baseline and the Phantom line/Top in the Font Resource. an RDW consists of 16-bit
	 **/
	private int rasterOffsetAlignment = -1;

	/** byte array with the raster data words */
	private byte[] rasterData = null;

	/** <em>[t1/66]</em> */
	private int rasterBaselineOffset = -1;

	/** <em>[t1/85]</em> */
	private int rasterAscender = -1;
	/** <em>[t1/85]</em> */
	private int rasterDescender = -1;

	FocaCharacterRaster(int rasterWidth, int rasterHeight, int rasterOffset, int rasterOffsetAlignment,
			byte[] rasterData, int rasterBaselineOffset, int rasterAscender, int rasterDescender) {
		this.rasterWidth = rasterWidth;
		this.rasterHeight = rasterHeight;
		this.rasterOffset = rasterOffset;
		this.rasterOffsetAlignment = rasterOffsetAlignment;
		this.rasterData = rasterData;
		this.rasterBaselineOffset = rasterBaselineOffset;
		this.rasterAscender = rasterAscender;
		this.rasterDescender = rasterDescender;
	}

	int getWidth() {
		return rasterWidth;
	}

	int getHeight() {
		return rasterHeight;
	}

	int getOffset() {
		return rasterOffset;
	}

	int getOffsetAlignment() {
		return rasterOffsetAlignment;
	}

	byte[] getData() {
		return rasterData;
	}

	boolean isEmptyRaster() {
		boolean isEmpty = true;
		for (int i = 0; i < rasterData.length; i++) {
			isEmpty = rasterData[i] == 0x0;
			if (!isEmpty)
				break;
		}
		return isEmpty;
	}

	byte[] getDataInverted() {
		byte[] invertedRasterData = new byte[rasterData.length];
		for (int i = 0; i < rasterData.length; i++) {
			invertedRasterData[i] = (byte) ~rasterData[i];
		}

		return invertedRasterData;
	}

	int getBaselineOffset() {
		return rasterBaselineOffset;
	}

	int getAscender() {
		return rasterAscender;
	}

	int getDescender() {
		return rasterDescender;
	}

}
