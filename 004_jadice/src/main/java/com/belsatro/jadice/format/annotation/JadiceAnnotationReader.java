/*
 * Reads the jadice annotation XML format with a StAX event reader and turns each page element into
 * an AnnotationPageSegment that it hands to the processor. doRead opens the stream. read checks
 * the annotations root and picks the profile, and readPage builds one segment per page.
 * readAnnotation, readUserProperties and readAnnotationProperties descend into the child elements,
 * each looping on nextTag until it meets its own end tag. Property values are decoded by
 * XMLConverter services, which are looked up lazily by the qualified name of the value element.
 * Resolved profiles and the converter map sit in instance fields that are never cleared, so they
 * persist across calls to doRead on the same reader.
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
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.jadice.format.annotation.converters.XMLConverter;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class JadiceAnnotationReader extends FormatReader {
  private final static Logger LOGGER = LoggerFactory.getLogger(JadiceAnnotationReader.class);

  /**
   * Element names live in the writer's namespace, so reader and writer must agree on it; the
   * attribute names below have no namespace.
   */
  static final QName E_ANNOTATIONS = new QName(JadiceAnnotationWriter.DEFAULT_NAMESPACE, "annotations");

  static final QName E_PAGE = new QName(JadiceAnnotationWriter.DEFAULT_NAMESPACE, "page");

  static final QName E_ANNOTATION = new QName(JadiceAnnotationWriter.DEFAULT_NAMESPACE, "annotation");

  static final QName E_PROPERTIES = new QName(JadiceAnnotationWriter.DEFAULT_NAMESPACE, "properties");

  static final QName E_USER_PROPERTIES = new QName(JadiceAnnotationWriter.DEFAULT_NAMESPACE, "user-properties");

  static final QName E_PROPERTY = new QName(JadiceAnnotationWriter.DEFAULT_NAMESPACE, "property");

  static final QName A_NAME = new QName("name");

  static final QName A_PROFILE = new QName("profile");

  static final QName A_INDEX = new QName("index");

  static final QName A_ID = new QName("id");

  static final QName A_TYPE = new QName("type");

  static final QName A_CREATED_BY = new QName("created-by");

  static final QName A_CREATED_AT = new QName("created-at");

  static final QName A_LAST_MODIFIED_BY = new QName("last-modified-by");

  static final QName A_LAST_MODIFIED_AT = new QName("last-modified-at");

  /**
   * The pattern has no time zone, so SimpleDateFormat reads timestamps in the JVM's default zone.
   * The instance is shared by every call to fromXML on this reader.
   */
  private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$

  /**
   * Built on the first findConverter call and then reused; it maps the qualified name of a value
   * element to its converter.
   */
  private Map<QName, XMLConverter<?>> converters;

  /**
   * Caches profiles resolved by name through getAnnotationProfile so that each name is located
   * only once per reader instance.
   */
  private final Map<String, AnnotationProfile> annotationProfiles = new HashMap<String, AnnotationProfile>();

  /**
   * Creates a StAX event reader over the parameter stream and passes all parsing to read, together
   * with the reader settings.
   */
  @Override
  protected void doRead(ReaderParameters param, FormatReaderProcessor processor) throws IOException,
    JadiceException {
    // The settings are used without a null check, and their encoding (UTF-8 by default) is passed
    // to the StAX reader. Any XMLStreamException from parsing is rethrown as a JadiceException.
    JadiceAnnotationReaderSettings settings = param.getControls().getSettings(
      JadiceAnnotationReaderSettings.class);
    try {
      final XMLInputFactory factory = XMLInputFactory.newInstance();
      // do not resolve external entities
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      final XMLEventReader reader = factory.createXMLEventReader(param.getStream(), settings.getEncoding());
      read(reader, param, processor, settings);
    }
    catch (final XMLStreamException e) {
      throw new JadiceException(AnnotationLogMessages.XML_READ_FAILED, e);
    }
  }

  private void read(XMLEventReader reader, ReaderParameters param, FormatReaderProcessor processor,
    JadiceAnnotationReaderSettings settings) throws XMLStreamException, JadiceException {
    // The first tag must be an annotations element in the writer's namespace; anything else throws
    // an XMLStreamException here.
    final StartElement startElement = expectStart(reader, "annotations");
    final Attribute rootProfile = startElement.getAttributeByName(A_PROFILE);
    // The profile is chosen in this order: a profile set in the settings, then the root's profile
    // attribute (which must resolve, or a JadiceException follows), then the default profile.
    final AnnotationProfile master;
    if (null != settings.getAnnotationProfile())
      master = settings.getAnnotationProfile(); // specific profile overwrites everything
    else if (null != rootProfile)
      master = getAnnotationProfile(rootProfile.getValue());
    else
      master = AnnotationProfile.getDefaultProfile();

    // Once cancellation is requested the loop simply stops, leaving the remaining pages unread and
    // throwing no error.
    while (!(processor.isCancelRequested())) {
      final XMLEvent event = reader.nextTag();
      if (event.isEndElement() && event.asEndElement().getName().equals(E_ANNOTATIONS))
        break;

      // Only page elements may appear directly under the root; any other tag is rejected.
      if (event.isStartElement() && event.asStartElement().getName().equals(E_PAGE))
        readPage(event.asStartElement(), reader, param, processor, settings, master);
      else
        throwUnexpectedElement(event);
    }
  }

  /**
   * Shared by all the loops to reject a tag they do not expect; it always throws, and the message
   * carries the event's location.
   */
  protected void throwUnexpectedElement(XMLEvent event) throws XMLStreamException {
    throw new XMLStreamException("Unexpected element " + event, event.getLocation());
  }

  private void readPage(StartElement elem, XMLEventReader reader, ReaderParameters param,
    FormatReaderProcessor processor, JadiceAnnotationReaderSettings settings, AnnotationProfile master)
    throws XMLStreamException, JadiceException {
    int page;
    final Attribute indexAttr = elem.getAttributeByName(A_INDEX);
    // A non-numeric index makes Integer.parseInt throw NumberFormatException, which is unchecked
    // and is not caught here or in doRead.
    if (null != indexAttr)
      page = Integer.parseInt(indexAttr.getValue());
    else
      throw new XMLStreamException("missing 'index' attribute", elem.getLocation());

    // The processor is told a page has started before its segment is built or any child is parsed.
    processor.readStarted(page);

    // A page's own profile attribute replaces the root profile for this page only, unless the
    // settings fix a profile. For example, with root profile A, page profile B and no settings
    // profile, annotations on this page are typed against B.
    AnnotationProfile master2 = master;
    final Attribute profile = elem.getAttributeByName(A_PROFILE);
    if (null != profile && null == settings.getAnnotationProfile())
      master2 = getAnnotationProfile(profile.getValue());

    final AnnotationPageSegment aps = new AnnotationPageSegment(new DefaultPageSegmentSource(param,
      JadiceAnnotationFormat.INSTANCE, page));
    aps.setAnnotationProfile(master2);

    while (!(processor.isCancelRequested())) {
      final XMLEvent event = reader.nextTag();
      if (event.isEndElement() && event.asEndElement().getName().equals(E_PAGE))
        break;

      // Page-level user properties are stored on the segment itself, which is passed as the
      // PropertiesProvider.
      if (event.isStartElement() && event.asStartElement().getName().equals(E_USER_PROPERTIES))
        readUserProperties(event.asStartElement(), reader, processor, settings, master2, aps);
      else if (event.isStartElement() && event.asStartElement().getName().equals(E_ANNOTATION)) {
        final Annotation annotation = readAnnotation(event.asStartElement(), reader, processor, settings, master2);
        // The modified flag is cleared first, so an annotation freshly loaded from XML starts out
        // unmodified. Then two marker properties are added to record that it came from this
        // reader.
        annotation.clearModified();
        annotation.getProperties().put("annotation_initial", Boolean.TRUE.toString());
        annotation.getProperties().put("annotation_description", "Jadice XML");
        aps.addAnnotation(annotation);

      }
      else
        throwUnexpectedElement(event);
    }
    // run the customizer after all annotations have been read
    this.applyAnnotationCustomizer(aps, settings);
    // The segment is still handed over if cancellation cut the page loop short, so it may hold
    // only part of the page's annotations.
    processor.processPageSegment(aps, page, DocumentLayer.ANNOTATIONS, null, null);
  }

  /**
   * A name that cannot be located throws PROFILE_NOT_FOUND and is not cached, so a later call
   * retries the lookup.
   */
  private AnnotationProfile getAnnotationProfile(String name) throws JadiceException {
    AnnotationProfile ap = annotationProfiles.get(name);
    if (null == ap) {
      ap = AnnotationProfile.locateByName(name);
      if (null == ap)
        throw new JadiceException(AnnotationLogMessages.PROFILE_NOT_FOUND, name);

      annotationProfiles.put(name, ap);
    }
    return ap;
  }

  private void readUserProperties(StartElement elem, XMLEventReader reader, FormatReaderProcessor processor,
    JadiceAnnotationReaderSettings settings, AnnotationProfile master, PropertiesProvider annotation)
    throws XMLStreamException {
    // This loop has no cancellation check; it runs until the closing user-properties tag or an
    // error.
    while (true) {
      final XMLEvent event = reader.nextTag();
      if (event.isEndElement() && event.asEndElement().getName().equals(E_USER_PROPERTIES))
        break;

      if (event.isStartElement() && event.asStartElement().getName().equals(E_PROPERTY)) {
        final StartElement property = event.asStartElement();
        final Attribute name = property.getAttributeByName(A_NAME);
        if (null != name) {
          // :TRICKY: Type information is encoded as an element.
          final Object value = readPropertyValue(property, reader);
          annotation.getProperties().put(name.getValue(), value);
        }
        else
          throw new XMLStreamException("missing 'name' attribute", event.getLocation());
      }
      else
        throwUnexpectedElement(event);
    }
  }

  /**
   * The property element's first child must be a value element, and the converter is chosen by
   * that element's qualified name. A value element with no registered converter is an error.
   */
  private Object readPropertyValue(StartElement elem, XMLEventReader reader) throws XMLStreamException {
    final XMLEvent nextTag = reader.nextTag();
    if (!nextTag.isStartElement())
      throwUnexpectedElement(nextTag);
    final StartElement val = (StartElement) nextTag;

    final XMLConverter<?> conv = findConverter(val.getName());

    if (null != conv) {
      final Object value = conv.fromXML(val, reader);
      // before we look for the end of the value element, we may have
      // the end for the property tag. So we have to allow both here...
      if (expectEnd(reader, val.getName(), E_PROPERTY) == val.getName()) {
        expectEnd(reader, E_PROPERTY);
      }
      return value;
    }
    else
      throw new XMLStreamException("No converter found for property of type " + val.getName(), nextTag.getLocation());
  }

  /**
   * This is not synchronized; the map is filled from the service registry on first use.
   */
  private XMLConverter<?> findConverter(QName name) {
    if (null == converters)
    // lazy init
    {
      converters = new HashMap<QName, XMLConverter<?>>();
      Iterator<?> iterator = ServiceRegistry.lookupProviders(XMLConverter.class);
      while (iterator.hasNext()) {
        final XMLConverter<?> c = (XMLConverter<?>) iterator.next();
        // Each converter is registered under every element name it declares. If two converters
        // declare the same namespace and name, the one iterated later replaces the earlier in the
        // map.
        for (final String elemName : c.getElementNames())
          converters.put(new QName(c.getNamespace(), elemName), c);
      }
    }
    return converters.get(name);
  }

  private Annotation readAnnotation(StartElement elem, XMLEventReader reader, FormatReaderProcessor processor,
    JadiceAnnotationReaderSettings settings, AnnotationProfile master) throws XMLStreamException,
    JadiceException {
    final Attribute attrType = elem.getAttributeByName(A_TYPE);
    final AnnotationType type;
    if (null != attrType) {
      // The type is resolved in the profile in force for the page. A type name that profile does
      // not define aborts reading with an XMLStreamException.
      type = master.getType(attrType.getValue());
      if (null == type)
        throw new XMLStreamException("Type " + attrType.getValue() + " was not found in profile "
          + master.getName(), elem.getLocation());
    }
    else
      throw new XMLStreamException("missing 'type' attribute", elem.getLocation());

    // Everything inside this try, including XMLStreamExceptions from nested elements and bean
    // setter failures, is rethrown as a JadiceException with XML_READ_FAILED.
    try {
      Annotation a = type.createNewInstance();
      final Attribute attrId = elem.getAttributeByName(A_ID);
      if (null != attrId)
        a.setID(attrId.getValue());

      final Attribute attrCreatedBy = elem.getAttributeByName(A_CREATED_BY);
      if (null != attrCreatedBy)
        a.setCreatedBy(attrCreatedBy.getValue());

      final Attribute attrCreatedAt = elem.getAttributeByName(A_CREATED_AT);
      if (null != attrCreatedAt)
        a.setCreationTimestamp(fromXML(attrCreatedAt.getValue()));

      final Attribute attrLastModifiedBy = elem.getAttributeByName(A_LAST_MODIFIED_BY);
      if (null != attrLastModifiedBy)
        a.setLastModifiedBy(attrLastModifiedBy.getValue());

      while (true) {
        final XMLEvent event = reader.nextTag();
        if (event.isEndElement() && event.asEndElement().getName().equals(E_ANNOTATION))
          break;

        if (event.isStartElement() && event.asStartElement().getName().equals(E_USER_PROPERTIES))
          readUserProperties(event.asStartElement(), reader, processor, settings, master, a);
        else if (event.isStartElement() && event.asStartElement().getName().equals(E_PROPERTIES))
          readAnnotationProperties(event.asStartElement(), reader, processor, settings, type, a);
        else
          throwUnexpectedElement(event);
      }

      // The last-modified timestamp is applied only after all child properties have been set, so
      // property setters run before it.
      final Attribute attrLastModifiedAt = elem.getAttributeByName(A_LAST_MODIFIED_AT);
      if (null != attrLastModifiedAt)
        a.setModifyTimestamp(fromXML(attrLastModifiedAt.getValue()));

      return a;
    }
    catch (Exception ex) {
      throw new JadiceException(AnnotationLogMessages.XML_READ_FAILED, ex);
    }
  }

  private void readAnnotationProperties(StartElement elem, XMLEventReader reader,
    FormatReaderProcessor processor, JadiceAnnotationReaderSettings settings, AnnotationType type, Annotation a)
    throws XMLStreamException {
    while (true) {
      final XMLEvent event = reader.nextTag();
      if (event.isEndElement() && event.asEndElement().getName().equals(E_PROPERTIES))
        break;

      if (event.isStartElement() && event.asStartElement().getName().equals(E_PROPERTY)) {
        final StartElement property = event.asStartElement();
        final Attribute name = property.getAttributeByName(A_NAME);
        if (null != name) {
          // Properties are checked against the annotation type's property profiles by name.
          final PropertyProfile pp = type.getPropertyProfile(name.getValue());

          if (null == pp) {
            // By default an undefined property aborts the read. When the settings allow it, the
            // property is logged and its value is still parsed and thrown away, so the event
            // reader moves past the whole property element. Parsing it still needs a matching
            // converter.
            if (!settings.isIgnoreUndefinedAnnotationProperty())
              throw new XMLStreamException("A property references the undefined property " + name.getValue()
                + " for annotation type " + type.getName(), event.getLocation());
            else {
              LOGGER.warn("A property references the undefined property " + name.getValue() + " for annotation type "
                + type.getName());
              // skip this property
              readPropertyValue(property, reader);
            }
          }
          else {

            final Object value = readPropertyValue(property, reader);
            // The decoded value is written to the annotation through the cached bean property for
            // this profile entry.
            BeanProperty bp = AnnotationBeanPropertyCache.get(pp);
            bp.set(a, value);
          }
        }
        else
          throw new XMLStreamException("missing 'name' attribute", event.getLocation());
      }
      else
        throwUnexpectedElement(event);
    }
  }

  /**
   * DateFormat.parse reads from the start of the string and may ignore trailing text, such as
   * fractional seconds or a zone suffix. It returns null instead of throwing when the text cannot
   * be parsed.
   */
  private Date fromXML(String date) {
    try {
      return formatter.parse(date);
    }
    catch (final ParseException e) {
      return null;
    }
  }

  /**
   * The tag must be a start element in the writer's namespace whose local name equals one of the
   * expected names; any other tag, including an end tag, throws.
   */
  private StartElement expectStart(XMLEventReader reader, String... expected) throws XMLStreamException {
    final XMLEvent nextTag = reader.nextTag();
    if (nextTag.isStartElement()) {
      final StartElement se = nextTag.asStartElement();
      final QName name = se.getName();

      if (name.getNamespaceURI().equals(JadiceAnnotationWriter.DEFAULT_NAMESPACE)) {
        final String localPart = name.getLocalPart();
        for (final String e : expected)
          if (localPart.equals(e))
            return se;
      }
    }

    throw new XMLStreamException("Unexpected element " + nextTag, nextTag.getLocation());
  }

  /**
   * Only the next tag is checked. It must be an end element whose name equals one of the expected
   * names, and the matching element of the expected array itself is returned, so callers can
   * compare by identity.
   */
  private QName expectEnd(XMLEventReader reader, QName... expected) throws XMLStreamException {
    XMLEvent nextTag = reader.nextTag();
    if (!nextTag.isEndElement())
      throwUnexpectedElement(nextTag);

    for (QName e : expected)
      if (nextTag.asEndElement().getName().equals(e))
        return e;
    throwUnexpectedElement(nextTag);
    // the compiler does not recognize that the above statement will
    // always throw an exception...
    return null;
  }

  /**
   * Applys the customizing logic to the given annotations if the {@link JadiceAnnotationReaderSettings#getAnnotationCustomizers()} is not <code>null</code>.
   *
   * @param segment The {@link AnnotationPageSegment} which contains the read annotations
   * @param settings Contains additional settings for the reading.
   *
   * @see Annotations#runCustomizers(Annotation, AnnotationPageSegment, java.util.List)
   */
  private void applyAnnotationCustomizer(AnnotationPageSegment segment, JadiceAnnotationReaderSettings settings) {
    List customizers = settings.getAnnotationCustomizers();
    // With no customizers configured, the segment is left unchanged.
    if (customizers == null)
      return;

    // Customizers run once per annotation, with the whole segment as context, and the time taken
    // for each annotation is logged at debug level.
    for (Annotation annotation : segment.getAnnotations()) {
      LOGGER.debug("Start annotation customizer(s).");
      long startTime = System.currentTimeMillis();
      Annotations.runCustomizers(annotation, segment, customizers);
      long endTime = System.currentTimeMillis();
      LOGGER.debug("Annotation customizer(s) finished. Took " + (endTime - startTime) + " ms.");
    }
  }
}
