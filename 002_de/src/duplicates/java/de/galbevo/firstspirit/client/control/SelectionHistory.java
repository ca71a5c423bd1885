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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper and constants for (Global)Selection Histories in various forms.
 */
public enum SelectionHistory {
	;

	static final String HISTORY_DELIMITER = ";";

	/**
	 * Splits a encoded selection history into its delimited elements
	 *
	 * @param history the encoded history
	 * @return an array of Serialized References
	 */
	public static String[] split(String history) {
		if (history != null) {
			// Java's split drops trailing empty strings, so "a;b;;" gives two elements, while ""
			// gives one empty element.
			return history.split(";");
		}
		return new String[0];
	}

	/**
	 * Joins the Serialized Reference strings to single encoded string.
	 *
	 * @param serializedReferences The references to encode
	 * @return Encoded String
	 */
	public static String join(LinkedList<String> serializedReferences) {
		StringBuilder builder = new StringBuilder();
		for (String serializedReference : serializedReferences) {
			// The delimiter is written only between elements, so an empty list gives "" and a list
			// with one element gives that element unchanged.
			if (builder.length() > 0) {
				builder.append(";");
			}
			builder.append(serializedReference);
		}
		return builder.toString();
	}

	/**
	 * Deserializes the given reference String.
	 *
	 * @param string the reference string to decode
	 * @return a Reference Instance or null if the reference cannot be decoded.
	 */
	public static Reference deserialize(String string) {
		try {
			// The fields are, in order: element id, store type char, release flag, optional
			// project name, optional entity id, e.g. "42,P,true,.,-1".
			final List<String> split = StringUtil.explode(string, ",");
			final long id = Long.parseLong(split.get(0));
			final Store.Type storeType = Store.Type.forTypeChar(split.get(1).charAt(0));
			final Boolean release = Boolean.valueOf(split.get(2));
			String symbolicProjectName = split.size() > 3 ? split.get(3) : null;
			// "." is what serialize writes for a missing project name; "-1" is also read as none.
			if (".".equals(symbolicProjectName) || "-1".equals(symbolicProjectName)) {
				symbolicProjectName = null;
			}
			final long entityId = split.size() > 4 ? Long.parseLong(split.get(4)) : -1L;
			return new Reference(id, entityId, storeType, release, symbolicProjectName);
		} catch (Throwable e) {
			Logging.logDebug("Failure deserializing IDProvider reference '" + string + '\'', e, Reference.class);
			return null;
		}
	}

	/**
	 * An internal immutable representation of a IDProvider.
	 */
	public static final class Reference {
		private static final String PROPERTY_DELIMITER = ",";
		private final long _elementId;
		private final long _entityId;
		private final Store.Type _storeType;
		private final boolean _release;
		private final String _symbolicProjectName;

		public Reference(IDProvider element, String symbolicProjectName) {
			this(element.getId(), getEntityId(element),
					element.getStore().getType(), element.getStore().isRelease(), symbolicProjectName);
		}

		private static long getEntityId(IDProvider element) {
			if (element instanceof Dataset) {
				final Entity entity = ((Dataset) element).getEntity();
				return ContentUtil.getTechnicalId(entity);
			} else {
				// -1 marks "no entity"; getElement only resolves datasets when the id is greater
				// than -1.
				return -1;
			}
		}

		private Reference(long elementId, long entityId, Store.Type storeType, boolean release, String symbolicProjectName) {
			_elementId = elementId;
			_entityId = entityId;
			_storeType = storeType;
			_release = release;
			_symbolicProjectName = symbolicProjectName;
		}

		/**
		 * @return the serialized String representation of this reference
		 */
		public String serialize() {
			final List<Object> values = new ArrayList<Object>();
			Collections.addAll(values, _elementId, _storeType.getTypeChar(), _release);
			if (_symbolicProjectName != null) {
				values.add(_symbolicProjectName);
			} else {
				values.add(".");
			}
			values.add(_entityId);
			return StringUtil.implode(values, PROPERTY_DELIMITER);
		}

		@Override
		public int hashCode() {
			// Only the element id and the project name are hashed, matching equals; the store
			// type, release flag and entity id are ignored.
			return (int) (_elementId ^ (_elementId >>> 32)) + (_symbolicProjectName != null ? _symbolicProjectName.hashCode() : 0);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Reference) {
				final Reference other = (Reference) obj;
				// Two references to different datasets of the same element, or to different
				// stores, compare equal.
				return this._elementId == other._elementId &&
						NullSafe.equal(this._symbolicProjectName, other._symbolicProjectName);
			} else {
				return false;
			}
		}

		/**
		 * Returns the Element referred to by this reference.
		 *
		 * @param broker the broker in which the project is located
		 * @return the element represented by this reference or <code>null</code> if the element cannot be found.
		 */
		public IDProvider getElement(SpecialistsBroker broker) {
			if (_symbolicProjectName != null) {
				final BrokerAgent brokerAgent = broker.requestSpecialist(BrokerAgent.TYPE);
				if (brokerAgent == null) {
					return null;
				}
				// A project name switches the lookup to that project's broker; if it cannot be
				// resolved, null is returned rather than falling back to the current project.
				broker = brokerAgent.getBroker(_symbolicProjectName);
				if (broker == null) {
					return null;
				}
			}
			// Unlike the agent lookup above, requireSpecialist is used here, so a missing
			// StoreAgent is not reported as null.
			final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
			final Store store = storeAgent.getStore(_storeType, _release);
			IDProvider element = store.getStoreElement(_elementId);
			if (element != null && !element.isDeleted()) {
				if (_entityId > -1 && element instanceof Content2) {
					final Content2 content2 = (Content2)element;
					final Entity entity = content2.getEntity(_entityId);
					// A dataset whose entity is gone yields null even though its Content2 still
					// exists.
					if (entity != null && entity.getState() != Entity.PersistentState.NOT_EXISTS) {
						element = content2.getDataset(entity);
					} else {
						return null;
					}
				}
				return element;
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return serialize();
		}
	}
}
