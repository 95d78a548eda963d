package com.belsatro.jadice.document.metadata;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * A {@link MutableMetadataNode} represents a <b>mutable</b> XML tree object which represents digital start tags and their
 * attribute values as specified in the metadata.xsd. With a given {@link MutableMetadataNode} object you can add XML elements
 * as {@link MutableMetadataNode} to start-tags.
 * <p>
 * In contrast to the {@link MetadataNode} class this class is <b>mutable</b>.
 */
public interface MutableMetadataNode extends MetadataNode {

    /**
     * Each traversal method of MetadataNode is redeclared here with a MutableMetadataNode return
     * type, so a chain such as gotoChild(name).setText(text) stays editable without casts.
     * Implementations must return mutable nodes. As inherited, this throws MetadataException when
     * no child has that name.
     */
    public MutableMetadataNode gotoChild(String name) throws MetadataException;

    /**
     * childNumber counts only tags found directly within this node, as in the example on
     * MetadataNode.gotoChild(int); a number with no matching child throws MetadataException.
     */
    public MutableMetadataNode gotoChild(int childNumber) throws MetadataException;

    /**
     * A null or empty xpathQuery returns the current tag. If several tags match, only the first is
     * returned, so a setter chained on the result changes just that one tag.
     */
    public MutableMetadataNode gotoTag(String xpathQuery, Object... arguments)
            throws MetadataException;

    /**
     * Gives a mutable view of the root, so edits can start at the top of the tree from any node
     * reached by traversal.
     */
    public MutableMetadataNode gotoRoot();

    /**
     * Returns null when this node is already the root tag; a loop climbing with gotoParent must
     * test for null before chaining a setter.
     */
    public MutableMetadataNode gotoParent();

    /**
     * name is an XPath compatible expression, not a literal tag name; when no child matches,
     * MetadataException is thrown rather than null returned.
     */
    public MutableMetadataNode gotoFirstChild(final String name) throws MetadataException;

    /**
     * Without a name this goes to the last true tag among all children; with a name, to the last
     * child of that name.
     */
    public MutableMetadataNode gotoLastChild(final String name) throws MetadataException;

    /**
     * Throws MetadataException when this node has no child, so check getChildCount first where an
     * empty node is expected.
     */
    public MutableMetadataNode gotoFirstChild() throws MetadataException;

    /**
     * Same rule as gotoFirstChild(): an empty node throws MetadataException instead of yielding
     * null.
     */
    public MutableMetadataNode gotoLastChild() throws MetadataException;

    /**
     * Goes to the next sibling, not into the children. The result may be null and a
     * MetadataException is also possible, so callers must handle both outcomes.
     */
    public MutableMetadataNode gotoChild() throws MetadataException;

    /**
     * Sets the text inside the actual node. If there is already text, it is completely replaced with the specified string. If
     * the string is <code>null</code> or empty, the text of the node is removed, even if {@linkplain CDATASection}s exist.
     * 
     * @param text the new text content for the node
     * @return this instance
     */

    public MutableMetadataNode setText(String text);

    /**
     * See {@link #setText(String)}. Replaces the text of the specific node, specified by the xpath string inside the given
     * tag.
     * 
     * @param xpathQuery a xpath string for a specific node as child of this node
     * @param text the new text content for the choosen node
     * @param arguments the arguments for formatting symbols
     * @return the changed node
     * @throws MetadataException if specific child not found
     */
    public MutableMetadataNode setText(String xpathQuery, String text, Object... arguments)
            throws MetadataException;

    /**
     * See {@link #setText(String)}. Same as {@link #setText(String, String, Object...)}, except it does not fail if no node
     * matching <code>xpathQuery</code> exists.
     * 
     * @param xpathQuery a valid xpath string for a specific node as child of this node
     * @param text the new text content for the node specified by <code>xpathQuery</code>
     * @param arguments the arguments for formatting symbols
     * @return the changed node
     * @throws MetadataException
     */
    public MutableMetadataNode setTextIfExist(String xpathQuery, String text, Object... arguments)
            throws MetadataException;

