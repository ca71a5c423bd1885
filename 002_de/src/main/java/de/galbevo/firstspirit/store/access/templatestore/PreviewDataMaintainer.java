package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractAttributesMaintainer;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Maintains the preview data of a template as external attribute.
 *
 */
class PreviewDataMaintainer extends AbstractAttributesMaintainer {

	private static final String EXTERNAL_ATTRIBUTE_PREVIEW_DATA = "previewData";

	private static final String EXPORT_FILE_PREVIEW_DATA_XML = "/" + "previewdata"
			+ ".xml";

	private Type _xmlType;

	PreviewDataMaintainer(final DefaultStoreElement owner, final Type xmlType) {
		super(owner);
		_xmlType = xmlType;
	}

	/**
	 * Sets the preview data.
	 *
	 * @param definition the preview data xml
	 */
	public void set(final String definition) {
		getOwner().checkAccess(Permission.CAN_CHANGE);
		putExternalAttribute(EXTERNAL_ATTRIBUTE_PREVIEW_DATA, definition, true);
	}

	/**
	 * Returns the preview data.
	 *
	 * @return the preview data xml
	 */
	public String get() {
		return get(false);
	}

	/**
	 * Loads the preview data and marks it sticky.
	 */
	public void touch() {
		get(true);
	}

	/**
	 * Returns the preview data, loading it from the repository if needed.
	 *
	 * @param sticky whether the attribute is stored as sticky
	 * @return the preview data xml
	 */
	public String get(boolean sticky) {
		String xml = (String) getExternalAttribute(EXTERNAL_ATTRIBUTE_PREVIEW_DATA,
				false);

		if (xml == null) {
			final RepositoryManager repositoryManager = getRepositoryManager();
			final Revision revision = getOwner().getRevision();

			if (revision != null) {
				try {
					xml = repositoryManager.getNearestContentString(
							getProjectId(), revision.getId(), _xmlType,
							getOwner().getLongID());
				} catch (IOException e) {
					throw new DataAccessException(e);
				}
			}

			if (xml == null) {
				xml = "<TEMPLATECONTENT></TEMPLATECONTENT>"; //$NON-NLS-1$
			}

			// Caching with the caller's sticky flag decides whether save will later write this
			// value back.
			putExternalAttribute(EXTERNAL_ATTRIBUTE_PREVIEW_DATA, xml, sticky);
		} else {
			// re-put the attribute as sticky
			if (sticky) {
				putExternalAttribute(EXTERNAL_ATTRIBUTE_PREVIEW_DATA, xml, true);
			}
		}

		return xml;
	}

	/**
	 * Saves the preview data if it is sticky.
	 *
	 * @param revision the revision to save with
	 * @throws java.io.IOException if saving fails
	 */
	public void save(final Revision revision) throws IOException {
		if (isExternalAttributeSticky(EXTERNAL_ATTRIBUTE_PREVIEW_DATA)) {
			try {
				getOwner().setRevision(revision);

				final String previewData = (String) getExternalAttribute(
						EXTERNAL_ATTRIBUTE_PREVIEW_DATA, true);
				final File file = getRepositoryManager().getCreateFile(
						getProjectId(),
						revision.getId(), _xmlType, getOwner().getLongID());

				getRepositoryManager()
						.setContent(getProjectId(), file, previewData);
			} catch (IOException e) {
				// IOExceptions pass through unchanged; any other failure is wrapped in
				// AccessIOException.
				throw e;
			} catch (Exception e) {
				throw new AccessIOException("Unable to save template preview data: "
						+ e.getMessage(), e);
			}
		}
	}

	public void exportTo(final ZipOutputStream zipOut, final String directory)
			throws IOException {

		// Always writes an entry, even the default empty content, because get never returns null.
		final String rulesets = this.get();

		final ZipEntry childEntry = new ZipEntry(directory + EXPORT_FILE_PREVIEW_DATA_XML);

		zipOut.putNextEntry(childEntry);
		zipOut.write(rulesets.getBytes("UTF-8")); // NON-NLS

		zipOut.closeEntry();

		zipOut.flush();
	}

	public void importFrom(final ZipFile zipFile, final String directory)
			throws IOException {

		final ZipEntry childEntry = zipFile.getEntry(directory + EXPORT_FILE_PREVIEW_DATA_XML);

		String xml = null;

		// A missing entry leaves the current preview data untouched.
		if (childEntry != null) {
			InputStream in = zipFile.getInputStream(childEntry);

			xml = StringUtil.readString(in, "UTF-8");

			this.set(xml);
		}
	}
}
