/*
 * Gives typed access to a map of string properties. Each Key constant pairs a property name with
 * the Java type its text is converted to. An instance wraps the raw map together with an
 * ExportEntryHost. getValue reads either the plain key or the key with an entry id appended, then
 * hands the text to parseValue, which converts it according to the key's type. parseValue uses the
 * host only to map stored class names to classes. ALL_KEYS is built reflectively when the class
 * loads and indexes every public static Key constant by its property name.
 */
package de.galbevo.firstspirit.store.access.feature;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class InfoProperties
{
	public static final Key<Integer> FEATURE_VERSION = new Key<>("FeatureVersion", Integer.class);
	public static final Key<String> SERVER_VERSION = new Key<>("ServerVersion", String.class);
	public static final Key<String> SERVER_NAME = new Key<>("Server", String.class);
	public static final Key<String> UPDATE_NAME = new Key<>("UpdateName", String.class);
	public static final Key<Date> EXPORT_TIME = new Key<>("ExportTime", Date.class);
	public static final Key<Long> EXPORT_REVISION_ID = new Key<>("ExportRevisionId", Long.class);
	public static final Key<Date> EXPORT_REVISION_TIME = new Key<>("ExportRevisionTime", Date.class);
	public static final Key<Boolean> EXPORT_RELEASE = new Key<>("ExportRelease", Boolean.class);
	public static final Key<String> PROJECT_NAME = new Key<>("ProjectName", String.class);
	public static final Key<Long> PROJECT_ID = new Key<>("ProjectID", Long.class);
	/**
	 * Array-typed keys need a one-character delimiter. For example, "de,en" parses to {"de",
	 * "en"}.
	 */
	public static final Key<String[]> PROJECT_LANGUAGES = new Key<>("ProjectLanguages", ",", String[].class);
	public static final Key<String[]> PROJECT_TEMPLATE_SETS = new Key<>("ProjectTemplateSets", ",", String[].class);
	public static final Key<String[]> PROJECT_FONTS = new Key<>("ProjectFonts", ",", String[].class);
	public static final Key<String[]> PROJECT_RESOLUTIONS = new Key<>("ProjectResolutions", ",", String[].class);
	/**
	 * With the five-argument constructor, the last argument is stored as the value's IdType and
	 * the one before it as the key-postfix IdType.
	 */
	public static final Key<long[]> ELEMENT_IDS = new Key<>("ElementIds", ",", long[].class, null, IdType.ID);
	public static final Key<String[]> ELEMENT_UIDS = new Key<>("ElementUids", ",", String[].class);
	public static final Key<long[]> EXTRA_ELEMENT_IDS = new Key<>("ExtraElementIds", ",", long[].class, null, IdType.ID);
	public static final Key<String[]> EXTRA_ELEMENT_UIDS = new Key<>("ExtraElementUids", ",", String[].class);
	public static final Key<long[]> TEMPLATE_IDS = new Key<>("TemplateIds", ",", long[].class, null, IdType.PROJECT_ID);
	public static final Key<String[]> TEMPLATE_UIDS = new Key<>("TemplateUids", ",", String[].class);
	// feature properties
	public static final Key<String> ENTRY_STORE = new Key<>("Store", String.class);
	public static final Key<Class> ENTRY_STORE_ELEMENT_CLASS = new Key<>("StoreElementClass", Class.class);
	public static final Key<Long> ENTRY_STORE_ELEMENT_ID = new Key<>("StoreElementID", Long.class, null, IdType.ID);
	public static final Key<String> ENTRY_STORE_ELEMENT_UID = new Key<>("StoreElementName", String.class);
	public static final Key<Long> ENTRY_STORE_ELEMENT_PROJECT_ID = new Key<>("StoreElementProjectId", Long.class, null, IdType.PROJECT_ID);
	/**
	 * Names ending in '_' are read with an entry id appended. For example,
	 * getValue(ENTRY_STARTNODE_UID, 42) reads the entry "StartNodeUid_42".
	 */
	public static final Key<String> ENTRY_STARTNODE_UID = new Key<>("StartNodeUid_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_STARTNODE_UID_TYPE = new Key<>("StartNodeUidType_", String.class, IdType.ID, null);
	public static final Key<Long> ENTRY_STORE_ELEMENT_REVISION = new Key<>("StoreElementRevision", Long.class);
	public static final Key<Date> ENTRY_STORE_ELEMENT_REVISION_TIME = new Key<>("StoreElementRevisionTime", Date.class);
	public static final Key<Boolean> HIERARCHIC_ELEMENT = new Key<>("HierarchicElement", Boolean.class);
	public static final Key<Boolean> ALL_CHILDREN = new Key<>("AllChildren", Boolean.class);
	public static final Key<Boolean> EXTRA_ELEMENT = new Key<>("ExtraElement", Boolean.class);
	public static final Key<Class> ENTRY_PARENT_ELEMENT_CLASS = new Key<>("ParentElementClass", Class.class);
	public static final Key<Long> ENTRY_PARENT_ELEMENT_ID = new Key<>("ParentElementID", Long.class, null, IdType.ID);
	public static final Key<String> ENTRY_PARENT_ELEMENT_UID = new Key<>("ParentElementName", String.class);
	public static final Key<Class> ENTRY_ROOT_ELEMENT_CLASS = new Key<>("RootElementClass", Class.class);
	public static final Key<Long> ENTRY_ROOT_ELEMENT_ID = new Key<>("RootElementID", Long.class, null, IdType.ID);
	public static final Key<String> ENTRY_ROOT_ELEMENT_UID = new Key<>("RootElementName", String.class);
	public static final Key<Long> ENTRY_META_TEMPLATE_ID = new Key<>("MetaTemplateID", Long.class, null, IdType.PROJECT_ID);
	public static final Key<String> ENTRY_META_TEMPLATE_UID = new Key<>("MetaTemplateName", String.class);
	public static final Key<String> ENTRY_TEMPLATE_UID = new Key<>("TemplateName_", String.class, IdType.PROJECT_ID, null);
	/**
	 * This name differs from ENTRY_TEMPLATE_UID only in the case of its first letter. TreeMap
	 * ordering is case-sensitive, so ALL_KEYS keeps both entries.
	 */
	public static final Key<String> ENTRY_TEMPLATE_UID_2 = new Key<>("templateName_", String.class, IdType.PROJECT_ID, null);
	public static final Key<String> ENTRY_TEMPLATE_UID_TYPE = new Key<>("templateUidType_", String.class, IdType.PROJECT_ID, null);
	public static final Key<String> ENTRY_DEFAULT_STYLE_TEMPLATE_UID = new Key<>("DefaultStyleTemplateName_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_STYLE_TEMPLATE_UID = new Key<>("StyleTemplateName_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_TEMPLATE_SET_NAME = new Key<>("TemplateSetName_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_PRESENTATION_CHANNEL_NAME = new Key<>("PresentationChannelName_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_PAGE_REF_UID = new Key<>("PageRef_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_QUERY_UID = new Key<>("Query_", String.class, IdType.ID, null);
	public static final Key<String> ENTRY_EMPTY_PAGE_UID = new Key<>("EmptyPage_", String.class, IdType.ID, null);
	public static final Key<long[]> ENTRY_REQUIRED_ID_REFERENCES = new Key<>("RequiredIdReferences", ",", long[].class, null, IdType.ID);
	public static final Key<long[]> ENTRY_REQUIRED_PROJECT_ID_REFERENCES = new Key<>("RequiredProjectIdReferences", ",", long[].class, null, IdType.ID);
	public static final Key<long[]> ENTRY_OPTIONAL_ID_REFERENCES = new Key<>("OptionalIdReferences", ",", long[].class, null, IdType.ID);
	public static final Key<long[]> ENTRY_OPTIONAL_PROJECT_ID_REFERENCES = new Key<>("OptionalProjectIdReferences", ",", long[].class, null, IdType.ID);
	public static final Key<Class> ENTRY_REFERENCED_ELEMENT_CLASS = new Key<>("RefElementClass_", Class.class);
	public static final Key<Long> ENTRY_REFERENCED_ELEMENT_PROJECT_ID = new Key<>("RefElementProjectId_", Long.class, IdType.ID, IdType.PROJECT_ID);
	public static final Key<String> ENTRY_REFERENCED_ELEMENT_UID = new Key<>("RefElementUid_", String.class);
	public static final Key<long[]> ENTRY_ALL_CHILD_IDS = new Key<>("ChildIDs", ",", long[].class, null, IdType.ID);
	public static final Key<long[]> ENTRY_ALL_CHILD_PROJECT_IDS = new Key<>("ProjectIDs", ",", long[].class, null, IdType.PROJECT_ID);
	/**
	 * Paths use '/' as delimiter. For example, "1/5/9" parses to {1, 5, 9}.
	 */
	public static final Key<long[]> ENTRY_ID_PATH = new Key<>("Path", "/", long[].class, null, IdType.ID);
	public static final Key<String[]> ENTRY_UID_PATH = new Key<>("UidPath", "/", String[].class);
	public static final Key<String[]> ENTRY_REQUIRED_ENTITY_TYPES = new Key<>("RequiredEntityTypes", ",", String[].class);

	public static final SortedMap<String, Key<?>> ALL_KEYS;
	static
	{
		// The TreeMap sorts the index by property name.
		final SortedMap<String, Key<?>> allKeys = new TreeMap<>();
		for (final Field field : InfoProperties.class.getFields())
		{
			// getFields returns public fields only. The type check excludes ALL_KEYS itself,
			// because a SortedMap is not a Key.
			if (Modifier.isStatic(field.getModifiers()) && Key.class.isAssignableFrom(field.getType()))
			{
				try
				{
					final Key<?> key = (Key<?>) field.get(null);
					// If two constants shared a property name, only one would survive in the
					// index.
					allKeys.put(key.getKey(), key);
				}
				catch (final IllegalAccessException ignored)
				{
				}
			}
		}
		// The wrapper stops callers from adding or removing keys after class initialization.
		ALL_KEYS = Collections.unmodifiableSortedMap(allKeys);
	}

	public enum IdType
	{
		ID, PROJECT_ID
	}

	/**
	 * An immutable descriptor: the property name, its target type, an optional one-character
	 * delimiter for array types, and two optional IdType markers.
	 */
	public static class Key<T>
	{
		private final String _key;
		private final Class<T> _type;
		private final String _delimiter;
		private final IdType _keyPostfixType;
		private final IdType _valueType;

		Key(final String key, final Class<T> type)
		{
			this(key, null, type);
		}

		Key(final String key, final Class<T> type, final IdType keyPostfixType, final IdType valueType)
		{
			this(key, null, type, keyPostfixType, valueType);
		}

		Key(final String key, final String delimiter, final Class<T> type)
		{
			this(key, delimiter, type, null, null);
		}

		Key(final String key, final String delimiter, final Class<T> type, final IdType keyPostfixType, final IdType valueType)
		{
			_key = key;
			_delimiter = delimiter;
			_type = type;
			// This check runs during static initialization. An array key built without a
			// delimiter, such as new Key<>("X", long[].class), would throw here and make
			// InfoProperties fail to load. An empty delimiter passes both checks.
			if (_type.isArray() && _delimiter == null)
			{
				throw new IllegalStateException("Delimiter null for array type: " + _type + " (" + _key + ')');
			}
			if (_delimiter != null && _delimiter.length() > 1)
			{
				throw new IllegalArgumentException("Delimiter length must be one: '" + _delimiter + '\'');
			}
			_keyPostfixType = keyPostfixType;
			_valueType = valueType;
		}

		public String getKey()
		{
			return _key;
		}

		public Class<T> getType()
		{
			return _type;
		}

		public String getDelimiter()
		{
			return _delimiter;
		}

		public IdType getKeyPostfixType()
		{
			return _keyPostfixType;
		}

		public IdType getValueType()
		{
			return _valueType;
		}
	}

	private final ExportEntryHost _host;
	/**
	 * The map is stored, not copied, so later changes to it are visible through getValue.
	 */
	private final Map<String, String> _infos;

	public InfoProperties(final ExportEntryHost host, final Map<String, String> infos)
	{
		_host = host;
		_infos = infos;
	}

	public <T> T getValue(final Key<T> key)
	{
		return getValue(key, (String) null);
	}

	public <T> T getValue(final Key<T> key, final long entryId)
	{
		// The id is turned into text, for example 42 becomes "42", and then goes through the
		// String overload.
		return getValue(key, String.valueOf(entryId));
	}

	public <T> T getValue(final Key<T> key, final String entryId)
	{
		final String value;
		if (entryId == null)
		{
			value = _infos.get(key.getKey());
		}
		else
		{
			// The id is appended with no separator. For example, "RefElementUid_" and "7" give the
			// entry "RefElementUid_7".
			value = _infos.get(key.getKey() + entryId);
		}
		// A missing entry reaches parseValue as null, which returns null for every type.
		return parseValue(key, _host, value);
	}

	public static <T> T parseValue(final Key<T> key, final ExportEntryHost host, final String value)
	{
		final Class<T> type = key.getType();
		// A null value or a String-typed key returns the text unchanged, with no further parsing.
		if (value == null || String.class.equals(type))
		{
			return type.cast(value);
		}
		if (String[].class.equals(type))
		{
			// StringTokenizer drops empty tokens. For example, "de,,en" gives {"de", "en"}, and ""
			// gives an empty array.
			final StringTokenizer tokenizer = new StringTokenizer(value, key.getDelimiter());
			final String[] result = new String[tokenizer.countTokens()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = tokenizer.nextToken();
			}
			return type.cast(result);
		}
		if (Integer.class.equals(type))
		{
			// Text that is not a number throws NumberFormatException, which propagates to the
			// caller.
			return type.cast(Integer.valueOf(value));
		}
		if (Long.class.equals(type))
		{
			return type.cast(Long.valueOf(value));
		}
		if (long[].class.equals(type))
		{
			final StringTokenizer tokenizer = new StringTokenizer(value, key.getDelimiter());
			final long[] result = new long[tokenizer.countTokens()];
			for (int i = 0; i < result.length; i++)
			{
				// Each token must be a plain number. A token with surrounding spaces, such as "
				// 5", throws NumberFormatException.
				result[i] = Long.parseLong(tokenizer.nextToken());
			}
			return type.cast(result);
		}
		if (Boolean.class.equals(type))
		{
			// Only "1", "yes" or "true" (the last two case-insensitive) give true. Any other text
			// gives false, never an exception.
			return type.cast("1".equals(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
		}
		if (Date.class.equals(type))
		{
			// Only the text before the first space is used, read as milliseconds since the epoch.
			// For example, "1500 x" becomes new Date(1500) and the rest is ignored. Text with no
			// space throws IllegalArgumentException, and a non-numeric prefix throws
			// NumberFormatException.
			final int i = value.indexOf(' ');
			if (i != -1)
			{
				return type.cast(new Date(Long.parseLong(value.substring(0, i))));
			}
			throw new IllegalArgumentException("Error parsing date: " + value);
		}
		if (Class.class.equals(type))
		{
			try
			{
				// The host maps the stored name to a class. A name it cannot resolve turns into
				// IllegalArgumentException with the original exception as its cause.
				return key.getType().cast(host.getMappedClass(value));
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("Class not found: " + value, e);
			}
		}
		// Any other declared type, such as Double, reaches this line and throws, naming the key
		// and the raw value.
		throw new IllegalArgumentException("Unknown info entry type: " + type + " (" + key.getKey() + '=' + value + ')');
	}
}