    /**
     * Sets the {@linkplain CDATASection} inside the actual node. If the {@linkplain CDATASection} already exists, it is
     * completely replaced with the specified string. If the string is <code>null</code> or empty, the {@linkplain CDATASection}
     * of the node is removed if already existing.
     * 
     * @param text the new pure text content for the node
     * @return this instance
     */
    public MutableMetadataNode setCDATA(String text);

    /**
     * Renames the current element's tag to the specified name. If the name is null or empty, the name of the element remains
     * the same.
     * 
     * @param name the name the node should be renamed to
     * @return this
     */
    public MutableMetadataNode renameTo(String name);

    /**
     * Set an attribute inside the actual node. If already exists, it is completely replaced with the specified string.
     * 
     * @param name the name of the attribute
     * @param value the new value of the attribute
     * @return this for chaining several set-attribute calls
     * @throws MetadataException if the node to modified is no an element
     */
    public MutableMetadataNode setAttribute(String name, String value) throws MetadataException;

    /**
     * Set an attribute in a specific node of the actual node. If the defined attribute already exists, it is completely
     * replaced with the specified string.
     * 
     * @param name the name of the attribute
     * @param xpathQuery the xpath string for the specified node
     * @param value the new value of the attribute
     * @param arguments the arguments for formatting symbols
     * @return chooseMetadata again for setting an new attribute
     * @throws MetadataException if the node to be modified is not an element
     */
    public MutableMetadataNode setAttribute(String name, String xpathQuery, String value, Object... arguments)
            throws MetadataException;

    /**
     * Same as {@link #setAttribute(String, String)}, except it does not fail if an attribute with the given name does not
     * exist.
     * 
     * @param name the name of the attribute
     * @param value the new value of the attribute
     * @return chooseMetadata again for setting an new attribute
     */
    public MutableMetadataNode setAttributeIfExist(String name, String value);

    /**
     * Same as {@link #setAttribute(String, String, String, Object...)}, except it does not fail if an attribute with the given
     * name does not exist or if no node matching <code>xpathQuery</code> ecists.
     * 
     * @param name the name of the attribute
     * @param xpathQuery the xpath string for the specified node
     * @param value the new value of the attribute
     * @param arguments the arguments for formatting symbols
     * @return chooseMetadata again for setting an new attribute
     */
    public MutableMetadataNode setAttributeIfExist(String name, String xpathQuery, String value, Object... arguments) throws MetadataException;

    /**
     * Adds a new node to this metadata object. If the node already contains the metadata, another node with the same name and
     * content is added.
     * 
     * @param node new Metadata that has to be added
     * @return the added Metadata-object return this Metadata instead if you want to chain addNode calls
     */
    public MutableMetadataNode addNode(MetadataNode node);

    /**
     * Creates a new {@linkplain MetadataNode} from the given node and adds it at the end of the current metadata set.
     * 
     * @param node the native {@linkplain Node} object represending a metadata node
     * @return this instance
     */
    public MutableMetadataNode add(Element node);

    /**
     * Adds a new node (tag) to the current Metadata and chooses it so a user immediately is allowed to edit the newly created
     * node directly. If you need a node object for chaining add-methods use {@link #addNode(String)}.
     * 
     * @param nodeName the name for the new node
     * @return <code>this</code> the current node, to which we added the child; To go to the new tag use {@link #gotoTag(String)}
     *         or {@link #gotoFirstChild(String)}/{@link #gotoLastChild(String)}.
     */
    public MutableMetadataNode addNode(String nodeName);

    /**
     * Adds the other {@linkplain Metadata} object to this node.
     * 
     * @param metadata the metadata
     * @return this object
     */
    public MutableMetadataNode add(Metadata metadata);

    /**
     * Adds text to the current node.
     * 
     * @param text the text to add
     * @return this to chain further calls
     */
    public MutableMetadataNode addText(String text);

    /**
     * Adds the given {@linkplain Text} node to the current node.
     * 
     * @param text the text node to add
     * @return this to chain further calls
     */
    public MutableMetadataNode addText(Text text);

    /**
     * Adds a {@linkplain CDATASection} with the given content to the current node.
     * 
     * @param text the content of the CDATA section
     * @return this to chain further calls
     */
    public MutableMetadataNode addCDATA(String text);

