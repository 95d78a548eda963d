/*
 * Builds DOM-backed metadata trees and returns their root as a MutableMetadataNode. New trees go
 * through an instance: newDocument fixes the namespace flag, setInvalidCharacterHandling may
 * change the character policy, and addRoot creates a fresh DOM document, wraps it in MetadataImpl
 * with both settings and appends the root. Existing XML goes through the static from overloads.
 * Text, stream, reader, file and URL inputs become an InputSource for parse, while Node and Source
 * inputs are copied into a new document. Every tree read or copied this way is wrapped with KEEP,
 * and checked exceptions surface as MetadataException.
 */
package com.belsatro.jadice.document.metadata;

import com.belsatro.jadice.document.internal.metadata.MetadataImpl;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Creates metadata: empty documents to add a root to, or documents read from XML.
 */
public class MetadataBuilder {
  /**
   * What happens to characters XML does not allow in text and attribute values that are added.
   */
  public enum InvalidCharacterHandling {
    /** They are kept as they are. */
    KEEP,
    /** They are left out. */
    STRIP
  }

  private final boolean namespaceAware;
  /**
   * Only addRoot passes this on; documents read or copied by the static methods use KEEP whatever
   * it holds.
   */
  private InvalidCharacterHandling invalidCharacterHandling = InvalidCharacterHandling.KEEP;

  private MetadataBuilder(final boolean namespaceAware) {
    this.namespaceAware = namespaceAware;
  }

  /**
   * @param namespaceAware whether element names are namespace-qualified names
   */
  public static MetadataBuilder newDocument(final boolean namespaceAware) {
    return new MetadataBuilder(namespaceAware);
  }

  /**
   * Stores the value unchecked, null included, and returns this so the call can be chained before
   * addRoot.
   */
  public MetadataBuilder setInvalidCharacterHandling(final InvalidCharacterHandling handling) {
    this.invalidCharacterHandling = handling;
    return this;
  }

  /**
   * Creates the document with a root element of the given name.
   *
   * @return the root
   */
  public MutableMetadataNode addRoot(final String name) {
    // Each call makes a new DOM document, so calling addRoot twice gives two separate trees rather
    // than two roots in one.
    final MetadataImpl metadata = new MetadataImpl(newDocument(), namespaceAware, invalidCharacterHandling);
    metadata.toDocument().appendChild(metadata.createElement(name));
    return metadata.getRoot();
  }

  private Document newDocument() {
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      return factory.newDocumentBuilder().newDocument();
    } catch (final Exception e) {
      throw new MetadataException("Can't create a metadata document", e);
    }
  }

  private static MutableMetadataNode parse(final InputSource source, final boolean namespaceAware) {
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      // setFeature throws ParserConfigurationException for a name the parser in use does not know,
      // so any of these four lines can make the read fail with MetadataException before parsing
      // starts.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return new MetadataImpl(factory.newDocumentBuilder().parse(source), namespaceAware,
          InvalidCharacterHandling.KEEP).getRoot();
    } catch (final Exception e) {
      throw new MetadataException("Can't read the metadata", e);
    }
  }

  public static MutableMetadataNode from(final InputSource source, final boolean namespaceAware) {
    return parse(source, namespaceAware);
  }

  public static MutableMetadataNode from(final File file, final boolean namespaceAware) {
    // The file's URI becomes the system ID, so the parser opens the file itself and relative
    // references in it resolve against the file's location.
    return parse(new InputSource(file.toURI().toString()), namespaceAware);
  }

  public static MutableMetadataNode from(final InputStream stream, final boolean namespaceAware) {
    return parse(new InputSource(stream), namespaceAware);
  }

  public static MutableMetadataNode from(final Reader reader, final boolean namespaceAware) {
    return parse(new InputSource(reader), namespaceAware);
  }

  public static MutableMetadataNode from(final URL url, final boolean namespaceAware) {
    return parse(new InputSource(url.toString()), namespaceAware);
  }

  /**
   * @param xml the XML text
   */
  public static MutableMetadataNode from(final String xml, final boolean namespaceAware) {
    return parse(new InputSource(new StringReader(xml)), namespaceAware);
  }

  /**
   * Copies the node (of a document: its root) into a new document.
   */
  public static MutableMetadataNode from(final Node node, final boolean namespaceAware) {
    // A Document can't be imported into another Document, so its document element is taken
    // instead; any other node is copied as it is.
    final Node element = node instanceof Document ? ((Document) node).getDocumentElement() : node;
    final MetadataBuilder builder = new MetadataBuilder(namespaceAware);
    final Document document = builder.newDocument();
    document.appendChild(document.importNode(element, true));
    return new MetadataImpl(document, namespaceAware, InvalidCharacterHandling.KEEP).getRoot();
  }

  public static MutableMetadataNode from(final Source source, final boolean namespaceAware) {
    // A DOMSource is copied directly. Other sources run through a transformer made without a
    // stylesheet, which copies the input unchanged into a DOMResult whose node is a new Document.
    if (source instanceof DOMSource)
      return from(((DOMSource) source).getNode(), namespaceAware);
    try {
      final DOMResult result = new DOMResult();
      TransformerFactory.newInstance().newTransformer().transform(source, result);
      return from(result.getNode(), namespaceAware);
    } catch (final Exception e) {
      throw new MetadataException("Can't read the metadata", e);
    }
  }
}
