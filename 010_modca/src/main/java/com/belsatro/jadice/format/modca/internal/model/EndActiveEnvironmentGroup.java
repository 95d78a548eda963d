/*
 * Models the structured field that closes an active environment group: an 8-character group name
 * followed by triplets. Of those triplets, the coded graphic character set and comment triplets
 * are kept. loadValues decodes the name, hands the rest of the parameter to loadTriplets, then
 * copies the typed triplet lists into fields. Getters call ensureValuesLoaded before reading a
 * field; setters store the value and call setValueModified. The descriptor marks the content
 * Optional, and a parameter shorter than the name returns without any report.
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

/**
 * <p>
 * The End Active Environment Group (EAG) structured field delimits the end of an active environment group.
 * </p>
 */
@FormatDescriptor({@Element(type = "Optional"),
                   @Element(type = "CHAR", name = "aEGName", length = 8),
                   @Element(type = "Triplets", allowed = {CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
                                                          CommentTriplet.class})})
public class EndActiveEnvironmentGroup extends ModcaStruct {
  
  // Fixed length of the name that precedes the triplets; it is also subtracted from paramLength to
  // size the triplet area.
  private static final int AEG_NAME_LENGTH = 8;
  
  private String aEGName;
  
  /**
   * @return the name of the active environment group
   */
  public String getAEGName() {
    ensureValuesLoaded();
    return this.aEGName;
  }
  
  public void setAEGName(final String aEGName) {
    this.aEGName = aEGName;
    setValueModified();
  }

  // Starts as an empty immutable list, so the getter returns an empty list when nothing was
  // decoded or loadValues returned early.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    // Wraps the current list in a read-only view; a later setter replaces the field, and an
    // earlier view keeps showing the old list.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(final List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Copies the argument so later changes to the caller's list don't reach this struct; a null
    // argument throws NullPointerException from the ArrayList constructor.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }
  
  private List<CommentTriplet> commentTriplets = Collections.emptyList();
  
  public List<CommentTriplet> getCommentTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(commentTriplets);
  }

  public void setCommentTriplets(final List<CommentTriplet> commentTriplets) {
    this.commentTriplets = new ArrayList<>(commentTriplets);
    setValueModified();
  }

  @Override
  public StructuredFieldType getType() {
    return ModcaTypes.EndActiveEnvironmentGroup;
  }
  
  @Override
  protected void loadValues(SeekableInputStream stream, int paramLength, ValidationListener report) throws IOException {
    final int remaining;
    
    remaining = paramLength;
    
    // Short or empty data leaves aEGName null and both lists empty, and nothing goes to report.
    // Example: paramLength 5 is below 8, so nothing is read.
    if (remaining < AEG_NAME_LENGTH) {
      return;
    }
    
    this.aEGName = readString(stream, AEG_NAME_LENGTH);
    
    // With paramLength 20, 8 units go to the name and loadTriplets gets the remaining 12.
    loadTriplets(this, stream, remaining - AEG_NAME_LENGTH, report);

    // Must follow loadTriplets, because getTriplets is queried for what that call collected.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) this.getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
    this.commentTriplets = (List<CommentTriplet>) this.getTriplets(ModcaTripletType.Comment);

    resetValueModified();
  }

  @Override
  public String toString() {
    // Printing triggers the same ensureValuesLoaded call as the getters, so toString shows decoded
    // values.
    ensureValuesLoaded();
    return "EndActiveEnvironmentGroup ["
           + "aEGName="
           + (this.aEGName != null ? "\"" + this.aEGName + "\"" : "null")
           + ", "
           + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + this.codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
           + "commentTriplets=" + this.commentTriplets + "]";
  }

}
