package com.belsatro.jadice.document.write;

import com.belsatro.jadice.document.ProcessingSettings;

/**
 * This interface models the settings for {@link FormatWriter}
 */
public interface WriterSettings extends ProcessingSettings
{


}
