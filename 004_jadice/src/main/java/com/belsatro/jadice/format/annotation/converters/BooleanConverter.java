/*
 * Writes a Boolean as an empty element whose name is the value itself, and reads it back from the
 * element name alone.
 */
package com.belsatro.jadice.format.annotation.converters;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

public class BooleanConverter extends AbstractConverter<Boolean> {

  public Class<Boolean> getValueType() {
    return Boolean.class;
  }


  public String[] getElementNames() {
    return new String[] {"true", "false"};
  }


  public void toXML(Boolean value, XMLEventWriter writer, XMLEventFactory factory) throws XMLStreamException {
    // For example, true becomes <true/> and false becomes <false/>; no text content is written.
    start(writer, factory, value ? "true" : "false");
    end(writer, factory, value ? "true" : "false");
  }


  @SuppressWarnings("unchecked")
  public Boolean fromXML(StartElement event, XMLEventReader reader) throws XMLStreamException {
    // The value comes only from the element's local name; the reader is not advanced. Any name
    // other than true or false is rejected with its location.
    if (event.getName().getLocalPart().equals("true"))
      return Boolean.TRUE;
    else if (event.getName().getLocalPart().equals("false"))
      return Boolean.FALSE;

    throw new XMLStreamException("Unexpected element name: " + event.getName(), event.getLocation());
  }
}
