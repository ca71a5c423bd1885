package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.BasicEntityInfoImpl;
import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.schema.Entity;

import java.util.UUID;

/**
 * Utility with functions for {@link ElementHandle} middleware.
 */
class ElementHandleUtility
{

	/**
	 * Creates a {@link BasicInfo} object for element.
	 *
	 * @param element
	 * 		the element
	 * @return new instance of a {@link BasicInfo} object
	 */
	static BasicInfo getBasicInfo(final IDProvider element)
	{
		if (element instanceof Dataset)
		{
			final Dataset dataset = (Dataset) element;
			final Entity entity = dataset.getEntity();
			UUID gid = entity.getGid();

			// An entity that has no GID yet gets the all-zero UUID, so BasicEntityInfoImpl never
			// receives null.
			if (gid == null)
			{
				gid = new UUID(0L, 0L);
			}

			return new BasicEntityInfoImpl(gid, entity.getEntityType().getName(), dataset.getTableTemplate().getSchema().getUid());
		}
		// else catches StoreElements and Media
		return new BasicElementInfoImpl(element);
	}

	/**
	 * Loads or corrects the {@link IDProvider} contained in <code>elementHandle</code>.
	 *
	 * @param userService
	 * 		the user service from the active task context
	 * @param elementHandle
	 * 		the element handle
	 * @return the corrected element or <code>null</code> if the element could not be found
	 */
	static IDProvider getIDProvider(final UserService userService, final ElementHandle elementHandle)
	{
		final IDProvider element = elementHandle.getElement();
		// Looks up the store of the same type in the given user service's context (non-release),
		// so the returned element belongs to that service rather than to the handle's original
		// context.
		final Store store = userService.getStore(element.getStore().getType(), false);

		if (!(element instanceof DatasetImpl))
		{
			// Returns null when the ID no longer resolves in this store.
			return store.getStoreElement(element.getLongID());
		}
		else
		{
			// dataset -> get dataset from the reloaded entity
			final DatasetImpl dataset = (DatasetImpl) element;
			final Dataset result;

			if (!dataset.hasContent())
			{
				// dataset of a table template
				final Store templateStore = userService.getStore(Store.Type.TEMPLATESTORE, false);
				// The table template is looked up again by UID, so a template that was deleted or
				// renamed leads to null.
				final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement(dataset.getTableTemplate().getUid(), TableTemplate.UID_TYPE);

				if (tableTemplate == null)
				{
					return null;
				}

				// Re-finds the entity by identifier through the schema session of the reloaded
				// template, rather than reusing the stale entity object.
				final Entity entity = tableTemplate.getSchema().getSession().find(dataset.getEntity().getIdentifier());

				result = tableTemplate.getDataset(entity);
			}
			else
			{
				// dataset of a content element
				final Store contentStore = userService.getStore(Store.Type.CONTENTSTORE, false);
				final IDProvider ownerElement = dataset.getOwnerElement();

				// A content dataset without an owner cannot be reloaded, so null is returned.
				if (ownerElement == null)
				{
					return null;
				}

				final Content2 content2 = (Content2) contentStore.getStoreElement(ownerElement.getUid(), dataset.getOwnerElement().getUidType());

				if (content2 == null)
				{
					return null;
				}

				// The entity is located by its technical ID inside the reloaded Content2, so it
				// reflects the current session.
				final Entity entity = content2.getEntity(ContentUtil.getTechnicalId(dataset.getEntity()));

				if (entity == null)
				{
					return null;
				}

				result = content2.getDataset(entity);
			}

			return result;
		}
	}

}
