/*
 * Models the structured field that ends a named page group: an 8-character group name followed by
 * triplets. When the parameter is shorter than the name, loadValues reports a data underflow and
 * stops. Otherwise it reads the name, passes the remaining length to loadTriplets, and pulls out
 * coded graphic character set and comment triplet lists plus one fully qualified name triplet.
 * Getters call ensureValuesLoaded first; setters store the value, copying lists, and call
 * setValueModified. toString also calls ensureValuesLoaded, so printing shows the same decoded
 * values as the getters.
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
 * It is used to delimit the end of a named page group.
 * </p>
 */
@FormatDescriptor({
                   @Element(type = "CHAR", name = "pGrpName", length = 8),
                   @Element(type = "Triplets", allowed = {
                                                          CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
                                                          FullyQualifiedNameTriplet.class,
                                                          CommentTriplet.class
                   })
})
public class EndNamedPageGroup extends ModcaStruct {
  
  // Length of the name; it is checked before reading and subtracted from paramLength for the
  // triplets.
  private static final int PGRP_NAME_LENGTH = 8;
  
  private String pGrpName;
  
  /**
   * @return The name of the named page group
   */
  public String getPGrpName() {
    ensureValuesLoaded();
    return this.pGrpName;
  }
  
  public void setPGrpName(final String pGrpName) {
    this.pGrpName = pGrpName;
    setValueModified();
  }

  // Empty immutable default, so the getter returns an empty list after an early return.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(final List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Copies the argument; a null list throws NullPointerException from the ArrayList constructor.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  // One triplet only; it stays null until loadValues reaches the triplet step or the setter stores
  // one.
  private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;

  public FullyQualifiedNameTriplet getFullyQualifiedNameTriplet() {
    ensureValuesLoaded();
    return this.fullyQualifiedNameTriplet;
  }

  public void setFullyQualifiedNameTriplet(final FullyQualifiedNameTriplet fullyQualifiedNameTriplet) {
    this.fullyQualifiedNameTriplet = fullyQualifiedNameTriplet;
    setValueModified();
  }
  
  private List<CommentTriplet> commentTriplets = Collections.emptyList();
  
  public List<CommentTriplet> getCommentTriplets() {
    ensureValuesLoaded();
    // Read-only view of the current list; replacing it goes through the setter.
    return Collections.unmodifiableList(commentTriplets);
  }

  public void setCommentTriplets(final List<CommentTriplet> commentTriplets) {
    this.commentTriplets = new ArrayList<>(commentTriplets);
    setValueModified();
  }

  @Override
  public StructuredFieldType getType() {
    return ModcaTypes.EndNamedPageGroup;
  }
  
  @Override
  protected void loadValues(final SeekableInputStream stream, final int paramLength, final ValidationListener report) throws IOException {
    final int remaining;
    
    remaining = paramLength;
    
    // Example: paramLength 4 reports PGrpName with 4 found and 8 needed, and no name or triplets
    // are read.
    if (remaining < PGRP_NAME_LENGTH) {
      report.handleDataUnderflow("PGrpName", remaining, PGRP_NAME_LENGTH);
      return;
    }
    
    // read page group name
    this.pGrpName = readString(stream, PGRP_NAME_LENGTH);
    
    // paramLength 25 passes 17 to loadTriplets.
    this.loadTriplets(this, stream, remaining - PGRP_NAME_LENGTH, report);
    
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) this.getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
    // Single triplet taken through getTriplet, while the other two types are collected as lists.
    this.fullyQualifiedNameTriplet = (FullyQualifiedNameTriplet) this.getTriplet(ModcaTripletType.FullyQualifiedName);
    this.commentTriplets = (List<CommentTriplet>) this.getTriplets(ModcaTripletType.Comment);
    
    // Runs after all fields are set from the stream.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    return "EndNamedPageGroup ["
           + "pGrpName="
           + (this.pGrpName != null ? "\"" + this.pGrpName + "\"" : "null")
           + ", "
           + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + this.codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
           + "fullyQualifiedNameTriplet=" + this.fullyQualifiedNameTriplet + ", "
           + "commentTriplets=" + this.commentTriplets + "]";
  }

}
