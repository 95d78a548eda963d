package com.belsatro.jadice.document.metadata;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link MetadataNode} is an immutable container for single metadata.
 */
public interface MetadataNode {

    /**
     * Returns the {@linkplain Metadata} object this node was generated from. The returned object is equivalent, but not
     * necessarily {@linkplain Object#equals(Object) equal} to the one {@link MetadataProvider#getMetadata()} has returned for
     * the underlying object.<br>
     * <br>
     * However, the namespace context might differ as it only describes those namespace-prefix-mappings occurring in the
     * document. Therefore the {@linkplain Metadata} object returned by this node, might not even contain all mappings the
     * scheme defines and which are also prerequisite for the {@linkplain Metadata} to be valid. If you intend to modify the
     * represented {@linkplain Metadata}, make sure the resulting tree is still valid.
     * 
     * @return the document wrapping {@linkplain Metadata}, which is equivalent to the document returned by
     *         {@link MetadataProvider#getMetadata()} of the object this node orginates from.
     */
    public Metadata getDocument();

    /**
     * Builds a derived document in which the width of this node is the root node (document element) of the new document
     * (similar to {@link #gotoRoot()}). The returned object is not connected to the original source and all changes done on
     * the return value will have no effect to the calling {@linkplain Metadata}. As this view results in namespace effects:
     * Do not call {@link Metadata#normalize()} on the result and the namespace annotation on the return value might not be
     * complete.
     * 
     * @return the subtree starting in this node
     */
    public MetadataNode getInnerDocument();

    /**
     * Returns the {@linkplain Element} represented by this node.
     * 
     * @return the {@linkplain Element} represented by this node
     */
    public Element getElement();

    /**
     * Returns the text inside the XML tag. Any {@linkplain CDATASection}s (i.e. unparsable data) contained inside the tag are
     * part of the return value. If the tag does not contain any text, an <b>empty</b> string is returned. However, whitespace
     * around the text is removed.
     * 
     * @return the text inside the tag
     */
    public String getText();

    /**
     * Returns the text inside the selected XML tag. Any {@linkplain CDATASection}s (i.e. unparsable data) contained inside the
     * tag are part of the return value. However, whitespace around the text is removed.
     * 
     * @param xpathQuery the query string, may contain formatting symbols
     * @param arguments the arguments for formatting symbols
     * @return the text inside the selected tag
     */
    public String getText(String xpathQuery, Object... arguments) throws MetadataException;

    /**
     * Returns the pure CDATA value for nodes only having this content. Any content other than a {@linkplain CDATASection} will
     * result in an exception.
     * 
     * @throws MetadataException if only whitespace is left
     * @return the pure CDATA value for nodes only having this content
     */
    public String getCDATA();

    /**
     * Returns the text of this node. If the found node is a {@linkplain CDATASection} then the CDATA value is returned, else
     * it;s text value. However, whitespace around the text is removed.
     * 
     * @return the text inside the selected node
     * @throws MetadataException if only whitespace is left
     */
    public String getTextOrCDATA();

    /**
     * Returns the text of the selected node. If the found node is a {@linkplain CDATASection} then the CDATA value is returned,
     * else it's text value. However, whitespace around the text is removed.
     * 
     * @param xpathQuery the query string pointing to the tag, relative to the current tag
     * @param arguments the arguments for formatting symbols
     * @return the text inside the selected node
     * @throws MetadataException if only whitespace is left
     */
    public String getTextOrCDATA(String xpathQuery, Object... arguments) throws MetadataException;

    /**
     * Returns the text of XML element represented by this node but without any child elements; any CDATA is included.
     * 
     * @return the pure text of the node
     * @throws MetadataException if this node does not have any text
     */
    public String getInnerText();

    /**
     * Returns the current Location of this node (DOM).
     * 
     * @return the Location of the curren node: XPATH or String with Digits as Row numbers
     */
    public String getLocation();

    /**
     * Returns the current encoding for this node (DOM/SAX)
     * 
     * @return the current encoding of the current node
     */
    public String getEncoding();

    /**
     * Returns the selected node as a generic {@linkplain Node}. Dangerous method: Editing the found node might alter the
     * contents of this {@linkplain Metadata} object and therefore endanger the consistency.
     * 
     * @param xpathQuery the query string, may contain formatting symbols.
     * @param arguments the arguments for formatting symbols
     * @return the first node satisfying the query or <code>null</code>
     * @throws MetadataException if the path does not match a node
     */
    public Node evalToNode(final String xpathQuery, Object... arguments);

