package de.galbevo.firstspirit.access.feature;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.xml.XmlParserCallback;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Describes the contents of a feature and serializes them to and from XML.
 */
public class FeatureParameters implements Serializable
{
	private static final long serialVersionUID = 5L;

	public static final String ZIP_EXPORT_ENTRY_NAME = "feature.xml";
	public static final String ENCODING = "UTF-8";

	public static final String DEFAULT_FEATURE_NAME = "NEW_FEATURE";

	public static final int NAME_MAX_LENGTH = 1024;

	static final String GLOBALEXPORTS_TAG = "globalexports";
	static final String GLOBALEXPORTENTRY_TAG = "globalexportentry";
	static final String ENTITY_SOURCE_TAG = "entitysource";

	private UUID _gid;
	private long _projectId;
	private long _revisionId;
	private boolean _release;
	private String _featureName;
	private long _creationTime;
	private transient int _hash;
	private final List<ElementIdentifier> _elementIdentifiers;
	private final Map<ElementIdentifier, Collection<EntityIdentifier>> _entityIdentifiers;
	private final List<ElementIdentifier> _entitySourceIdentifiers;
	private EnumSet<ExportUtil.GlobalExport> _globalExports;
	private String _lastEditor;
	private long _lastChangeTime;
	private Revision _revision;

	@SuppressWarnings("deprecation")
	private FeatureParameters()
	{
		_projectId = -1;
		_revisionId = -1;
		_release = false;
		_featureName = null;
		_elementIdentifiers = new ArrayList<ElementIdentifier>();
		_entityIdentifiers = new HashMap<ElementIdentifier, Collection<EntityIdentifier>>();
		_entitySourceIdentifiers = new ArrayList<ElementIdentifier>();
		_creationTime = -1;
		_globalExports = EnumSet.noneOf(ExportUtil.GlobalExport.class);
	}

	/**
	 * @param featureName
	 *            the name of the new feature
	 */
	public FeatureParameters(final String featureName)
	{
		this();
		_featureName = featureName;
	}

	/**
	 * @param projectId
	 *            The project from which this feature was created.
	 * @param revisionId
	 *            The revision from which this feature was created.
	 * @param release
	 *            Whether this feature represents a release feature or a
	 *            development feature.
	 * @param featureName
	 *            the name of the new feature
	 * 
	 */
	public FeatureParameters(final long projectId, final long revisionId, final boolean release,
			final String featureName) {
		this(projectId, revisionId, release, featureName, new ArrayList<ElementIdentifier>(),
				new HashMap<ElementIdentifier, Collection<EntityIdentifier>>());
	}

	/**
	 * @param projectId
	 *            The project from which this feature was created.
	 * @param revisionId
	 *            The revision from which this feature was created.
	 * @param release
	 *            Whether this feature represents a release feature or a
	 *            development feature.
	 * @param elementIdentifiers
	 *            The elements to export.
	 * @param entityIdentifiers
	 *            The entities to export.
	 * @param featureName
	 *            the name of the new feature
	 * 
	 */
	public FeatureParameters(final long projectId, final long revisionId, final boolean release,
			final String featureName,
			final List<ElementIdentifier> elementIdentifiers,
			final Map<ElementIdentifier, Collection<EntityIdentifier>> entityIdentifiers) {
		this(UUID.randomUUID(), projectId, revisionId, release, featureName, elementIdentifiers, entityIdentifiers);
	}

    /**
     * @param gid
     *            The global id of this feature.
     * @param projectId
     *            The project from which this feature was created.
     * @param revisionId
     *            The revision from which this feature was created.
     * @param release
     *            Whether this feature represents a release feature or a
     *            development feature.
     * @param elementIdentifiers
     *            The elements to export.
     * @param entityIdentifiers
     *            The entities to export.
     * @param featureName
     *            the name of the new feature
     *
     */
    public FeatureParameters(final UUID gid, final long projectId, final long revisionId, final boolean release,
                             final String featureName, final List<ElementIdentifier> elementIdentifiers,
                             final Map<ElementIdentifier, Collection<EntityIdentifier>> entityIdentifiers) {
        this();
        _gid = gid;
        _projectId = projectId;
        _revisionId = revisionId;
        _release = release;
        _featureName = featureName;
        // Each constructor starts by calling the private one, which fills the collections and sets
        // -1 as the default for ids and times.
        _creationTime = -1;
        // The given list and map are copied into fresh collections, but their element and
        // collection values are shared with the caller.
        _elementIdentifiers.addAll(elementIdentifiers);
        _entityIdentifiers.putAll(entityIdentifiers);
    }


