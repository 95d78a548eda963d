/*
 * Builds Parameter objects from nodes: the "name" and "value" attributes, when present, are copied
 * onto the parameter, and the node's text becomes its content. The NameBasedFactory and
 * ToolkitBasedFactory unmarshallers look this one up by Parameter.class for every "property"
 * child.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.Parameter;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class Parameter_Unmarshaller extends TypeUnmarshaller<Parameter>
{
    public Parameter_Unmarshaller()
    {
        super("name", "value");
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final Parameter parameter) throws JAXBException
    {
        // When an attribute is absent its setter is not called, so that field keeps whatever the
        // freshly created Parameter holds.
        if (node.hasAttribute("name"))
            parameter.setName(node.getAttribute("name"));
        if (node.hasAttribute("value"))
            parameter.setValue(node.getAttribute("value"));
    }

    @Override
    protected void handleText(final UnmarshalContext ctx, final Parameter parameter, final MutableMetadataNode node, final String text) throws JAXBException
    {
        // The text is stored as passed in, without the trim that PropertyProfile_Unmarshaller
        // applies to "default" elements.
        parameter.setContent(text);
    }

    @Override
    protected Parameter createInstance()
    {
        return new Parameter();
    }

    @Override
    public Class<Parameter> getBoundType()
    {
        return Parameter.class;
    }
}
