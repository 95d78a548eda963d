/*
 * Catalogue of the MO:DCA structured field types this model handles, each with a three-letter id,
 * a three-byte code and the class that models it. Lookups by id or by code go through maps built
 * on first use, and createInstance makes an empty model object for the type. The middle byte of a
 * code tells begin fields from end fields. getCorrespondingEndField uses that byte to pair each
 * begin field with its end field.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;

import java.util.HashMap;
import java.util.Map;

public enum ModcaTypes implements StructuredFieldType {
	BeginActiveEnvironmentGroup("BAG", 0xD3A8C9, BeginActiveEnvironmentGroup.class),
	EndActiveEnvironmentGroup("EAG", 0xD3A9C9, EndActiveEnvironmentGroup.class),
	BeginBarCodeObject("BBC", 0xD3A8EB, BeginBarCodeObject.class),
	EndBarCodeObject("EBC", 0xD3A9EB, EndBarCodeObject.class),
	BarCodeData("BDA", 0xD3EEEB, BarCodeData.class),
	BarCodeDataDescriptor("BDD", 0xD3A6EB, BarCodeDataDescriptor.class),
	BeginDocumentIndex("BDI", 0xD3A8A7, BeginDocumentIndex.class),
	EndDocumentIndex("EDI", 0xD3A9A7, EndDocumentIndex.class),
	BeginDocument("BDT", 0xD3A8A8, BeginDocument.class),
	EndDocument("EDT", 0xD3A9A8, EndDocument.class),
	BeginNamedPageGroup("BNG", 0xD3A8AD, BeginNamedPageGroup.class),
	EndNamedPageGroup("ENG", 0xD3A9AD, EndNamedPageGroup.class),
	BeginPage("BPG", 0xD3A8AF, BeginPage.class),
	EndPage("EPG", 0xD3A9AF, EndPage.class),
	IndexElement("IEL", 0xD3B2A7, IndexElement.class),
	IncludeObject("IOB", 0xD3AFC3, IncludeObject.class),
	LinkLogicalElement("LLE", 0xD3B490, LinkLogicalElement.class),
	MapBarcodeObject("MBC", 0xD3ABEB, MapBarcodeObject.class),
	MapMediumOverlay("MMO", 0xD3B1DF, MapMediumOverlay.class),
	NoOperation("NOP", 0xD3EEEE, NoOperation.class),
	TagLogicalElement("TLE", 0xD3A090, TagLogicalElement.class);

	private final String id;
	private final int code;
	private final Class<? extends ModcaStruct> modelClass;
	
	/**
	 * Both maps start null and are filled once, by byId and byCode respectively; a lookup with no
	 * match returns null.
	 */
	private static Map<String, ModcaTypes> byId;
	private static Map<Integer, ModcaTypes> byCode;

	private ModcaTypes(String id, int code, Class<? extends ModcaStruct> modelClass) {
		this.id = id;
		this.code = code;
		this.modelClass = modelClass;
	}

	public ModcaStruct createInstance() {
		try {
			return getModelClass().newInstance();
		} catch (Exception ex) {
			// A class that cannot be instantiated yields a plain ModcaStruct instead of an
			// exception.
			return new ModcaStruct();
		}
	}
	
	public static ModcaTypes byId(String id) {
		if (null == byId) {
			Map<String, ModcaTypes> map = new HashMap<String, ModcaTypes>(values().length);
			
			for (ModcaTypes t : values()) {
				map.put(t.id, t);
			}
			
			byId = map;
		}
		
		return byId.get(id);
	}

	public static ModcaTypes byCode(int code) {
		// A code given without its top byte gets 0xD3 added, so byCode(0xA8AF) looks up 0xD3A8AF
		// and finds BeginPage; a code with any other top byte is looked up unchanged.
		if ((code & 0xFF0000) == 0x000000) {
			// add prefix 0xD3
			code |= 0xD30000;
		}

		if (null == byCode) {
			Map<Integer, ModcaTypes> map = new HashMap<Integer, ModcaTypes>(values().length);
			
			for (ModcaTypes t : values()) {
				// Keys are the full three-byte codes, so the prefix step above is what lets
				// two-byte codes match.
				map.put(t.code, t);
			}
			
			byCode = map;
		}
		
		return byCode.get(code);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType#
	 * getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType#
	 * getCode()
	 */
	@Override
	public int getCode() {
		return code;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType#
	 * getModelClass()
	 */
	@Override
	public Class<? extends ModcaStruct> getModelClass() {
		return modelClass;
	}
	
	public boolean isBeginField() {
		// True when the middle byte is 0xA8, as in BeginDocument's 0xD3A8A8; isEndField below
		// tests for 0xA9 the same way.
		return (code & 0xFF00) == 0xA800;
	}
	
	public boolean isEndField() {
		return (code & 0xFF00) == 0xA900;
	}
	
	public ModcaTypes getCorrespondingEndField() {
		if (!isBeginField()) {
			return null;
		}
		
		// Setting bit 0x100 turns middle byte 0xA8 into 0xA9, so BeginDocument 0xD3A8A8 becomes
		// 0xD3A9A8, which is EndDocument. Returns null for a field that is not a begin field or
		// whose end code has no constant.
		return ModcaTypes.byCode(code | 0x00100);
	}
}