	/**
	 * Deserializes the data from a byte-array. The data first needs to be
	 * {@link #toByteArray() serialized}.
	 * 
	 * @param data
	 *            the serialized data
	 */
	public FeatureParameters(final byte[] data) {
		this();
		try {
			// The whole byte array is decoded as UTF-8 before parsing, matching what toByteArray
			// writes.
			XmlUtilities.parse(new String(data, ENCODING), new FeatureXmlHandler(this));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deserializes the data from an input-stream. The data first needs to be
	 * {@link #toByteArray() serialized}.
	 * 
	 * @param inputStream
	 *            The data to deserialize.
	 */
	public FeatureParameters(final InputStream inputStream) {
		this();
		Reader reader = null;
		try {
			reader = new InputStreamReader(inputStream, ENCODING);
			XmlUtilities.parse(reader, new FeatureXmlHandler(this));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Closing the reader also closes the given stream.
			IoUtil.safeClose(reader);
		}
	}

    public void setGid(final UUID gid) {
        this._gid = gid;
    }

    /**
     * @return the gid; if it was not available yet, a random one is generated.
     */
    public UUID getGid() {
        // Lazily creates and keeps a random gid, so hasGid() turns true after the first call and
        // the cached hash may no longer match.
        if (this._gid == null) {
            this._gid = UUID.randomUUID();
        }
        return _gid;
    }

    public boolean hasGid() {
        return _gid != null;
    }

	/**
	 * @return The project from which this feature was created.
	 */
	public long getProjectId()
	{
		return _projectId;
	}

	/**
	 * @return The revision from which this feature was created.
	 */
	public long getRevisionId()
	{
		return _revisionId;
	}

	/**
	 * Only sets the revision id but does not copy the revision.
	 * 
	 * @param revisionId
	 *            The revision from which this feature was created.
	 */
	public void setRevisionId(final long revisionId)
	{
		_revisionId = revisionId;
	}

	/**
	 * @return Whether this feature represents a release feature or a
	 *         development feature.
	 */
	public boolean isRelease()
	{
		return _release;
	}

	/**
	 * @param release
	 *            true for a release feature, false for a development feature
	 */
	public void setRelease(final boolean release)
	{
		_release = release;
	}

	/**
	 * @return The feature name
	 */
	public String getFeatureName()
	{
		return _featureName;
	}

	/**
	 * @param featureName
	 *            The feature name
	 */
	public void setFeatureName(final String featureName)
	{
		// An empty or null name is replaced by DEFAULT_FEATURE_NAME here, but the constructors and
		// the XML reader store the name unchanged.
		_featureName = StringUtil.isEmpty(featureName) ? DEFAULT_FEATURE_NAME : featureName;
	}

	/**
	 * @return The elements to export.
	 */
	public List<ElementIdentifier> getElementIdentifiers()
	{
		// Returns the live list; changes go straight into this object and into later
		// serialization.
		return _elementIdentifiers;
	}

	/**
	 * @return The entities to export.
	 */
	public Map<ElementIdentifier, Collection<EntityIdentifier>> getEntityIdentifiers()
	{
		return _entityIdentifiers;
	}

	/**
	 * @return The TemplateStore-elements that are the source of an exported
	 *         Entity.
	 */
	public List<ElementIdentifier> getEntitySourceIdentifiers()
	{
		return _entitySourceIdentifiers;
	}

	/**
	 * Internal method - do not use.
	 * 
	 * @param identifiers The TemplateStore-elements that are the source of an exported Entity.
	 */
	public void addEntitySourceIdentifiers(final List<ElementIdentifier> identifiers)
	{
		_entitySourceIdentifiers.addAll(identifiers);
	}

	/**
	 * @return The time at which this feature was created.
	 */
	public long getCreationTime()
	{
		return _creationTime;
	}

	/**
	 * @param creationTime The time at which this feature was created.
	 */
	public void setCreationTime(final long creationTime)
	{
		_creationTime = creationTime;
	}

	/**
	 * @param exportGlobalFiles The export global files setting.
	 * @deprecated Use {@link #setGlobalExports(EnumSet)}
	 */
	@Deprecated
	public void setExportGlobalFiles(final boolean exportGlobalFiles)
	{
		// true selects every GlobalExport value, false none.
		_globalExports = exportGlobalFiles ? EnumSet.allOf(ExportUtil.GlobalExport.class) : EnumSet
				.noneOf(ExportUtil.GlobalExport.class);
	}

	@Override
	public int hashCode()
	{
		// 0 marks "not yet computed", both after construction and, as the field is transient,
		// after Java deserialization. The hash is cached once and is not reset by any setter or by
		// changes to the returned lists and map, so mutating after the first hashCode() call leaves
		// a stale value.
		if (_hash == 0)
		{
			final HashCodeBuilder builder = new HashCodeBuilder();

			// Holds the same fields as equals(); global exports, last editor, last change time and
			// revision are left out of both.
			builder.append(_elementIdentifiers);
			builder.append(_entityIdentifiers);
			builder.append(_entitySourceIdentifiers);
			builder.append(_projectId);
			builder.append(_revisionId);
			builder.append(_release);
			builder.append(_featureName);
			builder.append(_creationTime);
            builder.append(_gid);

			_hash = builder.toHashCode();
		}
		return _hash;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof FeatureParameters)
		{
			final FeatureParameters fp = (FeatureParameters) obj;

			return _elementIdentifiers.equals(fp._elementIdentifiers) &&
					_entityIdentifiers.equals(fp._entityIdentifiers) &&
					_entitySourceIdentifiers.equals(fp._entitySourceIdentifiers) &&
					_projectId == fp._projectId &&
					_revisionId == fp._revisionId &&
					_release == fp._release &&
					NullSafe.equal(_featureName, fp._featureName) &&
					_creationTime == fp._creationTime &&
                    NullSafe.equal(_gid, fp._gid);
		}
		return false;
	}

	/**
	 * Serializes this object to a ByteArray, which can be used by defining it as the
	 * feature parameter of an {@link FeatureIdentifier}.<br>
	 * <b>Important</b> notice: {@link ElementIdentifier} won't be serialized
	 * completely. The elements itself won't be transfered, only the id- and
	 * type-values of this object are serialized.
	 * 
	 * @return the serialized data.
	 */
	public byte[] toByteArray()
	{
		try
		{
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final Writer w = new OutputStreamWriter(bout, ENCODING);
			w.write(XmlUtilities.getProlog(ENCODING));
			w.write("<feature "
                    + (_gid != null ? "gid=\"" + XmlUtilities.normalizeAttribute(_gid.toString()) + "\" " : "")
					+ "project=\""
					+ _projectId
					+ "\" "
					+ "revision=\""
					+ _revisionId
					+ "\" "
					+ "release=\""
					+ (_release ? "1" : "0")
					+ "\" "
					+ "name=\""
					+ (_featureName != null ? XmlUtilities.normalizeAttribute(_featureName) : "")
					+ "\" "
					+ "time=\"" + _creationTime + "\">\n");
			for (final ElementIdentifier element : _elementIdentifiers)
			{
				w.write("\t<element "
						+ "id=\"" + element.getId() + "\" "
						+ "revision=\"" + element.getRevisionId() + "\" "
						+ "store=\"" + XmlUtilities.normalizeAttribute(element.getStoreType().name()) + '"');
				if (element.getUidType() != null)
				{
					w.write(" uidType=\"" + XmlUtilities.normalizeAttribute(element.getUidType().name()) + '"');
				}
				if (element.getUid() != null)
				{
					w.write(" uid=\"" + XmlUtilities.normalizeAttribute(element.getUid()) + '"');
				}
				// The class attribute is written only when an element class is set and holds that
				// element class name.
				if (element.getElementClass() != null)
				{
					w.write(" class=\"" + XmlUtilities.normalizeAttribute(element.getElementClass().getName()) + '"');
				}
				w.write("/>\n");
			}
			for (final Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> entry : _entityIdentifiers.entrySet())
			{
				final ElementIdentifier schema = entry.getKey();
				// Only id, uid and revision are written for a schema; the reader supplies store,
				// uidType and class itself.
				w.write("\t<schema id=\"" + schema.getId() + '"');
				if (schema.getUid() != null)
				{
					w.write(" uid=\"" + XmlUtilities.normalizeAttribute(schema.getUid()) + '"');
				}
				w.write(" revision=\"" + schema.getRevisionId() + "\">\n");
				for (final EntityIdentifier entity : entry.getValue())
				{
					// The entity uuid is written unescaped; the reader parses it with
					// UUID.fromString, which throws on a null or malformed value.
					w.write("\t\t<entity type=\""
							+ XmlUtilities.normalizeAttribute(entity.getEntityType())
							+ "\" uuid=\"" + entity.getGid() + "\"/>\n");
				}
				w.write("\t</schema>\n");
			}
			// The globalexports block is always written, even when empty, so reading back replaces
			// the set with exactly what was stored.
			w.write("\t<" + GLOBALEXPORTS_TAG + ">\n");
			for (final ExportUtil.GlobalExport globalExport : _globalExports) {
				w.write("\t\t<" + GLOBALEXPORTENTRY_TAG + " type=\"" + globalExport.name() + "\"/>\n");
			}
			w.write("\t</" + GLOBALEXPORTS_TAG + ">\n");
			for (final ElementIdentifier element : _entitySourceIdentifiers)
			{
				w.write("\t<" + ENTITY_SOURCE_TAG + " "
						+ "id=\"" + element.getId() + "\" "
						+ "revision=\"" + element.getRevisionId() + "\" "
						+ "store=\"" + XmlUtilities.normalizeAttribute(element.getStoreType().name()) + '"');
				if (element.getUidType() != null)
				{
					w.write(" uidType=\"" + XmlUtilities.normalizeAttribute(element.getUidType().name()) + '"');
				}
				if (element.getUid() != null)
				{
					w.write(" uid=\"" + XmlUtilities.normalizeAttribute(element.getUid()) + '"');
				}
				if (element.getElementClass() != null)
				{
					w.write(" class=\"" + XmlUtilities.normalizeAttribute(element.getElementClass().getName()) + '"');
				}
				w.write("/>\n");
			}
			w.write("</feature>");
			// Closing the writer flushes the buffered characters into bout; reading bout before
			// this would lose the tail.
			w.close();
			return bout.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return "FeatureParameters[" + _featureName + ", p=" + _projectId + ", rev=" + _revisionId + ", rel=" +
				_release + ']';
	}

	public void setGlobalExports(final EnumSet<ExportUtil.GlobalExport> globalExports)
	{
		// Stores the given set itself, not a copy; passing null makes toByteArray fail when it
		// iterates the set.
		_globalExports = globalExports;
	}

	public EnumSet<ExportUtil.GlobalExport> getGlobalExports()
	{
		return _globalExports;
	}

	/**
	 * Sets the username of the last editor.
	 *
	 * @param editor the username of the last editor
	 */
	public void setLastEditor(final String editor) {
		_lastEditor = editor;
	}

	public String getLastEditor() {
		return _lastEditor;
	}

	/**
	 * @param revisionTime The revision time at which this feature was created.
	 */
	public void setLastChangeTime(final long revisionTime) {
		_lastChangeTime = revisionTime;
	}

	public long getLastChangeTime() {
		return _lastChangeTime;
	}

	public void initRevision(Revision revision) {
		_revision = revision;
	}

	public Revision getRevision() {
		return _revision;
	}

	/**
	 * XmlParserCallback implementation that fills a {@link FeatureParameters}.
	 */
	private static class FeatureXmlHandler implements XmlParserCallback
	{
		private final FeatureParameters _parameters;
		private ElementIdentifier _schema;
		private List<EntityIdentifier> _entities;
		private String _entityType;
		private UUID _entityUuuid;
		private final EnumSet<ExportUtil.GlobalExport> _globalExports;

		FeatureXmlHandler(final FeatureParameters parameters)
		{
			_parameters = parameters;
			_schema = null;
			_entities = null;
			_entityType = null;
			_entityUuuid = null;
			_globalExports = EnumSet.noneOf(ExportUtil.GlobalExport.class);
		}

		@Override
		public void startDocument()
		{
		}

		@Override
		public void endDocument()
		{
		}

		@Override
		public void startElement(final String tagName, final Map<String, String> attributes)
		{
			if ("feature".equals(tagName))
			{
                // A missing gid attribute leaves the gid null, so hasGid() stays false after
                // deserializing data written without one.
                _parameters._gid = attributes.get("gid") == null ? null : UUID.fromString(attributes.get("gid"));
				_parameters._projectId = Long.parseLong(attributes.get("project"));
				_parameters._revisionId = Long.parseLong(attributes.get("revision"));
				_parameters._release = "1".equals(attributes.get("release"));
				_parameters._featureName = attributes.get("name");
				_parameters._creationTime = Long.parseLong(attributes.get("time"));
			}
			else if ("element".equals(tagName))
			{
				_parameters._elementIdentifiers.add(getElementIdentifier(attributes));
			}
			else if (ENTITY_SOURCE_TAG.equals(tagName))
			{
				_parameters._entitySourceIdentifiers.add(getElementIdentifier(attributes));
			}
			else if ("schema".equals(tagName))
			{
				final long id = Long.parseLong(attributes.get("id"));
				// Schemas are always restored as TemplateStore elements with SchemaImpl as class,
				// since toByteArray writes neither store, uidType nor class for them.
				final IDProvider.UidType uidType = IDProvider.UidType.TEMPLATESTORE;
				final long revisionId = Long.parseLong(attributes.get("revision"));
				_schema = new ElementIdentifier(uidType.getStoreType(), id, revisionId);
				_schema.setUidType(uidType);
				// toByteArray writes the schema uid as "uid"; "name" is still accepted
				final String schemaUid = attributes.get("uid");
				_schema.setUid(schemaUid != null ? schemaUid : attributes.get("name"));
				_schema.setElementClass(SchemaImpl.class);
				_entities = new ArrayList<EntityIdentifier>();
			}
			else if ("entity".equals(tagName))
			{
				_entityType = attributes.get("type");
				_entityUuuid = UUID.fromString(attributes.get("uuid"));
			}
			else if (GLOBALEXPORTENTRY_TAG.equals(tagName)) {
				final String type = attributes.get("type");
				final ExportUtil.GlobalExport globalExport = ExportUtil.GlobalExport.valueOf(type);
				_globalExports.add(globalExport);
			}
		}

		@Override
		public void text(final String text)
		{
		}

		@Override
		public void endElement(final String tagName)
		{
			if ("schema".equals(tagName))
			{
				// The schema is put only on its closing tag, so a schema with the same id, uid and
				// revision as an earlier one replaces its entity list.
				_parameters._entityIdentifiers.put(_schema, _entities);
				_schema = null;
				_entities = null;
			}
			else if ("entity".equals(tagName))
			{
				// Assumes an enclosing schema tag has created _entities; an entity outside a
				// schema fails here with a NullPointerException.
				_entities.add(new EntityIdentifier(_entityType, _entityUuuid));
				_entityType = null;
				_entityUuuid = null;
			}
			else if (GLOBALEXPORTS_TAG.equals(tagName))
			{
				// Global exports reach the parameters only when the closing globalexports tag is
				// seen; data without that tag keeps the empty set from the constructor.
				_parameters._globalExports = _globalExports;
			}
		}

		private static ElementIdentifier getElementIdentifier(final Map<String, String> attributes)
		{
			final long id = Long.parseLong(attributes.get("id"));
			final long revisionId = Long.parseLong(attributes.get("revision"));
			// Store.Type.valueOf and UidType.valueOf throw IllegalArgumentException on an unknown
			// name, and parseLong throws NumberFormatException on a missing or malformed id or
			// revision.
			final Store.Type storeType = Store.Type.valueOf(attributes.get("store"));
			final ElementIdentifier identifier = new ElementIdentifier(storeType, id, revisionId);
			final String uidType = attributes.get("uidType");
			if (uidType != null)
			{
				identifier.setUidType(IDProvider.UidType.valueOf(uidType));
			}
			final String uid = attributes.get("uid");
			if (uid != null)
			{
				identifier.setUid(uid);
			}
			final String className = attributes.get("class");
			if (className != null)
			{
				try
				{
					// An unknown class name aborts the whole parse with an IllegalStateException
					// rather than skipping the element.
					identifier.setElementClass((Class) Class.forName(className));
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			return identifier;
		}
	}
}
