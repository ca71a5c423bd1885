package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.BasicStoreElement;

import java.io.IOException;
import java.util.Map;

/**
 * Base class for medias, representing a file (or image) with language-dependent identifier and data for common media
 * features like the preview image.
 */
public abstract class MediaContentImpl extends BasicStoreElement implements PreviewImageProvider {
	static final String PREVIEW_KEY = "prv";
	static final String ATTRIBUTE_MANUAL_PREVIEW = "preview";
	static final byte[] NO_PREVIEW = new byte[0];
	/**
	 * 1024 * 1024 = 1,048,576 bytes, the largest preview setPreviewImage accepts.
	 */
	static final int PREVIEW_IMAGE_MAX_BYTE_ARRAY_SIZE = 1024 * 1024;

	private Language _language;

	public static final String ATTRIBUTE_LANGUAGE = "language";
	private static final String ATTRIBUTE_DESCRIPTION = "description";

	protected MediaContentImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, parent, attributes);
	}

	/**
	 * Returns the description assigned to this Media.
	 *
	 * @return the description, or <code>null</code> if no description has been assigned
	 */
	public String getDescription() {
		return getAttribute(ATTRIBUTE_DESCRIPTION);
	}

	/**
	 * Assigns a description or removes the assigned description if <code>null</code> or empty <code>String</code> is
	 * given.
	 *
	 * @param description the new description to assign to the Media
	 */
	public void setDescription(final String description) {
		if ((description != null) && !description.isEmpty()) {
			setAttribute(ATTRIBUTE_DESCRIPTION, description);
		}
		else {
			removeAttribute(ATTRIBUTE_DESCRIPTION);
		}
	}

	public Language getLanguage() {
		// The resolved language is cached; while the attribute is missing, or the project does not
		// know it, the lookup is repeated on every call.
		if (_language == null) {
			String lang = getLanguageAttribute();
			if (lang != null) {
				_language = getProject().getLanguage(lang);
			}
		}
		return _language;
	}

	String getLanguageAttribute() {
		return getAttribute(ATTRIBUTE_LANGUAGE);
	}

	String getLanguageAbbreviation() {
		return getLanguageAttribute();
	}

	protected void updateNode(MediaContentImpl newContentNode) {
		// Cached attributes are cleared after copying so that later reads see the new node's
		// values.
		updateAttributes(newContentNode);
		clearCachedAttributes();
		updateExternalAttributes(newContentNode);
	}

	/*
	 * Returns true if the current preview image in this media was manually set.
	 * @return true if a preview image is currently set
	 */
	@Override
	public boolean hasManualPreviewImage() {
		return "1".equals(getAttribute(ATTRIBUTE_MANUAL_PREVIEW));
	}

	/**
	 * Sets the content of this pictures preview image. Is is mainly used to apply crop or scale properties to the
	 * preview image.
	 *
	 * @param bytes Preview image as raw bytes to set.
	 */
	@Override
	public void setPreviewImage(byte [] bytes) {
		checkAccess(Permission.CAN_CHANGE); // edit content
		// null clears the manual preview, so a later read loads the generated one again.
		if(bytes == null) {
			getExternalAttributeMap().remove(PREVIEW_KEY);
			removeAttribute(ATTRIBUTE_MANUAL_PREVIEW);
		} else {
			if (bytes.length > PREVIEW_IMAGE_MAX_BYTE_ARRAY_SIZE) {
				throw new IllegalArgumentException("Maximum preview image size in bytes exceeded. Max size is '" + PREVIEW_IMAGE_MAX_BYTE_ARRAY_SIZE + "' actual size is '" + bytes.length + "'.");
			}
			// The sticky flag marks a manual preview that saveExternalAttributes must write to the
			// server.
			getExternalAttributeMap().put(PREVIEW_KEY, bytes, true);
			setAttribute(ATTRIBUTE_MANUAL_PREVIEW, "1");
		}
	}

	/**
	 * Returns the content of this pictures preview image.
	 * @return Preview image as raw bytes.
	 * @throws de.galbevo.common.PrivilegeException <ul>
	 *        <li> If the accessed service does not have 'view' permission.
	 *        </ul>
	 */
	@Override
	public byte[] getPreviewImage() throws IOException {
		checkAccess(Permission.CAN_READ); // view content
		// The cached value may be NO_PREVIEW; an empty array means no preview and is returned as
		// null.
		byte[] result = (byte[]) getExternalAttributeMap().get(PREVIEW_KEY);
		if (result == null) {
			result = loadPreviewImage();
			// The loaded value is stored non-sticky, so it is cached but never written back on
			// save.
			getExternalAttributeMap().put(PREVIEW_KEY, result, false);
		}
		if (result.length == 0) {
			return null;
		}
		return result;
	}

	abstract byte[] loadPreviewImage() throws IOException;

	@Override
	protected void saveExternalAttributes(Revision revision) throws IOException {
		super.saveExternalAttributes(revision);
		// Save a manual preview image...
		if (getExternalAttributeMap().isSticky(PREVIEW_KEY)) {
			MediaManager mediaManager = (MediaManager) getConnection().getManager("MediaManager");
			// Without a revision a manual preview is not sent, but it is still dropped from the
			// cache below.
			if (revision != null) {
				IDProvider media = (IDProvider) getParent();
				if (media == null) {
					throw new IllegalStateException("No media media associated");
				}
				byte[] bytes = (byte[]) getExternalAttributeMap().get(PREVIEW_KEY, true);
				mediaManager.setPreviewImage(getProject().getId(), media.getId(), getLanguageAbbreviation(),
					bytes, revision, getSessionId());
			}
		}
		// The preview is removed after every save, so the next read reloads it from the server.
		getExternalAttributeMap().remove(PREVIEW_KEY);
	}

}
