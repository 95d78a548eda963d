/*
 * Converts a Rectangle2D to a rectangle element with x, y, width and height attributes, and reads
 * such an element back into a Rectangle2D.Float. Writing and reading use the same four attribute
 * names. A missing attribute or non-numeric text ends in an XMLStreamException carrying the
 * element's location.
 */
package com.belsatro.jadice.format.annotation.converters;

import java.awt.geom.Rectangle2D;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

/**
 * Converter for rectangles.
 */
public class RectangleConverter extends AbstractConverter<Rectangle2D> {

	private static final QName X = new QName("x");
	private static final QName Y = new QName("y");
	private static final QName WIDTH = new QName("width");
	private static final QName HEIGHT = new QName("height");

	public Class<Rectangle2D> getValueType() {
		return Rectangle2D.class;
	}

	public String[] getElementNames() {
		return new String[] { "rectangle" };
	}

	public void toXML(Rectangle2D t, XMLEventWriter w, XMLEventFactory e) throws XMLStreamException {
		start(w, e, "rectangle");
		// Each value is written with Double.toString, so a rectangle at (0, 10) sized 20 by 5
		// gives x "0.0", y "10.0", width "20.0" and height "5.0".
		attribute(w, e, X, Double.toString(t.getX()));
		attribute(w, e, Y, Double.toString(t.getY()));
		attribute(w, e, WIDTH, Double.toString(t.getWidth()));
		attribute(w, e, HEIGHT, Double.toString(t.getHeight()));
		end(w, e, "rectangle");
	}

	public Rectangle2D fromXML(StartElement element, XMLEventReader xmlEventReader) throws XMLStreamException {
		try {
			Attribute x = element.getAttributeByName(X);
			Attribute y = element.getAttributeByName(Y);
			Attribute width = element.getAttributeByName(WIDTH);
			Attribute height = element.getAttributeByName(HEIGHT);
			// All four attributes are required, and one absent attribute rejects the whole element
			// before any parsing, so no partial rectangle is built.
			if (null == x || null == y || null == width || null == height) {
				throw new XMLStreamException("Missing x/y/width/height attribute", element.getLocation());
			}
			float vx = Float.parseFloat(x.getValue());
			float vy = Float.parseFloat(y.getValue());
			float vwidth = Float.parseFloat(width.getValue());
			float vheight = Float.parseFloat(height.getValue());
			// Float.parseFloat also accepts forms such as "NaN" or "1e3", and a negative width or
			// height passes through without a check.
			return new Rectangle2D.Float(vx, vy, vwidth, vheight);
		} catch (NumberFormatException e) {
			// The NumberFormatException is rewrapped so that callers only see XMLStreamException,
			// with the parse error's message appended.
			throw new XMLStreamException("Can't parse number: " + e.getMessage(), element.getLocation());
		}
	}

}
