package de.galbevo.firstspirit.generate;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.base.store.StoreType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Transfer constraints restrict the types that may be transferred.
 * TransferConstraints can be encoded as a String and
 * reverted back.
 *
 */
@GwtCompatible
public class TransferConstraint implements Serializable
{
	/**
	 * Instances are Serializable and are also exchanged in string form through encode and decode.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Escape prefix for encoded characters; it is escaped first when encoding and restored last
	 * when decoding so that existing 'D' characters survive a round trip.
	 */
	private static final char ENC_ESC = 'D';
	private static final char ENC_DELIM = '&';
	private static final char ENC_DELIM_KEYVALUE = '=';
	/**
	 * These characters would break the key=value&key=value layout or line-based transport, so they
	 * are replaced by escape sequences.
	 */
	private static final char[] ENC_ILLEGAL =
	{
		'\n', '\r', '\0', '\t', ENC_DELIM, ENC_DELIM_KEYVALUE
	};
	private static final String ENC_STORE_TYPES = "stype";
	private static final String ENC_ELEMENT_TYPES_ALLOW = "allow";
	private static final String ENC_ELEMENT_TYPES_HIDE = "hide";
	private static final String ENC_ENTITY_TYPES = "etype";
	private static final String ENC_MEDIA_TYPE_PICTURE = "mpicture";
	private static final String ENC_MEDIA_TYPE_FILE = "mfile";
	private static final String ENC_TEXT_PLAIN = "txt";
	private static final String ENC_UPLOAD = "up";
	private static final String ENC_MULTIPLE = "multi";
	/**
	 * Plain HashSets here, while the builder uses EnumSets; the constructor copies the builder's
	 * sets so later builder changes do not affect this instance.
	 */
	private Set<StoreType> _storeTypes = new HashSet<>();
	private Set<StoreElementType> _elementTypesAllow = new HashSet<>();
	private Set<StoreElementType> _elementTypesHide = new HashSet<>();
	private Set<String> _entityTypes = new HashSet<>();
	private boolean _allowPictures;
	private boolean _allowFiles;
	private boolean _allowTextPlain;
	private boolean _allowUpload;
	private boolean _allowMultiple;

	/**
	 * Private no-argument constructor; instances are otherwise created only through the builder.
	 */
	private TransferConstraint()
	{
		super();
	}

	/**
	 * Package private constructor
	 *
	 * @param storeTypes
	 * @param elementTypesAllow
	 * @param elementTypesHide
	 * @param entityTypes
	 * @param pictures
	 * @param files
	 * @param textPlain
	 * @param upload
	 * @param multiple
	 */
	TransferConstraint(final Set<StoreType> storeTypes,
	                   final Set<StoreElementType> elementTypesAllow,
	                   final Set<StoreElementType> elementTypesHide,
	                   final Set<String> entityTypes, final boolean pictures,
	                   final boolean files, final boolean textPlain, final boolean upload,
	                   final boolean multiple)
	{
		super();
		this._storeTypes.addAll(storeTypes);
		this._elementTypesAllow.addAll(elementTypesAllow);
		this._elementTypesHide.addAll(elementTypesHide);
		this._entityTypes.addAll(entityTypes);
		this._allowPictures = pictures;
		this._allowFiles = files;
		this._allowTextPlain = textPlain;
		this._allowUpload = upload;
		this._allowMultiple = multiple;
	}

	/**
	 * @return a transfer constraint builder
	 */
	public static TransferConstraintBuilder builder()
	{
		return new TransferConstraintBuilder();
	}

	/**
	 * @param constraint the constraint to copy
	 * @return a transfer constraint builder
	 */
	public static TransferConstraintBuilder builder(final TransferConstraint constraint)
	{
		final TransferConstraintBuilder builder = new TransferConstraintBuilder();
		builder.setStoreTypes(constraint._storeTypes);
		builder.setElementTypeAllow(constraint._elementTypesAllow);
		builder.setElementTypeHide(constraint._elementTypesHide);
		builder.setEntityTypes(constraint._entityTypes);
		builder.allowFiles(constraint._allowFiles);
		builder.allowTextPlain(constraint._allowTextPlain);
		builder.allowPictures(constraint._allowPictures);
		builder.allowUpload(constraint._allowUpload);
		builder.allowMultiple(constraint._allowMultiple);
		return builder;
	}

