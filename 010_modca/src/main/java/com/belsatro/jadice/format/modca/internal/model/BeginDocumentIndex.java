/*
 * Models a document index start structured field whose entire content is optional: when present it
 * is an 8-character index name followed by triplets, from which coded graphic character set, fully
 * qualified name and comment entries are all kept as lists. loadValues reads the name, hands the
 * remaining bytes to loadTriplets and then collects each kind by type. Getters call
 * ensureValuesLoaded first, setters copy the list and call setValueModified, and a complete load
 * ends with resetValueModified.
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

// Begin Document Index
@FormatDescriptor({ @Element(type = "Optional"),
    @Element(type = "CHAR", length = 8, name = "idxName"),
    @Element(type = "Triplets", allowed = {
      CodedGraphicCharacterSetGlobalIdentifierTriplet.class,
      FullyQualifiedNameTriplet.class, CommentTriplet.class }) })
public class BeginDocumentIndex extends ModcaStruct {

  // The name of the document index (8 char, byte[8]).
  private String idxName;

  public String getIdxName() {
    ensureValuesLoaded();
    return idxName;
  }

  public void setIdxName(String idxName) {
    this.idxName = idxName;
    setValueModified();
  }

  // Empty until loading or a setter replaces it, so the getter never yields null.
  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

  /**
   * @return an unmodifiable view of the currently stored CodedGraphicCharacterSetGlobalIdentifierTriplets,
   * never <code>null</code>
   */
  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();
    // Read-only wrapper around the stored list; it reflects that list until a setter swaps in a
    // new one.
    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  // Kept as a list here, so every fully qualified name triplet in the field is retained, where
  // BeginDocument keeps only one through getTriplet.
  private List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets = Collections.emptyList();

  /**
   * @return an unmodifiable view of the currently stored FullyQualifiedNameTriplets,
   * never <code>null</code>
   */
  public List<FullyQualifiedNameTriplet> getFullyQualifiedNameTriplets() {
    ensureValuesLoaded();
    return Collections.unmodifiableList(fullyQualifiedNameTriplets);
  }

  public void setFullyQualifiedNameTriplets(List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets) {
    // Stores a copy; a null argument throws NullPointerException and the field keeps its previous
    // list.
    this.fullyQualifiedNameTriplets = new ArrayList<FullyQualifiedNameTriplet>(fullyQualifiedNameTriplets);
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
    return ModcaTypes.BeginDocumentIndex;
  }

  @Override
  protected void loadValues(SeekableInputStream oIn, final int length,
      ValidationListener validationListener) throws IOException {
    int bytesLeft = length;

    try {
      // the whole content is optional
      if(bytesLeft < 8) {
          return;
      }
      // Any length of 8 or more includes a name; the remainder, such as 4 bytes for a length of
      // 12, goes to loadTriplets.
      this.idxName = readString(oIn, 8);
      bytesLeft-=8;
      loadTriplets(this, oIn, bytesLeft, validationListener);
      this.codedGraphicCharacterSetGlobalIdentifierTriplets = getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
      // getTriplets for this type fills the list field, instead of the single-value getTriplet
      // used by BeginDocument.
      this.fullyQualifiedNameTriplets = getTriplets(ModcaTripletType.FullyQualifiedName);
      this.commentTriplets = getTriplets(ModcaTripletType.Comment);

    } finally {
    }
    // Reached only when the name was present, so the silent-return case leaves the modified mark
    // as it was.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();
    // A null name prints as the bare word null, while a present name is quoted.
    return "BeginDocumentIndex [idxName=" + (idxName != null ? '"' + idxName + '"' : "null") + ", "
        + "codedGraphicCharacterSetGlobalIdentifierTriplets=" + codedGraphicCharacterSetGlobalIdentifierTriplets + ", "
        + "fullyQualifiedNameTriplets=" + fullyQualifiedNameTriplets + ", "
        + "commentTriplets=" + commentTriplets + "]";
  }
}
