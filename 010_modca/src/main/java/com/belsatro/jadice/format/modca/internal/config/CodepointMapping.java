/*
 * Holds a named list of Codepoint entries and a hash index over them, keyed by each entry's value,
 * so getCodepoint finds an entry without scanning. The list returned by getCodepoints is the one
 * the XML binding fills and callers edit. An observer on it copies every add, remove and replace
 * into the index.
 */
package com.belsatro.jadice.format.modca.internal.config;

import com.belsatro.util.base.collections.ListObserver;
import com.belsatro.util.base.collections.ObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class CodepointMapping
{
    private final Map<String, Codepoint> codepointByValue = new HashMap<String, Codepoint>();
    private final List<Codepoint>        codepoints       = new ObservableList<Codepoint>(new ArrayList<Codepoint>(), new ListObserver<Codepoint>() {

        public void elementAdded(int index, Codepoint element)
        {
            String key = element.getValue();
            // A second entry with an equal value is refused with IllegalArgumentException. The key
            // is read only once, so an entry whose value changes later stays filed under its old
            // value.
            if (codepointByValue.containsKey(key))
                throw new IllegalArgumentException("Codepoint already parsed: " + key);
            else
                codepointByValue.put(key, element);
        }

        public void elementRemoved(int index, Codepoint element)
        {
            codepointByValue.remove(element.getValue());
        }

        public void elementSet(int index, Codepoint oldElement, Codepoint newElement)
        {
            // The old key goes first, so an entry can be replaced by one with the same value. If
            // the new value clashes with a different entry, the exception comes after the old key
            // is already gone.
            codepointByValue.remove(oldElement.getValue());
            String key = newElement.getValue();
            if (codepointByValue.containsKey(key))
                throw new IllegalArgumentException("Codepoint already parsed: " + key);
            else
                codepointByValue.put(key, newElement);
        }

    });

    private String                       name;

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

    @XmlElement(name="codepoint")
    public List<Codepoint> getCodepoints()
    {
        return codepoints;
    }

    /**
     * Exact-match lookup that returns null when no entry has this value.
     */
    public Codepoint getCodepoint(String compositeValue)
    {
        return codepointByValue.get(compositeValue);
    }
}
