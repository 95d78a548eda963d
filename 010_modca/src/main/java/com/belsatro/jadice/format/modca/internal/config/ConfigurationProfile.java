/*
 * Loads the root configuration-profile element from an XML resource on the classpath and exposes
 * its named configurations. getProfile unmarshals the resource on first use and caches the result
 * in a static field, so later calls return the same object. The configurations list feeds a name
 * index through an observer that rejects a second configuration with the same name, and
 * getConfiguration looks names up in that index.
 */
package com.belsatro.jadice.format.modca.internal.config;

import com.belsatro.util.base.collections.ListObserver;
import com.belsatro.util.base.collections.ObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="configuration-profile")
public class ConfigurationProfile
{
    /**
     * Shared cached instance. It stays null until a load succeeds.
     */
    private static ConfigurationProfile profile;
    private final Map<String, Configuration> configsByName = new HashMap<String, Configuration>();
    private final List<Configuration>        configs       =
                                                                 new ObservableList<Configuration>(new ArrayList<Configuration>(),
                                                                         new ListObserver<Configuration>() {

                                                                             public void elementAdded(int index, Configuration element)
                                                                             {
                                                                                 String key = element.getName();

                                                                                 // A repeated configuration name fails with
                                                                                 // IllegalArgumentException carrying that name.
                                                                                 if (configsByName.containsKey(key))
                                                                                     throw new IllegalArgumentException(
                                                                                                                        "Config already parsed: "
                                                                                                                        + key);
                                                                                 else
                                                                                     configsByName.put(key, element);
                                                                             }

                                                                             public void elementRemoved(int index, Configuration element)
                                                                             {
                                                                                 configsByName.remove(element.getName());
                                                                             }

                                                                             public void elementSet(int index, Configuration oldElement,
                                                                                                    Configuration newElement)
                                                                             {
                                                                                 // Removing the old name first lets a configuration
                                                                                 // be replaced by one with the same name.
                                                                                 configsByName.remove(oldElement.getName());
                                                                                 String key = newElement.getName();

                                                                                 if (configsByName.containsKey(key))
                                                                                     throw new IllegalArgumentException(
                                                                                                                        "Config already parsed: "
                                                                                                                        + key);
                                                                                 else
                                                                                     configsByName.put(key, newElement);
                                                                             }

                                                                         });

    private String                           name;

    /**
     * Returns the cached profile, loading it on any call that finds the cache empty.
     */
    public static final ConfigurationProfile getProfile()
    {
        if (profile == null)
        {
            try
            {
                // A JAXB context built for this class reads its annotated getters and the nested
                // Configuration, mapping and Codepoint types they reach.
                JAXBContext ctx = JAXBContext.newInstance(ConfigurationProfile.class);
                Unmarshaller unmarshaller = ctx.createUnmarshaller();
                // The path starts with a slash, so the resource is resolved from the classpath
                // root. If it is missing, getResourceAsStream returns null, unmarshal rejects the
                // null stream, and control lands in the catch below.
                profile =
                        (ConfigurationProfile)unmarshaller.unmarshal(ConfigurationProfile.class
                                                             .getResourceAsStream("/com/belsatro/jadice/format/modca/resources/configuration-profile.xml"));
            }
            catch (Exception e)
            {
                // Any failure is only printed. profile stays null, this call returns null, and the
                // next call tries to load again.
                e.printStackTrace();
            }
        }
        // Null here means loading failed, so callers must check the result before using it.
        return profile;
    }

    /**
     * Live observed list bound to configuration elements. Changes made through it update the name
     * index.
     */
    @XmlElement(name="configuration")
    public List<Configuration> getConfigurations()
    {
        return configs;
    }

    /**
     * Returns null for an unknown name, or when nothing has been loaded into this instance.
     */
    public Configuration getConfiguration(String configId)
    {
        return configsByName.get(configId);
    }

    /**
     * Plain attribute on the root element; nothing in this class uses it for lookups.
     */
    @XmlAttribute
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
