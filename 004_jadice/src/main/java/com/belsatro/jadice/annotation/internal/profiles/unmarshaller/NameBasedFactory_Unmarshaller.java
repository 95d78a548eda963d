/*
 * Turns a metadata node into a NameBasedFactory. createInstance supplies an empty factory, and
 * unmarshalAttributes copies the "class" attribute into its class name. handleElement sends each
 * "property" child through the Parameter unmarshaller taken from the context and appends the
 * result to the factory's parameter list. Any other child element goes to the superclass handler.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.NameBasedFactory;
import com.belsatro.jadice.annotation.profiles.Parameter;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class NameBasedFactory_Unmarshaller extends TypeUnmarshaller<NameBasedFactory<?>>
{
    public NameBasedFactory_Unmarshaller()
    {
        // "class" is passed as the one recognized attribute name, matching the single attribute
        // that unmarshalAttributes reads.
        super("class");
    }

    @Override
    protected void handleElement(final UnmarshalContext ctx, final NameBasedFactory<?> item, final MutableMetadataNode node) throws JAXBException
    {
        if (node.getName().equals("property"))
        {
            // Each "property" child adds one parameter, so several children give several
            // parameters in document order.
            item.getParameters().add(ctx.getUnmarshaller(Parameter.class).unmarshal(ctx, node));
        }
        else
        {
            super.handleElement(ctx, item, node);
        }
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final NameBasedFactory<?> instance) throws JAXBException
    {
        if (node.hasAttribute("class"))
            instance.setClassName(node.getAttribute("class"));
    }

    @Override
    protected NameBasedFactory<?> createInstance()
    {
        return new NameBasedFactory<Object>();
    }

    @Override
    public Class<NameBasedFactory<?>> getBoundType()
    {
        // A raw cast is needed because a class literal cannot carry the wildcard type argument;
        // StaticJAXBContext registers this unmarshaller under the result.
        return (Class) NameBasedFactory.class;
    }
}
