package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.RectangleAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.auth.IndividualAnnotationPermission;
import com.belsatro.jadice.annotation.embedded.internal.EmbeddedAnnotationPageSegment;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The Class ModcaAnnotation.
 */
public final class ModcaAnnotation {

    /** The Constant ANNO_NOTE. */
    private static final String ANNO_NOTE = "ANN";

    /** The Constant ANNO_NOTE_ID. */
    private static final int ANNO_NOTE_ID = 1;

    /** The Constant ANNO_HIGHLIGHT. */
    private static final String ANNO_HIGHLIGHT = "HIL";

    /** The Constant ANNO_OVERLAY. */
    private static final String ANNO_OVERLAY = "OVL";

    /** The Constant ANNO_HIGHLIGHT_ID. */
    private static final int ANNO_HIGHLIGHT_ID = 3;

    /** The Constant ANNO_MASK. */
    private static final String ANNO_MASK = "MSK";

    /** The Constant ANNO_MASK_ID. */
    private static final int ANNO_MASK_ID = 2;

    /**
     * Inits the annotations.
     * 
     * @param pageSeg_p the page seg_p
     * 
     * @return the embedded annotation page segments
     * 
     * @throws Exception the exception
     */
    public static EmbeddedAnnotationPageSegment initAnnotations(
            ModcaPageSegment pageSeg_p) throws Exception {
        // If several mapping entry structs (BRG) are present, the last one wins.
        Vector annoAps = new Vector();
        ModcaStruct mappingEntryStruct = null;
        // analyze all structs within the page segment, remember the mapping
        // entry and collect the annotation page segment candidates
        for (ModcaStruct curStruct : pageSeg_p.getBPG().getChildren()) {
            switch (curStruct.getCode()) {
            case MODCAConstants.BRG:
                mappingEntryStruct = curStruct;
                break;
            case MODCAConstants.IPO:
                annoAps.addElement(curStruct);
                break;
            }
        }
        // without a mapping entry there is nothing to do here
        if ((mappingEntryStruct == null)
                || (mappingEntryStruct.getChildren() == null)) {
            // Callers must handle null here. It is distinct from a segment that has a mapping
            // entry but no matching annotations, which yields an empty segment.
            return null;
        }
        // Vector to buffer the annotations
        List annotations = new ArrayList();
        // find all annotation structures, decide the annotation types, transfer
        // the annotion infos into the annotations
        for (ModcaStruct annAps : (Vector<ModcaStruct>)annoAps) {
            // A candidate must carry a type id of 1, 2 or 3. The concrete annotation class,
            // however, is chosen later from the name prefix.
            if (ModcaAnnotation.isAnnotation(annAps)) {
                Annotation anno = createAnnotation(pageSeg_p,
                        mappingEntryStruct, annAps);
                // add the annotation if existing
                if (anno != null) {
                    // Embedded annotations are marked as not changeable and not writable.
                    anno.getPermissions().getPermissions().add(
                            IndividualAnnotationPermission.DENY.CHANGE);
                    anno.getPermissions().getPermissions().add(
                            IndividualAnnotationPermission.DENY.WRITE);
                    annotations.add(anno);
                }
            }
        }
        // create and fill the embedded annotation page segment object
        EmbeddedAnnotationPageSegment embAnnoPagSeg = new EmbeddedAnnotationPageSegment(
                new ModcaAnnotationTypes());
        for (int annoIndex = 0; annoIndex < annotations.size(); annoIndex++) {
            Annotation anno = (Annotation)annotations.get(annoIndex);
            // The annotations start out flagged as unmodified and initial. Note that the two flags
            // are stored as a Boolean and as a String respectively.
            anno.getProperties().put(
                    "info_annotation_modified",
                    new Boolean(false));
            anno.getProperties().put(
                    "info_annotation_initial",
                    Boolean.TRUE.toString());
            embAnnoPagSeg.addAnnotation(anno);
        }
        return embAnnoPagSeg;
    }

    /**
     * Create a mask annotation out of the given location and size.
     * 
     * @param location_p the location_p
     * @param size_p the size_p
     * 
     * @return the annotation
     * 
     * @throws Exception the exception
     */
    private static Annotation createMaskAnnotation(Point location_p,
            Dimension size_p) throws Exception {
        RectangleAnnotation anno = null;
        anno = (RectangleAnnotation)createAnnotationInstance(ModcaAnnotationTypes.MASK_ANNOTATION_TYPE);
        anno.setLocation(location_p.x, location_p.y);
        anno.setSize(size_p.width, size_p.height);
        anno.setFilled(true);
        anno.setFillColor(new Color(255, 255, 255));
        anno.setLineWidth(1.f);
        anno.setLinePainted(true);
        return anno;
    }

