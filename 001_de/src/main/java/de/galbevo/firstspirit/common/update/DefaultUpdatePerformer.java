package de.galbevo.firstspirit.common.update;

import java.io.File;

/**
 * Performer for files that are simply overwritten: nothing to adjust afterwards.
 */
public class DefaultUpdatePerformer implements UpdatePerformer {

    @Override
    public boolean update() {
        // Nothing to adjust, so it never fails.
        return true;
    }

    @Override
    public File getOutputFile(final File originalFile) {
        // The file is overwritten in place.
        return originalFile;
    }
}
