/*
 * Handles translation for Content2 data sources. extendDTD declares an ENTITY child with a
 * required id. Export writes each dataset of the source language into an ENTITY element that
 * carries the entity's technical id and, if present, its revision. Import finds ENTITY elements,
 * looks entities up by that id and writes the translated values back into their datasets.
 * DataTranslationHandler does the value-level work. A failure on one entity is logged and the loop
 * moves on to the next.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.List;

import org.w3c.dom.Element;

public class Content2TranslationHandler implements ElementTranslationHandler<Content2> {

	/**
	 * tag name for exporting entities
	 */
	private static final String TAG_NAME = "ENTITY";

	/**
	 * The same attribute name is written on export and parsed back as a long on import, so both
	 * sides must agree on it.
	 */
	private static final String FSID = "id";

	@Override
	public void extendDTD(ElementType parent) {
		// Asking the parent for the type both adds ENTITY to the shared DTD and allows it as
		// content of the parent.
		ElementType entity = parent.getElementType(TAG_NAME);
		entity.setQuantifier(ElementType.Quantifier.ANY);
		// The id is declared #REQUIRED and the revision #IMPLIED, because export sets the revision
		// only when one exists.
		entity.addAttribute(FSID, Attribute.Type.NMTOKEN, true);
		entity.addAttribute("revision", Attribute.Type.NMTOKEN);
		entity.allowContentElementTypes("CMS_VALUE");
	}

	@Override
	public void exportTranslatable(Content2 content, Element xmlElement, ExportContext<TranslationExportConfiguration> context) {
		for (Entity entity : content.getData(context.getSourceLanguage())) {
			Dataset dataset = content.getDataset(entity);
			Element entityElement = xmlElement.getOwnerDocument().createElement(TAG_NAME);
			long entityId = ContentUtil.getTechnicalId(entity);
			entityElement.setAttribute(FSID, String.valueOf(entityId));

			// The revision attribute is left out when the dataset has none. On import,
			// validateRevision receives the whole element.
			Revision revision = dataset.getRevision();
			if (revision != null) {
				entityElement.setAttribute("revision", String.valueOf(revision.getId()));
			}

			context.logInfo("Exporting entity '" + content.getName() + '[' + entityId + "]'");
			try {
				final EntityType entityType = content.getEntityType();
				final Data data = dataset.getData();
				// The filter drops variables that the entity type reports as composed attributes,
				// so those are never exported.
				DataTranslationHandler.exportTranslatable(data, entityElement, context, new VariableFilter(entityType));

				// Only add a self-contained entity node WITH at least ONE child node
				if (entityElement.hasChildNodes()) {
					xmlElement.appendChild(entityElement);
				}
			} catch (final Throwable t) {
				context.logError("Failure exporting entity '" + content.getName() + '[' + entityId + ']' + "'", t);
			}
		} // end for
	}

	@Override
	public void importTranslation(Content2 pool, Element xml, ImportContext<TranslationImportConfiguration> context) {
		final List<Element> eEntities = TranslationHelper.getElementsByTagName(xml, TAG_NAME, false);
		for (Element eEntity : eEntities) {
			// Expects the decimal id written by export. A missing or non-numeric attribute makes
			// parseLong throw here, outside the per-entity try block.
			long id = Long.parseLong(eEntity.getAttribute(FSID));
			Entity entity = pool.getEntity(id);
			// Elements whose id matches no entity in this pool are skipped without a log entry.
			if (entity != null) {
				Dataset dataset = pool.getDataset(entity);
				context.logInfo("Importing entity '" + pool.getName() + '[' + id + "]'");
				try {
					importTranslation(dataset, eEntity, context);
				} catch (final Exception e) {
					context.logError("Failure importing entity '" + pool.getName() + '[' + id + "]'", e);
				}
			}
		} // end for
	}

	private static void importTranslation(Dataset d, Element eEntity, ImportContext<TranslationImportConfiguration> context) {
		// A failed revision check skips the dataset before any lock is taken.
		if (!context.validateRevision(d, eEntity)) {
			return;
		}
		final Data data = d.getData();
		if (data != null) {
			// The lock state is recorded so that the finally block releases only a lock this
			// method took, and leaves a caller's lock alone.
			final boolean wasLocked = d.isLocked();
			try {

				if (!wasLocked) {
					d.setLock(true);
				}

				DataTranslationHandler.importTranslation(data, eEntity, context);
				DataUtil.injectData(data, d);

				// Saving happens only after the values have been imported into the data and passed
				// to injectData with the dataset.
				d.save("translated");

				// Release is done only when the import configuration asks for it.
				if (context.getConfiguration().releaseNodes()) {
					d.release();
				}

			} catch (LockException e) {
				context.logError("Element locked", e);
			} catch (ElementDeletedException e) {
				context.logError("Element deleted", e);
			} finally {
				if (!wasLocked) {
					// A failure to unlock is ignored so that it cannot hide the outcome of the
					// import.
					try {
						d.setLock(false);
					} catch (CheckedException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Accepts a variable name only when the entity type does not report it as a composed
	 * attribute.
	 */
	private static class VariableFilter extends TypedFilter<String> {
		private static final long serialVersionUID = 7507572964428451476L;
		private final EntityType _entityType;

		VariableFilter(EntityType entityType) {
			super(String.class);
			this._entityType = entityType;
		}

		@Override
		public boolean accept(String varName) {
			return !_entityType.isComposedAttribute(varName);
		}
	}
}
