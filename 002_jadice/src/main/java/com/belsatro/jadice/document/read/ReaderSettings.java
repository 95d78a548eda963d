package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.ProcessingSettings;

/**
 * A Settings instance is bound to a certain format. That is, there should be one distinct implementation of this interface per
 * supported <code>Format</code>, e.g. LLJBIGSettings for the <code>LLJBIG</code> format.
 * 
 */
public interface ReaderSettings extends ProcessingSettings {
}
