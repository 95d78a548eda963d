/*
 * Reads an annotation type node into an AnnotationType. Its children fall into two groups:
 * 'customizer', 'wrangler' and 'renderer' each become a ToolkitBasedFactory appended to the
 * matching list. 'unrestricted', 'range', 'fixed', 'color' and 'discrete' each use the
 * unmarshaller for their property class and append the result to the local property profiles.
 * Besides the shared factory attributes, 'class' is resolved through the context, while 'extends'
 * and 'archetype' are kept as names.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.annotation.profiles.ColorProperty;
import com.belsatro.jadice.annotation.profiles.DiscreteProperty;
import com.belsatro.jadice.annotation.profiles.FixedProperty;
import com.belsatro.jadice.annotation.profiles.RangeProperty;
import com.belsatro.jadice.annotation.profiles.ToolkitBasedFactory;
import com.belsatro.jadice.annotation.profiles.UnrestrictedProperty;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link AnnotationType}.
 */
public class AnnotationType_Unmarshaller extends
    AnnotationFactory_Unmarshaller<AnnotationType> {

  /**
   * Creates an unmarshaller instance for {@link AnnotationType}.
   */
  public AnnotationType_Unmarshaller() {
    super(new String[] { "name", "class", "extends", "archetype" });
  }

  /**
   * All five property kinds share one list in document order, so a type with a 'range' child
   * followed by a 'color' child holds those two profiles in that order.
   */
  @Override
  protected void handleElement(UnmarshalContext context, AnnotationType obj,
      MutableMetadataNode node) throws JAXBException {
    // 'customizer' is matched here before the factory superclass sees it. Both paths add to
    // getCustomizerFactories using the ToolkitBasedFactory unmarshaller.
    if (node.getName().equals("customizer"))
      obj.getCustomizerFactories().add(
          context.getUnmarshaller(ToolkitBasedFactory.class).unmarshal(context,
              node));
    else if (node.getName().equals("wrangler"))
      obj.getWranglerFactories().add(
          context.getUnmarshaller(ToolkitBasedFactory.class).unmarshal(context,
              node));
    else if (node.getName().equals("renderer"))
      obj.getRendererFactories().add(
          context.getUnmarshaller(ToolkitBasedFactory.class).unmarshal(context,
              node));

    else if (node.getName().equals("unrestricted"))
      obj.getLocalPropertyProfiles().add(
          context.getUnmarshaller(UnrestrictedProperty.class).unmarshal(
              context, node));
    else if (node.getName().equals("range"))
      obj.getLocalPropertyProfiles().add(
          context.getUnmarshaller(RangeProperty.class).unmarshal(context, node));
    else if (node.getName().equals("fixed"))
      obj.getLocalPropertyProfiles().add(
          context.getUnmarshaller(FixedProperty.class).unmarshal(context, node));
    else if (node.getName().equals("color"))
      obj.getLocalPropertyProfiles().add(
          context.getUnmarshaller(ColorProperty.class).unmarshal(context, node));
    else if (node.getName().equals("discrete"))
      obj.getLocalPropertyProfiles().add(
          context.getUnmarshaller(DiscreteProperty.class).unmarshal(context,
              node));
    else
      super.handleElement(context, obj, node);
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, AnnotationType obj) throws JAXBException {
    // super runs first to handle 'name'. The 'class' string is then turned into a Class by the
    // context, unlike 'extends' and 'archetype', which stay strings.
    super.unmarshalAttributes(context, node, obj);

    // set 'class'
    if (node.hasAttribute("class"))
      obj.setAnnotationClass((Class) context.unmarshalClassReference(node
          .getAttribute("class")));

    // set 'extends'
    if (node.hasAttribute("extends"))
      obj.setSuperTypeName(node.getAttribute("extends"));

    // set 'archetype'
    if (node.hasAttribute("archetype"))
      obj.setArchetypeName(node.getAttribute("archetype"));
  }

  @Override
  protected AnnotationType createInstance() {
    return new AnnotationType();
  }

  @Override
  public Class<AnnotationType> getBoundType() {
    return AnnotationType.class;
  }
}
