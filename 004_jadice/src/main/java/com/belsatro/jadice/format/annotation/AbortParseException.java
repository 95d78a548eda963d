/*
 * A SAX exception thrown on purpose to stop the format probe's parse early; it records the format
 * that threw it.
 */
package com.belsatro.jadice.format.annotation;

import org.xml.sax.SAXException;

class AbortParseException extends SAXException {
  
  private static final long serialVersionUID = 1L;
  
  final JadiceAnnotationFormat format;

  AbortParseException(JadiceAnnotationFormat format) {
    super();
    this.format = format;
  }
}
