/*
 * Converts a Point2D to a point element carrying x and y attributes, and reads such an element
 * back into a Point2D.Float. A missing or non-numeric attribute is reported as an
 * XMLStreamException at the element's location.
 */
package com.belsatro.jadice.format.annotation.converters;

import java.awt.geom.Point2D;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

/**
 * Converter for points.
 */
public class PointConverter extends AbstractConverter<Point2D> {

	private static final QName X = new QName("x");
	private static final QName Y = new QName("y");

	public Class<Point2D> getValueType() {
		return Point2D.class;
	}

	public String[] getElementNames() {
		return new String[] { "point" };
	}

	public void toXML(Point2D t, XMLEventWriter w, XMLEventFactory e) throws XMLStreamException {
		start(w, e, "point");
		// Attributes are written between the start and end calls; for the point (3, 4.5),
		// Double.toString writes x as "3.0" and y as "4.5".
		attribute(w, e, X, Double.toString(t.getX()));
		attribute(w, e, Y, Double.toString(t.getY()));
		end(w, e, "point");
	}

	public Point2D fromXML(StartElement element, XMLEventReader xmlEventReader) throws XMLStreamException {
		try {
			Attribute x = element.getAttributeByName(X);
			Attribute y = element.getAttributeByName(Y);
			// Checked before parsing because getValue on an absent attribute would fail with a
			// NullPointerException instead of a located stream error.
			if (null == x || null == y) {
				throw new XMLStreamException("Missing x/y attribute", element.getLocation());
			}
			float vx = Float.parseFloat(x.getValue());
			float vy = Float.parseFloat(y.getValue());
			return new Point2D.Float(vx, vy);
		} catch (NumberFormatException e) {
			throw new XMLStreamException("Can't parse number: " + e.getMessage(), element.getLocation());
		}
	}

}
