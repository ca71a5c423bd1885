/*
 * Static helpers for feature transport. The central job is building and resolving node
 * identifiers. Sections and bodies are named by their page uid plus names joined with a separator.
 * Elements with a uid are named by that uid, and all other elements by a slash path below their
 * store root or sub-root. getElement and getElementByNodeIdentifier resolve identifiers by
 * comparing against what getNodeIdentifier produces, so the builders and resolvers must stay in
 * step. Other helpers find or create a lost-and-found folder per root, decide transportability,
 * assemble FeatureParameters from a creation model and delegate imports to zip entries or
 * DefaultStoreElement.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.feature.FeatureCreationModelImpl;
import de.galbevo.firstspirit.feature.FeatureDescriptor;
import de.galbevo.firstspirit.feature.FeatureDescriptorImpl;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.templatestore.SubRoot;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;

public class FeatureUtil {
	/**
	 * Not a logger instance: this class object is passed as the source argument to
	 * Logging.logWarning.
	 */
	private static final Class<FeatureUtil> LOGGER = FeatureUtil.class;
	/**
	 * Used as the revision of every store element identifier and entity source identifier built in
	 * createFeatureParameters; schema entity identifiers carry the model's revision id instead.
	 */
	private static final Long USER_SERVICE_REVISION = -2L;
	/**
	 * isLostAndFoundFolder compares this name ignoring case, while findLostAndFoundFolder and the
	 * uid lookups use it exactly.
	 */
	public static final String LOST_FOUND_FOLDER_NAME = "lost_and_found";
	static final String LOST_FOUND_FOLDER_DISPLAYNAME = "Lost & Found";
	/**
	 * Joins page uid, body name and section name, e.g. page "home", body "content", section
	 * "text1" gives "home~#~content~#~text1".
	 */
	static final String NODE_IDENTIFIER_SEPARATOR = "~#~";

	/**
	 * Prefers the uid when the element is an IDProvider that has one, otherwise the plain name;
	 * null input gives null.
	 */
	public static String getName( final StoreElement storeElement ) {
		String name = null;
		if ( storeElement != null ) {
			// try to check identifying name
			if ( storeElement instanceof IDProvider && ( (IDProvider) storeElement ).hasUid() ) {
				name = ( (IDProvider) storeElement ).getUid();
			}
			else {
				name = storeElement.getName();
			}
		}

		return name;
	}

	/**
	 * Sections give pageUid~#~bodyName~#~sectionName and bodies give pageUid~#~bodyName. Elements
	 * with a uid give the uid, sub-roots give their element type, and a root gives "/". Anything
	 * else gets a slash path of unique names from below the root down to the element.
	 */
	public static String getNodeIdentifier( final IDProvider element ) {
		String identifier = null;
		if ( element != null ) {
			if ( element instanceof Section ) {
				// Assumes a section's parent is a Body and the body's parent a Page; any other
				// parent type fails with ClassCastException.
				final Body body = (Body) element.getParent();
				assert body != null;
				final Page page = (Page) body.getParent();
				assert page != null;
				identifier = page.getUid() + NODE_IDENTIFIER_SEPARATOR + body.getName() + NODE_IDENTIFIER_SEPARATOR + element.getName();
			}
			else if ( element instanceof Body ) {
				final Page page = (Page) element.getParent();
				assert page != null;
				identifier = page.getUid() + NODE_IDENTIFIER_SEPARATOR + element.getName();
			}
			else {
				if ( element.hasUid() ) {
					identifier = element.getUid();
				}
				else {
					if ( isSubRoot( element ) ) {
						identifier = element.getElementType();
					}
					else {
						// build path
						final StoreElement root = getRoot( element );
						if ( root.equals( element ) || isSubRoot( element ) ) {
							identifier = "/";
						}
						else {
							// Builds the path back to front, e.g. element "c" in folder "b"
							// directly under the root yields "/b/c"; the root's own name is never
							// included, and same-named siblings get suffixes from getUniqueName.
							final StringBuilder path = new StringBuilder();
							StoreElement parent = element;
							do {
								path.insert( 0, '/' + FeatureUtil.getUniqueName( parent ) );
								parent = parent.getParent();
							} while ( parent != null && !NullSafe.equal( root, parent ) );
							identifier = path.toString();
						}
					}
				}
			}
		}

		return identifier;
	}

	/**
	 * Mirrors the IDProvider variant using the entry's uid path, whose last item is the entry
	 * itself. A section needs at least three items and a body at least two; otherwise they fall
	 * through to the uid or path rules.
	 */
	public static String getNodeIdentifier( final ExportEntry entry ) {
		String identifier = null;
		if ( entry != null ) {
			final Class<? extends StoreElement> clazz = entry.getEntryReference().getElementClass();
			assert clazz != null;
			final List<String> path = entry.getUidPath();
			final int i = path.size() - 1;
			if ( Section.class.isAssignableFrom( clazz ) && i >= 2 ) {
				identifier = path.get( i - 2 ) + NODE_IDENTIFIER_SEPARATOR + path.get( i - 1 ) + NODE_IDENTIFIER_SEPARATOR + path.get( i );
			}
			else if ( Body.class.isAssignableFrom( clazz ) && i >= 1 ) {
				identifier = path.get( i - 1 ) + NODE_IDENTIFIER_SEPARATOR + path.get( i );
			}
			else {
				// Classes whose features declare a uid type are identified by the entry's uid
				// alone.
				if ( StoreElements.getFeatures( clazz ).uidType() != null ) {
					identifier = entry.getUid();
				}
				else {
					// The path is taken after the root reference's uid, e.g. ["pagestore","a","b"]
					// with root uid "pagestore" gives "/a/b". If that uid is absent, pStart stays
					// 0 and only the first item is skipped.
					if ( path.size() > 1 ) {
						// path starts after the root entry
						final String rootIdentifier = entry.getRootReference().getUid();
						int pStart = 0;
						if ( path.contains( rootIdentifier ) ) {
							pStart = path.indexOf( rootIdentifier );
						}

						// When the root uid is the last item, the root uid itself is returned
						// rather than "/".
						if ( pStart == path.size() - 1 ) {
							// node is already root
							identifier = rootIdentifier;
						}
						else {
							final StringBuilder result = new StringBuilder();
							for ( int j = pStart + 1; j < path.size(); ++j ) {
								result.append( '/' ).append( path.get( j ) );
							}
							identifier = result.toString();
						}
					}
					else {
						identifier = "/";
					}
				}
			}
		}

		return identifier;
	}

	/**
	 * Obtain Identifier for an element
	 * @param clazz the class of the element
	 * @param path path array
	 * @param pathOffset offset of current element
	 * @param uid uid of current element
	 * @return node identifier
	 */
	public static String getNodeIdentifier( final Class<?> clazz, final String[] path, final int pathOffset, String uid ) {
		// Returns the given uid unchanged unless the class is a Section with two preceding path
		// items or a Body with one. For a section at pathOffset 3 in
		// ["x","home","content","text1"], the result is "home~#~content~#~text1".
		if ( clazz != null && path != null ) {
			if ( Section.class.isAssignableFrom( clazz ) && pathOffset - 2 >= 0 ) {
				uid = path[ pathOffset - 2 ] + NODE_IDENTIFIER_SEPARATOR + path[ pathOffset - 1 ] + NODE_IDENTIFIER_SEPARATOR + path[ pathOffset ];
			}
			else if ( Body.class.isAssignableFrom( clazz ) && pathOffset - 1 >= 0 ) {
				uid = path[ pathOffset - 1 ] + NODE_IDENTIFIER_SEPARATOR + path[ pathOffset ];
			}
		}

		return uid;
	}

	/**
	 * With both class and uid, sections and bodies are found through their page, and other classes
	 * through their uid type's store. Deleted hits become null, and hits of the wrong class raise
	 * ReferenceMismatchException. Without class or uid, every store type is searched by numeric
	 * id.
	 */
	public static <T extends IDProvider> T getElement( final ExportEntryHost host, final ElementReference reference )
			throws ReferenceMismatchException {
		final UserService userService = host.getUserService();

		final Class<? extends IDProvider> elementClass = (Class<? extends IDProvider>) reference.getElementClass();
		final String identifier = reference.getUid();

		if ( elementClass != null && identifier != null ) {
			T element = null;
			if ( Section.class.isAssignableFrom( elementClass ) || Body.class.isAssignableFrom( elementClass ) ) {
				// sections and bodies are looked up below their page, identified by the page uid
				final Store pageStore = userService.getStore( Store.Type.PAGESTORE, false );
				// Only the text before the first separator is the page uid; the full identifier is
				// then matched against node identifiers below that page.
				final int i = identifier.indexOf( NODE_IDENTIFIER_SEPARATOR );
				if ( i != -1 ) {
					final StoreElement page = pageStore.getStoreElement( identifier.substring( 0, i ), IDProvider.UidType.PAGESTORE );

					// A missing page yields null rather than an exception, while an identifier
					// without a separator is rejected below.
					return page != null ? (T) getElementByNodeIdentifier( page, elementClass, identifier ) : null;
				}

				throw new IllegalStateException( "Illegal node identifier format: " + '\'' + identifier + '\'' );
			}

			// try to determine UID from name/class and UID type definition
			try {
				// Classes without a registered feature throw NoSuchElementException, which is
				// caught below; the element then stays null and null is returned.
				final IDProvider.UidType uidType = StoreElements.getFeatures( elementClass ).uidType();
				if ( uidType != null ) {
					element = (T) userService.getStore( uidType.getStoreType(), false ).getStoreElement( identifier, uidType );
				}
			}
			catch ( NoSuchElementException e ) {
				// class feature not available, element stays unresolved
			}

			if ( element != null ) {
				if ( element.isDeleted() ) {
					element = null;
				}
				else if ( !elementClass.isInstance( element ) ) {
					throw new ReferenceMismatchException(
							"UID conflict: '" + identifier + "' (" + elementClass.getName() + "), is used by element of different class ("
									+ element.getClass().getName() + ')', element );
				}
			}

			return element;
		}

		// try to get element by id
		for ( final Store.Type storeType : Store.Type.values() ) {
			final IDProvider element = userService.getStore( storeType, false ).getStoreElement( reference.getId() );
			if ( element != null ) {
				return (T) element;
			}
		}

		return null;
	}

	/**
	 * If the class has a uid type, the element is fetched from root's store by uid. Otherwise each
	 * child from root.getChildren(elementClass, true) is checked in turn: its getNodeIdentifier is
	 * computed and compared, which costs one identifier build per child until a match. Deleted
	 * results become null, and a class mismatch raises ReferenceMismatchException.
	 */
	public static <T extends IDProvider> T getElementByNodeIdentifier( final StoreElement root, final Class<T> elementClass, final String identifier ) {
		T element = null;
		IDProvider.UidType uidType = null;
		try {
			uidType = StoreElements.getFeatures( elementClass ).uidType();
		}
		catch ( NoSuchElementException e ) {
			// class feature not found, fall back to the node path lookup
		}
		if ( uidType == null ) {
			// use node path and match to determine element
			for ( final T child : root.getChildren( elementClass, true ) ) {
				if ( identifier.equals( getNodeIdentifier( child ) ) ) {
					element = child;
					break;
				}
			}
		}
		else {
			element = (T) root.getStore().getStoreElement( identifier, uidType );
		}

		if ( element != null ) {
			if ( element.isDeleted() ) {
				element = null;
			}
			else if ( !elementClass.isInstance( element ) ) {
				throw new ReferenceMismatchException(
						"UID conflict: '" + identifier + "' (" + elementClass.getName() + "), is used by element of different class ("
								+ element.getClass().getName() + ')', element );
			}
		}

		return element;
	}

	/**
	 * A sub-root first steps to its parent, so its root is the next root above it rather than
	 * itself; then the walk goes up until isRoot holds. Reaching null throws
	 * IllegalStateException.
	 */
	public static IDProvider getRoot( final IDProvider element ) {
		IDProvider root = element;
		if ( isSubRoot( element ) ) {
			root = root.getParent();
		}
		while ( root != null && !isRoot( root ) ) {
			root = root.getParent();
		}
		if ( root == null ) {
			throw new IllegalStateException( "Unable to find root folder for element: " + element );
		}

		return root;
	}

	/**
	 * Stores and the three sub-root kinds (SubRoot and both RootFolder types) count as roots.
	 */
	public static boolean isRoot( final StoreElement element ) {
		return element instanceof Store || isSubRoot( element );
	}

	private static boolean isSubRoot( final StoreElement element ) {
		return element instanceof SubRoot || element instanceof RootFolder || element instanceof de.galbevo.firstspirit.access.store.globalstore.RootFolder;
	}

	public static boolean isLostAndFoundFolder( final StoreElement element ) {
		if ( element == null ) {
			return false;
		}

		// Only folders qualify, and the name match ignores case.
		return element.isFolder() && element.getName().equalsIgnoreCase( LOST_FOUND_FOLDER_NAME );
	}

	/**
	 * Walks up the parent chain recursively; true if the element itself or any ancestor is a
	 * lost-and-found folder, false once the chain runs out.
	 */
	public static boolean isChildOfLostAndFoundFolder( final StoreElement element ) {
		if ( element == null ) {
			return false;
		}

		if ( isLostAndFoundFolder( element ) )
			return true;

		return isChildOfLostAndFoundFolder( element.getParent() );
	}

	/**
	 * Check if an element is candidate for {@link ReferenceEntry node references}.
	 *
	 * @param pathElement the element to check
	 * @return {@code true} if the element is candidate for node reference path
	 */
	static boolean isPathEntry( final StoreElement pathElement ) {
		// The element must be a DefaultStoreElement and also a schema, folder, link template
		// folder, body or page.
		return pathElement instanceof DefaultStoreElement && ( pathElement instanceof Schema || pathElement.isFolder() || pathElement instanceof LinkTemplateFolder || pathElement instanceof Body || pathElement instanceof Page );
	}

	/**
	 * Determine if a node path is required.
	 *
	 * @param elementClass the class of the element
	 * @return {@code true} if path is required, {@code false} if element is not hierarchic so that path can be ignored
	 */
	static boolean isRequiredPathEntry( final Class<? extends StoreElement> elementClass ) {
		// Pages, bodies and schemas need a path because getNodeIdentifier and the resolvers locate
		// them by position rather than by uid alone.
		return Page.class.isAssignableFrom( elementClass ) || Body.class.isAssignableFrom( elementClass ) || Schema.class.isAssignableFrom( elementClass );
	}

	/**
	 * Returns the version of the dataset's entity that the given store holds (the store may belong to
	 * a historical state of the project), together with the content node it is found in.
	 *
	 * @param store the content store to look in
	 * @param dataset the dataset
	 * @param release whether the release state of the entity is wanted
	 * @return the content node and the entity, or {@code null} if the store holds no such node or entity
	 */
	public static Pair<Content2, Entity> getHistoricalEntity( final Store store, final Dataset dataset, final boolean release ) {
		final Content2 parent = dataset.getParent();
		// A dataset without parent gives a null element, and the instanceof check below then
		// returns null.
		final IDProvider element = parent != null ? store.getStoreElement( parent.getId() ) : null;
		if ( !( element instanceof Content2 ) ) {
			return null;
		}
		final Content2 content2 = (Content2) element;
		// The entity is found by the dataset's key value in the schema session of this store's
		// content node, so the result reflects the state held by the passed store.
		final Entity entity = content2.getSchema().getSession( release ).find( dataset.getEntity().getKeyValue() );
		return entity != null ? Pair.create( content2, entity ) : null;
	}

	/**
	 * Returns the existing folder if findLostAndFoundFolder finds one, otherwise creates it with
	 * the type-specific factory of the root. The display name is set only for the project's master
	 * language. Unsupported roots raise IllegalStateException, and the create calls may throw
	 * LockException or ElementDeletedException.
	 */
	static IDProvider getCreateLostAndFoundFolder( final IDProvider root ) throws LockException, ElementDeletedException {
		IDProvider folder = findLostAndFoundFolder( root );
		if ( folder == null ) {
			final Map<Language, String> dispNames = new HashMap<Language, String>();
			dispNames.put( root.getProject().getMasterLanguage(), LOST_FOUND_FOLDER_DISPLAYNAME );
			if ( root instanceof ContentStoreRoot ) {
				folder = ( (ContentStoreRoot) root ).createContentFolder( LOST_FOUND_FOLDER_NAME, dispNames, false );
			}
			else if ( root instanceof MediaStoreRoot ) {
				folder = ( (MediaStoreRoot) root ).createMediaFolder( LOST_FOUND_FOLDER_NAME, dispNames, false );
			}
			else if ( root instanceof PageStoreRoot ) {
				folder = ( (PageStoreRoot) root ).createPageFolder( LOST_FOUND_FOLDER_NAME, dispNames, false );
			}
			else if ( root instanceof SiteStoreRoot ) {
				final PageRefFolder pageRef = ( (SiteStoreRoot) root ).createPageRefFolder( LOST_FOUND_FOLDER_NAME, dispNames, false );
				// The new site store folder must be locked before its language specs are edited
				// and saved; the finally block unlocks it even if saving fails.
				pageRef.setLock( true, false );
				try {
					// Every project language is hidden and kept out of the site map so the folder
					// never appears in the site's navigation.
					for ( final Language lang : pageRef.getProject().getLanguages() ) {
						final FolderLangSpec spec = pageRef.getFolderLangSpec( lang );
						spec.setVisible( false );
						spec.setShowInSiteMap( false );
					}
					pageRef.save( "intial " + LOST_FOUND_FOLDER_NAME + " creation", false );
				}
				finally {
					pageRef.setLock( false, false );
				}
				folder = pageRef;
			}
			else if ( root instanceof FormatTemplates ) {
				folder = ( (FormatTemplates) root ).createFormatTemplateFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof LinkTemplates ) {
				folder = ( (LinkTemplates) root ).createTemplateFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof PageTemplates ) {
				folder = ( (PageTemplates) root ).createTemplateFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof Schemes ) {
				folder = ( (Schemes) root ).createSchemaFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof Scripts ) {
				folder = ( (Scripts) root ).createScriptFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof SectionTemplates ) {
				folder = ( (SectionTemplates) root ).createTemplateFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof Workflows ) {
				folder = ( (Workflows) root ).createWorkflowFolder( LOST_FOUND_FOLDER_NAME, dispNames );
			}
			else if ( root instanceof GlobalContentArea ) {
				folder = ( (GlobalContentArea) root ).createGCAFolder( LOST_FOUND_FOLDER_NAME, dispNames, false );
			}
			else {
				throw new IllegalStateException( "Unable to create lost and found folder for: " + root );
			}

		}

		return folder;
	}

	/**
	 * Page, media and site stores are queried by uid with their folder uid type and return that
	 * result directly, even when it is null, without scanning children. Other roots are searched
	 * via getChildren(IDProvider.class, false) for a folder whose getName is exactly the folder
	 * name.
	 */
	private static IDProvider findLostAndFoundFolder( final IDProvider root ) {
		IDProvider folder = null;
		if ( root instanceof Store ) {
			switch ( ( (Store) root ).getType() ) {
			case PAGESTORE:
				return ( (Store) root ).getStoreElement( LOST_FOUND_FOLDER_NAME, PageFolder.UID_TYPE );
			case MEDIASTORE:
				return ( (Store) root ).getStoreElement( LOST_FOUND_FOLDER_NAME, MediaFolder.UID_TYPE );
			case SITESTORE:
				return ( (Store) root ).getStoreElement( LOST_FOUND_FOLDER_NAME, PageRefFolder.UID_TYPE );
			default:
				break;
			}
		}

		for ( final IDProvider child : root.getChildren( IDProvider.class, false ) ) {
			if ( child.isFolder() && getName( child ).equals( LOST_FOUND_FOLDER_NAME ) ) {
				folder = child;
				break;
			}
		}

		return folder;
	}

	public static boolean isHierarchic( final IDProvider element ) {
		// True for folder types as well as any element reporting isFolder.
		return element instanceof StoreElementFolder || element.isFolder();
	}

	static boolean isLostAndFoundCompatible( final IDProvider element ) {
		// Only uid-bearing elements qualify, and queries and table templates are excluded even
		// though they have uids.
		return element.hasUid() && !( element instanceof Query ) && !( element instanceof TableTemplate );
	}

	/**
	 * For each intact incoming reference, takes the referencing element and scans its intact
	 * outgoing references for ones pointing back at this element that ReferenceUtil.isRequired
	 * accepts. A referencing element is added once per such reference, so the list may contain
	 * duplicates.
	 */
	static List<IDProvider> getRequiredIncomingReferences( final IDProvider element ) {
		final List<IDProvider> elements = new ArrayList<IDProvider>();
		for ( final ReferenceEntry incomingRef : element.getIncomingReferences() ) {
			if ( !incomingRef.isBroken() ) {
				final IDProvider referenced = incomingRef.getReferencedElement();
				if ( referenced != null ) {
					for ( final ReferenceEntry outgoingRef : referenced.getOutgoingReferences() ) {
						if ( !outgoingRef.isBroken() ) {
							final IDProvider testElement = outgoingRef.getReferencedElement();
							if ( element.equals( testElement ) ) {
								if ( ReferenceUtil.isRequired( referenced, outgoingRef ) ) {
									// found required incoming reference
									elements.add( referenced );
								}
							}
						}
					}
				}
			}
		}

		return elements;
	}

	/**
	 * Null or unreadable elements are never transportable. Datasets need an entity gid, and this
	 * check runs before the root check. Roots are excluded, link templates qualify only with
	 * editor name "genericLink", and every other readable element is transportable.
	 */
	public static boolean isTransportable( final IDProvider element ) {
		if ( element == null ) {
			return false;
		}

		if ( !element.getPermission().canRead() ) {
			return false;
		}

		if ( element instanceof Dataset ) {
			final Dataset dataset = (Dataset) element;
			return dataset.getEntity().getGid() != null;
		}
		else if ( isRoot( element ) ) {
			return false;
		}
		else if ( element instanceof LinkTemplate ) {
			return "genericLink".equals( ( (LinkTemplate) element ).getEditorName() );
		}

		return true;
	}

	public static FeatureParameters getFeatureParameters( final Project project, final ZipFile featureFile ) throws IOException {
		final ZipExportFile exportFile = new ZipExportFile( project );
		// Entries must be initialised from the zip before the "feature.xml" custom entry can be
		// read; IOException from reading propagates.
		exportFile.initEntries( featureFile );
		return new FeatureParameters( exportFile.getCustomEntry( "feature.xml" ) );
	}

	/**
	 * Builds parameters in three passes. First, every store node id becomes an element identifier.
	 * Next, entity sources are resolved in the content store of the model's release state and
	 * their gids are collected. Last, entities are grouped per schema, skipping collected gids.
	 * For example, schema 42 with gids {a, b} and source gids {b} gives one EntityIdentifier, for
	 * a.
	 */
	public static FeatureParameters createFeatureParameters( final Project project, final FeatureCreationModelImpl featureModel ) {
		final List<ElementIdentifier> elementIdentifiers = new ArrayList<ElementIdentifier>();
		final Map<ElementIdentifier, Collection<EntityIdentifier>> entityIdentifiers = new HashMap<ElementIdentifier, Collection<EntityIdentifier>>();

		for ( Map.Entry<Store.Type, Collection<Long>> type2StorEntries : featureModel.getStoreEntries().entrySet() ) {
			Store.Type storType = type2StorEntries.getKey();
			for ( Long nodeId : type2StorEntries.getValue() ) {
				elementIdentifiers.add( new ElementIdentifier( storType, nodeId, USER_SERVICE_REVISION ) );
			}
		}

		final Set<UUID> entitySourceGids = new HashSet<UUID>();
		final List<ElementIdentifier> entitySources = new ArrayList<ElementIdentifier>();
		final ContentStoreRoot contentStore = (ContentStoreRoot) featureModel.getUserService().getStore( Store.Type.CONTENTSTORE, featureModel.getRelease() );
		for ( Map.Entry<Long, Collection<UUID>> entry : featureModel.getEntitySourceGids().entrySet() ) {
			// Gids are collected before the lookup, so entities of a source that cannot be found
			// are still excluded below.
			entitySourceGids.addAll( entry.getValue() );
			final IDProvider content = contentStore.getStoreElement( entry.getKey() );
			if ( content != null ) {
				entitySources.add( new ElementIdentifier( Store.Type.CONTENTSTORE, content.getId(), USER_SERVICE_REVISION ) );
			}
			else {
				Logging.logWarning( "Entitiy source with id " + entry.getKey() + " not found in this context (revision=" + featureModel.getRevisionId()
						+ ", release=" + featureModel.getRelease() + ')', LOGGER );
			}
		}

		for ( Map.Entry<Long, Map<String, Collection<UUID>>> schemaId2Entities : featureModel.getEntities().entrySet() ) {
			Long schemaId = schemaId2Entities.getKey();
			List<EntityIdentifier> entities = new ArrayList<EntityIdentifier>();
			for ( Map.Entry<String, Collection<UUID>> entityType2Gids : schemaId2Entities.getValue().entrySet() ) {
				String entityTypeName = entityType2Gids.getKey();
				for ( UUID gid : entityType2Gids.getValue() ) {
					if ( entitySourceGids.contains( gid ) ) {
						continue;
					}
					entities.add( new EntityIdentifier( entityTypeName, gid ) );
				}
			}
			// Schemas whose entities were all excluded get no entry at all.
			if ( !entities.isEmpty() ) {
				entityIdentifiers.put( new ElementIdentifier( Store.Type.TEMPLATESTORE, schemaId, featureModel.getRevisionId() ), entities );
			}
		}

		final FeatureParameters parameters = new FeatureParameters( project.getId(), featureModel.getRevisionId(), featureModel.getRelease(),
				featureModel.getFeatureName(), elementIdentifiers, entityIdentifiers );
		parameters.setGlobalExports( ExportUtil.GlobalExport.from( featureModel.getGlobalPropertiesTransportOptions().getGlobalPropertiesTransportTypes() ) );

		parameters.addEntitySourceIdentifiers( entitySources );
		return parameters;
	}

	/**
	 * Only feature entries supply a zip file; other entries import with null. The insertion
	 * position is the linked id of the source node's next sibling, or -1 when there is no source
	 * node or no sibling. Both element arguments must be DefaultStoreElement instances, or the
	 * casts fail.
	 */
	static IDProvider importExportEntry( final ExportEntry exportEntry, final UpdateElementNode<? extends ExportEntry> sourceNode,
			final IDProvider sourceElement, final IDProvider targetParentElement, final Revision importRevision )
					throws WorkflowLockException, ElementDeletedException, IOException {
		ZipExportFile zipFile = null;
		if ( exportEntry instanceof FeatureEntry ) {
			// export entries from zip feature
			zipFile = ( (FeatureEntry) exportEntry ).getFeature().getZipExportFile();
		}

		long nextSiblingId = -1;
		if ( sourceNode != null ) {
			// fetch next sibling of linked element,
			// best way for determining insertion position
			final UpdateElementNode<?> sibling = sourceNode.getNextSibling( null );
			if ( sibling != null ) {
				nextSiblingId = sibling.getLinkedId();
			}
		}

		return (IDProvider) ( (DefaultStoreElement) targetParentElement ).importStoreElement( zipFile, (DefaultStoreElement) sourceElement, importRevision,
				nextSiblingId );
	}

	/**
	 * Feature entries are imported from their zip entry below the info's parent, while
	 * ImportElement entries return their existing source element. Any other entry type raises
	 * IllegalStateException.
	 */
	static IDProvider createImportElement( final UpdateElementInfo<? extends ExportEntry> info ) throws IOException {
		final ExportEntry entry = info.getEntry();
		if ( entry instanceof FeatureEntry ) {
			return (IDProvider) ( (FeatureEntry) entry ).getZipEntry().importElement( (DefaultStoreElement) info.getParent(), false );
		}
		else if ( entry instanceof ImportElement ) {
			return ( (ImportElement) entry ).getSourceElement();
		}
		else {
			throw new IllegalStateException( "Unknown ExportEntry type: " + entry );
		}
	}

	/**
	 * Unlike createImportElement, a feature entry's store element is taken from the zip entry
	 * without importing it below a parent.
	 */
	public static IDProvider createElement( final UpdateElementInfo<? extends ExportEntry> info ) throws IOException {
		final ExportEntry entry = info.getEntry();
		if ( entry instanceof FeatureEntry ) {
			return ( (FeatureEntry) entry ).getZipEntry().getStoreElement();
		}
		else if ( entry instanceof ImportElement ) {
			return ( (ImportElement) entry ).getSourceElement();
		}
		else {
			throw new IllegalStateException( "Unknown ExportEntry type: " + entry );
		}
	}

	/**
	 * Linear search returning the first descriptor with an equal gid, or null. Each descriptor
	 * must be a FeatureDescriptorImpl, otherwise the cast fails.
	 */
	public static FeatureDescriptorImpl getFeatureDescriptorByGid( final Iterable<FeatureDescriptor> featureDescriptors, final UUID gid ) {
		for ( final FeatureDescriptor featureDescriptor : featureDescriptors ) {
			final FeatureDescriptorImpl descriptor = (FeatureDescriptorImpl) featureDescriptor;
			if ( descriptor.getGid().equals( gid ) ) {
				return descriptor;
			}
		}

		return null;
	}

	/**
	 * Any exception while loading the revision triggers a fallback: ids up to the first complete
	 * revision map to it, and later ids map to the last revision. For example, with first complete
	 * 100 and last 500, a failing 80 yields 100 and a failing 300 yields 500.
	 */
	public static Revision findValidRevision( final Project project, final String featureName, final Revision firstCompleteRevision, final Revision lastRevision, final long revisionId ) {
		try {
			return project.getRevision( revisionId );
		}
		catch ( final Exception e ) {
			if ( revisionId <= firstCompleteRevision.getId() ) {
				Logging.logWarning( "could not load revision '" + revisionId + "' for feature '" + featureName + "' [project=" + project.getName()
						+ ", firstComplete=" + firstCompleteRevision.getId() + ", last=" + lastRevision.getId() + "] using first complete revision", LOGGER );
				return firstCompleteRevision;
			}
			else {
				Logging.logWarning( "could not load revision '" + revisionId + "' for feature '" + featureName + "' [project=" + project.getName()
						+ ", firstComplete=" + firstCompleteRevision.getId() + ", last=" + lastRevision.getId() + "] using last revision of project", LOGGER );
				return lastRevision;
			}
		}
	}

	/**
	 * Returns the uid when present, otherwise the name. When siblings share the name, they are
	 * sorted by id and all but the first get "_" plus their index. For example, "img" siblings
	 * with ids 7, 3 and 9 give id 3 "img", id 7 "img_1" and id 9 "img_2".
	 */
	private static String getUniqueName( final StoreElement storeElement ) {
		if ( storeElement != null ) {
			// try to check identifying name
			if ( storeElement instanceof IDProvider && ( (IDProvider) storeElement ).hasUid() ) {
				return ( (IDProvider) storeElement ).getUid();
			}

			final String name = storeElement.getName();
			final StoreElement parent = storeElement.getParent();
			if ( parent != null ) {
				final List<? extends StoreElement> siblings = parent.getChildren( new NameFilter( name ), false ).toList();
				if ( siblings.size() > 1 ) {
					// duplicate names, determine index in the group sorted by id
					Collections.sort( siblings, new IdComparator() );
					for ( int i = 0; i < siblings.size(); ++i ) {
						// If the element is not among the filtered siblings, the loop ends and the
						// plain name is returned.
						if ( Objects.equals( siblings.get( i ), storeElement ) ) {
							return i > 0 ? ( name + '_' + i ) : name;
						}
					}
				}
			}

			return name;
		}

		return null;
	}

	/**
	 * Orders IDProviders by numeric id, so suffixes in getUniqueName are stable across calls;
	 * other elements fall back to their own compareTo.
	 */
	private static class IdComparator implements Comparator<StoreElement> {
		public int compare( final StoreElement e1, final StoreElement e2 ) {
			if ( e1 instanceof IDProvider && e2 instanceof IDProvider ) {
				final IDProvider i1 = (IDProvider) e1;
				final IDProvider i2 = (IDProvider) e2;
				return i1.getLongID().compareTo( i2.getLongID() );
			} else {
				return e1.compareTo( e2 );
			}

		}
	}

	/**
	 * Accepts elements whose name equals the given one exactly, ignoring case differences not at
	 * all; getUniqueName uses it to collect same-named siblings.
	 */
	private static class NameFilter extends TypedFilter<StoreElement> {
		private static final long serialVersionUID = 1L;
		private final String _name;

		NameFilter( final String name ) {
			super( StoreElement.class );
			_name = name;
		}


		@Override
		public boolean accept( final StoreElement element ) {
			return _name.equals( element.getName() );
		}
	}
}
