/*
 * Creates instances of a class given by name, resolving the name lazily through the configured
 * class resolver and then writing each listed parameter into a bean property of the new object.
 * The class name and parameter list are the XML-bound state. setInstanceClass fills both the
 * cached class and the name, while setClassName changes only the name. Equality and hashing depend
 * on the class name and the parameters, not on the resolved class.
 */
package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.util.base.Factory;
import com.belsatro.util.base.Objects;
import com.belsatro.util.base.Strings;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class NameBasedFactory<T>
      implements Factory<T, RuntimeException> {

    private static final Logger LOG = LoggerFactory.getLogger(NameBasedFactory.class);

    protected final List<Parameter> parameters = new ArrayList<Parameter>();
    private String className;

    // Resolved lazily from the class name if not set explicitly
    protected Class<? extends T> instanceClass = null;


    /**
     * Resolves and caches the class on the first call. If resolution fails, an
     * IllegalArgumentException is thrown and the cache stays empty, so a later call tries to
     * resolve again.
     */
    public Class<? extends T> getInstanceClass() {
        if (null == instanceClass) {
            try {
                instanceClass = (Class<T>)Jadice.getClassResolver().resolve(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("The class " + className + " cannot be found");
            }
        }
        return instanceClass;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T create() {
        try {
            // Needs an accessible no-argument constructor. Parameters are then applied in list
            // order, so if two parameters share a name, the later one's value is the one left on
            // the instance.
            T instance = getInstanceClass().newInstance();
            for (Parameter p : this.parameters) {
                // The read flag is false and the write flag is true, so the property only needs a
                // setter, and its declared type drives how the string value is parsed.
                final BeanProperty<Object, Object> richBeanProperty = new BeanProperty<Object, Object>(getInstanceClass(),
                                                                                       p.getName(),
                                                                                       false,
                                                                                       true);

                // Parse the parameter value into the property's type
                Object value = Strings.parsePrimitive(richBeanProperty.getValueClass(), p.getValue());

                // A value that cannot be parsed is logged and skipped rather than aborting
                // creation, so that property keeps whatever the constructor gave it.
                if (value == null) {
                    LOG.error("Could not decode " + p.getValue() + " as " + richBeanProperty.getValueClass() +
                             ". Parameter could not be initialized properly.",
                              new IllegalStateException("No Property Editor available."));
                } else {
                    richBeanProperty.set(instance, value);
                }
            }
            return instance;
        } catch (Exception e) {
            // RuntimeExceptions are rethrown unchanged, while checked ones such as
            // InstantiationException are wrapped in IllegalStateException to fit the Factory's
            // RuntimeException signature.
            LOG.error("Can't create instance for " + instanceClass, e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("Can't create instance for " + instanceClass, e);
        }
    }


    /**
     * Setting the class directly means getInstanceClass never consults the resolver. className is
     * kept in step so that XML output and equals see the same name.
     */
    public void setInstanceClass(Class<? extends T> instanceClass) {
        this.instanceClass = instanceClass;
        this.className = instanceClass.getName();
    }


    @XmlElement(name = "property")
    public List<Parameter> getParameters() {
        return this.parameters;
    }


    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals; the cached instanceClass is left out of
        // both.
        return (null != this.className ? this.className.hashCode() : 46577732) ^ this.parameters.hashCode();
    }


    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // exact class match required
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }

        NameBasedFactory<?> other = (NameBasedFactory<?>)obj;

        // List.equals compares element by element, so the same parameters in a different order
        // make two factories unequal.
        return Objects.equals(className, other.className) && this.parameters.equals(other.parameters);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @XmlAttribute(name =  "class" , required =  true )
    public String getClassName() {
        return this.className;
    }
}
