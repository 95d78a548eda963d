/*
 * Reads a PropertyDefault from a node. The property name comes from the "name" attribute and the
 * default value from the node's text. Child elements are not overridden here, so they fall through
 * to the superclass behaviour.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.PropertyDefault;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class PropertyDefault_Unmarshaller extends TypeUnmarshaller<PropertyDefault>
{
    public PropertyDefault_Unmarshaller()
    {
        super("name");
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final PropertyDefault pd) throws JAXBException
    {
        // A missing "name" attribute leaves the property name unset rather than failing.
        if (node.hasAttribute("name"))
            pd.setPropertyName(node.getAttribute("name"));
    }

    @Override
    protected void handleText(final UnmarshalContext ctx, final PropertyDefault pd, final MutableMetadataNode node, final String text) throws JAXBException
    {
        // No trim is applied here, unlike the setDefaultValueXML path in
        // PropertyProfile_Unmarshaller, so the value is stored exactly as the text passed in.
        pd.setDefaultValue(text);
    }

    @Override
    protected PropertyDefault createInstance()
    {
        return new PropertyDefault();
    }

    @Override
    public Class<PropertyDefault> getBoundType()
    {
        return PropertyDefault.class;
    }
}
