package com.belsatro.jadice.format.modca.internal;

/**
 * One-byte drawing order codes. The interface is package-private, so only this package sees the
 * names.
 */
interface GocaConstants
{
	static final int GNOP1 = 0x00;   //  Null Order
	static final int GCOMT = 0x01;   //  Comment
	static final int GSGCH = 0x04;   //  Segment Characteristics
	static final int GSPS  = 0x08;   //  Set Pattern Set
	static final int GSCOL = 0x0A;   //  Set Color
	static final int GSMX  = 0x0C;   //  Set Mix
	static final int GSBMX = 0x0D;   //  Set Background Mix
	static final int GSFLW = 0x11;   //  Set Fractional Line Width
	static final int GSLT  = 0x18;   //  Line Style
	static final int GSLW  = 0x19;   //  Line Weight
	static final int GSCP  = 0x21;   //  Current Position
	static final int GSAP  = 0x22;   //  Current Arc Parameters
	static final int GSBCOL= 0x25;   //  Background Color
	static final int GSECOL= 0x26;   //  Extended Color
	static final int GSPT  = 0x28;   //  Set Pattern Symbol
	static final int GSMT  = 0x29;   //  Set Marker Symbol
	static final int GSCC  = 0x33;   //  Set Character Cell
	static final int GSCA  = 0x34;   //  Set Character Angle
	static final int GSCH  = 0x35;   //  Set Character Shear
	static final int GSMC  = 0x37;   //  Set Marker Cell
	static final int GSCS  = 0x38;   //  Character Set
	static final int GSCR  = 0x39;   //  Set Character Precision
	static final int GSCD  = 0x3A;   //  Char Direction
	static final int GSMP  = 0x3B;   //  Set Marker Precision
	static final int GSMS  = 0x3C;   //  Set Marker Set
	static final int GEPROL= 0x3e;   //  End Prolog
	static final int GSPIK = 0x43;   //  Set Pick Identifier

	static final int GEAR  = 0x60;   //  End Area
	static final int GBAR  = 0x68;   //  Begin Area
	/**
	 * These share the values 0x70 and 0x71 with IocaConstants.BEGIN_IMG and END_IMG, so the
	 * context decides which set a byte belongs to.
	 */
	static final int GOCA_BSEG= 0x70;   //  Begin Segment
	static final int GOCA_ESEG= 0x71;   //  End Segment

	/**
	 * Each "at Current Position" code is its explicit-position partner with bit 0x40 cleared. For
	 * example, GCBOX 0x80 pairs with GBOX 0xC0, and GCRLINE 0xA1 pairs with GRLINE 0xE1. Keep the
	 * pairs in step when adding orders.
	 */
	static final int GCBOX = 0x80;   //  Box at Current Position
	static final int GCLINE= 0x81;   //  Line at Current Position
	static final int GCMRK = 0x82;   //  Marker at Current Position
	static final int GCCHST= 0x83;   //  Character String at Current Position
	static final int GCFLT = 0x85;   //  Fillet at Current Position
	static final int GCFARC= 0x87;   //  Full Arc at Current Position
	static final int GCBIMG= 0x91;   //  Begin Image at Current Position
	static final int GIMD  = 0x92;   //  Image Data
	static final int GEIMG = 0x93;   //  End Image
	static final int GCRLINE= 0xA1;   //  Relative Line at Current Position
	static final int GCPARC = 0xA3;   //  Partial Arc at Current Position

	static final int GSPCOL= 0xB2;   //  Set Process Color

	static final int GBOX  = 0xC0;   //  Box
	static final int GLINE = 0xC1;   //  Line
	static final int GMRK  = 0xC2;   //  Marker
	static final int GCHST = 0xC3;   //  Character String
	static final int GFLT  = 0xC5;   //  Fillet
	static final int GFARC = 0xC7;   //  Full Arc
	static final int GBIMG = 0xD1;   //  Begin Image

	static final int GRLINE= 0xE1;   //  Relative Line
	static final int GPARC = 0xE3;   //  Partial Arc

}