    /**
     * Returns all nodes matching the path starting in the current element. Dangerous method: Editing the found node might alter
     * the contents of this {@linkplain Metadata} object and therefore endanger the consistency.
     * 
     * @param xpathQuery a query string, may contain formatting symbols.
     * @param arguments the arguments for formatting symbols
     * @return the selected nodes as a {@linkplain NodeList}
     */
    public NodeList evalToNodeSet(final String xpathQuery, Object... arguments);

    /**
     * Returns the selected {@linkplain Node} as a generic string value. The value will be the full inner XML as generated by
     * {@link MetadataNode#toString()}.
     * 
     * @param xpathQuery a query string pointing to a value- or expression-value, may contain formatting symbols
     * @param arguments the arguments for formatting symbols
     * @return the content of the selected node as an XML String or <code>null</code>
     */
    public String evalToString(final String xpathQuery, Object... arguments);

    /**
     * Returns the selected node as a generic boolean value.
     * 
     * @param xpathQuery a query string pointing to a value- or expression-value, may contain formatting symbols
     * @param arguments the arguments for formatting symbols
     * @return the content of the selected node as a {@linkplain Boolean} or <code>null</code>
     */
    public Boolean evalToBoolean(final String xpathQuery, Object... arguments);

    /**
     * Returns the selected node as a generic number value.
     * 
     * @param xpathQuery a query string pointing to a value- or expression-value, may contain formatting symbols
     * @param arguments the arguments for formatting symbols
     * @return the content of the selected node as a {@linkplain Number} or <code>null</code>
     */
    public Number evalToNumber(final String xpathQuery, Object... arguments);

    /**
     * Checks if the metadata contains the given tag. <code>true</code> is also returned if this tag is empty.
     * 
     * @param xpathQuery the query string
     * @param arguments the arguments for formatting symbols
     * @return <code>true</code> if the metadata contains the given tag, <code>false</code> otherwise
     */
    public boolean hasNode(final String xpathQuery, Object... arguments);

    /**
     * Iterates over the currently present namespaces and prefixes, whether there is a namespace URI for the prefix.
     * 
     * @param prefix the prefix to be queried
     * @return the namespace found for the prefix
     */
    public String getPrefix(String prefix);

    /**
     * Returns all prefixes as array.
     * 
     * @return the array of all defined prefixes
     */
    public String[] getPrefixes(String namespaceUri);

    /**
     * Tries to find an attribute in the current tag.
     * 
     * @param name the attribute's name
     * @return the attribute's value or <code>null</code>
     */
    public String findAttribute(final String name);

    /**
     * Tries to find an attribute for a tag referenced by a given xPath pointer.
     * 
     * @param name the attribute-name of the searched attribute
     * @param xpathQuery the xPath pointer, referencing the tag to look for the attribute in
     * @param arguments the arguments for formatting symbols
     * @return the attribute's value, or null if there is no such tag/attribute
     */
    public String findAttribute(final String name, final String xpathQuery, Object... arguments)
            throws MetadataException;

    /**
     * Returns all names of currently present attributes. If the current XML tag has no attributes, an empty array is returned.
     * 
     * @return all attribute names
     */
    public String[] getAttributeNames();

    /**
     * Tries to find an attribute in the current tag. In contrast to {@link #findAttribute(String)} this method throws an
     * exception, if the attribute does not exists.
     * 
     * @param name the attribute's name
     * @return the attribute's value or <code>null</code>
     * @throws MetadataException if the attribute does not exist
     */
    public String getAttribute(String name) throws MetadataException;

    /**
     * Tries to find an attribute for a tag referenced by a given path.
     * 
     * @param name the attribute-name of the searched attribute
     * @param xpathQuery the xPath pointer, referencing the tag to look for the attribute in
     * @param arguments the arguments for formatting symbols
     * @return the attribute's value (not only whitespace)
     * @throws MetadataException if the attribute does not exist
     */
    public String getAttribute(String name, String xpathQuery, Object... arguments) throws MetadataException;

    /**
     * Checks whether the currently addressed tag has an attribute with a certain name.
     * 
     * @param name the attribute's name
     * @return <code>true</code> if the attribute exists in the current node, <code>false</code> otherwise
     */
    public boolean hasAttribute(final String name);

    /**
     * Checks whether the currently addressed tag has an attribute with a certain name.
     * 
     * @param name the attribute's name
     * @param xpathQuery the xPath pointer, referencing the tag to look for the attribute in
     * @param arguments the arguments for formatting symbols
     * @return <code>true</code> if the attribute exists in the current node, <code>false</code> (also if the path does not
     *         match) otherwise
     * @throws MetadataException an error occured during evaluation
     */
    public boolean hasAttribute(final String name, final String xpathQuery, Object... arguments)
            throws MetadataException;

