// Stands in for the installer runtime (no registry serves it): reads an update descriptor,
//   <updateDescriptor baseUrl="..."><entry fileName="..." newVersion="..."
//       updatableVersionMin="..." updatableVersionMax="..."/>...</updateDescriptor>
// and picks the entry that updates the installed version (compiler variable sys.version).
package com.install4j.runtime.installer.config.update;

import com.install4j.api.launcher.Variables;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.util.VersionCheck;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateDescriptorImpl {

    /** Each entry with the lowest and highest installed version it updates (null: any). */
    private final List<Object[]> _entries = new ArrayList<>();

    /** Reads the descriptor file; file names are resolved against baseUrl, else against descriptorUrl. */
    public void read(File file, URL descriptorUrl) throws IOException {
        try {
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            final URL base = root.getAttribute("baseUrl").isEmpty() ? descriptorUrl : new URL(descriptorUrl, root.getAttribute("baseUrl"));
            final NodeList entries = root.getElementsByTagName("entry");
            for (int i = 0; i < entries.getLength(); i++) {
                final Element entry = (Element) entries.item(i);
                final String fileName = entry.getAttribute("fileName");
                _entries.add(new Object[]{new UpdateDescriptorEntry(fileName, entry.getAttribute("newVersion"), new URL(base, fileName)),
                        emptyToNull(entry.getAttribute("updatableVersionMin")), emptyToNull(entry.getAttribute("updatableVersionMax"))});
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid update descriptor " + file, e);
        }
    }

    /**
     * The newest entry that is newer than the installed version and whose updatable range holds it,
     * or null. With the installed version unknown, the newest entry.
     */
    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        String installed;
        try {
            installed = Variables.getCompilerVariable("sys.version");
        } catch (IOException e) {
            installed = null;
        }
        UpdateDescriptorEntry result = null;
        // This stub matches entries by version alone; install4j also matches the entry's media
        // file to the installation's.
        for (Object[] candidate : _entries) {
            final UpdateDescriptorEntry entry = (UpdateDescriptorEntry) candidate[0];
            final String min = (String) candidate[1];
            final String max = (String) candidate[2];
            final boolean applies = installed == null
                    || !VersionCheck.checkCompatible(entry.getNewVersion(), installed)
                    && VersionCheck.checkCompatible(min, installed)
                    && (max == null || VersionCheck.checkCompatible(installed, max));
            if (applies && (result == null || !VersionCheck.checkCompatible(entry.getNewVersion(), result.getNewVersion()))) {
                result = entry;
            }
        }
        return result;
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }
}
