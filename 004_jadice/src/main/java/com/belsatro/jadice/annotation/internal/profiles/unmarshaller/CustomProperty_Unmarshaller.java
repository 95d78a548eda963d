package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.PropertiesDescriptor;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Unmarshaller for {@link PropertiesDescriptor} instances, delegating to JAXB.
 */
public class CustomProperty_Unmarshaller extends TypeUnmarshaller<PropertiesDescriptor> {

  /**
   * Built once per unmarshaller; a JAXB context is costly to create and can be shared.
   */
  private JAXBContext jctx;

  /**
   * Creates an unmarshaller instance for {@link PropertiesDescriptor}.
   * 
   * @throws JAXBException
   *           if, for what reason ever, the JAXB context cannot be created.
   */
  public CustomProperty_Unmarshaller() throws JAXBException {
    super(new String[] {});
    jctx = JAXBContext.newInstance(PropertiesDescriptor.class);
  }

  @Override
  protected void unmarshalAttributes(UnmarshalContext context,
      MutableMetadataNode node, PropertiesDescriptor obj) throws JAXBException {
    // do nothing here
  }

  /**
   * Does not call the inherited unmarshal, so the whole element goes to JAXB and the hooks in this
   * class are not used on this path.
   */
  @Override
  public PropertiesDescriptor unmarshal(UnmarshalContext context,
      MutableMetadataNode node) throws JAXBException {
    // A new JAXB Unmarshaller per call, since those are not thread-safe. A root that does not map
    // to PropertiesDescriptor fails with ClassCastException.
    return (PropertiesDescriptor) jctx.createUnmarshaller().unmarshal(
        node.getElement());
  }

  @Override
  protected void handleText(UnmarshalContext context, PropertiesDescriptor obj,
      MutableMetadataNode node, String text) throws JAXBException {
    // do nothing here
  }

  @Override
  protected PropertiesDescriptor createInstance() {
    return new PropertiesDescriptor();
  }

  @Override
  public Class<PropertiesDescriptor> getBoundType() {
    return PropertiesDescriptor.class;
  }
}