    // traversing methods

    /**
     * Goes to the root of the metadata structure. The root element is an invisible parent of all other tags and contains the
     * <code>TIF Starttag</code> tag, if it exists.
     * 
     * @return the rootNode of this metadata as a new metadata object
     */
    public MetadataNode gotoRoot();

    /**
     * Goes to the parent of the current tag.
     * 
     * @return the parent of this node or <code>null</code> if this node is the root tag already
     */
    public MetadataNode gotoParent();

    /**
     * Returns the tag pointed to by the xPath query, or the current tag, if the xPath query value is <code>null</code> or an
     * empty string. If there are more tags matching the xPath expression only the first value will be returned.
     * 
     * @param xpathQuery a valid XPath pointer to a tag
     * @param arguments the arguments for formatting symbols
     * @return the xPath-result-tag of this Metadata as a new Metadata object.
     * @throws MetadataException if there is no node matching the xPath expression
     */
    public MetadataNode gotoTag(String xpathQuery, Object... arguments)
            throws MetadataException;

    /**
     * Goes to the first <b>tag</b> with the given name in the children of the current tag.
     * 
     * @param name the name of the tag (XPath compatible expression)
     * @return the first Child of this Tag, which name equals the given tagName.
     * @throws MetadataException if there is no node matching the xPath expression
     */
    public MetadataNode gotoFirstChild(String name) throws MetadataException;

    /**
     * Goes to the last <b>tag</b> in an optionally given name. With no name given, it will go to the last true tag, from of all
     * children of this node.
     * 
     * @param name the name of the tag (XPath compatible expression)
     * @return the last Child of this Tag, which name equals the given tagName.
     * @throws MetadataException if there is no node matching the xPath expression
     */
    public MetadataNode gotoLastChild(final String name) throws MetadataException;

    /**
     * Goes to the first <b>tag</b> in the children of the current tag.
     * 
     * @return the first child of this Tag, which name equals the given tagName.
     * @throws MetadataException if there is no child
     */
    public MetadataNode gotoFirstChild() throws MetadataException;

    /**
     * Goes to the last <b>tag</b> in the children of the current tag.
     * 
     * @return the last of all children
     * @throws MetadataException if there is no child
     */
    public MetadataNode gotoLastChild() throws MetadataException;

    /**
     * Goes to the first tag with the given name. If more than one occurrence of the tag may exist, use gotoChild(Node,String,
     * int) to specify the element occurrence to choose from.
     * 
     * @param name the name of the preferred tag.
     * @return the Child of this Tag, which tagName matches the given name.
     * @throws MetadataException if specific child not found
     */
    public MetadataNode gotoChild(String name) throws MetadataException;

    /**
     * Goes to the child with the given number. The numbers tags are those which are found directly within this tag. See in the
     * example:
     * 
     * <pre>
     * &lt;root&gt;
     *   ...
     *   &lt;five&gt;
     *     &lt;three&gt;
     *       &lt;four&gt;
     *     &lt;/three&gt;
     *   &lt;/five&gt;
     *   ...
     * &lt;/root&gt;
     * </pre>
     * 
     * If you would like to go to four then use 1 as the parameter number to accomplish this.
     * 
     * @param childNumber the number of the tag
     * @return the child with the specified number
     * @throws MetadataException if specific child not found
     */
    public MetadataNode gotoChild(int childNumber) throws MetadataException;

    /**
     * Goes to the next sibling node in the metadata tree.
     * 
     * @return the next sibling or <code>null</code>
     * @throws MetadataException if there is no child
     */
    public MetadataNode gotoChild() throws MetadataException;

    // whole tree traversal methods

    /**
     * Searches inside the current metadata tree and returns result of evaluating an XPath expression.
     * 
     * @param xpathQuery a valid XPath pointer to a tag
     * @param arguments the arguments for formatting symbols
     * @return the metadata, found by xPath expression as a list.
     * @throws MetadataException if there is no node matching the xPath expression
     */
    public List<? extends MetadataNode> getChildren(String xpathQuery, Object... arguments);

    /**
     * Returns the children this node.
     * 
     * @return the children this node
     */
    public List<? extends MetadataNode> getChildren();

    /**
     * Returns the amount of all children.
     * 
     * @return the number of children of this node
     */
    public int getChildCount();

    /**
     * Creates a {@linkplain MetadataNode} carrying the namespace context of this metadata node and its parents.
     * 
     * @return the node with the namespace context
     */
    public MetadataNode createNamespaceContext();

    /**
     * Returns the tag's name.
     * 
     * @return the tag's name
     */

    public String getName();
}
