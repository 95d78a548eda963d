/*
 * Declares the two tags of the interoperability IFD as enum constants implementing Tag, each
 * holding its numeric code, its permitted field types and an optional handler.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

/**
 * Tags of the interoperability IFD.
 */
public enum INTEROP implements Tag {
  InteropIndex (0x0001, Field.FieldType.ASCII),
  InteropVersion (0x0002, Field.FieldType.UNDEFINED);
  
  private final int code;
  private final Field.FieldType[] allowedTypes;
  private final FieldHandler handler;

  INTEROP(int code, FieldHandler handler, Field.FieldType...allowedTypes) {
    this.code = code;
    this.handler = handler;
    this.allowedTypes = allowedTypes;
  }
  
  /**
   * Both constants use this constructor, so their handler is null and IFD.load and IFD.save skip
   * handler callbacks for them.
   */
  INTEROP(int code, Field.FieldType... allowedTypes) {
    this(code, null, allowedTypes);
  }
  
  @Override
  public Field.FieldType[] getAllowedTypes() {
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
