// Stands in for the installer runtime (no registry serves it): one entry of an update descriptor.
package com.install4j.api.update;

import java.net.URL;

public class UpdateDescriptorEntry {
    private final String _fileName;
    private final String _newVersion;
    private final URL _url;

    public UpdateDescriptorEntry(String fileName, String newVersion, URL url) {
        _fileName = fileName;
        _newVersion = newVersion;
        _url = url;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getNewVersion() {
        return _newVersion;
    }

    /** Where the update's file is downloaded from. */
    public URL getURL() {
        return _url;
    }
}
