/*
 * Identifies a content-store dataset as a reference target, either by schema UID, entity type name
 * and numeric key values, or by schema UID, entity type name and a global UUID. The chosen form
 * decides the binary layout written by save and read by the DataInput constructor, the prefix of
 * the storage keys, and how equals and ordering compare two DTOs. Integer and Long keys count as
 * the same number in equals, hashCode and ordering. save writes both as unsigned varints, which
 * read back as Long. createTargetRefs yields both forms for an entity that has a GID.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.math.Varint;
import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.storage.ReferencesChangeDetail;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.storage.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * DTO for content references.
 */
public class ContentRefDTO extends RefDTO implements ReferencesChangeDetail.ContentReference
{
	private static final long serialVersionUID = 2L;

	public static final String GID_ID_EXT = "G$";
	/**
	 * Rebuilds a DTO from the binary form that save writes.
	 */
	static final RefDtoLoader<ContentRefDTO> LOADER = new ContentRefDtoLoader();

	/**
	 * Set to the empty string when a stream carries no schema UID.
	 */
	private String _schemaUid;
	private String _entityTypeName;
	/**
	 * Only set for KEY_VALUE DTOs and expected to hold Long or Integer elements.
	 */
	private Object[] _keyValues;
	/**
	 * Only set for GID DTOs.
	 */
	private UUID _gid;
	private RefType _type;

	public enum RefType
	{
		GID,
		KEY_VALUE;

		/**
		 * The single character stored in the binary form is the first letter of the constant name,
		 * so GID writes 'G' and KEY_VALUE writes 'K'. A new constant sharing a first letter would
		 * be shadowed in fromPersistenceChar by the first match.
		 */
		char PERSISTENCE_CHAR = name().charAt( 0 );

		public static RefType fromPersistenceChar( char typeChar )
		{
			for ( RefType refType : values() )
			{
				if ( refType.PERSISTENCE_CHAR == typeChar )
				{
					return refType;
				}
			}
			throw new IllegalArgumentException( "no ref type found for type char '" + typeChar + '\'' );
		}
	}

	ContentRefDTO()
	{
	}

	public ContentRefDTO( final Schema schema, final Entity entity )
	{
		this( schema.getUid(), entity );
	}

	ContentRefDTO( final String schemaUid, final Entity entity )
	{
		this( schemaUid, entity.getEntityType().getName(), entity.getKeyValue() );
	}

	ContentRefDTO( final String schemaUid, final String entityTypeName, final KeyValue keyValue )
	{
		this( schemaUid, entityTypeName, checkValues( keyValue ) ); // permit key values for null-keys
	}

	public ContentRefDTO( final String schemaUid, final String entityTypeName, final Object[] keyValues )
	{
		this._type = RefType.KEY_VALUE;
		this._schemaUid = schemaUid;
		this._keyValues = keyValues;
		this._entityTypeName = entityTypeName;
	}

	public ContentRefDTO( final String schemaUid, final String entityTypeName, final UUID gid )
	{
		this._type = RefType.GID;
		this._schemaUid = schemaUid;
		this._entityTypeName = entityTypeName;
		this._gid = gid;
	}

	public static ContentRefDTO createKeyValueBasedDTO( final Schema schema, final Entity entity )
	{
		return new ContentRefDTO( schema.getUid(), entity.getEntityType().getName(), entity.getKeyValue() );
	}

	public static ContentRefDTO createGidBasedDTO( final Schema schema, final Entity entity )
	{
		return new ContentRefDTO( schema.getUid(), entity.getEntityType().getName(), entity.getGid() );
	}

	/**
	 * The source side of a reference is always described by key values, never by GID.
	 */
	public static ContentRefDTO createSourceRefDTO( final Schema schema, final Entity entity )
	{
		return createKeyValueBasedDTO( schema, entity );
	}

