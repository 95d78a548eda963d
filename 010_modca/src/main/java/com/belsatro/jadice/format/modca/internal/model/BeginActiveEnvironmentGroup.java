/*
 * Models the structured field that opens an active environment group: an 8-character name followed
 * by triplets, of which only character set identifiers and comments are kept. Values load lazily,
 * because each getter and toString calls ensureValuesLoaded first. loadValues reads the name, lets
 * loadTriplets parse the remaining bytes, then sorts the parsed triplets into two lists by type.
 * Setters copy the given lists and mark the struct modified.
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

@FormatDescriptor({
    @Element(type = "Optional"), //
    @Element(name = "aEGName", type = "CHAR", length = 8), //
    @Element(type = "Triplets", allowed = {
        CodedGraphicCharacterSetGlobalIdentifierTriplet.class, //
        CommentTriplet.class}) //
})
public class BeginActiveEnvironmentGroup extends ModcaStruct {
  private String aEGName;

  public String getAEGName () {
    ensureValuesLoaded();
    return aEGName;
  }

  public void setAEGName (String aEGName) {
    this.aEGName = aEGName;
    setValueModified();
  }

  // Starts as the shared immutable empty list so the getter works before any load; the setter and
  // loadValues replace the list rather than add to it.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections
      .emptyList();


  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets () {
    ensureValuesLoaded();
    // Wrapped read-only so the list changes only through the setter, which marks the struct
    // modified.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets (
      List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Copied so later changes to the caller's list do not reach this struct unflagged.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(
        codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  private List<CommentTriplet> commentTriplets = Collections.emptyList();

  public List<CommentTriplet> getCommentTriplets () {
    ensureValuesLoaded();
    return Collections.unmodifiableList(commentTriplets);
  }

  public void setCommentTriplets (List<CommentTriplet> commentTriplets) {
    this.commentTriplets = new ArrayList<CommentTriplet>(commentTriplets);
    setValueModified();
  }

  @Override
  public StructuredFieldType getType () {
    return ModcaTypes.BeginActiveEnvironmentGroup;
  }

  // The casts are unchecked and hold only if getTriplets returns triplets of the matching class
  // for each type. Example: length 20 reads an 8-byte name and passes the remaining 12 bytes to
  // loadTriplets.
  @SuppressWarnings("unchecked")
  @Override
  protected void loadValues (SeekableInputStream in, int length, ValidationListener val) throws IOException {
    // without a name the modified flag is left untouched
    if (length < 8) return;
    aEGName = readString(in, 8);
    length -= 8;

    loadTriplets(this, in, length, val);

    codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) getTriplets(
        ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
    commentTriplets = (List<CommentTriplet>) getTriplets(ModcaTripletType.Comment);

    // Skipped by the early return, so a field shorter than 8 bytes keeps whatever name and lists
    // it had, initially a null name and two empty lists.
    resetValueModified();
  }

  @Override
  public String toString () {
    ensureValuesLoaded();
    StringBuilder sb = new StringBuilder("BeginActiveEnvironmentGroup [aEGName=");
    sb.append(aEGName != null ? '"' + aEGName + '"' : "null");
    sb.append(", codedGraphicCharacterSetGlobalIdentifierTriplets=");
    sb.append(codedGraphicCharacterSetGlobalIdentifierTriplets);
    sb.append(", commentTriplets=");
    sb.append(commentTriplets);
    sb.append("]");
    return sb.toString();
  }
}
