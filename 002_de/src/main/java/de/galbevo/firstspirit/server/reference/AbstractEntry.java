/*
 * Base for reference entries that wrap a RefDTO together with a release flag and an optional user
 * service. Subclasses supply the DTO and the store type and may fill the cached object reference.
 * This class derives type codes, display text, equality, hashing and ordering from those parts,
 * and asks the ReferenceManager for the incoming usages of the DTO. The user service is transient,
 * so a deserialized entry has none until setUserService is called. Both setUserService and refresh
 * drop the cached object.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Abstract representation of a reference between two elements.
 */
public abstract class AbstractEntry<T> implements ReferenceEntry
{

	private static final long serialVersionUID = 2255304168009671555L;

	/**
	 * Empty references array.
	 */
	public static final ReferenceEntry[] EMPTY_REFERENCES = new ReferenceEntry[0];

	/**
	 * Indicates, whether the reference is rendered on the release state.
	 */
	private final boolean _release;

	/**
	 * The user service used to resolve the referenced object and its usages.
	 */
	protected transient UserService _userService;

	/**
	 * Cached reference to the referenced object.
	 */
	protected Reference<T> _objectRef;

	/**
	 * Initial creation of the Abstract Entry.
	 *
	 * @param userService The UserService instance.
	 * @param release Boolean flag for release mode.
	 */
	AbstractEntry( final UserService userService, final boolean release )
	{
		this._userService = userService;
		this._release = release;
	}

	/**
	 * Gets the referenced element, if it is an {@link IDProvider}.
	 *
	 * @return The referenced element or {@code null}.
	 */
	@Override
	public IDProvider getReferencedElement()
	{
		final T element = getReferencedObject();
		return element instanceof IDProvider ? (IDProvider) element : null;
	}

	/**
	 * Gets the referenced element from the cache, if it is an {@link IDProvider}.
	 *
	 * @return The cached referenced element or {@code null}.
	 */
	public IDProvider getReferencedElementIfCached()
	{
		final T element = getReferencedObjectIfCached();
		return element instanceof IDProvider ? (IDProvider) element : null;
	}

	@Override
	public T getReferencedObject()
	{
		return this._objectRef != null ? this._objectRef.get() : null;
	}

	T getReferencedObjectIfCached()
	{
		return this._objectRef != null ? this._objectRef.get() : null;
	}

	@Override
	public ReferenceEntry[] getUsages()
	{
		// Without a user service, as after deserialization since the field is transient, no lookup
		// is possible and an empty array is returned.
		if ( this._userService != null )
		{
			final long projectId = this._userService.getProject().getId();
			final ReferenceManager refMgr = (
					(ManagerProvider) this._userService.getConnection()
			).getManager( ReferenceManager.class );

			// Asks for all references pointing at this entry's DTO within the current project and
			// in this entry's release state. Each result is wrapped into a new entry sharing the
			// same user service and release flag.
			final Set<RefDTO> refDTOs = refMgr.getIncomingReferences( projectId, Long.MAX_VALUE, new RefDTO[]{getDTO()}, this._release );
			final List<ReferenceEntry> refEntries = new ArrayList<>( refDTOs.size() );
			for ( final RefDTO refDTO : refDTOs )
			{
				refEntries.add( ReferenceUtil.createReferenceEntry( this._userService, this._release, refDTO ) );
			}
			return refEntries.toArray( new ReferenceEntry[refEntries.size()] );
		}
		return new ReferenceEntry[0];
	}

