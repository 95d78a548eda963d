/*
 * Models a document-start structured field: an 8-character document name, 2 reserved bytes, then
 * triplets from which coded graphic character set, fully qualified name and comment entries are
 * kept. loadValues reads the parts in that order, tracking the remaining byte count and reporting
 * a field that is too short to the ValidationListener. Getters call ensureValuesLoaded first,
 * setters call setValueModified, and a complete load ends with resetValueModified. Unlike the two
 * lists, the fully qualified name is held as a single triplet.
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

// Begin Document
@FormatDescriptor({ @Element(type = "CHAR", length = 8, name = "docName"),
    @Element(type = "Reserved", length = 2),
    @Element(type = "Triplets", allowed = {
      CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
      FullyQualifiedNameTriplet.class, CommentTriplet.class }) })
public class BeginDocument extends ModcaStruct {

  // The name of the document being started (8 char, byte[8]).
  private String docName;

  public String getDocName() {
    ensureValuesLoaded();
    return docName;
  }

  public void setDocName(String docName) {
    this.docName = docName;
    setValueModified();
  }

  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();
  // Holds one triplet, not a list; it stays null when none was parsed or set, so callers of its
  // getter must handle null.
  private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;

  /**
   * @return an unmodifiable view of the currently stored CodedGraphicCharacterSetGlobalIdentifierTriplets,
   * never <code>null</code>
   */
  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Stores a copy so the caller keeps no handle on the stored list; passing null throws
    // NullPointerException from the ArrayList constructor.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  public FullyQualifiedNameTriplet getFullyQualifiedNameTriplet() {
    ensureValuesLoaded();
    return fullyQualifiedNameTriplet;
  }

  public void setFullyQualifiedNameTriplet(FullyQualifiedNameTriplet fullyQualifiedNameTriplet) {
    // Accepts null, which clears the stored triplet and still marks the object modified.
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
    return ModcaTypes.BeginDocument;
  }

  @Override
  protected void loadValues(SeekableInputStream oIn, final int length,
      ValidationListener validationListener) throws IOException {
    int bytesLeft = length;

    try {
      // A length below 8, such as 4, reports ("DocName", 4, 8) and leaves every field at its
      // initial value.
      if(bytesLeft < 8) {
          validationListener.handleDataUnderflow("DocName", bytesLeft, 8);
          return;
      }
      this.docName = readString(oIn, 8);
      bytesLeft-=8;
      // The 2 reserved bytes are checked on their own: with a length of 9 the name is read, then
      // ("reserved bytes", 1, 2) is reported and no triplets are parsed.
      if (bytesLeft < 2) {
          validationListener.handleDataUnderflow("reserved bytes", bytesLeft, 2);
          return;
      } 
      // The reserved bytes carry nothing kept here, so they are skipped rather than read.
      oIn.skip(2);
      bytesLeft-=2;
      
      // With a length of exactly 10, loadTriplets receives 0 bytes; with 30 it receives 20.
      loadTriplets(this, oIn, bytesLeft, validationListener);
      this.codedGraphicCharacterSetGlobalIdentifierTriplets = getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      // getTriplet yields a single entry for this type, matching the single-valued field.
      this.fullyQualifiedNameTriplet = getTriplet(ModcaTripletType.FullyQualifiedName);
      this.commentTriplets = getTriplets(ModcaTripletType.Comment);

    } finally {
    }
    // Reached only after every part was read; each early return above leaves the modified mark
    // unchanged.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    return "BeginDocument [docName=" + (docName != null ? '"' + docName + '"' : "null") + ", "
        + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
        + "fullyQualifiedNameTriplet=" + fullyQualifiedNameTriplet + ", "
        + "commentTriplets=" + commentTriplets + "]";
  }
}
