/*
 * Handles translation for DataProvider elements without a wrapper element of their own. Values are
 * exported directly into the given XML element as CMS_VALUE children and read back from the same
 * element. On import, the revision is checked, the element is locked if it was not already, the
 * translation is applied and saved, the element is optionally released, and in the finally block
 * it is unlocked only if this method locked it.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;

public class DataProviderTranslationHandler implements ElementTranslationHandler<DataProvider> {

	@Override
	public void extendDTD(ElementType parent) {
		// A DataProvider requires at least one data node
		parent.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);
		// Add data to the xml (element)
		parent.allowContentElementTypes("CMS_VALUE");
	}

	@Override
	public void exportTranslatable(DataProvider dp, Element xmlElement, ExportContext<TranslationExportConfiguration> context) {
		// A provider without data adds nothing to the XML element.
		final Data dpData = dp.getData();
		if (dpData != null) {
			DataTranslationHandler.exportTranslatable(dpData, xmlElement, context);
		}
	}

	@Override
	public void importTranslation(DataProvider dp, Element xmlElement, ImportContext<TranslationImportConfiguration> context) {
		if(!context.validateRevision(dp, xmlElement)) {
			return;
		}
		
		// Recorded before locking so the finally block undoes only a lock taken here.
		boolean wasLocked = dp.isLocked();
		try {
			if (!wasLocked) {
				dp.setLock(true, false);
			}

			Data dpData = dp.getData();
			// If the data is null, nothing is imported or saved, but the lock is still taken and
			// then released.
			if (dpData != null) {
				DataTranslationHandler.importTranslation(dpData, xmlElement, context);
				DataUtil.injectData(dpData, dp);
				dp.save("translated");

				if (context.getConfiguration().releaseNodes()) {
					dp.release(false);
				}
			}
		} catch (LockException e) {
			context.logError("Element locked", e);
		} catch (ElementDeletedException e) {
			context.logError("Element deleted", e);
		} finally {
			if (!wasLocked) {
				try {
					// A failure to unlock is ignored so that it cannot replace the result of the
					// import.
					dp.setLock(false, false);
				} catch (CheckedException ignored) {
				}
			}
		}
	}
}
