package com.belsatro.jadice.document.metadata;

import com.belsatro.jadice.document.internal.metadata.ValidationResult;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.w3c.dom.Document;

/**
 * A {@link Metadata} container represents a set of metadata that is attached to a document's page, it's range or even within an
 * annotation. A Metadata container is either empty or the contained metadata is valid against the metadata scheme accessible
 * under {@value #DEFAULT_NAMESPACE}.
 */
public interface Metadata extends NamespaceContext {

    /**
     * The default namespace for jadice engine metadata; if you add your own elements, please make sure they are declared in
     * their own namespace.
     */
    public static final String DEFAULT_NAMESPACE = "http://www.belsatro.de/ns/documentplatform/metadata.xsd";

    /**
     * Returns the root of the metadata tree. The returned node is an immutable representation.
     *
     * @return the root element
     */
    public MetadataNode getRoot();

    /**
     * Converts the contained metadata into a {@linkplain Source} for further processing. Please use one of the <code>writeTo*
     * </code> methods if possible, since this representation is less efficient.
     * 
     * @return a {@linkplain Source} representation of the contained metadata
     * @see TransformerFactory
     */
    public Source toSource();
    
    /**
     * Converts the contained metadata into a {@linkplain Node}. Editing the document tree might alter the contents of this
     * {@linkplain Metadata} object.
     * 
     * @return a {@linkplain Document}
     */
    public Document toDocument();

    /**
     * WARNING: For debugging purposes only! Returns a <b>formatted</b> XML of the contained metadata.
     * 
     * @see #writeTo(OutputStream, String)
     */
    @Override
    public String toString();

    /**
     * Returns a (formatted) <code>String</code> serialization of the metadata for debugging purposes.
     * 
     * @param encoding the encoding to use (also as the value of the encoding declaration) or <code>null</code> to use
     *            {@link #toString()}
     * @return a formatted <code>String</code> serialization of the metadata
     */
    public String toString(final String encoding);

    /**
     * Convenience method; writes the metadata to a specified {@linkplain OutputStream} encoded in UTF-8. Will close the
     * {@linkplain OutputStream} upon completion and has the same behavior as {@link #writeTo(OutputStream, String)}.
     * 
     * @param outputStream the {@linkplain OutputStream} to write to
     * @throws NullPointerException if <code>outputStream</code> is <code>null</code>
     * @return this object
     */
    public Metadata writeTo(final OutputStream outputStream);

    /**
     * Writes the metadata to a specified {@linkplain OutputStream} encoded in the specified charset. Will close the
     * {@linkplain OutputStream} upon completion.
     * 
     * @param outputStream the {@linkplain OutputStream} to write to
     * @param encoding the encoding (a valid value for the <code>encoding</code> attribute in the XML declaration), may be
     *            <code>null</code> for UTF-8
     * @throws IllegalArgumentException if <code>outputStream</code> is <code>null</code> or <code>encoding</code> is invalid
     * @return this object
     */
    public Metadata writeTo(final OutputStream outputStream, final String encoding);

    /**
     * Convenience method; writes the metadata to a specified {@linkplain Writer} using the encoding of the {@linkplain Writer}. Will close
     * the {@linkplain Writer} upon completion and has the same behavior as {@link #writeTo(Writer, String)}.
     * 
     * @param writer the {@linkplain Writer} to write to
     * @throws NullPointerException if <code>writer</code> is <code>null</code>
     * @return this object
     */
    public Metadata writeTo(final Writer writer);

    /**
     * Writes the metadata to a specified {@linkplain Writer}. Will close the {@linkplain Writer} upon completion.
     * 
     * @param writer the {@linkplain Writer} to write to
     * @param encoding the encoding (a valid value for the <code>encoding</code> attribute in the XML declaration), may be
     *            <code>null</code> to use the encoding of the {@linkplain Writer}
     * @throws IllegalArgumentException if <code>writer</code> is <code>null</code> or <code>encoding</code> is invalid
     * @return this object
     */
    public Metadata writeTo(final Writer writer, final String encoding);

    /**
     * Writes the metadata to a specified {@linkplain XMLEventWriter}.
     * 
     * @param eventWriter the {@linkplain XMLEventWriter} to write to
     * @throws NullPointerException if <code>eventWriter</code> is <code>null</code>
     * @throws XMLStreamException if the processing of the outer document failed, has no effect on modifications that happened
     *             before
     * @return this object
     */
    public Metadata writeTo(final XMLEventWriter eventWriter) throws XMLStreamException;

    /**
     * Validates the contained metadata against the given schema.
     * 
     * @param schemaLocations a location of an XML schema valid for XML schema 1.0 as specified by
     *            <code>http://www.w3.org/TR/xmlschema11-1/</code>, not null. The location may be relative and will be resolved by
     *            {@link URL}.
     * @return the {@linkplain ValidationResult} holding the validation structured errors; The return value is never
     *         <code>null</code>
     * @throws MetadataException if a SAX error occurs during document processing
     */
    public ValidationResult validate(final URL... schemaLocations);

    /**
     * Validates the contained metadata against the given schema.
     * 
     * @param schemas a set of XML schemas valid for XML schema 1.0 as specified by
     *            <code>http://www.w3.org/TR/xmlschema11-1/</code>, not null. Can be {@linkplain DOMSource}, {@linkplain SAXSource}
     *            or {@linkplain StreamSource}. If the XML schema itself specifies includes or imports in order to resolve
     *            include the entity resolver of {@link XMLResolver} will be used. The base location of the schemas are
     *            {@linkplain DOMSource#getXMLBaseURI() resolved by the system id} if it is a {@linkplain DOMSource} or the
     *            normally resolved system ID.
     * @return the {@linkplain ValidationResult} holding the validation structured errors; The return value is never
     *         <code>null</code>
     * @throws MetadataException if a SAX error occurs during document processing
     */
    public ValidationResult validate(final Source... schemas);

    /**
     * As {@link #writeTo(Writer, String)}, but writing to different types of {@link Result}s.
     * 
     * @return this instance
     */
    public Metadata toResult(final Result resultStream);

    /**
     * As {@link #writeTo(Writer, String)}, but writing to different types of {@link Result}s.
     */
    public Metadata toResult(final Result resultStream, final String encoding);

    /**
     * Returns a {@link Result} to write to.
     */
    public Result toResult();

    /**
     * Returns a {@link Result} to write to.
     */
    public Result toResult(final String encoding);

    /**
     * Normalizes this metadata by besides other effects removing duplicate namespaces from the document tree.
     * 
     * @return this instance
     */
    public Metadata normalize();

    /**
     * Removes whitespace nodes.
     */
    public void trimWhitespace();

    /**
     * Will return a context with all prefix-namespace mappings of the root node, no matter which node currently
     * is addressed.
     * 
     * @return a deep copy of the current namespace context of the whole metadata collection
     */
    public MetadataNamespaceContext createNamespaceContext();
}
