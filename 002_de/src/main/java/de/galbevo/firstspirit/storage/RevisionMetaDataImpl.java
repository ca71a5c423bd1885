package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.storage.File;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Collects the changes of one revision. Every collection is concurrent, so adders may run on
 * different threads. The char constants are markers in the persisted format, so changing their
 * values breaks reading data that was already written.
 */
public class RevisionMetaDataImpl implements RevisionMetaData
{
	private static final long						serialVersionUID		= 1L;
	/**
	 * The version number indicating a pre revision action backup meta data version. Here only the
	 * action type is stored in the 4 Bytes of the integer flag.
	 */
	static final char								VERSION_1				= '1';
	/** Indicates a version which supports a serialized form of the action. */
	static final char								VERSION_2				= '2';
	/**
	 * The latest version. This is the version indicating a current / new backup meta data version.
	 */
	static final char								LAST_VERSION			= VERSION_2;
	/** String for the xml tag with storage information. */
	static final String								STORAGE_TAG				= "STORAGEFILES";
	/** String for the xml tag for a single storage file. */
	static final String								FILE_TAG				= "FILE";
	/** String for the xml attribute revision id. */
	static final String								REVISION_ID_ATTR		= "revisionId";
	/** Separator char to flag the beginning of storage files. */
	static final char								STORAGE_FLAG			= 'S';
	/**
	 * Separator char to flag the beginning of store element changes aka store operation
	 * information per revision.
	 */
	static final char								STORE_ELEMENT_CHANGE_FLAG	= 'C';
	/** Separator char to flag the end of the stream. */
	static final char								END_BYTE				= 'x';
	/** The version flag to indicate the stored change types. */
	static final char								CHANGE_TYPE_VERSION_2	= '2';
	/** Separator char to flag the beginning of a basic element info. */
	protected static final char						ELEMENT_INFO_FLAG		= 'B';
	/** Separator char to flag the beginning of an action object. */
	static final char								OPERATION_TYPE_FLAG		= 'A';
	/**
	 * Marker written when a revision has no operation.
	 */
	static final char								OPERATION_TYPE_MISSING	= '0';
	/**
	 * The version which uses the operation class to store all supported data.
	 */
	static final char								ACTION_TYPE_VERSION_1	= VERSION_1;
	/** The list of files having changed in this revision. */
	private final ConcurrentLinkedQueue<File>		_storageFiles;
	/** The operation performed on this revision. */
	private final AtomicReference<RevisionOperationImpl<?>>	_operation;
	/** The revision id. */
	private final long								_revisionId;
	/** The list of store elements having changed in this revision. */
	private final ConcurrentMap<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>>	_storeElementChanges;

	/**
	 * Create a new RevisionMetaDataImpl using the specified revision id. As default every elements
	 * in this instance are not null - except for the action object! You have to set this object to
	 * return a non null value via {@link #getOperation()}.
	 *
	 * @param revisionId
	 *            the revision id
	 */
	public RevisionMetaDataImpl( final long revisionId )
	{
		_revisionId = revisionId;
		_storageFiles = new ConcurrentLinkedQueue<>();

		_operation = new AtomicReference<>();
		_storeElementChanges = new ConcurrentHashMap<>();
	}

	public long getRevisionId()
	{
		return _revisionId;
	}

	@Override
	public Collection<File> getFiles()
	{
		// The returned view is read-only but still shows files that are added later.
		return Collections.unmodifiableCollection( _storageFiles );
	}

	@Override
	public Map<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> getChangedStoreElements()
	{
		return Collections.unmodifiableMap( _storeElementChanges );
	}

	/**
	 * Adds a file to the list of changed files in this revision.
	 *
	 * @param file
	 *            the changed file
	 */
	void addFile( final File file )
	{
		_storageFiles.add( file );
	}

