/*
 * Holds and parses a fully qualified name triplet: a one-byte fQNType code, a one-byte fQNFmt code
 * and an fQName string that fills the rest of the triplet. loadValues reads the three parts in
 * that order and turns each code byte into an open-enum value through byCode, so an unknown code
 * still yields a value that keeps the code. The string is read through readString of the enclosing
 * struct passed in as model. Unlike the struct classes, the getters and setters here touch the
 * fields directly, with no ensureValuesLoaded or setValueModified.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.BaseTriplet;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.OpenEnumType;
import com.belsatro.jadice.format.modca.internal.codec.modca.TripletType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;
import com.belsatro.jadice.format.modca.internal.codec.modca.Value;

import java.io.IOException;

/**
 * The value tables here match the constants of FQNTypes and FQNFmts, so a code added in one place
 * needs adding in the other.
 */
@FormatDescriptor({ @Element(type = "CODE", name = "fQNType", length = 1, values = {
    @Value(name = "ReplaceFirstGIDName", value = 0x01),
    @Value(name = "FontFamilyName", value = 0x07),
    @Value(name = "FontTypefaceName", value = 0x08),
    @Value(name = "MODCAResourceHierarchyReference", value = 0x09),
    @Value(name = "BeginResourceGroupReference", value = 0x0A),
    @Value(name = "AttributeGID", value = 0x0B),
    @Value(name = "ProcessElementGID", value = 0x0C),
    @Value(name = "BeginPageGroupReference", value = 0x0D),
    @Value(name = "MediaTypeReference", value = 0x11),
    @Value(name = "MediaDestinationReference", value = 0x12),
    @Value(name = "ColorManagementResourceReference", value = 0x41),
    @Value(name = "DataObjectFontBaseFontIdentifier", value = 0x6E),
    @Value(name = "DataObjectFontLinkedFontIdentifier", value = 0x7E),
    @Value(name = "BeginDocumentReference", value = 0x83),
    @Value(name = "ResourceObjectReference", value = 0x84),
    @Value(name = "CodePageNameReference", value = 0x85),
    @Value(name = "FontCharacterSetNameReference", value = 0x86),
    @Value(name = "BeginPageReference", value = 0x87),
    @Value(name = "BeginMediumMapReference", value = 0x8D),
    @Value(name = "CodedFontNameReference", value = 0x8E),
    @Value(name = "BeginDocumentIndexReference", value = 0x98),
    @Value(name = "BeginOverlayReference", value = 0xB0),
    @Value(name = "DataObjectInternalResourceReference", value = 0xBE),
    @Value(name = "IndexElementGID", value = 0xCA),
    @Value(name = "OtherObjectDataReference", value = 0xCE),
    @Value(name = "DataObjectExternalResourceReference", value = 0xDE) }),
    @Element(type = "CODE", name = "fQNFmt", length = 1, values = {
        @Value(name = "CharacterString", value = 0x00),
        @Value(name = "OID", value = 0x10),
        @Value(name = "URL", value = 0x20) }),
    @Element(type = "CHAR", name = "fQName", length = -1) })
public class FullyQualifiedNameTriplet extends BaseTriplet {

  // Holds whatever byCode produced, an FQNTypes constant or an anonymous FQNType for an unknown
  // code; null until loadValues or the setter assigns it.
  private FQNType fQNType;
  
  public FQNType getFQNType() {
    return fQNType;
  }
  
  public void setFQNType(FQNType fQNType) {
    this.fQNType = fQNType;
  }
  
  // Known fQNType codes; each constant keeps the code listed for it in the descriptor.
  public static enum FQNTypes implements FQNType {

    ReplaceFirstGIDName(0x01),
    FontFamilyName(0x07),
    FontTypefaceName(0x08),
    MODCAResourceHierarchyReference(0x09),
    BeginResourceGroupReference(0x0A),
    AttributeGID(0x0B),
    ProcessElementGID(0x0C),
    BeginPageGroupReference(0x0D),
    MediaTypeReference(0x11),
    MediaDestinationReference(0x12),
    ColorManagementResourceReference(0x41),
    DataObjectFontBaseFontIdentifier(0x6E),
    DataObjectFontLinkedFontIdentifier(0x7E),
    BeginDocumentReference(0x83),
    ResourceObjectReference(0x84),
    CodePageNameReference(0x85),
    FontCharacterSetNameReference(0x86),
    BeginPageReference(0x87),
    BeginMediumMapReference(0x8D),
    CodedFontNameReference(0x8E),
    BeginDocumentIndexReference(0x98),
    BeginOverlayReference(0xB0),
    DataObjectInternalResourceReference(0xBE),
    IndexElementGID(0xCA),
    OtherObjectDataReference(0xCE),
    DataObjectExternalResourceReference(0xDE);
    
