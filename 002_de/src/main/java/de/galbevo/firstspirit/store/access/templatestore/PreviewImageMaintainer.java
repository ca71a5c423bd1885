/*
 * Keeps a preview image as an external attribute of its owner. The image is loaded lazily from the
 * repository at the owner's revision and then cached. set marks the value sticky, and save writes
 * it back only when it is sticky, at the given revision. exportTo and importFrom copy the bytes to
 * and from a zip entry named preview.bin under a directory. Throughout, an empty array stands for
 * "no preview".
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractAttributesMaintainer;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Maintains the preview image of an element as external attribute.
 *
 */
class PreviewImageMaintainer extends AbstractAttributesMaintainer {

    private static final String EXTERNAL_ATTRIBUTE_KEY = "preview"; // NON-NLS

    private static final String EXPORT_FILE_XML = "/" + "preview"
            + ".bin";

    /**
     * Cached in place of a missing image so that a repeated get does not hit the repository again;
     * get turns it back into null.
     */
    private static final byte[] NO_PREVIEW = new byte[0];

    private final Type _xmlType;

    PreviewImageMaintainer(final DefaultStoreElement owner, final Type xmlType) {
        super(owner);
        _xmlType = xmlType;
    }

    /**
     * Returns the preview image.
     *
     * @return the image bytes, or {@code null} if there is no preview
     * @throws IOException if loading fails
     */
    public synchronized byte[] get() throws IOException {
        getOwner().checkAccess(Permission.CAN_SEE);
        byte[] result = (byte[]) getExternalAttribute(EXTERNAL_ATTRIBUTE_KEY, false);
        if (result == null) {
            final RepositoryManager repositoryManager = getRepositoryManager();
            final Revision revision = getOwner().getRevision();
            // With no revision nothing is loaded, and the empty marker is cached instead.
            if (revision != null) {
                result = repositoryManager.getNearestContent(
                        getProjectId(),
                        revision.getId(),
                        _xmlType,
                        getOwner().getLongID());
            }
            if (result == null) {
                result = NO_PREVIEW;
            }
            // Loaded values are cached non-sticky, so save does not write back data that was only
            // read.
            putExternalAttribute(EXTERNAL_ATTRIBUTE_KEY, result, /*sticky = */false);
        }
        // Zero length means no preview, whether the image was absent when loaded or was set to
        // null; for example, set(null) followed by get() returns null.
        if (result.length == 0) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Sets the preview image.
     *
     * @param imageBytes the image bytes, may be {@code null}
     */
    public synchronized void set(final byte[] imageBytes) {
        // Requires change permission, while get only requires see permission.
        getOwner().checkAccess(Permission.CAN_CHANGE);

        // imageBytes kann hier auch null sein
        // in diesem Fall wird ein zero bytes array gesetzt
        if (imageBytes != null) {
            // auf sticky setzten fuer den save
            putExternalAttribute(EXTERNAL_ATTRIBUTE_KEY, imageBytes, /*sticky = */true);
        } else {
            putExternalAttribute(EXTERNAL_ATTRIBUTE_KEY, ArrayUtil.EMPTY_BYTE_ARRAY, true);
        }
    }

    /**
     * Saves the preview image if it is sticky.
     *
     * @param revision the revision to save with
     * @throws IOException if saving fails
     */
    public void save(final Revision revision) throws IOException {
        // Only a value put through set is sticky and written; values cached by get are skipped.
        if (isExternalAttributeSticky(EXTERNAL_ATTRIBUTE_KEY)) {
            try {
                // Revision setzen
                getOwner().setRevision(revision);

                final byte[] imageBytes = (byte[]) getExternalAttribute(EXTERNAL_ATTRIBUTE_KEY, true);
                final RepositoryManager repositoryManager = getRepositoryManager();

                // File laden
                final File file = repositoryManager.getCreateFile(
                        getProjectId(),
                        revision.getId(),
                        _xmlType,
                        getOwner().getLongID());

                // content setzen
                repositoryManager.setContent(getProjectId(), file, imageBytes);
            } catch (IOException e) {
                // IO errors pass through unchanged; any other failure is wrapped in
                // AccessIOException, so callers handle a single checked type.
                throw e;
            } catch (Exception e) {
                throw new AccessIOException("Unable to save preview image: " + e.getMessage(), e);
            }
        }
    }

    public void exportTo(final ZipOutputStream zipOut, final String directory)
            throws IOException {

        // get checks see permission and may load from the repository; a missing or empty image
        // writes no entry at all.
        final byte[] previewImage = this.get();

        if (previewImage != null) {
            final ZipEntry zEntry = new ZipEntry(directory + EXPORT_FILE_XML);
            zipOut.putNextEntry(zEntry);
            zipOut.write(previewImage);

            zipOut.closeEntry();

            zipOut.flush();
        }
    }

    public void importFrom(final ZipFile zipFile, final String directory)
            throws IOException {
        // The entry path must match the one exportTo writes: the directory plus "/preview.bin".
        final ZipEntry childEntry = zipFile.getEntry(directory + EXPORT_FILE_XML);

        // A present entry replaces the image with its bytes. A missing one clears it via
        // set(null), which still marks the value sticky for the next save.
        if (childEntry != null) {
            final InputStream in = zipFile.getInputStream(childEntry);
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();

            final byte[] buffer = new byte[1024];
            int i;
            // Copies the entry in 1024-byte chunks until read returns -1.
            while((i = in.read(buffer)) != -1) {
                bout.write(buffer, 0, i);
            }

            set(bout.toByteArray());
        } else {
            set(null);
        }
    }
}
