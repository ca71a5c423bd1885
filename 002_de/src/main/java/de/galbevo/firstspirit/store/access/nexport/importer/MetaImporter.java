/*
 * Restores an element's metadata during import: when the import element carries a "meta.xml" file
 * and a DataMerger builds non-empty XML from it, that XML is set on the target. Otherwise any
 * metadata already on the target is cleared. rootUpdate takes the same path as targetImport. An
 * UnsupportedOperationException is logged at debug level and not rethrown.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

/**
 * metaset importer
 */
public class MetaImporter extends AbstractImporter {

	@Override
	public void targetImport(final ImportContext context, final ImportElement element) throws IOException {
		final DefaultStoreElement target = (DefaultStoreElement) element.getTargetElement();
		try {
			if (!importMetaXml(context, element, target)) {
				if (target != null && target.hasMeta()) {
					target.setMeta(null);
				}
			}
		}
		catch (UnsupportedOperationException e) {
			context.logDebug("Unable to import MetaData - " + e, MetaImporter.class);
		}
	}

	@Override
	public void rootUpdate(final ImportContext context, final ImportElement element) throws IOException {
		targetImport(context, element);
	}

	private static boolean importMetaXml(final ImportContext context, final ImportElement element, final DefaultStoreElement target) throws IOException {
		final FileHandle metaFileHandle = ExportUtil.getFileHandle(element, false, "meta.xml");
		// The meta.xml handle only gates the import; the XML itself is assembled by DataMerger
		// from the context and element.
		if (metaFileHandle != null && target != null) {
			final DataMerger importer = new DataMerger(context, element);
			final String metaXml = importer.buildMetaXml();
			if (metaXml != null && !metaXml.isEmpty()) {
				target.setMetaDataXml(metaXml);
				return true;
			}
		}
		return false;
	}

}