	/**
	 * Returns a set of all allowed storetypes in the constraint.
	 *
	 * @return set of {@link StoreType StoreTypes}
	 */
	public Set<StoreType> getStoreTypes()
	{
		// Returns the internal set itself, so changes made by callers alter this constraint.
		return _storeTypes;
	}

	/**
	 * Tests if given store type is allowed by the constraint.
	 *
	 * @param storeType the store type to test
	 * @return if this is allowed
	 */
	public boolean hasStoreType(final StoreType storeType)
	{
		return _storeTypes.contains(storeType);
	}

	/**
	 * Tests if given store element type is allowed by the constraint.
	 * This is inclusive. If no group is allowed, any element type is acceptable.
	 *
	 * @param elementType the store element type to test
	 * @return true if this elementType is allowed
	 */
	public boolean isElementTypeAllowed(final StoreElementType elementType)
	{
		// An empty allow set permits every element type; the hide set always wins, even over an
		// explicit allow.
		return (_elementTypesAllow.isEmpty() || _elementTypesAllow.contains(elementType)) && !_elementTypesHide.contains(elementType);
	}

	/**
	 * Tests if media types are allowed
	 *
	 * @param picture <b>true</b> = picture, <b>false</b> = normal file
	 * @return <b>true</b> if this media type is allowed
	 */
	public boolean isMediaTypeAllowed(final boolean picture)
	{
		// For a picture only the picture flag counts, for any other file only the file flag.
		return (picture && _allowPictures) || (!picture && _allowFiles);
	}

	/**
	 * Tests if the constraint allows plain text
	 *
	 * @return <b>true</b> if plain text is allowed
	 */
	public boolean isTextPlainAllowed()
	{
		return _allowTextPlain;
	}

	/**
	 * Tests if the constraint allows uploads
	 *
	 * @return <b>true</b> if uploads are allowed
	 */
	public boolean isUploadAllowed()
	{
		return _allowUpload;
	}

	/**
	 * Tests if the constraint allows multiple values
	 * @return <b>true</b> if multiple values are allowed
	 */
	public boolean isMultipleAllowed()
	{
		return _allowMultiple;
	}

	/**
	 * Tests if given identifier of an entity type
	 * is allowed by the constraint
	 *
	 * @param entityType identifier of the entity type
	 * @return true if this identifier is allowed
	 */
	public boolean isEntityTypeAllowed(final String entityType)
	{
		// An empty entity type set permits every entity type.
		return _entityTypes.isEmpty() || _entityTypes.contains(entityType);
	}

	/**
	 * Tests if left and right transfer constraints match.<br>
	 * If any constraint is null, matches returns <b>false</b>.
	 * The following rules are valid for left-right matching:
	 * <ul>
	 *   <li>StoreType: N:M relationship</li>
	 *   <li>StoreElementType: N:M relationship</li>
	 *   <li>MS: N:M relationship, if both constraints have one of file/picture enabled</li>
	 *   <li>ER: N:M relationship, if both constraints share at least one entity type</li>
	 *   <li>If both sides allow text plain, it is a match.</li>
	 * </ul>
	 *
	 * @param left the left transfer constraint
	 * @param right the right transfer contraint
	 * @return <b>true</b> if both match
	 */
	public static boolean matches(final TransferConstraint left, final TransferConstraint right)
	{
		if (left == null || right == null)
		{
			return false;
		}

		return left.matches(right);
	}

	/**
	 * Tests if this constraint matches another constraints
	 *
	 * @param other the other constraint
	 * @return <b>true</b> if both match
	 * @see TransferConstraint#matches(TransferConstraint, TransferConstraint)
	 */
	public boolean matches(final TransferConstraint other)
	{
		if (other == null)
		{
			return false;
		}

		// Plain text on both sides matches whatever the store and element type settings are.
		if (_allowTextPlain && other._allowTextPlain)
		{
			return true;
		}

		// Any element type both sides accept gives a match; for MS_MEDIA and CS_DATASET the media or
		// entity types must also overlap, otherwise the search goes on with the next type.
		for (final StoreElementType elementType : StoreElementType.values())
		{
			final StoreType type = elementType.getStoreType();
			if (hasStoreType(type) && other.hasStoreType(type) && isElementTypeAllowed(elementType)
				&& other.isElementTypeAllowed(elementType))
			{
				if (elementType == StoreElementType.MS_MEDIA)
				{
					// both sides need matching media types
					if ((_allowFiles && other._allowFiles) || (_allowPictures && other._allowPictures))
					{
						return true;
					}
					continue;
				}
				else
					if (elementType == StoreElementType.CS_DATASET)
					{
						// both sides need intersection of entity types
						if (_entityTypes.isEmpty() || other._entityTypes.isEmpty())
						{
							// An empty entity type set on either side means any entity type, so
							// the sides match.
							return true;
						}

						for (final String entityType : _entityTypes)
						{
							if (other._entityTypes.contains(entityType))
							{
								return true;
							}
						}
						continue;
					}

				return true;
			}
		}

		return false;
	}