    private final int code;
    
    FQNTypes(int code) {
      this.code = code;
    }
    
    @Override
    public int code() {
      return this.code;
    }
    
    /**
     * Linear search over the constants; on no match it returns a new anonymous FQNType that
     * reports the given code and a descriptive name instead of null or an exception. Example: code
     * 0x05 gives name() "Undefined FQNType (0x5)", since Integer.toHexString adds no leading zero.
     */
    public static FQNType byCode(final int code) {
      for (FQNTypes v : values()) {
        if (v.code == code) {
          return v;
        }
      }
      
      return new FQNType() {
      
        @Override
        public int code() {
          return code;
        }
      
        @Override
        public String name() {
          return "Undefined FQNType (0x" + Integer.toHexString(code) + ")";
        }
      
      };
    }
  }
  
  private FQNFmt fQNFmt;
  
  public FQNFmt getFQNFmt() {
    return fQNFmt;
  }
  
  public void setFQNFmt(FQNFmt fQNFmt) {
    this.fQNFmt = fQNFmt;
  }
  
  public static enum FQNFmts implements FQNFmt {

    CharacterString(0x00),
    OID(0x10),
    URL(0x20);
    
    private final int code;
    
    FQNFmts(int code) {
      this.code = code;
    }
    
    @Override
    public int code() {
      return this.code;
    }
    
    /**
     * Same lookup as FQNTypes.byCode: any code other than 0x00, 0x10 or 0x20 yields an anonymous
     * FQNFmt, and each such call creates a new instance, so two unknown values with the same code
     * are not identical objects.
     */
    public static FQNFmt byCode(final int code) {
      for (FQNFmts v : values()) {
        if (v.code == code) {
          return v;
        }
      }
      
      return new FQNFmt() {
      
        @Override
        public int code() {
          return code;
        }
      
        @Override
        public String name() {
          return "Undefined FQNFmt (0x" + Integer.toHexString(code) + ")";
        }
      
      };
    }
  }
  // Filled from all bytes left after the two code bytes; the setter puts no length limit on it.
  private String fQName;
  
  public String getFQName() {
    return fQName;
  }
  
  public void setFQName(String fQName) {
    this.fQName = fQName;
  }
  
  @Override
  public TripletType getType() {
    return ModcaTripletType.FullyQualifiedName;
  }
  
  @Override
  protected void loadValues(ModcaStruct model, SeekableInputStream sis, int available, ValidationListener listener) throws IOException {
    // a tracks the unread bytes of this triplet; readUnsignedByte yields 0 to 255, which byCode
    // maps to a constant or a fallback.
    int a = available;
    try {
      // FQNType
      if (a < 1) {
        listener.handleDataUnderflow("FQNType", a, 1);
        return;
      }
      
      this.fQNType = FQNTypes.byCode(sis.readUnsignedByte());
      a -= 1;
      // FQNFmt
      if (a < 1) {
        listener.handleDataUnderflow("FQNFmt", a, 1);
        return;
      }
      
      this.fQNFmt = FQNFmts.byCode(sis.readUnsignedByte());
      // After the two code bytes the name takes every remaining byte with no minimum check, and it
      // is read as a string whatever fQNFmt says. Example: available 10 gives the type, the format
      // and an 8-byte name; available 2 passes 0 to readString.
      a -= 1;
      // FQName
      
      this.fQName = model.readString(sis, a);
    } finally {
    }
  
    resetValueModified();
  
  }
  
  @Override
  public String toString() {
  
    StringBuilder sb = new StringBuilder();
    sb.append("FullyQualifiedNameTriplet [");
  
    sb.append("fQNType=");
    // Appends the value through its toString; for a known code that is the enum constant's name.
    sb.append(fQNType);
    
    sb.append(", ");
    sb.append("fQNFmt=");
    sb.append(fQNFmt);
    
    sb.append(", ");
    sb.append("fQName=");
    sb.append(fQName != null ? '\"' + fQName + '\"' : "null");
    
    sb.append("]");
    return sb.toString();
  }
  
  // Implemented both by FQNTypes and by the anonymous fallbacks from byCode, so the field can hold
  // any code byte; FQNFmt below works the same way.
  public interface FQNType extends OpenEnumType {
  
  }
  
  public interface FQNFmt extends OpenEnumType {
  
  }
  

}
