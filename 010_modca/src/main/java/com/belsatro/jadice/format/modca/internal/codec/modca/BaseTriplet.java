package com.belsatro.jadice.format.modca.internal.codec.modca;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

/**
 * A Triplet represents a small element in the ModCa format.<br>
 * This class is abstract and must be subclassed.
 */
public abstract class BaseTriplet {

    /**
     * Get the encoding of the {@link ModcaStruct} this triplet is part of.
     * 
     * @return The encoding of the parent of this triplet.
     */
    public int getEncoding() {
        // structuredField stays null until load runs, so this, getCodepage and readString fail
        // before loading.
        return structuredField.encoding;
    }

    /**
     * Get the code page of the {@link ModcaStruct} this triplet is part of.
     * 
     * @return The code page of the parent of this triplet.
     */
    public int getCodepage() {
        return structuredField.codePage;
    }

    /**
     * @return The string representation of this triplet
     */
    @Override
    public String toString() {
        return "Triplet: " + getType();
    }

    static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(BaseTriplet.class);

    /**
     * Passes when exactly requiredLength bytes remain.
     */
    protected void assertRemaining(int remaining, int requiredLength) throws IOException {
        if (requiredLength > remaining)
            throw new IOException("Needed " + requiredLength + " more bytes of body data but got only " + remaining);
    }    

    private ModcaStruct structuredField = null;

	protected String readString(SeekableInputStream in, int length) throws IOException {
		return structuredField.readString(in, length);
	}

    private boolean valueModified;

    public void load(ModcaStruct parent, SeekableInputStream in, int remaining, ValidationListener listener) throws IOException {
        // The parent is set before loadValues so subclasses can call readString and the encoding
        // getters while loading.
        this.structuredField = parent;
        loadValues(parent, in, remaining, listener);
    }
    
    protected abstract void loadValues(ModcaStruct parent, SeekableInputStream in, int remaining, ValidationListener listener) throws IOException;

    private TripletType type;

    public TripletType getType() {
        return type;
    }

    public void setType(TripletType type) {
        this.type = type;
    }

    /**
     * Requires setType first; with no type this throws NullPointerException.
     */
    public int getId() {
        return type.getId();
    }

    protected void setValueModified() {
        this.valueModified = true;
    }

    protected void resetValueModified() {
        this.valueModified = false;
    }

}