	/**
	 * Encodes this constraint as a {@link String}
	 *
	 * @return the encoded constraint
	 */
	public String encode()
	{
		// HashMap order means the order of entries in the encoded string is not fixed.
		final Map<String, String> parameter = new HashMap<>();

		// convert storetypes
		final StringBuilder storeTypes = new StringBuilder();
		Iterator<StoreType> itStoreType = _storeTypes.iterator();
		while (itStoreType.hasNext())
		{
			// Enum values are written with toString, and decode reads them back with valueOf, so
			// both must give the enum name.
			storeTypes.append(itStoreType.next());
			if (itStoreType.hasNext())
			{
				storeTypes.append(',');
			}
		}
		// Empty sets are still written as empty values; decodeMap drops such entries because split
		// leaves no value part.
		parameter.put(ENC_STORE_TYPES, storeTypes.toString());

		// convert element type allow
		final StringBuilder elementTypesAllow = new StringBuilder();
		Iterator<StoreElementType> itElementTypeAllow = _elementTypesAllow.iterator();
		while (itElementTypeAllow.hasNext())
		{
			elementTypesAllow.append(itElementTypeAllow.next());
			if (itElementTypeAllow.hasNext())
			{
				elementTypesAllow.append(',');
			}
		}
		parameter.put(ENC_ELEMENT_TYPES_ALLOW, elementTypesAllow.toString());

		// convert element type hide
		final StringBuilder elementTypesHide = new StringBuilder();
		Iterator<StoreElementType> itElementTypeHide = _elementTypesHide.iterator();
		while (itElementTypeHide.hasNext())
		{
			elementTypesHide.append(itElementTypeHide.next());
			if (itElementTypeHide.hasNext())
			{
				elementTypesHide.append(',');
			}
		}
		parameter.put(ENC_ELEMENT_TYPES_HIDE, elementTypesHide.toString());

		// convert entity types
		final StringBuilder entityTypes = new StringBuilder();
		Iterator<String> itEntityType = _entityTypes.iterator();
		while (itEntityType.hasNext())
		{
			entityTypes.append(itEntityType.next());
			if (itEntityType.hasNext())
			{
				entityTypes.append(',');
			}
		}
		parameter.put(ENC_ENTITY_TYPES, entityTypes.toString());

		// convert media types
		parameter.put(ENC_MEDIA_TYPE_PICTURE, String.valueOf(_allowPictures));
		parameter.put(ENC_MEDIA_TYPE_FILE, String.valueOf(_allowFiles));

		// plain text
		parameter.put(ENC_TEXT_PLAIN, String.valueOf(_allowTextPlain));

		// upload
		parameter.put(ENC_UPLOAD, String.valueOf(_allowUpload));

		// multiple
		parameter.put(ENC_MULTIPLE, String.valueOf(_allowMultiple));

		// Example: {txt=true, up=false} encodes as "txt=true&up=false" in whatever order the map
		// iterates.
		return encodeMap(parameter);
	}

