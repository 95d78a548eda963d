/*
 * Builds an AnnotationInitializerFactory from its metadata node. The 'class' and 'toolkit'
 * attributes become the class name and the toolkit type, and each 'property' child is unmarshalled
 * as a Parameter and appended to the parameter list. The names passed to the superclass
 * constructor list the two attributes this reader handles.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.AnnotationInitializerFactory;
import com.belsatro.jadice.annotation.profiles.Parameter;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link AnnotationInitializerFactory}.
 */
public class AnnotationInitializerFactory_Unmarshaller extends
    TypeUnmarshaller<AnnotationInitializerFactory> {

  /**
   * Creates an unmarshaller instance for {@link AnnotationInitializerFactory}.
   */
  public AnnotationInitializerFactory_Unmarshaller() {
    super(new String[] { "class", "toolkit" });
  }

  @Override
  protected void handleElement(UnmarshalContext context,
      AnnotationInitializerFactory obj, MutableMetadataNode node)
      throws JAXBException {
    // Parameters keep document order; other children fall through to the superclass.
    if (node.getName().equals("property"))
      obj.getParameters().add(
          context.getUnmarshaller(Parameter.class).unmarshal(context,
              node));
    else
      super.handleElement(context, obj, node);
  }

  /**
   * Both attributes are optional. A missing one leaves the value the instance from createInstance
   * already has, and present values are stored as raw strings without checking.
   */
  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, AnnotationInitializerFactory obj)
      throws JAXBException {
    // set 'class'
    if (node.hasAttribute("class"))
      obj.setClassName(node.getAttribute("class"));

    // set 'toolkit'
    if (node.hasAttribute("toolkit"))
      obj.setToolkitType(node.getAttribute("toolkit"));
  }

  @Override
  protected AnnotationInitializerFactory createInstance() {
    return new AnnotationInitializerFactory();
  }

  @Override
  public Class<AnnotationInitializerFactory> getBoundType() {
    return AnnotationInitializerFactory.class;
  }
}
