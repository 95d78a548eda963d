/*
 * Models a structured field holding an 8-character bar code object name followed by triplets, of
 * which the coded graphic character set and comment kinds are kept as lists. loadValues fills the
 * fields from the stream, every getter and toString call ensureValuesLoaded before reading a
 * field, and setters replace a value and call setValueModified. After a complete load,
 * resetValueModified clears that mark, so only setter calls made afterwards leave the object
 * marked modified.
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

// Begin Bar Code Object
@FormatDescriptor({ @Element(type = "CHAR", length = 8, name = "bCdoName"),
    @Element(type = "Triplets", allowed = { CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
    CommentTriplet.class }) })
public class BeginBarCodeObject extends ModcaStruct {

  // The name of the bar code object (8 char, byte[8]).
  private String bCdoName;

  public String getBCdoName() {
    ensureValuesLoaded();
    return bCdoName;
  }

  public void setBCdoName(String bCdoName) {
    this.bCdoName = bCdoName;
    setValueModified();
  }

  // Starts as the shared empty list, so the getter returns an empty view rather than null when no
  // such triplets were parsed or set.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

  /**
   * @return an unmodifiable view of the currently stored CodedGraphicCharacterSetGlobalIdentifierTriplets,
   * never <code>null</code>
   */
  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    // The view wraps the stored list, so callers cannot add or remove entries through it; a later
    // setter call swaps in a new list that views handed out earlier do not see.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Copies the argument, so later changes to the caller's list do not reach this object; a null
    // argument makes the ArrayList constructor throw NullPointerException before the field or
    // modified mark change.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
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
    return ModcaTypes.BeginBarCodeObject;
  }

  @Override
  protected void loadValues(SeekableInputStream oIn, final int length,
      ValidationListener validationListener) throws IOException {
    int bytesLeft = length;

    try {
      // With fewer than 8 bytes, for example a length of 5, the listener gets ("BCdoName", 5, 8),
      // the name stays null, the triplet lists stay empty, and the early return also skips
      // resetValueModified below.
      if(bytesLeft < 8) {
          validationListener.handleDataUnderflow("BCdoName", bytesLeft, 8);
          return;
      }
      this.bCdoName = readString(oIn, 8);
      bytesLeft-=8;
      // For a length of 20, the 8 name bytes leave 12 bytes for loadTriplets to parse; the two
      // lookups that follow pull the parsed triplets back out by type.
      loadTriplets(this, oIn, bytesLeft, validationListener);
      this.codedGraphicCharacterSetGlobalIdentifierTriplets = getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      this.commentTriplets = getTriplets(ModcaTripletType.Comment);

    } finally {
    }
    // Runs only when the whole field was read, marking the freshly loaded values as unmodified.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    // The name is quoted when present so its exact extent, including any blanks, stays visible; a
    // missing name prints as the bare word null.
    return "BeginBarCodeObject [bCdoName=" + (bCdoName != null ? '"' + bCdoName + '"' : "null") + ", "
        + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
        + "commentTriplets=" + commentTriplets + "]";
  }
}
