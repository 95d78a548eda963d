package com.belsatro.jadice.format.annotation.converters;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

/**
 * Interface for XML converter classes. An implementation converts between a specific type and xml.
 * 
 * @param <V>
 *            the type that is handled by this converter
 */
public interface XMLConverter<V> {

	/**
	 * Returns the type this converter handles.
	 * 
	 * @return the value type
	 */
	public Class<V> getValueType();

	/**
	 * The namespace to use for the elements produced by the converter.
	 * 
	 * @return the namespace
	 */
	public String getNamespace();

	/**
	 * Names of the outermost element in the xml produced by the converter.
	 * 
	 * @return the start element names
	 */
	public String[] getElementNames();

	/**
	 * Converts the value to xml. The xml should start with one of the elements {@link #getElementNames()}. The
	 * following xml is valid:
	 * 
	 * <pre>
	 * &lt;string&gt;my value&lt;/string&gt;
	 * </pre>
	 * 
	 * @param value
	 *            the value
	 * @param w
	 *            the {@link XMLEventWriter} to use
	 * @param e
	 *            the {@link XMLEventFactory} to use
	 */
	public void toXML(V value, XMLEventWriter w, XMLEventFactory e) throws XMLStreamException;

	/**
	 * Converts the xml back to a value.
	 * 
	 * @param element
	 *            the current start element (with type {@link #getValueType()})
	 * @param r
	 *            the {@link XMLEventReader} to read from
	 */
	public V fromXML(StartElement element, XMLEventReader r) throws XMLStreamException;

	/**
	 * Test whether the converter can handle a certain value.
	 * <p>
	 * Note that it is difficult to implement a reliable manner to check for serialization, but this will work in most
	 * cases: <code>new ObjectOutputStream(new OutputStream() {public void write(int b)throws IOException{}}).writeObject(o)</code>
	 * 
	 * @param value
	 *            the value
	 * @return <code>true</code> if the converter can convert the value
	 */
	boolean canConvertToXML(V value);

}
