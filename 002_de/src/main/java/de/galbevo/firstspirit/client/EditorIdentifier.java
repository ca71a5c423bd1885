package de.galbevo.firstspirit.client;

import de.galbevo.common.StringUtil;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier;
import de.galbevo.firstspirit.common.crypto.FsHtmlIdentifier;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.generate.TransferTypeConstraint;
import de.galbevo.firstspirit.parser.impl.FailSafeComperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Identifier of an element and its editors; the accuracy is determined by the attachments set.
 * It must be possible to serialize values of all considered attachments to JSON.
 * Two instances are equal if they are the same object or if their string representations are equal.
 */
public final class EditorIdentifier implements Comparable<EditorIdentifier> {

	/**
	 * Attachment keys are plain strings shared by the builder, the parsed attachment map and the
	 * encoded JSON, so renaming a key breaks reading identifiers encoded with the old name.
	 */
	public static final String LANGUAGE_ABBREVIATION_KEY = "languageAbbreviation";
	public static final String TEMPLATE_ID_KEY = "templateId";
	public static class Attachments {
		public static final Attachment<Language> LANGUAGE = new Attachment<Language>("language") {
			@Override
			protected Language cast(final Object value) {
				return (Language) value;
			}

			@Override
			public Builder attach(final Builder builder, final Language value) {
				// The abbreviation is attached as well because only strings, numbers, booleans and
				// enums survive JSON encoding; the Language object itself is dropped there, so a
				// restored identifier keeps only the abbreviation.
				LANGUAGE_ABBREVIATION.attach(builder, value != null ? value.getAbbreviation() : null);
				return super.attach(builder, value);
			}
		};

		public static final Attachment<String> LANGUAGE_ABBREVIATION = new Attachment<String>(LANGUAGE_ABBREVIATION_KEY) {
			@Override
			protected String cast(final Object value) {
				return (String) value;
			}
		};

		public static final Attachment<Long> CHANNEL = new Attachment<Long>("channel") {
			@Override
			protected Long cast(final Object value) {
				// Parsed JSON may yield an Integer or another Number rather than a Long, so it is
				// widened here; a plain cast would throw ClassCastException.
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				return (Long) value;
			}
		};

		public static final Attachment<String> VIEW = new Attachment<String>("view") {
			@Override
			protected String cast(final Object value) {
				return (String) value;
			}
		};

		public static final Attachment<Boolean> RELEASE = new Attachment<Boolean>("release") {
			@Override
			protected Boolean cast(final Object value) {
				// Accepts the string "1" as true, as well as Boolean.TRUE; anything else,
				// including null, reads as false, never null.
				return Boolean.TRUE.equals(value) || "1".equals(value);
			}
		};

		/**
		 * target editor's name and key.
		 */
		public static final Attachment<GuiEditorIdentifier> GUI_EDITOR_IDENTIFIER = new Attachment<GuiEditorIdentifier>("guiEditorIdentifier") {
			@Override
			protected GuiEditorIdentifier cast(final Object value) {
				return (GuiEditorIdentifier) value;
			}
		};

		/**
		 * states if there is a context menu, menu bar or any other option to invoke an action
		 */
		public static final Attachment<Boolean> HAS_ACTIONS = new Attachment<Boolean>("hasActions") {
			@Override
			protected Boolean cast(final Object value) {
				return Boolean.TRUE.equals(value);
			}
		};

		/**
		 * Transfer constraint of the targeted reference, if any.
		 */
		public static final Attachment<TransferConstraint> TRANSFER_CONSTRAINT = new Attachment<TransferConstraint>("transferConstraint") {
			@Override
			protected TransferConstraint cast(final Object value) {
				return (TransferConstraint) value;
			}
		};

		/**
		 * Transfer types of the targeted reference, if any.
		 */
		public static final Attachment<TransferTypeConstraint> TRANSFER_TYPES = new Attachment<TransferTypeConstraint>("transferTypes") {
			@Override
			protected TransferTypeConstraint cast(final Object value) {
				return (TransferTypeConstraint) value;
			}
		};

		public static final Attachment<Boolean> INLINE_EDITABLE = new Attachment<Boolean>("inlineEditable") {
			@Override
			protected Boolean cast(final Object value) {
				return Boolean.TRUE.equals(value);
			}
		};

		public static final Attachment<Long> TEMPLATE = new Attachment<Long>(TEMPLATE_ID_KEY) {
			@Override
			protected Long cast(final Object value) {
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				return (Long) value;
			}
		};

