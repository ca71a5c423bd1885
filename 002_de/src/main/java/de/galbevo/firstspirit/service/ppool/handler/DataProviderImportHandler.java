/*
 * Preserves a data provider's form data across an import update. beforeUpdate stores the target's
 * current FormData in the context under a key made from the element id. afterUpdate reads it back
 * and passes it, with the source and target languages and the context logger, to
 * DataProviderHelper.mergeTranslatedFormData.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.service.ppool.PPoolImportContext;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

public class DataProviderImportHandler extends AbstractPPoolImportHandler {
	private static final String TARGET_FORMDATA_ATTR_PREFIX = "TARGET_FORMDATA_ATTR_";

	@Override
	public void beforeUpdate(final PPoolImportContext context,
							 final DefaultStoreElement sourceElement,
							 final DefaultStoreElement targetElement) {

		if (targetElement instanceof DataProvider) {
			final DataProvider dataProvider = (DataProvider) targetElement;
			final FormData data = dataProvider.getFormData();
			context.setAttribute(getKey(TARGET_FORMDATA_ATTR_PREFIX, targetElement), data);
		}
	}

	@Override
	public void afterUpdate(final PPoolImportContext context,
							final DefaultStoreElement sourceElement,
							final DefaultStoreElement targetElement) {

		if (targetElement instanceof DataProvider) {
			final FormData data = (FormData) context.removeAttribute(getKey(TARGET_FORMDATA_ATTR_PREFIX, targetElement));
			// The merge is skipped when no value is found under this element's key.
			if (data != null) {
				DataProviderHelper.mergeTranslatedFormData(
						context.getSourceLanguages(),
						context.getTargetLanguages(),
						(DataProvider) targetElement,
						data,
						context.getLogger());
			}
		}
	}
}
