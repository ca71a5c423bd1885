package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Used to tell different types of references and reference prefixes apart, i.e. MasterTemplateReference,
 * LinkTemplateReference and (FormatTemplate)Reference.
 */
public enum ReferenceType {
	PAGEREF ("pageref", PageRef.UID_TYPE),
	PAGEREFFOLDER ("pagefolder", PageRefFolder.UID_TYPE),
	DOCUMENTGROUP ("docgroup", DocumentGroup.UID_TYPE),
	MEDIA ("media", Media.UID_TYPE),
	MEDIAFOLDER ("mediafolder", MediaFolder.UID_TYPE),
	SCRIPT ("script", Script.UID_TYPE),
	/**
	 * MASTERTEMPLATE and TEMPLATE share the type "template", so the map built below keeps only the
	 * later one, TEMPLATE, for lookups by name.
	 */
	MASTERTEMPLATE ("template", MasterTemplate.UID_TYPE),
	LINKTEMPLATE ("linktemplate", LinkTemplate.UID_TYPE),
	TEMPLATE ("template", FormatTemplate.UID_TYPE);


	/**
	 * Built lazily without synchronisation; concurrent first calls may each build a map, and their
	 * contents are identical.
	 */
	private static Map<String, ReferenceType> ValueMap = null;
	private final String _type;
	private final IDProvider.UidType _uidType;
	private final String _prefix;
	
	private ReferenceType( String type, IDProvider.UidType uidType ) {
		_type = type;
		// The prefix is the type followed by a colon, for example "media:".
		_prefix = type + ':';
		_uidType = uidType;
	}
	
	
	private static Map<String, ReferenceType> map( ) {
		if( null == ValueMap ) {
			ValueMap = new HashMap<String, ReferenceType>() {
				{
					for( ReferenceType r : ReferenceType.values() ) {
						put( r.type(), r );
					}
				}
			};
		}
		
		return ValueMap;
	}
	
	
	/**
	 * Gets the specific type of a given reference or type name.
	 *
	 * @param referenceOrTypeName May be a client-visible naming of a reference or a type name inside a store.
	 * @return The reference type for a given string or null, if nothing was found.
	 */
	public static ReferenceType typeOf( String referenceOrTypeName ) {
		// An exact match such as "media" is tried first; null is looked up safely because HashMap
		// accepts null keys.
		final ReferenceType quickType = map( ).get( referenceOrTypeName );
		if( quickType != null )
			return quickType;
		
		if( null == referenceOrTypeName )
			return null;
		
		// Otherwise the part before the first colon is lower-cased and looked up, e.g.
		// "Media:logo" gives MEDIA.
		final int index = referenceOrTypeName.indexOf( ':' );
		
		final String typeName = -1 == index
								? referenceOrTypeName.toLowerCase( Locale.ENGLISH )
								: referenceOrTypeName.substring( 0, index ).toLowerCase( Locale.ENGLISH );
		return map( ).get( typeName );
	}
	
	
	/**
	 * Returns the type of a given uid type.
	 *
	 * @param uidType {@link IDProvider.UidType}, representing a type like document group or media.
	 * @return The type of the given uid type or null, if nothing was found.
	 */
	public static ReferenceType typeOf( final IDProvider.UidType uidType ) {
		for( ReferenceType referenceType : ReferenceType.values( ) ) {
			// Returns the first constant with a matching uid type, following declaration order.
			if( referenceType .getUidType( ).equals( uidType ) ) {
				return referenceType;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the prefix of this type.
	 *
	 * @return The prefix of a reference type, prepended to the proper reference.
	 * @see ReferenceType#type
	 */
	public String prefix( ) {
		return _prefix;
	}
	
	
	/**
	 * Returns the foreign representation of the current type.
	 *
	 * @return The foreign type representation.
	 * @see ReferenceType#prefix
	 */
	public String type( ) {
		return _type;
	}
	
	
	/**
	 * Tells if a given reference name holds this type.
	 *
	 * @param referenceName The foreign reference name.
	 * @return true, if the reference name starts with this type's prefix, otherwise false.
	 */
	public boolean isTypeOf( String referenceName ) {
		// The match is case-sensitive, unlike the lookup by name in typeOf.
		return null != referenceName && referenceName.startsWith( _prefix );
	}
	
	
	/**
	 * Strips the current type from the given reference.
	 *
	 * @param referenceName The foreign reference name.
	 * @return The stripped name, or null if the reference name doesn't hold this type.
	 */
	public String strip( String referenceName ) {
		return isTypeOf( referenceName ) ? referenceName.substring( _prefix.length( ) ) : null;
	}
	
	
	/**
	 * Returns the {@link IDProvider.UidType} for this {@link ReferenceType}.
	 *
	 * @return The uid type of this reference type.
	 */
	public IDProvider.UidType getUidType( ) {
		return _uidType;
	}
}
