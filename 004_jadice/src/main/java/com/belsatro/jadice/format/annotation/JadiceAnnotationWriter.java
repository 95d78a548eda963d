/*
 * Serializes the annotations of a document's pages as XML in one namespace, using StAX events.
 * doWrite reads the encoding and the XML-declaration flag from the writer settings. It then emits
 * an annotations root, one page element per page that has an annotation segment, and annotation
 * elements inside each page. Each property value becomes XML through an XMLConverter obtained from
 * the service registry. The converter map is built on the first lookup and keeps growing as
 * concrete classes are resolved, so every write done with one writer instance shares it.
 */
package com.belsatro.jadice.format.annotation;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.internal.AnnotationLogMessages;
import com.belsatro.jadice.annotation.profiles.AnnotationBeanPropertyCache;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.jadice.document.write.FormatWriter;
import com.belsatro.jadice.document.write.WriterControls;
import com.belsatro.jadice.format.annotation.converters.XMLConverter;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Writes the jadice annotation format.
 */
public class JadiceAnnotationWriter extends FormatWriter {

  private static final Logger LOGGER = LoggerFactory.getLogger(JadiceAnnotationWriter.class);

  private static final QName INDEX = new QName("index");
  private static final QName PROFILE = new QName("profile");

  private static final QName ID = new QName("id");
  private static final QName TYPE = new QName("type");
  private static final QName CREATED_BY = new QName("created-by");
  private static final QName CREATED_AT = new QName("created-at");
  private static final QName LAST_MODIFIED_BY = new QName("last-modified-by");
  private static final QName LAST_MODIFIED_AT = new QName("last-modified-at");

  private static final QName NAME = new QName("name");

  /**
   * Stays null until the first findConverter call. It is first keyed by each provider's value
   * type, then also by every concrete class that has been resolved to one of those converters.
   */
  private Map<Class<?>, XMLConverter<?>> converters;
  /**
   * Only toXML(Date) uses these two formatters, together: this one gives the local date and time
   * without an offset, and tzFormatter gives the RFC 822 offset.
   */
  private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  private final DateFormat tzFormatter = new SimpleDateFormat("Z");


  /**
   * The XML namespace of the default annotation format.
   */
  public static final String DEFAULT_NAMESPACE = "http://xml.example/ns/jadice/annotations/1.0";


  @Override
  protected void doWrite(Document document, OutputStream output, WriterControls writerControls) throws JadiceException {
    JadiceAnnotationWriterSettings settings = writerControls.getSettings(JadiceAnnotationWriterSettings.class);
    try {
      XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

      // The encoding from the settings goes straight to the StAX factory, so the bytes on the
      // output stream use the same charset that a written declaration would name.
      XMLEventWriter writer = outputFactory.createXMLEventWriter(output, settings.getEncoding());

      XMLEventFactory factory = XMLEventFactory.newInstance();

      // One flag guards both the start-document and end-document events, so they are written as a
      // pair or not at all.
      if (settings.isWriteXMLDeclaration())
        writer.add(factory.createStartDocument());

      // Page indices start at 0 and follow the order of the document's page list.
      write(document.getPages(), 0, writer, factory);

      if (settings.isWriteXMLDeclaration())
        writer.add(factory.createEndDocument());

      // Flushing before closing pushes any buffered events out to the stream.
      writer.flush();
      writer.close();
    } catch (XMLStreamException e) {
      throw new JadiceException(AnnotationLogMessages.XML_WRITE_FAILED, e);
    }
  }


  private void write(final List<Page> pages, int startIdx, final XMLEventWriter writer,
      final XMLEventFactory factory) throws XMLStreamException {

    start(writer, factory, "annotations");

    // The namespace event must come directly after the root start element so that it is declared
    // on the root. start and end use an empty prefix with this URI, so every element inherits it
    // as the default namespace.
    writer.add(factory.createNamespace(DEFAULT_NAMESPACE));

    for (Page p : pages) {
      // The index is incremented even for pages that are skipped because they have no segment, so
      // it always equals the page's position in the list. For example, the third page is written
      // with index 2 even when the second page produced no element.
      write(p, startIdx++, writer, factory);

    }

    end(writer, factory, "annotations");

  }


