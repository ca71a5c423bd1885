// Stands in for the installer runtime (no registry serves it): tar reading handed on to
// commons-compress.
package com.install4j.runtime.installer.helper.content.apache.archivers.tar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TarArchiveInputStream extends FilterInputStream {

    public TarArchiveInputStream(InputStream in) {
        super(new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(in));
    }

    /** The next entry, whose content is then read from this stream; null at the end. */
    public TarArchiveEntry getNextTarEntry() throws IOException {
        final org.apache.commons.compress.archivers.tar.TarArchiveEntry entry =
                ((org.apache.commons.compress.archivers.tar.TarArchiveInputStream) in).getNextEntry();
        return entry != null ? new TarArchiveEntry(entry) : null;
    }
}
