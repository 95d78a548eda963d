/*
 * Holds the triplets of an index structured field, sorted by kind into two lists: fully qualified
 * names and coded graphic character set global identifiers. loadValues parses every triplet in the
 * field body and then takes out each list by triplet type. The getters call ensureValuesLoaded
 * before reading, and they hand out read-only views. The setters store a copy of the given list
 * and mark the value as modified; a finished load clears that mark.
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

@FormatDescriptor(
  @Element(
    type = "Triplets",
    allowed = {FullyQualifiedNameTriplet.class, CodedGraphicCharacterSetGlobalIdentifierTriplet.class}))
public class IndexElement extends ModcaStruct {

  public StructuredFieldType getType() {
    return ModcaTypes.IndexElement;
  }

  // Starts as the immutable empty list and stays that way until loadValues or the setter replaces
  // it.
  private List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets = Collections.emptyList();

  public List<FullyQualifiedNameTriplet> getFullyQualifiedNameTriplets() {
    ensureValuesLoaded();

    // The view blocks adds and removes. A later setter call swaps in a new list, so a view handed
    // out earlier keeps showing the old contents.
    return Collections.unmodifiableList(fullyQualifiedNameTriplets);
  }

  public void setFullyQualifiedNameTriplets(List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets) {
    // Copying means later edits to the caller's list do not reach this element. A null argument
    // makes the ArrayList constructor throw NullPointerException.
    this.fullyQualifiedNameTriplets = new ArrayList<FullyQualifiedNameTriplet>(fullyQualifiedNameTriplets);
    setValueModified();
  }

  private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets =
      Collections.emptyList();

  public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
    ensureValuesLoaded();

    return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
  }

  public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(
      List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets) {
    this.codedGraphicCharacterSetGlobalIdentifierTriplets =
      new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(codedGraphicCharacterSetGlobalIdentifierTriplets);
    setValueModified();
  }

  // The casts assume that getTriplets returns only objects of the class that matches the requested
  // triplet type.
  @SuppressWarnings("unchecked")
  @Override
  protected void loadValues(SeekableInputStream in, int len, ValidationListener validationListener)
      throws IOException {
    // The triplets must be parsed into this struct before the getTriplets lookups below can find
    // anything.
    loadTriplets(this, in, len, validationListener);
    fullyQualifiedNameTriplets =
      (List<FullyQualifiedNameTriplet>) getTriplets(ModcaTripletType.FullyQualifiedName);
    codedGraphicCharacterSetGlobalIdentifierTriplets =
      (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);

    // The fields were just filled from the stream, so the modified mark is cleared and the loaded
    // values do not count as an edit.
    resetValueModified();
  }

  @Override
  public String toString() {
    ensureValuesLoaded();

    // The body is loaded first so the output shows parsed values rather than the initial empty
    // lists.
    return "IndexElement [fullyQualifiedNameTriplets=" + fullyQualifiedNameTriplets + ", "
        + "codedGraphicCharacterSetGlobalIdentifierTriplets="
        + codedGraphicCharacterSetGlobalIdentifierTriplets + "]";
  }

}
