/*
 * Reads a TypeRef from a node by storing the "ref" attribute as the referenced name.
 * TypeSet_Unmarshaller uses it for every "type" child. Only the name is stored; nothing in this
 * class resolves it.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.annotation.profiles.TypeRef;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import javax.xml.bind.JAXBException;

public class TypeRef_Unmarshaller extends TypeUnmarshaller<TypeRef>
{

    public TypeRef_Unmarshaller()
    {
        super("ref");
    }

    @Override
    protected void unmarshalAttributes(final UnmarshalContext ctx, final MutableMetadataNode node, final TypeRef t) throws JAXBException
    {
        // Without a "ref" attribute, the TypeRef stays as created, with no ref name set.
        if (node.hasAttribute("ref"))
        {
            t.setRefName(node.getAttribute("ref"));
        }
    }

    @Override
    protected TypeRef createInstance()
    {
        return new TypeRef();
    }

    @Override
    public Class<TypeRef> getBoundType()
    {
        return TypeRef.class;
    }

}
