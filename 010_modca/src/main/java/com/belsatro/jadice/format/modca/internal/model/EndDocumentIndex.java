/*
 * Models the structured field that ends a document index: an 8-character index name followed by
 * triplets. loadValues reads the name and passes the remaining length to loadTriplets. It then
 * copies coded graphic character set, fully qualified name and comment triplets into three lists.
 * The descriptor marks the content Optional, and a parameter shorter than the name returns
 * silently, leaving the name null and the lists empty. Getters call ensureValuesLoaded before
 * returning a field; setters store a copy and call setValueModified.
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

@FormatDescriptor({@Element(type = "Optional"),
                   @Element(type = "CHAR", name = "idxName", length = 8),
                   @Element(type = "Triplets", allowed = {CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
                                                          FullyQualifiedNameTriplet.class,
                                                          CommentTriplet.class})})
public class EndDocumentIndex extends ModcaStruct {
  
  // Name length, used both for the length check and to size the triplet area.
  private static final int IDX_NAME_LENGTH = 8;
  
  private String idxName;
  
  /**
   * @return the name of the document Index
   */
  public String getIdxName() {
    ensureValuesLoaded();
    return idxName;
  }

  public void setIdxName(final String idxName) {
    this.idxName = idxName;
    setValueModified();
  }

  // Empty immutable default, which is what the getter returns if loading stops before the
  // triplets.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(final List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  // Kept as a list, so several fully qualified name triplets can be held, whereas the end document
  // and end page group fields keep only one.
  private List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets = Collections.emptyList();
  
  public List<FullyQualifiedNameTriplet> getFullyQualifiedNameTriplets() {
    ensureValuesLoaded();
    // Unmodifiable view over the current list; contents are replaced only through the setter.
    return Collections.unmodifiableList(fullyQualifiedNameTriplets);
  }

  public void setFullyQualifiedNameTriplets(final List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets) {
    // Copied so the struct owns the list; null is rejected by the ArrayList constructor with
    // NullPointerException.
    this.fullyQualifiedNameTriplets = new ArrayList<>(fullyQualifiedNameTriplets);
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
    return ModcaTypes.EndDocumentIndex;
  }
  
  @Override
  protected void loadValues(SeekableInputStream stream, int paramLength, ValidationListener report) throws IOException {
    final int remaining;
    
    remaining = paramLength;
    
    // No call to report here; for example, paramLength 0 leaves every field at its default.
    if (remaining < IDX_NAME_LENGTH) {
      return;
    }
    
    this.idxName = readString(stream, IDX_NAME_LENGTH);
    
    // paramLength 30 gives 8 to the name and 22 to the triplets.
    loadTriplets(this, stream, remaining - IDX_NAME_LENGTH, report);

    // These three assignments depend on loadTriplets having run first.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) this.getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
    this.fullyQualifiedNameTriplets = (List<FullyQualifiedNameTriplet>) this.getTriplets(ModcaTripletType.FullyQualifiedName);
    this.commentTriplets = (List<CommentTriplet>) this.getTriplets(ModcaTripletType.Comment);
    
    // Runs last, after every field has been assigned.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    return "EndDocumentIndex ["
           + "idxName="
           + (idxName != null ? "\"" + idxName + "\"" : "null")
           + ", "
           + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + this.codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
           + "fullyQualifiedNameTriplets=" + this.fullyQualifiedNameTriplets + ", "
           + "commentTriplets=" + this.commentTriplets + "]";
  }

}
