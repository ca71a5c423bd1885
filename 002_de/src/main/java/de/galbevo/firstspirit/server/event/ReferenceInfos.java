/*
 * Sorts ReferenceEntry objects into two serializable lists: referenced entities, recorded together
 * with the id and uid of the schema they belong to, and referenced store elements wrapped as
 * BasicElementInfoImpl. Referenced objects of any other type are ignored.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.impl.schema.EntityInfoImpl;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects element and entity references from reference entries.
 *
 */
public class ReferenceInfos implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<BasicElementInfo> _elementReferences = new ArrayList<>();
	private final List<EntityInfo> _entityReferences = new ArrayList<>();

	/**
	 * Returns a read-only view that reflects later additions.
	 */
	public List<BasicElementInfo> getElementReferences() {
		return Collections.unmodifiableList(_elementReferences);
	}

	public List<EntityInfo> getEntityReferences() {
		return Collections.unmodifiableList(_entityReferences);
	}

	public void add(final ReferenceEntry reference) {
		final Object object = reference.getReferencedObject();
		// Entity is tested first, so an object that is both an Entity and an IDProvider is treated
		// as an entity.
		if (object instanceof Entity) {
			final IDProvider element = reference.getReferencedElement();
			// The schema comes from the referenced element: the schema of a Content2 or
			// TableTemplate, or the element itself when it is a Schema; for any other element the
			// entity reference is dropped.
			Schema schema = null;
			if (element instanceof Content2) {
				schema = ((Content2) element).getSchema();
			} else if (element instanceof TableTemplate) {
				schema = ((TableTemplate) element).getSchema();
			} else if (element instanceof Schema) {
				schema = (Schema) element;
			}
			if (schema != null) {
				add(EntityInfoImpl.from(schema.getId(), schema.getUid(), (Entity) object));
			}
		} else if (object instanceof IDProvider) {
			_elementReferences.add(new BasicElementInfoImpl((IDProvider) object));
		}
	}

	private void add(final EntityInfo entity) {
		// Skips a null result from EntityInfoImpl.from.
		if (entity != null) {
			_entityReferences.add(entity);
		}
	}

}