	ContentRefDTO( final DataInput in ) throws IOException
	{
		this._entityTypeName = in.readUTF();
		final char c = (char) in.readByte();
		// A ',' here selects the first binary format with fixed-width keys. save writes ';'
		// instead, which leads to the typed branch.
		if ( c == ',' )
		{
			readKeyValueBinaryFormat_v1( in );
		}
		else
		{
			// The type char was written with writeChar, so it takes two bytes.
			final char typeChar= in.readChar();
			this._type = RefType.fromPersistenceChar( typeChar );
			switch ( this._type )
			{
				case GID:
					// Rebuilds the UUID from its most and least significant halves, in the order
					// save wrote them.
					this._gid = new UUID( Varint.readSignedVarLong( new Varint.ByteDataInput( in ) ), Varint.readSignedVarLong( new Varint.ByteDataInput( in ) ) );
					break;
				case KEY_VALUE:
					readKeyValueBinaryFormat_v2( in );
					break;
			}
		}
		// The trailer decides the schema UID. A '-' is followed by the UID and a closing byte, and
		// a ',' by a skipped long and a closing byte. A '.' alone ends the record. The last two
		// leave the UID empty, and any other byte throws InvalidReferenceFormatException.
		final byte b = in.readByte();
		switch ( b )
		{
			case '-':
				this._schemaUid = in.readUTF();
				in.readByte();
				break;
			case ',':
				in.readLong();
				in.readByte();
				this._schemaUid = "";
				break;
			case '.':
				this._schemaUid = "";
				break;
			default:
				throw new InvalidReferenceFormatException( "Unsupported (newer) content-reference format." );
		}
	}

	private void readKeyValueBinaryFormat_v1( final DataInput in ) throws IOException
	{
		this._type = RefType.KEY_VALUE;
		// The count is a fixed 4-byte int and each key an 8-byte long, unlike the varints of the
		// second format.
		final int count = in.readInt();
		in.readByte(); // :
		this._keyValues = new Object[count];
		for ( int i = 0; i < this._keyValues.length; i++ )
		{
			this._keyValues[i] = in.readLong();
		}
	}

	private void readKeyValueBinaryFormat_v2( final DataInput in ) throws IOException
	{
		final int count = Varint.readUnsignedVarInt( new Varint.ByteDataInput( in ) );
		in.readByte(); // :
		this._keyValues = new Object[count];
		for ( int i = 0; i < this._keyValues.length; i++ )
		{
			// Every key comes back as Long, including those that were Integer when saved.
			this._keyValues[i] = Varint.readUnsignedVarLong( new Varint.ByteDataInput( in ) );
		}
	}

	/**
	 * Returns {@code -1}.
	 * @return {@code -1}
	 */
	@Override
	public long getId()
	{
		return -1L;
	}

	public RefType getType()
	{
		return _type;
	}

	@Override
	public UUID getGid()
	{
		return _gid;
	}

	@Override
	public String getSchemaUid()
	{
		return this._schemaUid;
	}

	@Override
	public long getProjectId( final UserService us )
	{
		return us.getProject().getId();
	}

	@Override
	public RefDTO importRef( final Dict<Long, Long> idMap )
	{
		// Content references hold no numeric store ids, so the id map leaves them unchanged.
		return this;
	}

	@Override
	public RefDTO getRemoteThis( final long projectId )
	{
		// Wraps this DTO together with the given project id as a cross-project reference.
		return new ProjectContentRefDTO( projectId, this );
	}

	@Override
	public boolean isRemote()
	{
		return false;
	}

	@Override
	public RefDTO getLocalRef()
	{
		return this;
	}

	@Override
	protected void save( final DataOutput out ) throws IOException
	{
		// The layout is the entity type name, then ';' and the type char. Next come either the two
		// UUID halves as signed varints, or the key count as an unsigned varint, ':' and each key
		// as an unsigned varint. The record ends with '-', the schema UID and '.'.
		out.writeUTF( this._entityTypeName );   // 'entityName'
		out.writeByte( ';' );
		out.writeChar( _type.PERSISTENCE_CHAR );
		if ( this._type == RefType.GID )
		{
			Varint.writeSignedVarLong( this._gid.getMostSignificantBits(), new Varint.ByteDataOutput( out ) );
			Varint.writeSignedVarLong( this._gid.getLeastSignificantBits(), new Varint.ByteDataOutput( out ) );
		}
		else
		{
			Varint.writeUnsignedVarInt( this._keyValues.length, new Varint.ByteDataOutput( out ) );
			out.writeByte( ':' );
			for ( final Object value : this._keyValues )
			{
				if ( value instanceof Long )
				{
					Varint.writeUnsignedVarLong((Long) value, new Varint.ByteDataOutput( out ) );
				}
				else if ( value instanceof Integer )
				{
					// Integer keys are widened and written exactly like Long ones.
					Varint.writeUnsignedVarLong((Integer) value, new Varint.ByteDataOutput( out ) );
				}
			}
		}
		out.writeByte( '-' ); // schema uid follows
		out.writeUTF( this._schemaUid );
		out.writeByte( '.' );
	}

	@Override
	public Object[] getKeyValues()
	{
		return this._keyValues;
	}