    /**
     * Create a highlight annotation out of the given location and size.
     * 
     * @param location_p the location_p
     * @param size_p the size_p
     * 
     * @return the annotation
     * 
     * @throws Exception the exception
     */
    private static Annotation createHighlightAnnotation(Point location_p,
            Dimension size_p) throws Exception {
        RectangleAnnotation anno = null;
        anno = (RectangleAnnotation)createAnnotationInstance(ModcaAnnotationTypes.HIGHLIGHT_ANNOTATION_TYPE);
        anno.setLocation(location_p.x, location_p.y);
        anno.setSize(size_p.width, size_p.height);
        anno.setFilled(true);
        anno.setFillColor(new Color(255, 255, 0));
        return anno;
    }

    /**
     * Creates the modca sticky annotation.
     * 
     * @param location_p the location_p
     * @param size_p the size_p
     * @param aqt_p the aqt_p
     * @param stm_p the stm_p
     * 
     * @return the annotation
     * 
     * @throws Exception the exception
     */
    private static Annotation createModcaStickyAnnotation(Point location_p,
            Dimension size_p, ModcaStruct aqt_p, ModcaStruct stm_p)
            throws Exception {
        TextAnnotation anno = null;
        ModcaStruct.Triplet atc_triplet = null;
        // retrieve the relevant attribut triplet belonging to acq field text
        // position for the font code parameters
        if (aqt_p == null) {
            return null;
        }
        Iterator it_groups = aqt_p.getRepeatingGroups().iterator();
        while (it_groups.hasNext()) {
            for (ModcaStruct.Triplet trip : (List<ModcaStruct.Triplet>)it_groups.next()) {
                // Each inner break only leaves the current group, so when several groups carry
                // triplet id 2, the last one found is used. At least one such triplet is expected.
                if (trip.bId == 2) {
                    atc_triplet = trip;
                    break;
                }
            }
        }
        if (atc_triplet == null) {
            return null;
        }
        // get the code page, font code and size parameters
        int cp = atc_triplet.getInt(4, 2);
        int fc = atc_triplet.getInt(6, 2);
        int sz = atc_triplet.getInt(8, 2);
        String font = "";
        boolean bold = false;
        boolean italic = false;
        // For an unlisted font code, font stays empty, bold and italic stay false, and the size
        // takes the non-monospaced conversion.
        switch (fc) {
        case 0x01A0:
            font = "monospaced";
            break;
        case 0x01A4:
            font = "monospaced";
            bold = true;
            break;
        case 0x01A8:
            font = "monospaced";
            italic = true;
            break;
        case 0x01AC:
            font = "monospaced";
            bold = true;
            italic = true;
            break;
        case 0x0900:
            font = "sansserif";
            break;
        case 0x0901:
            font = "sansserif";
            bold = true;
            break;
        case 0x0902:
            font = "sansserif";
            italic = true;
            break;
        case 0x0903:
            font = "sansserif";
            bold = true;
            italic = true;
            break;
        case 0x0904:
            font = "serif";
            break;
        case 0x0905:
            font = "serif";
            bold = true;
            break;
        case 0x0906:
            font = "serif";
            italic = true;
            break;
        case 0x0907:
            font = "serif";
            bold = true;
            italic = true;
            break;
        }
        if (font.equalsIgnoreCase("monospaced")) {
            // Example: for a monospaced font, 120 becomes 10 (integer division). For other fonts,
            // 100 becomes round(300 / 20) = 15.
            sz /= 12; // since the monospaced font starts with 12 = size 1 in
            // x1/10
        } else {
            sz = Math.round((sz * 3f) / 20f); // convert x-resolution 10 to pt
        }
        String text = getAnnotationText(stm_p, cp);
        anno = (TextAnnotation)createAnnotationInstance(ModcaAnnotationTypes.NOTE_ANNOTATION_TYPE);
        anno.setLocation(location_p.x, location_p.y);
        anno.setSize(size_p.width, size_p.height);
        anno.setFontSize(sz);
        anno.setFontFace(font);
        anno.setBold(bold);
        anno.setItalic(italic);
        anno.setText(text);
        anno.setFilled(true);
        anno.setFillColor(new Color(255, 255, 0));
        anno.setLineWidth(1.f);
        anno.setLinePainted(true);
        return anno;
    }

