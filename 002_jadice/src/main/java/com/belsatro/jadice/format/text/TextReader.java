package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.Reader;

/**
 * The {@link TextReader} splits a text stream into pages, either after the
 * configured number of lines per page or at a form feed, and hands a
 * {@link TextPageSegment} for each page to the {@link FormatReaderProcessor}.
 * 
 */
final class TextReader extends FormatReader {
   private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(TextReader.class);

   /**
    * Creates a new instance.
    */
   public TextReader() {
      // Nothing to do
   }

   @Override
   protected void doRead(ReaderParameters parameters, FormatReaderProcessor callback) throws IOException, JadiceException {

      TextReaderSettings settings = parameters.getControls().getSettings(TextReaderSettings.class);

      TextFormat sourceFormat = TextFormat.deriveTextFormat(settings.getCharsetName());

      
      SeekableInputStream stream = parameters.getStream();
      Reader sectionReader = new EagerInputStreamReader(stream, settings.getCharSet());
         
      char[] charBuffer = new char[4096];
      
      // all start with page zero
      int pageNumber = 0, readLength, charCount = 0;
      long totalCharCount = 0, offset = 0, start = 0;

      try {
         charCount = 0;
         // Read chunks and cut a page after 'linesPerPage' lines or at a form feed
         while (true) {
            // Other readers may move the shared stream between chunks, so seek back to where this
            // reader stopped. offset is a stream position, not a character count.
            synchronized (stream) {
               if (offset != stream.getStreamPosition()) {
                  stream.seek(offset);
               }
               readLength = sectionReader.read(charBuffer);
               offset = stream.getStreamPosition();
            }
            // c indexes the current chunk; totalCharCount counts characters across all chunks, and
            // page positions are derived from it.
            charIterator: for (int c = 0; c < readLength; c++) {
               if(callback.isCancelRequested())
                  break charIterator;
               
               totalCharCount++;
               char tempChar = charBuffer[c];
               // charCount is raised only on line feeds, so it counts lines here. Reaching
               // linesPerPage cuts a page.
               if (tempChar == '\n' && ++charCount >= settings.getLinesPerPage()) {
                  if (callback.isCancelRequested())
                     break charIterator;
                  
                  // The length excludes the break character. For example, start 0 and a line feed
                  // as the 10th character give length 9.
                  this.createPageFromSpecifier(pageNumber++, start, totalCharCount - start - 1, charCount, settings, sourceFormat, parameters, callback);
                  // This sets start to totalCharCount, so the next page begins just after the
                  // break character.
                  start+=totalCharCount-start;
                  charCount = 0;
                  continue;
               } else if (tempChar == '\f') {
                  if(callback.isCancelRequested())
                     break charIterator;
                  
                  this.createPageFromSpecifier(pageNumber++, start, totalCharCount - start - 1, charCount, settings, sourceFormat, parameters, callback);
                  start+=totalCharCount-start;
                  charCount = 0;
               }
            }
            
            // At end of stream read returns -1, so the chunk loop runs zero times before this
            // exit.
            if(callback.isCancelRequested()||readLength<=-1)
               break;
         }
         // Trailing text without a final break becomes the last page, keeping its full length.
         // Empty input or input ending right after a break adds no page.
         if (!callback.isCancelRequested()&& totalCharCount-start>0L) {
            this.createPageFromSpecifier(pageNumber++, start, totalCharCount-start, charCount, settings, sourceFormat, parameters, callback);
         } 
         if(callback.isCancelRequested()) {
            log.info("Text read process cancelled by FormatReaderProcessor: " + callback); //$NON-NLS-1$
         }
      } catch (IOException e) {
         // I/O errors are logged and rethrown; pages already handed to the callback remain.
         if (log.isErrorEnabled())
            log.error(TextLogMessages.TXT_PAGE_CREATION_IO_ERROR, e);
         throw e;
      }

   }

   /**
    * Creates a page given the indexes and characters found within.
    * 
    * @param pageIndex
    *           The index of the page (within the configured document
    *           structure!).
    */
   private void createPageFromSpecifier(int pageIndex, long lineStartPosition,
         long byteCount, int charCount, TextReaderSettings settings,
         TextFormat sourceFormat, ReaderParameters parameters, FormatReaderProcessor callback) {

      // readStarted is signalled before the segment for the same page index is delivered.
      callback.readStarted(pageIndex);
      
      PageSpecifier segSpecifier = new PageSpecifier( lineStartPosition, byteCount, charCount );

      callback.processPageSegment(
         new TextPageSegment(parameters, pageIndex, sourceFormat, settings, segSpecifier), 
         pageIndex, 
         DocumentLayer.DEFAULT, // TODO Always the default layer? 
         null, 
         null // TODO Any notion of a <code>bookmark</code> for text files?
      );

   }
}