	/**
	 * Recreates a transfer constraint instance from the given encoded {@link String}
	 *
	 * @param content the encoded content
	 * @return the transfer constraint represented by the encoded string
	 */
	public static TransferConstraint decode(final String content)
	{
		// Builder defaults apply to missing keys, so pictures and files count as allowed unless
		// the string says otherwise.
		final TransferConstraintBuilder builder = builder();
		final Map<String, String> parameter = decodeMap(content);

		// retrieve and parse all values from the map
		if (parameter.containsKey(ENC_STORE_TYPES))
		{
			for (final String storename : parameter.get(ENC_STORE_TYPES).split(","))
			{
				// An unknown store type name throws IllegalArgumentException from valueOf.
				builder.addStoreType(StoreType.valueOf(storename));
			}
		}

		if (parameter.containsKey(ENC_ELEMENT_TYPES_ALLOW))
		{
			for (final String entry : parameter.get(ENC_ELEMENT_TYPES_ALLOW).split(","))
			{
				builder.addElementTypeAllow(StoreElementType.valueOf(entry));
			}
		}

		if (parameter.containsKey(ENC_ELEMENT_TYPES_HIDE))
		{
			for (final String entry : parameter.get(ENC_ELEMENT_TYPES_HIDE).split(","))
			{
				builder.addElementTypeHide(StoreElementType.valueOf(entry));
			}
		}

		if (parameter.containsKey(ENC_ENTITY_TYPES))
		{
			// Entity types are added to those already in the builder, which starts empty here.
			builder.setEntityTypes(Arrays.asList(parameter.get(ENC_ENTITY_TYPES).split(",")));
		}

		if (parameter.containsKey(ENC_MEDIA_TYPE_PICTURE))
		{
			builder.allowPictures(Boolean.parseBoolean(parameter.get(ENC_MEDIA_TYPE_PICTURE)));
		}

		if (parameter.containsKey(ENC_MEDIA_TYPE_FILE))
		{
			builder.allowFiles(Boolean.parseBoolean(parameter.get(ENC_MEDIA_TYPE_FILE)));
		}

		if (parameter.containsKey(ENC_TEXT_PLAIN))
		{
			builder.allowTextPlain(Boolean.parseBoolean(parameter.get(ENC_TEXT_PLAIN)));
		}

		if (parameter.containsKey(ENC_UPLOAD))
		{
			builder.allowUpload(Boolean.parseBoolean(parameter.get(ENC_UPLOAD)));
		}

		if (parameter.containsKey(ENC_MULTIPLE))
		{
			builder.allowMultiple(Boolean.parseBoolean(parameter.get(ENC_MULTIPLE)));
		}

		return builder.create();
	}

