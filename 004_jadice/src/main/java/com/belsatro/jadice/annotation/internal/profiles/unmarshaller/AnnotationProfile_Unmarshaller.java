/*
 * Reads an 'annotation-profile' root element into an AnnotationProfile. The children
 * 'annotation-type', 'annotation-template' and 'type-set' are each unmarshalled by the context's
 * registered unmarshaller for their class and appended to the profile's lists, while 'properties'
 * sets a single descriptor. The 'name' and 'extends' attributes are copied as strings. 'extends'
 * is stored as the parent profile spec and is not resolved here.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.annotation.profiles.AnnotationTemplate;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.annotation.profiles.PropertiesDescriptor;
import com.belsatro.jadice.annotation.profiles.TypeSet;
import com.belsatro.jadice.document.metadata.MetadataException;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for instances of {@link AnnotationProfile}.
 */
public class AnnotationProfile_Unmarshaller extends
    TypeUnmarshaller<AnnotationProfile> {

  /**
   * Creates an unmarshaller instance for {@link AnnotationProfile}.
   */
  public AnnotationProfile_Unmarshaller() {
    super(new String[] { "name", "extends" });
  }

  @Override
  public String getRootElementName() {
    return "annotation-profile";
  }

  @Override
  protected AnnotationProfile createInstance() {
    return new AnnotationProfile();
  }

  @Override
  protected void handleElement(UnmarshalContext context,
      AnnotationProfile obj, MutableMetadataNode node) throws JAXBException {
    // Types, templates and type sets accumulate in document order; a repeated 'properties' child
    // replaces the earlier descriptor.
    if (node.getName().equals("annotation-type"))
      obj.getTypes().add(
          context.getUnmarshaller(AnnotationType.class).unmarshal(context,
              node));
    else if (node.getName().equals("annotation-template"))
      obj.getTemplates().add(
          context.getUnmarshaller(AnnotationTemplate.class).unmarshal(context,
              node));
    else if (node.getName().equals("type-set"))
      obj.getTypeSets().add(
          context.getUnmarshaller(TypeSet.class).unmarshal(context, node));
    else if (node.getName().equals("properties"))
      obj.setPropDesc(context.getUnmarshaller(PropertiesDescriptor.class)
          .unmarshal(context, node));
    else
      super.handleElement(context, obj, node);
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, AnnotationProfile obj) throws MetadataException,
      JAXBException {
    // Each helper copies its attribute only when present, so a profile without 'extends' keeps
    // whatever parent spec the new instance holds.
    unmarshal_attribute_name(context, node, obj);
    unmarshal_attribute_extends(context, node, obj);
  }

  private void unmarshal_attribute_name(UnmarshalContext context,
      MutableMetadataNode node, AnnotationProfile obj) {
    if (node.hasAttribute("name")) {
      obj.setName(node.getAttribute("name"));
    }
  }

  private void unmarshal_attribute_extends(UnmarshalContext context,
      MutableMetadataNode node, AnnotationProfile obj) throws MetadataException,
      JAXBException {
    if (node.hasAttribute("extends")) {
      // The spec is kept as plain text; no parent profile is looked up at this point.
      obj.setParentProfileSpec(node.getAttribute("extends"));
    }
  }

  @Override
  public Class<AnnotationProfile> getBoundType() {
    return AnnotationProfile.class;
  }
}
