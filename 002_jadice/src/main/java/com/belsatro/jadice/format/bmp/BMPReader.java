/*
 * Reads a BMP stream as exactly one page. It announces a page count of one, signals the start of
 * page 0, builds the page segment, and passes it to the processor at index 0 on the default layer.
 * Cancellation is checked both before and after the segment is built, and a cancelled read returns
 * without delivering any page.
 */
package com.belsatro.jadice.format.bmp;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;

/**
 * Reader for BMP format.
 */
public class BMPReader extends FormatReader {

    private static final Logger log = LoggerFactory.getLogger(BMPReader.class);

    public BMPReader() {
        super();
    }

    protected void doRead(ReaderParameters parameters, FormatReaderProcessor result)
            throws IOException, JadiceException {
        result.expectedPageCountDetermined(1);

        result.readStarted(0);

        if (result.isCancelRequested()) {
            log.info("BMP read process canceled by FormatReaderProcessor: " + result);
            return;
        }
        // Building the segment creates the image factory on the stream and reads the alpha setting
        // from the parameters' controls.
        BMPPageSegment bmpPageSegment = new BMPPageSegment(parameters);

        if (result.isCancelRequested()) {
            log.info("BMP read process canceled by FormatReaderProcessor: " + result);
            return;
        }

        result.processPageSegment(bmpPageSegment,
                0,
                DocumentLayer.DEFAULT,
                null,
                null);
    }
}
