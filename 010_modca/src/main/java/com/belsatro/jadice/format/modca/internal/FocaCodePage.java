package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A code page holds a list of characters and its IDs.
 * Instances of this class parse and keep all information from a modca-code page (descriptor, control and index).
 **/
class FocaCodePage {

	/** Holds the mapping between code points and character IDs **/
	private Map<Integer, CodePageIndex> codePageIndexMap = new HashMap<Integer, CodePageIndex>();
	private String codepageName;
	private CodePageDescriptor codePageDescriptor;
	private CodePageControl codePageControl;

	FocaCodePage(ModcaStruct modcaStruct) throws IOException {
		init(modcaStruct);
	}

	private void init(ModcaStruct modcaStruct) throws UnsupportedEncodingException {
		if (modcaStruct.getCode() != MODCAConstants.BCP) {
			// not a code page structure
			return;
		}
		codepageName = modcaStruct.getName();
		CpConvert conv = CpConvert.getConv(modcaStruct.getCodePage());
		for (ModcaStruct current : modcaStruct.getChildren()) {
			byte[] d = current.getData();

			if (current.getCode() == MODCAConstants.CPD) {
				// descriptor CPD
				parseCodePageDescriptor(d, conv);
			}
			else if (current.getCode() == MODCAConstants.CPC) {
				// control
				parseCodePageControl(d, conv);
			}
			else if (current.getCode() == MODCAConstants.CPI) {
				// index CPI
				parseCodePageIndex(d, conv);
			}

		}
	}

	private void parseCodePageDescriptor(byte[] d, CpConvert conv) throws UnsupportedEncodingException {
		codePageDescriptor = new CodePageDescriptor();
		codePageDescriptor.cpDesc = conv.toString(d, 0, 32);
		codePageDescriptor.gcgidLen = BinaryReader.getIntFromUBIN(d, 32, 2);
		codePageDescriptor.numCdPts = BinaryReader.getIntFromUBIN(d, 34, 4);
		codePageDescriptor.gcsgid = BinaryReader.getIntFromUBIN(d, 38, 2);
		codePageDescriptor.cpgid = BinaryReader.getIntFromUBIN(d, 40, 2);
		if (d.length > 42) {
			// outdated CPD suppress encoding scheme
			codePageDescriptor.encScheme = BinaryReader.getIntFromUBIN(d, 42, 2);
		}
	}

	private void parseCodePageControl(byte[] d, CpConvert conv) throws UnsupportedEncodingException {
		codePageControl = new CodePageControl();
		codePageControl.defCharID = conv.toString(d, 0, 8);
		codePageControl.prtFlags = BinaryReader.getIntFromUBIN(d, 8, 1);
		codePageControl.cpiRGLen = BinaryReader.getIntFromUBIN(d, 9, 1);
		codePageControl.vsCharSN = BinaryReader.getIntFromUBIN(d, 10, 1);
		codePageControl.vsChar = BinaryReader.getIntFromUBIN(d, 11, 1);
		codePageControl.vsFlags = BinaryReader.getIntFromUBIN(d, 12, 1);
		if (d.length > 12 && (codePageControl.cpiRGLen == 0xFE || codePageControl.cpiRGLen == 0xFF))
			codePageControl.unicodeScalarValue = BinaryReader.getIntFromUBIN(d, 13, 4);
	}

	private void parseCodePageIndex(byte[] d, CpConvert conv) throws UnsupportedEncodingException {
		if (codePageDescriptor == null || codePageControl == null)
			throw new IllegalArgumentException("Code page descriptor and control must precede the code page index");
		for (int i = 0; i < codePageDescriptor.numCdPts * codePageControl.cpiRGLen; i += codePageControl.cpiRGLen) {
			if (i < d.length) {
				CodePageIndex codePageIndex = new CodePageIndex();
				codePageIndex.gcgid = conv.toString(d, i, 8);
				codePageIndex.codePoint = BinaryReader.getIntFromUBIN(d, i + 9,
						codePageControl.cpiRGLen - 9);
				codePageIndexMap.put(codePageIndex.codePoint, codePageIndex);
			}
		}
	}

	/**
	 * Gives the character ID of the character that is represented by the given code point
	 **/
	String getCharacterID(int unicode) {
		CodePageIndex codePageIndex = codePageIndexMap.get(Integer.valueOf(unicode));
		if (codePageIndex == null) {
			// TODO LOG an warning to the Logger of the Focaimagereader, when a character is not in the codepage
			return null;
		}
		return codePageIndex.gcgid;
	}

	String getName() {
		return codepageName;
	}

	/**
	 * Returns the size this codepage occupies in resident memory. It's a very rough estimation.
	 * 
	 * @return the size in byte
	 */
	int getSize() {
		// the estimated object size only
		// Some Bytes for the codePageIndexMap (pointers)
		// Much memory for the CodePageIndex Strings
		return 1000 + codePageIndexMap.size() * 32;
	}

	String getDefCharID() {
		return codePageControl.defCharID;
	}

	int getVSCharSN() {
		return codePageControl.vsCharSN;
	}

	int getVSChar() {
		return codePageControl.vsChar;
	}

	boolean isEncodingSingleByte() {
		// 10 => single byte + GCGID
		return codePageControl.cpiRGLen == 10;
	}

	boolean isEncodingDoubleByte() {
		// 11 => double byte + GCGID
		return codePageControl.cpiRGLen == 11;
	}

	@Override
	public String toString() {

		return "FocaCodePage[" + codepageName + "]";
	}

}
