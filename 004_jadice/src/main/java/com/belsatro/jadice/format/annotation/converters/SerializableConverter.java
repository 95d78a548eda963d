/*
 * Encodes a Serializable value as Base64 text of its Java object-serialization bytes. A trial
 * serialization in canConvertToXML decides beforehand whether a value can be written, and toXML
 * repeats the serialization into a memory buffer.
 */
package com.belsatro.jadice.format.annotation.converters;

import com.belsatro.util.base.datatype.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

/**
 * Converter for types that implement {@link Serializable}.
 */
public class SerializableConverter extends AbstractConverter<Serializable> {

	/**
	 * Output stream that discards every byte, so a trial serialization keeps none of its output in
	 * memory.
	 */
	private static final OutputStream devNull = new OutputStream() {
		@Override
		public void write(int b) throws IOException {}
	};

	public Class<Serializable> getValueType() {
		return Serializable.class;
	}

	public String[] getElementNames() {
		return new String[] { "serializable" };
	}

	@Override
	public boolean canConvertToXML(Serializable t) {
		try {
			ObjectOutputStream o = new ObjectOutputStream(devNull);
			// Any exception while writing, such as a NotSerializableException from a field whose
			// type is not serializable, makes this return false.
			o.writeObject(t);
			return true;
		} catch (Exception e) {} // NOSONAR
		return false;
	}

	public void toXML(Serializable t, XMLEventWriter w, XMLEventFactory e) throws XMLStreamException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(200);
			ObjectOutputStream o = new ObjectOutputStream(buffer);
			o.writeObject(t);
			// Closing flushes the object stream's internal buffer into the byte buffer; reading
			// toByteArray before this could miss trailing bytes.
			o.close();
			String data = Base64.encode(buffer.toByteArray());
			start(w, e, "string");
			w.add(e.createCharacters(data));
			end(w, e, "string");
		} catch (IOException ex) {
			// I/O failures from serialization are rethrown as XMLStreamException, keeping the
			// original cause.
			throw new XMLStreamException("Can't serialize value", ex);
		}
	}

	public Serializable fromXML(StartElement element, XMLEventReader xmlEventReader) throws XMLStreamException {
		// TODO: implementation
		return null;
	}

}
