/*
 * Sets a preview image on a target that implements PreviewImageProvider from the import element's
 * files whose names start with "PreviewImage". When no such file has content, an existing preview
 * image is removed.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

/**
 * Importer for preview images.
 */
public class PreviewImageImporter extends AbstractImporter {

	@Override
	public void targetImport(final ImportContext context, final ImportElement element) throws IOException {
		final DefaultStoreElement target = (DefaultStoreElement) element.getTargetElement();
		if (target instanceof PreviewImageProvider) {
			final PreviewImageProvider provider = (PreviewImageProvider) target;
			boolean hasImage = false;
			// Each matching file with non-empty content is set in turn, so if several match, the
			// last one in getFiles order wins.
			for (final FileHandle fileHandle : element.getFiles()) {
				if (fileHandle.getName().startsWith("PreviewImage")) {
					final byte[] imageBytes = ExportUtil.getByteArrayFileContent(context, element, false, fileHandle.getName());
					if (imageBytes != null && imageBytes.length > 0) {
						provider.setPreviewImage(imageBytes);
						hasImage = true;
					}
				}
			}
			// Reached with hasImage false when no file matched or all were empty; the image is
			// cleared only if one is present.
			if (!hasImage && provider.getPreviewImage() != null) {
				provider.setPreviewImage(null);
			}
		}
	}

}
