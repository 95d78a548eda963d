/*
 * Holds the text reader's configuration: charset, font, border, line and page limits, and
 * rendering flags. Setters replace null with a default and clamp the counts to fixed ranges.
 * createSnapshot copies every field into a new instance, so later setter calls on the original
 * leave the copy unchanged.
 */
package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.read.ReaderSettings;

import java.awt.Dimension;
import java.nio.charset.Charset;

/**
 * Holds the settings for the TextReader.
 * 
 */
public class TextReaderSettings implements ReaderSettings {
   public static final String DEFAULT_CHARSET_NAME = "ISO-8859-1"; //$NON-NLS-1$
   public static final String EBCDIC_CHARSET_NAME = "IBM037"; //$NON-NLS-1$
   public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_NAME);
   public static final Charset EBCDIC_CHARSET = Charset.forName(EBCDIC_CHARSET_NAME);

   private static final long serialVersionUID = 1L;

   /**
    * The getter returns this mutable Dimension itself, so a caller that changes it changes these
    * settings.
    */
   protected Dimension borderSize = new Dimension(15, 15);

   protected Charset charset = DEFAULT_CHARSET;

   private TextFont textFont = TextFont.DEFAULT_TEXT_FONT;

   private int charsPerLine = 200;

   private int linesPerPage = 100;

   private boolean preformatted = false;

   boolean antiAliased = true;

   boolean usesFractionalMetrics = true;

   public Dimension getBorderSize() {
      return this.borderSize;
   }

   public Charset getCharSet() {
      return this.charset;
   }

   public String getCharsetName() {
      return this.charset.name();
   }

   public int getCharsPerLine() {
      return this.charsPerLine;
   }

   public int getLinesPerPage() {
      return this.linesPerPage;
   }

   public TextFont getTextFont() {
      return textFont;
   }

   public void setTextFont(TextFont tf) {
      // A null font is replaced by the default text font instead of being stored.
      if (null == tf)
         tf = TextFont.getDefaultTextFont();

      this.textFont = tf;
   }

   public void setBorderSize(Dimension size) {
      // A null border becomes 0 by 0, not the 15 by 15 initial value.
      this.borderSize = size == null ? new Dimension(0, 0) : size;
   }

   public void setCharset(Charset charset) {
      this.charset = charset == null ? DEFAULT_CHARSET : charset;
   }

   public void setCharsPerLine(int numberOfCharactersPerLine) {
      // Clamped to the range 1 to 500, so 0 becomes 1 and 800 becomes 500.
      this.charsPerLine = Math.min(Math.max(1, numberOfCharactersPerLine), 500);
   }

   public void setLinesPerPage(int numberOfLinesPerPage) {
      // Clamped to the range 1 to 1000, so -5 becomes 1 and 2000 becomes 1000.
      this.linesPerPage = Math.min(Math.max(1, numberOfLinesPerPage), 1000);
   }

   public boolean isPreformatted() {
      return this.preformatted;
   }

   public void setPreformatted(boolean paginations) {
      this.preformatted = paginations;
   }

   public boolean isAntiAliased() {
      return antiAliased;
   }

   public void setAntiAliased(boolean antiAliased) {
      this.antiAliased = antiAliased;
   }

   public boolean isUsesFractionalMetrics() {
      return usesFractionalMetrics;
   }

   public void setUsesFractionalMetrics(boolean usesFractionalMetrics) {
     this.usesFractionalMetrics = usesFractionalMetrics;
   }

   @Override
   public TextReaderSettings createSnapshot() {
   
      TextReaderSettings cs = new TextReaderSettings();
      cs.charset = charset;
      cs.textFont = textFont;
      cs.antiAliased = antiAliased;
      cs.usesFractionalMetrics = usesFractionalMetrics;
      cs.linesPerPage = linesPerPage;
      cs.charsPerLine = charsPerLine;
      // The border is copied because Dimension is mutable; the charset and font references are
      // shared.
      cs.borderSize = new Dimension(borderSize);
      cs.preformatted = preformatted;
   
      return cs;
   }
}
