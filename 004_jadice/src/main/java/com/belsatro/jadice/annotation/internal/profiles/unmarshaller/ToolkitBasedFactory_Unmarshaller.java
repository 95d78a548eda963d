/*
 * Builds ToolkitBasedFactory objects. The "class" and "toolkit" attributes become the class name
 * and toolkit type. Each "property" child is unmarshalled by the Parameter unmarshaller and
 * appended to the parameter list. PropertyProfile_Unmarshaller uses this unmarshaller for every
 * "editor" element. It has the same shape as NameBasedFactory_Unmarshaller, plus the toolkit
 * attribute.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.Parameter;
import com.belsatro.jadice.annotation.profiles.ToolkitBasedFactory;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class ToolkitBasedFactory_Unmarshaller extends TypeUnmarshaller<ToolkitBasedFactory<?>>
{
    public ToolkitBasedFactory_Unmarshaller()
    {
        // The two names passed here match the two attributes that unmarshalAttributes reads.
        super("class", "toolkit");
    }

    @Override
    protected void handleElement(final UnmarshalContext ctx, final ToolkitBasedFactory<?> item, final MutableMetadataNode node) throws JAXBException
    {
        if (node.getName().equals("property"))
        {
            // Each "property" child adds one parameter in document order; other children fall
            // through to the superclass.
            item.getParameters().add(ctx.getUnmarshaller(Parameter.class).unmarshal(ctx, node));
        }
        else
        {
            super.handleElement(ctx, item, node);
        }
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final ToolkitBasedFactory<?> instance) throws JAXBException
    {
        if (node.hasAttribute("class"))
            instance.setClassName(node.getAttribute("class"));
        // The toolkit is stored as the raw attribute string, with no conversion at this point.
        if (node.hasAttribute("toolkit"))
            instance.setToolkitType(node.getAttribute("toolkit"));
    }

    @Override
    protected ToolkitBasedFactory<?> createInstance()
    {
        return new ToolkitBasedFactory<Object>();
    }

    @Override
    public Class<ToolkitBasedFactory<?>> getBoundType()
    {
        // A raw cast is needed because a class literal cannot carry the wildcard type argument.
        return (Class) ToolkitBasedFactory.class;
    }
}
