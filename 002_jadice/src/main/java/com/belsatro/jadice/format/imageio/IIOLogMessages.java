/*
 * Log message identifiers for the ImageIO format component. Each constant carries its message
 * template, and {0} and {1} in a template are filled from the arguments given when the message is
 * logged. getComponentID reports an id built from the product id plus ".FORMAT.IIO".
 */
package com.belsatro.jadice.format.imageio;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.FORMAT.IIO")
enum IIOLogMessages implements MessageID {

    @LogMessage("Unexpected exception while image io pagesegment creation. (#{0})")
    IIO_CREATION_ERROR,
    /**
     * Takes two arguments: the resolution that was used and how it was obtained.
     */
    @LogMessage("The resolution information found in the document was outside the valid range. Fell back to {0} using {1}.")
    DID_FIX_RESOLUTION,
    @LogMessage("No image resolution available, falling back to default resolution {0}.")
    IIO_DEFAULT_RESOLUTION,
    @LogMessage("Unexpected exception while parsing meta data to get resolution information.")
    IIO_META_DATA_RESOLUTION_ERROR,
    @LogMessage("No pixel size available (#{0})")
    IIO_SIZE_NOT_FOUND,
    @LogMessage("Unexpected exception while loading image meta data.")
    IIO_META_DATA_IO_ERROR,
    @LogMessage("JPEG contains more than one image marker (SOI).")
    IIO_MULTIPLE_IMAGE_JPEG,
    @LogMessage("Unexpected exception of the ImageIO subsystem when retrieving the number of images. Nevertheless try to load the first image, but subsequent failures are possible.")
    IIO_NUM_IMAGE_ERROR,
    @LogMessage("Skipping not valid image(s) ({0}): {1}")
    IIO_MULTIPLE_IMAGE_JPEG_SKIP_PAGE_ERROR,
    /**
     * The apostrophe is written doubled, as MessageFormat-style templates require for a literal
     * quote.
     */
    @LogMessage("Can''t create format for MIME-type {0}")
    CANT_CREATE_FROM_MIME_TYPE;

    public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.IIO";

    public String getComponentID() {
        return COMPONENT_ID;
    }

}
