/*
 * Models a page start structured field with the same layout as the named page group start: an
 * 8-character page name followed by triplets. loadValues reads the name, gives the remaining byte
 * count to loadTriplets and then pulls out coded graphic character set and comment triplets as
 * lists and a single fully qualified name triplet. Getters call ensureValuesLoaded before
 * returning, setters call setValueModified, and resetValueModified runs only after a full load.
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

// Begin Page
@FormatDescriptor({ @Element(type = "CHAR", length = 8, name = "pageName"),
      @Element(type = "Triplets", allowed = { CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
        FullyQualifiedNameTriplet.class, CommentTriplet.class }) })
public class BeginPage extends ModcaStruct {

  // The name of the page being started (8 char, byte[8]).
  private String pageName;

  public String getPageName() {
    ensureValuesLoaded();
    // Null when the field was too short to hold a name, or when no name has been loaded or set.
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
    setValueModified();
  }

  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();
  // Holds at most one triplet, filled through getTriplet during loading, so its getter may return
  // null.
  private FullyQualifiedNameTriplet fullyQualifiedNameTriplet;

  /**
   * @return an unmodifiable view of the currently stored CodedGraphicCharacterSetGlobalIdentifierTriplets,
   * never <code>null</code>
   */
  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    // Not a copy: the view reads through to the stored list but rejects add, remove and set calls.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    // Stores a fresh ArrayList so the stored triplets are independent of the argument; null input
    // throws NullPointerException.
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

  // Shared empty list until replaced, so the getter never returns null.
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
    return ModcaTypes.BeginPage;
  }

  @Override
  protected void loadValues(SeekableInputStream oIn, final int length,
      ValidationListener validationListener) throws IOException {
    int bytesLeft = length;

    try {
      // With, say, 7 bytes the listener receives ("PageName", 7, 8) and every field keeps its
      // starting value.
      if(bytesLeft < 8) {
          validationListener.handleDataUnderflow("PageName", bytesLeft, 8);
          return;
      }
      this.pageName = readString(oIn, 8);
      bytesLeft-=8;
      // bytesLeft now counts only the triplet area; for a length of 18 that is 10 bytes.
      loadTriplets(this, oIn, bytesLeft, validationListener);
      this.codedGraphicCharacterSetGlobalIdentifierTriplets = getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      this.fullyQualifiedNameTriplet = getTriplet(ModcaTripletType.FullyQualifiedName);
      this.commentTriplets = getTriplets(ModcaTripletType.Comment);

    } finally {
    }
    // Not reached on the early return, so a short field leaves the modified mark as it was.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    // Each list prints through its own toString; a null triplet or name prints as null.
    return "BeginPage [pageName=" + (pageName != null ? '"' + pageName + '"' : "null") + ", "
        + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
        + "fullyQualifiedNameTriplet=" + fullyQualifiedNameTriplet + ", "
        + "commentTriplets=" + commentTriplets + "]";
  }
}