  private void write(final Page p, int index, final XMLEventWriter writer, final XMLEventFactory factory)
      throws XMLStreamException {

    final AnnotationPageSegment view = Annotations.getAnnotationPageSegment(p);

    // Pages without an annotation segment produce neither an element nor any page events.
    if (null == view)
      return;

    firePageWriteStarted(index);

    start(writer, factory, "page");

    // Attributes must be added before any child event. This is why index and profile are written
    // before the user properties.
    attribute(writer, factory, INDEX, Integer.toString(index));
    attribute(writer, factory, PROFILE, view.getAnnotationProfile().getName());

    writeUserProperties(view, writer, factory);

    for (Annotation annotation : view.getAnnotations()) {

      // The segment's profile is passed in so that each annotation's type can be checked against
      // it.
      write(annotation, view.getAnnotationProfile(), writer, factory);

    }

    end(writer, factory, "page");

    fireWriteReadDone(index);

  }


  private void write(final Annotation annotation, final AnnotationProfile profile, final XMLEventWriter writer,
      final XMLEventFactory factory) throws XMLStreamException {

    // Both checks run before any event is written for this annotation, so a rejected annotation
    // adds nothing to the output for itself.
    if (null == annotation.getType())
      throw new IllegalArgumentException("Annotation does not have a type");

    if (!profile.contains(annotation.getType()))
      throw new IllegalArgumentException("Annotation's profile does not match the page segment's profile");

    start(writer, factory, "annotation");

    if (null != annotation.getID())
      attribute(writer, factory, ID, annotation.getID());
    // type is the only attribute that is always written. The id, author and timestamp attributes
    // appear only when they are non-null.
    attribute(writer, factory, TYPE, AnnotationType.getArchetypeName(annotation.getType()));

    if (null != annotation.getCreatedBy())
      attribute(writer, factory, CREATED_BY, annotation.getCreatedBy());
    if (null != annotation.getCreatedAt())
      attribute(writer, factory, CREATED_AT, toXML(annotation.getCreatedAt()));

    if (null != annotation.getLastModifiedBy())
      attribute(writer, factory, LAST_MODIFIED_BY, annotation.getLastModifiedBy());
    if (null != annotation.getLastModifiedAt())
      attribute(writer, factory, LAST_MODIFIED_AT, toXML(annotation.getLastModifiedAt()));

    // Inside an annotation, user properties always come before the typed properties.
    writeUserProperties(annotation, writer, factory);
    writeAnnotationProperties(annotation, writer, factory);

    end(writer, factory, "annotation");
  }


  private void writeAnnotationProperties(Annotation annotation, XMLEventWriter writer, XMLEventFactory factory)
      throws XMLStreamException {

    // The properties element is written even when every property profile is virtual, in which case
    // it is empty.
    start(writer, factory, "properties");

    for (PropertyProfile profile : annotation.getType().getPropertyProfiles()) {
      // Virtual properties are skipped. The value of each other property is read from the
      // annotation through the cached bean accessor for its profile.
      if (!profile.isVirtual())
        writeProperty(annotation, writer, factory, profile.getPropertyName(), AnnotationBeanPropertyCache.get(profile)
            .get(annotation), false);
    }

    end(writer, factory, "properties");
  }


  private void writeUserProperties(PropertiesProvider propProvider, XMLEventWriter writer, XMLEventFactory factory)
      throws XMLStreamException {

    // An empty property map produces no user-properties element at all, not even an empty one.
    if (propProvider.getProperties().isEmpty())
      return;

    start(writer, factory, "user-properties");
    for (Iterator<Map.Entry<String, Object>> iter = propProvider.getProperties().entrySet().iterator(); iter.hasNext();) {
      final Map.Entry<String, Object> entry = iter.next();
      // Entries with a null key are skipped. A null value is still written, as a null element.
      if (null != entry.getKey())
        writeProperty(propProvider, writer, factory, entry.getKey(), entry.getValue(), false);
    }

    end(writer, factory, "user-properties");
  }


