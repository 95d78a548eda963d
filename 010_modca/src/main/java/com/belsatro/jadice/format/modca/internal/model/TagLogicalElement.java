/*
 * Models a structured field that carries only triplets: lists of fully qualified name triplets and
 * character set identifier triplets, plus a single attribute value triplet and a single attribute
 * qualifier triplet. loadValues parses the triplets through the inherited loadTriplets, copies
 * each kind into its own field and then clears the modified flag. Getters call ensureValuesLoaded
 * first and hand out lists as read-only views. Setters copy the given list and set the modified
 * flag.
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
 * This class models a MO:DCA Tag Logical Element structured field (TLE).
 * 
 */
@FormatDescriptor(
@Element(type = "Triplets",
		allowed = {
				FullyQualifiedNameTriplet.class, AttributeValueTriplet.class,
				CodedGraphicCharacterSetGlobalIdentifierTriplet.class, AttributeQualifierTriplet.class
		}
))
public class TagLogicalElement extends ModcaStruct {
	public TagLogicalElement() {
	}

	// Starts as an empty list, so the getter returns an empty view rather than null when nothing
	// has been loaded or set.
	private List<FullyQualifiedNameTriplet> fullyQualifiedNameTriplets = Collections.emptyList();

	public List<FullyQualifiedNameTriplet> getFullyQualifiedNameTriplets() {
		ensureValuesLoaded();

		// Callers cannot add or remove through the returned view; changes must go through the
		// setter so the modified flag is set.
		return Collections.unmodifiableList(fullyQualifiedNameTriplets);
	}

	public void setFullyQualifiedNameTriplets(List<FullyQualifiedNameTriplet> list) {
		// Copies the argument, so later changes to the caller's list do not reach this element; a
		// null list makes the ArrayList constructor throw NullPointerException.
		this.fullyQualifiedNameTriplets = new ArrayList<FullyQualifiedNameTriplet>(list);
		
		setValueModified();
	}

	// A single triplet, unlike the lists; it stays null when none has been loaded or set.
	private AttributeValueTriplet attributeValueTriplet;

	public AttributeValueTriplet getAttributeValueTriplet() {
		ensureValuesLoaded();

		return attributeValueTriplet;
	}

	public void setAttributeValueTriplet(AttributeValueTriplet attributeValueTriplet) {
		this.attributeValueTriplet = attributeValueTriplet;
		
		setValueModified();
	}

	private List<CodedGraphicCharacterSetGlobalIdentifierTriplet> codedGraphicCharacterSetGlobalIdentifierTriplets = Collections.emptyList();

	public List<CodedGraphicCharacterSetGlobalIdentifierTriplet> getCodedGraphicCharacterSetGlobalIdentifierTriplets() {
		ensureValuesLoaded();

		return Collections.unmodifiableList(codedGraphicCharacterSetGlobalIdentifierTriplets);
	}

	public void setCodedGraphicCharacterSetGlobalIdentifierTriplets(List<CodedGraphicCharacterSetGlobalIdentifierTriplet> list) {
		// Same copy-and-mark rule as the fully qualified name setter.
		this.codedGraphicCharacterSetGlobalIdentifierTriplets = new ArrayList<CodedGraphicCharacterSetGlobalIdentifierTriplet>(list);
		
		setValueModified();
	}

	private AttributeQualifierTriplet attributeQualifierTriplet;

	public AttributeQualifierTriplet getAttributeQualifierTriplet() {
		ensureValuesLoaded();

		return attributeQualifierTriplet;
	}

	public void setAttributeQualifierTriplet(AttributeQualifierTriplet attributeQualifierTriplet) {
		this.attributeQualifierTriplet = attributeQualifierTriplet;
		
		setValueModified();
	}

	public StructuredFieldType getType() {
		return ModcaTypes.TagLogicalElement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct#
	 * loadValues(com.belsatro.jadice.document.io.SeekableInputStream, int,
	 * com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener)
	 */
	@Override
	protected void loadValues(SeekableInputStream stream, int endOffset, ValidationListener validation) throws IOException {
		// Runs before the lookups below, which select the parsed triplets by their
		// ModcaTripletType.
		loadTriplets(this, stream, endOffset, validation);
		// The unchecked casts rely on each type yielding the model class registered for it in
		// ModcaTripletType, e.g. FullyQualifiedNameTriplet for FullyQualifiedName.
		this.fullyQualifiedNameTriplets = (List<FullyQualifiedNameTriplet>) getTriplets(ModcaTripletType.FullyQualifiedName);
		this.attributeValueTriplet = (AttributeValueTriplet) getTriplet(ModcaTripletType.AttributeValue);
		this.codedGraphicCharacterSetGlobalIdentifierTriplets = (List<CodedGraphicCharacterSetGlobalIdentifierTriplet>) getTriplets(ModcaTripletType.CodedGraphicCharacterSetGlobalIdentifier);
		this.attributeQualifierTriplet = (AttributeQualifierTriplet) getTriplet(ModcaTripletType.AttributeQualifier);
		
		// Values just read from the stream count as unmodified; only later setter calls mark the
		// element as changed.
		resetValueModified();
	}

	@Override
	public String toString() {
		ensureValuesLoaded();

		return new StringBuilder().append("TagLogicalElement [fullyQualifiedNameTriplets=").append(fullyQualifiedNameTriplets).append(", ").append("attributeValueTriplet=").append(attributeValueTriplet).append(", ")
				.append("codedGraphicCharacterSetGlobalIdentifierTriplets=").append(codedGraphicCharacterSetGlobalIdentifierTriplets).append(", ").append("attributeQualifierTriplet=")
				.append(attributeQualifierTriplet).append("]").toString();
	}

}
