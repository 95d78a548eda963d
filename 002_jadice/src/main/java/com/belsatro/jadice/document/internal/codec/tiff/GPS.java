/*
 * Lists GPS tags, each with a numeric tag code and the field types it accepts, exposed through the
 * Tag interface. Every constant goes through the types-only constructor, so getHandler returns
 * null for each of them.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

/**
 * Enumeration of the GPS tags.
 * 
 * 
 */ 
public enum GPS implements com.belsatro.jadice.document.internal.codec.tiff.Tag{
  
  /**
   * Codes run consecutively from 0x0 to 0x1E, so each constant's code equals its ordinal; for
   * example GPSDestLongitude has code 0x16, that is 22, and is the 23rd constant.
   */
  GPSVersionID(0x0,Field.FieldType.BYTE),

  GPSLatitudeRef(0x1,Field.FieldType.ASCII),
  
  GPSLatitude(0x2,Field.FieldType.RATIONAL),
  
  GPSLongitudeRef(0x3,Field.FieldType.ASCII),
  
  GPSLongitude(0x4,Field.FieldType.RATIONAL),
  
  GPSAltitudeRef(0x5,Field.FieldType.BYTE),
  
  GPSAltitude(0x6,Field.FieldType.RATIONAL),
  
  GPSTimeStamp(0x7,Field.FieldType.RATIONAL),
  
  GPSSatellites(0x8,Field.FieldType.ASCII),
  
  GPSStatus(0x9,Field.FieldType.ASCII),
  
  GPSMeasureMode(0xA,Field.FieldType.ASCII),
  
  GPSDOP(0xB,Field.FieldType.RATIONAL),
  
  GPSSpeedRef(0xC,Field.FieldType.ASCII),
  
  GPSSpeed(0xD,Field.FieldType.RATIONAL),
  
  GPSTrackRef(0xE,Field.FieldType.ASCII),
  
  GPSTrack(0xF,Field.FieldType.RATIONAL),
  
  GPSImgDirectionRef(0x10,Field.FieldType.ASCII),
  
  GPSImgDirection(0x11,Field.FieldType.RATIONAL),
  
  GPSMapDatum(0x12,Field.FieldType.ASCII),
  
  GPSDestLatitudeRef(0x13,Field.FieldType.ASCII),
  
  GPSDestLatitude(0x14,Field.FieldType.RATIONAL),
  
  GPSDestLongitudeRef(0x15,Field.FieldType.ASCII),
  
  /**
   * Only RATIONAL is accepted for this tag.
   */
  GPSDestLongitude(0x16,Field.FieldType.RATIONAL),
  
  GPSDestBearingRef(0x17,Field.FieldType.ASCII),
  
  GPSDestBearing(0x18,Field.FieldType.RATIONAL),
  
  GPSDestDistanceRef(0x19,Field.FieldType.ASCII),
  
  GPSDestDistance(0x1A,Field.FieldType.RATIONAL),
  
  GPSProcessingMethod(0x1B,Field.FieldType.UNDEFINED),
  
  GPSAreaInformation(0x1C,Field.FieldType.UNDEFINED),
  
  GPSDateStamp(0x1D,Field.FieldType.ASCII),
  
  GPSDifferential(0x1E,Field.FieldType.SHORT);
  
  
  private final Field.FieldType[] allowedTypes;
  private final int code;
  private final FieldHandler handler;
  
  /**
   * Each constant here lists exactly one accepted type.
   */
  private GPS(int value, Field.FieldType... allowedType) {
	 // Delegates with an explicitly cast null handler; no constant here calls the handler
	 // constructor directly.
	 this(value,(FieldHandler)null,allowedType);
}
  
  private GPS(int value, FieldHandler handler, Field.FieldType... allowedType) {
	 this.handler = handler;
	 code = value;
	 allowedTypes = allowedType;
}

  @Override
  public Field.FieldType[] getAllowedTypes() {
	// Returns the stored array itself, so changes to it are seen by every caller.
	return allowedTypes;
  }

  @Override
  public int getCode() {
	return code;
  }

  @Override
  public FieldHandler getHandler() {
	return handler;
  }

   
}