    /**
     * Create an Annotation instance of the given AnnotationType.
     * 
     * @param annoType_p the annotation type_p
     * 
     * @return the annotation
     * 
     * @throws Exception the exception
     */
    private static Annotation createAnnotationInstance(AnnotationType annoType_p)
            throws Exception {
        Annotation annotation = null;
        try {
            annotation = annoType_p.createNewInstance();
            // The type is stored on the instance so that it carries the same AnnotationType it was
            // created from.
            annotation.setType(annoType_p);
        } catch (InstantiationException ie) {
            throw ie;
        } catch (IllegalAccessException iae) {
            throw iae;
        }
        return annotation;
    }

    /**
     * Analyze the structs and create an annotation object.
     * 
     * @param pageSeg_p the page seg_p
     * @param mappingEntryStruct_p the mapping entry struct_p
     * @param annotationAps_p the annotation aps_p
     * 
     * @return the annotation
     * 
     * @throws Exception the exception
     */ 
    private static Annotation createAnnotation(ModcaPageSegment pageSeg_p,
            ModcaStruct mappingEntryStruct_p, ModcaStruct annotationAps_p)
            throws Exception {
        Annotation anno = null;
        ModcaStruct aqd = null;
        for (ModcaStruct curStruct : mappingEntryStruct_p.getChildren()) {
            // The aqd is matched by name against the annotation APS, and the first match wins.
            // Without a match, no annotation is created.
            if ((curStruct.getCode() == MODCAConstants.BMO)
                    && annotationAps_p.getName().equals(curStruct.getName())) {
                aqd = curStruct;
                break;
            }
        }
        if (aqd == null) {
            return anno;
        }
        // get the presentation text, sticky tag and page size of the found aqd
        // into the APS
        ModcaStruct stm = null;
        ModcaStruct pts = null;
        ModcaStruct aqt = null;
        ModcaStruct sizeStruct = null;
        for (ModcaStruct curStruct_p : aqd.getChildren()) {
            switch (curStruct_p.getCode()) {
            case MODCAConstants.BAG:
                pts = curStruct_p;
                break;
            case MODCAConstants.BPT:
                // Only the first child of this struct is kept as the text record.
                stm = curStruct_p.getChild(0);
                break;
            }
        }
        if (pts != null) {
            for (ModcaStruct curStruct_p : pts.getChildren()) {
                switch (curStruct_p.getCode()) {
                case MODCAConstants.PGD:
                    sizeStruct = curStruct_p;
                    break;
                case MODCAConstants.MCF:
                case MODCAConstants.MCF1:
                    aqt = curStruct_p;
                    break;
                }
            }
        }
        // create a subwindow aperture* (calculated to 1/7200 inch)
        Point location = new Point();
        Dimension size = new Dimension();
        // I assume that using coordinate system 0 means to use the page width
        // and hight as resolution
        int xPos = annotationAps_p.getInt(8, 3);
        int yPos = annotationAps_p.getInt(11, 3);
        // convert points
        xPos = Math.round(7200 * xPos / pageSeg_p.getResolution().getX());
        yPos = Math.round(7200 * yPos / pageSeg_p.getResolution().getY());
        // we fixed to the initial location of the annotation_*
        location.x = xPos;
        location.y = yPos;
        int xSize = 0;
        int ySize = 0;
        // Without a size struct, the annotation keeps a size of 0 x 0.
        if (sizeStruct != null) {
            // units of the presentation text size parameters
            int presentation_size_x = sizeStruct.getInt(2, 2);
            int presentation_size_y = sizeStruct.getInt(4, 2);
            xSize = sizeStruct.getInt(6, 3);
            ySize = sizeStruct.getInt(9, 3);
            // The units are divided by 10 with integer division before use. Example: units of 2400
            // give 240, so an xSize of 480 becomes 7200 * 480 / 240 = 14400 (two inches).
            xSize = 7200 * xSize / (presentation_size_x / 10);
            ySize = 7200 * ySize / (presentation_size_y / 10);
            size.width = xSize;
            size.height = ySize;
        }
        // TODO Look if location fix is done here!
        // size of the text annotation has top left corner at lower left corner
        // of the aperture
        // size of the maks or highlighter is set to size of aperture
        if (annotationAps_p.getName().startsWith(ANNO_MASK)) {
            // Prefixes are tested in this order: MSK, then HIL or OVL, then ANN. A name that
            // matches none of them yields null.
            anno = createMaskAnnotation(location, size);
        } else if (annotationAps_p.getName().startsWith(ANNO_HIGHLIGHT)
                || annotationAps_p.getName().startsWith(ANNO_OVERLAY)) {
            /* ??? TODO: dependant of larger Boxes */
            anno = createHighlightAnnotation(location, size);
        } else if (annotationAps_p.getName().startsWith(ANNO_NOTE)) {
            anno = createModcaStickyAnnotation(location, size, aqt, stm);
        }
        return anno;
    }

