/*
 * Shared base for unmarshallers of PropertyProfile subtypes. It reads the common attributes name,
 * propertyType and virtual, and the common child elements labels, default, preferred and editor.
 * Subclasses such as RangeProperty_Unmarshaller check their own elements first and delegate the
 * rest here, which in turn passes unknown elements on to TypeUnmarshaller. getBoundSuperTypes
 * makes StaticJAXBContext register each concrete subclass under PropertyProfile.class together
 * with its root element name.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.Labels;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.annotation.profiles.ToolkitBasedFactory;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public abstract class PropertyProfile_Unmarshaller<T extends PropertyProfile> extends TypeUnmarshaller<T>
{
    /**
     * Subclasses pass the attribute names they accept; RangeProperty_Unmarshaller, for example,
     * passes name, propertyType and virtual.
     */
    public PropertyProfile_Unmarshaller(final String... recognizedAttributes)
    {
        super(recognizedAttributes);
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final T instance) throws JAXBException
    {
        if (node.hasAttribute("name"))
            instance.setPropertyName(node.getAttribute("name"));
        if (node.hasAttribute("propertyType"))
            instance.setPropertyType(ctx.unmarshalClassReference(node.getAttribute("propertyType")));
        if (node.hasAttribute("virtual"))
            instance.setVirtual(ctx.unmarshalBoolean(node.getAttribute("virtual")));
    }

    @Override
    protected void handleElement(final UnmarshalContext ctx, final T item, final MutableMetadataNode node) throws JAXBException
    {
        if (node.getName().equals("labels"))
        {
            item.setLabels(ctx.getUnmarshaller(Labels.class).unmarshal(ctx, node));
        }
        else if (node.getName().equals("default"))
        {
            // The default is kept in its XML string form after trimming, so "<default> 5
            // </default>" stores "5".
            item.setDefaultValueXML(node.getTextOrCDATA().trim());
        }
        else if (node.getName().equals("preferred"))
        {
            // Each "preferred" element appends one value, keeping document order. For example,
            // elements "a" then "b" give ["a"] and then ["a", "b"]. Every append copies the array
            // into a new one that is one slot longer.
            String[] values = item.getPreferredValuesXML();
            // On the first "preferred" element no array exists yet, so a one-element array is
            // created.
            if (null == values)
                values = new String[] { node.getTextOrCDATA().trim() };
            else
            {
                String[] temp = new String[values.length + 1];
                System.arraycopy(values, 0, temp, 0, values.length);
                temp[values.length] = node.getTextOrCDATA().trim();
                values = temp;
            }
            item.setPreferredValuesXML(values);
        }
        else if (node.getName().equals("editor"))
        {
            // Each "editor" element adds one ToolkitBasedFactory, so repeated elements build up a
            // list of editor factories.
            item.getEditorFactories().add(ctx.getUnmarshaller(ToolkitBasedFactory.class).unmarshal(ctx, node));
        }
        else
        {
            super.handleElement(ctx, item, node);
        }
    }

    @Override
    public Class<?>[] getBoundSuperTypes()
    {
        // StaticJAXBContext.init reads this to file concrete subclass unmarshallers under
        // PropertyProfile.class by their element name.
        return new Class<?>[] { PropertyProfile.class };
    }
}
