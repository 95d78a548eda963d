/*
 * Defines the message IDs for the render component's log messages, each constant carrying its text
 * in a @LogMessage annotation, with {n} placeholders for message arguments. All constants report
 * one shared component ID, built once from ProductInformation when the class is initialized, while
 * the class annotation holds a fixed component string.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * All log messages produced by this component must have an ID from this enum
 * type.
 */
@MessageComponentID("DOCP.RENDER")
public enum RenderLogMessages implements MessageID {

    @LogMessage("Unexpected exception during asynchronous render element initialization")
    RE_ASYNC_INIT_ERROR,

    /**
     * Same text as TP_CREATE_OOME and TC_CREATE_OOME, but kept as a separate ID, so the log still
     * shows which place ran out of memory.
     */
    @LogMessage("OutOfMemoryError occurred, may be some elements could not be displayed. Check Java heap space and restart.")
    RE_ASYNC_INIT_OOME,

    @LogMessage("Got exception rendering a thumbnail image.")
    TP_CREATE_ERROR,

    @LogMessage("OutOfMemoryError in thumbnail worker occurred, may be some elements could not be displayed. Check Java heap space and restart.")
    TP_CREATE_OOME,

    @LogMessage("Caught exception while generating color model.")
    IRIF_CM_CREATE_ERROR,

    @LogMessage("Image IO Reader produces unscaled images of customized/unknown type. Conventional rescaling could not be applied. Rescaling must happen brute force.")
    IRIF_IMAGEIO_UNSCALED_IMAGES,

    @LogMessage("Caught exception creating an image.")
    IRIF_IMAGE_CREATE_ERROR,

    /**
     * {0} takes a single argument, expected to describe the metadata problem.
     */
    @LogMessage("Unexpected exception parsing image meta-data: {0}")
    IRIF_IMAGE_METADATA_ERROR,

    @LogMessage("Unexpected exception during raster creation.")
    IRIF_RASTER_CREATE_ERROR,

    @LogMessage("Unsupported image format {0}.")
    JIIF_UNSUPPORTED_IMAGE_FORMAT,

    @LogMessage("Resample class not found. Apply default resize algorithms.")
    JIIF_RESAMPLE_CLASS_NOT_FOUND,

    @LogMessage("Resample class could not instantiated. Apply default resize algorithms.")
    JIIF_RESAMPLE_CLASS_INIT_ERROR,

    @LogMessage("No access to resample class. Apply default resize algorithms.")
    JIIF_RESAMPLE_CLASS_ACCESS_ERROR,

    @LogMessage("Source width does not match with given raw source data.")
    SE_SCALE_DOWN_DATA_ERROR,

    @LogMessage("OutOfMemoryError occurred, may be some elements could not be displayed. Check Java heap space and restart.")
    TC_CREATE_OOME,

    @LogMessage("Caught exception while creating a tile.")
    TC_CREATE_ERROR,

    @LogMessage("Caught exception while enqueing a multipass request.")
    TC_MUTLIPASS_ERROR,

    @LogMessage("No image renderer service factory available.")
    SDRB_NO_RENDER_SERVICE,

    @LogMessage("Caught exception while rendering an image.")
    SDRB_IMAGE_RENDER_ERROR,

    @LogMessage("Caught exception while drawing the rendered image.")
    SDRB_IMAGE_RENDERED_ERROR,

    @LogMessage("Caught ThreadDeath while image rendering.")
    SDRB_IMAGE_RENDER_THREADDEATH,

    @LogMessage("Caught exception while rendering raster glyph vector.")
    SDRB_RASTER_GLYPH_RENDER_ERROR,

    @LogMessage("Caught exception while rendering text.")
    SDRB_TEXT_RENDER_ERROR,

    @LogMessage("Caught problem during render structure initialization.")
    RE_INIT_ERROR,

    /**
     * Needs three arguments in order: the image type for {0}, then the two tile values for {1} and
     * {2}.
     */
    @LogMessage("Failed to create an image factory for image type {0}, tile {1}/{2}")
    JIIF_NO_FACTORY,

    @LogMessage("Unsupported CCITT compression type {0}")
    JIIF_UNSUPPORTED_CCITT_COMPRESSION,

    @LogMessage("Failed to read image using ImageIO")
    JIIF_IMAGEIO_FAILED,

    @LogMessage("Mode not yet supported: uncompressed with {0} bit(s) per pixel")
    JIIF_BPP_UNSUPPORTED,

    @LogMessage("Mode not yet supported: uncompressed with {0} sample(s) per pixel")
    JIIF_SPP_UNSUPPORTED,

    @LogMessage("Unexpected error creating a tile")
    GCIR_ERROR_CREATING_TILE,

    @LogMessage("Unexpected exception creating a tile")
    GCIR_EXCEPTION_CREATING_TILE,

    /**
     * The doubled single quotes are MessageFormat escaping, which prints literal quotes around the
     * task argument {0}.
     */
    @LogMessage("Uncaught exception executing task ''{0}''")
    TS_UNCAUGHT_EXCEPTION_IN_TASK,

    @LogMessage("Unsupported RLE compression type {0}")
    UNSUPPORTED_COMPRESSION_TYPE,

    @LogMessage("The image transformation is not invertible")
    IT_NON_INVERTIBLE,

    @LogMessage("Caught exception during asynchronous image rendering")
    IMAGE_ASYNC_RENDERING_FAILED,

    @LogMessage("The transfer curve does not support components of size {0}")
    TRANSFER_CURVE_UNSUPPORTED_SIZE,

    /**
     * The {0} argument carries the reason the workaround could not be installed;
     * ANY_BLIT_WORKAROUND_ALREADY_INSTALLED covers the separate case of a repeated install.
     */
    @LogMessage("Could not install the work-around for SUN Bug 6775390. Certain images may therefore trigger this bug. See http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6775390 for details. Reason: {0}")
    CANT_INSTALL_ANY_BLIT_WORKAROUND,

    @LogMessage("Malformed Transparency Group Hierarchy. No Parent Group found.")
    MALFORMED_TRANSPARENCY_GROUP_HIERARCHY,

    @LogMessage("No transparency group compositing state has been set.")
    TRANSPARENCY_MISSING_GROUP_COMPOSITING_STATE,

    /**
     * A trailing comma before the semicolon is legal Java, so new constants can be appended after
     * this one without editing this line.
     */
    @LogMessage("Already installed any-blit workaround.")
    ANY_BLIT_WORKAROUND_ALREADY_INSTALLED,;

    /**
     * Computed once when the enum class is initialized, so a product ID change made later at
     * runtime is not picked up.
     */
    public static final String COMPONENT_ID = ProductInformation.getProductId() + ".RENDER";

    /**
     * Every constant inherits this one implementation, so all messages in this enum report the
     * same component ID.
     */
    @Override
    public String getComponentID() {
        // Returns the shared static value rather than anything specific to the constant.
        return COMPONENT_ID;
    }
}