    /**
     * Returns the text of an annotation, decoded with the given code page.
     * 
     * @param strTxtPar_p Parameter record containing the STC fields (string
     *        text)
     * @param cp_p the code page
     * 
     * @return the annotation text
     */
    private static String getAnnotationText(ModcaStruct strTxtPar_p, int cp_p) {
        Vector text = new Vector();
        byte[] data = strTxtPar_p.getData();
        boolean nextRec = false;
        // Records chain: only the first record, or one that follows a record with an even type,
        // starts with a 2-byte orientation to skip. stcLen counts its own length and type bytes.
        for (int i = 0; i < data.length;) {
            if (!nextRec) { // Skip Text-Orientation (2 Byte)
                i += 2;
            }
            // Stops on truncated data instead of reading past the array.
            if (i + 2 > data.length) {
                break;
            }
            int stcLen = data[i++] & 0x00FF;
            int stcTyp = data[i++] & 0x00FF;
            if (stcLen < 2 || i + stcLen - 2 > data.length) {
                break;
            }
            // An odd type flags a following chained record. The low bit is cleared so that 216 and
            // 218 are matched in either form.
            if (stcTyp % 2 != 0) {
                nextRec = true;
                stcTyp--;
            } else {
                nextRec = false;
            }
            switch (stcTyp) {
            case 216:
                if (stcLen > 2 && data[i] == 0) {
                    text.addElement("");
                    i++;
                    stcLen--;
                } // lasy use of continued
                // no break;
            case 218:
                // check if the last byte of HA (horizontal advance) of
                // lazy used contd is 0
                if (stcLen > 2 && i + stcLen - 2 <= data.length) {
                    // When the last payload byte is 0, it is left out of the decoded text.
                    boolean isdouble = (data[i + stcLen - 3] == 0);
                    try {
                        text.addElement(CpConvert.getConv(cp_p).toString(data,
                                i, stcLen - (isdouble ? 3 : 2)));
                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
            // Moves to the next record using the declared length, whether or not the type was
            // decoded.
            i += stcLen - 2;
        }
        String line = "";
        for (int i = 0; i < text.size(); i++) {
            // Joins the pieces with "\n". Empty pieces before the first non-empty one add no
            // newline. Example: ["", "a", "b"] gives "a\nb".
            if (line.length() > 0) {
                line += "\n";
            }
            line += text.get(i);
        }
        return line;
    }

    /**
     * Return the Annotation type identifier out of the acd struct.
     * 
     * @param acd_p the acd_p
     * 
     * @return the annotation type id, or -1 if there is none
     */
    private static int getAnnotationType(ModcaStruct acd_p) {
        // Only IPO structs have a type. The type is the first byte of triplet 70, read
        // unsigned as 0 to 255. Any other struct code, or a missing triplet, gives -1.
        if (acd_p.getCode() == MODCAConstants.IPO) {
            ModcaStruct.Triplet tripletAPT = acd_p.getTripletID(70);
            if (tripletAPT != null) {
                return tripletAPT.data[0] & 0xff;
            }
        }
        return -1;
    }

    /**
     * Check if obj_p is a commented object.
     * 
     * @param obj_p the obj_p
     * 
     * @return true, if is annotation is of the given type names
     */
    public static boolean isAnnotation(ModcaStruct obj_p) {
        int annotion_type = getAnnotationType(obj_p);
        return (ANNO_HIGHLIGHT_ID == annotion_type)
                || (ANNO_MASK_ID == annotion_type)
                || (ANNO_NOTE_ID == annotion_type);
    }
}
