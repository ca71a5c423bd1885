package de.galbevo.firstspirit.store.access;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.PermissionEditorValue;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.RootFolder;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.ServerConfigurationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UidAgent;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.LockEntry;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.NotLockedException;
import de.galbevo.firstspirit.server.configuration.ServerProperties;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.templatestore.SubRoot;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class with util methods used by access impl.
 */
public class AccessImplUtil {

	private static final Class<?> LOGGER = AccessImplUtil.class;
	
	public static final String REVISION_PREFIX_HIDE = "@ ";
	public static final char REVISION_COMMENT_START = (char) 167;
	public static final char REVISION_PARAM_START = '$';
	public static final char REVISION_PARAM_DELIM = '#';
	public static final char REVISION_PARAM_VALUE_DELIM = '=';

	public static final String REVISION_ABORTED_CAUSE = " Aborted: "; //the leading space is important

	public static final String REVISION_CLONE = "clone";

	public static final String REVISION_COMMENT_INITIAL_DISPLAYNAME = REVISION_PREFIX_HIDE + "set displaynames";
	public static final String REVISION_COMMENT_CREATE_NODE = "create node";
	public static final String REVISION_COMMENT_CLONE_NODE = "clone node";
	public static final String CREATE_NODE_PARENT_UID_ATTR = "parentUid";

	public static final String REVISION_COMMENT_SAVE = "save";
	public static final String REVISION_COMMENT_TRANSLATION_AUTO_SAVE = "translation auto-save";
	public static final String REVISION_COMMENT_EXTERNAL_EDIT_AUTO_SAVE = "external edit auto-save";
	public static final String REVISION_COMMENT_EXTERNAL_EDIT_SAVE = "external edit save";
	public static final String REVISION_COMMENT_UNLOCK = "unlock";
	public static final String REVISION_COMMENT_DELETE = "delete";
	public static final String REVISION_COMMENT_RELEASE = "release";
	public static final String REVISION_COMMENT_EDIT_PERMISSIONS = "edit permissions";
	public static final String REVISION_COMMENT_COMMIT = "cs commit";
	public static final String REVISION_COMMENT_COMMIT_EXTERNAL = "cs external commit";
	public static final String REVISION_COMMENT_COMMIT_INCOMPLETE_REVISION = "cs incomplete revision commit";
	public static final String REVISION_COMMENT_CS_RELEASE = "cs release";
	public static final String REVISION_COMMENT_DELETE_METADATA = "delete metadata";
	public static final String REVISION_COMMENT_RESET_WRITE_LOCK = "reset write lock";
	public static final String REVISION_COMMENT_SET_START_MENU = "set startmenu";
	public static final String REVISION_COMMENT_SET_START_PAGE = "set startpage";

	public static final String REVISION_COMMENT_MOVE = "move child";
	public static final String MOVE_OLDPARENT_UID_ATTR = "oldParentUid";
	public static final String MOVE_NEWPARENT_UID_ATTR = "newParentUid";

	public static final String REVISION_COMMENT_OLD_UID_ATTR = "oldUid";
	public static final String REVISION_COMMENT_CHILD_UID_ATTR = "childUid";
	public static final String REVISION_COMMENT_ATTR = "attribute";
	public static final String REVISION_COMMENT_OBJECT_UID_ATTR = "objectUid";
	public static final String REVISION_COMMENT_REVERT_REVISION_ATTR = "revertRevision";
	public static final String REVISION_COMMENT_REVISION_ATTR = "revision";
	public static final String REVISION_COMMENT_PACKAGE_NAME = "packageName";
	public static final String REVISION_COMMENT_VERSION_TAG = "packageVersionTag";
	public static final String REVISION_COMMENT_VERSION_NR = "packageVersionNr"; 
	public static final String REVISION_COMMENT_OLD_TEMPLATE_UID = "oldTemplateUid";
	public static final String REVISION_COMMENT_NEW_TEMPLATE_UID = "newTemplateUid";
	public static final String REVISION_COMMENT_WORKFLOW = "workflow";
	public static final String REVISION_COMMENT_WORKFLOW_ACTIVITY = "workflowActivity";
	public static final String REVISION_COMMENT_TRANSLATED = "translated";

	public static final String REVISION_COMMENT_CHANGEUID = "change uid";
	public static final String REVISION_COMMENT_RENAME = "rename";

	public static final String REVISION_COMMENT_ADD_TO_PACKAGE = "add to package";
	public static final String REVISION_COMMENT_REMOVED_FROM_PACKAGE = "removed from package";
	public static final String REVISION_COMMENT_PACKAGE_IMPORT = "package import";

	public static final String REVISION_COMMENT_SECTION_RENAME = "section rename";

	public static final String REVISION_COMMENT_TEMPLATE_CHANGED = "template changed";
	public static final String REVISION_COMMENT_PROJECT_IMPORT_CURRENT = "Project import, current";
	public static final String REVISION_COMMENT_PROJECT_IMPORT_RELEASE = "Project import, release";

	public static final String REVISION_COMMENT_IMPORT_STORE_ELEMENT = "importStoreElement";

	public static final String REVISION_COMMENT_RESTORE_DELETED = "revert";

	public static final String REVISION_COMMENT_FILE_UPLOAD = "file upload";
	public static final String REVISION_COMMENT_PICTURE_UPLOAD = "picture upload";
	public static final String REVISION_COMMENT_RESTORE_CONTENT_FROM_REVISION = "restore content from revision";
	public static final String REVISION_COMMENT_SERVER_RELEASE = "server release";
	public static final String REVISION_COMMENT_TASK_ACTIVITY = "task activity";
	public static final String REVISION_COMMENT_TASK_START = "task start";
	public static final String REVISION_COMMENT_TASK_CANCEL = "task cancel";
	public static final String REVISION_COMMENT_TASK_CLOSE = "task close";
	public static final String REVISION_COMMENT_TASK_REPAIR = "task repair";

	public static final String REVISION_COMMENT_SET_CONTENT_FILTER = "set filter";

	public static final Map<String, UniqueAttribute> UNIQUE_ATTRIBUTES;

	public static final String ROOT_UID = "root";
	public static final String UID_PATTERN_STRING = "[a-zA-Z0-9_]([@a-zA-Z0-9_.]*[a-zA-Z0-9_]|[a-zA-Z0-9_]?)";
	public static final Pattern UID_PATTERN = Pattern.compile("[a-zA-Z0-9_]([@a-zA-Z0-9_.]*[a-zA-Z0-9_]|[a-zA-Z0-9_]?)");

	private static String NO_ACCESS_LABEL = null;

	public static final String SYSTEM_PROPERTY_DEV_MODE = "devmode";
	public static final String SYSTEM_PROPERTY_PROFILING = "profiling";
	public static final String SYSTEM_PROPERTY_MODULE_JAR_DIR = "firstspirit.client.moduleJarDir";

	public static final String FS_URL_GO_TO_ID = "gotoId";
	public static final String FS_URL_GO_TO_PAGE = "page";
	public static final String FS_URL_GO_TO_ENTITY = "entity";

	public static final int UID_MAX_LENGTH = 128;
	
