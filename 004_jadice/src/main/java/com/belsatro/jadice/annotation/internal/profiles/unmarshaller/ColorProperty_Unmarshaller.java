/*
 * Reads a 'color' property node into a ColorProperty. 'allow-transparency' is parsed as a boolean
 * and 'default-alpha' as a float through the context, and the shared property attributes are then
 * read by PropertyProfile_Unmarshaller.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.ColorProperty;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link ColorProperty}.
 */
public class ColorProperty_Unmarshaller extends
    PropertyProfile_Unmarshaller<ColorProperty> {

  /**
   * Creates an unmarshaller instance for {@link ColorProperty}.
   */
  public ColorProperty_Unmarshaller() {
    super(new String[] { "name", "propertyType", "virtual",
        "allow-transparency", "default-alpha" });
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, ColorProperty obj) throws JAXBException {
    // set 'allow-transparency'
    if (node.hasAttribute("allow-transparency"))
      obj.setAllowTransparency(context.unmarshalBoolean(node
          .getAttribute("allow-transparency")));

    // set 'default-alpha'
    if (node.hasAttribute("default-alpha"))
      obj.setDefaultAlphaValue(context.unmarshalFloat(node
          .getAttribute("default-alpha")));

    // The remaining listed attributes ('name', 'propertyType', 'virtual') are left to the
    // superclass, which is called after the color-specific ones.
    super.unmarshalAttributes(context, node, obj);
  }

  @Override
  protected ColorProperty createInstance() {
    return new ColorProperty();
  }

  @Override
  public Class<ColorProperty> getBoundType() {
    return ColorProperty.class;
  }

  @Override
  public String getRootElementName() {
    return "color";
  }

}
