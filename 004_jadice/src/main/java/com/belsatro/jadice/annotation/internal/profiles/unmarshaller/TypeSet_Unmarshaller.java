/*
 * Unmarshals type sets, which may nest. A "type-set" child recurses through this same unmarshaller
 * fetched from the context, and a "type" child becomes a TypeRef. Both kinds go into the one types
 * collection in document order. A "labels" child sets the labels, and the "name" attribute gives
 * the set name. Each nesting level in the XML costs one recursive call.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.Labels;
import com.belsatro.jadice.annotation.profiles.TypeRef;
import com.belsatro.jadice.annotation.profiles.TypeSet;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class TypeSet_Unmarshaller extends TypeUnmarshaller<TypeSet>
{

    public TypeSet_Unmarshaller()
    {
        super("name");
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final TypeSet t) throws JAXBException
    {
        if (node.hasAttribute("name"))
            t.setTypeSetName(node.getAttribute("name"));
    }

    @Override
    protected void handleElement(final UnmarshalContext ctx, final TypeSet item, final MutableMetadataNode node) throws JAXBException
    {
        if (node.getName().equals("type-set"))
        {
            // Recursion goes through the context's registered unmarshaller; for example, type-set
            // > type-set > type yields an outer set holding an inner set that holds one TypeRef.
            TypeSet child = ctx.getUnmarshaller(TypeSet.class).unmarshal(ctx, node);
            item.getTypes().add(child);
        }
        else if (node.getName().equals("type"))
        {
            item.getTypes().add(ctx.getUnmarshaller(TypeRef.class).unmarshal(ctx, node));
        }
        else if (node.getName().equals("labels"))
        {
            // A later "labels" element replaces the labels set by an earlier one.
            item.setLabels(ctx.getUnmarshaller(Labels.class).unmarshal(ctx, node));
        }
        else
        {
            super.handleElement(ctx, item, node);
        }

    }

    @Override
    protected TypeSet createInstance()
    {
        return new TypeSet();
    }

    @Override
    public Class<TypeSet> getBoundType()
    {
        return TypeSet.class;
    }

}