	/**
	 * Add the the necessary information to track the store element change caused by this revision.
	 * This will add the detail object to the map with the proper change type.
	 *
	 * @param elementIdent the key
	 * @param changeDetail the change information
	 */
	void addStoreElementChangeInfo(final BasicElementInfo elementIdent, final RevisionChangeDetail changeDetail)
	{
		// Get-or-create done without locking. If another thread inserts the map first, putIfAbsent
		// returns that map and the one built here is thrown away. The detail is always put into
		// whichever map ended up stored.
		Map<ChangeType, RevisionChangeDetail> changeType2Changes = _storeElementChanges.get(elementIdent);
		if (changeType2Changes == null) {
			changeType2Changes = new ConcurrentHashMap<>();
		}
		final Map<ChangeType,RevisionChangeDetail> existingChangesMap = _storeElementChanges.putIfAbsent(elementIdent, changeType2Changes);
		if (existingChangesMap != null) {
			changeType2Changes = existingChangesMap;
		}
		// Only one detail is kept per change type and element. A second detail of the same type
		// replaces the first.
		changeType2Changes.put(changeDetail.getChangeType(), changeDetail);
	}

	/**
	 * Add the performed action if there is any.
	 *
	 * @param action the performed action
	 */
	void setOperation( final RevisionOperationImpl action )
	{
		_operation.set( action );
	}

	/**
	 * Get the executed operation in this revision. Might be {@code null} if no operation has been
	 * set.
	 *
	 * @return the action or {@code null}
	 */
	@Override
	public RevisionOperationImpl<?> getOperation()
	{
		final RevisionOperationImpl action = _operation.get();
		// Returns a clone so callers cannot swap the stored instance. RevisionOperationImpl.clone
		// is shallow, though, so the element set is shared.
		return action != null ? action.clone() : null;
	}

	@Override
	public String toString()
	{
		return "RevisionMetaData (revision=" + _revisionId + ", files=" + _storageFiles.size() + ')';
	}

	public String toXml()
	{
		final StringBuilder builder = new StringBuilder( 3000 );

		builder.append( "<METADATA " ).append( REVISION_ID_ATTR ).append( "=\"" ).append( _revisionId ).append(
		    "\">\n" );

		// storage files
		builder.append( '\t' ).append( '<' ).append( STORAGE_TAG );
		// The file count is needed for the size attribute of the opening tag, so the FILE tags are
		// built in a separate buffer first. Store element changes and the operation are not
		// written to the XML.
		int count = 0;
		final StringBuilder files = new StringBuilder(250);
		for( final File storageFile : _storageFiles )
		{
			count++;

			files.append( "\t\t" ).append( '<' ).append( FILE_TAG ).append( " id=\"" ).append( storageFile.getId() ).
					append( '"' );
			files.append( " type=\"" ).append( storageFile.getType().toString() ).append( "\"" );
			files.append( "/>\n" );
		}
		builder.append( " size=\"" ).append( count ).append( "\">\n" );
		builder.append( files.toString() );
		builder.append( '\t' ).append( '<' ).append( '/' ).append( STORAGE_TAG ).append( ">\n" );

		builder.append( "</METADATA>" );

		return builder.toString();
	}

	/**
	 * Replaces the store element change object. Used by the backup to import data from other
	 * revision backups without revision ids. Performs the modification in the data structure
	 * without changing the revision reference. This should only be used by the RepositoryManager!
	 *
	 * @param elementChanges the changes map to copy the entries from
	 */
	void replaceStoreElementChanges( final Map<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> elementChanges )
	{
		// The map is cleared and refilled in place so that existing references to this instance
		// stay valid. Readers running at the same time may see an empty or partly filled map.
		_storeElementChanges.clear();
		_storeElementChanges.putAll( elementChanges );
	}

	/**
	 * Replaces the list of storage files. Used by the backup to export for other import into storage with different
	 * revision ids. Performs the modification in the data structure without changing the revision reference. This
	 * should only be used by the RepositoryManager!
	 *
	 * @param storageFiles the containing file objects
	 */
	void replaceStorageFiles( final List<File> storageFiles )
	{
		// The same in-place replacement applies to the file queue.
		_storageFiles.clear();
		_storageFiles.addAll( storageFiles );
	}
}
