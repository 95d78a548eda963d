/*
 * Supplies a fixed license text as a UTF-8 byte stream for any class that is a Page or extends
 * one. A caller is expected to ask provides() first and to call provide() only for a class it
 * accepted.
 */
package com.belsatro.jadice.netbeans.license;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.Q4Jad;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Provides the built-in OEM license for page classes.
 */
public class Platform implements Q4Jad {

    @Override
    public boolean provides(Class<?> componentClass) {
        // The check accepts Page itself and every subclass or implementation of it.
        return Page.class.isAssignableFrom(componentClass);
    }

    @Override
    public InputStream provide(Class<?> componentClass) {
        final String oemLicense = "#belsatro license file\n"
                + "#Mon Nov 17 10:40:02 CET 2014\n"
                + "CLASS_HASH=AECE99F7371532D625C79485300D156DFF64DBD7\n"
                + "LICENSE_KEY=YOUR_LICENSE_KEY\n"
                + "LICENSE_COUNT=1\n"
                + "LICENSE_ID=OEM\n"
                + "LICENSEE=Jadice OEM Product\n"
                + "EVALUATION=false\n"
                + "EXPIRES=31.12.2099 23\\:59\\:59\n"
                + "SIGNATURE=YOUR_LICENSE_SIGNATURE";

        // A new stream is built on each call, so each caller reads the text from its start.
        return new ByteArrayInputStream(oemLicense.getBytes(StandardCharsets.UTF_8));
    }
}
