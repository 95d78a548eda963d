/*
 * Groups three named collections read from one configuration element: font mappings, codepoint
 * mappings and codepage mappings, along with the configuration's own name. Each collection is a
 * list that the XML binding fills through its getter, paired with a hash map keyed by element name
 * that answers single-item lookups. An observer on each list copies every add, remove and replace
 * into its map and refuses a second element whose name is already present, so the list and map
 * agree as long as changes go through the list. The three pairs share no state, so the same name
 * may appear in different collections.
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
public class Configuration
{

    /**
     * Name index for font mappings, written only by the observer below. getFontMapping reads it
     * and never scans the list.
     */
    private final Map<String, FontMapping> fontMappingByName = new HashMap<String, FontMapping>();
    /**
     * The list is final and returned as is, so the XML binding and callers add to this same
     * instance and the observer sees each change. Without this wrapper, getFontMapping would find
     * nothing.
     */
    private final List<FontMapping>        fontMappings      =
                                                                   new ObservableList<FontMapping>(new ArrayList<FontMapping>(),
                                                                           new ListObserver<FontMapping>() {
                                                                               // Called once per added mapping. The name is read
                                                                               // here, so a mapping renamed after being added stays
                                                                               // filed under its old name.
                                                                               public void elementAdded(int index, FontMapping element)
                                                                               {
                                                                                   String key = element.getName();
                                                                                   // Duplicate names are rejected, including two
                                                                                   // mappings whose name is null, because HashMap
                                                                                   // treats null as an ordinary key. Example: adding
                                                                                   // mappings named A, then B, then A again throws on
                                                                                   // the third add with "Font map already parsed: A".
                                                                                   if (fontMappingByName.containsKey(key))
                                                                                   {
                                                                                       throw new IllegalArgumentException(
                                                                                                                          "Font map already parsed: "
                                                                                                                          + key);
                                                                                   }
                                                                                   else
                                                                                       fontMappingByName.put(key, element);
                                                                               }

                                                                               // Removes the map entry under the element's current
                                                                               // name. If the element was renamed after it was
                                                                               // added, its entry under the old name stays in the
                                                                               // map.
                                                                               public void elementRemoved(int index, FontMapping element)
                                                                               {
                                                                                   fontMappingByName.remove(element.getName());
                                                                               }

                                                                               // Receives both the element leaving a slot and the
                                                                               // element taking its place, so the index can swap
                                                                               // one key for the other.
                                                                               public void elementSet(int index, FontMapping oldElement,
                                                                                                      FontMapping newElement)
                                                                               {
                                                                                   // The old name is removed before the check, so
                                                                                   // putting back a mapping with the same name
                                                                                   // succeeds. Example: replacing A with a new A
                                                                                   // removes A, finds no A, then stores the new one.
                                                                                   fontMappingByName.remove(oldElement.getName());
                                                                                   String key = newElement.getName();
                                                                                   // If the new name already belongs to a different
                                                                                   // element, the exception is thrown after the old
                                                                                   // name has been removed, so the map then holds no
                                                                                   // entry for the outgoing element.
                                                                                   if (fontMappingByName.containsKey(key))
                                                                                   {
                                                                                       throw new IllegalArgumentException(
                                                                                                                          "Font map already parsed: "
                                                                                                                          + key);
                                                                                   }
                                                                                   else
                                                                                       fontMappingByName.put(key, newElement);
                                                                               }
                                                                           });

    /**
     * Name index for codepoint mappings. It is kept the same way as the font index above but is
     * independent of it.
     */
    private final Map<String, CodepointMapping> codepointMappingByName = new HashMap<String, CodepointMapping>();
    /**
     * The codepoint mapping list's observer follows the same rules as the font list's observer,
     * with its own message. A clash reports "Codepoint map already parsed: " followed by the name.
     */
    private final List<CodepointMapping>        codepointMappings      = new ObservableList<CodepointMapping>(
                                                                               new ArrayList<CodepointMapping>(),
                                                                               new ListObserver<CodepointMapping>() {

                                                                                   public void elementAdded(int index,
                                                                                                            CodepointMapping element)
                                                                                   {
                                                                                       // The key comes from CodepointMapping.getName, which
                                                                                       // is that element's XML ID attribute.
                                                                                       String key = element.getName();

                                                                                       if (codepointMappingByName.containsKey(key))
                                                                                           throw new IllegalArgumentException(
                                                                                                                              "Codepoint map already parsed: "
                                                                                                                              + key);
                                                                                       else
                                                                                           codepointMappingByName.put(key,
                                                                                                                      element);
                                                                                   }

                                                                                   public void elementRemoved(int index,
                                                                                                              CodepointMapping element)
                                                                                   {
                                                                                       // Removal uses the current name, so the same rule
                                                                                       // about renamed elements applies as for fonts.
                                                                                       codepointMappingByName.remove(element.getName());
                                                                                   }

                                                                                   public void elementSet(int index,
                                                                                                          CodepointMapping oldElement,
                                                                                                          CodepointMapping newElement)
                                                                                   {
                                                                                       // The old key is removed first, so a mapping can be
                                                                                       // swapped for one with the same name, while a clash
                                                                                       // with another element still throws.
                                                                                       codepointMappingByName.remove(oldElement.getName());
                                                                                       String key = newElement.getName();

                                                                                       if (codepointMappingByName.containsKey(key))
                                                                                           throw new IllegalArgumentException(
                                                                                                                              "Codepoint map already parsed: "
                                                                                                                              + key);
                                                                                       else
                                                                                           codepointMappingByName.put(key,
                                                                                                                      newElement);
                                                                                   }

                                                                               });

    /**
     * Name index for codepage mappings. This class uses CodepageMapping only through getName.
     */
    private final Map<String, CodepageMapping> codepageMappingByName = new HashMap<String, CodepageMapping>();
    /**
     * Third list using the same observer pattern. A duplicate codepage mapping name throws
     * "Codepage map already parsed: " followed by the name.
     */
    private final List<CodepageMapping>        codepageMappings      = new ObservableList<CodepageMapping>(
                                                                              new ArrayList<CodepageMapping>(),
                                                                              new ListObserver<CodepageMapping>() {

                                                                                  public void elementAdded(int index,
                                                                                                           CodepageMapping element)
                                                                                  {
                                                                                      String key = element.getName();

                                                                                      if (codepageMappingByName.containsKey(key))
                                                                                          throw new IllegalArgumentException(
                                                                                                                             "Codepage map already parsed: "
                                                                                                                             + key);
                                                                                      else
                                                                                          codepageMappingByName.put(key, element);
                                                                                  }

                                                                                  public void elementRemoved(int index,
                                                                                                             CodepageMapping element)
                                                                                  {
                                                                                      codepageMappingByName.remove(element.getName());
                                                                                  }

                                                                                  public void elementSet(int index,
                                                                                                         CodepageMapping oldElement,
                                                                                                         CodepageMapping newElement)
                                                                                  {
                                                                                      // As with the other lists, the old name leaves the
                                                                                      // map before the new one is checked.
                                                                                      codepageMappingByName.remove(oldElement.getName());
                                                                                      String key = newElement.getName();

                                                                                      if (codepageMappingByName.containsKey(key))
                                                                                          throw new IllegalArgumentException(
                                                                                                                             "Codepage map already parsed: "
                                                                                                                             + key);
                                                                                      else
                                                                                          codepageMappingByName.put(key, newElement);
                                                                                  }

                                                                              });

    /**
     * Name of this configuration, bound from the name attribute. ConfigurationProfile uses it as
     * this configuration's lookup key.
     */
    private String                             name;

    @XmlAttribute(name="name")
    @XmlID
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the live observed list, not a copy. Add, remove and set on it keep the name index in
     * step.
     */
    @XmlElement(name="font-mapping")
    public List<FontMapping> getFontMappings()
    {
        return fontMappings;
    }

    /**
     * Hash lookup by name. Returns null when no font mapping has that name, including before any
     * XML has been bound.
     */
    public FontMapping getFontMapping(String mapId)
    {
        return fontMappingByName.get(mapId);
    }

    /**
     * Live list of codepoint mappings. The XML binding appends one entry per codepoint-mapping
     * element.
     */
    @XmlElement(name="codepoint-mapping")
    public List<CodepointMapping> getCodepointMappings()
    {
        return codepointMappings;
    }

    /**
     * Returns null for an unknown name. mapId must match CodepointMapping.getName exactly, case
     * included.
     */
    public CodepointMapping getCodepointMapping(String mapId)
    {
        return codepointMappingByName.get(mapId);
    }

    /**
     * Live list of codepage mappings, filled from codepage-mapping elements.
     */
    @XmlElement(name="codepage-mapping")
    public List<CodepageMapping> getCodepageMappings()
    {
        return codepageMappings;
    }

    /**
     * Exact-match lookup that returns null when absent.
     */
    public CodepageMapping getCodepageMapping(String mapId)
    {
        return codepageMappingByName.get(mapId);
    }
}