  /**
   * A null value is written as a property containing an empty null element. Any other value needs
   * a converter that accepts it; if none does, nothing is written for the property. Both call
   * sites pass false here, so such a value only causes a warning.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void writeProperty(Object propProvider, XMLEventWriter writer, XMLEventFactory factory, String name,
      Object value, boolean failOnNonConvertible) throws XMLStreamException {
    if (null == value) {
      start(writer, factory, "property");
      attribute(writer, factory, NAME, name);

      start(writer, factory, "null");
      end(writer, factory, "null");

      end(writer, factory, "property");
    } else {
      final XMLConverter converter = findConverter(value.getClass());

      // canConvertToXML lets a converter reject a particular value even though its class matched.
      if (null != converter && converter.canConvertToXML(value)) {

        start(writer, factory, "property");
        attribute(writer, factory, NAME, name);

        converter.toXML(value, writer, factory);

        end(writer, factory, "property");
      } else if (failOnNonConvertible) {
        throw new XMLStreamException("Encountered non-convertible property of " + propProvider + ": " + name);
      } else {
        LOGGER.warn("Ignoring non-convertible property of " + propProvider + ": " + name);
      }
    }
  }


  private void end(final XMLEventWriter writer, final XMLEventFactory factory, String name) throws XMLStreamException {
    writer.add(factory.createEndElement("", DEFAULT_NAMESPACE, name));
  }


  private void start(final XMLEventWriter writer, final XMLEventFactory factory, String name)
      throws XMLStreamException {
    writer.add(factory.createStartElement("", DEFAULT_NAMESPACE, name));
  }


  private void attribute(final XMLEventWriter writer, final XMLEventFactory factory, QName name, String value)
      throws XMLStreamException {
    writer.add(factory.createAttribute(name, value));
  }


  /**
   * Looks up a converter in this order: the exact class, then the superclass chain, then the
   * directly implemented interfaces, then a deep search through superinterfaces. For example, a
   * Double finds no exact entry, and its superclass Number yields the NumberConverter. A
   * GeneralPath reaches the PathConverter through its superclass Path2D.
   */
  @SuppressWarnings("unchecked")
  private <C> XMLConverter<Object> findConverter(Class<C> cls) {

    // The map is filled once, from the registered XMLConverter providers.
    if (null == converters) {

      converters = new HashMap<Class<?>, XMLConverter<?>>();

      Iterator<XMLConverter> it = ServiceRegistry.lookupProviders(XMLConverter.class);

      while (it.hasNext()) {

        final XMLConverter<?> c = it.next();

        // When two providers declare the same value type, the one iterated later replaces the
        // earlier one.
        converters.put(c.getValueType(), c);

      }

    }

    XMLConverter<?> result = converters.get(cls);
    if (null != result)
      return (XMLConverter<Object>) result;

    for (Class<?> c = cls.getSuperclass(); null != c; c = c.getSuperclass()) {
      XMLConverter<?> converter = converters.get(c);
      if (null != converter) {
        LOGGER.debug("Using a " + converter.getClass() + " to convert a " + cls);
        // The match is stored under the concrete class, so the next lookup for that class is a
        // direct hit.
        converters.put(cls, converter);
        return (XMLConverter<Object>) converter;
      }
    }

    // The shallow pass checks the interfaces declared by the class and by each of its superclasses
    // before any superinterface is considered.
    XMLConverter<?> converter = findConverterForInterfaces(cls, false);
    if (null != converter) {
      LOGGER.debug("Using a " + converter.getClass() + " to convert a " + cls);
      converters.put(cls, converter);
      return (XMLConverter<Object>) converter;
    }

    converter = findConverterForInterfaces(cls, true);
    if (null != converter) {
      LOGGER.debug("Using a " + converter.getClass() + " to convert a " + cls);
      converters.put(cls, converter);
      return (XMLConverter<Object>) converter;
    }

    // A miss is not stored, so a class without a converter goes through the full search every time
    // it appears.
    return null;
  }


  /**
   * Checks the interfaces declared directly by cls and returns the first one that has a converter.
   * When search is true, it also descends depth-first into each interface's superinterfaces.
   * Finally, it repeats the same check for every superclass of cls.
   */
  private XMLConverter<?> findConverterForInterfaces(Class<?> cls, boolean search) {

    Class<?>[] interfaces = cls.getInterfaces();

    for (Class<?> i : interfaces) {

      XMLConverter<?> c = converters.get(i);
      if (null != c)
        return (XMLConverter<?>) c;

      if (search) {
        c = findConverterForInterfaces(i, true);
        if (null != c)
          return c;
      }

    }

    // For an interface, getSuperclass returns null, so during recursion this loop does nothing.
    for (Class<?> superCls = cls.getSuperclass(); null != superCls; superCls = superCls.getSuperclass()) {
      final XMLConverter<?> c = findConverterForInterfaces(superCls, search);
      if (null != c)
        return c;
    }

    return null;
  }


  private String toXML(Date date) {
    String tz = tzFormatter.format(date);

    // The "Z" pattern gives an offset such as "+0100". Splitting it after three characters turns
    // that into "+01:00", which is appended directly after the seconds.
    return formatter.format(date) + tz.substring(0, 3) + ":" + tz.substring(3);

  }
}
