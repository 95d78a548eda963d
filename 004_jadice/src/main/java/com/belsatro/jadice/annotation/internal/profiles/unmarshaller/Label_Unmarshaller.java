/*
 * Reads a label node: the optional 'locale' attribute is stored as a string, and the node's text
 * becomes the label text.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.Label;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link Label}.
 */
public class Label_Unmarshaller extends TypeUnmarshaller<Label> {

  /**
   * Creates an unmarshaller instance for {@link Label}.
   */
  public Label_Unmarshaller() {
    super(new String[] { "locale" });
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, Label obj) throws JAXBException {
    // set 'locale'
    if (node.hasAttribute("locale"))
      obj.setLocale(node.getAttribute("locale"));
  }

  @Override
  protected void handleText(UnmarshalContext context, Label obj,
      MutableMetadataNode node, String text) throws JAXBException {
    // The text passed in by the superclass is stored as it arrives, without trimming. If this is
    // called more than once, the last text wins.
    obj.setText(text);
  }

  @Override
  protected Label createInstance() {
    return new Label();
  }

  @Override
  public Class<Label> getBoundType() {
    return Label.class;
  }

}