	@Override
	public boolean getRelease()
	{
		return this._release;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType()
	{
		return getType( getStoreType() );
	}

	/**
	 * Maps a store type to its reference type constant. Store types not listed yield 0, for which
	 * isType is false whatever mask is passed.
	 */
	public static int getType( final Store.Type type )
	{
		switch ( type )
		{
			case CONTENTSTORE:
				return ReferenceEntry.CONTENT_STORE_REFERENCE;
			case GLOBALSTORE:
				return ReferenceEntry.GLOBAL_STORE_REFERENCE;
			case MEDIASTORE:
				return ReferenceEntry.MEDIA_STORE_REFERENCE;
			case PAGESTORE:
				return ReferenceEntry.PAGE_STORE_REFERENCE;
			case SITESTORE:
				return ReferenceEntry.SITE_STORE_REFERENCE;
			case TEMPLATESTORE:
				return ReferenceEntry.TEMPLATE_STORE_REFERENCE;
			default:
				return 0;
		}
	}

	/**
	 * This is not the inverse of getType, because several reference types fold onto one store. For
	 * example SITE_STORE_FOLDER_REFERENCE gives SITESTORE, which getType maps back to
	 * SITE_STORE_REFERENCE. Any unlisted code throws IllegalArgumentException.
	 */
	public static Store.Type getStoreType( final int type )
	{
		switch ( type )
		{
			case ReferenceEntry.PAGE_STORE_REFERENCE:
				return Store.Type.PAGESTORE;
			case ReferenceEntry.SITE_STORE_REFERENCE:
			case ReferenceEntry.SITE_STORE_FOLDER_REFERENCE:
				return Store.Type.SITESTORE;
			case ReferenceEntry.MEDIA_STORE_REFERENCE:
				return Store.Type.MEDIASTORE;
			case ReferenceEntry.TEMPLATE_STORE_REFERENCE:
			case ReferenceEntry.RENDER_TEMPLATE_REFERENCE:
			case ReferenceEntry.SCRIPT_REFERENCE:
				return Store.Type.TEMPLATESTORE;
			case ReferenceEntry.GLOBAL_STORE_REFERENCE:
				return Store.Type.GLOBALSTORE;
			case ReferenceEntry.CONTENT_STORE_REFERENCE:
				return Store.Type.CONTENTSTORE;
			default:
				throw new IllegalArgumentException( "unknown reference type: " + type );
		}
	}

	protected static UserService getUserService( final IDProvider element )
	{
		// Only DefaultStoreElement instances yield a user service here; any other element,
		// including null, yields null.
		return element instanceof DefaultStoreElement ? ( (AbstractStoreElement) element ).getUserService() : null;
	}

	protected boolean isBroken( final IDProvider element )
	{
		// An element counts as broken when it could not be resolved (null) or has been deleted.
		return element == null || element.isDeleted();
	}

	public void setUserService( final UserService userService )
	{
		this._userService = userService;
		// Clears the cached object so that none loaded through the previous service is returned
		// after the switch.
		this._objectRef = null;
	}

	/**
	 * Checks, whether this reference is of the specified {@code type}.
	 *
	 * @param type The type to check.
	 * @return {@code true} if the reference is of the specified type, {@code false} otherwise.
	 */
	@Override
	public boolean isType( final int type )
	{
		// Treats the argument as a bit mask, so the entry matches whenever its type shares at
		// least one bit with it.
		return ( getType() & type ) > 0;
	}

	/**
	 * Returns the data transfer object referenced by this reference.
	 *
	 * @return The referenced DTO
	 */
	public abstract RefDTO getDTO();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// A current-state, non-remote entry prints as SimpleName[dto,C]; a release entry of a
		// remote reference prints as SimpleName[dto,R,remote].
		return getClass().getSimpleName() + '[' + getDTO() + ',' + ( getRelease() ? 'R' : 'C' ) + ( isRemote() ? ",remote" : "" ) + ']';
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayText()
	{
		final String refString = getReferenceString();
		final long id = getId();
		// With text "" and id 42 the result is " [42]". With text null and id 7 it is the
		// localized unknown label plus " [7]". With text "Home" it is just "Home". Empty text is
		// returned unchanged only when the id is 0 or less.
		return refString != null && ( refString.length() > 0 || id <= 0 ) ? refString :
				( refString != null ? refString : CMSResourceBundle.getString( "fs-resource.fs.client.ReferenceGraph_Unknown" ) ) + " ["
						+ String.valueOf( id ) + ']';
	}

	@Override
	public String getRemote()
	{
		return null;
	}

	@Override
	public void refresh()
	{
		this._objectRef = null;
	}

	/**
	 * Strips everything up to and including the first colon, so "a:b" gives "b" and "a:b:c" gives
	 * "b:c". A name without a colon is returned as is.
	 */
	static String cleanup( final String refName )
	{
		if ( refName == null )
		{
			return null;
		}
		int delimiterIndex = refName.indexOf( ':' );
		if ( delimiterIndex == -1 )
		{
			return refName;
		}
		return refName.substring( delimiterIndex + 1 );
	}

	public void unmarkUnavailable()
	{
	}

	@Override
	public String getCategory()
	{
		return null;
	}

	@Override
	public int hashCode()
	{
		// Hashes the DTO, release flag and remote flag that equals compares, so equal entries hash
		// alike.
		return HashCodeBuilder.hash( HashCodeBuilder.hash( getDTO().hashCode(), getRelease() ), isRemote() );
	}

	@Override
	public boolean equals( final Object obj )
	{
		return obj instanceof AbstractEntry && equalIgnoringRelease( (AbstractEntry) obj ) && getRelease() == ( (AbstractEntry) obj ).getRelease();
	}

	/**
	 * Entries of the same concrete class with equal DTOs and the same remote flag match here, even
	 * if one is in release state and the other in current state.
	 */
	public boolean equalIgnoringRelease( final AbstractEntry<?> obj )
	{
		return obj.getClass() == getClass() && getDTO().equals( obj.getDTO() ) && isRemote() == obj.isRemote();
	}

	@Override
	public int compareTo( final ReferenceEntry o )
	{
		// Orders by class name first, so the cast below only runs once both entries have the same
		// class name. The DTOs come next, and the release comparison is reversed in the last step.
		final int clazz = Objects.compare( NullSafe.getClassname( this ), NullSafe.getClassname( o ) );
		if ( clazz != 0 )
		{
			return clazz;
		}

		final int dto = Objects.compare( getDTO(), ( (AbstractEntry) o ).getDTO() );
		if ( dto != 0 )
		{
			return dto;
		}

		return -Objects.compare( getRelease(), o.getRelease() );
	}

	/**
	 * Does nothing by default. Subclasses register what they need loaded with the BulkLoader,
	 * which calls this only for entries whose object is not yet cached.
	 */
	void bulkLoad( final BulkLoader bulkLoader )
	{
	}

}
