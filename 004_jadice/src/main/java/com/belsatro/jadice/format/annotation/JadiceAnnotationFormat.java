/*
 * Describes the XML annotation format to the document platform: its name, description, version,
 * MIME type and file extension, plus factories for its reader and writer. Detection parses the
 * start of a stream with SAX. It accepts the stream only when the root element is the annotations
 * element in the writer's default namespace, then stops parsing by throwing AbortParseException.
 * The stream is rewound to the start before and after probing.
 */
package com.belsatro.jadice.format.annotation;

import com.belsatro.jadice.annotation.AbstractAnnotationFormat;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.UncloseableSubfileSeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;
import com.belsatro.jadice.document.write.FormatWriter;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;

import javax.activation.MimeType;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Format definition for the JAXB-XML-based annotation document format.
 * 
 */
public final class JadiceAnnotationFormat extends AbstractAnnotationFormat {
  private static final Logger LOGGER = LoggerFactory.getLogger(JadiceAnnotationFormat.class);
  
  private static final ProductInformation.Artifact VERSION = ProductInformation.getArtifact("com.belsatro.jadice.documentplatform:jadice-annotation");
  
  /**
   * The version parameter uses the first two parts of the artifact version, so version parts 5 and
   * 2 give "version=5.2". Without artifact information it reads "unknown".
   */
  private static final ImmutableMimeType MIME_TYPE = new ImmutableMimeType("application/vnd.belsatro.annotations;version="+(null != VERSION ? VERSION.getVersionPart(0) + "." + VERSION.getVersionPart(1) : "unknown"));

  /**
   * The one and only
   */
  public static final JadiceAnnotationFormat INSTANCE = new JadiceAnnotationFormat();

  /**
   * Shared by all probes so that the parser configuration warning does not repeat on every call.
   */
  private static boolean didWarnAboutParserConfigurationException = false;

  /*
   * (non-Javadoc)
   * 
   * @see com.belsatro.jadice.annotation.AbstractAnnotationFormat#getDefaultExtensions()
   */
  @Override
  public String[] getDefaultExtensions() {
    // A new array per call, so a caller changing it does not affect other callers.
    return new String[] { "axml" };
  }

  public String getDescription() {
    return "Jadice document platform XML-based annotations stream";
  }

  public FormatReader createReader() {
    return new JadiceAnnotationReader();
  }
  
  @Override
  public FormatWriter createWriter() {
    return new JadiceAnnotationWriter();
  }

  public String getName() {
    return "Jadice document platform annotations";
  }

  public String getVersion() {
    return null != VERSION ? VERSION.getVersion() : "unknown";
  }

  public boolean matches(SeekableInputStream input) throws IOException {
    if(input == null)
      return false;
    
    input.seek(0);
    
    try {
      // Parsing goes through a sub-stream built with offset 0 and length 2048 instead of through
      // the raw input.
      UncloseableSubfileSeekableInputStream uncloseableSubfileSeekableInputStream = new UncloseableSubfileSeekableInputStream(input, 0, 2048);
      
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      // Namespace awareness is needed so that startElement receives the namespace URI and local
      // name compared below.
      saxParserFactory.setNamespaceAware(true);
      // do not resolve external entities or DTDs from the probed stream
      trySetFeature(saxParserFactory, "http://xml.org/sax/features/external-general-entities", false);
      trySetFeature(saxParserFactory, "http://xml.org/sax/features/external-parameter-entities", false);
      trySetFeature(saxParserFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      
      SAXParser saxParser = saxParserFactory.newSAXParser();
      
      class DetectJAFHandler extends DefaultHandler {
        boolean isJadiceAnnotationFormat;
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          this.isJadiceAnnotationFormat = JadiceAnnotationWriter.DEFAULT_NAMESPACE.equals(uri) && JadiceAnnotationReader.E_ANNOTATIONS.getLocalPart().equals(localName);
          throw new AbortParseException(JadiceAnnotationFormat.this);
        }
      }
      
      DetectJAFHandler handler = new DetectJAFHandler();
      
      // AbortParseException is caught here before the outer SAXException handler, so a deliberate
      // stop ends in the normal return. Any other parse error, such as input that is not XML,
      // falls to the outer catch and yields false.
      try {
        saxParser.parse(uncloseableSubfileSeekableInputStream, handler);
      } catch (AbortParseException e) {
        // thrown deliberately
      }
      
      return handler.isJadiceAnnotationFormat;
    } catch (SAXException | IOException e) {
      // silently ignore
    } catch (ParserConfigurationException e) {
      if (!didWarnAboutParserConfigurationException) {
        LOGGER.warn("Unable to use SAX parsing to detect whether a stream is in jadice annotation format", e);
        didWarnAboutParserConfigurationException = true;
      }
    } catch(Exception e) {
      LOGGER.warn("Jadice annotation format detection failed", e);
    } finally {
      // Runs on every path, including the successful return, so the next reader starts at offset
      // 0.
      input.seek(0);
    }

    return false;
  }

  private static void trySetFeature(SAXParserFactory factory, String feature, boolean value) {
    // Parsers reject unknown features with ParserConfigurationException or with SAX's
    // not-recognized and not-supported exceptions, which are SAXExceptions. Ignoring them lets
    // detection continue with the parser's defaults.
    try {
      factory.setFeature(feature, value);
    } catch (ParserConfigurationException | SAXException e) {
      // feature not supported by this parser
    }
  }
  
  @Override
  public MimeType getMimeType() {
    return MIME_TYPE;
  }
}