    /**
     * Adds a new attribute to this metadata object or node.
     * <p>
     * All attributes are allowed to appear only once for each node. So if an attribute already exists, there is no attribute
     * added but the value of the attribute is replaced.
     * 
     * @param name the name of the attribute
     * @param value the new value of the attribute
     * @return the metadata node for this tag to chain attribute or node appending
     */
    public MutableMetadataNode addAttribute(String name, Object value);

    /**
     * Adds a new attribute to this metadata object or node.
     * <p>
     * In comparison to {@link #addAttribute(String, Object)} this method adds the given attribute in the default namespace
     * {@link Metadata#DEFAULT_NAMESPACE}.
     * <p>
     * All attributes are allowed to appear only once for each node. So if an attribute already exists, there is no attribute
     * added but the value of the attribute is replaced.
     * 
     * @param name the name of the attribute
     * @param value the new value of the attribute
     * @return the metadata node for this tag to chain attribute or node appending
     */
    public MutableMetadataNode addAttributeInDefaultNamespace(String name, String value);

    /**
     * Adds a declaration of an additional namespace to the document. <b>This call will fail with an exception if the new
     * namespace is intended to replace another namespace for which there are already elements using it!</b> So it is safe to
     * call this method for namespaces, which are newly introduced.
     * 
     * @param prefix the prefix to be used for the namespace; may be <code>null</code> or empty in order to declare the default
     *            namespace, but not recommended
     * @param namespace the URI of the new namespace
     * @return this
     */
    public MutableMetadataNode addNamespace(String prefix, String namespace);

    /**
     * Adds the whole document as new child of this node.
     * 
     * @param node the document to add as new child
     * @return the new document
     */
    public MutableMetadataNode addDocument(MetadataNode node);

    /**
     * Adds the whole document as new child of this node.
     * 
     * @param node the document to add as new child
     * @return the new document
     */
    public MutableMetadataNode add(Document node);

    /**
     * Clones the current node including all its children and returns this, now cloned node. To remove the cloned node, use
     * {@link #delete()}.
     * 
     * @return the cloned node
     */
    public MutableMetadataNode clone();

    /**
     * Tries to delete an attribute of the given name from the current node.
     * 
     * @param name the name of the attribute to delete
     * @return this to chain further calls
     * @throws MetadataException if the current node does not have such attribute
     */
    public MutableMetadataNode deleteAttribute(String name) throws MetadataException;

    /**
     * Tries to delete an attribute of the given name from the current node. If the attribute does neither exist nor the current
     * node is a element-node (which is no exception), nothing will happen. This is a special case of
     * {@link #deleteAttribute(String)}.
     * 
     * @param name the name of the attribute to delete
     * @return this to chain further calls
     */
    public MutableMetadataNode deleteAttributeIfExists(String name);

    /**
     * Removes all attributes from the current node.
     * 
     * @return this to chain further calls
     */
    public MutableMetadataNode deleteAttributes();

    /**
     * Removes all children nodes from the current node.
     * 
     * @return this to chain further calls
     */
    public MutableMetadataNode deleteChildren();

    /**
     * Removes all namespace prefixes from the current node.
     * 
     * @return this to chain further calls
     */
    public MutableMetadataNode deletePrefixes();

    /**
     * Deletes the current node. After the call "this" will point to the parent node of the deleted node.
     * 
     * @return the parent of the deleted node.
     * @throws MetadataException
     */
    public MutableMetadataNode delete() throws MetadataException;

    /**
     * Narrows List<? extends MetadataNode> to List<MutableMetadataNode>; this override is legal
     * because the concrete list type is a subtype of the wildcard type, and it lets callers edit
     * each child without a cast.
     */
    @Override public List<MutableMetadataNode> getChildren();

    /**
     * Same narrowing for the query form; as inherited, a query that matches no node throws
     * MetadataException rather than returning an empty list.
     */
    @Override public List<MutableMetadataNode> getChildren(String xpathQuery, Object... arguments);

    /**
     * The returned subtree is not connected to the source: edits on it never reach this node's
     * Metadata, and normalize must not be called on its document.
     */
    @Override public MutableMetadataNode getInnerDocument();

    /**
     * Keeps the namespace context of this node and its parents in a mutable node, so prefixes
     * declared on ancestors stay mapped when the result is used alone.
     */
    @Override public MutableMetadataNode createNamespaceContext();

}
