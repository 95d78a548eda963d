/*
 * A JAXBContext that only unmarshals, using a fixed list of hand-written TypeUnmarshaller classes.
 * The first createUnmarshaller call runs init, which instantiates each listed class and indexes
 * the instances three ways: by bound Java type, by root element name, and by supertype plus
 * element name for unmarshallers that have an intermediate TypeUnmarshaller ancestor.
 * StaticUnmarshaller and its UnmarshalContext then resolve unmarshallers through the three
 * package-private getUnmarshaller overloads, each of which throws JAXBException when nothing
 * matches. Creating a marshaller or validator throws UnsupportedOperationException.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.Validator;

public class StaticJAXBContext extends JAXBContext
{
    /**
     * When two entries report the same bound type or element name, the later put replaces the
     * earlier one, so the order of this list matters.
     */
    private static final Class<?>[] UNMARSHALLERS = {

                               // Main types
                               AnnotationProfile_Unmarshaller.class, AnnotationType_Unmarshaller.class, AnnotationTemplate_Unmarshaller.class,
                               ToolkitBasedFactory_Unmarshaller.class, NameBasedFactory_Unmarshaller.class, AnnotationInitializerFactory_Unmarshaller.class,

                               Labels_Unmarshaller.class, Label_Unmarshaller.class,

                               // Properties
                               FixedProperty_Unmarshaller.class, RangeProperty_Unmarshaller.class, UnrestrictedProperty_Unmarshaller.class, ColorProperty_Unmarshaller.class,
                               DiscreteProperty_Unmarshaller.class,

                               // Helpers
                               Parameter_Unmarshaller.class, PropertyDefault_Unmarshaller.class, TypeSet_Unmarshaller.class, TypeRef_Unmarshaller.class,
                               CustomProperty_Unmarshaller.class,
                        };

    /**
     * Maps supertype to element name to unmarshaller, for example PropertyProfile.class to "range"
     * to RangeProperty_Unmarshaller.
     */
    private final Map<Class<?>, Map<String, TypeUnmarshaller<?>>> subClassUnmarshallersBySuperClassAndElementName = new HashMap<Class<?>, Map<String, TypeUnmarshaller<?>>>();
    private final Map<Class<?>, TypeUnmarshaller<?>> unmarshallersByClass = new HashMap<Class<?>, TypeUnmarshaller<?>>();
    private final Map<String, TypeUnmarshaller<?>> unmarshallersByRootElementName = new HashMap<String, TypeUnmarshaller<?>>();

    /**
     * Set only after the whole list has registered without an exception; after a failure it stays
     * false, so the next createUnmarshaller call runs the loop again.
     */
    private boolean initialized;

    private void init() throws JAXBException
    {
        if (initialized)
            return;
        try
        {
            for (Class<?> c : UNMARSHALLERS)
            {
                // Entries that are not TypeUnmarshaller subclasses are skipped without any error.
                if (TypeUnmarshaller.class.isAssignableFrom(c))
                {
                    // Each class needs an accessible no-argument constructor; a reflection failure
                    // lands in the catch below.
                    TypeUnmarshaller<?> u = (TypeUnmarshaller<?>) c.newInstance();
                    this.unmarshallersByClass.put(u.getBoundType(), u);

                    // With a null root element name, the unmarshaller can be reached only by its
                    // type, never by element name or supertype.
                    String elementName = u.getRootElementName();
                    if (null != elementName)
                    {
                        this.unmarshallersByRootElementName.put(elementName, u);

                        // Register for super classes, too
                        do
                        {
                            // Walks up the unmarshaller's own class chain until null. For
                            // RangeProperty_Unmarshaller, PropertyProfile_Unmarshaller qualifies,
                            // while TypeUnmarshaller itself and anything above it do not.
                            c = c.getSuperclass();
                            if (null != c && TypeUnmarshaller.class.isAssignableFrom(c) && c != TypeUnmarshaller.class)
                            {
                                // The supertypes are asked of the instance, not the ancestor, so
                                // each qualifying ancestor writes the same keys and values again.
                                Class<?>[] superTypes = u.getBoundSuperTypes();
                                for (Class<?> superType : superTypes)
                                {
                                    Map<String, TypeUnmarshaller<?>> elementNamesToU = this.subClassUnmarshallersBySuperClassAndElementName.get(superType);
                                    if (null == elementNamesToU)
                                    {
                                        elementNamesToU = new HashMap<String, TypeUnmarshaller<?>>();
                                        this.subClassUnmarshallersBySuperClassAndElementName.put(superType, elementNamesToU);
                                    }
                                    elementNamesToU.put(elementName, u);
                                }

                            }
                        }
                        while (null != c);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure during instantiation or the accessor calls is wrapped here, and
            // initialized stays false.
            throw new JAXBException("Can't initialize unmarshallers", e);
        }
        this.initialized = true;
    }

    @Override
    public Unmarshaller createUnmarshaller() throws JAXBException
    {
        init();
        // Each call returns a new unmarshaller that shares this context's maps.
        return new StaticUnmarshaller(this);
    }

    @Override
    public Marshaller createMarshaller() throws JAXBException
    {
        throw new UnsupportedOperationException("Only unmarshalling is supported at this time");
    }

    @Override
    public Validator createValidator() throws JAXBException
    {
        throw new UnsupportedOperationException("Only unmarshalling is supported at this time");
    }

    /**
     * @param superType -- Java type of the super class.
     * @param name -- XML element name for that superType
     * @return a fitting TypeUnmarshaller
     * @throws JAXBException if no fitting TypeUnmarshaller could be found.
     */
    <T> TypeUnmarshaller<T> getUnmarshaller(final Class<? super T> superType, final String name) throws JAXBException
    {
        // The lookup is keyed on the exact superType class, so passing a subclass of a registered
        // supertype finds no map.
        Map<String, TypeUnmarshaller<?>> subclassUnmarshallersByElementName = this.subClassUnmarshallersBySuperClassAndElementName.get(superType);
        if (null == subclassUnmarshallersByElementName)
        {
            throw new JAXBException("Could not find sub-class unmarshaller for " + superType);
        }
        TypeUnmarshaller<T> typeUnmarshaller = (TypeUnmarshaller<T>) subclassUnmarshallersByElementName.get(name);
        if (null == typeUnmarshaller)
        {
            throw new JAXBException("Could not find sub-class unmarshaller for " + superType + " and <" + name + ">");
        }
        return typeUnmarshaller;

    }

    /**
     * @param type -- Java type to unmarshal from.
     * @return a fitting TypeUnmarshaller
     * @throws JAXBException if no fitting TypeUnmarshaller could be found.
     */
    <T> TypeUnmarshaller<T> getUnmarshaller(final Class<T> type) throws JAXBException
    {
        // An exact-class lookup with no walk to superclasses or interfaces; for example,
        // Parameter.class finds Parameter_Unmarshaller.
        TypeUnmarshaller<T> unmarshaller = (TypeUnmarshaller<T>) this.unmarshallersByClass.get(type);
        if (null == unmarshaller)
        {
            throw new JAXBException("Could not find unmarshaller for " + type);
        }
        return unmarshaller;
    }

    /**
     * @param name -- XML element name to unmarshal from.
     * @return a fitting TypeUnmarshaller
     * @throws JAXBException if no fitting TypeUnmarshaller could be found.
     */
    TypeUnmarshaller<?> getUnmarshaller(final String name) throws JAXBException
    {
        // StaticUnmarshaller passes the document's root node name here to choose the top-level
        // unmarshaller.
        TypeUnmarshaller<?> unmarshaller = this.unmarshallersByRootElementName.get(name);
        if (null == unmarshaller)
        {
            throw new JAXBException("Could not find unmarshaller for <" + name + ">");
        }
        return unmarshaller;
    }
}
