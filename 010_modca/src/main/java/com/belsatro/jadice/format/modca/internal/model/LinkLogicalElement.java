/*
 * Models a link structured field. Its body is a link type code byte, one reserved byte, and then
 * repeating groups; each group has a two-byte length, a function code and optional triplets.
 * loadValues reads the two leading bytes and hands the bytes still left to LinkElement.loadAll.
 * loadAll builds groups one after another until those bytes are used up, taking each group's size
 * from how far the stream moved. Codes not listed in either enum become placeholder objects
 * instead of errors. Top-level getters load the body first and setters mark the value as modified;
 * the group accessors do neither.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.OpenEnumType;
import com.belsatro.jadice.format.modca.internal.codec.modca.RepeatingGroup;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;
import com.belsatro.jadice.format.modca.internal.codec.modca.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@FormatDescriptor(
    {
        @Element(
            type = "CODE",
            name = "lnkType",
            length = 1,
            values = {
                    @Value(
                        name = "NavigationLink",
                        value = 0x01),
                    @Value(
                        name = "AnnotationLink",
                        value = 0x02),
                    @Value(
                        name = "AppendLink",
                        value = 0x03)
            }),
        @Element(
            type = "Reserved",
            length = 1),
        @Element(
            type = "Repeating",
            name = "linkElements",
            clazz = LinkLogicalElement.LinkElement.class)
    })
public class LinkLogicalElement extends ModcaStruct {

  public StructuredFieldType getType() {
    return ModcaTypes.LinkLogicalElement;
  }

  public static interface LnkType extends OpenEnumType { }

  public static enum LnkTypes implements LnkType {
    NavigationLink(0x01),
    AnnotationLink(0x02),
    AppendLink(0x03);

    public int code() {
      return code;
    }

    /**
     * Searches the constants in order and returns the first whose code matches, so byCode(0x02)
     * gives AnnotationLink. Any other code gets a new anonymous object on every call; for 0x0A its
     * name is "Undefined LnkType (0xa)". Two such objects for the same code are not the same
     * instance, so compare them by code().
     */
    public static LnkType byCode(final int code) {
      for (LnkTypes e : values()) {
        if (e.code == code) {
          return e;
        }
      }

      return new LnkType() {
        public int code() {
          return code;
        }

        public String name() {
          return "Undefined LnkType (0x" + Integer.toHexString(code) + ")";
        }
      };
    }

    private LnkTypes(int code) {
      this.code = code;
    }

    private final int code;
  }

  // Each group is its two-byte length, a one-byte function code and optional triplets.
  @FormatDescriptor(
      {
          @Element(
              type = "UBIN",
              name = "rGLength",
              length = 2),
          @Element(
              type = "CODE",
              name = "rGFunct",
              length = 1,
              values = {
                      @Value(
                          name = "LinkAttributeSpecification",
                          value = 0x01),
                      @Value(
                          name = "LinkSourceSpecification",
                          value = 0x02),
                      @Value(
                          name = "LinkTargetSpecification",
                          value = 0x03)
              }),
          @Element(
              type = "Optional"),
          @Element(
              type = "Triplets",
              allowed = {
                      CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
                      FullyQualifiedNameTriplet.class
              })
      })
  public static class LinkElement extends RepeatingGroup<LinkLogicalElement> {

    // Open type for group function codes, following the same scheme as LnkType.
    public static interface RGFunct extends OpenEnumType { }

    public static enum RGFuncts implements RGFunct {
      LinkAttributeSpecification(0x01),
      LinkSourceSpecification(0x02),
      LinkTargetSpecification(0x03);

      public int code() {
        return code;
      }

      /**
       * byCode(0x03) returns LinkTargetSpecification. An unlisted code such as 0x07 gets a fresh
       * object named "Undefined RGFunct (0x7)".
       */
      public static RGFunct byCode(final int code) {
        for (RGFuncts e : values()) {
          if (e.code == code) {
            return e;
          }
        }

        return new RGFunct() {
          public int code() {
            return code;
          }

          public String name() {
            return "Undefined RGFunct (0x" + Integer.toHexString(code) + ")";
          }
        };
      }

      private RGFuncts(int code) {
        this.code = code;
      }

      private final int code;
    }

    private RGFunct rGFunct;

    public RGFunct getRGFunct() {
      return rGFunct;
    }

    public void setRGFunct(RGFunct intUBINValue) {
      this.rGFunct = intUBINValue;
    }

    // Group fields are filled directly by load. The setters here do not mark anything as modified.
    private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets =
        Collections.emptyList();

    public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
      return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
    }

    public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(
        List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
      this.codedGraphicCharacterSetGlobalIdentifierTriplets =
        new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    }

    // Only a single fully qualified name triplet is kept per group, fetched with getTriplet, while
    // the character set identifiers are kept as a whole list.
    private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;

    public FullyQualifiedNameTriplet getFullyQualifiedNameTriplet() {
      return fullyQualifiedNameTriplet;
    }

    public void setFullyQualifiedNameTriplet(FullyQualifiedNameTriplet fullyQualifiedNameTriplets) {
      this.fullyQualifiedNameTriplet = fullyQualifiedNameTriplets;
    }

    // 3 covers the two-byte length and the one-byte function code that come before the triplets.
    @Override
    protected int getLength() {
      return 3;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void load(LinkLogicalElement struct, SeekableInputStream in, int len,
        ValidationListener validationListener) throws IOException {
      // With fewer than 3 bytes left the underflow is reported, the group stays empty and rGFunct
      // remains null.
      if (len < 3) {
        validationListener.handleDataUnderflow("RGLength and RGFunct", len, 3);
        return;
      }
      // rGLength counts the whole group, including these three header bytes, which is why 3 is
      // subtracted from it below. For example, with rGLength 12 and 17 field bytes left after the
      // header, min(17, 9) = 9 bytes go to the triplets.
      final int rGLength = in.readUnsignedShort();
      rGFunct = RGFuncts.byCode(in.readUnsignedByte());
      len -= 3;

      // The triplet parse is given the rest of this group as its length counts it, at most the
      // bytes still left in the field. loadAll measures how far the stream actually moved.
      loadTriplets(struct, in, Math.min(len, rGLength - 3), validationListener);
      // Same cast assumption as in the enclosing struct: the list for this triplet type holds only
      // that class.
      codedGraphicCharacterSetGlobalIdentifierTriplets =
        (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      fullyQualifiedNameTriplet = (FullyQualifiedNameTriplet) getTriplet(ModcaTripletType.FullyQualifiedName);
    }

    // Each group's size is how far the stream advanced while loading it, its length field, function
    // code and triplets. With 20 bytes left, a group that moves 9 bytes leaves 11 for the next one.
    static List<LinkElement> loadAll(final LinkLogicalElement struct, final SeekableInputStream in,
        final int len, final ValidationListener validationListener) throws IOException {
      ArrayList<LinkElement> result = new ArrayList<LinkElement>();

      // A length of zero or less produces no groups at all.
      for (int remaining = len; remaining > 0;) {
        final long start = in.getStreamPosition();
        LinkElement element = new LinkElement();
        element.load(struct, in, remaining, validationListener);
        result.add(element);
        // advance by the bytes this group actually consumed
        final int consumed = (int) (in.getStreamPosition() - start);
        // A group that advanced the stream by nothing, for example one that got only 2 bytes, hit
        // the underflow and read nothing, would otherwise repeat forever. That group has already
        // been added above, so the list ends with it, and its rGFunct is null.
        if (consumed <= 0) {
          break;
        }
        remaining -= consumed;
      }

      // Drops the spare capacity of the list, since it is not grown after this point.
      result.trimToSize();

      return result;
    }

    @Override
    public String toString() {
      ensureValuesLoaded();

      return "LinkLogicalElement.LinkElement [rGFunct=" + rGFunct + ", "
          + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
          + "fullyQualifiedNameTriplet=" + fullyQualifiedNameTriplet + "]";
    }

  }

  // Null until the body is loaded; it also stays null if the body is empty.
  private LnkType lnkType;

  public LnkType getLnkType() {
    ensureValuesLoaded();

    return lnkType;
  }

  public void setLnkType(LnkType lnkType) {
    this.lnkType = lnkType;
    setValueModified();
  }

  private List<LinkElement> linkElements = Collections.emptyList();

  public List<LinkElement> getLinkElements() {
    ensureValuesLoaded();

    return Collections.unmodifiableList(linkElements);
  }

  public void setLinkElements(List<LinkElement> linkElements) {
    this.linkElements = new ArrayList<LinkElement>(linkElements);
    setValueModified();
  }

  @Override
  protected void loadValues(SeekableInputStream in, int len, ValidationListener validationListener)
      throws IOException {
    // Each underflow check returns at once. Later fields then keep their earlier values, and the
    // modified mark is not reset.
    if (len < 1) {
      validationListener.handleDataUnderflow("LnkType", len, 1);
      return;
    }
    lnkType = LnkTypes.byCode(in.readUnsignedByte());
    len--;

    if (len < 1) {
      validationListener.handleDataUnderflow("reserved bytes", len, 1);
      return;
    }
    // The reserved byte is skipped without checking its value.
    in.skip(1);
    len--;

    // At this point len is the body length minus the two bytes already read.
    linkElements = LinkElement.loadAll(this, in, len, validationListener);

    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();

    return "LinkLogicalElement [" + "lnkType=" + lnkType + ", " + "linkElements=" + linkElements + "]";
  }

}
