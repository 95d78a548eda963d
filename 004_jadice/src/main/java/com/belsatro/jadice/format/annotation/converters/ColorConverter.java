/*
 * Converts an AWT Color to and from a color element with r, g and b attributes and an optional
 * alpha attribute.
 */
package com.belsatro.jadice.format.annotation.converters;

import java.awt.Color;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

public class ColorConverter extends AbstractConverter<Color> {

  private static final QName R = new QName("r");
  private static final QName G = new QName("g");
  private static final QName B = new QName("b");
  private static final QName ALPHA = new QName("alpha");

  public Class<Color> getValueType() {
    return Color.class;
  }


  public String[] getElementNames() {
    return new String[] {"color"};
  }


  public void toXML(Color value, XMLEventWriter writer, XMLEventFactory factory) throws XMLStreamException {

    start(writer, factory, "color");

    attribute(writer, factory, R, Integer.toString(value.getRed()));
    attribute(writer, factory, G, Integer.toString(value.getGreen()));
    attribute(writer, factory, B, Integer.toString(value.getBlue()));

    // Alpha is left out when it is 255 (fully opaque). Reading an element without alpha uses the
    // three-argument Color constructor, which is opaque too, so the round trip keeps the value.
    if (value.getAlpha() != 0xFF) {
      attribute(writer, factory, ALPHA, Integer.toString(value.getAlpha()));
    }

    end(writer, factory, "color");
  }


  public Color fromXML(StartElement event, XMLEventReader reader) throws XMLStreamException {

    try {

      Attribute red = event.getAttributeByName(R);
      Attribute green = event.getAttributeByName(G);
      Attribute blue = event.getAttributeByName(B);
      Attribute alpha = event.getAttributeByName(ALPHA);

      // All three colour channels are required. Alpha is the only optional attribute.
      if (null == red || null == green || null == blue) {
        throw new XMLStreamException("Missing r/g/b attribute", event.getLocation());
      }
      // Values that are not integers lead to the NumberFormatException handler below. Integers
      // outside 0 to 255 are rejected by the Color constructor with an IllegalArgumentException,
      // which this method does not catch.
      final int r = Integer.parseInt(red.getValue());
      final int g = Integer.parseInt(green.getValue());
      final int b = Integer.parseInt(blue.getValue());

      if (null != alpha) {
        return new Color(r, g, b, Integer.parseInt(alpha.getValue()));
      } else {
        return new Color(r, g, b);
      }
    } catch (NumberFormatException e) {
      throw new XMLStreamException("Can't parse number: " + e.getMessage(), event.getLocation());
    }
  }
}
