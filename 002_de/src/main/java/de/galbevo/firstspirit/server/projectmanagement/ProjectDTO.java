package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.VersionManager;
import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.project.MetadataDescription;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.mediamanagement.MediaConstraintsDTO;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * module implementation of a project
 */
public final class ProjectDTO implements de.galbevo.common.Cloneable<ProjectDTO>, XMLSerializerHook, Serializable
{
	/* table with ids of every user in project */
	Collection<Long> m_everyone = new HashSet<>();

	private UUID _uuid;

	/* should a permission check be done on page operations? */
	boolean m_checkPermissions = true;
	/* should the "released" field be used? */
	boolean m_useRelease = true;
	/* backup flags */
	boolean m_createBackup = true;
	boolean m_createSiteStoreBackup = true;
	boolean m_createPictureBackup = true;
	boolean m_createFileBackup = true;
	/* link to show for broken links */
	String m_brokenLinkPage;
	String m_brokenLinkMedia;
	/* the alternative page (UID) for not translated pages */
	String m_notTranslatedAlternativePage;
	int m_notranslationstrategy = 0;
	/* name of project */
	String m_name;
	/* description of project */
	String m_description;
	/* id of project */
	long m_id = -1;
	/* revision id of project */
	volatile long _revisionId;
	/* is project active? */
	boolean m_active = true;
	/* layers of the project */
	List<String> m_layers = new ArrayList<>();
	List<String> m_readOnlyLayers = new ArrayList<>();
	List<String> m_noSchemaSyncLayers = new ArrayList<>();
	/* configured remote project access */
	List<RemoteProjectConfiguration> m_remoteProjectConfigs = new ArrayList<>();
	/* type of store for media */
	int m_storeTypeMedia;
	/* e-Mail account for tasks */
	String m_email;
	/* version of server - major */
	String m_serverMajorVersion;
	/* version of server - minor */
	String m_serverMinorVersion;
	/* build version of server */
	long m_serverBuild = VersionManager.getBuildVersion();

	/* use database to store data xml files? */
	boolean m_useDatabase;
	/* should a comment be generated? */
	boolean m_generateComment = true;
	/* allow everyone to access project? */
	boolean m_allowEveryone;
	/* deny access for server admin */
	boolean _barAdmin;
	/* what is the strategy for deployment errors? */
	/* 1 = always deploy, 2 = deploy only without warnngs, 3 = never deploy (if errors) */
	int m_deploy_only_if = 2;
	/* maximum allowed number of warnings for successful deployment */
	int m_maximum_warning_count = 100;
	/* create e-mail for completed task? */
	boolean m_createMailForTask = true;
	/* HTMLEncoding (should be ISO-8859-1) */
	String m_HTMLEncoding = "ISO-8859-1";
	/* use page relative or absolute (to content root relative) links in generated HTML content? */
	boolean m_absoluteLinks;
	/* use preview servlet (or seamless preview?) */
	boolean m_usePreviewServlet;
	/* statistics */
	Date m_lastModified;
	int m_generationCount;
	int m_deploymentCount;
	long m_averagePageGenerationTime;
	long m_averageGenerationTime;
	long m_statistisStartTime = System.currentTimeMillis();
	/* use login for preview servlet */
	boolean usePreviewLogin;
	/* username for preview login */
	String previewLoginUser = "";
	/* password for preview login (encrypted!) */
	String previewLoginPass = "";
	/* total amount of all disk space in Bytes */
	long m_quotaHDD = -1;
	/* number of generated pages */
	long m_quotaPages = -1;
	/* notification mail for quota warnings */
	String m_quotaMail = "";
	/* name for proxy settings for update check */
	String m_proxyName = "";
	/* username for proxy settings */
	String m_proxyUser = "";
	/* password for proxy settings */
	String m_proxyPass = "";
	/* id of template for Metadata information Pages/PageFolders */
	long m_metadataTemplateId = -1;
	/* id of template to render redirect pages */
	private long _redirectTemplate = -1;
	/* id of default webedit page folder	 */
	private long _webeditSystemFolder = -1;
	/* id of default webedit page template	 */
	private long _webeditDefaultTemplate = -1;
	/* id of default webedit workflow	 */
	private long _webeditDefaultWorkflow = -1;
	/* predefined folder for secure media */
	String m_secureMediaFolder;
	/* variable name for permissions of private media under "m_secureMediaFolder" */
	String m_permissionVar;
	/* URL to access secured media files - to pregenerate secure URL */
	String m_secureAccessURL = "";
	/* use secure access for all media referenced from project pages? */
	boolean _secureDefaultAllow;
	/* id of template set to use within webedit project (appears as default) */
	long m_webeditTemplateSet = -1;
	/* is project webedit version (or classic version) */
	boolean m_useWebEdit;
	/* name of stylesheet used for webedit */
	String m_webeditTheme;
	/* counter for project specific PageIdentifiers */
	private volatile long m_projectIdCounter;
	/* generate all target references in project.pub as external links? */
	boolean m_renderExternalLinks;
	/* references for dataXML have been calculated (always true) */
	private final boolean m_referencesCalculated = true;
	/**
	 * Handed out only as a clone by getMediaConstraintsDTO. setMediaConstraintsDTO stores the
	 * given object itself.
	 */
	private MediaConstraintsDTO _mediaConstraints;

	boolean _enableMediaSizeLimit;

	boolean _enableMediaExtRestrictions;

	boolean _enableMediaStrictMimeCheck;
	private int _maximumApplicationWidth = -1;
	private InlinePreviewConstraintsDTO _inlinePreviewConstraints;
	/**
	 * specifies whether uids of existing objects may be changed
	 */
	private boolean _allowUidChanges = true;
	/**
	 * specifies whether "language hiding" may be used
	 */
	private boolean _allowLanguageHiding;
	/**
	 * specifies whether the usage of non-polyglot data in polyglot data hierarchies should be forbidden
	 */
	private boolean _forbidPolyglotDataHierarchy;

	private ActionConfigurationDTO _actionConfiguration;
	// List of allowed web edit applications (used when _checkAllowedApplications is set to true)
	private List<String> _allowedApplications;
	// Set whether the allowed application list is checked in webedit
	private boolean _checkAllowedApplications;

	/**
	 * Java deserialization of stored instances only succeeds while this number stays the same.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Used only in afterLoad, where entries stored under this key are moved to the WEBEDIT scope
	 * key.
	 */
	private static final String WEBSCOPE_WEBEDIT4 = "WEBEDIT5";

	/**
	 * This constructor leaves _languageList, _templateSets, _previewViewports, _mediaConstraints
	 * and _actionConfiguration null. afterLoad or the lazy getters fill them in.
	 * _forbidPolyglotDataHierarchy stays false here, while the other constructor sets it to true.
	 */
	public ProjectDTO()
	{
		// Stamps the running server's version. importProperties may later overwrite it with the
		// source project's version.
		updateVersion();
		_externalGroups = new ArrayList<>();
		_metadataDescriptions = new ArrayList<>();
		_groups = new ArrayList<>();
		_activeWebServer = new HashMap<>();
		_selectedWebServer = new HashMap<>();
		_webAppsConfigChanged = new HashMap<>();
		_pluggabilitySetting = new EnumMap<>( WebEnvironment.WebScope.class );
		// Every scope gets an explicit entry, so the EnumMap is complete from the start. The
		// fallback in getPluggabilitySetting then only matters for maps loaded without an entry.
		for ( WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values() )
		{
			setPluggabilitySetting( webScope, WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING );
		}
		_revisionComments = new HashMap<>();
		_editorialLanguages = new ArrayList<>();
		_resolutionList = fixResolutions( null );
	}

	/**
	 * The languages list is kept by reference, not copied, and its first entry may get the master
	 * flag. A null or empty list is replaced by a single German language.
	 */
	ProjectDTO( long id, String name, String description, List<LanguageDTO> languages )
	{
		updateVersion();
		m_name = name;
		m_description = description;
		m_id = id;
		_groups = new ArrayList<>();
		_externalGroups = new ArrayList<>();
		_metadataDescriptions = new ArrayList<>();
		if ( ( languages != null ) && ( !languages.isEmpty() ) )
		{
			_languageList = languages;
		}
		else
		{
			_languageList = new ArrayList<>();
			_languageList.add( new LanguageDTO( "DE", "Deutsch", Locale.GERMANY ) );
		}

		_editorialLanguages = new ArrayList<>();
		// The editorial list is a separate list but holds the same LanguageDTO objects. The master
		// flag set below is therefore visible through both lists.
		_editorialLanguages.addAll( _languageList );

		// if no master language is set, the first language becomes the master language
		boolean masterLanguageSet = false;
		for( LanguageDTO lang : _languageList )
		{
			if ( lang.isMasterLanguage() )
			{
				masterLanguageSet = true;
				break;
			}
		}
		if ( ! masterLanguageSet )
		{
			// Index 0 exists because _languageList was made non-empty above.
			_languageList.get( 0 ).setMasterLanguage( true );
		}

		// supported resolutions
		_resolutionList = fixResolutions( null );

		// preview urls
		_activeWebServer = new HashMap<>();
		_selectedWebServer = new HashMap<>();
		_webAppsConfigChanged = new HashMap<>();
		_pluggabilitySetting = new EnumMap<>( WebEnvironment.WebScope.class );
		for ( WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values() )
		{
			setPluggabilitySetting( webScope, WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING );
		}
		_revisionComments = new HashMap<>();
		// delete workflow
		_deleteWorkflow = null;
		// Media constraints
		_mediaConstraints = new MediaConstraintsDTO();
		// ForbidPolyglotDataHierarchy
		_forbidPolyglotDataHierarchy = true;
		// ActionConfiguration
		_actionConfiguration = new ActionConfigurationDTO();
	}

