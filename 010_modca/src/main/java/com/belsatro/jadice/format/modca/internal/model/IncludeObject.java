/*
 * Holds and parses the IncludeObject structured field: an 8-character objName, one reserved byte,
 * an objType code, signed offsets xoaOset and yoaOset, orientation codes xoaOrent and yoaOrent,
 * signed offsets xocaOset and yocaOset, a refCSys code, and then triplets, of which one comment
 * triplet is kept. loadValues reads these in that fixed order, 23 bytes in all before the
 * triplets, turning each code into an open-enum value through the matching byCode. Getters and
 * toString call ensureValuesLoaded first; setters replace one field and call setValueModified,
 * while a completed load ends with resetValueModified.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.OpenEnumType;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;
import com.belsatro.jadice.format.modca.internal.codec.modca.Value;

import java.io.IOException;

/**
 * The descriptor states the same order and widths loadValues reads; SBIN fields map to short
 * fields and the CODE value tables match the enum constants below.
 */
@FormatDescriptor({
  @Element(type = "CHAR", name = "objName", length = 8),
  @Element(type = "Reserved", length = 1),
  @Element(type = "CODE", name = "objType", length = 1, values = {
      @Value(name = "PageSegment", value = 0x5F),
      @Value(name = "OtherObjectData", value = 0x92),
      @Value(name = "GOCA", value = 0xBB),
      @Value(name = "BGOCA", value = 0xEB),
      @Value(name = "IOCA", value = 0xFB) }),
  @Element(type = "SBIN", name = "xoaOset", length = 2),
  @Element(type = "SBIN", name = "yoaOset", length = 2),
  @Element(type = "CODE", name = "xoaOrent", length = 2,values = {
      @Value(name = "R0",value = 0x0000),
      @Value(name = "R90",value = 0x2D00),
      @Value(name ="R180", value = 0x5A00),
      @Value(name ="R270", value = 0x8700)}),
  @Element(type = "CODE", name = "yoaOrent", length = 2,values = {
          @Value(name = "R0",value = 0x0000),
          @Value(name = "R90",value = 0x2D00),
          @Value(name ="R180", value = 0x5A00),
          @Value(name ="R270", value = 0x8700)}),
  @Element(type = "SBIN", name = "xocaOset", length = 2),
  @Element(type = "SBIN", name = "yocaOset", length = 2),
  @Element(type = "CODE", name = "refCSys", length = 1, values = {
      @Value(name = "PageOverlay", value = 0x01) }),
  @Element(type = "Triplets", allowed = { com.belsatro.jadice.format.modca.internal.model.CommentTriplet.class }) })
public class IncludeObject extends ModcaStruct {

  private String objName;
  
  public String getObjName() {
    ensureValuesLoaded();
  
    return objName;
  }
  
  public void setObjName(String objName) {
    this.objName = objName;
  
    setValueModified();
  }
  private ObjType objType;
  
  // Known objType codes; any other byte becomes an anonymous ObjType in byCode.
  public static enum ObjTypes implements ObjType {

    PageSegment(0x5F),
    OtherObjectData(0x92),
    GOCA(0xBB),
    BGOCA(0xEB),
    IOCA(0xFB);
    
    private final int code;
    
    ObjTypes(int code) {
      this.code = code;
    }
    
    @Override
    public int code() {
      return this.code;
    }
    
    /**
     * Linear search over the five constants; an unmatched code returns a new anonymous ObjType
     * carrying that code, whose name() for code 0x10 is "Undefined ObjType (0x10)".
     */
    public static ObjType byCode(final int code) {
      for (ObjTypes v : values()) {
        if (v.code == code) {
          return v;
        }
      }
      
      return new ObjType() {
      
        @Override
        public int code() {
          return code;
        }
      
        @Override
        public String name() {
          return "Undefined ObjType (0x" + Integer.toHexString(code) + ")";
        }
      
      };
    }
  }
  
  public ObjType getObjType() {
    ensureValuesLoaded();
  
    return objType;
  }
  
  public void setObjType(ObjType objType) {
    this.objType = objType;
  
    setValueModified();
  }
  // Read with the signed readShort, so its range is -32768 to 32767; the same holds for yoaOset,
  // xocaOset and yocaOset.
  private short xoaOset;
  
  public short getXoaOset() {
    ensureValuesLoaded();
  
    return xoaOset;
  }
  
  public void setXoaOset(short xoaOset) {
    this.xoaOset = xoaOset;
  
    setValueModified();
  }
  private short yoaOset;
  
  public short getYoaOset() {
    ensureValuesLoaded();
  
    return yoaOset;
  }
  