		public static final Attachment<Boolean> META = new Attachment<Boolean>("meta") {
			@Override
			protected Boolean cast(final Object value) {
				return Boolean.TRUE.equals(value);
			}
		};

		/**
		 * The revision the element is displayed in.
		 */
		public static final Attachment<Long> REVISION = new Attachment<Long>("revision") {
			@Override
			protected Long cast(final Object value) {
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				return (Long) value;
			}
		};

		/** The current URL query string, null if the value is not a string. */
		public static final Attachment<String> URL_QUERY_STRING = new Attachment<String>("urlQueryString") {
			@Override
			protected String cast(final Object value) {
				// A value of any other type yields null instead of throwing ClassCastException.
				if (!(value instanceof String)) return null;
				return (String) value;
			}
		};

		/** If the content instance of the preview was taken from an external data source, here's its name. */
		public static final Attachment<String> EXTERNAL_SOURCE = new Attachment<String>("externalSource") {
			@Override
			protected String cast(final Object value) {
				return (String) value;
			}
		};

		/** If the content instance of the preview was taken from an external data source, here's the data's ID. */
		public static final Attachment<String> EXTERNAL_REFERENCE = new Attachment<String>("externalReference") {
			@Override
			protected String cast(final Object value) {
				return (String) value;
			}
		};
	}
	/**
	 * Typed view on one attachment key; cast converts whatever is stored under the key, raw
	 * objects or values parsed back from JSON.
	 */
	public static abstract class Attachment<T> {
		private final String _name;
		public Attachment(final String name) {_name = name;}
		public String getName() {return _name;}
		protected abstract T cast(final Object value);
		public T get(final EditorIdentifier focus) {return cast(focus.getAttachment(_name));}
		public T get(final EditorIdentifier focus, final T fallback) {
			final T fetched = get(focus);
			return fetched == null ? fallback : fetched;
		}
		/**
		 * Reads from a builder that has no attachments yet as if the value were null, so cast must
		 * accept null.
		 */
		public T get(final Builder builder) {return cast(builder.attachments == null ? null : builder.attachments.get(_name));}
		public Builder attach(final Builder builder, final T value) {return builder.attach(_name, value);}
	}

	private static final Class<EditorIdentifier> LOGGER = EditorIdentifier.class;
	// element identity
	private static final String ID = "id";
	private static final String STORE = "store";
	// fields to serialize nested datasets
	private static final String SCHEMA_UID = "schema";
	private static final String ENTITY_ID = "entityId";
	private static final String ENTITY_TYPE = "entityType";
	// editor related fields
	private static final String NAME = "name";			// fallback content for the editor name
	private static final String NODES = "nodes";		// list of editor names and item identifiers, one entry for each level

	// call stack from start to actual
	private final CallerStack _callerStack;

	private final Map<String, Object> _identity;
	private final String _id;

	// further attachments, optional
	private Map<String, Object> _attachments;
	/**
	 * Created lazily by getEditorNode when restored from an encoded id; set at build time
	 * otherwise.
	 */
	private AtomicReference<EditorNode> _editorNode;

	/**
	 * Restores an identifier from its encoded serialized JSON form.
	 *
	 * @param id the encoded editor id to use
	 * @param fsAttributes the encoded attachments to set to the resulting object
	 */
	public EditorIdentifier(final String id, final String fsAttributes) {
		// A restored identifier starts a fresh caller stack; only the builder path carries over an
		// existing one.
		_callerStack = new CallerStack();

		assert id != null : "Id must be given!";

		_id = id;

		// Parse errors are only logged, so a malformed id still yields an instance whose getters
		// report -1 or null, while getId still returns the given string.
		final String decodedId = FsHtmlIdentifier.decode(id);
		_identity = createIdentityMap();
		try {
			parseJsonFromCode(decodedId, _identity);
		} catch (JsonException e) {
			Logging.logDebug("Failed parsing preview ID: " + e.getMessage(), e, LOGGER);
		}

		// Attachments stay null when none are given, which getAttachmentsAsEncodedJson reports as
		// null rather than an empty object.
		if (!StringUtil.isEmpty(fsAttributes)) {
			assert fsAttributes != null;
			_attachments = new HashMap<>();
			try {
				parseJsonFromCode(FsHtmlIdentifier.decode(fsAttributes), this._attachments);
			} catch (JsonException e) {
				Logging.logDebug("Failed parsing attachments.", e, LOGGER);
			}
		}
	}

