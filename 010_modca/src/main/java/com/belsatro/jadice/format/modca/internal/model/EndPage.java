/*
 * Holds and parses the EndPage structured field: an 8-character pageName followed by triplets, of
 * which the coded graphic character set, fully qualified name and comment triplets are kept.
 * loadValues reads the bytes into the fields and ends with resetValueModified. Each getter and
 * toString first calls ensureValuesLoaded, and each setter replaces one field and calls
 * setValueModified. The fields are filled only by loadValues or the setters.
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
 * The descriptor names the same layout that loadValues reads by hand: a fixed 8-character name,
 * then triplets of the three listed classes.
 */
@FormatDescriptor({
  @Element(type = "CHAR", name = "pageName", length = 8),
  @Element(type = "Triplets", allowed = { CodedGraphicCharacterSetGlobalIdentifierTriplet.class, FullyQualifiedNameTriplet.class, CommentTriplet.class }) })
public class EndPage extends ModcaStruct {

  private String pageName;
  
  public String getPageName() {
    ensureValuesLoaded();
  
    return pageName;
  }
  
  public void setPageName(String pageName) {
    this.pageName = pageName;
  
    setValueModified();
  }
  // Starts as an empty immutable list, so the getter gives an empty view rather than null until
  // loadValues or the setter replaces it.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();
  private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;
  
  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
  
    // The unmodifiable view means callers must go through the setter to change the list, which is
    // also where setValueModified is called.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }
  
  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Copies the argument, so later changes to the caller's list don't reach this struct; a null
    // list makes the ArrayList constructor throw NullPointerException.
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
  
  
    setValueModified();
  }
  public FullyQualifiedNameTriplet getFullyQualifiedNameTriplet() {
    ensureValuesLoaded();
  
    return fullyQualifiedNameTriplet;
  }
  
  public void setFullyQualifiedNameTriplet(FullyQualifiedNameTriplet fullyQualifiedNameTriplet) {
    this.fullyQualifiedNameTriplet = fullyQualifiedNameTriplet;
  
  
    setValueModified();
  }
  private List<CommentTriplet> commentTriplets = Collections.emptyList();
  
  public List<CommentTriplet> getCommentTriplets() {
    ensureValuesLoaded();
  
    return Collections.unmodifiableList(commentTriplets);
  }
  
  public void setCommentTriplets(List<CommentTriplet> commentTriplets) {
    this.commentTriplets = new ArrayList<CommentTriplet>(commentTriplets);
  
  
    setValueModified();
  }
  
  @Override
  public StructuredFieldType getType() {
    return ModcaTypes.EndPage;
  }
  
  @Override
  protected void loadValues(SeekableInputStream sis, int available, ValidationListener listener) throws IOException {
    // a counts the bytes still unread in this field's data. Example: available 20 leaves 12 after
    // the name, and those 12 go to loadTriplets.
    int a = available;
    try {
      // PageName
      if (a < 8) {
        listener.handleDataUnderflow("PageName", a, 8);
        return;
      }
      
      this.pageName = readString(sis, 8);
      a -= 8;
      loadTriplets(this, sis, a, listener);
      // The triplet fields are read back from the struct only after loadTriplets has run; the
      // casts are unchecked and assume getTriplets returns triplets of the requested type.
      codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) this.getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      fullyQualifiedNameTriplet = (FullyQualifiedNameTriplet) this.getTriplet(ModcaTripletType.FullyQualifiedName);
      commentTriplets = (List<CommentTriplet>) this.getTriplets(ModcaTripletType.Comment);
    } finally {
    }
  
    resetValueModified();
  
  }
  
  @Override
  public String toString() {
    ensureValuesLoaded();
  
    StringBuilder sb = new StringBuilder();
    sb.append("EndPage [");
  
    sb.append("pageName=");
    // A set name is shown in double quotes, an unset one as the bare word null.
    sb.append(pageName != null ? '\"' + pageName + '\"' : "null");
    
    sb.append(", ");
    sb.append("codedGraphicCharacterSetGlobalIdentifierTriplets=");
    sb.append(codedGraphicCharacterSetGlobalIdentifierTriplets);
    
    sb.append(", ");
    sb.append("fullyQualifiedNameTriplet=");
    sb.append(fullyQualifiedNameTriplet);
    
    sb.append(", ");
    sb.append("commentTriplets=");
    sb.append(commentTriplets);
    
    sb.append("]");
    return sb.toString();
  }
  

}
