package com.belsatro.jadice.format.modca.internal.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean for one named font mapping of a {@link Configuration}; the name is its XML ID.
 */
@XmlType
public class FontMapping
{
    private String name;

    @XmlAttribute
    @XmlID
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