	private EditorIdentifier(final Builder builder) {
		_callerStack = new CallerStack(builder.callerStack);

		// The sorted identity map gives a stable key order, so equal identities encode to the same
		// id string, which equals, hashCode and compareTo depend on.
		_identity = createIdentityMap();
		_identity.put(ID, builder.elementId);
		if(builder.storeType != null) {
			_identity.put(STORE, builder.storeType);
		}

		if(builder.schemaUid != null) {
			_identity.put(SCHEMA_UID, builder.schemaUid);
		}
		// -1 marks "no entity" and is left out of the id; getEntityId maps a missing key back to
		// -1.
		if (builder.entityId != -1) {
			_identity.put(ENTITY_ID, builder.entityId);
		}
		if (builder.entityType != null) {
			_identity.put(ENTITY_TYPE, builder.entityType);
		}
		if (builder.editorNode != null) {
			_editorNode = new AtomicReference<>(builder.editorNode);
			_identity.put(NODES, EditorNodeImpl.toList(_editorNode.get()));
		}

		try {
			final Object tmp = JsonObjects.toJson(_identity);
			_id = FsHtmlIdentifier.encode(tmp.toString());
		} catch (JsonException jsone) {
			throw new UncheckedException("Could not create preview ID!", jsone);
		}

		if (builder.attachments != null) {
			// Copied so later attach calls on the builder do not change this identifier.
			this._attachments = new HashMap<>(builder.attachments);
		}
	}

	public CallerStack getCallerStack() {
		return _callerStack;
	}

