package com.belsatro.jadice.format.modca.internal;

/**
 * Unlike GocaConstants, this interface is public.
 */
public interface IocaConstants
{
    // IOCA CONTROL SEQUENCE IDs
    static final int BEGIN_IMG        = 0x70; //   Begin Image
    static final int END_IMG          = 0x71; //   End Image

    static final int BEGIN_TILE       = 0x8C;
    static final int END_TILE         = 0x8D;
    static final int BEGIN_TRANSPARENCY_MASK     = 0x8E;
    static final int END_TRANSPARENCY_MASK       = 0x8F;

    /**
     * Sequence IDs 0x91, 0x92 and 0x93 also appear in GocaConstants, as GCBIMG, GIMD and GEIMG.
     */
    static final int BEGIN_IMG_CONTENT= 0x91; //   Begin Image Content
    static final int END_IMG_CONTENT  = 0x93; //   End Image Content
    static final int IMG_SIZE         = 0x94; //   Image Size
    static final int ENCODING         = 0x95; //   Encoding
    static final int IDE_SIZE         = 0x96; // IDE Size
    static final int LUT_ID           = 0x97; //   Image Palette, PALETTE GCSGID
    static final int BANDPARAMS       = 0x98; //   Set Block Parms
    static final int IDE_STRUCT       = 0x9B; // IDE Structure
    @Deprecated
    static final int TILINGMETH       = 0x9D; //   Tile Request, MAPPING GOCA
    static final int EXT_EXTRN_ALG    = 0x9F; //   EXTERNAL ALG.
    static final int TILE_POSITION    = 0xB5; //   Tile Position
    static final int TILE_SIZE        = 0xB6; //   Tile Size
    static final int BI_LEVEL_COLOR   = 0xF6; //   BiLevel
    static final int IOCA_FUNCTION_SET_ID = 0xF7; // IOCA FUNCTION SET

    /**
     * 0x92 falls between BEGIN_IMG_CONTENT 0x91 and END_IMG_CONTENT 0x93, so range checks on IDs
     * would include it.
     */
    static final int EXT_IMG_DATA             = 0x92; // Begin IOCA Image Content for Large IMGs
    static final int EXT_BAND_DATA            = 0x9C; // Extended Band Data, Data Segmentation for Large IMGs
    @Deprecated
    static final int EXT_TILE_TABLE           = 0x9E; // Extended Tile Table, Tile Offset Table
    static final int TILE_SET_COLOR           = 0xB7; // Tile Set Color
    static final int EXT_INCLUDE_TILE_EXTEND  = 0xB8; // Including Tile Extension
    static final int EXT_TILE_TOC             = 0xBB; // Tile Table of Contents Header
    static final int EXT_SUBSAMPLING          = 0xCE; // Color, Pixel Density  & Orientation Subsampling

    @Deprecated
    static final int EXT_NUMBRD_DATA = 0xCF; // Extended Band Data, Not valid for Storage at Print

    /**
     * These are compression values, not sequence IDs. Compare them only against a compression
     * field, since COMP_JPEG 0x83 would otherwise collide with nothing here yet look like an ID.
     */
    static final int COMP_MMR       = 0x01;    // MMR, CCITT
    static final int COMP_NONE      = 0x03;    // No Compression
    static final int COMP_RL4       = 0x06;    // Run Length
    static final int COMP_LZW       = 0x0D;    // LZW
    static final int COMP_G3        = 0x81;    // G3
    static final int COMP_G4_MMR    = 0x82;    // G4 = MMR, Tiff
    static final int COMP_JPEG      = 0x83;    // JPEG
    static final int COMP_ABIC      = 0x08;    // Arithmetic
    static final int COMP_ABIC_C    = 0x0A;    // Arithmetic Compressed
    static final int COMP_OS2_CC	 = 0x0B;


    /* bit mapping interpretation
     */
   static final int BIT_GRAY_CODING = 0x40;
   /**
    * These are single-bit masks. Test them with (flags & BIT_SUBTRACTIVE) != 0; both bits can be
    * set at once, giving 0xC0.
    */
   static final int BIT_SUBTRACTIVE = 0x80;

   /* Encoding
    */
   static final int ENCODING_RBG   = 0x01;    // RGB color model
   /**
    * ENCODING_YCBCR 0x12 differs from ENCODING_YCRCB 0x02 only in bit 0x10, so compare the whole
    * byte.
    */
   static final int ENCODING_YCRCB = 0x02;    // YCrCb color model
   static final int ENCODING_CMYK  = 0x04;    // CMYK color model
   static final int ENCODING_YCBCR = 0x12;    // YCbCr color model

}

// EOF IocaConstants.java
