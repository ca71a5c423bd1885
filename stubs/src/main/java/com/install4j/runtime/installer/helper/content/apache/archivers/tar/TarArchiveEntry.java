// Stands in for the installer runtime (no registry serves it): a tar entry, handed on to
// commons-compress.
package com.install4j.runtime.installer.helper.content.apache.archivers.tar;

public class TarArchiveEntry {
    private final org.apache.commons.compress.archivers.tar.TarArchiveEntry _entry;

    TarArchiveEntry(org.apache.commons.compress.archivers.tar.TarArchiveEntry entry) {
        _entry = entry;
    }

    public String getName() {
        return _entry.getName();
    }

    public boolean isDirectory() {
        return _entry.isDirectory();
    }

    public boolean isSymbolicLink() {
        return _entry.isSymbolicLink();
    }

    public boolean isLink() {
        return _entry.isLink();
    }

    public String getLinkName() {
        return _entry.getLinkName();
    }

    public int getMode() {
        return _entry.getMode();
    }
}