  public void setYoaOset(short yoaOset) {
    this.yoaOset = yoaOset;
  
    setValueModified();
  }
  private XoaOrent xoaOrent;
  
  // Orientation codes are two bytes read unsigned, since R270's 0x8700 is 34560, above the 32767 a
  // signed short can hold.
  public static enum XoaOrents implements XoaOrent {

    R0(0x0000),
    R90(0x2D00),
    R180(0x5A00),
    R270(0x8700);
    
    private final int code;
    
    XoaOrents(int code) {
      this.code = code;
    }
    
    @Override
    public int code() {
      return this.code;
    }
    
    /**
     * Same fallback lookup as ObjTypes.byCode. XoaOrents and YoaOrents hold identical codes but
     * are separate types, so a value from one can't be passed to the other field's setter.
     */
    public static XoaOrent byCode(final int code) {
      for (XoaOrents v : values()) {
        if (v.code == code) {
          return v;
        }
      }
      
      return new XoaOrent() {
      
        @Override
        public int code() {
          return code;
        }
      
        @Override
        public String name() {
          return "Undefined XoaOrent (0x" + Integer.toHexString(code) + ")";
        }
      
      };
    }
  }
  
  public XoaOrent getXoaOrent() {
    ensureValuesLoaded();
  
    return xoaOrent;
  }
  
  public void setXoaOrent(XoaOrent xoaOrent) {
    this.xoaOrent = xoaOrent;
  
    setValueModified();
  }
  private YoaOrent yoaOrent;
  
  public static enum YoaOrents implements YoaOrent {

    R0(0x0000),
    R90(0x2D00),
    R180(0x5A00),
    R270(0x8700);
    
    private final int code;
    
    YoaOrents(int code) {
      this.code = code;
    }
    
    @Override
    public int code() {
      return this.code;
    }
    
    public static YoaOrent byCode(final int code) {
      for (YoaOrents v : values()) {
        if (v.code == code) {
          return v;
        }
      }
      
      return new YoaOrent() {
      
        @Override
        public int code() {
          return code;
        }
      
        @Override
        public String name() {
          return "Undefined YoaOrent (0x" + Integer.toHexString(code) + ")";
        }
      
      };
    }
  }
  
  public YoaOrent getYoaOrent() {
    ensureValuesLoaded();
  
    return yoaOrent;
  }
  
  public void setYoaOrent(YoaOrent yoaOrent) {
    this.yoaOrent = yoaOrent;
  
    setValueModified();
  }
  private short xocaOset;
  
  public short getXocaOset() {
    ensureValuesLoaded();
  
    return xocaOset;
  }
  
  public void setXocaOset(short xocaOset) {
    this.xocaOset = xocaOset;
  
    setValueModified();
  }
  private short yocaOset;
  
  public short getYocaOset() {
    ensureValuesLoaded();
  
    return yocaOset;
  }
  
  public void setYocaOset(short yocaOset) {
    this.yocaOset = yocaOset;
  
    setValueModified();
  }
  private RefCSys refCSys;
  
  // Only one known code, 0x01; any other byte still loads, as an anonymous RefCSys.
  public static enum RefCSyss implements RefCSys {

    PageOverlay(0x01);
    
    private final int code;
    
    RefCSyss(int code) {
      this.code = code;
    }
    
    @Override
    public int code() {
      return this.code;
    }
    
    public static RefCSys byCode(final int code) {
      for (RefCSyss v : values()) {
        if (v.code == code) {
          return v;
        }
      }
      
      return new RefCSys() {
      
        @Override
        public int code() {
          return code;
        }
      
        @Override
        public String name() {
          return "Undefined RefCSys (0x" + Integer.toHexString(code) + ")";
        }
      
      };
    }
  }
  
  public RefCSys getRefCSys() {
    ensureValuesLoaded();
  
    return refCSys;
  }
  
  public void setRefCSys(RefCSys refCSys) {
    this.refCSys = refCSys;
  
    setValueModified();
  }
  // A single comment triplet, unlike EndPage which keeps a list; loadValues fills it through
  // getTriplet.
  private CommentTriplet commentTriplet;
  
  public CommentTriplet getCommentTriplet() {
    ensureValuesLoaded();
  
    return commentTriplet;
  }
  
  public void setCommentTriplet(CommentTriplet commentTriplet) {
    this.commentTriplet = commentTriplet;
  
    setValueModified();
  }
  
  @Override
  public StructuredFieldType getType() {
    return ModcaTypes.IncludeObject;
  }
  
