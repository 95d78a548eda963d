/*
 * Reads the children of one structured field loaded through a node specifier and keeps, in order,
 * an IEL_Element for each IEL child and a TLE_Element for each TLE child. An LLE child only prints
 * a message to standard error, and other codes are skipped. toString prints the collected elements
 * between header and footer lines.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.util.ArrayList;
import java.util.List;

public class BDI_Element
{
    /**
     * Mixed list of IEL_Element and TLE_Element objects in child order. It is package-visible, and
     * getElements returns it without copying.
     */
    List<Object> elements = new ArrayList<Object>();

    public BDI_Element(ModcaNodeSpecifier nodeSpecifierBDI)
    {
        if(nodeSpecifierBDI == null)
        {
            throw new IllegalArgumentException("nodeSpecifierBDI == null");
        }

        init(nodeSpecifierBDI);
    }

    private void init(ModcaNodeSpecifier nodeSpecifierBDI)
    {
        ModcaStruct modcaStruct = nodeSpecifierBDI.loadStructure();

        for(ModcaStruct child : modcaStruct.getChildren())
        {
            switch(child.getCode())
            {
                case MODCAConstants.IEL: elements.add(new IEL_Element(child)); break;
                case MODCAConstants.LLE: System.err.println("LLE not supported yet"); break;
                case MODCAConstants.TLE: elements.add(new TLE_Element(child)); break;
            }
        }
    }

    @Override
    public String toString()
    {
        String result = "-[BDI]-----" + "\n";

        for(Object o : elements)
        {
            result += o.toString();
            result += "\n";
        }

        result += "-[BDI end]-----";

        return result;
    }

    public List<Object> getElements()
    {
        return elements;
    }
}
