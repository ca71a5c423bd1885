/*
 * Exports an element's preview image as a single file when the element implements
 * PreviewImageProvider and currently has a non-null image, and otherwise exports nothing. The
 * file's bytes are read from the element only when the file info asks for its content. Its name
 * and MIME type come from the first file in the current tree node's import source info whose name
 * starts with "PreviewImage.", or are guessed from the image bytes when there is no such file. On
 * the way back, isExporterFrom claims files by that same prefix. An IOException from the image
 * provider is rethrown as an IOError.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;

import java.io.IOError;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Exporter for preview images.
 */
public class PreviewImageExporter implements DelegatingElementExporter {
	
	/** Preview image file name prefix. */
	public static final String NAME_PREFIX = "PreviewImage";
	

	@Override
	public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
		// Preview image exists?
		if (element instanceof PreviewImageProvider) {
			final PreviewImageProvider imageProvider = (PreviewImageProvider) element;
			
			try {
				// The image is read here only to decide whether a file exists; loadContent reads
				// it again and yields an empty array if it has become null by then.
				if (imageProvider.getPreviewImage() != null) {
					final ExportFileInfo fileInfo = new ByteArrayFileInfo<PreviewImageProvider>(imageProvider, false) {
						// Cache the file name so it stays the same as the one from the source info.
						private String _name;
						
						@Override
						byte[] loadContent() {
							try {
								final byte[] previewImage = getElement().getPreviewImage();
								return previewImage != null ? previewImage : ExportUtil.EMPTY_BYTE_ARRAY;
							} catch (final IOException e) { 
								throw new IOError(e); 
							}
						}
						
						@Override
						public String getName() {
							// The name is worked out on the first call only, against the tree node
							// current at that moment, and is reused on later calls.
							if (_name == null) {
								// Look for a source file that serves as a name template.
								final FileInfo fileInfo = getSourceFileInfo(context.getCurrentTreeNode(), NAME_PREFIX + ".");
								if (fileInfo != null) {
									_name = fileInfo.getName();
								} else {
									// Use PreviewImage. + <guessed extension>.
									_name = NAME_PREFIX + '.' + ExportUtil.guessExtension(getContent());
								}
							}
							return _name;
						}

						@Override
						String calculateMimeType() {
							// Unlike the name, the MIME type is not cached, so the lookup runs
							// against whatever tree node is current at each call.
							final FileInfo fileInfo = getSourceFileInfo(context.getCurrentTreeNode(), NAME_PREFIX + ".");
							if (fileInfo != null) {
								return fileInfo.getMimeType();
							}
							return ExportUtil.guessMimeType(getContent());
						}
					};
					return Collections.singletonList(fileInfo);
				}
			} catch (final IOException e) {
				throw new IOError(e);
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns the first matching file in getFileInfos order; returns null when the node is null,
	 * it has no source info, or no name matches.
	 */
	static FileInfo getSourceFileInfo(final ExportTreeNode treeNode, final String namePrefix) {
		if (treeNode == null) {
			return null;
		}
		
		final ElementSourceInfo sourceInfo = treeNode.getImportSourceInfo(true);
		if (sourceInfo != null) {
			for (final FileInfo fileInfo : sourceInfo.getFileInfos()) {
				if (fileInfo.getName().startsWith(namePrefix)) {
					// Found one starting with the given prefix.
					return fileInfo;
				}
			}
		}
		return null;
	}


	@Override
	public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
		// A prefix match, so "PreviewImage.png" qualifies but a bare "PreviewImage" does not.
		return element instanceof PreviewImageProvider && fileInfo.getName().startsWith(NAME_PREFIX + ".");
	}
	
}
