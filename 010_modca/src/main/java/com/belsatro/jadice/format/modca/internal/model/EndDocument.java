/*
 * Models the structured field that ends a document: an 8-character document name, 2 reserved
 * bytes, then triplets. loadValues checks each fixed part against the length still left. At the
 * first part that does not fit, it reports a data underflow and stops; otherwise it skips the
 * reserved bytes and hands the rest to loadTriplets. Coded graphic character set and comment
 * triplets are kept as lists, while a single fully qualified name triplet is kept. Getters call
 * ensureValuesLoaded first; setters store the value and call setValueModified.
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

@FormatDescriptor({@Element(type = "CHAR", name = "docName", length = 8),
                   @Element(type = "Reserved", length = 2),
                   @Element(type = "Triplets", allowed = {CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
                                                          FullyQualifiedNameTriplet.class,
                                                          CommentTriplet.class})})
public class EndDocument extends ModcaStruct {
  
  // Together with RESERVED, this makes up 10 units of fixed data before the triplets.
  private static final int DOC_NAME_LENGTH = 8;
  // Count of reserved bytes that are skipped without being stored.
  private static final int RESERVED = 2;
  
  private String docName;
  
  public String getDocName() {
    ensureValuesLoaded();
    return docName;
  }

  public void setDocName(final String docName) {
    this.docName = docName;
    setValueModified();
  }
  
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();
  // Single triplet rather than a list; it stays null when loadValues returns before the triplets
  // are read.
  private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;

  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(final List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Copies the argument so the struct owns its list; null makes the ArrayList constructor throw
    // NullPointerException.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  public FullyQualifiedNameTriplet getFullyQualifiedNameTriplet() {
    ensureValuesLoaded();
    // May be null; unlike the list getters, this field has no empty default.
    return fullyQualifiedNameTriplet;
  }

  public void setFullyQualifiedNameTriplet(final FullyQualifiedNameTriplet fullyQualifiedNameTriplet) {
    this.fullyQualifiedNameTriplet = fullyQualifiedNameTriplet;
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
    return ModcaTypes.EndDocument;
  }
  
  @Override
  protected void loadValues(SeekableInputStream stream, int paramLength, ValidationListener report) throws IOException {
    final int remaining;
    
    remaining = paramLength;
    
    // Example: paramLength 5 reports DocName with 5 of 8 and leaves every field at its default.
    if (remaining < DOC_NAME_LENGTH) {
      report.handleDataUnderflow("DocName", remaining, DOC_NAME_LENGTH);
      return;
    }
    
    docName = readString(stream, DOC_NAME_LENGTH);
    
    // Length left after the name; for example, paramLength 9 gives 1 here.
    int remaining2 = remaining - DOC_NAME_LENGTH;
    // With the 1 from that example, this check fails. The name is kept, the reserved bytes are
    // reported as short, and no triplets are read.
    if (remaining2 < RESERVED) {
      report.handleDataUnderflow("reserved bytes", remaining2, RESERVED);
      return;
    }
    
    stream.skip(RESERVED);//skip the "reserved" bytes
    remaining2 -= RESERVED;
    
    // paramLength 20 leaves 20 - 8 - 2 = 10 units for the triplets.
    loadTriplets(this, stream, remaining2, report);

    this.codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) this.getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
    // Only one fully qualified name triplet is taken here, through getTriplet, while the other
    // types are collected with getTriplets.
    this.fullyQualifiedNameTriplet = (FullyQualifiedNameTriplet) this.getTriplet(ModcaTripletType.FullyQualifiedName);
    this.commentTriplets = (List<CommentTriplet>) this.getTriplets(ModcaTripletType.Comment);
    
    // Runs after all fields are assigned, so the decoded state is not left marked as modified.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    return "EndDocument ["
           + "docName="
           + (docName != null ? "\"" + docName + "\"" : "null")
           + ", "
           + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + this.codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
           + "fullyQualifiedNameTriplet=" + this.fullyQualifiedNameTriplet + ", "
           + "commentTriplets=" + this.commentTriplets + "]";
  }

}
