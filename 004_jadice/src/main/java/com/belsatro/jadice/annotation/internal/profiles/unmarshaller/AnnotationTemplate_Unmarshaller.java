/*
 * Reads an annotation template node. The shared factory attributes and children are handled by
 * AnnotationFactory_Unmarshaller. On top of that, 'extends' names the super type, and each
 * 'default' child becomes a PropertyDefault appended to the template.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.AnnotationTemplate;
import com.belsatro.jadice.annotation.profiles.PropertyDefault;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link AnnotationTemplate}.
 */
public class AnnotationTemplate_Unmarshaller extends
    AnnotationFactory_Unmarshaller<AnnotationTemplate> {

  /**
   * Creates an unmarshaller instance for {@link AnnotationTemplate}.
   */
  public AnnotationTemplate_Unmarshaller() {
    super(new String[] { "name", "class", "extends" });
  }

  @Override
  protected void handleElement(UnmarshalContext context,
      AnnotationTemplate obj, MutableMetadataNode node) throws JAXBException {
    // 'default' is checked first; anything else goes up to the factory unmarshaller, which handles
    // initializer, customizer and labels.
    if (node.getName().equals("default"))
      obj.getPropertyDefaults().add(
          context.getUnmarshaller(PropertyDefault.class).unmarshal(context,
              node));
    else
      super.handleElement(context, obj, node);
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, AnnotationTemplate obj) throws JAXBException {
    // Calling super first sets 'name' and registers it in the ID map. 'extends' is then stored as
    // a type name string without being resolved.
    super.unmarshalAttributes(context, node, obj);

    // set 'extends'
    if (node.hasAttribute("extends"))
      obj.setSuperTypeName(node.getAttribute("extends"));
  }

  @Override
  protected AnnotationTemplate createInstance() {
    return new AnnotationTemplate();
  }

  @Override
  public Class<AnnotationTemplate> getBoundType() {
    return AnnotationTemplate.class;
  }
}
