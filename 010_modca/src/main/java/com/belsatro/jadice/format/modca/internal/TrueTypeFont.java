/*
 * Represents a font whose outline data is stored in a MO:DCA object container named by the font's
 * reference name, and passes that data to the PtocaFont base class as a font stream. init fills in
 * defaults for face, rotation and code page, then delegates to the base class. initFontStream
 * looks up the container through the resource mechanism, records whether it was found, and joins
 * the data of its OCD children into one in-memory stream. A single TrueTypeFontAdapter, created in
 * the static initializer, is shared by every instance.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.ArrayList;
import java.util.List;

///@cond internal

/**
 * A font sub-class, which is used to parse TrueType fonts. From the MO:DCA
 * sight of view, a TrueType font resident in the source is represented by a
 * Font Descriptor structured field, pointing to an Object Container named in
 * FONTNAME.
 */
class TrueTypeFont extends PtocaFont {

    /** logger. */
    private static final QualifiedLogger LOG = LoggerFactory
            .getQualifiedLogger(TrueTypeFont.class);

    /** fontAdapter dealing with true type fonts. */
    private static PtocaFontAdapter fontAdapter = null;

    /**
     * Create a FOCA TrueType font instance.
     * 
     * @param segment
     *            the Container holding this Data Object.
     */
    TrueTypeFont(final ModcaPageSegment segment) {
        super(segment);
    }

    static {
        // Created once when the class is loaded; getFontAdapter returns this same adapter for
        // every TrueType font, so any state it holds is shared among them.
        fontAdapter = new TrueTypeFontAdapter();
    }

    @Override
    protected float getBaselineIncrement(final PtocaInfoHolder ptocaInfoHolder) {
        // Converts the increment by 7200 / page resolution in double arithmetic; with page
        // resolution 240, an increment of 40 becomes 40 * 30 = 1200.
        return (float) (baselineIncrement * (7200D / ptocaInfoHolder
                .getPageResolution()));
    }

    @Override
    protected PtocaFontAdapter getFontAdapter() {
        return fontAdapter;
    }

    @Override
    protected String getFontInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.toString());
        sb.append("[ReferenceName=").append(this.getReferenceName()).append(
                "]");
        sb.append("[Rotation=0x").append(Integer.toHexString(this.getRotation()))
                .append("]");
        sb.append("[FontFace=").append(this.getFontFace()).append(" ");
        sb.append("FontSize=").append(this.getFontSize()).append(" ");
        sb.append("FontStyle=").append(this.getFontStyleDescription())
                .append(" ");
        sb.append("Codepage=").append(this.getCodePage()).append("]");
        return sb.toString();
    }

    @Override
    protected boolean isOutlineFont() {
        return true;
    }

    @Override
    protected boolean isRasterFont() {
        return false;
    }

    @Override
    public void init() throws JadiceException {
        // The reference name also serves as the face name.
        this.setFontFace(this.getReferenceName());

        // default settings for misc parameters not provided
        if (this.getRotation() == -1) {
            // -1 marks a rotation that was not given; it becomes 0.
            setRotation(0);
        }
        // The code page is set to -1 in every case, before the base class init runs.
        this.setCodePage(-1);
        super.init();
    }

    @Override
    protected void initFontStream() {
        // The TrueType font is an object container
        MemoryInputStream mis = null;
        if (mis == null) {
            try {
                // The container is requested by the reference name as an ObjectContainer. The
                // lookup is recorded in referencedResources along with whether a resource came
                // back.
                final ResourceObject resourceObject = getResource(ModcaUtils.createResourceRequest(new String(
                        this.getReferenceName()), ResourceLoader.Type.ObjectContainer));
                final ResourceRequest request = resourceObject.getRequest();
                ReferencedResources.apply(this.referencedResources,
                        new ReferencedResource(request, resourceObject
                                .getResource() != null));

                final ModcaStruct data = resourceObject
                        .getResource();
                // A missing or childless resource ends the method before setFontStream, so no font
                // stream is set at all.
                if (data == null || data.getChildCount() == 0) {
                    // resource is missing or empty
                    return;
                }
                // collect the data of all object container data children
                final List<byte[]> truetypeBDT = new ArrayList<byte[]>();
                int truetypeBDT_length = 0;
                for (int i = 0; i < data.getChildCount(); ++i) {
                    final ModcaStruct child = data.getChild(i);

                    switch (child.getCode()) {
                        // Only OCD children contribute bytes; children with any other code are
                        // skipped. The first pass also sums their lengths to size the target
                        // array.
                        case MODCAConstants.OCD:
                            truetypeBDT.add(child.getData());
                            truetypeBDT_length += child.getData().length;
                            break;
                    }
                }

                // concatenate the truetypeBDT
                byte[] trueTypeData = new byte[truetypeBDT_length];
                // The second pass copies the parts in child order into one array. If no child was
                // OCD, the array and therefore the stream are empty.
                int pos = 0;
                for (int i = 0; i < truetypeBDT.size(); ++i) {
                    final byte[] src = truetypeBDT.get(i);
                    // copy one part
                    System.arraycopy(src, 0, trueTypeData, pos, src.length);
                    pos += src.length;
                }

                mis = new MemoryInputStream(trueTypeData);
            } catch (final JadiceException ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(ModcaLogMessages.ERROR_CREATING_FONT, ex);
                }
                // Lookup failures are logged and rethrown unchecked, since initFontStream declares
                // no checked exception.
                throw new IllegalArgumentException(
                        "Error creating font stream", ex);
            }
        }

        setFontStream(mis);
    }

    @Override
    protected char getSpaceCharacterCodepoint() {
        // Returns the space 0x20 no matter what code page is set; init sets the code page to -1.
        return ' ';
    }
}
///@endcond
