/*
 * Reads a 'labels' container node into a Labels object that holds one Label per 'label' child, in
 * document order, each built by the context's registered Label unmarshaller. The container has no
 * attributes of its own.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.Label;
import com.belsatro.jadice.annotation.profiles.Labels;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link Labels}.
 */
public class Labels_Unmarshaller extends TypeUnmarshaller<Labels> {

  /**
   * Creates an unmarshaller instance for {@link Labels}.
   */
  public Labels_Unmarshaller() {
    super(new String[] {});
  }

  /**
   * The empty attribute list given to the constructor matches this no-op.
   */
  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, Labels obj) throws JAXBException {
    // do nothing
  }

  @Override
  protected void handleElement(UnmarshalContext context, Labels obj,
      MutableMetadataNode node) throws JAXBException {
    // Other child names go to the superclass handling instead of being added as labels.
    if (node.getName().equals("label"))
      obj.getLabels().add(
          context.getUnmarshaller(Label.class).unmarshal(context, node));
    else
      super.handleElement(context, obj, node);
  }

  @Override
  protected Labels createInstance() {
    return new Labels();
  }

  @Override
  public Class<Labels> getBoundType() {
    return Labels.class;
  }
}
