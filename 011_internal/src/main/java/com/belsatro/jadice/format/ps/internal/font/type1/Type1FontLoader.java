/*
 * Detects and loads Type 1 fonts for the font manager. supports looks at the first bytes of the
 * stream for either a PFB segment header or a PFA text header. load runs Type1Parser over the
 * stream and maps parser failures either to a JadiceException or to a logged null.
 * getFontDescriptor loads the whole font only to read its descriptor.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoader;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.font.FontMessages;
import com.belsatro.util.base.Strings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.Arrays;

public class Type1FontLoader implements FontLoader {
    private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(Type1FontLoader.class);

    /**
     * Reads two bytes from the current position, checks the PFB marker first, and only for PFA
     * reads further. An IOException is logged and answered with false.
     */
    public boolean supports(SeekableInputStream fontStream) {
        try {
            int first = fontStream.read();
            int second = fontStream.read();

            return isPFB(first, second) || isPFA(first, second, fontStream);
        } catch (IOException e) {
            LOG.debug("checking whether the given stream contains a type 1 font failed.", e);
            return false;
        }
    }

    private boolean isPFA(int first, int second, SeekableInputStream fontStream) throws IOException {
        // After "%!", the following bytes must start with one of the three strings, so
        // "%!FontType1" matches.
        return first == '%' && second == '!' && isASCIIString(fontStream, "PS-AdobeFont", "FontType1", "\n/deriveHershey");
    }

    private boolean isPFB(int first, int second) {
        return first == Type1Parser.PFB_START_MARKER && second == Type1Parser.PFB_SEGMENT_TYPE_ASCII;
    }

    private boolean isASCIIString(SeekableInputStream fontStream, String... strings) throws IOException {
        if (fontStream == null) {
            throw new IllegalArgumentException("stream must not be null");
        }
        if (strings == null) {
            throw new IllegalArgumentException("asciiStrings must not be null");
        }
        if (strings.length == 0) {
            throw new IllegalArgumentException("asciiStrings must not be empty");
        }

        // Only one read is made, of the longest candidate's length, and each candidate is compared
        // with a prefix of that buffer. With lengths 12, 9 and 15 the buffer is 15 bytes, and
        // "FontType1" is compared with its first 9 bytes.
        byte[][] asciiStrings = new byte[strings.length][];
        int maxLength = 0;
        for (int i = 0; i < asciiStrings.length; i++) {
            asciiStrings[i] = Strings.asciiBytes(strings[i]);
            maxLength = Math.max(maxLength, asciiStrings[i].length);
        }

        byte[] buffer = new byte[maxLength];
        fontStream.readFully(buffer);

        for (byte[] asciiString : asciiStrings) {

            if (Arrays.equals(asciiString, Arrays.copyOf(buffer, asciiString.length))) {
                return true;
            }
        }

        return false;
    }

    public FontDescriptor getFontDescriptor(SeekableInputStream fontStream) throws IOException, JadiceException {
        Type1Font font = load(fontStream);
        // load returns null after a logged parse failure, and this turns that case into an
        // IOException.
        if (font == null) {
            throw new IOException("the type 1 font could not be parsed");
        }
        return font.getDescriptor();
    }

    @Override
    public Type1Font load(SeekableInputStream fontStream) throws IOException, JadiceException {
        if (fontStream == null) {
            throw new IllegalArgumentException("fontStream must not be null");
        }

        Type1Font result = null;
        try {
            Type1Parser postScriptFontReader = new Type1Parser(fontStream);
            result = postScriptFontReader.getType1Font();
        } catch (PostscriptException e) {
            // Only a failure to load an external font resource is raised as a JadiceException. Any
            // other PostscriptException is logged as fatal and null is returned.
            if (PostscriptException.Type.EXTERNALFONTLOADERROR.equals(e.getType())) {
                throw new JadiceException(FontManagerMessages.MISSING_EXTERNAL_FONT_RESOURCE);
            } else {
                LOG.fatal(FontMessages.FONT_COULD_NOT_BE_LOADED, e);
            }
        }
        return result;
    }
}
