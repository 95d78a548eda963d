/*
 * Models the structured field that ends a bar code object: an 8-character object name followed by
 * triplets. From those triplets, the coded graphic character set and comment triplets are kept in
 * lists. loadValues reads the name, passes the remaining parameter length to loadTriplets, and
 * then pulls the triplets out by type. Data shorter than the name is reported to the
 * ValidationListener before returning. Getters call ensureValuesLoaded first; setters replace the
 * field and call setValueModified.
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

@FormatDescriptor({@Element(type = "CHAR", name = "bCdoName", length = 8),
                   @Element(type = "Triplets", allowed = {CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
                                                          CommentTriplet.class})})
public class EndBarCodeObject extends ModcaStruct {
  
  // Name length; it is checked before reading and subtracted from paramLength to get the triplet
  // length.
  private static final int BCDO_NAME_LENGTH = 8;
  
  private String bCdoName;
  
  /**
   * @return the name of the bar code object
   */
  public String getBCdoName() {
    ensureValuesLoaded();
    return this.bCdoName;
  }
  
  public void setBCdoName(final String bCdoName) {
    this.bCdoName = bCdoName;
    setValueModified();
  }

  // Empty immutable list by default, so after an early return the getter still yields an empty
  // list rather than null.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(final List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // The struct keeps its own copy of the list; passing null fails in the ArrayList constructor.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }
  
  private List<CommentTriplet> commentTriplets = Collections.emptyList();
  
  public List<CommentTriplet> getCommentTriplets() {
    ensureValuesLoaded();
    // Read-only view of the field; callers change the contents only through the setter.
    return Collections.unmodifiableList(commentTriplets);
  }

  public void setCommentTriplets(final List<CommentTriplet> commentTriplets) {
    this.commentTriplets = new ArrayList<>(commentTriplets);
    setValueModified();
  }
  
  @Override
  public StructuredFieldType getType() {
    return ModcaTypes.EndBarCodeObject;
  }
  
  @Override
  protected void loadValues(SeekableInputStream stream, int paramLength, ValidationListener report) throws IOException {
    final int remaining;
    
    remaining = paramLength;
    
    // Example: paramLength 6 reports field BCdoName with 6 found and 8 needed, and leaves bCdoName
    // null and both lists empty.
    if (remaining < BCDO_NAME_LENGTH) {
      report.handleDataUnderflow("BCdoName", remaining, BCDO_NAME_LENGTH);
      return;
    }
    
    this.bCdoName = readString(stream, BCDO_NAME_LENGTH);
    
    // For paramLength 8, the name fills the whole parameter and loadTriplets is called with 0.
    loadTriplets(this, stream, remaining - BCDO_NAME_LENGTH, report);

    // These assignments must come after loadTriplets, since they read the triplets that call
    // collected.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) this.getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
    this.commentTriplets = (List<CommentTriplet>) this.getTriplets(ModcaTripletType.Comment);
    
    // Runs last, once every field has been assigned from the stream.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    return "EndBarCodeObject ["
           + "bCdoName="
           + (this.bCdoName != null ? "\"" + this.bCdoName + "\"" : "null")
           + ", "
           + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + this.codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
           + "commentTriplets=" + this.commentTriplets + "]";
  }

}
