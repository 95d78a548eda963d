package com.belsatro.jadice.document.internal.fontmgr.idx;

import com.belsatro.jadice.document.internal.fontmgr.idx.query.Match;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.Query;
import com.belsatro.jadice.document.internal.model.font.FontStyle;

/**
 * A <code>FontIndex</code> maintains indexes of font file streams.
 * Depending on the implementation, the <code>FontIndex</code> also allows querying for the individual
 * data retrieved from a specific font file, such as the PS name of a certain font.
 * 
 * For more information on how to query a <code>FontIndex</code>: {@link Query}.
 * 
 * 
 * @see Query
 */
public interface FontIndex {

    //
    //   Enums
    //
    public enum FontNameType {
        /**
         * One font may be registered under all three types, each in its own RegisteredFontNames.
         */
        POSTSCRIPT_NAME, FAMILY_NAME, FONT_NAME
    }

    /**
     * Styles test one flag of a FontStyle each through isApplicable. toString returns the text
     * passed to the constructor, which equals the constant's name.
     */
    public enum Style {
        PLAIN("PLAIN") {
            @Override
            public boolean isApplicable( FontStyle style ) {
                return style.isPlain();
            }
        }, BOLD("BOLD") {
            @Override
            public boolean isApplicable( FontStyle style ) {
                return style.isBold();
            }
        }, ITALIC("ITALIC") {
            @Override
            public boolean isApplicable( FontStyle style ) {
                return style.isItalic();
            }
        }, MONOSPACED("MONOSPACED") {
            @Override
            public boolean isApplicable( FontStyle style ) {
                return style.isMonospaced();
            }
        }, SYMBOLIC("SYMBOLIC") {
            @Override
            public boolean isApplicable( FontStyle style ) {
                return style.isSymbolic();
            }
        }, SERIF("SERIF") {
            @Override
            public boolean isApplicable( FontStyle style ) {
                return style.isSerif();
            }
        }, DATA("DATA") {
            // DATA never applies to any FontStyle.
            @Override
            public boolean isApplicable( FontStyle style ) {
                return false;
            }
        };

        private final String name;

        Style( String name ) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public abstract boolean isApplicable( FontStyle style );
    }

    /**
     * Retrieves the result of the specified font index query, or throws an {@link IllegalArgumentException} 
     * if the query is illegal for this particular index type.
     * 
     * Please note that a query not matching any items in the index is perfectly
     * legal, so no IllegalArgumentException is thrown in case nothing is found.
     * 
     * @param query the <code>Query</code> describing the fontReference searched.
     * @return The array of <code>Match</code> objects, or a len == 0 array, if no match was found.
     * @throws IllegalArgumentException if the query is not acceptable for this index.
     */
    Match[] query( Query query ) throws IllegalArgumentException;

}
