/*
 * Models a named page group start structured field: an 8-character group name followed by
 * triplets, from which coded graphic character set and comment entries are kept as lists and a
 * fully qualified name triplet as a single value. loadValues checks that 8 bytes remain, reads the
 * name and passes the rest to loadTriplets before collecting each kind by type. Getters call
 * ensureValuesLoaded, setters call setValueModified, and a complete load finishes with
 * resetValueModified, so only setter calls made afterwards leave the object marked modified.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.StructuredFieldType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Begin Named Page Group
@FormatDescriptor({ @Element(type = "CHAR", length = 8, name = "pGrpName"),
      @Element(type = "Triplets", allowed = { CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
        FullyQualifiedNameTriplet.class, CommentTriplet.class }) })
public class BeginNamedPageGroup extends ModcaStruct {

  // The name of the named page group being started (8 char, byte[8]).
  private String pGrpName;

  public String getPGrpName() {
    ensureValuesLoaded();
    return pGrpName;
  }

  public void setPGrpName(String pGrpName) {
    this.pGrpName = pGrpName;
    setValueModified();
  }

  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();
  // Single triplet rather than a list; null until loading finds one or a setter supplies it.
  private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;

  /**
   * @return an unmodifiable view of the currently stored CodedGraphicCharacterSetGlobalIdentifierTriplets,
   * never <code>null</code>
   */
  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    // Callers get a view they cannot change; to alter the triplets they must pass a new list to
    // the setter.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // The list is copied, so the object owns its own ArrayList; null input makes the constructor
    // throw before the field or modified mark change.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  public FullyQualifiedNameTriplet getFullyQualifiedNameTriplet() {
    ensureValuesLoaded();
    return fullyQualifiedNameTriplet;
  }

  public void setFullyQualifiedNameTriplet(FullyQualifiedNameTriplet fullyQualifiedNameTriplet) {
    // Null is accepted and stored as is.
    this.fullyQualifiedNameTriplet = fullyQualifiedNameTriplet;
    setValueModified();
  }

  private List<CommentTriplet> commentTriplets = Collections.emptyList();

  /**
   * @return an unmodifiable view of the currently stored CommentTriplets, never <code>null</code>
   */
  public List<CommentTriplet> getCommentTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(commentTriplets);
  }

  public void setCommentTriplets(List<CommentTriplet> commentTriplets) {
    this.commentTriplets = new ArrayList<CommentTriplet>(commentTriplets);
    setValueModified();
  }

  public StructuredFieldType getType() {
    return ModcaTypes.BeginNamedPageGroup;
  }

  @Override
  protected void loadValues(SeekableInputStream oIn, final int length,
      ValidationListener validationListener) throws IOException {
    int bytesLeft = length;

    try {
      // Fewer than 8 bytes, for example 6, reports ("PGrpName", 6, 8) and returns before anything
      // is read.
      if(bytesLeft < 8) {
          validationListener.handleDataUnderflow("PGrpName", bytesLeft, 8);
          return;
      }
      this.pGrpName = readString(oIn, 8);
      bytesLeft-=8;
      // All bytes after the name belong to triplets, so a length of 8 passes 0 and a length of 24
      // passes 16.
      loadTriplets(this, oIn, bytesLeft, validationListener);
      this.codedGraphicCharacterSetGlobalIdentifierTriplets = getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      // Only one triplet of this type is taken through getTriplet, matching the single-valued
      // field.
      this.fullyQualifiedNameTriplet = getTriplet(ModcaTripletType.FullyQualifiedName);
      this.commentTriplets = getTriplets(ModcaTripletType.Comment);

    } finally {
    }
    // Skipped on the underflow return above, so a short field does not clear the modified mark.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    // Quoting marks the name's exact extent; a null name is printed unquoted.
    return "BeginNamedPageGroup [pGrpName=" + (pGrpName != null ? '"' + pGrpName + '"' : "null") + ", "
        + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
        + "fullyQualifiedNameTriplet=" + fullyQualifiedNameTriplet + ", "
        + "commentTriplets=" + commentTriplets + "]";
  }
}
