package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Selection history handling.
 *
 */
public enum SelectionHistory { // NOPMD final

	/** naming and limitations */
	;

	/**
	 * The used delimiter for history lists.
	 */
	static final String HISTORY_DELIMITER = ";";

	/**
	 * Splits a history list into it's references.
	 * Never returns <code>null</code>.
	 *
	 * @param history a history string
	 * @return String[] list with serialized references
	 */
	public static String[] split (final String history) {

		if (history != null) {
			// String.split drops trailing empty strings, so "a;b;" gives two entries, but an empty
			// history gives one empty entry.
			return history.split(HISTORY_DELIMITER);
		}

		// null retour is not intended
		return new String[0];
	}

	/**
	 * Joins a list of references to a history list.
	 *
	 * @param serializedReferences list of string
	 * @return history list
	 */
	public static String join (final LinkedList<String> serializedReferences) {

		final StringBuilder builder = new StringBuilder();

		for (final String serializedReference : serializedReferences) {
			// A delimiter goes before every entry except the first; an empty list yields "".
			// Entries containing ";" would break split.
			if (builder.length() > 0) {
				builder.append(HISTORY_DELIMITER);
			}
			builder.append(serializedReference);
		}

		return builder.toString();
	}

	/**
	 * Deserializes a string into its Reference equivalent.
	 *
	 * @param string a serialized {@link Reference}
	 *
	 * @return a Reference, or null on parsing errrors
	 */
	public static Reference deserialize (final String string) {
		try {
			// Expected layout: id,typeChar,release[,project[,entityId]], for example
			// "123,P,false,.,-1".
			final List<String> split = StringUtil.explode(string, Reference.PROPERTY_DELIMITER);
			final long id = Long.parseLong(split.get(0));
			final Store.Type storeType = Store.Type.forTypeChar(split.get(1).charAt(0));
			// Boolean.valueOf never throws; any text other than "true" in any case yields false.
			final Boolean release = Boolean.valueOf(split.get(2));
			String symbolicProjectName = (split.size() > 3) ? split.get(3) : null;
			// "." is what serialize writes for no project; "-1" is also accepted as meaning no
			// project.
			if (".".equals(symbolicProjectName) || "-1".equals(symbolicProjectName)) {
				symbolicProjectName = null;
			}
			final long entityId = (split.size() > 4) ? Long.parseLong(split.get(4)) : -1;

			return new Reference(id, entityId, storeType, release, symbolicProjectName);
		} catch (final Throwable e) {
			Logging.logDebug("Failure deserializing IDProvider reference '" + string + '\'', e, Reference.class);
			return null;
		}
	}

	/**
	 * A local representation of a single selection history entry.
	 */
	public static final class Reference {

		/**
		 * The delimiters for the "actual" reference.
		 */
		private static final String PROPERTY_DELIMITER = ",";

		private final long _elementId;
		private final Store.Type _storeType;
		private final boolean _release;
		private final String _symbolicProjectName;
		private final long _entityId;

		/**
		 * Creates a new selection historiy reference.
		 *
		 * @param element the element
		 * @param symbolicProjectName optional symbolic project name
		 */
		public Reference(final IDProvider element, final String symbolicProjectName) {
			this(
				element.getId(),
				getEntityId(element),
				element.getStore().getType(),
				element.getStore().isRelease(),
				symbolicProjectName);
		}

		/**
		 * Only datasets carry an entity; -1 marks the absence of one and is checked by getElement.
		 */
		private static long getEntityId(final IDProvider element) {
			if(element instanceof Dataset) {
				Entity entity = ((Dataset) element).getEntity();
				return ContentUtil.getTechnicalId(entity);
			}
			return -1;
		}

		private Reference(final long elementId, final long entityId, final Store.Type storeType, final boolean release, final String symbolicProjectName) {
			_elementId = elementId;
			_entityId = entityId;
			_storeType = storeType;
			_release = release;
			_symbolicProjectName = symbolicProjectName;
		}

		/**
		 * Serializes this reference.
		 *
		 * @return string
		 */
		public String serialize () {
			List<Object> values = new ArrayList<Object>();
			// The field order must match deserialize: id, store type char, release, project,
			// entity id.
			Collections.addAll(values, new Serializable[]{_elementId, _storeType.getTypeChar(), _release});
			if (_symbolicProjectName != null) {
				values.add(_symbolicProjectName);
			} else {
				values.add(".");
			}
			values.add(_entityId);
			return StringUtil.implode(values, PROPERTY_DELIMITER);
		}

		@Override
		public int hashCode () {
			// Uses only the element id and project name, matching equals; store type, release and
			// entity id are ignored.
			return (int) ((_elementId ^ (_elementId >>> 32)) + (_symbolicProjectName != null ? _symbolicProjectName.hashCode() : 0));
		}

		@Override
		public boolean equals (final Object obj) {
			if (obj instanceof Reference) {
				final Reference other = (Reference) obj;
				return (_elementId == other._elementId) && NullSafe.equal(_symbolicProjectName, other._symbolicProjectName);
			} else {
				return false;
			}
		}

		/**
		 * Resolves a reference.
		 *
		 * @param broker the broker where to find the element
		 *
		 * @return element or null if the element doesn't exist or has been deleted.
		 */
		public IDProvider getElement(SpecialistsBroker broker) {

			// A project name switches resolution to that project's broker; a missing agent or
			// unknown project yields null instead of an error.
			if (_symbolicProjectName != null) {
				BrokerAgent brokerAgent = broker.requestSpecialist(BrokerAgent.TYPE);
				if (brokerAgent == null) {
					return null;
				}
				broker = brokerAgent.getBroker(_symbolicProjectName);
				if (broker == null) {
					return null;
				}
			}


			final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
			final Store store = storeAgent.getStore(_storeType, _release);
			IDProvider element = store.getStoreElement(_elementId);

			if (element == null || element.isDeleted()) {
				return null;
			}

			// A stored entity id redirects to the dataset for that entity, and an entity that no
			// longer exists resolves to null.
			if(_entityId > -1 && element instanceof Content2) {
				Content2 content2 = (Content2) element;
				Entity entity = content2.getEntity(_entityId);
				if (entity == null || entity.getState() == Entity.PersistentState.NOT_EXISTS) {
					return null;
				}
				element = content2.getDataset(entity);
			}

			return element;
		}

		@Override
		public String toString() {
			return serialize();
		}
	}
}