	@Override
	public Type getIncomingKey( final boolean release )
	{
		// Release keys get the prefix R$, and GID keys also get G$. For schema s, type News and
		// GID u in release state the key is R$G$s.Newsu, while the key-value form for key 5 in
		// current state is s.News[5].
		if ( this._type == RefType.GID )
		{
			return createType( Types.REFS_INCOMING_BY_NAME, IDProvider.UidType.CONTENTSTORE_DATA, ( release ? "R$" : "" ) + GID_ID_EXT + getUniqueIdentifierName() );
		}
		return createType( Types.REFS_INCOMING_BY_NAME, IDProvider.UidType.CONTENTSTORE_DATA, ( release ? "R$" : "" ) + getUniqueIdentifierName() );
	}

	@Override
	public Type getOutgoingKey( final boolean release )
	{
		if ( this._type == RefType.GID )
		{
			return createType( Types.REFS_OUTGOING_BY_NAME, IDProvider.UidType.CONTENTSTORE_DATA, ( release ? "R$" : "" ) + GID_ID_EXT + getUniqueIdentifierName() );
		}
		return createType( Types.REFS_OUTGOING_BY_NAME, IDProvider.UidType.CONTENTSTORE_DATA, ( release ? "R$" : "" ) + getUniqueIdentifierName() );
	}

	@Override
	public Type getTargetRefsKey( final boolean release )
	{
		if ( this._type == RefType.GID )
		{
			return createType( Types.REFS_TARGET_REFS, IDProvider.UidType.CONTENTSTORE_DATA, ( release ? "R$" : "" ) + GID_ID_EXT + getUniqueIdentifierName() );
		}
		return createType( Types.REFS_TARGET_REFS, IDProvider.UidType.CONTENTSTORE_DATA, ( release ? "R$" : "" ) + getUniqueIdentifierName() );
	}

	@Override
	public String getEntityTypeName()
	{
		return this._entityTypeName;
	}

	/**
	 * Returns a unique name of the referenced content.
	 *
	 * @return Unique name for this reference
	 */
	public String getUniqueIdentifierName()
	{
		// A GID DTO without a UUID falls back to the key-value form, which then ends in "null".
		if ( this._type == RefType.GID && this._gid != null )
		{
			return this._schemaUid + '.' + this._entityTypeName + this._gid.toString();
		}
		return this._schemaUid + '.' + this._entityTypeName + Arrays.toString( this._keyValues );
	}

	@Override
	public boolean equals( final Object obj )
	{
		return obj instanceof ContentRefDTO && equals( (ContentRefDTO) obj );
	}

	/**
	 * Returns {@code true} if the objects are the same.
	 * @param dto The other object.
	 * @return {@code true} if the objects are the same and {@code false} otherwise.
	 */
	protected boolean equals( final ContentRefDTO dto )
	{
		// GID DTOs compare schema, entity type and UUID only. Key-value DTOs compare keys by
		// number, so an array holding Integer 5 equals one holding Long 5. Which comparison
		// applies is chosen by this DTO's type alone.
		return this._schemaUid.equals( dto.getSchemaUid() ) && this._entityTypeName.equals( dto.getEntityTypeName() )
				&& ( this._type == RefType.GID ? Objects.equal( this._gid, dto._gid )
						: this._keyValues == dto._keyValues || this._keyValues != null && dto._keyValues != null && equals( this._keyValues, dto._keyValues ) );
	}

