/*
 * Reads the attributes and child elements shared by annotation factory types from a metadata node
 * into a factory object; the template and type unmarshallers build on it. Each recognised child is
 * handed to the unmarshaller the context returns for the target class, and the result is added to
 * or set on the object. Children with other names go to the superclass handling.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.AnnotationFactory;
import com.belsatro.jadice.annotation.profiles.AnnotationInitializerFactory;
import com.belsatro.jadice.annotation.profiles.Labels;
import com.belsatro.jadice.annotation.profiles.ToolkitBasedFactory;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Abstract super class for specific unmarshaller for subtypes of
 * {@link AnnotationFactory}.
 */
public abstract class AnnotationFactory_Unmarshaller<T extends AnnotationFactory>
    extends TypeUnmarshaller<T> {

  /**
   * Creates an unmarshaller for the given list of attribute definitions.
   * 
   * @param attributeNames
   *          array containing the names of the attributes.
   */
  public AnnotationFactory_Unmarshaller(String[] attributeNames) {
    super(attributeNames);
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, T obj) throws JAXBException {
    // set 'name'
    if (node.hasAttribute("name")) {
      obj.setName(node.getAttribute("name"));
      // Registering the name in the context's ID map lets other nodes refer to this factory by
      // that name; this happens only when 'name' is present.
      context.addIDMapEntry(node, obj, node.getAttribute("name"));
    }
  }

  @Override
  protected void handleElement(UnmarshalContext context, T obj,
      MutableMetadataNode node) throws JAXBException {
    if (node.getName().equals("initializer")) {
      // Each 'initializer' child appends one more entry, so repeated children accumulate in
      // document order.
      obj.getInitializerFactories().add(
          context.getUnmarshaller(AnnotationInitializerFactory.class)
              .unmarshal(context, node));
    } else if (node.getName().equals("customizer")) {
      obj.getCustomizerFactories().add(
          context.getUnmarshaller(ToolkitBasedFactory.class).unmarshal(context,
              node));
    } else if (node.getName().equals("labels")) {
      // Labels is a single value, so a second 'labels' child replaces the first.
      obj.setLabels(context.getUnmarshaller(Labels.class).unmarshal(context,
          node));
    } else {
      super.handleElement(context, obj, node);
    }
  }

  @Override
  public Class<?>[] getBoundSuperTypes() {
    return new Class<?>[] { AnnotationFactory.class };
  }
}