	/**
	 * Only a top-level JSON object is read; any other JSON value leaves the map unchanged. Keys
	 * already in the map are overwritten.
	 */
	public static void parseJsonFromCode(final String decodedId, final Map<String, Object> identity) throws JsonException {
		final JsonTokener jsonTokener;
		jsonTokener = new JsonTokener(decodedId);
		final Object object = jsonTokener.nextValue();
		if (object instanceof JsonObject) {
			final JsonObject jsonObject = (JsonObject) object;
			final Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				final String next = keys.next();
				final Object value = jsonObject.get(next);
				identity.put(next, JsonObjects.fromJson(value));
			}
		}
	}

	/**
	 * @return a new map that is able to host the given identity fields.
	 */
	private TreeMap<String, Object> createIdentityMap() {
		return new TreeMap<>(FailSafeComperator.instance);
	}

	private String getString(final Object tmp) {
		try {
			return (String) tmp;
		} catch (ClassCastException e) {
			Logging.logDebug(e.getMessage(), LOGGER);
			return null;
		}
	}

	/**
	 * Returns -1 both for a missing value and for a non-numeric one, so -1 cannot be told apart
	 * from an explicit -1.
	 */
	private Long getLong(final Object tmp) {
		if (tmp != null) {
			try {
				return ((Number) tmp).longValue();
			} catch (ClassCastException e) {
				Logging.logDebug(e.getMessage(), LOGGER);
			}
		}
		return -1L;
	}

	/**
	 * Narrows attachments in place; attachments do not take part in the id, so equality is
	 * unaffected.
	 */
	public void retainAttachments(final Set<String> keys) {
		if (_attachments != null) {
			_attachments.keySet().retainAll(keys);
		}
	}

	public String getAttachmentsAsEncodedJson() {
		return getAttachmentsAsEncodedJson(false);
	}

	/**
	 * Sorting gives a deterministic string for equal attachment sets; the default order follows
	 * the HashMap.
	 */
	public String getAttachmentsAsEncodedJson(final boolean sorted) {
		try {
			if (_attachments == null) {
				return null;
			}
			final Map<String, Object> jsonable = sorted ? new TreeMap<String, Object>() : new HashMap<String, Object>();
			for (Map.Entry<String, Object> writable: _attachments.entrySet()) {
				// Values that are not JSON-friendly are silently dropped, not reported.
				final Object serializable = determineJsonable(writable.getValue());
				if (serializable != null) {
					jsonable.put(writable.getKey(), serializable);
				}
			}
			final Object tmp = JsonObjects.toJson(jsonable);
			return FsHtmlIdentifier.encode(tmp.toString());
		} catch (JsonException jsone) {
			// Encoding failure is reported as null, the same result as having no attachments.
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Object determineJsonable(final Object value) {
		if (value instanceof Collection) {
			final Collection<Object> collection = (Collection<Object>) value;
			final ArrayList<Object> jsonable = new ArrayList<>();
			for (Object subValue: collection) {
				final Object subValueJsonable = determineJsonable(subValue);
				if (subValueJsonable != null) {
					jsonable.add(subValueJsonable);
				}
			}
			// An empty collection, or one whose elements were all dropped, is omitted entirely,
			// e.g. a list of two Language objects becomes null.
			return !jsonable.isEmpty() ? jsonable : null;
		}
		return value instanceof Number || value instanceof String || value instanceof Boolean || value instanceof Enum ? value : null;
	}

	/**
	 * @return the id of the element for that the contained editor is defined, -1 if none.
	 */
	public Long getElementId() {
		return getLong(_identity.get(ID));
	}

	/**
	 * @return the name of the contained editor (if any), null otherwise.
	 */
	public String getEditorName() {
		final EditorNode editorNode = getEditorNode();
		return editorNode == null ? null : editorNode.getLast().getName();
	}

	/**
	 * @return the editor structure, that is the editor name of the element and all descendants.
	 */
	public EditorNode getEditorNode() {
		if (_editorNode == null) {
			// fall back to the name field if no nodes are given
			List<Serializable> nodes = (List<Serializable>) _identity.get(NODES);
			if (nodes == null) {
				_editorNode = new AtomicReference<EditorNode>(EditorNodeImpl.on(getString(_identity.get(NAME))));
			} else {
				_editorNode = new AtomicReference<EditorNode>(EditorNodeImpl.from(nodes));
			}
		}
		return _editorNode.get();
	}

	/**
	 * @return the store type that can be bound to the related element id, null if not available
	 */
	public Store.Type getStoreType() {
		final Object tmp = _identity.get(STORE);
		if (tmp instanceof Store.Type) {
			return (Store.Type) tmp;
		} else if (tmp instanceof String) {
			try {
				return Store.Type.valueOf((String) tmp);
			} catch (IllegalArgumentException e) {
				Logging.logDebug(e.getMessage(), LOGGER);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * @return the UID of the schema that is related to the contained editor, null if none.
	 */
	public String getSchemaUid() {
		return getString(_identity.get(SCHEMA_UID));
	}

	/**
	 * @return the ID of the entity that is related to the contained editor, -1 if none.
	 */
	public Long getEntityId() {
		return getLong(_identity.get(ENTITY_ID));
	}

	/**
	 * @return the entity type of the entity that is related to the contained editor, null if none.
	 */
	public String getEntityType() {
		return getString(_identity.get(ENTITY_TYPE));
	}

	/**
	 * @return the serialized data
	 */
	public String getId() {
		return _id;
	}

	@Override
	public String toString() {
		return _id;
	}

	public String toDebugString() {
		final StringBuilder builder = new StringBuilder("EId{");
		builder.append("element=").append(getElementId());
		builder.append(", store=").append(getStoreType());
		if (getSchemaUid() != null) {
			builder.append(", schema=").append(getSchemaUid());
		}
		if (getEntityId() != -1) {
			builder.append(", entity=").append(getEntityId()).append('@').append(getEntityType());
		}
		if (getEditorName() != null) {
			builder.append(", editor=").append(getEditorName());
		}
		if (_attachments != null && !_attachments.isEmpty()) {
			boolean first = true;
			for (Map.Entry<String, Object> entry : _attachments.entrySet()) {
				if (first) {
					first = false;
					builder.append(" | ");
				} else {
					builder.append(", ");
				}
				builder.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		builder.append('}');
		return builder.toString();
	}

	/**
	 * Equality uses only the encoded id, so attachments and caller stack are ignored.
	 */
	@Override
	public boolean equals(final Object other) {
		if (this != other)
			if (other instanceof EditorIdentifier) {
				final EditorIdentifier requestId = (EditorIdentifier) other;
				return this.getId().equals(requestId.getId());
			} else {
				return false;
			}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// Consistent with equals because it depends only on the id.
		hash = hash + (59 * this.getId().hashCode());
		return hash;
	}

	@Override
	public int compareTo(final EditorIdentifier other) {
		// Equal ids return 0 first, so the field comparisons below only order distinct ids;
		// distinct ids can still compare 0 if all compared fields match.
		if (this == other || getId().equals(other.getId())) {
			// no need to compare any part
			return 0;
		}

		Long entityId = getEntityId();
		// Element id and store are compared only when neither side has an entity; for datasets the
		// element id is the content id, which alone is not distinguishing. An identifier without
		// entity sorts before one with an entity, so the order stays transitive.
		if (entityId == -1 && other.getEntityId() == -1) {
			// if no entity is involved, check the element and store information
			int ret = getElementId().compareTo(other.getElementId());
			if (ret != 0) { return ret; }
			ret = compareToEachOther(getStoreType(), other.getStoreType());
			if (ret != 0) return ret;
		} else if (entityId == -1 || other.getEntityId() == -1) {
			return entityId.compareTo(other.getEntityId());
		}

		// editor names
		int ret = compareToEachOther(getEditorName(), other.getEditorName());
		if (ret != 0) { return ret; }

		// entity ids
		ret = getEntityId().compareTo(other.getEntityId());
		if (ret != 0) { return ret; }

		// entity types
		ret = compareToEachOther(getEntityType(), other.getEntityType());
		if (ret != 0) { return ret; }

		// schemas
		ret = compareToEachOther(getSchemaUid(), other.getSchemaUid());
		if (ret != 0) { return ret; }

		return 0;
	}

	/**
	 * Compare this type to a type, that can be null.
	 * @param local current object type
	 * @param other compare object
	 * @return a negative, zero or positive value depending on the operand's values
	 */
	private <T extends Comparable<T>> int compareToEachOther(final T local, final T other) {
		// Null sorts before any non-null value.
		if (local == null) {
			return other == null ? 0 : -1;
		} else if (other == null) {
			return 1;
		}

		return local.compareTo(other); // call real comparison
	}

	public Object getAttachment(final String key) {
		return _attachments == null ? null : _attachments.get(key);
	}

	public static Builder on(final long elementId, final Store.Type storeType) {
		return new Builder(elementId, storeType);
	}

	/**
	 * Element id -1 and no store, matching the -1 that getElementId reports for none.
	 */
	public static Builder onNothing() {
		return new Builder(-1, null);
	}

	public static Builder basedUpon(final EditorIdentifier editorId) {
		return new Builder(editorId);
	}

	public static class Builder {
		private final long elementId;
		private final Store.Type storeType;
		private String schemaUid;
		private long entityId;
		private String entityType;
		private Map<String, Object> attachments;

		// call stack taken over when a builder is based upon an existing identifier
		private CallerStack callerStack;
		private EditorNode editorNode;

		private Builder(final long elementId, final Store.Type storeType) {
			this.elementId = elementId;
			this.storeType = storeType;
			entityId = -1;
		}

		private Builder(final EditorIdentifier editorId) {
			this(editorId.getElementId(), editorId.getStoreType());
			callerStack = editorId.getCallerStack();
			// Shares the editor node object with the source, so changes to that tree show in both.
			editorNode(editorId.getEditorNode());
			schema(editorId.getSchemaUid());
			entity(editorId.getEntityId());
			entityType(editorId.getEntityType());
			if (editorId._attachments != null) {
				for (Map.Entry<String, Object> entry : editorId._attachments.entrySet()) {
					attach(entry.getKey(), entry.getValue());
				}
			}
		}

		public long getElementId() {
			return elementId;
		}

		public Store.Type getStoreType() {
			return storeType;
		}

		public Builder editor(final String name) {
			editorNode = EditorNodeImpl.on(name);
			return this;
		}

		public Builder editorNode(final EditorNode node) {
			editorNode = node;
			return this;
		}

		public Builder schema(final String uid) {
			schemaUid = uid;
			return this;
		}

		public boolean hasSchema() {
			return schemaUid != null;
		}

		public Builder entity(final long id) {
			entityId = id;
			return this;
		}

		public boolean hasEntity() {
			// Negative ids, including the -1 default, count as no entity.
			return entityId >= 0;
		}

		public Builder entityType(final String name) {
			entityType = name;
			return this;
		}

		public boolean hasEntityType() {
			return entityType != null;
		}

		public void descendants(final List<Serializable> descendants) {
		}

		/**
		 * A later value for the same key replaces the earlier one.
		 */
		public Builder attach(final String key, final Object object) {
			if (attachments == null) {
				attachments = new HashMap<>();
			}
			attachments.put(key, object);
			return this;
		}

		public EditorIdentifier build() {
			return new EditorIdentifier(this);
		}
	}
}
