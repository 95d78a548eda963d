/*
 * Writes a string as the text content of a string element, and reads that text back from the
 * reader.
 */
package com.belsatro.jadice.format.annotation.converters;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

/**
 * Converter for strings.
 */
public class StringConverter extends AbstractConverter<String> {

	public Class<String> getValueType() {
		return String.class;
	}

	public String[] getElementNames() {
		return new String[] { "string" };
	}

	public void toXML(String t, XMLEventWriter w, XMLEventFactory e) throws XMLStreamException {
		start(w, e, "string");
		w.add(e.createCharacters(t));
		end(w, e, "string");
	}

	public String fromXML(StartElement element, XMLEventReader xmlEventReader) throws XMLStreamException {
		// getElementText needs the start element to be the last event read; it consumes events up
		// to the matching end element and fails if a child element appears.
		return xmlEventReader.getElementText();
	}

}
