package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.ProcessingControls;

/**
 * {@link ProcessingControls} for the proccess of marshalling.
 */
public interface MarshallingControls extends ProcessingControls<MarshallingSettings> {
}