	/**
	 * Converts a priorly encoded map from a string
	 *
	 * @param content the encoded map
	 * @return the decoded map
	 */
	private static Map<String, String> decodeMap(final String content)
	{
		final Map<String, String> result = new HashMap<>();

		if (content != null && !content.isEmpty())
		{
			// split takes a regular expression; '&' and '=' have no special meaning in one.
			final String[] parameters = content.split(String.valueOf(ENC_DELIM));
			for (final String parameter : parameters)
			{
				if (parameter != null && !parameter.isEmpty())
				{
					final String[] keyvalue = parameter.split(String.valueOf(ENC_DELIM_KEYVALUE));
					// Entries with an empty value, such as "stype=", split into a single part and
					// are skipped, so the key is treated as absent.
					if (keyvalue.length == 2)
					{
						// add the entry into the result map
						result.put(decodeKeyValue(keyvalue[0]), decodeKeyValue(keyvalue[1]));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Decodes the given key or value string which might be
	 * encoded, if any special characters were used.<br> This
	 * is a simple pattern replacement for special characters,
	 * which are replaced with an escape sequence.
	 *
	 * @param content the key or value to decode
	 * @return the decoded string
	 */
	private static String decodeKeyValue(final String content)
	{
		String result = content;

		// decode all illegal characters
		for (final char character : ENC_ILLEGAL)
		{
			// Escape sequences for the illegal characters are restored before the escape character
			// itself, the reverse of the order used in encodeKeyValue.
			result = result.replaceAll(encodeCharacter(character), String.valueOf(character));
		}

		// decode escape character
		result = result.replaceAll(encodeCharacter(ENC_ESC), String.valueOf(ENC_ESC));

		return result;
	}

	/**
	 * Converts the given parameter given map into a priorly
	 * encoded representation.
	 *
	 * @param parameter the parameter map to encode
	 * @return the encoded map
	 */
	private static String encodeMap(final Map<String, String> parameter)
	{
		final StringBuilder buf = new StringBuilder();

		final Iterator<Map.Entry<String, String>> it = parameter.entrySet().iterator();
		while (it.hasNext())
		{
			final Map.Entry<String, String> entry = it.next();

			// append key
			buf.append(encodeKeyValue(entry.getKey()));
			buf.append(ENC_DELIM_KEYVALUE);

			// append value
			buf.append(encodeKeyValue(entry.getValue()));

			// append delimiter
			if (it.hasNext())
			{
				buf.append(ENC_DELIM);
			}
		}

		return buf.toString();
	}

	/**
	 * Encodes the given key or value string. This is a simple pattern replacement
	 * for special characters, which are replaced with an escape sequence.
	 *
	 * @param keyvalue the key or value to encode
	 * @return the encoded string
	 */
	private static String encodeKeyValue(final String keyvalue)
	{
		String result = keyvalue;

		// encode escape character
		result = result.replaceAll(String.valueOf(ENC_ESC), encodeCharacter(ENC_ESC));

		// encode all illegal characters
		for (final char character : ENC_ILLEGAL)
		{
			result = result.replaceAll(String.valueOf(character), encodeCharacter(character));
		}

		return result;
	}

	/**
	 * Encodes the given character into its decimal representation.
	 *
	 * @param character the character to encode
	 * @return the numeric representation of the character
	 */
	private static String encodeCharacter(final char character)
	{
		final int v = (int) character;
		if (v < 10)
		{
			// Codes below 10 are padded to two digits, so newline (10) becomes "D10" and tab (9)
			// becomes "D09".
			return ENC_ESC + "0" + String.valueOf(v);
		}
		else
		{
			return ENC_ESC + String.valueOf(v);
		}
	}

	/**
	 * Builder for {@link TransferConstraint}.
	 *
	 */
	public static class TransferConstraintBuilder
	{
		/**
		 * EnumSets keep store and element types in enum order, which also makes the encoded order
		 * of these lists stable.
		 */
		private final Set<StoreType> _storeTypes = EnumSet.noneOf(StoreType.class);
		private final Set<StoreElementType> _elementTypesAllow = EnumSet.noneOf(StoreElementType.class);
		private final Set<StoreElementType> _elementTypesHide = EnumSet.noneOf(StoreElementType.class);
		private final Set<String> _entityTypes = new HashSet<>();
		/**
		 * Pictures and files are allowed by default; every other permission starts off.
		 */
		private boolean _pictures = true;
		private boolean _files = true;
		private boolean _textPlain;
		private boolean _upload;
		private boolean _multiple;

		/**
		 * Merges the given {@link TransferConstraint constraint}
		 * into this builder. Restrictive values will be combined
		 * such that the result/final constraint will
		 * contain the most inclusive set of all constraints,
		 * such that:
		 * <ul>
		 *   <li>The apriori constraint is contained in the result</li>
		 *   <li>The merged constraint is contained in the result</li>
		 * </ul>
		 * <p>
		 *   Not restrictive values (allowance) are combined by
		 *   logical or.
		 * </p>
		 *
		 * @param apriori the to be merged {@link TransferConstraint constraint}
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder merge(final TransferConstraint apriori)
		{
			// merge store type
			_storeTypes.addAll(apriori.getStoreTypes());

			// merge entity types
			final boolean dataset = (_elementTypesAllow.isEmpty() || _elementTypesAllow.contains(StoreElementType.CS_DATASET))
				&& !_elementTypesHide.contains(StoreElementType.CS_DATASET);
			// The entity types only change when this builder does not already accept every
			// dataset; if it accepts all datasets with no entity restriction, it stays that way.
			if (!dataset || !_entityTypes.isEmpty())
			{
				if (apriori.isElementTypeAllowed(StoreElementType.CS_DATASET) && apriori._entityTypes.isEmpty())
				{
					// A constraint that accepts datasets of every entity type widens the result to
					// all entity types, shown as an empty set.
					_entityTypes.clear();
				}
				else
				{
					_entityTypes.addAll(apriori._entityTypes);
				}
			}

			// merge element type allow
			if (_elementTypesAllow.isEmpty() || apriori._elementTypesAllow.isEmpty())
			{
				_elementTypesAllow.clear();
			}
			else
			{
				_elementTypesAllow.addAll(apriori._elementTypesAllow);
			}

			// merge element type hide
			if (_elementTypesHide.isEmpty() || apriori._elementTypesHide.isEmpty())
			{
				_elementTypesHide.clear();
			}
			else
			{
				_elementTypesHide.retainAll(apriori._elementTypesHide);
			}

			// combine allowed values by logical or
			_pictures = _pictures || apriori._allowPictures;
			_files = _files || apriori._allowFiles;
			_textPlain = _textPlain || apriori._allowTextPlain;
			_upload = _upload || apriori._allowUpload;
			_multiple = _multiple || apriori._allowMultiple;
			return this;
		}

		/**
		 * Adds the store type to the transfer constraint.
		 *
		 * @param storeType the storeType to add
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder addStoreType(final StoreType storeType)
		{
			_storeTypes.add(storeType);
			return this;
		}

		/**
		 * Replaces any existing storetypes with the given given set of storetypes
		 *
		 * @param storeTypes the new set of storetypes
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder setStoreTypes(final Set<StoreType> storeTypes)
		{
			_storeTypes.clear();
			_storeTypes.addAll(storeTypes);
			return this;
		}

		/**
		 * Allows the store element type
		 *
		 * @param elementType the element type to allow
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder addElementTypeAllow(final StoreElementType elementType)
		{
			_elementTypesAllow.add(elementType);
			return this;
		}

		/**
		 * Replaces any already allowed group of storetypes by
		 * the specified group. Note, if any previous element type
		 * constraints have been applied, they will be removed.
		 *
		 * @param elementTypes the storetypes to allow
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder setElementTypeAllow(final Set<StoreElementType> elementTypes)
		{
			_elementTypesAllow.clear();
			_elementTypesAllow.addAll(elementTypes);
			return this;
		}

		/**
		 * Explicitly hides the store element type
		 *
		 * @param elementType the forbidden element type
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder addElementTypeHide(final StoreElementType elementType)
		{
			_elementTypesHide.add(elementType);
			return this;
		}

		/**
		 * Removes a previously set forbidden store element type constraint.
		 * Note, this has no effect on implicitly hidden store element types.
		 *
		 * @param elementType the previously forbidden element type to remove
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder removeElementTypeHide(final StoreElementType elementType)
		{
			_elementTypesHide.remove(elementType);
			return this;
		}

		/**
		 * Replaces any previously forbidden group of storetypes by
		 * the specified group.
		 *
		 * @param elementTypes the new group of forbidden storetypes
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder setElementTypeHide(final Set<StoreElementType> elementTypes)
		{
			_elementTypesHide.clear();
			_elementTypesHide.addAll(elementTypes);
			return this;
		}

		/**
		 * Allows a specific entity type identifier
		 *
		 * @param identifier identifier of an entity type
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder addEntityType(final String identifier)
		{
			_entityTypes.add(identifier);
			return this;
		}

		/**
		 * Allows a list of entity type identifier
		 *
		 * @param identifiers identifiers of entity types
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder setEntityTypes(final Collection<String> identifiers)
		{
			// Adds to the existing identifiers instead of replacing them, despite the name.
			_entityTypes.addAll(identifiers);
			return this;
		}

		/**
		 * Allows pictures
		 *
		 * @param allowPicture <b>true</b> if picture should be allowed
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder allowPictures(final boolean allowPicture)
		{
			_pictures = allowPicture;
			return this;
		}

		/**
		 * Allows files
		 *
		 * @param allowFile <b>true</b> if files should be allowed
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder allowFiles(final boolean allowFile)
		{
			_files = allowFile;
			return this;
		}

		/**
		 * Allows plain text
		 * @param allowTextPlain <b>true</b> if plain text should be allowed
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder allowTextPlain(final boolean allowTextPlain)
		{
			_textPlain = allowTextPlain;
			return this;
		}

		/**
		 * Allows uploads
		 *
		 * @param allowUpload <b>true</b> if uploads should be allowed
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder allowUpload(final boolean allowUpload)
		{
			_upload = allowUpload;
			return this;
		}

		/**
		 * Allows multiple value selection
		 * @param allowMultiple <b>true</b> if multiple value selection should be allowed
		 * @return <b>this</b> for method chaining
		 */
		public TransferConstraintBuilder allowMultiple(final boolean allowMultiple)
		{
			_multiple = allowMultiple;
			return this;
		}

		/**
		 * Creates the {@link TransferConstraint} instance
		 * represented in this builder.
		 *
		 * @return the new {@link TransferConstraint}
		 */
		public TransferConstraint create()
		{
			// The constraint copies these sets, so the builder can go on being used after create.
			return new TransferConstraint(_storeTypes, _elementTypesAllow, _elementTypesHide, _entityTypes, _pictures,
				_files, _textPlain, _upload, _multiple);
		}
	}
}
