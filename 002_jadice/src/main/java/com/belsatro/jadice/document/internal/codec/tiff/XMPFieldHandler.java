/*
 * Turns the raw bytes of an XMP field into a namespace-aware DOM Document when the field is read.
 * Parser and configuration failures reach the caller as an IOException that carries the original
 * error as its cause. On validation, the field type is reported as UNDEFINED whatever the value
 * is.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * {@link FieldHandler} for XMP data.
 */
public class XMPFieldHandler extends FieldHandler {

	/**
	 * @see FieldHandler#unmarshalFieldValue(Field, Object)
	 */
	@Override
	public Object unmarshalFieldValue(final Field f, final Object inputValue) throws IOException {
		// parse XMP
		try {
			// A new factory is created on every call, so no parser state is shared between fields.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps the namespace URIs of XMP's elements and attributes in the
			// resulting DOM.
			dbf.setNamespaceAware(true);
			// do not resolve external entities or DTDs from the embedded data
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			// The parsed org.w3c.dom.Document itself becomes the field's unmarshalled value.
			return docBuilder.parse(f.getValueAsStream());
		} catch (SAXException e) {
			// The cause is attached with initCause after construction, so getCause still returns
			// the SAX error.
			IOException e2 = new IOException("Can't parse XMP data");
			e2.initCause(e);
			throw e2;
		} catch (ParserConfigurationException e) {
			IOException e2 = new IOException("Can't parse XMP data");
			e2.initCause(e);
			throw e2;
		}
	}

	@Override
	public int writeData(final Field f, final IFD ifd, final ImageOutputStream os) throws IOException {
		return -1;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.codec.tiff.FieldHandler#validateValue(com.belsatro.jadice.document.internal.codec.tiff.Field,
	 *      java.lang.Object)
	 */
	@Override
	public Field.FieldType validateValue(final Field field, final Object value) {
		// The result does not depend on the value passed in.
		return Field.FieldType.UNDEFINED;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.codec.tiff.FieldHandler#normalizeValue(com.belsatro.jadice.document.internal.codec.tiff.Field,
	 *      java.lang.Object)
	 */
	@Override
	public Object normalizeValue(final Field field, final Object value) {
		return super.normalizeValue(field, value);
	}
}