  @Override
  protected void loadValues(SeekableInputStream sis, int available, ValidationListener listener) throws IOException {
    // a counts the unread bytes, and every check compares it with the next field's width before
    // reading. Example: available 30 leaves 7 after the 23 fixed bytes, and those 7 go to
    // loadTriplets.
    int a = available;
    try {
      // ObjName
      if (a < 8) {
        listener.handleDataUnderflow("ObjName", a, 8);
        return;
      }
      
      this.objName = readString(sis, 8);
      a -= 8;
      // reserved bytes
      if (a < 1) {
        listener.handleDataUnderflow("reserved bytes", a, 1);
        return;
      }
      
      // The reserved byte is passed over, not stored, but still subtracted from a so the later
      // fields line up.
      sis.skip(1);
      a -= 1;
      // ObjType
      if (a < 1) {
        listener.handleDataUnderflow("ObjType", a, 1);
        return;
      }
      
      this.objType = ObjTypes.byCode(sis.readUnsignedByte());
      a -= 1;
      // XoaOset
      if (a < 2) {
        listener.handleDataUnderflow("XoaOset", a, 2);
        return;
      }
      
      // Offsets use the signed readShort while the orientation codes below use readUnsignedShort;
      // reading 0x8700 signed would give a negative code that matches no constant.
      this.xoaOset = sis.readShort();
      a -= 2;
      // YoaOset
      if (a < 2) {
        listener.handleDataUnderflow("YoaOset", a, 2);
        return;
      }
      
      this.yoaOset = sis.readShort();
      a -= 2;
      // XoaOrent
      if (a < 2) {
        listener.handleDataUnderflow("XoaOrent", a, 2);
        return;
      }
      
      this.xoaOrent = XoaOrents.byCode(sis.readUnsignedShort());
      a -= 2;
      // YoaOrent
      if (a < 2) {
        listener.handleDataUnderflow("YoaOrent", a, 2);
        return;
      }
      
      this.yoaOrent = YoaOrents.byCode(sis.readUnsignedShort());
      a -= 2;
      // XocaOset
      if (a < 2) {
        listener.handleDataUnderflow("XocaOset", a, 2);
        return;
      }
      
      this.xocaOset = sis.readShort();
      a -= 2;
      // YocaOset
      if (a < 2) {
        listener.handleDataUnderflow("YocaOset", a, 2);
        return;
      }
      
      this.yocaOset = sis.readShort();
      a -= 2;
      // RefCSys
      if (a < 1) {
        listener.handleDataUnderflow("RefCSys", a, 1);
        return;
      }
      
      // After this last fixed byte, whatever remains in a, possibly 0, goes to loadTriplets.
      this.refCSys = RefCSyss.byCode(sis.readUnsignedByte());
      a -= 1;
      loadTriplets(this, sis, a, listener);
      // Only the comment triplet is pulled back out of the loaded triplets; the cast assumes
      // getTriplet returns a CommentTriplet for that type.
      commentTriplet = (CommentTriplet) this.getTriplet(ModcaTripletType.Comment);
    } finally {
    }
  
    resetValueModified();
  
  }
  
  @Override
  public String toString() {
    ensureValuesLoaded();
  
    StringBuilder sb = new StringBuilder();
    sb.append("IncludeObject [");
  
    sb.append("objName=");
    sb.append(objName != null ? '\"' + objName + '\"' : "null");
    
    sb.append(", ");
    sb.append("objType=");
    sb.append(objType);
    
    sb.append(", ");
    sb.append("xoaOset=");
    sb.append(xoaOset);
    
    sb.append(", ");
    sb.append("yoaOset=");
    sb.append(yoaOset);
    
    sb.append(", ");
    sb.append("xoaOrent=");
    sb.append(xoaOrent);
    
    sb.append(", ");
    sb.append("yoaOrent=");
    sb.append(yoaOrent);
    
    sb.append(", ");
    sb.append("xocaOset=");
    sb.append(xocaOset);
    
    sb.append(", ");
    sb.append("yocaOset=");
    sb.append(yocaOset);
    
    sb.append(", ");
    sb.append("refCSys=");
    sb.append(refCSys);
    
    sb.append(", ");
    sb.append("commentTriplet=");
    sb.append(commentTriplet);
    
    sb.append("]");
    return sb.toString();
  }
  
  // Each of these open-enum interfaces is implemented by its enum and by the anonymous fallbacks
  // from byCode, so the fields can hold known or unknown codes alike.
  public interface ObjType extends OpenEnumType {
  
  }
  
  public interface XoaOrent extends OpenEnumType {
  
  }
  
  public interface YoaOrent extends OpenEnumType {
  
  }
  
  public interface RefCSys extends OpenEnumType {
  
  }
  

}
