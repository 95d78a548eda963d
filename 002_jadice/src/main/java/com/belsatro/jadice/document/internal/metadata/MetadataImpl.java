/*
 * Wraps a DOM Document as metadata and exposes it through the inner NodeImpl cursor, whose methods
 * read, query and edit elements of that same document. Prefixes are resolved first from a map
 * filled by addNamespace, then the fixed xml prefix, then the first xmlns declaration found in
 * document order. XPath queries go through an XPathCache built with this object. Every output path
 * runs a fresh JAXP Transformer over the document, and writeTo closes the stream or writer it was
 * given. String text, CDATA and attribute values set through the node methods, apart from
 * namespace declarations, pass through clean, which strips invalid XML characters only under
 * STRIP.
 */
package com.belsatro.jadice.document.internal.metadata;

import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder.InvalidCharacterHandling;
import com.belsatro.jadice.document.metadata.MetadataException;
import com.belsatro.jadice.document.metadata.MetadataNamespaceContext;
import com.belsatro.jadice.document.metadata.MetadataNode;
import com.belsatro.jadice.document.metadata.MetadataUtil;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Metadata held in a DOM document. Its namespace context knows the prefixes declared in the
 * document and those added through {@link #addNamespace(String, String)}.
 */
public class MetadataImpl implements MetadataNamespaceContext {
  /**
   * The one DOM tree that all nodes, queries and output work on. Copies made by
   * createNamespaceContext and NodeImpl wrappers share it rather than copy it.
   */
  private final Document document;
  /**
   * Decides whether createElement builds namespace-qualified elements through createElementNS or
   * plain elements through createElement.
   */
  private final boolean namespaceAware;
  /**
   * Only STRIP changes behaviour, inside clean. Any other value leaves strings exactly as given.
   */
  private final InvalidCharacterHandling invalidCharacterHandling;
  /**
   * Prefix-to-URI bindings added through addNamespace. They win over declarations in the document
   * in getNamespaceURI and come first in getPrefixes. Nothing here is written into the DOM.
   */
  private final Map<String, String> namespaces = new HashMap<String, String>();
  /**
   * Field initializers run before the constructor body, so the cache is given this object while
   * the final fields above are still unset.
   */
  private final XPathCache xpath = new XPathCache(this);

  /**
   * Stores the arguments as given, with no checks and no copy, so node operations edit the
   * caller's Document in place.
   */
  public MetadataImpl(final Document document, final boolean namespaceAware, final InvalidCharacterHandling handling) {
    this.document = document;
    this.namespaceAware = namespaceAware;
    this.invalidCharacterHandling = handling;
  }

  /**
   * Creates an element of this document; a prefixed name gets the namespace bound to its prefix.
   */
  public Element createElement(final String name) {
    // Without namespace awareness a prefix simply stays part of the plain element name.
    if (!namespaceAware)
      return document.createElement(name);
    // For example, "dc:title" gives colon 3, so the URI bound to "dc" is used. "title" gives -1
    // and ":x" gives 0, and both end up with a null namespace.
    final int colon = name.indexOf(':');
    return document.createElementNS(colon > 0 ? getNamespaceURI(name.substring(0, colon)) : null, name);
  }

  /**
   * Used by the string write paths of NodeImpl. With STRIP it delegates to MetadataUtil; otherwise
   * the text passes unchanged, null included.
   */
  String clean(final String text) {
    return invalidCharacterHandling == InvalidCharacterHandling.STRIP ? MetadataUtil.stripInvalidXMLCharacters(text) : text;
  }

  /**
   * Each call wraps the current document element in a new NodeImpl. Nodes compare by element
   * identity, so roots from separate calls are equal.
   */
  public MutableMetadataNode getRoot() {
    return new NodeImpl(document.getDocumentElement());
  }

  /**
   * Wraps the live document, so changes made after this call are visible to whoever reads the
   * source.
   */
  public Source toSource() {
    return new DOMSource(document);
  }

  /**
   * Returns the live document itself, not a copy; edits to it show up in every node.
   */
  public Document toDocument() {
    return document;
  }

  /**
   * Shared by every serialisation path. A new Transformer is created per call, so no transformer
   * settings carry over between calls.
   */
  private static void transform(final Node node, final Result result, final String encoding, final boolean indent) {
    try {
      final Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // A null encoding leaves the transformer's default output encoding and declaration.
      if (null != encoding)
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      if (indent) {
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent width goes through a vendor-qualified property key in braces, set next to the
        // standard INDENT key; here it is two spaces per level.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      }
      transformer.transform(new DOMSource(node), result);
    } catch (final Exception e) {
      throw new MetadataException("Can't write the metadata", e);
    }
  }

  /**
   * Always indented. It is used both for the whole document and, through NodeImpl.toString, for
   * single element subtrees.
   */
  static String toString(final Node node, final String encoding) {
    final StringWriter writer = new StringWriter();
    transform(node, new StreamResult(writer), encoding, true);
    return writer.toString();
  }

  @Override
  public String toString() {
    // A null encoding means the transformer's default.
    return toString(null);
  }

  /**
   * Indented output, unlike writeTo and toResult, which pass indent=false.
   */
  public String toString(final String encoding) {
    return toString(document, encoding);
  }

  public Metadata writeTo(final OutputStream outputStream) {
    return writeTo(outputStream, null);
  }

  /**
   * Byte output defaults to UTF-8, so the XML declaration names the encoding the bytes are written
   * in.
   */
  public Metadata writeTo(final OutputStream outputStream, final String encoding) {
    if (null == outputStream)
      throw new IllegalArgumentException("outputStream must not be null");
    // The stream is closed after writing, even when the transform throws.
    return toResultClosing(new StreamResult(outputStream), encoding != null ? encoding : "UTF-8", outputStream);
  }

  public Metadata writeTo(final Writer writer) {
    return writeTo(writer, null);
  }

  public Metadata writeTo(final Writer writer, final String encoding) {
    if (null == writer)
      throw new IllegalArgumentException("writer must not be null");
    // For a writer the encoding only affects the XML declaration. An OutputStreamWriter reports
    // its own charset so the declaration matches it, and other writers get the transformer
    // default.
    return toResultClosing(new StreamResult(writer), encoding != null ? encoding
        : writer instanceof OutputStreamWriter ? ((OutputStreamWriter) writer).getEncoding() : null, writer);
  }

  /**
   * The close runs in finally. If both the transform and the close fail, the close's
   * MetadataException replaces the transform's exception, by Java's rules for exceptions thrown in
   * finally.
   */
  private Metadata toResultClosing(final Result result, final String encoding, final java.io.Closeable closeable) {
    try {
      return toResult(result, encoding);
    } finally {
      try {
        closeable.close();
      } catch (final java.io.IOException e) {
        throw new MetadataException("Can't close the output", e);
      }
    }
  }

  public Metadata writeTo(final XMLEventWriter eventWriter) throws XMLStreamException {
    // Serialises the document to an indented string in the default encoding and parses that back
    // as events. The writer therefore receives a snapshot that includes the indentation whitespace
    // and the reader's start- and end-document events.
    eventWriter.add(XMLInputFactory.newInstance().createXMLEventReader(new StringReader(toString(null))));
    return this;
  }

  /**
   * Each URL becomes a StreamSource by its string form, so the schema parser fetches it and
   * resolves relative includes against that location.
   */
  public ValidationResult validate(final URL... schemaLocations) {
    final Source[] sources = new Source[schemaLocations.length];
    for (int i = 0; i < sources.length; i++)
      sources[i] = new StreamSource(schemaLocations[i].toString());
    return validate(sources);
  }

  /**
   * All given schemas are compiled into one schema on each call; nothing is cached.
   */
  public ValidationResult validate(final Source... schemas) {
    final ValidationResult result = new ValidationResult();
    try {
      final Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemas)
          .newValidator();
      // The result is the SAX ErrorHandler, so problems the validator reports are recorded in it
      // instead of thrown, and an invalid document still returns normally.
      validator.setErrorHandler(result);
      validator.validate(new DOMSource(document));
    } catch (final Exception e) {
      throw new MetadataException("Can't validate the metadata", e);
    }
    return result;
  }

  /**
   * Writes without indentation and returns this for chaining.
   */
  public Metadata toResult(final Result resultStream) {
    return toResult(resultStream, null);
  }

  public Metadata toResult(final Result resultStream, final String encoding) {
    transform(document, resultStream, encoding, false);
    return this;
  }

  /**
   * @return a result that writes into the root element
   */
  public Result toResult() {
    // A DOMResult on the root element makes transform output become children of the root. The
    // document must already have a document element.
    return new DOMResult(document.getDocumentElement());
  }

  public Result toResult(final String encoding) {
    return toResult();
  }

  public Metadata normalize() {
    // normalizeDocument follows the document's DOMConfiguration, for example merging adjacent text
    // nodes.
    document.normalizeDocument();
    return this;
  }

  /**
   * Removes text nodes that hold only whitespace anywhere below the root. CDATA sections and text
   * with content are kept untrimmed, so " a " stays as it is.
   */
  public void trimWhitespace() {
    trimWhitespace(document.getDocumentElement());
  }

  private static void trimWhitespace(final Node node) {
    for (Node child = node.getFirstChild(), next; child != null; child = next) {
      // The next sibling is read before any removal, because a removed child no longer links to
      // its former sibling.
      next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
        node.removeChild(child);
      else
        trimWhitespace(child);
    }
  }

  public MetadataNamespaceContext createNamespaceContext() {
    // The copy shares the same document but gets its own snapshot of the map and its own
    // XPathCache, so a later addNamespace on either side does not reach the other.
    final MetadataImpl copy = new MetadataImpl(document, namespaceAware, invalidCharacterHandling);
    copy.namespaces.putAll(namespaces);
    return copy;
  }

  public Metadata addNamespace(final String prefix, final String namespace) {
    // A repeated prefix replaces the earlier binding.
    namespaces.put(prefix, namespace);
    return this;
  }

  public String getNamespaceURI(final String prefix) {
    // Explicit bindings win, even one whose value is null.
    if (namespaces.containsKey(prefix))
      return namespaces.get(prefix);
    // The xml prefix is fixed by the XML namespaces rules and cannot be redeclared in the
    // document.
    if (XMLConstants.XML_NS_PREFIX.equals(prefix))
      return XMLConstants.XML_NS_URI;
    // A null or empty prefix asks for the default namespace, which is declared by a plain xmlns
    // attribute.
    final String xmlns = prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
    // Scans every element in document order and returns the first matching declaration, whatever
    // element it scopes. For example, if two elements declare xmlns:a with different URIs, the
    // earlier one wins.
    final NodeList all = document.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      final Element e = (Element) all.item(i);
      if (e.hasAttribute(xmlns))
        return e.getAttribute(xmlns);
    }
    // Unbound prefixes yield the empty string (NULL_NS_URI), not null.
    return XMLConstants.NULL_NS_URI;
  }

  /**
   * Takes the first prefix in getPrefixes order, explicit bindings before document declarations.
   * Returns null if there is none.
   */
  public String getPrefix(final String namespaceURI) {
    final Iterator<String> prefixes = getPrefixes(namespaceURI);
    return prefixes.hasNext() ? prefixes.next() : null;
  }

  public Iterator<String> getPrefixes(final String namespaceURI) {
    // A LinkedHashSet keeps first-seen order and drops a prefix that is both bound in the map and
    // declared in the document.
    final Set<String> prefixes = new LinkedHashSet<String>();
    for (final Map.Entry<String, String> e : namespaces.entrySet())
      if (e.getValue().equals(namespaceURI))
        prefixes.add(e.getKey());
    final NodeList all = document.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      final NamedNodeMap attributes = all.item(i).getAttributes();
      for (int j = 0; j < attributes.getLength(); j++) {
        final Node a = attributes.item(j);
        // A plain xmlns attribute maps to the empty prefix. xmlns:dc drops the six characters
        // "xmlns:" and gives "dc".
        if (a.getNodeName().startsWith("xmlns") && a.getNodeValue().equals(namespaceURI))
          prefixes.add(a.getNodeName().startsWith("xmlns:") ? a.getNodeName().substring(6) : "");
      }
    }
    return prefixes.iterator();
  }

  /**
   * A node of the metadata: an element of the document.
   */
  private final class NodeImpl implements MutableMetadataNode {
    /**
     * Not final, because renameTo replaces it with the node that renameNode returns.
     */
    private Element element;

    NodeImpl(final Element element) {
      this.element = element;
    }

    /**
     * A null query result also fails here, since null is no Element instance.
     */
    private NodeImpl node(final Node n) {
      if (!(n instanceof Element))
        throw new MetadataException("Not an element: %s", n);
      return new NodeImpl((Element) n);
    }

    /**
     * Text, comments and other non-element nodes are dropped without notice.
     */
    private List<MutableMetadataNode> elements(final Node[] nodes) {
      final List<MutableMetadataNode> result = new ArrayList<MutableMetadataNode>();
      for (final Node n : nodes)
        if (n instanceof Element)
          result.add(new NodeImpl((Element) n));
      return result;
    }

    /**
     * Copies the live NodeList into an array first, so loops that remove children do not skip
     * entries as the list shrinks.
     */
    private Node[] childNodes() {
      final NodeList list = element.getChildNodes();
      final Node[] nodes = new Node[list.getLength()];
      for (int i = 0; i < nodes.length; i++)
        nodes[i] = list.item(i);
      return nodes;
    }

    private Element imported(final Node n) {
      // The copy is appended as the last child. The cast means callers must pass elements.
      return (Element) element.appendChild(copy(n));
    }

    /**
     * Imports the node; nodes of no document (e.g. ImageIO metadata) are copied element by element.
     */
    private Node copy(final Node n) {
      // Nodes owned by any document, this one included, are deep-copied through importNode, so the
      // source node is never moved.
      if (null != n.getOwnerDocument())
        return document.importNode(n, true);
      // An ownerless non-element becomes a cleaned text node holding its value, or empty text if
      // it has no value.
      if (!(n instanceof Element))
        return document.createTextNode(clean(null != n.getNodeValue() ? n.getNodeValue() : ""));
      // createElement applies this document's prefix bindings to the copied name.
      final Element e = createElement(n.getNodeName());
      final NamedNodeMap attributes = n.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
        e.setAttribute(attributes.item(i).getNodeName(), clean(attributes.item(i).getNodeValue()));
      // Children are copied recursively in their original order.
      for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
        e.appendChild(copy(child));
      return e;
    }

    public Metadata getDocument() {
      return MetadataImpl.this;
    }

    public MutableMetadataNode getInnerDocument() {
      // Builds a new empty document with the same settings and a snapshot of the bindings, then
      // deep-copies this element in as its root. Edits to the returned node never reach this
      // document.
      final MetadataImpl inner = new MetadataImpl(document.getImplementation().createDocument(null, null, null),
          namespaceAware, invalidCharacterHandling);
      inner.namespaces.putAll(namespaces);
      inner.document.appendChild(inner.document.importNode(element, true));
      return inner.getRoot();
    }

    public Element getElement() {
      return element;
    }

    /**
     * The text and CDATA directly inside this element, trimmed.
     */
    public String getText() {
      // Only direct children count, so text inside nested elements is left out. CDATA is included
      // because CDATA sections are Text nodes. Example: "<a> x<b>y</b>z </a>" gives " xz ",
      // trimmed to "xz".
      final StringBuilder sb = new StringBuilder();
      for (final Node n : childNodes())
        if (n instanceof Text)
          sb.append(n.getNodeValue());
      return sb.toString().trim();
    }

    public String getText(final String xpathQuery, final Object... arguments) {
      // Goes through gotoTag, so a query that selects no element throws, and an empty query reads
      // this node.
      return gotoTag(xpathQuery, arguments).getText();
    }

    /**
     * Whitespace-only text around the CDATA is tolerated, but any other child, such as an element
     * or comment, throws. Example: "<a> <![CDATA[ x]]> </a>" returns " x", untrimmed.
     */
    public String getCDATA() {
      final StringBuilder sb = new StringBuilder();
      for (final Node n : childNodes()) {
        if (n.getNodeType() == Node.CDATA_SECTION_NODE)
          sb.append(n.getNodeValue());
        else if (n.getNodeType() != Node.TEXT_NODE || !n.getNodeValue().trim().isEmpty())
          throw new MetadataException("The node %s holds more than CDATA", getName());
      }
      // CDATA that holds only whitespace counts as none.
      if (sb.toString().trim().isEmpty())
        throw new MetadataException("The node %s holds no CDATA", getName());
      return sb.toString();
    }

    public String getTextOrCDATA() {
      // Same as getText, which already includes CDATA.
      return getText();
    }

    public String getTextOrCDATA(final String xpathQuery, final Object... arguments) {
      return gotoTag(xpathQuery, arguments).getText();
    }

    public String getInnerText() {
      // Like getText, but an empty result throws instead of returning "".
      final String text = getText();
      if (text.isEmpty())
        throw new MetadataException("The node %s holds no text", getName());
      return text;
    }

    /**
     * Builds a path from the root down, with 1-based positions among same-named preceding
     * siblings. For example, the second b under root a gives "/a[1]/b[2]". The loop stops at the
     * document node, which is not an Element.
     */
    public String getLocation() {
      final StringBuilder sb = new StringBuilder();
      for (Node n = element; n instanceof Element; n = n.getParentNode()) {
        int index = 1;
        for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
          if (s.getNodeName().equals(n.getNodeName()))
            index++;
        sb.insert(0, "/" + n.getNodeName() + "[" + index + "]");
      }
      return sb.toString();
    }

    public String getEncoding() {
      // Falls back to UTF-8 when the document has no input encoding, for example one built in
      // memory.
      return document.getInputEncoding() != null ? document.getInputEncoding() : "UTF-8";
    }

    public Node evalToNode(final String xpathQuery, final Object... arguments) {
      // Queries are evaluated relative to this element, and the arguments are handed on to
      // XPathCache unchanged.
      return xpath.findNode(element, xpathQuery, arguments);
    }

    public NodeList evalToNodeSet(final String xpathQuery, final Object... arguments) {
      return xpath.evalXpathNodeSet(element, xpathQuery, arguments);
    }

    public String evalToString(final String xpathQuery, final Object... arguments) {
      return xpath.evalXpathString(element, xpathQuery, arguments);
    }

    public Boolean evalToBoolean(final String xpathQuery, final Object... arguments) {
      return xpath.evalXpathBoolean(element, xpathQuery, arguments);
    }

    public Number evalToNumber(final String xpathQuery, final Object... arguments) {
      return xpath.evalXpathNumber(element, xpathQuery, arguments);
    }

    public boolean hasNode(final String xpathQuery, final Object... arguments) {
      // True when the query selects a node of any type, not only an element.
      return xpath.evalXpathNode(element, xpathQuery, arguments) != null;
    }

    /**
     * Despite its name, this resolves a prefix to a URI. It first checks declarations in scope at
     * this element, then the outer document-wide lookup.
     */
    public String getPrefix(final String prefix) {
      final String uri = element.lookupNamespaceURI(prefix);
      return uri != null ? uri : getNamespaceURI(prefix);
    }

    public String[] getPrefixes(final String namespaceUri) {
      // Uses the outer lookup, so this element's position in the tree does not matter.
      final List<String> result = new ArrayList<String>();
      for (final Iterator<String> i = MetadataImpl.this.getPrefixes(namespaceUri); i.hasNext();)
        result.add(i.next());
      return result.toArray(new String[result.size()]);
    }

    public String findAttribute(final String name) {
      // Returns null for a missing attribute, because DOM getAttribute would return "" and hide
      // the difference.
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String findAttribute(final String name, final String xpathQuery, final Object... arguments) {
      // Returns null when the query hits nothing, hits a non-element, or hits an element without
      // the attribute.
      final Node n = xpath.evalXpathNode(element, xpathQuery, arguments);
      return n instanceof Element && ((Element) n).hasAttribute(name) ? ((Element) n).getAttribute(name) : null;
    }

    public String[] getAttributeNames() {
      final NamedNodeMap attributes = element.getAttributes();
      final String[] names = new String[attributes.getLength()];
      for (int i = 0; i < names.length; i++)
        names[i] = attributes.item(i).getNodeName();
      return names;
    }

    /**
     * Throws rather than return "", so a missing attribute is told apart from an empty one.
     */
    public String getAttribute(final String name) {
      if (!element.hasAttribute(name))
        throw new MetadataException("The node %s has no attribute %s", getName(), name);
      return element.getAttribute(name);
    }

    public String getAttribute(final String name, final String xpathQuery, final Object... arguments) {
      return gotoTag(xpathQuery, arguments).getAttribute(name);
    }

    public boolean hasAttribute(final String name) {
      return element.hasAttribute(name);
    }

    public boolean hasAttribute(final String name, final String xpathQuery, final Object... arguments) {
      return findAttribute(name, xpathQuery, arguments) != null;
    }

    public MutableMetadataNode gotoRoot() {
      return getRoot();
    }

    public MutableMetadataNode gotoParent() {
      // Returns null at the root, whose parent is the Document node.
      return element.getParentNode() instanceof Element ? new NodeImpl((Element) element.getParentNode()) : null;
    }

    public MutableMetadataNode gotoTag(final String xpathQuery, final Object... arguments) {
      // A null or empty query returns this node itself. Otherwise the node the query finds must be
      // an element.
      if (null == xpathQuery || xpathQuery.isEmpty())
        return this;
      return node(xpath.findNode(element, xpathQuery, arguments));
    }

    /**
     * The child elements among the nodes the expression selects.
     */
    private List<MutableMetadataNode> namedChildren(final String name) {
      final List<MutableMetadataNode> result = new ArrayList<MutableMetadataNode>();
      // The name is evaluated as a query from this element, and only matches whose parent is this
      // element are kept, so ".//b" yields just direct b children. An empty result throws, so
      // callers never get an empty list.
      for (final MutableMetadataNode n : elements(xpath.findNodes(element, name)))
        if (n.getElement().getParentNode() == element)
          result.add(n);
      if (result.isEmpty())
        throw new MetadataException("The node %s has no child %s", getName(), name);
      return result;
    }

    public MutableMetadataNode gotoFirstChild(final String name) {
      return namedChildren(name).get(0);
    }

    public MutableMetadataNode gotoLastChild(final String name) {
      // An empty name means the last child element of any name.
      if (null == name || name.isEmpty())
        return gotoLastChild();
      final List<MutableMetadataNode> children = namedChildren(name);
      return children.get(children.size() - 1);
    }

    public MutableMetadataNode gotoFirstChild() {
      return gotoChild(0);
    }

    public MutableMetadataNode gotoLastChild() {
      // With no child elements the index is -1, and gotoChild throws.
      return gotoChild(getChildCount() - 1);
    }

    public MutableMetadataNode gotoChild(final String name) {
      return gotoFirstChild(name);
    }

    /**
     * @param childNumber the index (from 0) among the child elements
     */
    public MutableMetadataNode gotoChild(final int childNumber) {
      // The index counts elements only. For example, in "<a> <b/> <c/></a>" child 1 is c.
      final List<MutableMetadataNode> children = getChildren();
      if (childNumber < 0 || childNumber >= children.size())
        throw new MetadataException("The node %s has no child %d", getName(), childNumber);
      return children.get(childNumber);
    }

    /**
     * @return the next sibling element or <code>null</code>
     */
    public MutableMetadataNode gotoChild() {
      // Despite its name, this steps to the next sibling element after this one, skipping text in
      // between.
      for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling())
        if (n instanceof Element)
          return new NodeImpl((Element) n);
      return null;
    }

    public List<MutableMetadataNode> getChildren(final String xpathQuery, final Object... arguments) {
      // Returns every element the query selects, at any depth, not only direct children.
      return elements(xpath.findNodes(element, xpathQuery, arguments));
    }

    public List<MutableMetadataNode> getChildren() {
      return elements(childNodes());
    }

    public int getChildCount() {
      // Recounted on each call by walking the children.
      return getChildren().size();
    }

    public MutableMetadataNode createNamespaceContext() {
      // The outer copy shares the document, so the returned node edits the same tree but resolves
      // prefixes through its own snapshot of the bindings.
      return ((MetadataImpl) MetadataImpl.this.createNamespaceContext()).new NodeImpl(element);
    }

    public String getName() {
      return element.getNodeName();
    }

    private void removeChildren(final short type) {
      for (final Node n : childNodes())
        if (n.getNodeType() == type)
          element.removeChild(n);
    }

    /**
     * Text and CDATA are removed while child elements stay, so new text is appended after them. A
     * null or empty text only clears.
     */
    public MutableMetadataNode setText(final String text) {
      removeChildren(Node.TEXT_NODE);
      removeChildren(Node.CDATA_SECTION_NODE);
      if (null != text && !text.isEmpty())
        addText(text);
      return this;
    }

    public MutableMetadataNode setText(final String xpathQuery, final String text, final Object... arguments) {
      return gotoTag(xpathQuery, arguments).setText(text);
    }

    public MutableMetadataNode setTextIfExist(final String xpathQuery, final String text, final Object... arguments) {
      // No match leaves the tree untouched and returns this node. A match returns the matched
      // node.
      final Node n = xpath.evalXpathNode(element, xpathQuery, arguments);
      return n instanceof Element ? new NodeImpl((Element) n).setText(text) : this;
    }

    public MutableMetadataNode setCDATA(final String text) {
      // Only CDATA is removed; plain text children remain, unlike setText.
      removeChildren(Node.CDATA_SECTION_NODE);
      if (null != text && !text.isEmpty())
        addCDATA(text);
      return this;
    }

    public MutableMetadataNode renameTo(final String name) {
      // renameNode may return a new node when it cannot rename in place, so the result is stored
      // to keep this wrapper valid. The namespace URI is kept, and a null or empty name is
      // ignored.
      if (null != name && !name.isEmpty())
        element = (Element) document.renameNode(element, element.getNamespaceURI(), name);
      return this;
    }

    public MutableMetadataNode setAttribute(final String name, final String value) {
      element.setAttribute(name, clean(value));
      return this;
    }

    public MutableMetadataNode setAttribute(final String name, final String xpathQuery, final String value,
        final Object... arguments) {
      // Returns this node, not the target.
      gotoTag(xpathQuery, arguments).setAttribute(name, value);
      return this;
    }

    public MutableMetadataNode setAttributeIfExist(final String name, final String value) {
      // Only replaces an existing attribute and never adds one.
      if (element.hasAttribute(name))
        setAttribute(name, value);
      return this;
    }

    public MutableMetadataNode setAttributeIfExist(final String name, final String xpathQuery, final String value,
        final Object... arguments) {
      final Node n = xpath.evalXpathNode(element, xpathQuery, arguments);
      if (n instanceof Element)
        new NodeImpl((Element) n).setAttributeIfExist(name, value);
      return this;
    }

    /**
     * @return the added copy
     */
    public MutableMetadataNode addNode(final MetadataNode node) {
      // The caller's node stays where it is, and the copy is returned.
      return new NodeImpl(imported(node.getElement()));
    }

    public MutableMetadataNode add(final Element node) {
      // Returns this node, unlike addNode, which returns the copy.
      imported(node);
      return this;
    }

    /**
     * @return the new child
     */
    public MutableMetadataNode addNode(final String nodeName) {
      // The name gets its namespace through createElement.
      return new NodeImpl((Element) element.appendChild(createElement(nodeName)));
    }

    public MutableMetadataNode add(final Metadata metadata) {
      imported(metadata.toDocument().getDocumentElement());
      return this;
    }

    public MutableMetadataNode addText(final String text) {
      element.appendChild(document.createTextNode(clean(text)));
      return this;
    }

    public MutableMetadataNode addText(final Text text) {
      // A shallow import still carries the text value, which is not passed through clean.
      element.appendChild(document.importNode(text, false));
      return this;
    }

    public MutableMetadataNode addCDATA(final String text) {
      element.appendChild(document.createCDATASection(clean(text)));
      return this;
    }

    public MutableMetadataNode addAttribute(final String name, final Object value) {
      // String.valueOf turns null into the string "null".
      return setAttribute(name, String.valueOf(value));
    }

    public MutableMetadataNode addAttributeInDefaultNamespace(final String name, final String value) {
      // Namespace-qualified through setAttributeNS, unlike setAttribute.
      element.setAttributeNS(DEFAULT_NAMESPACE, name, clean(value));
      return this;
    }

    public MutableMetadataNode addNamespace(final String prefix, final String namespace) {
      // Writes the declaration into the document, where getNamespaceURI's scan can then find it;
      // the outer addNamespace only updates the map. A null or empty prefix declares the default
      // namespace.
      element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
          null == prefix || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, namespace);
      return this;
    }

    /**
     * @return the added copy
     */
    public MutableMetadataNode addDocument(final MetadataNode node) {
      // Copies the root of the node's whole document, not the node itself.
      return new NodeImpl(imported(node.getDocument().toDocument().getDocumentElement()));
    }

    public MutableMetadataNode add(final Document node) {
      imported(node.getDocumentElement());
      return this;
    }

    /**
     * Inserts a deep copy of this node after it (the copy of the root stays outside the tree).
     */
    @Override
    public MutableMetadataNode clone() {
      final Element copy = (Element) element.cloneNode(true);
      if (element.getParentNode() instanceof Element)
        element.getParentNode().insertBefore(copy, element.getNextSibling());
      return new NodeImpl(copy);
    }

    public MutableMetadataNode deleteAttribute(final String name) {
      // Called only for its check, which throws when the attribute is missing.
      getAttribute(name);
      element.removeAttribute(name);
      return this;
    }

    public MutableMetadataNode deleteAttributeIfExists(final String name) {
      // DOM removeAttribute does nothing when the attribute is absent.
      element.removeAttribute(name);
      return this;
    }

    public MutableMetadataNode deleteAttributes() {
      // The names are collected first, so removing attributes does not shift the live map under
      // the loop.
      for (final String name : getAttributeNames())
        element.removeAttribute(name);
      return this;
    }

    public MutableMetadataNode deleteChildren() {
      // Works on the snapshot array and removes child nodes of every type.
      for (final Node n : childNodes())
        element.removeChild(n);
      return this;
    }

    public MutableMetadataNode deletePrefixes() {
      // Only prefixed declarations go; a default xmlns stays. Clearing the prefix keeps the
      // element's namespace URI.
      for (final String name : getAttributeNames())
        if (name.startsWith("xmlns:"))
          element.removeAttribute(name);
      if (null != element.getPrefix())
        element.setPrefix(null);
      return this;
    }

    /**
     * Returns the parent so callers can keep navigating after the removal.
     */
    public MutableMetadataNode delete() {
      final MutableMetadataNode parent = gotoParent();
      if (null == parent)
        throw new MetadataException("The root can't be deleted");
      element.getParentNode().removeChild(element);
      return parent;
    }

    @Override
    public boolean equals(final Object obj) {
      // Equality is identity of the wrapped element, and hashCode uses identityHashCode to match.
      return obj instanceof NodeImpl && ((NodeImpl) obj).element == element;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(element);
    }

    @Override
    public String toString() {
      // Indented serialisation of just this element and its subtree.
      return MetadataImpl.toString(element, null);
    }
  }
}
