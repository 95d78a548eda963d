/*
 * Converts a Path2D to and from a path element with one child element per segment. Both directions
 * share two tables indexed by PathIterator's segment constants (move, line, quad, cubic, close).
 * One table gives the child's element name, the other the attribute names for the coordinates, in
 * the order PathIterator places them in its array.
 */
package com.belsatro.jadice.format.annotation.converters;

import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class PathConverter extends AbstractConverter<Path2D> {
  private static final QName X = new QName("x");
  private static final QName Y = new QName("y");
  private static final QName CX = new QName("cx");
  private static final QName CY = new QName("cy");
  private static final QName C1X = new QName("c1x");
  private static final QName C1Y = new QName("c1y");
  private static final QName C2X = new QName("c2x");
  private static final QName C2Y = new QName("c2y");

  public Class<Path2D> getValueType() {
    return Path2D.class;
  }


  public String[] getElementNames() {
    return new String[] {"path"};
  }

  /**
   * The row for each segment type lists control points first and the end point last, matching the
   * coordinate array. For example, a quad segment writes cx, cy, x and y from array positions 0 to
   * 3.
   */
  private static final String[]  ELEMENT_NAMES_BY_TYPE = new String[] {"move-to", "line-to", "quad-to", "cubic-to", "close"};
  private static final QName[][] ATTRIBUTES_BY_TYPE    =
    new QName[][] {{X, Y}, {X, Y}, {CX, CY, X, Y}, {C1X, C1Y, C2X, C2Y, X, Y}, new QName[] {}};


  public void toXML(Path2D value, XMLEventWriter writer, XMLEventFactory factory) throws XMLStreamException {

    start(writer, factory, "path");

    // Six floats cover the largest segment, a cubic curve with two control points and an end
    // point.
    float[] vals = new float[6];
    for (PathIterator iter = value.getPathIterator(null); !iter.isDone(); iter.next()) {

      int type = iter.currentSegment(vals);
      if (type > ELEMENT_NAMES_BY_TYPE.length || type < 0) {
        throw new XMLStreamException("Invalid segment type in path: " + type);
      }

      start(writer, factory, ELEMENT_NAMES_BY_TYPE[type]);
      // Only the leading entries that the segment type uses are written. A close segment has an
      // empty row, so it becomes a bare close element.
      for (int j = 0; j < ATTRIBUTES_BY_TYPE[type].length; j++) {
        writer.add(factory.createAttribute(ATTRIBUTES_BY_TYPE[type][j], Float.toString(vals[j])));
      }
      end(writer, factory, ELEMENT_NAMES_BY_TYPE[type]);
    }

    end(writer, factory, "path");
  }


  public Path2D fromXML(StartElement event, XMLEventReader reader) throws XMLStreamException {

    try {
      java.awt.geom.GeneralPath result = new GeneralPath();
      float[] val = new float[6];

      // The loop peeks at each event and consumes only what it handles. It stops at the first end
      // element it sees, which should be the closing path tag, and leaves that tag unread for the
      // caller.
      SEARCH: for (XMLEvent e = reader.peek();;) {

        switch (e.getEventType()) {
        case XMLEvent.START_ELEMENT:

          final StartElement currentEvent = reader.nextEvent().asStartElement();

          final String currentPath = currentEvent.getName().getLocalPart();

          boolean found = false;
          for (int i = 0; i < ELEMENT_NAMES_BY_TYPE.length && !found; i++) {
            if (currentPath.equals(ELEMENT_NAMES_BY_TYPE[i])) {
              found = true;

              // Attributes are read in the table's order, which puts them into val in the same
              // order PathIterator used when writing.
              for (int j = 0; j < ATTRIBUTES_BY_TYPE[i].length; j++) {
                val[j] =
                  Float.parseFloat(currentEvent.getAttributeByName(ATTRIBUTES_BY_TYPE[i][j]).getValue());
              }

              switch (i) {
              case 0:
                result.moveTo(val[0], val[1]);
                break;
              case 1:
                result.lineTo(val[0], val[1]);
                break;
              case 2:
                result.quadTo(val[0], val[1], val[2], val[3]);
                break;
              case 3:
                result.curveTo(val[0], val[1], val[2], val[3], val[4], val[5]);
                break;
              case 4:
                result.closePath();
                break;
              }
            }
          }

          if (found) {
            // Each segment element must be empty: after its start element, the next tag has to be
            // the matching end element.
            e = reader.nextTag();
            if (e.isEndElement() && e.asEndElement().getName().getLocalPart().equals(currentPath)) {
              // This break leaves the outer switch, not the loop, so reading continues with the
              // next peeked event.
              break;
            }
          }

          // Reached when the element name matches no segment type, or when the segment element is
          // not closed right after it opens.
          throw new XMLStreamException("Unexpected element " + e, e.getLocation());

        case XMLEvent.CHARACTERS:
          // Whitespace between segment elements is consumed and skipped. Any other text is
          // rejected.
          if (e.asCharacters().isWhiteSpace()) {
            reader.nextEvent();
            break;
          }

          throw new XMLStreamException("Unexpected element " + e, e.getLocation());
        case XMLEvent.SPACE:
          reader.nextEvent();
          break;
        case XMLEvent.END_ELEMENT:
          break SEARCH;
        default:
          throw new XMLStreamException("Unexpected element " + e, e.getLocation());
        }

        e = reader.peek();
      }

      return result;
    } catch (NumberFormatException e) {
      // A segment coordinate that cannot be parsed as a float is reported at the reader's current
      // position.
      throw new XMLStreamException("Can't parse number: " + e.getMessage(), reader.peek().getLocation());
    }

  }
}
