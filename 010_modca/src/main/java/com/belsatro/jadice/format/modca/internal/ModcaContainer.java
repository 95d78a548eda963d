package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>Container</code>-Pendant für Mo:DCA-P
 *
 */
class ModcaContainer
        extends Container
        implements DataSize {

    /**
     * The constructor stores copies of the given dimensions, but the getters return these objects
     * themselves.
     */
    protected Dimension size = null;
    protected Dimension resolution = null;
    private String objectName = null;

    public static final String PROPERTY_KEY_RESOLUTION = "property_key_resolution";

    public static final String PROPERTY_KEY_SIZE = "property_key_size";

    /**
     * Created on the first putProperty. Until then every lookup returns null.
     */
    private Map<String, Object> properties;

    /**
     * Maps a {@link Object property} to a {@link String name} which can be
     * used to retrieve the property.
     * 
     * @param name
     *            the name associated to the property
     * @param property
     *            the property to store
     */
    public void putProperty(String name, Object property) {
        if (this.properties == null) {
            this.properties = new HashMap<String, Object>();
        }
        this.properties.put(name, property);
    }

    /**
     * Retrieves a {@link Object property} associated to a {@link String name}.
     * 
     * @param name
     *            the name by which the property can be retrieved
     * 
     * @return the property, or <code>null</code> if none is stored
     */
    public Object getProperty(String name) {
        if (this.properties == null) {
            return null;
        } else {
            return this.properties.get(name);
        }
    }

    /**
     * Konstruktor
     *
     * @param ms
     *            ModcaStruct Mo:DCA-P-Structured-Field
     * @param pageSize page size
     * @param pageResolution page resolution
     *
     */
    protected ModcaContainer(final ModcaStruct ms, final Dimension pageSize, final Dimension pageResolution) {
        this();
        if (null != ms) {
            this.objectName = ms.getName();
        }
        if (pageSize != null) {
            this.size = new Dimension(pageSize);
        }
        if (pageResolution != null) {
            this.resolution = new Dimension(pageResolution);
        }
    }

    protected ModcaContainer() {
        super();
    }

    /**
     * returns the page size
     */
    protected Dimension getPageSize() {
        return this.size;
    }

    /**
     * returns the page resolution
     */
    protected Dimension getPageResolution() {
        return this.resolution;
    }

    /**
     * returns the name
     */
    protected String getName() {
        return this.objectName;
    }

    /**
     * get the data size of this document element
     * 
     * @return the data size of this document element
     */
    @Override
    public int getDataSize() {
        // Always 0 for containers.
        return 0;
    }

    /**
     * There is one instance per container, created with it and never replaced.
     */
    protected final ReferencedResources referencedResources =
            new ReferencedResources();

    public ReferencedResources getReferencedResources() {
        return this.referencedResources;
    }

}
