/*
 * Base for the compressors; it decides which blobs are worth compressing from their base type and
 * length. Subclasses add excluded types by overriding addNoCompressionTypes, which the constructor
 * calls once to fill a read-only set. accept then compresses a blob of a type outside that set
 * when it is at least 80 bytes long, or at least 30 bytes for the level-2 types.
 */
package de.galbevo.firstspirit.storage.backend;

import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;
import de.galbevo.storage.backend.Compressor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for the Compressor implementations.
 * Only compresses large blobs.
 */
public abstract class AbstractCompressor implements Compressor
{
	public static final int BUFFER_SIZE = 4096;

	public static final long COMPRESSION_MIN_LENGTH_1 = 80L;
	public static final long COMPRESSION_MIN_LENGTH_2 = 30L;

	public final Set<Type> _noCompressionTypes;

    AbstractCompressor()
    {
        final Set<Type> types = new HashSet<Type>();
        // This runs before any subclass field is set, so overrides must only add to the given set
        // and must not use their own fields.
        addNoCompressionTypes( types );
        _noCompressionTypes = Collections.unmodifiableSet(types);
    }

	void addNoCompressionTypes( Set<Type> types )
	{
		types.add(Types.MEDIA_STORE_PICTURE);
		types.add(Types.MEDIA_STORE_FILE);
		types.add(Types.MEDIA_STORE_CACHED_PREVIEW);
		types.add(Types.MEDIA_STORE_CACHED_PICTURE);
	}

	public boolean accept( final Type type, final long length )
	{
		// Excluded types and level-2 types are matched on the base type, so subtypes behave like
		// their base.
		final Type baseType = type.getBaseType();
		if ( !_noCompressionTypes.contains( baseType ) )
		{
			// E.g. a 50-byte blob is compressed only if its base type is level 2, while at 80
			// bytes any type outside the excluded set qualifies.
			if ( length >= COMPRESSION_MIN_LENGTH_1 )
			{
				return true;
			}
			else if ( length >= COMPRESSION_MIN_LENGTH_2 && isLevel2Type( baseType ) )
			{
				return true;
			}
		}
		return false;
	}

	static boolean isLevel2Type( final Type baseType )
	{
		// Besides revision meta and revision tags, any type whose name ends in _CHILDS,
		// DEFAULTS_XML or DATA_XML counts as level 2.
		return Types.REVISION_META.equals( baseType ) ||
			Types.REVISION_TAGS.equals( baseType ) ||
			Types.getTypeName( baseType.getType() ).endsWith( "_CHILDS" ) ||
            Types.getTypeName( baseType.getType() ).endsWith( "DEFAULTS_XML" ) ||
            Types.getTypeName( baseType.getType() ).endsWith( "DATA_XML" );
	}
}
