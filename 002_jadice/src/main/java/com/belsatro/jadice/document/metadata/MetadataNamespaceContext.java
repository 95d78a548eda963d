package com.belsatro.jadice.document.metadata;

import javax.xml.namespace.NamespaceContext;

/**
 * Repeating NamespaceContext, which Metadata already extends, adds no methods;
 * Metadata.createNamespaceContext returns this type as its copy.
 */
public interface MetadataNamespaceContext extends Metadata, NamespaceContext {
    /**
     * Adds a namespace to the metadata absolute-root of the namespace context for further availability. In contrast to
     * namespace handling of DOM, afterwards the {@linkplain Metadata} object returned will have exactly those namespaces
     * specified. I.e. any namespaces declared on intermediate tags is dropped.
     * 
     * @param prefix the prefix to be used for the namespace
     * @param namespace the namespace-URI itself
     * @return this object with the added or replaced prefix
     */
    public Metadata addNamespace(String prefix, String namespace);
}
