package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.util.base.Objects;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the generic render settings: rotation, zoom, device resolution,
 * clipping and the enabled document layers.
 * <p>
 * Layers are enabled or disabled relative to a default state; the layer set
 * contains the layers deviating from that default state.
 */
public class BaseRenderSettings extends AbstractListenableRenderSettings {

    /**
     * The smallest valid zoom factor.
     */
    private final static float             MINIMUM_ZOOM_FACTOR = 1e-45f;

    private static final long              serialVersionUID    = 1L;

    /**
     * Property id for the change of a single layer's enabled state.
     */
    public static final String             LAYER_ENABLED       = "layerEnabled"; //$NON-NLS-1$

    /**
     * Property id for enabling or disabling all layers.
     */
    public static final String             ALL_LAYERS_ENABLED  = "allLayersEnabled"; //$NON-NLS-1$

    /**
     * Property id for the rotation.
     */
    public static final String             ROTATION            = "rotation"; //$NON-NLS-1$

    /**
     * Property id for the zoom factor.
     */
    public static final String             ZOOM                = "zoom"; //$NON-NLS-1$

    /**
     * Property id for the clipping method.
     */
    public static final String             CLIPPING            = "clipping"; //$NON-NLS-1$

    /**
     * Property id for the device resolution.
     */
    public static final String             DEVICE_RESOLUTION   = "deviceResolution"; //$NON-NLS-1$

    /**
     * The clipping method used for rendering.
     */
    public static enum Clipping {
        /**
         * No clipping of the region occurs.
         */
        NONE,
        /**
         * Default clipping.
         */
        DEFAULT;
    }

    /**
     * Page rotation in steps of 90 degrees.
     */
    public static enum Rotation {
        /**
         * Only multiples of 90 from 0 to 270 exist; there is no 360 or negative value.
         */
        ROT_000(0), ROT_090(90), ROT_180(180), ROT_270(270);

        private final int v;

        private Rotation(int v) {
            this.v = v;
        }

        public int degrees() {
            return v;
        }

        public static Rotation valueOf(int v) {
            for (Rotation r : Rotation.values()) {
                if (r.degrees() == v) {
                    return r;
                }
            }

            // Lookup is by exact degrees, so 360 or -90 ends up here.
            throw new IllegalArgumentException(v + " is not a valid rotation value");
        }
    }

    private Rotation                       rotation;
    private float                          zoomFactor;
    private int                            deviceResolution;

    /**
     * Holds only the layers whose enabled state deviates from defaultLayerStateEnabled. Example:
     * with the default true and the set {A}, A is disabled and every other layer is enabled.
     */
    private final Set<DocumentLayer>       layers;

    private boolean                        defaultLayerStateEnabled;

    private Clipping                       clipping;

    /**
     * At these defaults baseToDevice maps 7200 base units to 72 device units, and every layer is
     * enabled.
     */
    public BaseRenderSettings() {
        layers = new HashSet<DocumentLayer>();

        rotation = Rotation.ROT_000;

        zoomFactor = 1;

        deviceResolution = 72;

        defaultLayerStateEnabled = true;

        clipping = Clipping.DEFAULT;
    }

    /**
     * The set is copied, so changing the snapshot's layers leaves the source untouched. The layer
     * objects are shared, and the handler is not copied, so a snapshot fires no events.
     */
    private BaseRenderSettings(BaseRenderSettings from) {
        rotation = from.rotation;
        zoomFactor = from.zoomFactor;
        deviceResolution = from.deviceResolution;
        clipping = from.clipping;

        defaultLayerStateEnabled = from.defaultLayerStateEnabled;
        layers = new HashSet<DocumentLayer>();
        layers.addAll(from.layers);
    }

