package com.belsatro.jadice.format.bmp;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.read.ReaderSettings;

public class BMPReaderSettings implements ReaderSettings {

    private static final long serialVersionUID = 1L;
    /**
     * Off by default, so the alpha channel is only used when this is explicitly enabled.
     */
    private boolean enableAlphaChannel = false;


    /*
     * (non-Javadoc)
     * 
     * @see com.belsatro.jadice.document.ProcessingSettings#createSnapshot()
     */
    @Override
    public ProcessingSettings createSnapshot() {
        // The copy holds its own flag, so later setter calls on this instance do not change the
        // snapshot.
        BMPReaderSettings copy = new BMPReaderSettings();
        copy.setEnableAlphaChannel(this.isEnableAlphaChannel());
        return copy;

    }

    /**
     *
     * @param enableAlphaChannel boolean values if true the alpha pixel value will be used
     */
    public void setEnableAlphaChannel(boolean enableAlphaChannel) {
        this.enableAlphaChannel = enableAlphaChannel;
    }

    /**
     * Returns the value of the enableAlphaChannel setting which enable or disable the alpha pixel for the created
     * image.
     *
     * @return boolean values if true the alpha pixels will be used, when possible
     */
    public boolean isEnableAlphaChannel() {
        return this.enableAlphaChannel;
    }

}
