/*
 * Unmarshals "range" elements into RangeProperty. The texts of the "minimum" and "maximum"
 * children are trimmed and stored as XML strings. All other children and all attributes go through
 * PropertyProfile_Unmarshaller. The root element name "range" lets StaticJAXBContext find it both
 * directly and as a PropertyProfile subtype.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.RangeProperty;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class RangeProperty_Unmarshaller extends PropertyProfile_Unmarshaller<RangeProperty>
{
    public RangeProperty_Unmarshaller()
    {
        super("name", "propertyType", "virtual");
    }

    @Override
    protected void handleElement(final UnmarshalContext ctx, final RangeProperty item, final MutableMetadataNode node) throws JAXBException
    {
        // Range-specific names are checked before delegating, so these elements never reach the
        // generic property handler.
        if (node.getName().equals("minimum"))
        {
            // Trimmed like the default value, so "<minimum> 0 </minimum>" stores "0".
            item.setMinimumValueXML(node.getTextOrCDATA().trim());
        }
        else if (node.getName().equals("maximum"))
        {
            item.setMaximumValueXML(node.getTextOrCDATA().trim());
        }
        else
        {
            super.handleElement(ctx, item, node);
        }
    }

    @Override
    protected RangeProperty createInstance()
    {
        return new RangeProperty();
    }

    @Override
    public Class<RangeProperty> getBoundType()
    {
        return RangeProperty.class;
    }

    @Override
    public String getRootElementName()
    {
        // Because this name is non-null, init registers this unmarshaller under "range" in both
        // the root-element map and the PropertyProfile supertype map.
        return "range";
    }
}
