/*
 * Reads a 'discrete' property node into a DiscreteProperty. The trimmed text of each 'allowed'
 * child is collected into the allowed-values array, and attributes are left to
 * PropertyProfile_Unmarshaller.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.DiscreteProperty;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link DiscreteProperty}.
 */
public class DiscreteProperty_Unmarshaller extends
    PropertyProfile_Unmarshaller<DiscreteProperty> {

  /**
   * Creates an unmarshaller instance for {@link DiscreteProperty}.
   */
  public DiscreteProperty_Unmarshaller() {
    super(new String[] { "name", "propertyType", "virtual" });
  }

  @Override
  protected void handleElement(UnmarshalContext context,
      DiscreteProperty obj, MutableMetadataNode node) throws JAXBException {
    if (node.getName().equals("allowed")) {
      // The array grows by one slot per child. With two values stored, a three-slot array is made,
      // the two values are copied over, and the new text goes to index 2.
      String[] allowed = obj.getAllowedValuesXML();
      String[] newAllowed;
      // A null array means this is the first allowed value.
      if (null == allowed) {
        // Trimming keeps surrounding whitespace and line breaks in the XML out of the value;
        // duplicate values are kept.
        newAllowed = new String[] { node.getTextOrCDATA().trim() };
      } else {
        newAllowed = new String[allowed.length + 1];
        System.arraycopy(allowed, 0, newAllowed, 0, allowed.length);
        newAllowed[allowed.length] = node.getTextOrCDATA().trim();
      }
      obj.setAllowedValuesXML(newAllowed);
    } else
      super.handleElement(context, obj, node);
  }

  @Override
  protected DiscreteProperty createInstance() {
    return new DiscreteProperty<>();
  }

  @Override
  public Class<DiscreteProperty> getBoundType() {
    return DiscreteProperty.class;
  }

  @Override
  public String getRootElementName() {
    return "discrete";
  }

}
