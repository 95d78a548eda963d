package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.ProcessingSettings;

/**
 * {@link ProcessingSettings} for the proccess of marshalling.
 */
public interface MarshallingSettings extends ProcessingSettings {
}
