/*
 * Base class for the annotation converters. It gives them element and attribute helpers that use
 * the writer's namespace with an empty prefix, so converter output joins the default namespace
 * declared on the root.
 */
package com.belsatro.jadice.format.annotation.converters;

import com.belsatro.jadice.format.annotation.JadiceAnnotationWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public abstract class AbstractConverter<V> implements XMLConverter<V> {

  public String getNamespace() {
    return JadiceAnnotationWriter.DEFAULT_NAMESPACE;
  }


  protected void end(final XMLEventWriter writer, final XMLEventFactory factory, String name) throws XMLStreamException {
    writer.add(factory.createEndElement("", JadiceAnnotationWriter.DEFAULT_NAMESPACE, name));
  }


  protected void start(final XMLEventWriter writer, final XMLEventFactory factory, String name)
      throws XMLStreamException {
    writer.add(factory.createStartElement("", JadiceAnnotationWriter.DEFAULT_NAMESPACE, name));
  }

  /**
   * By default every value of type V is accepted. The writer calls this check before it opens the
   * property wrapper.
   */
  public boolean canConvertToXML(V value) {
    return true;
  }

  protected void attribute(final XMLEventWriter writer, final XMLEventFactory factory, QName name, String value)
   throws XMLStreamException {
    writer.add(factory.createAttribute(name, value));
  }

}