	/**
	 * Checks if two objects are the same.
	 *
	 * @param o1 First object.
	 * @param o2 Second object.
	 * @return {@code true} if both objects are the same and {@code false} otherwise.
	 */
	protected boolean equals( final Object[] o1, final Object[] o2 )
	{
		if ( o1.length != o2.length )
		{
			return false;
		}
		for ( int i = 0; i < o1.length; i++ )
		{
			// Widens each key to long before comparing; an element that is neither Integer nor
			// Long makes the cast throw ClassCastException.
			final long i1 = o1[i] instanceof Integer ? (Integer) o1[i] : (Long) o1[i];
			final long i2 = o2[i] instanceof Integer ? (Integer) o2[i] : (Long) o2[i];
			if ( i1 != i2 )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Only the key values are hashed, not the GID. GID-based DTOs that differ only in GID
		// therefore share a hash, which equals still tells apart. The keys are hashed as
		// Arrays.hashCode does, but an Integer key hashes like the Long key equals matches it with.
		int keyHash = 0;
		if ( this._keyValues != null )
		{
			keyHash = 1;
			for ( final Object value : this._keyValues )
			{
				keyHash = 31 * keyHash + ( value instanceof Integer ? Long.hashCode( (Integer) value ) : Objects.hashCode( value ) );
			}
		}
		return this._schemaUid.hashCode() ^ this._entityTypeName.hashCode() ^ keyHash;
	}

	/**
	 * Returns a string representation of this reference.
	 *
	 * @return String representation.
	 */
	@Override
	public String toString()
	{
		return "ContentRef[" + getUniqueIdentifierName() + ']';
	}

	/**
	 * Checks the key values and returns them as an array.
	 *
	 * @param keyValue Key value for the reference.
	 * @return Array of key values.
	 */
	private static Object[] checkValues( final KeyValue keyValue )
	{
		if ( keyValue == null )
		{
			// A missing key value becomes the single key -1.
			return new Long[] {-1L};
		}
		final List<Object> values = keyValue.getValues();
		// Only Long and Integer keys are accepted, since equals, hashing and save handle just
		// these. A null or any other type throws IllegalArgumentException.
		for ( final Object value : values )
		{
			if ( value == null )
			{
				throw new IllegalArgumentException( "unsupported key-value null" );
			}
			if ( !( value instanceof Long ) && !( value instanceof Integer ) )
			{
				throw new IllegalArgumentException( "unsupported key-value type: " + value.getClass() );
			}
		}
		return values.toArray();
	}

	/**
	 * Get the sort key for references.
	 * In this case 0.
	 * @return 0
	 */
	@Override
	protected int getSortKey()
	{
		return 0;
	}

	/**
	 * Compares this object to the specified object.
	 *
	 * @param o object to compare
	 * @return a negative value, zero or a positive value
	 */
	@Override
	@SuppressWarnings( "unchecked" )
	protected int _compareTo( final RefDTO o )
	{
		// The cast assumes the other DTO is a ContentRefDTO. Order is schema UID, then entity type
		// name, then GID or keys.
		final ContentRefDTO dto = (ContentRefDTO) o;
		int diff = this._schemaUid.compareTo( dto._schemaUid );
		if ( diff != 0 )
		{
			return diff;
		}
		diff = this._entityTypeName.compareTo( dto._entityTypeName );
		if ( diff != 0 )
		{
			return diff;
		}
		// As soon as either DTO has a GID, the order depends only on the GIDs, and a DTO without a
		// GID sorts before one with a GID.
		if ( this._gid != null || dto._gid != null )
		{
			if ( this._gid == null || dto._gid == null )
			{
				return this._gid == null ? -1 : 1;
			}
			return Objects.compare( this._gid, dto._gid );
		}
		// When neither side has a GID, a DTO without keys sorts first. Keys are then compared pair
		// by pair by numeric value, so [3, 9] comes before [3, 12], and the result is 0 when all
		// compared keys match.
		final Object[] ownValues = this._keyValues;
		final Object[] otherValues = dto._keyValues;
		if ( ownValues == null && otherValues == null )
		{
			return 0;
		}
		else if ( ownValues == null )
		{
			return -1;
		}
		else if ( otherValues == null )
		{
			return 1;
		}
		final int len = ownValues.length;
		for ( int i = 0; i < len; i++ )
		{
			if ( ( ownValues[i] instanceof Integer || ownValues[i] instanceof Long ) && ( otherValues[i] instanceof Integer || otherValues[i] instanceof Long ) )
			{
				diff = Long.compare( ( (Number) ownValues[i] ).longValue(), ( (Number) otherValues[i] ).longValue() );
			}
			else
			{
				// Non-numeric keys fall back to their natural ordering.
				diff = ( (Comparable) ownValues[i] ).compareTo( otherValues[i] );
			}
			if ( diff != 0 )
			{
				return diff;
			}
		}
		return 0;
	}

	public static RefDTO[] createTargetRefs( final Schema schema, final Entity entity )
	{
		// An entity with a GID can be reached through both the key-value form and the GID form, so
		// both are returned; otherwise only the key-value form.
		if ( entity.getGid() != null )
		{
			return new RefDTO[]{
					createKeyValueBasedDTO( schema, entity ),
					createGidBasedDTO( schema, entity )
			};
		}
		else
		{
			return new RefDTO[]{createKeyValueBasedDTO( schema, entity )};
		}
	}

	/**
	 * Loads content reference DTOs from binary input.
	 */
	private static final class ContentRefDtoLoader implements RefDtoLoader<ContentRefDTO>
	{
		@Override
		public ContentRefDTO load( final DataInput in ) throws IOException
		{
			return new ContentRefDTO( in );
		}
	}
}
