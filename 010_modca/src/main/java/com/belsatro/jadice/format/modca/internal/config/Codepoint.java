/*
 * Holds one codepoint entry read from XML: its value attribute, which is also its XML ID, and up
 * to four child elements named font, unicode, gcgid and custom. It is a plain bean, and any child
 * element missing from the XML leaves its field null.
 */
package com.belsatro.jadice.format.modca.internal.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;

public class Codepoint
{
    private String          value;
    private Font            font;
    private Unicode         unicode;
    private Gcgid           gcgid;
    private Custom          custom;

    /**
     * CodepointMapping uses this value as the key for the entry, so it must be unique within one
     * mapping. It is read at the moment the entry is added there.
     */
    @XmlAttribute
    @XmlID
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @XmlElement(name="font")
    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    @XmlElement(name="unicode")
    public Unicode getUnicode()
    {
        return unicode;
    }

    public void setUnicode(Unicode unicode)
    {
        this.unicode = unicode;
    }

    @XmlElement(name="gcgid")
    public Gcgid getGcgid()
    {
        return gcgid;
    }

    public void setGcgid(Gcgid gcgid)
    {
        this.gcgid = gcgid;
    }

    @XmlElement(name="custom")
    public Custom getCustom()
    {
        return custom;
    }

    public void setCustom(Custom custom)
    {
        this.custom = custom;
    }
}
