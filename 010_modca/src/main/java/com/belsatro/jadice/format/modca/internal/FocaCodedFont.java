/*
 * Parses a MO:DCA coded font structure (code BCF) into its name, a control record holding the
 * index record length, and a map of index records keyed by section number. The constructor runs
 * init, which walks the child structures in order. The control (CFC) must come before the index
 * (CFI), and each may appear only once; otherwise an IllegalArgumentException is thrown. The code
 * page and character set getters read the section-0 record.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

class FocaCodedFont {
	private String codedFontName;
	private CodedFontControl codedFontControl;
	/** FontIndex is a map with the index section => CodedFontIndex **/
	private Map<Integer, CodedFontIndex> codedFontIndex;

	FocaCodedFont(ModcaStruct modcaStruct) throws UnsupportedEncodingException {
		init(modcaStruct);
	}

	private void init(ModcaStruct modcaStruct) throws UnsupportedEncodingException {
		if (modcaStruct.getCode() != MODCAConstants.BCF) {
			// not a coded font structure
			return;
		}
		codedFontName = modcaStruct.getName();
		CpConvert conv = CpConvert.getConv(modcaStruct.getCodePage());
		for (ModcaStruct current : modcaStruct.getChildren()) {
			byte[] d = current.getData();

			if (current.getCode() == MODCAConstants.CFC) {
				// CFC
				parseCodedFontControl(d);
			}
			else if (current.getCode() == MODCAConstants.CFI) {
				// CFI
				parseCodedFontIndex(d, conv);
			}

		}
	}

	private void parseCodedFontControl(byte[] d) {
		if (codedFontControl != null)
			throw new IllegalArgumentException("Coded font control already parsed");

		codedFontControl = new CodedFontControl();
		codedFontControl.cfiRGLen = BinaryReader.getIntFromUBIN(d, 0, 1);
	}

	private void parseCodedFontIndex(byte[] d, CpConvert conv) throws UnsupportedEncodingException {
		if (codedFontIndex != null)
			throw new IllegalArgumentException("Coded font index already parsed");
		if (codedFontControl == null)
			throw new IllegalArgumentException("Coded font control must precede the coded font index");
		// The record length is the loop's divisor and step, so zero would divide by zero.
		if (codedFontControl.cfiRGLen <= 0)
			throw new IllegalArgumentException("Invalid coded font index record length: " + codedFontControl.cfiRGLen);

		codedFontIndex = new HashMap<Integer, CodedFontIndex>();
		// The record count is the data length divided by the record length, so a trailing partial
		// record is ignored. For example, 60 bytes with a record length of 28 give two records, at
		// offsets 0 and 28.
		for (int i = 0; i < (d.length / codedFontControl.cfiRGLen); i++) {
			int offset = i * codedFontControl.cfiRGLen;
			CodedFontIndex currentIndex = new CodedFontIndex();

			currentIndex.fcsName = conv.toString(d, 0 + offset, 8).trim();
			currentIndex.cpName = conv.toString(d, 8 + offset, 8).trim();
			currentIndex.svSize = BinaryReader.getIntFromUBIN(d, 16 + offset, 2);
			currentIndex.shScale = BinaryReader.getIntFromUBIN(d, 18 + offset, 2);
			// Byte 24 of each record is the section number and becomes the map key, so a later
			// record with the same section replaces an earlier one.
			currentIndex.section = BinaryReader.getIntFromUBIN(d, 24 + offset, 1);
			codedFontIndex.put(currentIndex.section, currentIndex);
		}
	}

	String getCodePageName() {
		// Assumes the index holds a record for section 0.
		return codedFontIndex.get(0).cpName;
	}

	String getCharacterSetName() {
		return codedFontIndex.get(0).fcsName;
	}

	@Override
	public String toString() {
		return "FocaCodedFont[" + codedFontName + "]";
	}

	public Map<Integer, CodedFontIndex> getCodedFontIndex() {
		return codedFontIndex;
	}

}
