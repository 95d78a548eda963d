/*
 * Maps numeric MO:DCA triplet identifiers to the triplet model classes, so a reader can turn an id
 * into a triplet object. byId resolves an id to a constant through a map built on first use.
 * createInstance then instantiates that constant's class reflectively; when the class cannot be
 * created it falls back to an UnknownTriplet tagged with the constant.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.format.modca.internal.codec.modca.BaseTriplet;
import com.belsatro.jadice.format.modca.internal.codec.modca.TripletType;
import com.belsatro.jadice.format.modca.internal.codec.modca.UnknownTriplet;

import java.util.HashMap;
import java.util.Map;

public enum ModcaTripletType implements TripletType {
	CodedGraphicCharacterSetGlobalIdentifier(0x01, CodedGraphicCharacterSetGlobalIdentifierTriplet.class),
	FullyQualifiedName(0x02, FullyQualifiedNameTriplet.class),
	MappingOption(0x04, MappingOptionTriplet.class),
	Comment(0x65, CommentTriplet.class),
	AttributeValue(0x36, AttributeValueTriplet.class),
	AttributeQualifier(0x80, AttributeQualifierTriplet.class);
	
	private final int id;
	private final Class<? extends BaseTriplet> modelClass;
	
	/**
	 * Filled by byId from values() on the first lookup; null until then.
	 */
	private static Map<Integer, ModcaTripletType> byId;

	private ModcaTripletType(int id, Class<? extends BaseTriplet> modelClass) {
		this.id = id;
		this.modelClass = modelClass;
	}

	public BaseTriplet createInstance() {
		try {
			// Needs a public no-argument constructor on the model class; any exception, including
			// a missing or inaccessible constructor, leads to the UnknownTriplet below.
			return getModelClass().newInstance();
		} catch (Exception ex) {
			// TODO log this exception
			return new UnknownTriplet(this);
		}
	}
	
	public static ModcaTripletType byId(int id) {
		if (null == byId) {
			Map<Integer, ModcaTripletType> map = new HashMap<Integer, ModcaTripletType>(values().length);
			
			for (ModcaTripletType t : values()) {
				map.put(t.id, t);
			}
			
			byId = map;
		}
		
		// Ids without a constant return null, e.g. byId(0x03).
		return byId.get(id);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.format.modca.internal.codec.modca.TripletType#getId()
	 */
	@Override
	public int getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belsatro.jadice.format.modca.internal.codec.modca.TripletType#getModelClass
	 * ()
	 */
	@Override
	public Class<? extends BaseTriplet> getModelClass() {
		return modelClass;
	}

}