    /**
     * <p>
     * Enables / disables the given layer dependent on the <code>enabled</code>
     * parameter.
     * </p>
     * <p>
     * Fires a change event whenever the layer's state has really changed.
     * </p>
     * 
     * @param layer the {@link DocumentLayer} instance
     * @param enabled
     *            <code>true</code> if this layer should be rendered,
     *            <code>false</code> if not.
     */
    public void setDocumentLayerEnabled(DocumentLayer layer, boolean enabled) {
        if(layer == null) {
            throw new IllegalArgumentException("layer must not be null.");
        }

        // The states are compared first, so no event fires and the set stays unchanged when
        // nothing changes.
        boolean currentEnabled = isDocumentLayerEnabled(layer);
        if(currentEnabled != enabled) {
            // the layer is in the set exactly when its state differs from the default state
            if(defaultLayerStateEnabled == currentEnabled) {
                layers.add(layer);
            } else {
                layers.remove(layer);
            }

            // The old value is null and the new value is the layer. update(LAYER_ENABLED, ...)
            // reads the layer from an event's new value or from the layer itself.
            fireChanged(LAYER_ENABLED, null, layer);
        }
    }

    /**
     * Enables all layers and fires a change event with {@link #ALL_LAYERS_ENABLED}.
     */
    public void enableAllLayers() {
        // Clearing the deviations makes every layer follow the new default. The event fires even
        // if all layers were already enabled.
        layers.clear();
        defaultLayerStateEnabled = true;

        fireChanged(BaseRenderSettings.ALL_LAYERS_ENABLED, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Disables all layers and fires a change event with {@link #ALL_LAYERS_ENABLED}.
     */
    public void disableAllLayers() {
        layers.clear();
        defaultLayerStateEnabled = false;

        fireChanged(BaseRenderSettings.ALL_LAYERS_ENABLED, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Is this document layer enabled for render?
     * 
     * @param layer the document layer to test
     * @return true if this layer should be rendered
     */
    public boolean isDocumentLayerEnabled(DocumentLayer layer) {
        if(layer == null) {
            throw new IllegalArgumentException("layer must not be null.");
        }

        // XOR applies the deviation set. Default true plus member gives disabled; default false
        // plus member gives enabled.
        return defaultLayerStateEnabled ^ layers.contains(layer);
    }

    /**
     * Returns a sorted {@link List} of the enabled {@link DocumentLayer}s among the input.
     * 
     * @param inputLayers Layer to inspect for enabled instances
     * @return Sorted {@link List} of enabled {@link DocumentLayer}s
     */
    public List<DocumentLayer> getOrderedAndActiveLayers(Collection<DocumentLayer> inputLayers) {
        // A null collection throws NullPointerException, and a null element throws
        // IllegalArgumentException in isDocumentLayerEnabled.
        List<DocumentLayer> ordered = new ArrayList<DocumentLayer>();
        for(DocumentLayer docLayer : inputLayers) {
            if(isDocumentLayerEnabled(docLayer)) {
                ordered.add(docLayer);
            }
        }
        // Sorts by the natural ordering of DocumentLayer.
        Collections.sort(ordered);

        return ordered;
    }

    @Override
    public int hashCode() {
        // Combines only fields that equals compares, so equal instances get equal hashes.
        return (0x003cccd2) ^ rotation.hashCode()
                ^ Float.floatToIntBits(zoomFactor)
                ^ deviceResolution
                ^ layers.hashCode();
    }

    /**
     * Compares two instances.
     * 
     * @return True if <code>obj</code> is a {@link BaseRenderSettings} with equal rotation,
     *         zoom factor, device resolution, layer set and default layer state.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof BaseRenderSettings)) {
            return false;
        }

        BaseRenderSettings other = (BaseRenderSettings) obj;

        return rotation == other.rotation
                && zoomFactor == other.zoomFactor
                && deviceResolution == other.deviceResolution
                && Objects.equals(layers, other.layers)
                && defaultLayerStateEnabled == other.defaultLayerStateEnabled;
    }

    @Override
    public BaseRenderSettings createSnapshot() {
        // Independent copy with its own layer set; see the private copy constructor.
        return new BaseRenderSettings(this);
    }

    public Rotation getRotation() {
        return rotation;
    }

    /**
     * Sets the new rotation. If the new value differs from the old one
     * a change event will be fired with {@link #ROTATION} as property id.
     * 
     * @param rotation the {@link Rotation} value to use. May not be
     *            <code>null</code>.
     */
    public void setRotation(Rotation rotation) {
        if(rotation == null) {
            throw new IllegalArgumentException("rotation must not be null.");
        }

        // An equal value fires no event.
        if(!rotation.equals(this.rotation)) {
            Rotation old = this.rotation;
            this.rotation = rotation;

            fireChanged(BaseRenderSettings.ROTATION, old, rotation);
        }
    }

    /**
     * Returns the zoom factor as <b>percent</b>.
     * 
     * @return an integer percent value
     */
    @Deprecated
    public int getZoomFactor() {
        // Converts the factor to percent with rounding, e.g. 1.5 gives 150 and 0.004 gives 0.
        return Math.round(zoomFactor * 100);
    }

    /**
     * Changes the zoom factor to the given <b>percent</b> value.
     * Values below 1 are raised to 1.
     * 
     * @param factor the new zoom factor as a <b>percent</b> value
     * 
     * @see #setZoom(float)
     */
    @Deprecated
    public void setZoomFactor(int factor) {
        // Zero or negative percent becomes 1, i.e. a factor of 0.01; 150 becomes 1.5.
        float fF = Math.max(1, factor) / 100f;
        if(zoomFactor != fF) {
            float oF = zoomFactor;
            zoomFactor = fF;
            fireChanged(ZOOM, oF, zoomFactor);
        }
    }

    /**
     * Returns the zoom.
     * 
     * @return the zoom factor
     */
    public float getZoom() {
        return zoomFactor;
    }

    /**
     * <p>
     * Changes the zoom factor to the given value <code>zoom</code>.
     * </p>
     * <p>
     * The zoom factor is limited to the minimum valid zoom factor
     * {@value BaseRenderSettings#MINIMUM_ZOOM_FACTOR}.
     * If an event is fired, then this event will contain the limited factor as new value.
     * </p>
     * 
     * @param zoom the new factor same for x,y values
     * 
     * @see #setZoomFactor(int)
     */
    public void setZoom(float zoom) {
        // Zero and negative values are raised to the smallest positive float, which keeps the
        // divisor in deviceToBase and getInverseTransform non-zero.
        float fF = Math.max(MINIMUM_ZOOM_FACTOR, zoom);
        if(zoomFactor != fF) {
            float oF = zoomFactor;
            zoomFactor = fF;
            fireChanged(ZOOM, oF, zoomFactor);
        }
    }

    public int getDeviceResolution() {
        return deviceResolution;
    }

    /**
     * Sets the device resolution. Values below 1 are raised to 1.
     * If the new value differs from the old one a change event
     * will be fired with {@link #DEVICE_RESOLUTION} as property id.
     * 
     * @param resolution the new resolution value
     */
    public void setDeviceResolution(int resolution) {
        // At least 1, so deviceResolution never makes a divisor in the conversions zero.
        int fR = Math.max(1, resolution);
        if(deviceResolution != fR) {
            int old = deviceResolution;
            deviceResolution = fR;

            fireChanged(BaseRenderSettings.DEVICE_RESOLUTION, old, fR);
        }
    }

    /**
     * Computes the size in <b>device units</b> corresponding to the given size <code>base</code> in <b>base units</b>.
     * 
     * @param base the size in base units
     * @return the size in device units
     */
    public int baseToDevice(int base) {
        // Example: base 7200 at zoom 1 and resolution 72 gives 72. Base 99 gives 0.99, and the int
        // cast truncates it to 0.
        return (int) (base * zoomFactor * deviceResolution / Document.BASE_RESOLUTION);
    }

    /**
     * Computes the size in <b>device units</b> corresponding to the given size <code>base</code> in <b>base units</b>.
     * 
     * @param base the size in base units
     * @return the size in device units
     */
    public double baseToDevice(double base) {
        return base * zoomFactor * deviceResolution / Document.BASE_RESOLUTION;
    }

    /**
     * Computes the size in <b>base units</b> corresponding to the given size <code>device</code> in <b>device units</b>.
     * 
     * @param device the size in device units
     * @return the size in base units
     */
    public int deviceToBase(int device) {
        // Multiplying by the long 7200L avoids int overflow for large device values. Example:
        // device 72 at resolution 72 and zoom 1 gives 7200.
        return (int) ((device * 7200l) / (deviceResolution * zoomFactor));
    }

    /**
     * Computes the size in <b>base units</b> corresponding to the given size <code>device</code> in <b>device units</b>.
     * 
     * @param device the size in device units
     * @return the size in base units
     */
    public double deviceToBase(double device) {
        return (device * Document.BASE_RESOLUTION) / (deviceResolution * zoomFactor);
    }

    /**
     * Computes the transformation from base units to device units for an empty region.
     * 
     * @return the affine transform
     */
    public AffineTransform getAffineTransform() {
        // An empty region has width and height 0, so any rotation pivots at the device origin.
        return getAffineTransform(new Dimension());
    }

    /**
     * Computes the transformation from base units to device units according to these settings,
     * considering the given region size.
     * 
     * @param region
     *            the region to receive the mapping transformation for
     * @return the affine transform
     */
    public AffineTransform getAffineTransform(Dimension2D region) {
        // Scale from base to device units, e.g. resolution 72 at zoom 1 gives 0.01.
        double scale = ((double) deviceResolution * zoomFactor) / Document.BASE_RESOLUTION;
        // The device size is rounded up, e.g. 61250 base units at scale 0.01 is 612.5, which
        // becomes 613.
        double width = Math.ceil(region.getWidth() * scale);
        double height = Math.ceil(region.getHeight() * scale);

        // swap width and height for 90 and 270 orientation
        switch(rotation) {
        case ROT_090:
        case ROT_270:
            double temp = width;
            width = height;
            height = temp;
        }

        // Every Rotation constant has a case below, so the transform is set before it is used.
        AffineTransform totalTransform = null;
        switch(rotation) {
        case ROT_000:
            totalTransform = new AffineTransform();
            break;
        case ROT_090:
            totalTransform = AffineTransform.getRotateInstance(Math.PI / 2, width / 2, width / 2);
            break;
        case ROT_180:
            totalTransform = AffineTransform.getRotateInstance(Math.PI, width / 2, height / 2);
            break;
        case ROT_270:
            totalTransform = AffineTransform.getRotateInstance(Math.PI * 3 / 2, height / 2, height / 2);
            break;
        }
        // concatenate applies the scale to points first, so the rotation pivots above are in
        // device units.
        totalTransform.concatenate(AffineTransform.getScaleInstance(scale, scale));
        return totalTransform;
    }

    public AffineTransform getInverseTransform(Dimension2D region) {
        // Reciprocal of the forward scale, e.g. resolution 72 at zoom 1 gives 100.
        double scale = Document.BASE_RESOLUTION / (deviceResolution * zoomFactor);
        // The rotations are concatenated after the scale, so a point is rotated back in device
        // units first and then scaled to base units.
        AffineTransform totalTransform = AffineTransform.getScaleInstance(scale, scale);
        // The region is in base units; dividing by this scale gives device units, as in
        // getAffineTransform.
        double width = Math.ceil(region.getWidth() / scale);
        double height = Math.ceil(region.getHeight() / scale);

        // swap width and height for 90 and 270 orientation
        switch(rotation) {
        case ROT_090:
        case ROT_270:
            double temp = width;
            width = height;
            height = temp;
        }

        switch(rotation) {
        case ROT_000:
        // ROT_000 needs no rotation, only the scale.
        default:
            break;
        case ROT_090:
            totalTransform.concatenate(AffineTransform.getRotateInstance(-Math.PI / 2, width / 2, width / 2));
            break;
        case ROT_180:
            totalTransform.concatenate(AffineTransform.getRotateInstance(-Math.PI, width / 2, height / 2));
            break;
        case ROT_270:
            totalTransform.concatenate(AffineTransform.getRotateInstance(-Math.PI * 3 / 2, height / 2, height / 2));
            break;
        }

        return totalTransform;
    }

    @Override
    public void update(String property, RenderSettings other, Object... details) {
        // Copies one named property from other without firing events. An unknown property name
        // changes nothing.
        if(property == null) {
            throw new IllegalArgumentException("propertyName must not be null.");
        }
        if(other == null) {
            throw new IllegalArgumentException("other setting must not be null.");
        }
        if(!(other instanceof BaseRenderSettings)) {
            throw new IllegalArgumentException("other setting is not of the same type of this class.");
        }

        BaseRenderSettings that = (BaseRenderSettings) other;

        if(BaseRenderSettings.ROTATION.equals(property)) {
            this.rotation = that.rotation;

        } else if(CLIPPING.equals(property)) {
            this.clipping = that.clipping;

        } else if(BaseRenderSettings.ZOOM.equals(property)) {
            this.zoomFactor = that.zoomFactor;

        } else if(BaseRenderSettings.DEVICE_RESOLUTION.equals(property)) {
            this.deviceResolution = that.deviceResolution;

        } else if(ALL_LAYERS_ENABLED.equals(property)) {
            // Takes over only the default state and drops all deviations, matching the effect of
            // enableAllLayers or disableAllLayers on the other instance.
            this.layers.clear();
            this.defaultLayerStateEnabled = that.defaultLayerStateEnabled;
        } else if(LAYER_ENABLED.equals(property)) {
            // LAYER_ENABLED needs the affected layer in details.
            if(details == null) {
                throw new IllegalArgumentException("details must not be null for an update of " + property);
            }
            if(details.length == 0 || details[0] == null) {
                throw new IllegalArgumentException("details must not be empty for an update of " + property);
            }

            DocumentLayer layerToUpdateEnableState = null;
            // Accepts either the event fired by setDocumentLayerEnabled, whose new value is the
            // layer, or the layer itself. Any other detail type is ignored.
            if(RenderSettingsEvent.class.isInstance(details[0])) {
                RenderSettingsEvent details0 = (RenderSettingsEvent) details[0];
                layerToUpdateEnableState = (DocumentLayer) details0.getNewValue();

            } else {
                if(DocumentLayer.class.isInstance(details[0])) {
                    layerToUpdateEnableState = (DocumentLayer) details[0];
                }
            }

            if(layerToUpdateEnableState != null) {
                boolean thatStateEnabled = that.isDocumentLayerEnabled(layerToUpdateEnableState);
                boolean thisStateEnabled = this.isDocumentLayerEnabled(layerToUpdateEnableState);
                // The set changes only when this instance's state differs from other's state for
                // that layer.
                if(thisStateEnabled != thatStateEnabled) {
                    // the layer is in the set exactly when its state differs from the default state
                    if(defaultLayerStateEnabled == thisStateEnabled) {
                        this.layers.add(layerToUpdateEnableState);
                    } else {
                        this.layers.remove(layerToUpdateEnableState);
                    }
                }
            }
        }
    }

    /**
     * Get the current applied clipping method.
     * 
     * @return the {@link Clipping} method currently in use.
     */
    public Clipping getClipping() {
        return clipping;
    }

    /**
     * Changes the clipping method currently used to the given method.
     * 
     * @param clipping the {@link Clipping} method that should be used
     * from now on.
     */
    public void setClipping(Clipping clipping) {
        this.clipping = clipping;
    }

}
