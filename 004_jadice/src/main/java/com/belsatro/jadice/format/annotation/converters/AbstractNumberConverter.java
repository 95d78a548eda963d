/*
 * Base for converters that write a number as the text of a single element named by
 * getElementNames()[0] and read it back with the subclass's parse method.
 */
package com.belsatro.jadice.format.annotation.converters;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

/**
 * A converter for numeric values.
 */
public abstract class AbstractNumberConverter<V extends Number> extends AbstractConverter<V> {

  public void toXML(Number value, XMLEventWriter writer, XMLEventFactory factory) throws XMLStreamException {

    final String elementName = getElementNames()[0];
    start(writer, factory, elementName);
    // The text is whatever toString gives. For example, a Float of 1.5 is written as
    // <float>1.5</float>.
    writer.add(factory.createCharacters(value.toString()));
    end(writer, factory, elementName);
  }


  @SuppressWarnings("unchecked")
  public V fromXML(StartElement event, XMLEventReader reader) throws XMLStreamException {
    try {
      // getElementText reads up to and including the matching end element. A NumberFormatException
      // from parse is rethrown as an XMLStreamException that carries the start element's location.
      return parse(reader.getElementText());
    } catch (NumberFormatException e) {
      throw new XMLStreamException("Can't parse " + getElementNames()[0], event.getLocation());
    }
  }


  protected abstract V parse(String text);
}