	static {
		final Map<String, UniqueAttribute> map = new HashMap<String, UniqueAttribute>();
		map.put("PAGESTORE", new UniqueAttribute(PageFolder.UID_TYPE, "uid"));
		map.put("PAGE", new UniqueAttribute(IDProvider.UidType.PAGESTORE, "name"));
		map.put("PAGENODE", new UniqueAttribute(PageFolder.UID_TYPE, "name"));
		map.put("CONTENTSTORE", new UniqueAttribute(IDProvider.UidType.CONTENTSTORE, "uid"));
		map.put("CONTENT2", new UniqueAttribute(Content2.UID_TYPE, "name"));
		map.put("SITESTORE", new UniqueAttribute(SiteStoreFolder.UID_TYPE, "uid"));
		map.put("PAGEREF", new UniqueAttribute(PageRef.UID_TYPE, "uniquedescription"));
		map.put("DOCGROUP", new UniqueAttribute(IDProvider.UidType.SITESTORE_LEAF, "name"));
		map.put("SITENODE", new UniqueAttribute(SiteStoreFolder.UID_TYPE, "name"));
		map.put("MEDIASTORE", new UniqueAttribute(IDProvider.UidType.MEDIASTORE_FOLDER, "uid"));
		map.put("MEDIANODE", new UniqueAttribute(IDProvider.UidType.MEDIASTORE_FOLDER, "name"));
		map.put("MEDIUM", new UniqueAttribute(IDProvider.UidType.MEDIASTORE_LEAF, "uniquedescription"));
		map.put("TEMPLATESTORE", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE, "uid"));
		map.put("TEMPLATE", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE, "filename"));
		map.put("TABLE", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE_SCHEMA, "description"));
		map.put("LINKTEMPLATEFOLDER", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE, "name"));
		map.put("LINKTEMPLATE", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE, "name"));
		map.put("QUERY", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE_SCHEMA, "name"));
		map.put("SCHEMA", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE, "name"));
		map.put("WORKFLOW", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE, "name"));
		map.put("SCRIPT", new UniqueAttribute(Script.UID_TYPE, "name"));
		map.put("FORMATTEMPLATE", new UniqueAttribute(FormatTemplate.UID_TYPE, "name"));
		map.put("TABLEFORMATTEMPLATE", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE_TABLEFORMATTEMPLATE, "name"));
		map.put("STYLETEMPLATE", new UniqueAttribute(IDProvider.UidType.TEMPLATESTORE_STYLETEMPLATE, "name"));
		map.put("GLOBALSTORE", new UniqueAttribute(IDProvider.UidType.GLOBALSTORE, "uid"));
		map.put("GCA_PAGE", new UniqueAttribute(GCAPage.UID_TYPE, "name"));
		
		UNIQUE_ATTRIBUTES = Collections.unmodifiableMap(map);
	}

  /**
   * Private ctor.
   */
  private AccessImplUtil() { }

	/**
	 * Returns the base url of the server manager of the argument.
	 *
	 * @param serverManager the server manager
	 *
	 * @return the base url and never null or the empty string
	 */
	public static String getBaseUrl(final ServerManager serverManager) {
		return getBaseUrl(serverManager.getProperty(ServerManager.PROP_URL), serverManager.getProperty(ServerManager.PROP_WEBAPP_ROOT_URL),true);
	}

	/**
	 * Returns the base url of the server manager of the argument.
	 *
	 * @param serverConfigurationAgent the server configuration agent
	 *
	 * @return the base url and never null or the empty string
	 */
	public static String getBaseUrl(final ServerConfigurationAgent serverConfigurationAgent) {
		return getBaseUrl(serverConfigurationAgent.getServerProperty(ServerProperties.URL).orElseThrow(() -> new IllegalStateException("Server URL not defined")).toString(),
				serverConfigurationAgent.getServerProperty(ServerProperties.WEBAPP_ROOT_URL).orElseThrow(() -> new IllegalStateException("WebApp root URL not defined")),
				true);
	}

	/**
	 * Returns the base url for the given serverUrl and webappRootUrl. If the "url" system property is set, it is
	 * preferred over the serverUrl.
	 *
	 * @param serverUrl         the server url (must be non-<code>null</code>).
	 * @param webappRootUrl     the webapp root url (must be non-<code>null</code>).
	 * @param includeWebAppPath indicates if the url returned contains the webapp path or not.
	 *
	 * @return the base url.
	 */
	static String getBaseUrl(final String serverUrl, final String webappRootUrl, final boolean includeWebAppPath) {
		// A non-empty "url" system property replaces serverUrl, and one trailing slash is cut so
		// that joining the webapp root gives no double slash.
		final String urlProperty = System.getProperty("url");
		final String baseUrl;
		if (!StringUtil.isEmpty(urlProperty)) {
			if (urlProperty.charAt(urlProperty.length() - 1) == '/') {
				baseUrl = urlProperty.substring(0, urlProperty.length() - 1);
			} else {
				baseUrl = urlProperty;
			}
		} else {
			// serverUrl is used as given here, so a trailing slash on it is kept and the endsWith
			// test against the webapp root can then fail.
			baseUrl = serverUrl;
		}

		if (includeWebAppPath != baseUrl.endsWith(webappRootUrl)) {
			if (includeWebAppPath) {
				return baseUrl + webappRootUrl;
			} else {
				return baseUrl.substring(0, baseUrl.length() - webappRootUrl.length());
			}
		}

		return baseUrl;
	}

	/**
	 * Similar to {@link #getBaseUrl(ServerManager)} but
	 * returns the url without applications path (i.e. /fs5webedit).
	 *
	 * @param serverManager the server manager
	 *
	 * @return the base url and never null or the empty string
	 */
	public static String getTrimmedBaseUrl(final ServerManager serverManager) {
		return getBaseUrl(serverManager.getProperty(ServerManager.PROP_URL), serverManager.getProperty(ServerManager.PROP_WEBAPP_ROOT_URL), false);
	}

	/**
	 * Similar to {@link #getBaseUrl(ServerConfigurationAgent)} but
	 * returns the url without applications path (i.e. /fs5webedit).
	 *
	 * @param serverConfigurationAgent the server agent
	 *
	 * @return the base url and never null or the empty string
	 */
	public static String getTrimmedBaseUrl(final ServerConfigurationAgent serverConfigurationAgent) {
		return getBaseUrl(serverConfigurationAgent.getServerProperty(ServerProperties.URL).orElseThrow(() -> new IllegalStateException("Server URL not defined")).toString(),
				serverConfigurationAgent.getServerProperty(ServerProperties.WEBAPP_ROOT_URL).orElseThrow(() -> new IllegalStateException("WebApp root URL not defined")),
				false);
	}

	/**
	 * Appends the login ticket parameter (<code>?login.ticket=bla</code>) to the
	 * passed in url.
	 *
	 * @param connection the used ServerConnection
	 * @param url        the url to extend
	 *
	 * @return the extended url
	 */
	public static String appendLoginTicket(final Connection connection, final String url) {
		final StringBuilder buffer = new StringBuilder();
		// The lazy groups split the url into path, an optional query starting at the first '?',
		// and an optional anchor starting at the first '#' after it. With this pattern matches()
		// always succeeds, so group(1) is never null; the groups must be read after the call.
		final Pattern pattern = Pattern.compile("(.*?)(\\?.*?)?(#.*)?");
		final Matcher matcher = pattern.matcher(url);
		matcher.matches();

		final String path = matcher.group(1);
		final String parameter = matcher.group(2);
		final String anchor = matcher.group(3);

		buffer.append(path);
		if (!StringUtil.isEmpty(parameter)) {
			buffer.append(parameter);
		}

		// The ticket is joined with '&' after an existing query and with '?' otherwise, and it
		// goes before the anchor. For example "a?x=1#top" becomes "a?x=1&login.ticket=T#top".
		buffer.append(StringUtil.isEmpty(parameter) ? '?' : '&');
		buffer.append("login.ticket=");
		buffer.append(connection.createTicket(true));

		if (!StringUtil.isEmpty(anchor)) {
			buffer.append(anchor);
		}

		return buffer.toString();
	}

	/**
	 *
	 * @param moduleManager WebServerManager
	 * @param project Project
	 * @return path
	 *
	 */
	public static String getStagingPath(final WebServerManager moduleManager, final Project project){

		final boolean isMappedStagingApplication = project.getActiveWebServer(WebEnvironment.WebScope.STAGING.toString()) != null;
		return getStagingPath(moduleManager, project.getId(), isMappedStagingApplication);
	}

	/**
	 *
	 * @param moduleManager WebServerManager
	 * @param project Project
	 * @return path
	 *
	 */
	public static String getStagingPath(final WebServerManager moduleManager, final de.galbevo.firstspirit.server.projectmanagement.ProjectDTO project){

		final boolean isMappedStagingApplication = project.getActiveWebServer(WebEnvironment.WebScope.STAGING.toString()) != null;
		return getStagingPath(moduleManager, project.getID(), isMappedStagingApplication);
	}

	/**
	 *
	 * @param moduleManager WebServerManager
	 * @param projectId long
	 * @param isMappedStagingApplication boolean
	 * @return path
	 *
	 */
	private static String getStagingPath(final WebServerManager moduleManager, final long projectId, final boolean isMappedStagingApplication) {
		if(isMappedStagingApplication){
			return moduleManager.getAbsolutePath(projectId, WebEnvironment.WebScope.STAGING, true);
		}
		return getStagingPath(moduleManager) + '/' + projectId;
	}
	
	/**
	 * 
	 * @param moduleManager WebServerManager
	 * @return path
	 * 
	 */
	public static String getStagingPath(final WebServerManager moduleManager) {
		return moduleManager.getAbsolutePath(WebAppType.FS5STAGING, true);
	}

	/**
	 * Returns the absolute path to preview.
	 * @param moduleManager WebServerManager
	 * @param project Project
	 * @return path
	 */
	public static String getPreviewPath(final WebServerManager moduleManager, final Project project){
		final boolean isMappedPreviewApplication = project.getActiveWebServer(WebEnvironment.WebScope.PREVIEW.toString()) != null;
		return getPreviewPath(moduleManager, isMappedPreviewApplication, project.getId());
	}

	/**
	 * Returns the absolute path to preview.
	 * @param moduleManager WebServerManager
	 * @param project Project
	 * @return path
	 */
	public static String getPreviewPath(final WebServerManager moduleManager, final ProjectDTO project){
		final boolean isMappedPreviewApplication = project.getActiveWebServer(WebEnvironment.WebScope.PREVIEW.toString()) != null;
		return getPreviewPath(moduleManager,isMappedPreviewApplication,project.getID());
	}

	/**
	 * Returns the absolute path to preview.
	 * @param moduleManager WebServerManager
	 * @param isMappedPreviewApplication whether project has its own preview web application
	 * @param projectId the project id
	 * @return path
	 */
	private static String getPreviewPath(final WebServerManager moduleManager,final boolean isMappedPreviewApplication,final long projectId){

		if(isMappedPreviewApplication){
			return moduleManager.getAbsolutePath(projectId, WebEnvironment.WebScope.PREVIEW, true);
		}

		final String absContextPath = moduleManager.getAbsolutePath(WebAppType.FS5PREVIEW, true);
		return new StringBuilder().append(absContextPath).append('/').append("preview_cache").append('/').append(projectId).toString();
	}

	/**
	 * The preview url servlet
	 *
	 * @param userService     the user service.
	 * @param fullUrl         flag if full quallified url should be created.
	 * @param useWebedit      flag if webedit url should be created.
	 * @param withoutContextName does the url contain the context name
	 * @return preview url servlet
	 */
	public static String getPreviewServletUrl(final UserService userService, final boolean fullUrl, final boolean useWebedit, final boolean withoutContextName) {
		if(withoutContextName){
			return "preview/";
		}
		return getPreviewBaseUrl(userService, fullUrl, useWebedit) + "/preview/";
	}

	/**
	 * @param userService the user service.
	 * @param fullUrl   flag if full qualified url is needed.
	 * @param useWebedit flag if webedit url should be created.
	 * @return preview url base url servlet
	 */
	public static String getPreviewBaseUrl(final UserService userService, final boolean fullUrl, final boolean useWebedit) {
		final ServerConnection connection = (ServerConnection) userService.getConnection();
		final WebServerManager webServerManager = connection.getManager(WebServerManager.class);
		final Project project = userService.getProject();
		final boolean isWebServerActive = project.getActiveWebServer(WebEnvironment.WebScope.PREVIEW.toString()) != null;
		final long projectId = project.getId();

		if (fullUrl) {
			final ServerManager serverManager = connection.getManager(ServerManager.class);
			final String trimmedBaseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);
			if(!useWebedit) {
				return webServerManager.getUrlPrefix(projectId, WebEnvironment.WebScope.PREVIEW, trimmedBaseUrl);
			}
			else {
				return webServerManager.getUrlPrefix(projectId, WebEnvironment.WebScope.WEBEDIT, trimmedBaseUrl);
			}
		}
		else {
			if(useWebedit) {
				if(project.getActiveWebServer(WebEnvironment.WebScope.WEBEDIT.toString()) != null) {
					return webServerManager.getWebAppContextName(new WebAppType(projectId, WebEnvironment.WebScope.WEBEDIT));
				}
				else {
					return webServerManager.getContextName(WebAppType.FS5WEBEDIT);
				}
			}
			else {
				if(isWebServerActive) {
					return webServerManager.getWebAppContextName(new WebAppType(projectId, WebEnvironment.WebScope.PREVIEW));
				}
				else {
					return webServerManager.getContextName(WebAppType.FS5PREVIEW);
				}
			}
		}
	}

	/**
	 *
	 * @param moduleManager WebServerManager
	 * @param serverManager ServerManager
	 * @param project Project
	 * @param fullUrl boolean
	 * @return path
	 *
	 */
	public static String getStagingUrl(final WebServerManager moduleManager, final ServerManager serverManager, final Project project, final boolean fullUrl){
		final boolean isWebServerActive = project.getActiveWebServer(WebEnvironment.WebScope.STAGING.toString()) != null;
		return getStagingUrl(moduleManager, serverManager, isWebServerActive, project.getId(), fullUrl);
	}

	/**
	 *
	 *
	 * @param moduleManager WebServerManager
	 * @param serverManager ServerManager
	 * @param project DTOProject
	 * @param fullUrl boolean
	 * @return path
	 *
	 */
	public static String getStagingUrl(final WebServerManager moduleManager, final ServerManager serverManager, final ProjectDTO project, final boolean fullUrl){
		final boolean isWebServerActive = project.getActiveWebServer(WebEnvironment.WebScope.STAGING.toString()) != null;
		return getStagingUrl(moduleManager, serverManager, isWebServerActive, project.getID(), fullUrl);
	}

	/**
	 *
	 * @param moduleManager WebServerManager
	 * @param serverManager ServerManager
	 * @param isWebServerActive boolean
	 * @param projectId long
	 * @param fullUrl boolean
	 * @return URL
	 *
	 */
	private static String getStagingUrl(final WebServerManager moduleManager, final ServerManager serverManager, final boolean isWebServerActive, final long projectId, final boolean fullUrl){
		if(fullUrl){
			final String trimmedBaseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);
			return moduleManager.getUrlPrefix(projectId, WebEnvironment.WebScope.STAGING, trimmedBaseUrl);
		}
		else{
			if(isWebServerActive){
				return moduleManager.getWebAppContextName(new WebAppType(projectId, WebEnvironment.WebScope.STAGING));
			} else{
				return moduleManager.getContextName(new WebAppType(projectId, WebEnvironment.WebScope.STAGING));
			}
		}
	}

	/**
	 * Returns an editor info for revision generation.
	 *
	 * @param user the user
	 *
	 * @return a generated editor info
	 */
	public static String getEditorInfoForRevision(final User user) {
		return user != null ? getEditorInfo(user.getName(), user.getId()) : null;
	}

	/**
	 * Returns an editor info for revision generation.
	 *
	 * @param userDTO the user DTO
	 *
	 * @return a generated editor info
	 */
	public static String getEditorInfoForRevision(final UserDTO userDTO) {
		return userDTO != null ? getEditorInfo(userDTO.getName(), userDTO.getId()) : null;
	}

	/**
	 * Generates and returns an editor info.
	 *
	 * @param name the name
	 * @param id   the id
	 *
	 * @return a generated editor info
	 */
	public static String getEditorInfo(final String name, final long id) {
		return name + " [ID=" + id + ']';
	}


	/**
	 * Returns the preview url of a media element.
	 *
	 * @param userService the user service.
	 * @param media  the media element
	 * @param language language for the preview
	 * @param release true if preview should occur on release data
	 * @param mode       flag if preview url should be extended by sessionId and login-ticket, forceRefresh or as FullQualifiedUrl
	 * @param params     a map of additional parameters to be used (e.g. format template and language)
	 * @param resolution the resolution for the preview
	 * @return the preview url
	 *
	 */
	public static String getPreviewUrl(final UserService userService, final Media media, final Language language, final boolean release, final int mode, final Map<?,?> params, final Resolution resolution) {
		// mode bits: 1 force refresh, 2 session id and login ticket, 4 full qualified, 8 webedit, 16 without context name
		final StringBuilder url = new StringBuilder(256);
		// A "revision" parameter turns off webedit even when bit 8 is set.
		final boolean nonWebedit = (mode & Previewable.PREVIEWMODE_WEBEDIT) == 0 || (params != null && params.containsKey("revision")); //cannot use webedit when previewing another revision
		final boolean fullUrl = (mode & Previewable.PREVIEWMODE_FULL_QUALIFIED) == Previewable.PREVIEWMODE_FULL_QUALIFIED;
		final boolean withoutContextName = (mode & Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME) == Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME;
		final ServerConnection connection = (ServerConnection) userService.getConnection();

		url.append(getPreviewServletUrl(userService, fullUrl, !nonWebedit, withoutContextName));

		final Project project = userService.getProject();

		url.append(project.getId());
		url.append("/media/");

		if (language == null) {
			url.append(project.getMasterLanguage().getAbbreviation());
		} else {
			url.append(language.getAbbreviation());
		}

		if (release) {
			url.append("/release/");
		} else {
			url.append("/current/");
		}

		url.append(media.getId());

		if ((mode & Previewable.PREVIEWMODE_FORCE_REFRESH) == Previewable.PREVIEWMODE_FORCE_REFRESH) {
			url.append("/forceRefresh=1");
		}

		if ((params != null) && !params.isEmpty()) {
			for(final Map.Entry<?, ?> entry : params.entrySet()) {
				url.append('/');
				url.append(entry.getKey());
				url.append('=');
				url.append(entry.getValue());
			}
		}

		if ((mode & Previewable.PREVIEWMODE_SSO) == Previewable.PREVIEWMODE_SSO) {
			url.append("/sid=");
			url.append(connection.getSessionId());
			url.append("/login.ticket=");
			url.append(connection.createTicket());
		}

		url.append('/');

		final StringBuilder mediaIdentifier = new StringBuilder();
		// Type 1 is a picture and gets "<resolution uid>/<media uid>.<extension>". Other media get
		// "<media uid>.<extension>". If no picture, file or metadata is found for the language,
		// the identifier stays empty and the url ends in '/'.
		try {
			// type 1 is a picture
			if(media.getType() == Media.PICTURE) {

				final Picture picture = media.getPicture(language);
				if (picture != null) {
					final Resolution resolutionForRender = resolution != null ? resolution : project.getOriginalResolution();
					final MediaMetaData data = picture.getPictureMetaData(resolutionForRender);
					if (data != null) {
						mediaIdentifier.append(resolutionForRender.getUid());
						mediaIdentifier.append('/');
						mediaIdentifier.append(media.getUid());
						mediaIdentifier.append('.');
						mediaIdentifier.append(data.getExtension());
					}
				}
			}
			else {

				final File file = media.getFile(language);
				if (file != null) {
					mediaIdentifier.append(media.getUid());
					mediaIdentifier.append('.');
					mediaIdentifier.append(file.getExtension());
				}
			}
		}
		catch (final IOException ignored) {
			mediaIdentifier.setLength(0);
			mediaIdentifier.append(media.getUid());
		}
		finally {
			url.append(mediaIdentifier.toString());
		}
		return url.toString();
	}

	/**
	 * Returns the preview url of a media element.
	 *
	 * This is the legacy implementation without support for resolution based images.
	 *
	 * @param userService the user service.
	 * @param media  the media element
	 * @param language language for the preview
	 * @param release true if preview should occur on release data
	 * @param mode       flag if preview url should be extended by sessionId and login-ticket, forceRefresh or as FullQualifiedUrl
	 * @param params     a map of additional parameters to be used (e.g. format template and language)
	 * @return the preview url
	 *
	 */
	private static String getPreviewUrlLegacyImpl(final UserService userService, final Media media, final Language language, final boolean release, final int mode, final Map<?,?> params) {
		final StringBuilder url = new StringBuilder(256);
		final boolean nonWebedit = (mode & Previewable.PREVIEWMODE_WEBEDIT) == 0 || (params != null && params.containsKey("revision")); //cannot use webedit when previewing another revision
		final boolean fullUrl = (mode & Previewable.PREVIEWMODE_FULL_QUALIFIED) == Previewable.PREVIEWMODE_FULL_QUALIFIED;
		final boolean withoutContextName = (mode & Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME) == Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME;

		final ServerConnection connection = (ServerConnection) userService.getConnection();

		url.append(getPreviewServletUrl(userService, fullUrl, !nonWebedit, withoutContextName));

		final Project project = userService.getProject();

		url.append(project.getId());
		url.append("/media/");

		if (language == null) {
			url.append(project.getMasterLanguage().getAbbreviation());
		} else {
			url.append(language.getAbbreviation());
		}

		if (release) {
			url.append("/release/");
		} else {
			url.append("/current/");
		}

		url.append(media.getId());

		if ((mode & Previewable.PREVIEWMODE_FORCE_REFRESH) == Previewable.PREVIEWMODE_FORCE_REFRESH) {
			url.append("/forceRefresh=1");
		}

		if ((params != null) && !params.isEmpty()) {
			for(final Map.Entry<?, ?> entry : params.entrySet()) {
				url.append('/');
				url.append(entry.getKey());
				url.append('=');
				url.append(entry.getValue());
			}
		}

		if ((mode & Previewable.PREVIEWMODE_SSO) == Previewable.PREVIEWMODE_SSO) {
			url.append("/sid=");
			url.append(connection.getSessionId());
			url.append("/login.ticket=");
			url.append(connection.createTicket());
		}

		url.append('/');

		// Unlike the resolution-aware version, this url has no resolution segment, and pictures
		// always use the project's original resolution.
		url.append(media.getUid());

		if (media.getType() == Media.PICTURE) {
			//for pictures we need extension to display them in preview
			final Picture picture = media.getPicture(language);
			try {
				if (picture != null) {
					final Resolution resolution = project.getOriginalResolution();
					final MediaMetaData data = picture.getPictureMetaData(resolution);
					if (data != null) {
						url.append('.');
						url.append(data.getExtension());
					}
				}
			} catch (final IOException ignored) {}
		} else {
			final File file = media.getFile(language);
			if (file != null) {
				url.append('.');
				url.append(file.getExtension());
			}
		}

		return url.toString();
	}

	/**
	 * Returns the preview url of a media element.
	 *
	 * @param userService the user service.
	 * @param media  the media element
	 * @param language language for the preview
	 * @param release true if preview should occure on release data
	 * @param mode       flag if preview url should be extended by sessionId and login-ticket, forceRefresh or as FullQualifiedUrl
	 * @param params     a map of additional parameters to be used (e.g. format template and language)
	 * @return the preview url
	 *
	 */
	public static String getPreviewUrl(final UserService userService, final Media media, final Language language, final boolean release, final int mode, final Map<?,?> params) {
		// The feature flag chooses between the resolution-aware url and the legacy one. Passing
		// null as the resolution falls back to the project's original resolution.
		if (TsFeatures.TS_213297.isEnabled()) {
			return getPreviewUrl(userService, media, language, release, mode, params, null /* use default resolution */);
		} else {
			return getPreviewUrlLegacyImpl(userService, media, language, release, mode, params);
		}
	}

	/**
	 * Returns the preview url of a page or a folder.

	 * @param userService the user service.
	 * @param node  the page or folder
	 * @param language language for the preview
	 * @param templateSet the project templateSet which provides the master template that should be used
	 * @param release true if preview should occur on release data
	 * @param mode       flag if preview url should be extended by sessionId and login-ticket, forceRefresh, template inspection or as FullQualifiedUrl
	 * @param params     a map of additional parameters to be used (e.g. format template and language)
	 * @return the preview url
	 *
	 */
	public static String getPreviewUrl(final UserService userService, final ContentProducer node, final Language language, final TemplateSet templateSet, final boolean release, final int mode,
		final Map<?, ?> params) {
		final TemplateSet actualTemplateSet;
		// Without a template set, the first template set of the project is used. A given set is
		// looked up again by uid in the node's project, so a set from another project is rejected
		// even when one with the same uid would not be.
		if (templateSet == null) {
			actualTemplateSet = node.getProject().getTemplateSets().get(0);
		}
		else {
			final String name = templateSet.getUid();
			actualTemplateSet = getTemplateSetByName(name, node.getProject());

			if (actualTemplateSet == null) {
				throw new IllegalArgumentException("template set '" + name + "' not valid for project " + node.getProject().getId());
			}
		}

		final StringBuilder url = new StringBuilder(256);
		final boolean nonWebedit = (mode & Previewable.PREVIEWMODE_WEBEDIT) == 0 || (params != null && params.containsKey("revision")); //cannot use webedit when previewing another revision
		final boolean fullUrl = (mode & Previewable.PREVIEWMODE_FULL_QUALIFIED) == Previewable.PREVIEWMODE_FULL_QUALIFIED;
		final boolean withoutContextName = (mode & Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME) == Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME;

		final ServerConnection connection = (ServerConnection) userService.getConnection();

		url.append(getPreviewServletUrl(userService, fullUrl, !nonWebedit, withoutContextName));
		url.append(userService.getProject().getId());
		url.append('/');

		fillPreviewUrl(url, node, language, release, actualTemplateSet);

		if ((mode & Previewable.PREVIEWMODE_FORCE_REFRESH) == Previewable.PREVIEWMODE_FORCE_REFRESH) {
			url.append("/forceRefresh=1");
		}

		// Bit 32 requests template inspection. It is accepted only by this method and by
		// PreviewUrlImpl, not by the media urls.
		if ((mode & Previewable.PREVIEWMODE_TEMPLATE_INSPECTION) == Previewable.PREVIEWMODE_TEMPLATE_INSPECTION) {
			url.append("/templateInspection=1");
		}

		if ((params != null) && !params.isEmpty()) {
			for(final Map.Entry<?, ?> entry : params.entrySet()) {
				url.append('/');
				url.append(entry.getKey());
				url.append('=');
				url.append(entry.getValue());
			}
		}

		if ((mode & Previewable.PREVIEWMODE_SSO) == Previewable.PREVIEWMODE_SSO) {
			url.append("/sid=");
			url.append(connection.getSessionId());
			url.append("/login.ticket=");
			url.append(connection.createTicket());
		}

		return url.toString();
	}

  /**
   * Returns a preview url object for the requested settings.
   *
   * @param userService The user service.
   * @param node The node.
   * @param language The language.
   * @param templateSet The requested template set.
   * @param release Whether the preview url is for release or current content.
   * @param mode The mode to use.
   * @param params Additional parameters for the requested url.
   *
   * @throws IllegalArgumentException if the template set is not available for the project.
   *
   * @return The preview url object.
   */
  public static PreviewUrl getPreviewUrlObject(
      final UserService userService,
      final ContentProducer node,
      final Language language,
      TemplateSet templateSet,
      final boolean release,
      final int mode,
      final Map<?, ?> params) {
    return new PreviewUrlImpl(userService, node, language, templateSet, release, mode, params);
  }


  // =================================================================================================================
  // PRIVATE INNER CLASSES
  // =================================================================================================================

  /**
   * Internal implementation of {@link de.galbevo.firstspirit.base.store.PreviewUrl}.
   */
  private static final class PreviewUrlImpl implements PreviewUrl {

    private final UserService _userService;
    private final ContentProducer _node;
    private final Language _language;
    private final TemplateSet _templateSet;
    private final boolean _release;
    private final int _mode;
    private final Map<?, ?> _params;
    private final String _externalUrl;

    public PreviewUrlImpl(
           final UserService userService,
        final ContentProducer node,
        final Language language,
        final TemplateSet templateSet,
        final boolean release,
        final int mode,
        final Map<?, ?> params) {
      _userService = userService;
      _language = language;

      _node = node;
      // The external url is taken from the page reference's language spec at construction time,
      // using the master language when no language is given. Later changes to the spec are not
      // seen by this object.
      if (_node instanceof PageRef) {
        final PageLangSpec pageLangSpec = ((PageRef) _node).getPageLangSpec(_language == null ? _node.getProject().getMasterLanguage() : _language);
        _externalUrl = pageLangSpec.useExternalUrl() ? pageLangSpec.getUrl() : null;
      } else {
        _externalUrl = null;
      }

      // A null template set is stored as null and resolved lazily to the project's first set by
      // getTemplateSet, so equals and hashCode compare the resolved set.
      if (templateSet != null) {
        final String name = templateSet.getUid();
        final TemplateSet byName = getTemplateSetByName(name, _node.getProject());
        if (byName == null) {
          throw new IllegalArgumentException("template set '" + name + "' not valid for project " + _node.getProject().getId());
        }
        _templateSet = byName;
      } else {
        _templateSet = null;
      }
      _release = release;
      _mode = mode;
      _params = params;
    }

    public IDProvider getTarget() {
      return _node;
    }

    public Language getLanguage() {
      if (_language == null) {
        return _node.getProject().getMasterLanguage();
      }
      return _language;
    }

    public TemplateSet getTemplateSet() {
      if (_templateSet == null) {
        return _node.getProject().getTemplateSets().get(0);
      }
      return _templateSet;
    }

    @Override
    public long getNodeId() {
      return getTarget().getId();
    }

    @Override
    public Type getType() {
      if (Store.Type.PAGESTORE == getTarget().getStore().getType()) {
        return Type.PAGE;
      }
      return Type.SITE;
    }

    @Override
    public long getEntityId() {
      if (_params != null) {
        try {
          // A "contentId" value of the wrong type is only logged at debug level and counts as
          // absent (-1).
          @SuppressWarnings("unchecked") final Long entityId = (Long) _params.get("contentId");
          return entityId == null ? -1L : entityId;
        } catch (final ClassCastException e) {
          if (Logging.isDebugEnabled(PreviewUrlImpl.class)) {
            Logging.logDebug("Invalid parameter type for content id: " + e.getMessage(), PreviewUrlImpl.class);
          }
        }
      }
      return -1;
    }

    @Override
    public long getProjectId() {
      return _userService.getProject().getId();
    }

    @Override
    public long getSessionId() {
      final ServerConnection connection = (ServerConnection) _userService.getConnection();
      return connection.getSessionId();
    }

    @Override
    public long getRevisionId() {
      if (_params != null) {
        try {
          // A "revision" value that is not a Long is only logged at debug level and counts as
          // absent (-1).
          @SuppressWarnings("unchecked") final Long revisionId = (Long) _params.get("revision");
          return revisionId == null ? -1L : revisionId;
        } catch (final ClassCastException e) {
          if (Logging.isDebugEnabled(PreviewUrlImpl.class)) {
            Logging.logDebug("Invalid parameter type for revision id: " + e.getMessage(), PreviewUrlImpl.class);
          }
        }
      }
      return -1;
    }

    @Override
    public String getLanguageAbbreviation() {
      return getLanguage().getAbbreviation();
    }

    @Override
    public long getTemplateSetId() {
      return getTemplateSet().getId();
    }

    public Map<?, ?> getParams() {
      if (_params == null) {
        return Collections.emptyMap(); // Reflect the current behaviour and use a valid map object here
      }
      return _params;
    }

    @Override
    public boolean isForceRefresh() {
      return (_mode & Previewable.PREVIEWMODE_FORCE_REFRESH) == Previewable.PREVIEWMODE_FORCE_REFRESH;
    }

    public boolean isTemplateInspection() {
      return (_mode & Previewable.PREVIEWMODE_TEMPLATE_INSPECTION) == Previewable.PREVIEWMODE_TEMPLATE_INSPECTION;
    }

    @Override
    public boolean isForRelease() {
      return _release;
    }

    @Override
    public boolean isFullQualified() {
      return (_mode & Previewable.PREVIEWMODE_FULL_QUALIFIED) == Previewable.PREVIEWMODE_FULL_QUALIFIED;
    }

    @Override
    public boolean isSSO() {
      return (_mode & Previewable.PREVIEWMODE_SSO) == Previewable.PREVIEWMODE_SSO;
    }

    @Override
    public boolean isWebedit() {
      return (_mode & Previewable.PREVIEWMODE_WEBEDIT) == Previewable.PREVIEWMODE_WEBEDIT
          && !(_params != null && _params.containsKey("revision")); // cannot use webedit when previewing another revision
    }

    private boolean isWithoutContextName() {
      return (_mode & Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME) == Previewable.PREVIEWMODE_WITHOUT_CONTEXTNAME;
    }

    @Override
    public String getExternalUrl() {
      return _externalUrl;
    }

    @Override
    public String getBaseUrl() {
      return isWithoutContextName() ? "" : AccessImplUtil.getPreviewBaseUrl(_userService, isFullQualified(), isWebedit());
    }

    @Override
    public String getQueryString() {
      if (_params != null) {
        Object queryString = _params.get("queryString");
        if (queryString instanceof String) {
          // One leading '?' is removed, so toUrl can add its own '?'. Non-string values are
          // ignored.
          if (!((String) queryString).isEmpty() && ((String) queryString).charAt(0) == '?') {
            queryString = ((String) queryString).substring(1);
          }
          return (String) queryString;
        }
      }
      return null;
    }

    @Override
    public String toUrl() {
      final TemplateSet templateSet = getTemplateSet();
      final StringBuilder url = new StringBuilder(256);
      final ServerConnection connection = (ServerConnection) _userService.getConnection();

      url.append(getPreviewServletUrl(_userService, isFullQualified(), isWebedit(), isWithoutContextName()));
      url.append(getProjectId());
      url.append('/');

      // Passing _language, which may be null, lets fillPreviewUrl fall back to the master
      // language, just as getLanguage does.
      fillPreviewUrl(url, _node, _language, _release, templateSet);

      if (isForceRefresh()) {
        url.append("/forceRefresh=1");
      }

      if (isTemplateInspection()) {
        url.append("/templateInspection=1");
      }

      // "queryString" is written after the path parameters as a real query, not as a "/key=value"
      // segment. A null value writes only "/key", without '='.
      if ((_params != null) && !_params.isEmpty()) {
        for(final Map.Entry<?, ?> entry : _params.entrySet()) {
          // exclude query string because part of URL not parameter
          if ("queryString".equals(entry.getKey())) {
            continue;
          }
          url.append('/');
          url.append(entry.getKey());
          final Object value = entry.getValue();
          if (value != null) {
            url.append('=');
            url.append(value);
          }
        }
      }

      if (isSSO()) {
        url.append("/sid=");
        url.append(connection.getSessionId());
        url.append("/login.ticket=");
        url.append(connection.createTicket());
      }

      final String queryString = getQueryString();
      if (queryString != null) {
        url.append('?');
        url.append(queryString);
      }
      return url.toString();
    }

    @Override
    public int hashCode() {
      // The hash uses the same resolved values as equals: an empty map for null params, the first
      // set for a null template set, and the master language for a null language. This keeps the
      // two consistent.
      int result = getParams().hashCode();
      result = 31 * result + getTemplateSet().hashCode();
      result = 31 * result + getLanguage().hashCode();
      result = 31 * result + _node.hashCode();
      // The two arbitrary constants keep release and current urls from hashing alike.
      result = 31 * result + (_release ? 91082401 : 13);
      result = 31 * result + _mode;
      return result;
    }

    @Override
    public boolean equals(final Object o) {
      // An exact class match is required, so subclasses never compare equal.
      return o == this || o != null && o.getClass() == getClass() && equals((PreviewUrlImpl) o);
    }

    private boolean equals(final PreviewUrlImpl o) {
      return _mode == o._mode
          && _release == o._release
          && _node.equals(o._node)
          && getLanguage().equals(o.getLanguage())
          && getTemplateSet().equals(o.getTemplateSet())
          && getParams().equals(o.getParams());
    }
  }


  /**
   * Returns the requested template set from the project.
   *
   * @param name    The name of the template set.
   * @param project The project.
   *
   * @return The template set or <code>null</code> if not defined for the project.
   */
  public static TemplateSet getTemplateSetByName(final String name, final Project project) {
    for (final TemplateSet set : project.getTemplateSets()) {
      if (name.equals(set.getUid())) {
        return set;
      }
    }
    return null;
  }

	/**
	 * Returns the preview url of a page or folder.
	 *
	 * @param node        the page or folder
	 * @param release     preview for release
	 * @param language    the language
	 * @param templateSet the template set
	 * @param pageParams  the pageParams
	 * @param revision    the revision
	 *
	 * @return the preview url
	 */
	public static String getPreviewUrl(final ContentProducer node, final boolean release,
																		 final Language language, final TemplateSet templateSet, final PageParams pageParams, final Revision revision) {
		final StringBuilder result = new StringBuilder(128);
		fillPreviewUrl(result, node, language, release, templateSet);
		if (revision != null){
			result.append("/revision=");
			result.append(revision.getId());
		}
		// pageParams must not be null, and getPreviewSuffix is expected to return a non-null
		// string.
		final String paramString = pageParams.getPreviewSuffix();
		if (!paramString.isEmpty()) {
			result.append('/');
			result.append(paramString);
		}
		return result.toString();
	}

	/**
	 * Fills a stringbuilder with a content producer's preview URL.
	 *
	 * @param result      the stringbuilder to fill.
	 * @param node        the content producer.
	 * @param language    the language.
	 * @param release     true if release data should be previewed.
	 * @param templateSet the template set to use.
	 */
	private static void fillPreviewUrl(final StringBuilder result, final ContentProducer node, final Language language, final boolean release, final TemplateSet templateSet) {
		// Page store nodes get the "page/" segment and every other store gets "site/". The result
		// has the form "page|site/<lang>/<release|current>/<templateSetId>/<nodeId>". templateSet
		// must not be null here.
		if (Store.Type.PAGESTORE == node.getStore().getType()) {
			result.append("page/");
		} else {
			result.append("site/");
		}

		if (language == null) {
			result.append(node.getProject().getMasterLanguage().getAbbreviation());
		} else {
			result.append(language.getAbbreviation());
		}

		if (release) {
			result.append("/release/");
		} else {
			result.append("/current/");
		}

		result.append(templateSet.getId());
		result.append('/');
		result.append(node.getId());
	}

	/**
	 * Returns the permissions of a storeElement with respect to the project
	 * permission variable.
	 *
	 * @param project
	 * @param store
	 * @param elementId
	 *
	 * @return the permissions of the element or null if no permissions are set.
	 */
	public static Permissions getSecurePermissions(final Project project, final Store store, final long elementId) {
		final String valueName = project.getPermissionVariable();
		final IDProvider storeElement = store.getStoreElement(elementId);
		if (storeElement == null) {
			throw new IllegalArgumentException("StoreElement " + elementId + " not found!");
		}
		final Pair<IDProvider, Permissions> perms = getSecurePermissions(valueName, storeElement);
		if (perms != null) {
			return perms.getValue();
		}
		return null;

	}

	/**
	 * Returns the permissions of a storeElement with respect to the project
	 * permission variable.
	 *
	 * @param valueName    the name of the value.
	 * @param storeElement the start store element for permissions.
	 *
	 * @return the permissions of the element or null if no permissions are set.
	 */
	public static Pair<IDProvider, Permissions> getSecurePermissions(final String valueName, final IDProvider storeElement) {
		Permissions permissions = null;
		IDProvider parent = storeElement;
		// The walk goes up from the element to the first ancestor whose permission value is not
		// inherited and returns that ancestor together with its permissions. A meta-data holder
		// without the named value, or with a non-permission editor, throws instead of being
		// skipped.
		while (parent != null) {
			if (parent.hasMeta()) {
				final Data metaData = parent.getMeta();
				final DataValue value = metaData.get(valueName);
				if (value == null) {
					throw new IllegalArgumentException("DataValue '" + valueName + "' not found!");
				}
				final EditorValue<?> editor = value.getEditor();
				if (!(editor instanceof PermissionEditorValue)) {
					throw new IllegalStateException("Editor '" + valueName + "' is not a PermissionEditor: " + (editor != null ? editor.getClass() : editor));
				}
				final PermissionEditorValue permEditor = (PermissionEditorValue) editor;
				if (!permEditor.get(EditorValue.SOLE_LANGUAGE).isInherited()) {
					permissions = permEditor.get(EditorValue.SOLE_LANGUAGE);
					break;
				}
			}
			parent = parent.getParent();
		}

		// parent is non-null here only after the break, so null means nothing up to the root sets
		// its own permissions.
		if (parent != null && permissions != null) {
			return Pair.create(parent, permissions);
		}

		return null;
	}

	/**
	 * Checks if the permissions are matching with the given one of the user groups.
	 *
	 * @param project
	 * @param permissions the permissions
	 * @param operation each activity has specific permissions. Can be null.
	 * @param groups The group names
	 * @return true if the permissions match with at lest one of the given groups
	 *         false otherwise
	 */
	public static boolean checkSecureAccess(final Project project, final Permissions permissions,
											final String operation, final List<String> groups) {
		if (permissions != null) {
			// With no operation named, the first activity of the permissions is checked, so the
			// permissions must define at least one activity. Null permissions fall back to the
			// project's secure default.
			final String activityName = operation == null
					? permissions.getActivityNames().get(0)
					: operation;

			final Set<String> allowed = permissions.getAllowed(activityName);
			// Access is granted when any group name matches an allowed name exactly, which is
			// case-sensitive.
			for (final String group : groups) {
				for (final String g : allowed) {
					if (group.equals(g)) {
						return true;
					}
				}
			}
			return false;
		}
		return project.getSecureDefaultAllow();
	}
	
	public static Referenceable loadReference(final UserService userService, final String reference, final boolean release) {
		if (reference != null) {
			final ReferenceType referenceType = ReferenceType.typeOf(reference);
			if (referenceType == null) {
				Logging.logError("reference has invalid type: " + reference + '!', LOGGER);
				return null;
			}

			final Referenceable result;
			switch (referenceType) {
				case MEDIA:
					// Media references go through loadMediaStoreElement, so a permission failure
					// there surfaces as AccessDeniedException. The other cases call the stores
					// directly.
					result = (Referenceable) loadMediaStoreElement(referenceType.strip(reference), IDProvider.UidType.MEDIASTORE_LEAF, userService, null, release);
					break;

				case MEDIAFOLDER:
					final MediaStoreRoot mediaStore = (MediaStoreRoot) userService.getStore(Store.Type.MEDIASTORE, release);
					result = (Referenceable) mediaStore.getStoreElement(referenceType.strip(reference), MediaFolder.UID_TYPE);
					break;

				case PAGEREF:
				case DOCUMENTGROUP:
					final SiteStoreRoot siteStore = (SiteStoreRoot) userService.getStore(Store.Type.SITESTORE, release);
					result = (Referenceable) siteStore.getStoreElement(referenceType.strip(reference), IDProvider.UidType.SITESTORE_LEAF);
					break;

				case MASTERTEMPLATE:
					final Store templateStore = userService.getStore(Store.Type.TEMPLATESTORE, release);
					result = (Referenceable) templateStore.getStoreElement(referenceType.strip(reference), referenceType.getUidType());
					break;

				default:
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("invalid reference: '" + reference + '\'', LOGGER);
					}
					return null;
			}

			// A missing target is logged at error level, but only when debug logging is enabled.
			if (result == null && Logging.isDebugEnabled(LOGGER)) {
				Logging.logError("reference not found '" + reference + '\'', LOGGER);
			}

			return result;
		}

		return null;
	}

	/**
	 * Loads the media store element by <code>uidType</code> and the <code>uid</code>.
	 *
	 * @param uid
	 * @param uidType
	 * @param userService
	 * @param remote
	 * @param release     true, if the master of the release data should be loaded
	 *
	 * @return an instance of provider
	 */
	public static IDProvider loadMediaStoreElement(final String uid, final IDProvider.UidType uidType, final UserService userService, final String remote, final boolean release) throws AccessDeniedException {
		final boolean isRemote = !StringUtil.isEmpty(remote);

		UserService userServiceTmp = userService;
		if (isRemote) {
			// If the remote user service can't be obtained, the error is logged and the lookup
			// continues with the local user service.
			try {
				userServiceTmp = userServiceTmp.getRemoteUserService(remote);
			} catch (final IllegalArgumentException | IllegalStateException e) {
				Logging.logError("couldn't get remote user-service: " + e, LOGGER);
			}
		}

		if (userServiceTmp != null) {
			final MediaStoreRoot mediaStore = (MediaStoreRoot) userServiceTmp.getStore(Store.Type.MEDIASTORE, release);
			try {
				return mediaStore.getStoreElement(uid, uidType);
			} catch (final AccessSecurityException e) {
				final StringBuilder reference = new StringBuilder(uid);
				reference.append('(').append(uidType);
				if (isRemote) {
					reference.append(", remote:").append(remote);
				}
				reference.append(')');

				throw new AccessDeniedException(reference.toString(), e);
			}
		}

		return null;
	}
	
	/**
	 * Loads the store element by <code>uidType</code> and the <code>uid</code>.
	 *
	 * @param uid
	 * @param uidType the type must have a {@link IDProvider.UidType#getStoreType()}
	 *                          like media store, content store etc.
	 * @param userService
	 * @param remote
	 * @param release     true, if the master of the release data should be loaded
	 * 
	 * @return an instance of provider
	 * 
	 */
	public static IDProvider loadStoreElement(final String uid, final IDProvider.UidType uidType, final UserService userService,
			final String remote, final boolean release) throws AccessDeniedException {
		final boolean isRemote = !StringUtil.isEmpty(remote);
		
		UserService userServiceTmp = userService;
		// Unlike the media variant, exceptions from getRemoteUserService propagate here. A null
		// remote service makes this method return null.
		if (isRemote) {
			userServiceTmp = userServiceTmp.getRemoteUserService(remote);
		}
		
		if (userServiceTmp != null) {
			final Store.Type storeType = uidType.getStoreType();
			final Store store = userServiceTmp.getStore(storeType, release);
			try {
				return store.getStoreElement(uid, uidType);
			} catch (final AccessSecurityException e) {
				final StringBuilder reference = new StringBuilder(uid);
				reference.append('(').append(uidType);
				reference.append(", ").append(storeType);
				if (isRemote) {
					reference.append(", remote:").append(remote);
				}
				reference.append(')');

				throw new AccessDeniedException(reference.toString(), e);
			}
		}
		
		return null;
	}

	public static String getDisplayName(final Host host, final IDProvider element) {
		try {
			final boolean accessAllowed;
			// checkAccess(CAN_SEE) signals denial by throwing, which is caught below, so reaching the
			// next line means access was granted.
			if (element instanceof AbstractStoreElement) {
				((AbstractStoreElement) element).checkAccess(Permission.CAN_SEE);
				accessAllowed = true;
			} else {
				accessAllowed = element.getPermission().canSee();
			}
			if (accessAllowed) {
				String label = null;
				// Labels from the resource bundle or display names are used unless uid labels are
				// switched on. System elements always get a readable label. Empty or blank labels
				// fall back to the uid, or to the name when there is no uid.
				if (!(host.showUidAsTreeLabel() && !isSystemElement(element))) {
					final Language guiLanguage = host.getGuiLanguage();
					if (guiLanguage != null) {
						label = getDisplayName(host.getResourceBundle(), element, guiLanguage);
					}
				}

				if (label != null && !label.trim().isEmpty()) {
					return label;
				} else {
					if (element.hasUid()) {
						label = element.getUid();
						return label;
					} else {
						label = element.getName();
						return label;
					}
				}
			}

			// An AccessRuntimeException or SecurityException, including one from checkAccess,
			// gives the no-access label instead of failing.
			return getNoAccessLabel(host);

		} catch (final AccessRuntimeException | SecurityException e) {
			return getNoAccessLabel(host);
		}
	}

	public static String getDisplayName(final ResourceBundle resourceBundle, final IDProvider element, final Language language) {
		if (isSystemElement(element)) {
			try {
				if (resourceBundle != null) {
					final StoreElements.Features features = StoreElements.getFeatures(element.getClass());
					final String key = features.getResourceKey();
					final String displayName = resourceBundle.getString(key);
					// A missing resource key throws MissingResourceException, and then the element's
					// own display name is used. Store elements add their uid or name, for example
					// "Media Store (mediastore)".
					if (element instanceof Store) {
						return displayName + " (" + (element.hasUid() ? element.getUid() : element.getName()) + ')';
					} else {
						return displayName;
					}
				} else {
					return element.getName();
				}
			} catch (final NoSuchElementException | MissingResourceException ignore) {
				// fallback to default
			}
		}

		return element.getDisplayName(language);
	}

	private static boolean isSystemElement(final IDProvider element) {
		return element instanceof Store || element instanceof SubRoot || element instanceof RootFolder || element instanceof ProjectProperties;
	}

	/**
	 * Returns the display name of an IDProvider with id for UI appearance, e.g. 'displayName (id=12)'.
	 *
	 * @param host The host to use
	 * @param element The idprovider
	 *
	 * @return the display name with ID or the element log-string if element has no display name
	 */
	public static String getDisplayNameWithId(final Host host, final IDProvider element) {
		final String displayName = getDisplayName(host, element);
		if (displayName == null) {
			return getElementLogString(element);
		}
		return '\'' + displayName + "' (ID=" + element.getId() + ')';
	}

	public static String getNoAccessLabel(final Host host) {
		// The label is cached once, from the first host's resource bundle, without
		// synchronization. Later hosts with other languages get the same text.
		if (NO_ACCESS_LABEL == null) {
			NO_ACCESS_LABEL = "**" + host.getResourceBundle().getString("fs-resource.global_NoAccess") + "**";
		}
		return NO_ACCESS_LABEL;
	}

	public static String getDisplayName(final Host host, final TemplateSet set) {
		if (host.showUidAsTreeLabel()) {
			return set.getUid();
		} else {
			String label = null;
			final Language guiLanguage = host.getGuiLanguage();
			if (guiLanguage != null) {
				label = set.getDisplayName(guiLanguage);
			}

			if (label == null || label.trim().isEmpty()) {
				label = set.getUid();
			}

			return label;
		}
	}

	public static String getDisplayName(final Host host, final Language language) {
		// The pseudo languages for meta data and fallback are checked before the uid-label switch,
		// so they always show a localized label.
		if (EditorValue.SOLE_LANGUAGE.equals(language)) {
			return host.getResourceBundle().getString("global_MetaData");
		} else if (EditorValue.FALLBACK_LANGUAGE.equals(language)){
			return host.getResourceBundle().getString("global.language_Fallback");
		} else if (host.showUidAsTreeLabel()) {
			return language.getAbbreviation();
		} else {
			String label = null;
			final Language guiLanguage = host.getGuiLanguage();
			if (guiLanguage != null) {
				label = language.getDisplayName(guiLanguage);
			}

			if (label == null || label.trim().isEmpty()) {
				label = language.getAbbreviation();
			}

			return label;
		}
	}

	public static String getElementLogString(final StoreElement element) {
		return getElementLogString(element, false);
	}

	/**
	 * Elements with a provider id are written as "'uid' (ID=5, project=3)". Other elements are
	 * written as "'name'" only.
	 */
	public static String getElementLogString(final StoreElement element, final boolean logProject) {
		if (element == null) {
			return "<NULL>";
		}

		final StringBuilder buf = new StringBuilder();
		buf.append('\'');
		if (element instanceof IDProvider) {
			final IDProvider idProvider = (IDProvider) element;
			if (idProvider.hasUid()) {
				buf.append(idProvider.getUid());
			} else {
				buf.append(idProvider.getName());
			}

			buf.append("' (ID=");
			buf.append(idProvider.getId());

			if (logProject) {
				final Project project = idProvider.getProject();
				if (project != null) {
					buf.append(", project=");
					buf.append(project.getId());
				}
			}

			buf.append(')');
		} else {
			buf.append(element.getName());
			buf.append('\'');
		}

		return buf.toString();
	}

	/**
	 * Cleans up the given uid. If uid doesn't match the uid pattern specified in {@link #UID_PATTERN}
	 * the uid is
	 * <ul>
	 * <li>truncated if longer than {@link #UID_MAX_LENGTH}.</li>
	 * <li>an '_' is prepended if it doesn't start with valid character.</li>
	 * <li>an '_' is appended if it doesn't end with valid character.</li>
	 * <li>'_' are inserted instead of invalid characters.</li>
	 * </ul>
	 *
	 * @param uid
	 *            the uid to check and clean.
	 * @return a valid uid or the original uid if already valid.
	 */
	public static String cleanUpUid(final String uid) {
		final Matcher matcher = UID_PATTERN.matcher(uid);

		// Pattern-valid uids are only cut to 128 characters. Invalid ones are rebuilt character by
		// character. Inner characters may also be '.' or '@', but the first and last may not. For
		// example "-a b." becomes "_a_b_".
		if (!matcher.matches()) {
			final StringBuilder sb = new StringBuilder();
			if (!uid.isEmpty()) {
				final char firstChar = uid.charAt(0);
				if ("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(firstChar) == -1) {
					sb.append('_');
				} else {
					sb.append(firstChar);
				}
			} else {
				// An empty uid becomes "_". A single invalid character becomes "_" too, because
				// the last-character step needs a length above 1.
				sb.append('_');
			}

			for (int i = 1; i < uid.length() - 1; i++) {
				final char c = uid.charAt(i);
				if ("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_.@".indexOf(c) == -1) {
					sb.append('_');
				} else {
					sb.append(c);
				}
			}

			if (uid.length() > 1) {
				final char lastChar = uid.charAt(uid.length() - 1);
				if ("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(lastChar) == -1) {
					sb.append('_');
				} else {
					sb.append(lastChar);
				}
			}

			// Cutting to the limit can leave a '.' or '@' as the last character, so the result may
			// still not match UID_PATTERN.
			if (sb.length() > UID_MAX_LENGTH) {
				sb.setLength(UID_MAX_LENGTH);
			}

			return sb.toString();
		} else if (uid.length() > UID_MAX_LENGTH) {
			return uid.substring(0, UID_MAX_LENGTH);
		}

		return uid;
	}

	/**
	 * Instantiates a class for the given public name.
	 *
	 * @param type       the expected type of the class.
	 * @param name       the public name.
	 * @param connection the connection to use.
	 *
	 * @return the instance of the given type or <code>null</code> if there is no class,
	 * if the resolved class is of wrong type or the instantiation fails.
	 */
	public static <T> T createTypeForPublicName(final Class<T> type, final String name, final Connection connection) {
		final Class<? extends T> clazz = loadTypeForPublicName(type, name, connection);
		if (clazz == null) {
			return null;
		}

		try {
			// Any of these failures is logged and gives null, in the same way as an unknown public
			// name.
			return clazz.newInstance();
		} catch (final LinkageError | IllegalAccessException | InstantiationException e) {
			Logging.logError("creating instance of " + clazz + '(' + clazz.getClassLoader() + ") failed, public type '" + name + "' - " + e, e, LOGGER);
			return null;
		}
	}

	/**
	 * Resolves the class for the given public name.
	 *
	 * @param type       the expected type of the class.
	 * @param name       the public name.
	 * @param connection the connection to use.
	 *
	 * @return the class of the given type or <code>null</code> if there is no class or if the resolved class is of wrong type.
	 */
	public static <T> Class<? extends T> loadTypeForPublicName(final Class<T> type, final String name, final Connection connection) {
		final ModuleManager moduleManager = ((ManagerProvider) connection).getManager(ModuleManager.class);
		return moduleManager.getPublicClass(name, type);
	}

  /**
   * Creates an revision filter that accepts all currently visible revisions of the given element.
   * <p>
   * These are all <b>complete</b> revisions between the first complete revision and the current revision,
   * or the release revision of the given element.
   * <p>
   * Further hidden revisions will be filtered, but those can be explicitly included
   * by using {@link VisibleRevisionsFilter#acceptHiddenRevisions(boolean)}.
   * <p>
   * <b>Warning:</b> Since the release revision of an element can be changed multiple times,
   * the use of the returned filter might be inconsistent.
   *
   * @param element The element the filter should be created for.
   *
   * @return The visible revisions filter.
   */
  public static VisibleRevisionsFilter getVisibleRevisionsFilter(final IDProvider element) {
    final Revision firstCompleteRevision = element.getProject().getFirstCompleteRevision();
    final Revision currentRevision = element.getRevision();
    final Revision releaseRev = element.getReleaseRevision();

    return new VisibleRevisionsFilter(
        firstCompleteRevision,
        currentRevision,
        releaseRev);
  }

	/**
	 * Changes the uid of the given store element to the given uid and updates incoming references.
	 *
	 * @param storeElement the store element
	 * @param uid the new uid;
	 */
	public static void changeUid(final DefaultStoreElement storeElement, final String uid) throws LockException, ElementDeletedException {
		// The rename function ignores the old uid and always returns the given one.
		changeUid(storeElement, new UnaryFunction<String, String>() {
			@Override public String invoke(final String oldUid) {
				return uid;
			}
		});
	}

	public static String getResulutionName(final Host host, final Resolution resolution) {
		if (host.showUidAsTreeLabel()) {
			return resolution.getUid();
		} else {
			return getResulutionName(host.getGuiLanguage(), resolution);
		}
	}

	public static String getResulutionDescription(final Host host, final Resolution resolution) {
		if (host.showUidAsTreeLabel()) {
			return resolution.getDescription();
		} else {
			return getResulutionDescription(host.getGuiLanguage(), resolution);
		}
	}

	public static String getResulutionName(final Language language, final Resolution resolution) {
		String name = null;
		if (language != null) {
			name = resolution.getDisplayName(language);
		}

		if (name == null || name.trim().isEmpty()) {
			name = resolution.getUid();
		}

		return name;
	}

	public static String getResulutionDescription(final Language language, final Resolution resolution) {
		String description = null;
		if (language != null) {
			description = resolution.getDescription(language);
		}

		if (description == null || description.trim().isEmpty()) {
			description = resolution.getDescription();
		}

		return description;
	}

	/**
	 * Changes the uid of the given store element using the rename function and updates incoming references.
	 * The element is locked while the uid is changed and unlocked afterwards.
	 *
	 * @param storeElement the store element
	 * @param renameFunction rename function
	 */
	public static void changeUid(final DefaultStoreElement storeElement, final UnaryFunction<String,String> renameFunction) throws LockException, ElementDeletedException {
		// Incoming references are collected before the uid changes, so they can still be found
		// under the old uid and then rewritten to the new one. The lock is released in finally
		// even when the rename, save or reference update fails.
		final DefaultStoreElement.ReferenceMap references = storeElement.findIncomingReferences();
		storeElement.setLock(true, false);
		try {
			final String oldUid = storeElement.getUid();
			final String newUid = renameFunction.invoke(oldUid);
			storeElement.setUid(newUid);
			storeElement.save("change uid '" + oldUid + "' to '" + newUid + '\'', false);
			references.changeReferences();
		} finally {
			storeElement.setLock(false, false);
		}
	}

	/**
	 * Converts a jnlp servlet uri to FirstSPirit-url format.
	 *
	 * It will create a direct socket or http url into the given project or direct to the given element.
	 * @param connection the server connection for the headless firstspirit server.
	 * @param project the project the FirstSPirit URL should point to.
	 * @param mode        connection mode: SOCKET or HTTP
	 *
	 * @return generated FirstSPirit Url for the jnlp servlet.
	 */
	public static String generateFsUrl(final ServerConnection connection, final Project project, final int mode, final StoreElement element) throws IOException {
		return generateFsUrl(connection, project, mode, element, project.getMasterLanguage());
	}

	/**
	 * Converts a jnlp servlet uri to FirstSPirit-url format.
	 *
	 * It will create a direct socket or http url into the given project or direct to the given element.
	 * @param connection  the server connection for the headless firstspirit server.
	 * @param project     the project the FirstSPirit URL should point to.
	 * @param mode        connection mode: SOCKET or HTTP
	 * @param storeElement the to the goto url related store. It is null able.
	 *
	 * @return generated FirstSPirit Url for the jnlp servlet.
	 */
	public static String generateFsUrl(final ServerConnection connection, final Project project, final int mode, final StoreElement storeElement, final Language projectLanguage) throws IOException {
		try {
			/** 1. config the servername and the jnlp url @ */
			final ServerManager serverManager = connection.getManager(ServerManager.class);
			String serverUrl = serverManager.getProperty("URL");
			if (serverUrl.endsWith("/")) {
				serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			}

			String jnlpPath = serverManager.getProperty("JNLP_SERVLET_ROOT_PATH");
			if (jnlpPath.startsWith("/")) {
				jnlpPath = jnlpPath.substring(1);
			}

			final String jnlpServletUrl = serverUrl + '/' + jnlpPath;

			/** 2. correct the connection mode for jnlp-servlet @ */
			final String modeString;
			// Only mode 1 (HTTP) and mode 3 (SOCKET) are accepted. Any other value throws, and the
			// catch below wraps that in AccessIOException.
			switch (mode) {
				case ConnectionManager.HTTP_MODE:
					modeString = "HTTP";
					break;
				case ConnectionManager.SOCKET_MODE:
					modeString = "SOCKET";
					break;
				default:
					throw new IllegalStateException("unsupported mode " + mode);
			}

			/** 3. use url get the right hostname and port @ */
			String hostname = serverManager.getProperty("fs.url.hostname");
			String port = null;
			// In HTTP mode without an "fs.url.httpport" property, both host and port come from the
			// server URL, and a missing port defaults to "80". This replaces any configured
			// "fs.url.hostname".
			if (mode == ConnectionManager.HTTP_MODE) {
				String httpPort = null;
				try {
					httpPort = serverManager.getProperty("fs.url.httpport");
				} catch (final Exception ignored) {}

				if (httpPort != null && !httpPort.isEmpty()) {
					port = httpPort;
				} else {
					final URL url = new URL(serverUrl);
					hostname = url.getHost();
					if (url.getPort() == -1) {
						port = "80";
					} else {
						port = Integer.toString(url.getPort());
					}
				}
			} else if (mode == ConnectionManager.SOCKET_MODE) {
				port = serverManager.getProperty("fs.url.socketport");
			}

			final StringBuilder url = new StringBuilder(jnlpServletUrl);
			url.append("?app=client");
			if (storeElement != null) {
				url.append("&project=").append(URLEncoder.encode(storeElement.getProject().getName(), "UTF-8"));

				/** special preprocessing for datasets, take the related #{@link DefaultStoreElement} @ */
				Entity entity = null;
				IDProvider dse = null;
				// A dataset jumps to its content element. Without a parent, the best-matching
				// content in the current content store is used. Other non-store elements take
				// their nearest store-element ancestor.
				if (storeElement instanceof Dataset) {
					final Dataset dataset = (Dataset) storeElement;
					entity = dataset.getEntity();
					dse = dataset.getParent();
					if (dse == null) {
						// the content is used in the content2copy store
						final TableTemplate template = dataset.getTableTemplate();
						final String templateUid = template.getUid();
						final Store contentstore = project.getUserService().getStore(Store.Type.CONTENTSTORE, false);
						dse = ContentUtil.findBestContent(entity, projectLanguage, templateUid, contentstore);
					}
				} else if (!(storeElement instanceof DefaultStoreElement)) {
					// for dataelements or entities take the parent DefaultStoreElement to goto into the client
					StoreElement parent = storeElement.getParent();
					while (parent != null) {
						if (parent instanceof DefaultStoreElement) {
							dse = (DefaultStoreElement) parent;
							break;
						}
						parent = parent.getParent();
					}
				} else {
					dse = (DefaultStoreElement) storeElement;
				}

				/** 4. gather properties for the client */
				if (dse != null) {
					final String name = dse.hasUid() ? dse.getUid() : dse.getName();
					if (name != null) {
						url.append("&name=");
						url.append(URLEncoder.encode(name, "UTF-8"));
					}

					final String elementType = StoreElements.determineElementType(dse.getClass(), null);
					url.append("&type=");
					url.append(URLEncoder.encode(elementType, "UTF-8"));

					if (dse != null) {
						url.append("&id=");
						url.append(dse.getId());
					}
				}

				if (entity != null) {
					url.append("&entity=");
					url.append(ContentUtil.getTechnicalId(entity));
				}
			} else if (project != null) {
				url.append("&project=").append(URLEncoder.encode(project.getName(), "UTF-8"));
			}

			url.append("&host=");
			// URLEncoder throws on a null hostname. The catch below turns that into
			// AccessIOException.
			url.append(URLEncoder.encode(hostname, "UTF-8"));
			if (port != null) {
				url.append("&port=");
				url.append(port);
			}

			url.append("&mode=");
			url.append(modeString);

			if ("true".equals(serverManager.getProperty("fs.url.usehttps"))) {
				url.append("&usehttps=true");
			}

			return url.toString();

		} catch (final Exception e) {
			throw new AccessIOException("Unable to generate FirstSPirit URL - " + e.getMessage(), e);
		}
	}

	/**
	 * Check if the FirstSPirit URL system properties are set to indicate a direct connection to the server.
	 *
	 * @return <code>true</code> if the FS URL properties are set, <code>false</code> otherwise.
	 */
	public static boolean hasFsUrlPropertiesSet() {
		return System.getProperty(FS_URL_GO_TO_ID) != null
			|| System.getProperty(FS_URL_GO_TO_PAGE) != null;
	}

	/**
	 * Returns the name of the pool package which the element is assigned to.
	 *
	 * @param storeElement the store element to examine.
	 *
	 * @return the name of the pool package which the element is assigned to or <code>null</code> if no such package exists.
	 */
	public static String getPackageName(final IDProvider storeElement) {
		IDProvider currentProvider = storeElement;
		while (currentProvider != null) {
			if (currentProvider instanceof PackagePoolItem && ((PackagePoolItem) currentProvider).isPackageItem()) {
				return ((PackagePoolItem) currentProvider).getPackageName();
			}

			currentProvider = currentProvider.getParent();
		}

		return null;
	}

	/**
	 * Removes all children from the array.
	 *
	 * @param elements elements to trim
	 *
	 * @return trimmed elements
	 */
	public static ZipExportFileEntry[] trim(final ZipExportFileEntry[] elements) {
		// The list is copied into a LinkedList because trim removes entries through its iterator,
		// which the fixed-size list from Arrays.asList doesn't allow.
		final List<ZipExportFileEntry> elementList = new LinkedList<ZipExportFileEntry>(Arrays.asList(elements));
		return trim(elementList).toArray(new ZipExportFileEntry[elementList.size()]);
	}

	public static List<ZipExportFileEntry> trim(final List<ZipExportFileEntry> elements) {
		final Set<Long> elementIds = new HashSet<Long>();

		for (final ZipExportFileEntry entry : elements) {
			// Every entry must carry a numeric "StoreElementID" and a "Path" made of numeric ids
			// separated by '/'. Anything else throws NumberFormatException.
			elementIds.add(new Long(entry.getInfoEntry("StoreElementID")));
		}

		final Iterator<ZipExportFileEntry> iterator = elements.iterator();
		while (iterator.hasNext()) {
			final ZipExportFileEntry entry = iterator.next();
			final StringTokenizer st = new StringTokenizer(entry.getInfoEntry("Path"), "/");

			// Only the path's tokens before the last one are checked, so the last token, taken as
			// the entry itself, never matches. An entry is removed when any ancestor id is also
			// being exported.
			while (st.countTokens() > 1) {
				final Long parentId = new Long(st.nextToken());
				if (elementIds.contains(parentId)) {
					iterator.remove();
					break;
				}
			}
		}
		return elements;
	}

	/**
	 * Unifies name as well as displayname of a section.
	 * @param page the page for which we create the unique section name.
	 * @param suggestedNames the suggestion for the section names.
	 * @return the unified names.
	 */
	public static Pair<String, Map<Language, String>> unifySectionNames(final Page page, final Pair<String, Map<Language, String>> suggestedNames) {
		final Set<String> forbiddenNames = new HashSet<String>();
		final Map<Language, Set<String>> lang2ForbiddenDispNames = new HashMap<Language, Set<String>>();

		for (final Section existingSection : page.getChildren(Section.class, true)) {
			forbiddenNames.add(existingSection.getName());

			for (final Language language : suggestedNames.getValue().keySet()) {
				final LanguageInfo langInfo = ((DefaultStoreElement) existingSection).getLanguageInfo(language, false);

				if (langInfo != null) {
					Set<String> forbiddenDispNames = lang2ForbiddenDispNames.get(language);
					if (forbiddenDispNames == null) {
						forbiddenDispNames = new HashSet<String>();
						lang2ForbiddenDispNames.put(language, forbiddenDispNames);
					}
					forbiddenDispNames.add(langInfo.getDisplayName());
				}
			}
		}

		int i = 1;
		String postfix = "";
		// The section name gets the smallest suffix "_n" that is free, for example "text",
		// "text_1", "text_2".
		while (forbiddenNames.contains(suggestedNames.getKey().concat(postfix))) {
			postfix = "_" + i++;
		}

		final Map<Language, String> newDispNames = new HashMap<Language, String>(suggestedNames.getValue().size());
		for (final Map.Entry<Language, String> lang2suggestedDisplayName : suggestedNames.getValue().entrySet()) {
			final Language lang = lang2suggestedDisplayName.getKey();
			final String displayNameSuggestion = lang2suggestedDisplayName.getValue();
			final Set<String> forbiddenDispNames = lang2ForbiddenDispNames.get(lang);
			String newDispName = displayNameSuggestion;
			if (displayNameSuggestion != null) {
				if (forbiddenDispNames == null) {
					newDispName = displayNameSuggestion.concat(postfix);
				} else {
					String dispPostFix = "";
					if (forbiddenDispNames.contains(displayNameSuggestion)) {
						//the postfix sets starting index for proper display name
						int dispIndex = !postfix.isEmpty() ? Integer.parseInt(postfix.substring(1)) : 1;
						while (forbiddenDispNames.contains(displayNameSuggestion.concat(dispPostFix))) {
							dispPostFix  = "_" + dispIndex++;
						}
					}
					newDispName = displayNameSuggestion.concat(dispPostFix);
				}
			}
			newDispNames.put(lang, newDispName);
		}

		return Pair.create(suggestedNames.getKey().concat(postfix), newDispNames);
	}

	/**
	 * Unifies the name of a section.
	 * @param page the page for which we create the unique section name.
	 * @param name the suggestion for the uid.
	 * @deprecated use {@link #createUniqueSectionName(de.galbevo.firstspirit.access.store.pagestore.Page, String, de.galbevo.firstspirit.access.store.pagestore.Section)} instead
	 */
	@Deprecated
	public static String unifySectionName(final Page page, final String name, final Section<?> sectionToIgnore) {
		return createUniqueSectionName(page, name, sectionToIgnore);
	}

	/**
	 * Creates a unique name based on the given name.
	 * @param page the page for which we create the unique section name.
	 * @param name the suggestion for the uid.
	 * @param sectionToIgnore section which can keep the name.
	 * @return unique section name based on the suggested name.
	 */
	public static String createUniqueSectionName(final Page page, final String name, final Section<?> sectionToIgnore) {
		final Set<String> forbiddenNames = new HashSet<String>();
		if (page != null) {
			for (final Section<?> existingSection : page.getChildren(Section.class, true)) {
				if (!Objects.equal(existingSection, sectionToIgnore)) {
					forbiddenNames.add(existingSection.getName());
				}
			}
		}
		return createUniqueSectionName(name, forbiddenNames);
	}

	public static String createUniqueSectionName(final String name, final Set<String> forbiddenNames) {
		if (!forbiddenNames.contains(name)) {
			return name;
		}

		final Pair<String, String> baseName2Postfix = FilenameCleaner.calculateBaseNameAndPostfix(name);
		final String baseName = FilenameCleaner.makeClean(baseName2Postfix.getKey());
		final String postFix = baseName2Postfix.getValue();

		// The cleaned base plus the original postfix is tried first. After that, "_1", "_2" and so
		// on are placed between the base and the postfix until the name is free.
		if (!forbiddenNames.contains(baseName + postFix)) {
			return baseName + postFix;
		}

		String unifiedName = baseName + postFix;
		int i = 1;
		while (forbiddenNames.contains(unifiedName)) {
			final String unifiedPostfix = "_" + i;
			unifiedName = baseName + unifiedPostfix + postFix;
			i++;
		}
		return unifiedName;
	}

	public static String getMediaFilename(final java.io.File file) {
		final String fileName = FileUtilities.stripExtension(file.getName());
		return getMediaFilename(fileName);
	}

	public static Revision getMaxRevision(final Revision revA, final Revision revB) {

		// A single null argument gives the other revision. Two nulls throw. With equal ids revA is
		// returned.
		if (revA == null && revB != null) {
			return revB;
		}
		if (revB == null && revA != null) {
			return revA;
		}
		if (revB == null) {
			throw new NullPointerException("All revision are null.");
		}

		final long idA = revA.getId();
		final long idB = revB.getId();
		final long max = Math.max(idA, idB);
		return max == idA ? revA : revB;
	}

	/**
	 * Generates a valid name for a {@link de.galbevo.firstspirit.access.store.mediastore.MediaStoreElement} from a given file name.
	 *
	 * @param fileNameWithoutExtension The file name without the extension
	 * @return The valid media file name
	 */
	public static String getMediaFilename(final String fileNameWithoutExtension) {
		String generatedFileName = fileNameWithoutExtension;
		generatedFileName = FilenameCleaner.makeBasename(generatedFileName);
		if (generatedFileName.isEmpty()) {
			generatedFileName = "_";
		}

		return generatedFileName;
	}

	/**
	 * Create a valid Uid from fileName
	 * @param broker SpecialistBroker
	 * @param fileName String
	 * @return valid uid
	 */
	public static String getMediaUid(final SpecialistsBroker broker, String fileName) {
		final UidAgent uidAgent = broker.requireSpecialist(UidAgent.TYPE);
		final CharacterReplacer characterReplacer = uidAgent.getCharacterReplacer(false);
		String processText = characterReplacer.processText(fileName);

		processText = processText.replace('-', '_');
		processText = processText.replace('.', '_');

		fileName = FilenameCleaner.makeUidBasename(FilenameCleaner.makeClean(processText));
		if (fileName.isEmpty()) {
			fileName = "_";
		}

		return fileName;
	}

	/**
	 * Check if the elemen is from the release store.
	 *
	 * @param element
	 *
	 * @return true if element is from the release store.
	 */
	public static boolean isFromReleaseStore(final IDProvider element) {
		if (element instanceof Dataset) {
			return ((Dataset) element).getEntity().getSession().isRelease();
		} else {
			return element.getStore().isRelease();
		}
	}

	/**
	 * Extracts a message out of the passed in exception.
	 *
	 * @param cause the exception or null.
	 *
	 * @return {@code null} if the cause is null, otherwise a message.
	 */
	public static String getAbortRevisionCause(final Throwable cause) {
		if (cause != null) {
			if (cause instanceof ElementDeletedException) {
				final ElementDeletedException ede = (ElementDeletedException) cause;
				return "Element '" + ede.getName() + "' (ID=" + ede.getStoreElementId() + ") has been deleted";

			} else if (cause instanceof LockException) {
				return cause.getMessage();

			} else if (cause instanceof InvalidSessionException) {
				final InvalidSessionException ise = (InvalidSessionException) cause;
				return "Session " + ise.getSessionId() + " is invalid";

			} else if (cause instanceof ElementNotFoundException) {
				return cause.getMessage();

			} else if (cause instanceof NotLockedException) {
				final LockEntry le = ((NotLockedException) cause).getLockEntry();
				final LockManager.LockType objectType = le.getObjectType();
				return (objectType != null ? objectType.toString() : "(unknown type)") + '/' + le.getObjectId() + " is not locked by user " + le.getUserId();

			} else {
				return cause.toString();
			}
		} else {
			return null;
		}
	}

	/**
	 * Removes the lock of the given element.
	 *
	 * @param element the element from which the lock should be removed, may be {@code null}
	 * @param recursive specifies whether also children should be unlocked recursively or not
	 */
	public static void safeUnlock(final IDProvider element, final boolean recursive) {
		// Lock and deletion failures are ignored, so after this call the element may still be
		// locked.
		if (element != null && element.isLocked()) {
			try {
				element.setLock(false, recursive);
			} catch (final LockException | ElementDeletedException ignore) {
			}
		}
	}

	/**
	 * Filter used to return only visible revisions.
	 */
	public static final class VisibleRevisionsFilter implements Filter<Revision> {
		private static final long serialVersionUID = -1L;

		private final Revision _firstCompleteRevision;
		private final Revision _currentRevision;
		private final Revision _releaseRevision;
		private boolean _acceptHiddenRevisions;
		private boolean _acceptIncompleteRevisions;

		private VisibleRevisionsFilter(final Revision firstCompleteRevision, final Revision currentRevision, final Revision releaseRevision) {
			_firstCompleteRevision = firstCompleteRevision;
			_currentRevision = currentRevision;
			_releaseRevision = releaseRevision;
		}

		/**
		 * Marks if hidden revisions should be accepted.
		 *
		 * @param acceptHiddenRevisions <code>true</code> if hidden revisions should be accepted,
		 *                              otherwise <code>false</code>.
		 */
		public void acceptHiddenRevisions(final boolean acceptHiddenRevisions) {
			_acceptHiddenRevisions = acceptHiddenRevisions;
		}

		/**
		 * Marks if incomplete (temporary) visible revisions should be accepted.
		 * <p>
		 * <b>Warning:</b> If this method is actually called with <tt>true</tt>, and a revision is accepted because
		 * it is not complete, one should consider ignoring these revisions on the way.
		 * <p>
		 * Incomplete revisions are also part of the history, if the revisions are selected as revisions of a delta.
		 * <p>
		 * One of the various reasons for incomplete/temporary revisions might be a suddenly shutdown server.
		 *
		 * @param acceptIncompleteRevisions <code>true</code> if incomplete visible revisions should be accepted,
		 *                                  otherwise <code>false</code>.
		 */
		public void acceptIncompleteRevisions(final boolean acceptIncompleteRevisions) {
			_acceptIncompleteRevisions = acceptIncompleteRevisions;
		}

		@Override
		public boolean accept(final Revision revision) {
			// A revision is accepted when it is at or after the first complete revision, or is the
			// current or release revision, unless incomplete revisions are allowed. It must also
			// not have a comment starting with "@ ", unless hidden revisions are allowed.
			return (_acceptIncompleteRevisions
					|| revision.compareTo(_firstCompleteRevision) != -1
					|| revision.equals(_currentRevision)
					|| revision.equals(_releaseRevision))
					&& (_acceptHiddenRevisions
					|| !StringUtil.startsWith(revision.getComment(), REVISION_PREFIX_HIDE));
		}
	}
}
