/*
 * Reader settings holding a single flag for multiple-JPEG support, which is false unless set.
 * createSnapshot returns an independent copy with the same flag.
 */
package com.belsatro.jadice.format.imageio;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.read.ReaderSettings;

public class ImageIOJPEGReaderSettings implements ReaderSettings {

    private static final long serialVersionUID = 1L;
    private boolean supportMultipleJPEGs;


    /* (non-Javadoc)
     * @see com.belsatro.jadice.document.ProcessingSettings#createSnapshot()
     */
    @Override
    public ProcessingSettings createSnapshot() {
        ImageIOJPEGReaderSettings copy = new ImageIOJPEGReaderSettings();
        // The snapshot copies the field directly, so any field added later must also be copied
        // here or snapshots will lose it.
        copy.supportMultipleJPEGs = this.supportMultipleJPEGs;
        return copy;

    }

    public void setSupportMultipleJPEGs(boolean supportMultipleJPEGs) {
        this.supportMultipleJPEGs = supportMultipleJPEGs;
    }

    public boolean isSupportMultipleJPEGs() {
        return supportMultipleJPEGs;
    }
}