	public String getName()
	{
		return m_name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getEMail()
	{
		return m_email;
	}

	public void setEMail( String email )
	{
		m_email = email;
	}

	public long getID()
	{
		return m_id;
	}

	/**
	 * _revisionId is volatile, so this read without locking sees the latest write.
	 */
	public long getRevisionId()
	{
		return _revisionId;
	}

	void setRevisionId( long revisionId )
	{
		_revisionId = revisionId;
	}

	/**
	 * use _languageList, do not use m_languages;
	 */
	@Deprecated
	private transient Vector m_languages;
	/**
	 * use _languageList, do not use _languages;
	 */
	@Deprecated
	private transient LanguageDTO[] _languages;
	/**
	 * language list for site
	 */
	private List<LanguageDTO> _languageList;

	public List<LanguageDTO> getLanguages()
	{
		return _languageList;
	}

	public void addLanguage( LanguageDTO language )
	{
		// Duplicates are found with LanguageDTO.equals and cause an exception rather than being
		// ignored.
		if ( _languageList.contains( language ) )
		{
			throw new IllegalArgumentException( "Language '" + language.getAbbreviation() + "' already exists in project '" + getName() + "' !" );
		}

		_languageList.add( language );
	}

	public boolean removeLanguage( LanguageDTO remlang )
	{
		return _languageList.remove( remlang );
	}

	public void setLanguages( List<LanguageDTO> languages1 )
	{
		// null and empty lists are rejected with a message naming the project. An accepted list is
		// kept by reference. Master flags and editorial languages are not adjusted.
		if ( ( languages1 == null ) || ( languages1.isEmpty() ) )
		{
			StringBuilder buf = new StringBuilder( 64 );
			buf.append( "project '" );
			buf.append( getName() );
			buf.append( "' / '" );
			buf.append( getDescription() );
			buf.append( "', id = " );
			buf.append( getID() );
			buf.append( ": call to setLanguages with empty language list!" );
			throw new IllegalArgumentException( buf.toString() );
		}
		_languageList = languages1;
	}

	/**
	 * set the master language and remove the master languages in other languages if set
	 *
	 * @param language the language that should become the new master language
	 */
	public void setMasterLanguage( LanguageDTO language )
	{
		if ( _languageList != null )
		{
			for( LanguageDTO current : _languageList )
			{
				current.setMasterLanguage( current.equals( language ) );
			}
		}
	}

	// ++ ProjectProperty showRefName
	private boolean _showReferenceNames = true;

	public boolean showReferenceNames()
	{
		return _showReferenceNames;
	}

	public void setShowReferenceNames( boolean showRefNames )
	{
		_showReferenceNames = showRefNames;
	}
	// -- ProjectProperty - showRefName

	public List<LanguageDTO> getEditorialLanguages()
	{
		return _editorialLanguages;
	}

	public void addEditorialLanguage( LanguageDTO language )
	{
		_editorialLanguages.add( language );
	}

	public boolean removeEditorialLanguage( LanguageDTO remlang )
	{
		return _editorialLanguages.remove( remlang );
	}

	public void setEditorialLanguages( List<LanguageDTO> languages1 )
	{
		// The argument is copied, so later changes to it do not affect this project. A null
		// argument throws a NullPointerException.
		_editorialLanguages = new ArrayList<>( languages1 );
	}

	// -- ProjectProperty - editorialLanguages



	private List<LanguageDTO> _editorialLanguages;

	/**
	 * Supported resolutions.
	 * Always contains the {@linkplain ResolutionDTO ORIGINAL_RESOLUTION}.
	 */
	private List<ResolutionDTO> _resolutionList;

	@Deprecated
	private transient Vector m_resolutions;

	@Deprecated
	private transient ResolutionDTO[] _resolutions;

	/**
	 * This internal method removes <code>null</code> entries and ensures
	 * the {@linkplain ResolutionDTO ORIGINAL_RESOLUTION} is contained.
	 */
	private static List<ResolutionDTO> fixResolutions( List<ResolutionDTO> resolutions )
	{
		// Returns a new list that always contains ORIGINAL_RESOLUTION. Nulls are removed from the
		// passed list itself, one by one until remove(null) returns false. For example, [A, null,
		// B] becomes [ORIGINAL_RESOLUTION, A, B]. If ORIGINAL_RESOLUTION is already present, the
		// order is kept.
		final List<ResolutionDTO> copy;
		if ( resolutions == null )
		{
			copy = new ArrayList<>( 1 );
			copy.add( ResolutionDTO.ORIGINAL_RESOLUTION );
		}
		else
		{
			// remove all "null"
			while ( resolutions.remove( null ) )
			{
			}
			if ( !resolutions.contains( ResolutionDTO.ORIGINAL_RESOLUTION ) )
			{
				// One extra slot for ORIGINAL_RESOLUTION, which goes first.
				copy = new ArrayList<>( resolutions.size() + 1 );
				copy.add( ResolutionDTO.ORIGINAL_RESOLUTION );
				copy.addAll( resolutions );
			}
			else
			{
				copy = new ArrayList<>( resolutions );
			}
		}

		return copy;
	}

	public void setResolutions( List<ResolutionDTO> resolutions )
	{
		// The argument list is changed in place by the null removal. The stored list is a separate
		// copy.
		_resolutionList = fixResolutions( resolutions );
	}

	public List<ResolutionDTO> getResolutions()
	{
		return _resolutionList;
	}

	ResolutionDTO getResolutionByName( String resName )
	{
		// This is a linear search where the first name match wins. A null resName never matches.
		for ( ResolutionDTO res : _resolutionList )
		{
			if ( res.getName().equals( resName ) )
			{
				return res;
			}
		}
		return null;
	}

	/**
	 * Returns the existing resolution for a name, so repeated calls yield the same instance. A new
	 * resolution is appended at the end of the list.
	 */
	ResolutionDTO createResolution( String name, String description )
	{
		ResolutionDTO res = getResolutionByName( name );
		if ( res == null )
		{
			res = new ResolutionDTO( 0, 0, name, description );
			_resolutionList.add( res );
		}
		return res;
	}

	public boolean removeResolution( ResolutionDTO resolution )
	{
		return _resolutionList.remove( resolution );
	}


	// -- ProjectProperty - supportedResolutions

	//
	// ---------- [start] metadata descriptions ----------
	//
	/**
	 * Metadata descriptions.
	 */
	private List<MetadataDescriptionDTO> _metadataDescriptions;

	/**
	 * Returns the {@linkplain MetadataDescriptionDTO metadata descriptions} supported by this project.
	 */
	public List<MetadataDescriptionDTO> getMetadataDescriptions()
	{
		// Created on demand because setMetadataDescriptions accepts null.
		if ( _metadataDescriptions == null )
		{
			_metadataDescriptions = new ArrayList<>();
		}
		return _metadataDescriptions;
	}

	/**
	 * Update {@link #getMetadataDescriptions() metadata descriptions}.
	 */
	public void setMetadataDescriptions( List<MetadataDescriptionDTO> descriptions )
	{
		_metadataDescriptions = descriptions;
	}

	MetadataDescriptionDTO getMetadataDescription( MetadataDescription.MetadataType type )
	{
		for ( MetadataDescriptionDTO description : getMetadataDescriptions())
		{
			if ( description.getAssociatedType() == type )
			{
				return description;
			}
		}
		return null;
	}

	/**
	 * Get-or-create per type, so adding only through this method keeps at most one description per
	 * MetadataType.
	 */
	MetadataDescriptionDTO createMetadataDescription( MetadataDescription.MetadataType type )
	{
		MetadataDescriptionDTO dto = getMetadataDescription( type );
		if ( dto == null )
		{
			dto  = new MetadataDescriptionDTO( type );
			if ( _metadataDescriptions == null )
			{
				_metadataDescriptions = new ArrayList<>();
			}
			_metadataDescriptions.add( dto );
		}
		return dto;
	}

	/**
	 * Remove a {@linkplain MetadataDescriptionDTO metadata description} from this project.
	 *
	 * @param description The {@linkplain MetadataDescriptionDTO metadata description} to remove from the project.
	 *
	 * @return {@code true}, if the collection contained the description, otherwise {@code false}
	 */
	public boolean removeMetadataDescription( MetadataDescriptionDTO description )
	{
		return _metadataDescriptions != null && _metadataDescriptions.remove( description );
	}
	//
	// ---------- [end] metadata descriptions ----------
	//

	// ----------------------------- ExternalGroup start ----------
	private List<ExternalGroupDTO> _externalGroups;

	public List<ExternalGroupDTO> getExternalGroups()
	{
		return _externalGroups;
	}
	// ----------------------------- ExternalGroup end ----------

	/**
	 * indicates if the user is a member of the project
	 */
	public boolean isMember( UserDTO dto, boolean serverAdmin )
	{
		// The server admin case is decided before m_allowEveryone. A barred server admin is
		// refused here even when everyone is allowed. dto may be null only in these first two
		// branches.
		if ( serverAdmin )
		{
			return !barAdmin();
		}
		else if ( m_allowEveryone )
		{
			return true;
		}

		// userId directly in project?
		Collection<Long> everyoneIds = m_everyone;
		// m_everyone can be null after setUserIdSet(null), so it is checked before use.
		if ( ( everyoneIds != null ) && ( everyoneIds.contains( dto.getId() ) ) )
		{
			return true;
		}

		// access by external mapped group
		for ( ExternalGroupDTO group : getExternalGroups() )
		{
			if ( group.isMember( dto ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isActive()
	{
		return m_active;
	}

	void setActive( boolean active )
	{
		if ( active != m_active )
		{
			m_active = active;
		}
	}

	public void setName( String name )
	{
		if ( !Objects.equals( m_name, name ) )
		{
			m_name = name;
		}
	}

	public void setDescription( String description )
	{
		if ( !Objects.equals( m_description, description ) )
		{
			m_description = description;
		}
	}

	// --------------- groups ---------------

	/**
	 * all groups of the project
	 */
	private List<GroupDTO> _groups;

	/**
	 * access to _groups...
	 *
	 * @return _groups
	 */
	public List<GroupDTO> getGroups()
	{
		return _groups;
	}

	@Deprecated
	private transient Vector<GroupDTO> m_groups;

	/**
	 * The group is removed from both the group list and the external group list, whichever holds
	 * it.
	 */
	public void removeGroup( AbstractGroupDTO group )
	{
		_groups.remove( group );
		getExternalGroups().remove( group );
	}

	/**
	 * create new group or return old, if the group already exists
	 */
	public GroupDTO createGroup( String name, long newID, int type )
	{
		// create and save group, if it doesn't already exist
		// always return the new group
		GroupDTO group = getGroupByName( name );
		// The lookup uses the name only. An existing group is returned unchanged, and newID and
		// type are then ignored.
		if ( group == null )
		{
			group = new GroupDTO( name, getID(), newID, type );
			getGroups().add( group );
		}
		return group;
	}

	/**
	 * create external group or return old, thought already inserted
	 *
	 * @param newID      new Group id
	 * @param name       group name
	 * @param ldapString reference to the external group
	 * @return new group or existing group
	 */
	public ExternalGroupDTO createExternalGroup( long newID, String name, String ldapString )
	{
		ExternalGroupDTO group = getExternalGroupByName( name );
		// Same get-or-create rule as createGroup: newID and ldapString apply only when no group
		// has this name.
		if ( group == null )
		{
			group = new ExternalGroupDTO( newID, name, ldapString, false );
			this.getExternalGroups().add( group );
		}
		return group;
	}

	public ExternalGroupDTO getExternalGroupByName( String name )
	{
		for ( ExternalGroupDTO g : this.getExternalGroups() )
		{
			if ( name.equals( g.getName() ) )
				return g;
		}
		return null;
	}

	/**
	 * get group by name
	 *
	 * @param name name of wanted group
	 * @return group or null, if no group with that name is found
	 */
	public GroupDTO getGroupByName( String name )
	{
		for ( GroupDTO g : getGroups() )
		{
			if ( name.equals( g.getName() ) )
				return g;
		}
		return null;
	}

	/**
	 * lookup a group by his id.
	 *
	 * @param groupID the group id
	 * @return group or null, if no group with that id is found
	 */
	public GroupDTO getGroupByID( long groupID )
	{
		for ( GroupDTO g : getGroups() )
		{
			if ( groupID == g.getID() )
				return g;
		}
		return null;
	}

	/**
	 * access the groups for administration rights
	 *
	 * @return the administrative group
	 */
	public GroupDTO getAdministrationGroup()
	{
		// The first group flagged as admin wins. A missing admin group throws instead of returning
		// null.
		for ( GroupDTO g : getGroups() )
		{
			if ( g.isAdmin() )
				return g;
		}
		throw new IllegalStateException( "administration group missing!" );
	}

	/**
	 * access the everyone group
	 *
	 * @return the everyone group
	 */
	public GroupDTO getEveryoneGroup()
	{
		for ( GroupDTO g : getGroups() )
		{
			if ( g.isEveryone() )
				return g;
		}
		throw new IllegalStateException( "everyone group missing!" );
	}

	/**
	 * return true, if user is allowed access to project
	 */
	public boolean accessAllowed( UserDTO user, boolean serverAdmin )
	{
		// m_allowEveryone is tested first. When it is set, the result is true for any user,
		// including null, and barAdmin is not consulted.
		return m_allowEveryone ||
				user != null && isMember( user, serverAdmin );
	}

	/**
	 * return userids list
	 */
	public List<Long> getUserIds()
	{
		if ( m_everyone == null )
		{
			return new ArrayList<>();
		}
		// Returns a copy, unlike getUserIdSet, which hands out the stored collection itself.
		return new ArrayList<>( m_everyone );
	}

	/**
	 * return the ids of the users of the project "everyone" group as stored (may be null)
	 */
	public Collection<Long> getUserIdSet()
	{
		return m_everyone;
	}

	public void setUserIdSet( final Collection<Long> userIds )
	{
		m_everyone = userIds;
	}

	/**
	 * return the project's unique id (stable across servers)
	 */
	public UUID getUuid()
	{
		return _uuid;
	}

	public void setUuid( final UUID uuid )
	{
		_uuid = uuid;
	}

	/**
	 * return userids set
	 */
	public Set<Long> getUserIdsAsSet()
	{
		if ( m_everyone == null )
		{
			return Collections.emptySet();
		}
		// The cast requires m_everyone to be a Set. afterLoad converts a loaded List, but
		// setUserIdSet accepts any Collection. The returned view is read-only but reflects later
		// changes to the set.
		return Collections.unmodifiableSet( ( Set<Long> ) m_everyone );
	}

	/**
	 * add a user to the project "everyone" group;
	 *
	 * @param dto the user info object
	 * @return true if the user was added, false otherwise
	 */
	public boolean addUser( UserDTO dto )
	{
		if ( m_everyone == null )
		{
			m_everyone = new HashSet<>();
		}
		// Returns false for an id that is already present, because the set holds each id once.
		return m_everyone.add( dto.getId() );
	}

	/**
	 * remove a user from the userlist;
	 *
	 * @param dto the user info object
	 * @return true if the user was removed, false otherwise
	 */
	public boolean removeUser( UserDTO dto )
	{
		// m_everyone must be non-null here. Only when the id was present is the user also removed
		// from every group except the everyone group.
		if ( m_everyone.remove( dto.getId() ) )
		{
			// Remove user from all non-everyone groups
			for ( GroupDTO g : getGroups() )
			{
				if ( !g.isEveryone() )
				{
					g.removeUser( dto );
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * remove a user from the userlist;
	 *
	 * @param userId the userId to remove
	 */
	void removeUser( long userId )
	{
		// Removes the id only. Group memberships are left as they are, unlike removeUser(UserDTO).
		m_everyone.remove( userId );
	}

	/**
	 * should a permission check be done?
	 */
	public boolean checkPermissions()
	{
		return m_checkPermissions;
	}

	/**
	 * set the permission check
	 */
	public void setPermissionCheck( boolean check )
	{
		if ( m_checkPermissions != check )
		{
			m_checkPermissions = check;
		}
	}

	/**
	 * should the "released" field be used?
	 */
	public boolean useRelease()
	{
		return m_useRelease;
	}

	/**
	 * set whether the "released" field is used
	 */
	public void setUseRelease( boolean useRelease )
	{
		if ( m_useRelease != useRelease )
		{
			m_useRelease = useRelease;
		}
	}

	/**
	 * builds version (used for migration)
	 *
	 * @return current build version as long value
	 */
	public long getServerBuild()
	{
		return m_serverBuild;
	}

	public String getBrokenLinkPage()
	{
		// A null link is returned as an empty string. The same applies to the media and
		// not-translated getters below.
		return ( m_brokenLinkPage == null ) ? "" : m_brokenLinkPage;
	}

	public void setBrokenLinkPage( String pageRef )
	{
		m_brokenLinkPage = pageRef;
	}

	public String getBrokenLinkMedia()
	{
		return ( m_brokenLinkMedia == null ) ? "" : m_brokenLinkMedia;
	}

	public void setBrokenLinkMedia( String mediaRef )
	{
		m_brokenLinkMedia = mediaRef;
	}

	public String getNotTranslatedAlternativePage()
	{
		return ( m_notTranslatedAlternativePage == null ) ? "" : m_notTranslatedAlternativePage;
	}

	public void setNotTranslatedAlternativePage( String mediaRef )
	{
		m_notTranslatedAlternativePage = mediaRef;
	}


	public boolean useDatabaseForDataXML()
	{
		return m_useDatabase;
	}

	public void setUseDatabaseForDataXML( boolean useDB )
	{
		m_useDatabase = useDB;
	}

	public int getNotTranslatedPageStrategy()
	{
		return m_notranslationstrategy;
	}

	public void setNotTranslatedPageStrategy( int strategy )
	{
		m_notranslationstrategy = strategy;
	}

	/**
	 * get type of media store
	 *
	 * @return type of media store
	 */
	public int getStoreTypeMedia()
	{
		return m_storeTypeMedia;
	}

	public boolean getShouldGenerateComment()
	{
		return m_generateComment;
	}

	public void setShouldGenerateComment( boolean gc )
	{
		m_generateComment = gc;
	}

	/**
	 * grant access to everyone => everyone will see all groups of the project
	 *
	 * @param b value to be set
	 */
	public void setAllowEveryone( boolean b )
	{
		m_allowEveryone = b;
	}

	/**
	 * indexProjects can evaluate flag to lock/unlock a project for access to everybody
	 *
	 * @return true (false respectively), if everybody should have access
	 */
	public boolean getAllowEveryone()
	{
		return m_allowEveryone;
	}

	/**
	 * deny access for server admin
	 *
	 * @param value to be set
	 */
	public void setBarAdmin( boolean value )
	{
		_barAdmin = value;
	}

	/**
	 * evaluate flag for denied access for serveradmin.
	 */
	public boolean barAdmin()
	{
		return _barAdmin;
	}

	/**
	 * set the deployment error handling mode;
	 *
	 * @param value to be set (1 = always deploy, 2 = deploy only without warnngs, 3 = never deploy (if errors)
	 */
	public void setDeploymentErrorHandling( int value )
	{
		// Only the modes 1, 2 and 3 from the field comment are accepted.
		if ( value < 1 || value > 3 )
			throw new IllegalArgumentException();
		m_deploy_only_if = value;
	}

	/**
	 * get deployment error handling mode
	 */
	public int getDeploymentErrorHandling()
	{
		return m_deploy_only_if;
	}

	/**
	 * set maximum allowed number of warnings for successful deployment
	 */
	public void setMaximumWarningCount( int value )
	{
		// Zero is allowed; only negative counts are rejected.
		if ( value < 0 )
			throw new IllegalArgumentException();
		m_maximum_warning_count = value;
	}

	/**
	 * get maximum allowed number of warnings for successful deployment
	 */
	public int getMaximumWarningCount()
	{
		return m_maximum_warning_count;
	}

	/**
	 * return enable flag for mail creation on task
	 */
	public boolean createMailForTask()
	{
		return m_createMailForTask;
	}

	/**
	 * evaluate flag for mail creation
	 */
	public void setCreateMailForTask( boolean sendmail )
	{
		m_createMailForTask = sendmail;
	}

	/**
	 * Copies settings from another project into this one. Name, description, id, uuid, revision
	 * id, language list, resolutions and metadata descriptions are not touched. Validating setters
	 * such as setDeploymentErrorHandling may throw partway through, leaving this object partly
	 * updated.
	 */
	public void importProperties( ProjectDTO project, boolean importUsersAndGroups )
	{
		setPermissionCheck( project.checkPermissions() );
		setUseRelease( project.useRelease() );
		setEMail( project.getEMail() );
		setBrokenLinkPage( project.getBrokenLinkPage() );
		setBrokenLinkMedia( project.getBrokenLinkMedia() );
		setNotTranslatedAlternativePage( project.getNotTranslatedAlternativePage() );
		setNotTranslatedPageStrategy( project.getNotTranslatedPageStrategy() );
		setUseDatabaseForDataXML( project.useDatabaseForDataXML() );
		setShouldGenerateComment( project.getShouldGenerateComment() );
		setAllowEveryone( project.getAllowEveryone() );
		setBarAdmin( project.barAdmin() );
		setDeploymentErrorHandling( project.getDeploymentErrorHandling() );
		setMaximumWarningCount( project.getMaximumWarningCount() );
		setCreateMailForTask( project.createMailForTask() );
		setHTMLEncoding( project.getHTMLEncoding() );
		setGenerateAbsoluteLinks( project.generateAbsoluteLinks() );
		setUsePreviewLogin( project.usePreviewLogin() );
		setPreviewLoginUser( project.getPreviewLoginUser() );
		// getPreviewLoginPass decrypts and setPreviewLoginPass encrypts again. The source's clear
		// password therefore ends up stored here in the same encoded form.
		setPreviewLoginPass( project.getPreviewLoginPass() );

		if ( importUsersAndGroups )
		{
			if ( project.m_everyone != null )
			{
				// The user ids get a new set. If the source has none, this project keeps its own
				// ids.
				m_everyone = new HashSet<>( project.m_everyone );
			}

			// Groups and external groups are taken by reference. Both projects then share the same
			// lists, and changes made through one show in the other.
			_groups = project.getGroups();
			_externalGroups = project.getExternalGroups();
		}

		// Template sets, layer lists, remote configs and web server maps are also taken by
		// reference, not copied.
		setTemplateSets( project.getTemplateSets() );

		setQuotaHDD( project.getQuotaHDD() );
		setQuotaPages( project.getQuotaPages() );
		setQuotaMail( project.getQuotaMail() );
		// Takes the source's version strings and build instead of the running server's version.
		// This differs from the no-argument updateVersion.
		updateVersion( project );

		setProxyName( project.getProxyName() );
		setProxyUser( project.getProxyUser() );
		setProxyPassword( project.getProxyPassword() );

		setMetadataTemplate( project.getMetadataTemplate() );

		setSecureMediaFolder( project.getSecureMediaFolder() );
		setSecureAccessURL( project.getSecureAccessURL() );
		setPermissionVariable( project.getPermissionVariable() );
		setSecureDefaultAllow( project.getSecureDefaultAllow() );

		setUsePreviewServlet( project.usePreviewServlet() );
		// setProjectIdCounter only ever raises the counter, so an import never lowers this
		// project's counter.
		setProjectIdCounter( project.getProjectIdCounter() );
		setLayers( project.getLayers() );
		setReadOnlyLayers( project.getReadOnlyLayers() );
		setNoSchemaSyncLayers( project.getNoSchemaSyncLayers() );
		setRenderExternalLinks( project.getRenderExternalLinks() );

		// webedit fields
		m_webeditTheme = project.m_webeditTheme;
		setWebeditTemplateSetId( project.getWebeditTemplateSetId() );
		setWebeditSystemFolder( project.getWebeditSystemFolder() );
		setWebeditDefaultTemplate( project.getWebeditDefaultTemplate() );
		setWebeditDefaultWorkflow( project.getWebeditDefaultWorkflow() );
		setWebeditStoreMapping( project.getWebeditStoreMapping() );
		setWebeditWorkflowGroupProvider( project.getWebeditWorkflowGroupProvider() );
		setWebeditPreviewUrl(project.getWebeditPreviewUrl());
		setSearchIndexPathLengthToFollow(project.getSearchIndexPathLengthToFollow());
		_redirectTemplate = project._redirectTemplate;
		setUseWebEdit( project.useWebEdit() );
		setCacheWeight(project.getCacheWeight());
		// setActiveWebServer removes the LIVE key from the map it receives. Since the map is the
		// source's own, the source loses that key too.
		setActiveWebServer(project.getActiveWebServer());
		setSelectedWebServer(project.getSelectedWebServer());
		setWebAppsConfigChanged(project.getWebAppsConfigChanged());
		for(WebEnvironment.WebScope ws : WebEnvironment.WebScope.values())
		{
			setPluggabilitySetting(ws, project.getPluggabilitySetting(ws));
		}
		for(Store.Type t : Store.Type.values())
		{
			// getRevisionCommentMode falls back to defaults. After the import, every Store.Type
			// therefore has an explicit entry, even if the source had none.
			setRevisionCommentMode(t, project.getRevisionCommentMode(t));
		}

		// prop for referenceNames
		setShowReferenceNames( project.showReferenceNames() );
		// prop for editorialLanguages
		setEditorialLanguages( project.getEditorialLanguages() );
		// deleteWorkflow
		setDeleteWorkflow( project.getDeleteWorkflow() );
		// check media size limits while uploading
		setMediaSizeLimitEnabled( project.isMediaSizeLimitEnabled() );
		// check media extension while uploading
		setMediaExtensionCheckEnabled( project.isMediaExtensionCheckEnabled() );
		// additional media constraints
		setMediaConstraintsDTO( project.getMediaConstraintsDTO() );
		// The getters for inline preview constraints and action configuration return clones, so
		// these objects are not shared with the source. The inline copy carries the source's build
		// version.
		setMaximumApplicationWidth( project.getMaximumApplicationWidth() );
		setInlinePreviewConstraintsDTO( project.getInlinePreviewConstraintsDTO() );
		// set remote project configurations
		setRemoteProjectConfigurations( project.getRemoteProjectConfigurations() );
		setAllowUidChanges( project.getAllowUidChanges() );
		setAllowLanguageHiding( project.getAllowLanguageHiding() );
		setUseServerLockForDataset( project.getUseServerLockForDataset() );
		setActionConfigurationDTO( project.getActionConfigurationDTO() );
		setPreviewParameterTemplate( project.getPreviewParameterTemplate() );
		setForbidPolyglotDataHierarchy( project.getForbidPolyglotDataHierarchy() );
	}

	/**
	 * set HTML encoding
	 */
	public void setHTMLEncoding( String encoding )
	{
		m_HTMLEncoding = encoding;
	}

	/**
	 * return HTML encoding
	 */
	public String getHTMLEncoding()
	{
		return m_HTMLEncoding;
	}

	/**
	 * return the flag for absolute/relative URLs
	 */
	public boolean generateAbsoluteLinks()
	{
		return m_absoluteLinks;
	}

	/**
	 * set generation of absolute or relative URLs
	 */
	public void setGenerateAbsoluteLinks( boolean absolute )
	{
		m_absoluteLinks = absolute;
	}

	@Override
	public int hashCode()
	{
		// Same formula as Long.hashCode. For example, id 5 hashes to 5. It depends only on m_id,
		// matching equals.
		return ( int ) ( m_id ^ ( m_id >>> 32 ) );
	}

	@Override
	public boolean equals( Object o )
	{
		// Equality uses the id alone. Two projects that both still hold the default id -1 are
		// equal.
		return o instanceof ProjectDTO && ( ( ProjectDTO ) o ).getID() == getID();
	}

	/**
	 * use _templateSets, do not use m_templateSets;
	 */
	@Deprecated
	private transient Vector m_templateSets;

	/**
	 * all template sets
	 */
	private List<TemplateSetDTO> _templateSets;

	/**
	 * access to _templateSets...
	 *
	 * @return _templateSets
	 */
	public List<TemplateSetDTO> getTemplateSets()
	{
		return _templateSets;
	}

	public void setTemplateSets( List<TemplateSetDTO> templateSets )
	{
		_templateSets = templateSets;
	}

	public void addTemplateSet( TemplateSetDTO templateSet )
	{
		if ( _templateSets == null )
		{
			_templateSets = new ArrayList<>();
		}
		_templateSets.add( templateSet );
	}

	public boolean removeTemplateSet( TemplateSetDTO templateSet )
	{
		// Unlike addTemplateSet, this requires _templateSets to be non-null.
		return _templateSets.remove( templateSet );
	}

	// ++ PreviewViewport

	/**
	 * used for preview
	 */
	private List<PreviewViewportDTO> _previewViewports;

	/**
	 * Defaults are created only when the list is null. A non-null empty list is returned empty.
	 */
	public List<PreviewViewportDTO> getPreviewViewports()
	{
		if ( _previewViewports == null )
		{
			addPreviewViewportDefaults();
		}
		return _previewViewports;
	}

	public void setPreviewViewports( List<PreviewViewportDTO> previewViewports )
	{
		// The list is copied so callers cannot change it afterwards. null is allowed and makes the
		// next getPreviewViewports call create the defaults again.
		_previewViewports = previewViewports != null ? new ArrayList<>( previewViewports ) : null;
	}

	public void addPreviewViewport( PreviewViewportDTO previewViewport )
	{
		if ( _previewViewports == null )
		{
			_previewViewports = new ArrayList<>();
		}
		_previewViewports.add( previewViewport );
	}

	public boolean removePreviewViewport( PreviewViewportDTO previewViewport )
	{
		return _previewViewports != null && _previewViewports.remove( previewViewport );
	}

	/**
	 * Adds three viewports: notebook 1280x800 at scaling 100, tablet 1024x768 at scaling 100, and
	 * smartphone 480x800 at scaling 80. It does nothing if viewports already exist.
	 */
	private void addPreviewViewportDefaults()
	{
		if ( _previewViewports != null && !_previewViewports.isEmpty() )
		{
			return;
		}

		long templateSetId = getWebeditTemplateSetId();

		// Without a positive webedit template set id, the first template set is used. If there are
		// none, the id stays at its stored value, -1 by default.
		if ( templateSetId <= 0 && _templateSets != null && !_templateSets.isEmpty() )
		{
			templateSetId = _templateSets.get( 0 ).getId();
		}

		PreviewViewportDTO laptop = new PreviewViewportDTO();
		laptop.setIcon( PreviewViewport.ViewportIcon.NOTEBOOK );
		laptop.setWidth( 1280 );
		laptop.setHeight( 800 );
		laptop.setScaling( 100 );
		laptop.setTemplateSetId( templateSetId );
		addPreviewViewport( laptop );

		PreviewViewportDTO tablet = new PreviewViewportDTO();
		tablet.setIcon( PreviewViewport.ViewportIcon.TABLET );
		tablet.setWidth( 1024 );
		tablet.setHeight( 768 );
		tablet.setScaling( 100 );
		tablet.setTemplateSetId( templateSetId );
		addPreviewViewport( tablet );

		PreviewViewportDTO smartphone = new PreviewViewportDTO();
		smartphone.setIcon( PreviewViewport.ViewportIcon.SMARTPHONE );
		smartphone.setWidth( 480 );
		smartphone.setHeight( 800 );
		smartphone.setScaling( 80 );
		smartphone.setTemplateSetId( templateSetId );
		addPreviewViewport( smartphone );
	}
	// -- PreviewViewport

	/**
	 * use PreviewLogin
	 */
	public boolean usePreviewLogin()
	{
		return usePreviewLogin;
	}

	/**
	 * set use PreviewLogin
	 */
	public void setUsePreviewLogin( boolean useLogin )
	{
		usePreviewLogin = useLogin;
	}

	/**
	 * get PreviewLoginUser
	 */
	public String getPreviewLoginUser()
	{
		return previewLoginUser;
	}

	/**
	 * set PreviewLoginUser
	 */
	public void setPreviewLoginUser( String user )
	{
		previewLoginUser = user;
	}

	/**
	 * get PreviewLoginPass
	 */
	public String getPreviewLoginPass()
	{
		// The stored value is Base64 text of the RC4 cipher bytes, made with
		// CryptoUtilities.staticKey. This getter reverses both steps, so callers always receive
		// the clear password, never the stored form.
		Arcfour rc4 = new Arcfour( CryptoUtilities.staticKey );
		byte[] cipher = CryptoUtilities.base64Decode( previewLoginPass );
		byte[] clear = new byte[ cipher.length ];
		// A new Arcfour instance is built on every call because RC4 is a stateful keystream.
		// Reusing one instance would continue the keystream and would not match the bytes produced
		// by setPreviewLoginPass. RC4 keeps the length, so the clear array is sized to the cipher
		// array.
		rc4.decrypt( cipher, clear );
		// Both this method and setPreviewLoginPass convert between bytes and text with the
		// platform default charset.
		return new String( clear );
	}

	/**
	 * set PreviewLoginPass
	 */
	public void setPreviewLoginPass( String pass )
	{
		// Encrypts with a fresh keystream from the same static key, then Base64-encodes the result
		// into previewLoginPass. A null argument throws a NullPointerException at getBytes.
		Arcfour rc4 = new Arcfour( CryptoUtilities.staticKey );
		byte[] clear = pass.getBytes();
		byte[] cipher = new byte[ clear.length ];
		rc4.encrypt( clear, cipher );
		previewLoginPass = CryptoUtilities.base64Encode( cipher );
	}

// ------------ quotas ----------

	/**
	 * set quota hard disk
	 *
	 */
	public void setQuotaHDD( long quota )
	{
		m_quotaHDD = quota;
	}

	/**
	 * get quota for hard disk usage
	 *
	 */
	public long getQuotaHDD()
	{
		return m_quotaHDD;
	}

	/**
	 * set quota for page generation
	 *
	 */
	public void setQuotaPages( long quota )
	{
		m_quotaPages = quota;
	}

	/**
	 * get quota for page generation
	 *
	 */
	public long getQuotaPages()
	{
		return m_quotaPages;
	}

	/**
	 * set notification mail for quota warnings
	 *
	 */
	public void setQuotaMail( String mail )
	{
		m_quotaMail = mail;
	}

	/**
	 * get notification mail for quota warnings
	 *
	 */
	public String getQuotaMail()
	{
		return m_quotaMail;
	}

	//
	// ---------- [start] media constraints ----------
	//

	public void setMediaSizeLimitEnabled( final boolean enabled )
	{
		if ( _enableMediaSizeLimit != enabled )
		{
			_enableMediaSizeLimit = enabled;
		}
	}

	public boolean isMediaSizeLimitEnabled()
	{
		return _enableMediaSizeLimit;
	}

	public void setMediaExtensionCheckEnabled( final boolean enabled )
	{
		if ( _enableMediaExtRestrictions != enabled )
		{
			_enableMediaExtRestrictions = enabled;
		}
	}

	public boolean isMediaExtensionCheckEnabled()
	{
		return _enableMediaExtRestrictions;
	}

	public void setMediaStrictMimeCheckEnabled( final boolean enabled )
	{
		if ( _enableMediaStrictMimeCheck != enabled )
		{
			_enableMediaStrictMimeCheck = enabled;
		}
	}

	public boolean isMediaStrictMimeCheckEnabled()
	{
		return _enableMediaStrictMimeCheck;
	}

	public void setMediaConstraintsDTO( final MediaConstraintsDTO mediaConstraints )
	{
		_mediaConstraints = mediaConstraints;
	}

	public MediaConstraintsDTO getMediaConstraintsDTO()
	{
		if ( _mediaConstraints == null )
		{
			_mediaConstraints = new MediaConstraintsDTO();
		}
		// A clone is returned, so changes to it have no effect until passed back through
		// setMediaConstraintsDTO. A null field is replaced by a new default instance on first
		// read.
		return _mediaConstraints.clone();
	}
	//
	// ---------- [end] media constraints ----------
	//

	//
	// ---------- [start] webedit constraints ----------
	//

	public int getMaximumApplicationWidth()
	{
		return _maximumApplicationWidth;
	}

	public void setMaximumApplicationWidth( final int width )
	{
		_maximumApplicationWidth = width;
	}
	//
	// ---------- [end] webedit constraints ----------
	//

	public InlinePreviewConstraintsDTO getInlinePreviewConstraintsDTO()
	{
		if ( _inlinePreviewConstraints == null )
		{
			// Created lazily from the stored version strings. The build version is overwritten
			// with the current m_serverBuild on every read, before the clone is made.
			_inlinePreviewConstraints = new InlinePreviewConstraintsDTO( getMajorVersion(), getMinorVersion(), getServerBuild() );
		}
		_inlinePreviewConstraints.setBuildVersion( getServerBuild() );
		return _inlinePreviewConstraints.clone();
	}

	public void setInlinePreviewConstraintsDTO( final InlinePreviewConstraintsDTO inlinePreviewConstraints )
	{
		_inlinePreviewConstraints = inlinePreviewConstraints;
	}

	public List<String> getAllowedApplications()
	{
		return _allowedApplications;
	}

	public void setAllowedApplications( final List<String> allowedApplications )
	{
		this._allowedApplications = allowedApplications;
	}

	public boolean checkAllowedApplications()
	{
		return _checkAllowedApplications;
	}

	public void setCheckAllowedApplications( final boolean checkAllowedApplications )
	{
		this._checkAllowedApplications = checkAllowedApplications;
	}


	@Override
	public String toString()
	{
		return getClass().getName() + '@' + Integer.toHexString( System.identityHashCode( this ) ) + '{' + m_id + "," + m_name + '}';
	}

	/**
	 * update version info
	 */
	public void updateVersion()
	{
		// The minor version gets the branch appended when one is set. For example, major 5, minor
		// 2 and branch "feature" give "5" and "2_feature".
		m_serverMajorVersion = Long.toString( VersionManager.getMajorVersion() );
		m_serverMinorVersion = Long.toString( VersionManager.getMinorVersion() );
		if ( !VersionManager.getBranch().isEmpty() )
		{
			m_serverMinorVersion += '_' + VersionManager.getBranch();
		}
		m_serverBuild = VersionManager.getBuildVersion();
	}

	/**
	 * update version info
	 */
	public void updateVersion( ProjectDTO project )
	{
		m_serverMajorVersion = project.getMajorVersion();
		m_serverMinorVersion = project.getMinorVersion();
		m_serverBuild = project.getServerBuild();
	}

	/**
	 * build version (used for migration)
	 *
	 * @return major build version as string
	 */
	public String getMajorVersion()
	{
		return m_serverMajorVersion;
	}

	/**
	 * build version (used for migration)
	 *
	 * @return minor build version as string
	 */
	public String getMinorVersion()
	{
		return m_serverMinorVersion;
	}

	/**
	 * get name for proxy settings for update check
	 *
	 * @return name for proxy settings
	 */
	public String getProxyName()
	{
		return m_proxyName;
	}

	/**
	 * set name for proxy settings for update check
	 *
	 * @param name name for proxy settings
	 */
	public void setProxyName( String name )
	{
		m_proxyName = name;
	}

	/**
	 * get username for proxy settings
	 *
	 * @return username for proxy settings
	 */
	public String getProxyUser()
	{
		return m_proxyUser;
	}

	/**
	 * set username for proxy settings for update check
	 *
	 * @param user username for proxy settings
	 */
	public void setProxyUser( String user )
	{
		m_proxyUser = user;
	}

	/**
	 * get password for proxy settings
	 *
	 * @return password for proxy settings
	 */
	public String getProxyPassword()
	{
		return m_proxyPass;
	}

	/**
	 * set password for proxy settings for update check
	 *
	 * @param password for proxy settings
	 */
	public void setProxyPassword( String password )
	{
		m_proxyPass = password;
	}

	/**
	 * get Metadata template id for this project
	 *
	 * @return Metadata template id
	 */
	public long getMetadataTemplate()
	{
		return m_metadataTemplateId;
	}

	/**
	 * set Metadata Template id for this project
	 */
	public void setMetadataTemplate( long templateID )
	{
		m_metadataTemplateId = templateID;
	}

	public void setWebeditWorkflowGroupProvider( String workflowGroupProvider )
	{
		_webeditWorkflowGroupProvider = workflowGroupProvider;
	}

	/**
	 * get the class name of the workflow group provider
	 *
	 * @return workflow group provider
	 */
	public String getWebeditWorkflowGroupProvider()
	{
		return _webeditWorkflowGroupProvider;
	}

	private String _webeditWorkflowGroupProvider;


	/**
	 * get the class name of the store mapping
	 *
	 * @return store mapping
	 */
	public String getWebeditStoreMapping()
	{
		return _webeditStoreMapping;
	}

	/**
	 * set the default webedit store mapping
	 *
	 * @param storeMapping store mapping
	 */
	public void setWebeditStoreMapping( String storeMapping )
	{
		_webeditStoreMapping = storeMapping;
	}

	private String _webeditStoreMapping;


	/**
	 * get the default webedit template id
	 *
	 * @return default template id
	 */
	public long getWebeditDefaultTemplate()
	{
		return _webeditDefaultTemplate;
	}

	/**
	 * set the default page template for webedit
	 */
	public void setWebeditDefaultTemplate( long pageTemplateId )
	{
		_webeditDefaultTemplate = pageTemplateId;
	}

	/**
	 * get the default webedit workflow id
	 *
	 */
	public long getWebeditDefaultWorkflow()
	{
		return _webeditDefaultWorkflow;
	}

	/**
	 * set the default webedit workflow id
	 */
	public void setWebeditDefaultWorkflow( long workflowId )
	{
		_webeditDefaultWorkflow = workflowId;
	}

	/**
	 * get the id of the WebEdit system folder for orphaned pages
	 *
	 */
	public long getWebeditSystemFolder()
	{
		return _webeditSystemFolder;
	}

	/**
	 * set the id of the WebEdit default folder
	 */
	public void setWebeditSystemFolder( long pageFolderId )
	{
		_webeditSystemFolder = pageFolderId;
	}

	/**
	 * get the id of the page template used to render redirect pages
	 *
	 * @return redirect template id
	 */
	public long getRedirectTemplate()
	{
		return _redirectTemplate;
	}

	/**
	 * set the page template used to render redirect pages
	 */
	public void setRedirectTemplate( long templateId )
	{
		_redirectTemplate = templateId;
	}

	/**
	 * get the predefined secure media folder
	 *
	 * @return secure media folder
	 */
	public String getSecureMediaFolder()
	{
		return m_secureMediaFolder;
	}

	/**
	 * set folder which will be exported to the predefined secure media store
	 *
	 * @param folderUid secure media folder
	 */
	public void setSecureMediaFolder( String folderUid )
	{
		m_secureMediaFolder = folderUid;
	}

	/**
	 * returns the property flag for allowing access to secure media pages by default
	 *
	 * @return true, if access is allowed, false otherwise
	 */
	public boolean getSecureDefaultAllow()
	{
		return _secureDefaultAllow;
	}

	/**
	 * sets the property flag for allowing access to secure media pages by default
	 *
	 * @param allow true, if access is allowed, false otherwise
	 */
	public void setSecureDefaultAllow( boolean allow )
	{
		_secureDefaultAllow = allow;
	}

	/**
	 * get variable name for private pages/secure media
	 *
	 * @return variable name for template permission
	 */
	public String getPermissionVariable()
	{
		return m_permissionVar;
	}

	/**
	 * set variable name for private pages/secure media
	 *
	 * @param variable name for permission variable
	 */
	public void setPermissionVariable( String variable )
	{
		m_permissionVar = variable;
	}

	/**
	 * get secure media access server URL
	 *
	 * @return server url to secure media store
	 */
	public String getSecureAccessURL()
	{
		return m_secureAccessURL;
	}

	/**
	 * set server url to secure media store
	 *
	 * @param secureAccessURL for secure media access
	 */
	public void setSecureAccessURL( String secureAccessURL )
	{
		m_secureAccessURL = secureAccessURL;
	}

	/**
	 * get the info if web edit is used
	 */
	public boolean useWebEdit()
	{
		return m_useWebEdit;
	}

	/**
	 * id of webedit template set
	 */
	public long getWebeditTemplateSetId()
	{
		return m_webeditTemplateSet;
	}


	/**
	 * id of webedit template set
	 */
	public void setWebeditTemplateSetId( long id )
	{
		m_webeditTemplateSet = id;
	}


	/**
	 * return WebEdit Template Set
	 */
	public TemplateSetDTO getWebEditTemplateSet()
	{
		// -1 means no webedit template set and skips the search. Any other id requires
		// _templateSets to be non-null; an id not found there returns null.
		if ( m_webeditTemplateSet != -1 )
		{
			for ( TemplateSetDTO _templateSet : _templateSets )
			{
				if ( _templateSet.getId() == m_webeditTemplateSet )
				{
					return _templateSet;
				}
			}
		}
		return null;
	}

	/**
	 * return index of WebEdit Template Set, or -1 if not found
	 */
	public int getWebEditTemplateSetIndex()
	{
		// This is the position in _templateSets of the set whose id matches m_webeditTemplateSet,
		// or -1 if there is none. It needs a non-null _templateSets.
		for ( int i = 0; i < _templateSets.size(); i++ )
		{
			TemplateSetDTO set = _templateSets.get( i );
			if ( set.getId() == m_webeditTemplateSet )
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * set WebEdit Template Set
	 */
	public void setWebEditTemplateSet( TemplateSetDTO webEditTemplateSet )
	{
		if ( webEditTemplateSet != null )
		{
			m_webeditTemplateSet = webEditTemplateSet.getId();
		}
		else
		{
			m_webeditTemplateSet = -1;
		}
	}


	/**
	 * set the info if web edit is used
	 */
	public void setUseWebEdit( boolean useWebEdit )
	{
		m_useWebEdit = useWebEdit;
	}

	/**
	 * set usePreviewServlet
	 */
	public void setUsePreviewServlet( boolean value )
	{
		m_usePreviewServlet = value;
	}

	/**
	 * get usePreviewServlet
	 */
	public boolean usePreviewServlet()
	{
		return m_usePreviewServlet;
	}

	/**
	 * set unique projectIdCounter
	 */
	synchronized void setProjectIdCounter( long value )
	{
		// Only increases are accepted; for example, counter 10 with value 7 stays 10, and with
		// value 12 becomes 12. synchronized makes the compare and the write one step. volatile
		// lets getProjectIdCounter read without the lock.
		if ( value > m_projectIdCounter )
			m_projectIdCounter = value;
	}

	/**
	 * get unique projectIdCounter
	 */
	public long getProjectIdCounter()
	{
		return m_projectIdCounter;
	}

	/**
	 * get the layer list
	 */
	public List<String> getLayers()
	{
		return m_layers;
	}

	/**
	 * set the layer list
	 *
	 * @param layers new layer list
	 */
	public void setLayers( List<String> layers )
	{
		m_layers = layers;
	}

	/**
	 * get the read only layer list
	 */
	public List<String> getReadOnlyLayers()
	{
		return m_readOnlyLayers;
	}

	/**
	 * set the read only layer list
	 *
	 * @param layers new read only layer list
	 */
	public void setReadOnlyLayers( List<String> layers )
	{
		m_readOnlyLayers = layers;
	}

	/**
	 * get the noSchemaSync layer list
	 */
	public List<String> getNoSchemaSyncLayers()
	{
		return m_noSchemaSyncLayers;
	}

	/**
	 * set the noSchemaSync layer list
	 * Layers for which intelligent Schema sync before deployment is suppressed.
	 *
	 * @param layers new noSchema sync layer list
	 */
	public void setNoSchemaSyncLayers( List<String> layers )
	{
		m_noSchemaSyncLayers = layers;
	}


	/**
	 * property for rendering external links in pages
	 */
	public boolean getRenderExternalLinks()
	{
		return m_renderExternalLinks;
	}

	/**
	 * set property for rendering external links in pages
	 */
	public void setRenderExternalLinks( boolean renderExternalLinks )
	{
		m_renderExternalLinks = renderExternalLinks;
	}

	/**
	 * check if references has been calculated for the project
	 *
	 * @return true of referenes has already been calculated
	 */
	public boolean getReferencesCalculated()
	{
		return m_referencesCalculated;
	}

	public RemoteProjectConfiguration getRemoteProjectConfiguration( String symbolicName )
	{
		for ( RemoteProjectConfiguration rpc : m_remoteProjectConfigs )
		{
			// The first configuration with a matching symbolic name wins. A null symbolicName
			// throws a NullPointerException.
			if ( symbolicName.equals( rpc.getSymbolicName() ) )
			{
				return rpc;
			}
		}
		return null;
	}

	public List<RemoteProjectConfiguration> getRemoteProjectConfigurations()
	{
		return m_remoteProjectConfigs;
	}

	public void setRemoteProjectConfigurations( List<RemoteProjectConfiguration> configs ){
		m_remoteProjectConfigs = configs;
	}


	// configuration and cache info for server access

	private double _cacheWeight = 1.0;
	private Map<String, String> _activeWebServer;
	private Map<String, String> _selectedWebServer;
	private Map<String, Boolean> _webAppsConfigChanged;
	private Map<Store.Type, Project.CommentMode> _revisionComments;
	private String _deleteWorkflow;
	private boolean _useServerLockForDataset;

	public double getCacheWeight()
	{
		return _cacheWeight;
	}

	public void setCacheWeight( double weight )
	{
		_cacheWeight = weight;
	}

	/**
	 * get currently active webserver
	 *
	 * @return active web server
	 */
	public String getActiveWebServer( final String webScope )
	{
		// The LIVE scope never has an entry. This getter returns null for it, and both setters and
		// the map getter remove its key.
		if ( WebEnvironment.WebScope.LIVE.toString().equals( webScope ) )
		{
			return null;
		}
		return _activeWebServer.get( webScope );
	}

	/**
	 * get active webservers for all WebScopes
	 *
	 * @return active web servers
	 */
	public Map<String, String> getActiveWebServer()
	{
		// This getter changes the stored map by dropping LIVE, then returns that map itself, not a
		// copy.
		_activeWebServer.remove( WebEnvironment.WebScope.LIVE.toString() );
		return _activeWebServer;
	}

	/**
	 * set currently active webserver
	 *
	 * @param active web server
	 */
	public void setActiveWebServer( final String webScope, final String associatedWebServer )
	{
		// A null server removes the scope's entry instead of storing null.
		if ( !WebEnvironment.WebScope.LIVE.toString().equals( webScope ) && associatedWebServer != null )
		{
			_activeWebServer.put( webScope, associatedWebServer );
		}
		else
		{
			_activeWebServer.remove( webScope );
		}
	}

	/**
	 * set active webservers for WebScope
	 *
	 * @param active web servers
	 */
	public void setActiveWebServer( Map<String, String> activeWebServer )
	{
		// The caller's map is kept and has its LIVE key removed. A null map throws a
		// NullPointerException.
		_activeWebServer = activeWebServer;
		_activeWebServer.remove( WebEnvironment.WebScope.LIVE.toString() );
	}


	/**
	 * get currently selected webserver
	 *
	 * @return selected web server
	 */
	public String getSelectedWebServer( final String webScope )
	{
		if ( WebEnvironment.WebScope.LIVE.toString().equals( webScope ) )
		{
			return null;
		}
		return _selectedWebServer.get( webScope );
	}

	/**
	 * get selected webservers for all WebScopes
	 *
	 * @return selected web servers
	 */
	public Map<String, String> getSelectedWebServer()
	{
		_selectedWebServer.remove( WebEnvironment.WebScope.LIVE.toString() );
		return _selectedWebServer;
	}

	/**
	 * set currently selected webserver
	 *
	 * @param active web server
	 */
	public void setSelectedWebServer( final String webScope, final String associatedWebServer )
	{
		if ( !WebEnvironment.WebScope.LIVE.toString().equals( webScope ) && associatedWebServer != null )
		{
			_selectedWebServer.put( webScope, associatedWebServer );
		}
		else
		{
			_selectedWebServer.remove( webScope );
		}
	}

	/**
	 * set selected webservers for WebScope
	 *
	 * @param active web servers
	 */
	public void setSelectedWebServer( Map<String, String> activeWebServer )
	{
		// Same rule as setActiveWebServer(Map): the argument is stored by reference and loses its
		// LIVE key.
		_selectedWebServer = activeWebServer;
		_selectedWebServer.remove( WebEnvironment.WebScope.LIVE.toString() );
	}


	/**
	 * get webAppsConfigChanged of un/republished project
	 *
	 * @return map webAppsConfigChanged
	 */
	public Map<String, Boolean> getWebAppsConfigChanged()
	{
		return _webAppsConfigChanged;
	}

	/**
	 * get WebAppsConfigChanged for a WebScope
	 */
	public boolean hasWebAppsConfigChanged( final String webScope )
	{
		// A scope with no entry reads as false.
		return _webAppsConfigChanged.containsKey( webScope ) && _webAppsConfigChanged.get( webScope );
	}

	/**
	 * sets webAppsConfigChanged of un/republished project
	 *
	 * @param webAppsConfigChanged
	 */
	public void setWebAppsConfigChanged( final Map<String, Boolean> webAppsConfigChanged )
	{
		_webAppsConfigChanged = webAppsConfigChanged;
	}

	/**
	 * sets webAppsConfigChanged of un/republished project
	 *
	 * @param webScope
	 */
	public void setWebAppsConfigChanged( final String webScope, final boolean webAppsConfigChanged )
	{
		_webAppsConfigChanged.put( webScope, webAppsConfigChanged );
	}

	private Map<WebEnvironment.WebScope, WebAppConfigContainer.PluggabilitySetting> _pluggabilitySetting;

	/**
	 * get PluggabilitySetting for a WebScope
	 */
	public WebAppConfigContainer.PluggabilitySetting getPluggabilitySetting(final WebEnvironment.WebScope webScope )
	{
		// Scopes without an entry read as USE_GLOBAL_SETTING.
		if(_pluggabilitySetting.containsKey(webScope))
		{
			return _pluggabilitySetting.get(webScope);
		}
		return WebAppConfigContainer.PluggabilitySetting.USE_GLOBAL_SETTING;
	}
	
	private String _webeditPreviewUrl;
	
	public void setWebeditPreviewUrl(final String url) {
		String tmp = url;
		// A blank or whitespace-only URL is stored as null, so getWebeditPreviewUrl returns either
		// null or non-blank text.
		if ( tmp != null && tmp.trim().isEmpty() )
		{
			tmp = null;
		}
		
		_webeditPreviewUrl = tmp;
	}
	
	public String getWebeditPreviewUrl() {
		return _webeditPreviewUrl;
	}

	/**
	 * set PluggabilitySetting for WebScope
	 */
	public void setPluggabilitySetting(final WebEnvironment.WebScope webScope,  final WebAppConfigContainer.PluggabilitySetting pluggabilitySetting )
	{
		_pluggabilitySetting.put(webScope, pluggabilitySetting);
	}

	public Project.CommentMode getRevisionCommentMode( final Store.Type type )
	{
		// Without an explicit entry, the mode comes from getDefaultCommentMode: OPTIONAL for
		// TEMPLATESTORE and NO for every other store.
		if(_revisionComments.containsKey(type))
		{
			return _revisionComments.get(type);
		}
		return getDefaultCommentMode(type);
	}

	public void setRevisionCommentMode(final Store.Type type, final Project.CommentMode mode)
	{
		_revisionComments.put(type, mode);
	}

	/**
	 * clones a ProjectDTO, ensuring that a change to any of the mutable list/map/set/... objects
	 * referenced by the cloned DTO does not influence the originally cloned DTO
	 *
	 * @return cloned ProjectDTO
	 */
	@Override
	public ProjectDTO clone()
	{
		try
		{
			// super.clone copies field references only. Every collection or mutable object not
			// reassigned below stays shared between the original and the clone.
			ProjectDTO clone = ( ProjectDTO ) super.clone();
			clone._languageList = CollectionUtil.deepClone( _languageList );
			clone._editorialLanguages = CollectionUtil.deepClone( _editorialLanguages );
			clone._groups = CollectionUtil.deepClone( _groups );
			clone._externalGroups = CollectionUtil.deepClone( _externalGroups );
			clone._resolutionList = CollectionUtil.deepClone( _resolutionList );
			clone._metadataDescriptions = CollectionUtil.deepClone( _metadataDescriptions );
			clone._templateSets = CollectionUtil.deepClone( _templateSets );
			clone._previewViewports = CollectionUtil.deepClone( _previewViewports );

			// These collections are copied shallowly. The element objects are shared, but adding
			// or removing entries does not affect the original. m_everyone must be non-null here.
			clone.m_everyone = new HashSet<>( m_everyone );
			clone.m_remoteProjectConfigs = new ArrayList<>( m_remoteProjectConfigs );
			clone.m_layers = new ArrayList<>( m_layers );
			if(_activeWebServer != null)
			{
				clone._activeWebServer = new HashMap<>(_activeWebServer);
			}

			if ( _inlinePreviewConstraints != null )
			{
				clone._inlinePreviewConstraints = _inlinePreviewConstraints.clone();
			}

			clone._revisionComments = new HashMap<>(_revisionComments);
			clone._selectedWebServer = new HashMap<>(_selectedWebServer);
			clone._webAppsConfigChanged = new HashMap<>(_webAppsConfigChanged);
			// The clone gets its own EnumMap, so pluggability changes on either object stay
			// separate.
			clone._pluggabilitySetting = new EnumMap<>(_pluggabilitySetting);
			if ( _actionConfiguration != null )
			{
				clone._actionConfiguration = _actionConfiguration.clone();
			}
			if ( _allowedApplications != null )
			{
				clone._allowedApplications = new ArrayList<>( _allowedApplications );
			}

			return clone;
		}
		catch ( CloneNotSupportedException ex )
		{
			// The checked exception is rethrown as unchecked, so callers need no try block.
			throw new IllegalStateException( ex );
		}
	}

	private Project.CommentMode getDefaultCommentMode( final Store.Type type )
	{
		if ( type == Store.Type.TEMPLATESTORE )
		{
			return Project.CommentMode.OPTIONAL;
		}
		else
		{
			return Project.CommentMode.NO;
		}
	}

	private Integer _searchIndexPathLengthToFollow;

	Integer getSearchIndexPathLengthToFollow()
	{
		return _searchIndexPathLengthToFollow;
	}

	void setSearchIndexPathLengthToFollow( final Integer pathLengthToFollow )
	{
		_searchIndexPathLengthToFollow = pathLengthToFollow;
	}

	/**
	 * Workflow delete status.
	 */
	public String getDeleteWorkflow()
	{
		return _deleteWorkflow;
	}

	public void setDeleteWorkflow( final String deleteWorkflow )
	{
		_deleteWorkflow = deleteWorkflow;
	}

	public boolean getAllowUidChanges()
	{
		return _allowUidChanges;
	}

	public void setAllowUidChanges( final boolean allow )
	{
		_allowUidChanges = allow;
	}

	public boolean getAllowLanguageHiding()
	{
		return _allowLanguageHiding;
	}

	public void setAllowLanguageHiding( final boolean allowLanguageHiding )
	{
		_allowLanguageHiding = allowLanguageHiding;
	}

	public boolean getUseServerLockForDataset()
	{
		return _useServerLockForDataset;
	}

	public void setUseServerLockForDataset( final boolean useServerLockForDataset )
	{
		_useServerLockForDataset = useServerLockForDataset;
	}

	// ======== XMLSerializerHook ========

	@Override
	public void beforeSave()
	{
	}

	/**
	 * Repairs state after XML loading. It moves data from the deprecated transient fields into the
	 * current ones and creates any missing collections. It also renames old web scope keys, so
	 * every getter below finds non-null maps and lists.
	 */
	@Override
	public void afterLoad()
	{
		// _languages is preferred over m_languages. The m_languages path goes through
		// setLanguages, which throws if that vector is empty.
		if ( _languageList == null && ( _languages != null || m_languages != null ) )
		{
			if ( _languages != null )
			{
				_languageList = new ArrayList<>( Arrays.asList( _languages ) );
			}
			else
			{
				setLanguages( new ArrayList<>( m_languages ) );
			}
		}

		// This fallback only adds one German language and does not flag it as master. The
		// editorial fallback below therefore picks it as the first entry.
		if ( _languageList == null || _languageList.isEmpty() )
		{
			_languageList = new ArrayList<>();
			_languageList.add( new LanguageDTO( "DE", "Deutsch", Locale.GERMANY ) );
		}

		// fallback _editorialLanguages
		if ( _editorialLanguages == null || _editorialLanguages.isEmpty() )
		{
			if ( _editorialLanguages == null )
			{
				_editorialLanguages = new ArrayList<>();
			}

			LanguageDTO masterLang = null;
			for( LanguageDTO languageDTO : _languageList )
			{
				if ( languageDTO.isMasterLanguage() )
				{
					masterLang = languageDTO;
					break;
				}
			}
			if ( masterLang == null && !_languageList.isEmpty() )
			{
				masterLang = _languageList.get( 0 );
			}
			if ( masterLang != null )
			{
				_editorialLanguages.add( masterLang );
			}
		}

		// Resolutions come from the deprecated array first, then from the deprecated vector. If
		// both are null, fixResolutions(null) yields a list holding only ORIGINAL_RESOLUTION. The
		// deprecated field is cleared afterwards.
		if ( _resolutionList == null )
		{
			if ( _resolutions != null )
			{
				_resolutionList = fixResolutions( Arrays.asList( _resolutions ) );
				_resolutions = null;
			}
			else
			{
				_resolutionList = fixResolutions( m_resolutions );
				m_resolutions = null;
			}
		}

		if ( _metadataDescriptions == null )
		{
			_metadataDescriptions = new ArrayList<>();
		}

		if ( _templateSets == null && m_templateSets != null )
		{
			setTemplateSets( new ArrayList<>( m_templateSets ) );
		}
		// This only runs when _groups is already a non-null list, as the constructors leave it.
		// Old groups are copied in only if no current groups were loaded.
		if (_groups.isEmpty() && m_groups != null )
		{
			_groups.addAll( m_groups );
		}
		if ( _externalGroups == null )
		{
			_externalGroups = new ArrayList<>();
		}
		if ( _activeWebServer == null )
		{
			_activeWebServer = new HashMap<>();
		}
		if ( _selectedWebServer == null )
		{
			_selectedWebServer = new HashMap<>();
		}
		if ( _webAppsConfigChanged == null )
		{
			_webAppsConfigChanged = new HashMap<>();
		}
		if ( _revisionComments == null )
		{
			_revisionComments = new HashMap<>();
		}
		// getUserIdsAsSet casts m_everyone to Set, so a List-typed value is turned into a HashSet
		// here. Duplicates drop out; for example, [3, 3, 7] becomes {3, 7}.
		if ( m_everyone instanceof List )
		{
			m_everyone = new HashSet<>( m_everyone );
		}

		// fix remote projects with old category description
		if ( m_remoteProjectConfigs != null )
		{
			for ( RemoteProjectConfiguration rpc : m_remoteProjectConfigs )
			{
				String category = rpc.getProjectCategory();
				// Strips the prefix from old category values. For example, "category:news" splits
				// into ["category", "news"] and is stored as "news".
				if ( category != null && category.contains( "category:" ) )
				{
					String[] splitResult = category.split( ":" );
					if ( splitResult[ 1 ] != null )
					{
						rpc.setProjectCategory( splitResult[ 1 ] );
					}
				}
			}
		}
		// convert WEBSCOPE_WEBEDIT4
		if ( _activeWebServer.containsKey( WEBSCOPE_WEBEDIT4 ) )
		{
			// Map.remove returns the old value, so the entry moves to the WEBEDIT scope key in one
			// step. An existing WEBEDIT entry is overwritten.
			_activeWebServer.put( WebEnvironment.WebScope.WEBEDIT.toString(), _activeWebServer.remove( WEBSCOPE_WEBEDIT4 ) );
		}
		if ( _selectedWebServer.containsKey( WEBSCOPE_WEBEDIT4 ) )
		{
			_selectedWebServer.put( WebEnvironment.WebScope.WEBEDIT.toString(), _selectedWebServer.remove( WEBSCOPE_WEBEDIT4 ) );
		}
		if ( _webAppsConfigChanged.containsKey( WEBSCOPE_WEBEDIT4 ) )
		{
			_webAppsConfigChanged.put( WebEnvironment.WebScope.WEBEDIT.toString(), _webAppsConfigChanged.remove( WEBSCOPE_WEBEDIT4 ) );
		}
	}

	//
	// ---------- [start] preview configuration ----------
	//
	/*
	 * Parameter-template
	 */
	private long _previewParameterTemplate = -1;

	public long getPreviewParameterTemplate()
	{
		return _previewParameterTemplate;
	}

	public void setPreviewParameterTemplate( final long templateId )
	{
		_previewParameterTemplate = templateId;
	}
	//
	// ---------- [end] preview configuration ----------
	//

	//
	// ---------- [start] historized timelines configuration ----------
	//

	private String _historyTimelineProvider;

	public String getHistoryTimelineProvider()
	{
		return _historyTimelineProvider;
	}

	public void setHistoryTimelineProvider( final String historyTimelineProvider )
	{
		this._historyTimelineProvider = historyTimelineProvider;
	}

	private String _futureTimelineProvider;

	public String getFutureTimelineProvider()
	{
		return _futureTimelineProvider;
	}

	public void setFutureTimelineProvider( final String futureTimelineProvider )
	{
		this._futureTimelineProvider = futureTimelineProvider;
	}
	//
	// ---------- [end] historized timelines configuration ----------
	//

	/**
	 * Specifies whether the usage of non-polyglot data in polyglot data hierarchies should be forbidden.
	 *
	 * @return whether the usage of non-polyglot data in polyglot data hierarchies should be forbidden
	 */
	public boolean getForbidPolyglotDataHierarchy()
	{
		return _forbidPolyglotDataHierarchy;
	}

	/**
	 * Sets whether the usage of non-polyglot data in polyglot data hierarchies should be forbidden.
	 *
	 * @param forbidPolyglotDataHierarchy specifies whether the usage of non-polyglot data in polyglot data hierarchies should be forbidden
	 */
	public void setForbidPolyglotDataHierarchy( final boolean forbidPolyglotDataHierarchy )
	{
		_forbidPolyglotDataHierarchy = forbidPolyglotDataHierarchy;
	}

	//
	// ---------- [start] Action definitions ----------
	//
	public ActionConfigurationDTO getActionConfigurationDTO()
	{
		if ( _actionConfiguration == null )
		{
			_actionConfiguration = new ActionConfigurationDTO();
		}
		// Same pattern as media constraints: lazily created and handed out only as a clone.
		return _actionConfiguration.clone();
	}

	public void setActionConfigurationDTO( final ActionConfigurationDTO actionConfiguration )
	{
		_actionConfiguration = actionConfiguration;
	}
	//
	// ---------- [end] Action definitions ----------
	//
}
