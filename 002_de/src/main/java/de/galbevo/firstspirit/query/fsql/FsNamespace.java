package de.galbevo.firstspirit.query.fsql;

import java.util.Date;

/**
 * This class provides the qualifies for the FSQL "fs" namespace.
 *
 */
public class FsNamespace implements Namespace
{
	public static final String NAME = "fs";
	
	/**
	 * Enumeration type for all valid fields.
	 */
	public enum Var
	{
		ID( "id", String.class ),
		CHILD_OF_ID( "pid", String.class ),
		UID( "uid", String.class ),
		STORE( "store", String.class ),
		TYPE( "type", String.class ),
		CHANGED_BY( "changedBy", String.class ),
		CREATED_BY( "createdBy", String.class ),
		RELEASED_BY( "releasedBy", String.class ),
		RELEASE_STATUS( "releaseStatus", String.class ),
		HAS_META_DATA( "meta", String.class ),
		EXTENSION( "extension", String.class ),
		WORKFLOW( "workflow", String.class ),
		WORKFLOW_LOCK( "workflowLock", String.class ),
		CHANGE_DATE( "changeDate", Date.class ),
		CHANGE_DATE_LATEST( "changeDateLatest", Date.class ),
		RELEASE_DATE( "releaseDate", Date.class ),
		CREATION_DATE( "creationDate", Date.class ),
		FILENAME( "filename", String.class ),
		FILESIZE( "filesize", Number.class ),
		WIDTH( "width", Number.class ),
		HEIGHT( "height", Number.class ),
		RATIO( "ratio", Number.class ),
		ROTATION( "rotation", Number.class ),
		FLIPPED( "flipped", String.class ),
		CRC( "crc", String.class ),
		TRANSLATED( "translated", String.class ),
		NOT_TRANSLATED( "notTranslated", String.class ),
		TEMPLATE_ID( "templateId", String.class ),
		TEMPLATE_TYPE( "templateType", String.class ),
		SCHEMA_NAME( "schema", String.class ),
		TABLE_NAME( "table", String.class ),
		ASSOCIATES( "associates", String.class );
		
		private final String _key;
		private final Class<?> _type;
		
		private Var( final String key, final Class<?> type )
		{
			_key = key;
			_type = type;
		}
		
		/**
		 * Returns the key name of this enumeration element.
		 * 
		 * @return the key name
		 */
		public String key()
		{
			return _key;  
		}
		
		/**
		 * Returns the expected class type of this enumeration element's value.
		 * 
		 * @return the expected class type
		 */
		public Class<?> type()
		{
			return _type;
		}
		
		
		/**
		 * Returns the namespace-qualified reference of this field.
		 */
		public String reference()
		{

			// For example ID gives "fs.id", the same form FsqlIdentifier prints for a qualified
			// field.
			return NAME + '.' + _key;
		}

		/** {@inheritDoc} */
		@Override
		public String toString()
		{
			// The bare key, without the namespace prefix, so "fs.id" prints as "id" here.
			return _key;
		}
		
		/**
		 * Returns a value indicating whether a key with the given name is contained by this enumeration.
		 * 
		 * @param key the key
		 * 
		 * @return {@code true} if such a key exists, {@code false} otherwise
		 */
		public static boolean contains( final String key )
		{
			return find( key ) != null;
		}

		/**
		 * Returns the key instance for the given name.
		 * 
		 * @param key the name of the key
		 * 
		 * @return the key instance
		 */
		public static Var from( final String key )
		{
			final Var var = find( key );
			if ( var == null )
			{
				// Unlike contains, an unknown key is an error here rather than a false result.
				throw new IllegalArgumentException( "No such variable: " + key );
			}
			return var;
		}

		/**
		 * Linear scan over all constants; keys are matched case-sensitively, and a null key
		 * matches nothing because equals is called on the stored key.
		 */
		private static Var find( final String key )
		{
			for ( final Var var : Var.values() )
			{
				if ( var.key().equals( key ) )
				{
					return var;
				}
			}
			return null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean accepts( final String name )
	{
		// A field is accepted only if it is exactly one of the Var keys, so "fs.ID" is rejected
		// while "fs.id" passes.
		return Var.contains( name );
	}
}
