package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A small helper class to load the necessary postscript supplements to correctly handle some features that PostScript defines
 * and Type1 fonts also use but are not defined in the Type1 font specification.
 * 
 */
class Type1Supplements {

  /**
   * The FlxProc procedure loaded from the supplements, or <code>null</code> if it could not be loaded.
   */
  static final PSArrayObject FLXPROC;

  /**
   * The OtherSubrs array loaded from the supplements, or <code>null</code> if it could not be loaded.
   */
  static final PSArrayObject OTHERSUBRS;

  static {
    PSArrayObject flxP = null;
    PSArrayObject other = null;

    // If the resource is missing, both fields are left null.
    InputStream in = Type1Parser.class.getResourceAsStream("/com/belsatro/jadice/format/ps/internal/font/type1/T1Supplements.ps");

    if (in != null) {
      try {
        try {
          // Parsing happens in the constructor, so both values can be read right away. An
          // IOException is logged and leaves both fields null.
          SupplementType1Parser stp = new SupplementType1Parser(new MemoryInputStream(in));
          flxP = stp.getFlxProc();
          other = stp.getOtherSubrs();
        } catch (IOException e) {
          LoggerFactory
              .getLogger(Type1Supplements.class)
              .error(
                  "Could not install Type 1 Font Supplements due to errors. Some Type 1 Fonts may not displayed properly.", e);
        }
      } finally {
        try {
          // The stream is closed whether or not parsing succeeded, and close errors are ignored.
          in.close();
        } catch (IOException e) {
          // close quietly
        }
      }
    }

    FLXPROC = flxP;
    OTHERSUBRS = other;
  }

  private static class SupplementType1Parser extends Type1Parser {
    public SupplementType1Parser(SeekableInputStream source) {
      super(source);
    }

    PSArrayObject getOtherSubrs( ) {
      // OtherSubrs is read from the Type 1 operator dictionary, while FlxProc comes from
      // internalDict.
      return (PSArrayObject) type1Dict.getValue(Type1Font.OTHER_SUBRS_ENTRY_NAME);
    }

    PSArrayObject getFlxProc( ) {
      return (PSArrayObject) internalDict.getValue(Type1Font.FLXPROC_ENTRY_NAME);
    }
  }
}
