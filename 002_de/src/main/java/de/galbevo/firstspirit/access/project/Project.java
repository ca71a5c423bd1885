package de.galbevo.firstspirit.access.project;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Lockable;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Represents a FirstSpirit project.
 *
 * The FirstSpirit project is the analogie to the content management. Every project has several store types like pages,
 * layouts, templates and sections. Moreover a project definds which groups exist and which rights exist for restricting
 * access to certain functions of FirstSpirit like if you are allowed to see the Content Area or Briefcase in the FirstSpirit Client.
 *
 * In scripting environment using the <code>context</code> object the project can be acquired by <code>context.getProject()</code>.
 * In other contexts, like when rendering the site, it can be accessed by <code>publishContext.getRenderingProcess().getProject()</code>.
 * Addition static methods are available using the <code>de.galbevo.firstspirit.access.ProjectService</code> system service.
 *
 * <p><b><i>Scripting:</i></b></p>
 * <pre class="brush: javascript">
 *
 * // remote client
 * function getProjectName(context) {
 *   return context.getProject().getName();
 * }
 *
 * // Renderer (root script)
 * project = publishContext.getRenderingProcess().getProject();
 * </pre>
 *
 *
 *
 * @see de.galbevo.firstspirit.access.Context#getProject()
 * @see de.galbevo.firstspirit.access.project.Group
 */
public interface Project extends Comparable<Project>, Lockable {

  /** Name of the Fonts directory **/
  String FONTS = "Fonts";

  /** Default for the admin group */
  String DEFAULT_ADMIN_GROUP_NAME = "Administrators";

  /** Default for the everyone group */
  String DEFAULT_EVERYONE_GROUP_NAME = "Everyone";

  /** Default for the external synchronisation group */
  String EXTERNAL_SYNCHRONISATION_GROUP_NAME = "External Synchronisation";

  /**
   * Deployment value: last deployment was ok
   */
  int LAST_DEPLOYMENT_OK = 1;

  /**
   * Deployment value: last deployment contained some errors
   */
  int LAST_DEPLOYMENT_NOT_OK = 2;

  /**
   * Deployment value: Ignore not translated pages
   */
  int STRATEGY_IGNORE_NOT_TRANSLATED = 0;

  /**
   * Deployment value: Replace not translated pages with master language pages
   */
  int STRATEGY_REPLACE_NOT_TRANSLATED_WITH_MASTER_LANGUAGE = 1;

  /**
   * Deployment value: Replace not translated pages with the error page
   */
  int STRATEGY_REPLACE_NOT_TRANSLATED_WITH_BROKEN_LINK_PAGE = 2;

  /**
   * Deployment value: Replace not translated pages with a special page i.e. an upsell page
   */
  int STRATEGY_REPLACE_NOT_TRANSLATED_WITH_SPECIAL_PAGE = 3;

  /**
   * Deployment value: Deploy a site if there where zero fatals, zero errors and the configurable warn count is not exceeded.
   */
  int DEPLOY_IF_ZERO_FATALS_ZERO_ERRORS_WARNING_COUNT_NOT_EXCEEDED = 1;

  /**
   * Deployment value: Deploy a site if there where zero fatals and zero errors.
   */
  int DEPLOY_IF_ZERO_FATALS_ZERO_ERRORS = 2;

  /**
   * Deployment value: Deploy a site if there where zero fatals.
   */
  int DEPLOY_IF_ZERO_FATALS = 3;

  /**
   * The three CUSTOM_PROPERTY_IMPORT_ constants are plain key strings whose values differ from
   * their names ("ImportIds" for IDMAP). Refer to them by constant rather than rebuilding the
   * value from the name.
   */
  String CUSTOM_PROPERTY_IMPORT_IDMAP = "ImportIds";
  String CUSTOM_PROPERTY_IMPORT_LAYERMAP = "ImportLayers";
  String CUSTOM_PROPERTY_IMPORT_SOURCE_INFOS = "ImportSourceInfos";

  /**
   * This type is used in {@link #setRevisionCommentMode}
   */
  public static enum CommentMode {
    /**
     * The User is forced to create a comment about what changes are done in this revision.
     */
    YES,
    /**
     * The User is asked to create a comment about what changes are done in this revision. He/she is able to change this decision.
     */
    OPTIONAL,
    /**
     * The User is not requested to create a comment about what changes are done in this revision.
     */
    NO
  }

  /**
   * Returns a unique name for this project.
   * You can use this name to store related property data.
   *
   * @return The name of this project.
   * @see #setProperty(String, Object)
   * @see #getProperty(String)
   */
  String getName();

  /**
   * getName() is described as unique and usable as a key for related property data, so a new name
   * must not collide with another project's.
   */
  void setName(String name);

  /**
   * Returns a description entered while creating this project.
   *
   * @return The description text.
   */
  String getDescription();

  void setDescription(String description);

  List<Language> getLanguages();

  /**
   * getMasterLanguage() returns null when the master language is not among getLanguages(), so
   * dropping it from this list changes that result. addEditorialLanguage also needs a language to
   * be in this list before it can be used for translation.
   */
  void setLanguages(List<Language> languages);

  /**
   * Provides the language for an ISO language code.
   *
   * @param isoCode  like ISO639-1
   * @return  a reference on the language
   */
  Language getLanguage( String isoCode );

  /**
   * Adds a language to project that can be used for translation.
   *
   * @param language the language to add
   */
  void addLanguage(Language language);

  /**
   * Removes a language from the project that can not be used for translation any longer.
   *
   * @param language the language to remove
   */
  void removeLanguage(Language language);

  /**
   * Multiple users may share one project, the master language is common to all project users.
   * Labels and menu entries are typically named in the master language. The master language
   * is introduced to recognize where adjustments have been made to pages.
   *
   * The master language should be one of the available languages ({@link de.galbevo.firstspirit.access.project.Project#getLanguages()}),
   * otherwise 'null' is returned.
   *
   * @return the master language
   */
  Language getMasterLanguage();

  /**
   * Returns the editorial languages of this project.
   *
   * You should either set the master language ({@link #setMasterLanguage(Language)}) from the list of editorial languages
   * ({@link #getEditorialLanguages()}) or set another language that acts as the editorial languages (respectively the master language).
   *
   * @return the editorial languages.
   */
  List<Language> getEditorialLanguages();

  /**
   * Adds a language to the list of editorial languages.
   *
   * NOTE: In order to allow the language for translation, the language must additionally
   * be contained in {@link #getLanguages()}.
   */
  void addEditorialLanguage(Language language);

  /**
   * Removes the given language from the list of editorial languages.
   *
   * NOTE: In order to disable the language for translation, you need call
   * {@link #removeLanguage(Language)} additionally
   */
  void removeEditorialLanguage(Language language);

  boolean showReferenceNames();

  void setShowReferenceNames(boolean showNames);

  /**
   * The original resolution is the non-relative, original resolution,
   * with which WYSIWYG editors display the web page. A typical default
   * is: <code>1024x768</code>.
   *
   * @return The original resolution.
   */
  Resolution getOriginalResolution();

  /**
   * The master language should be one of getLanguages(); otherwise getMasterLanguage() returns
   * null. getEditorialLanguages() allows either picking it from the editorial list or setting
   * another language as the editorial one.
   */
  void setMasterLanguage(Language masterlanguage);

  List<Resolution> getResolutions();

  /**
   * The parameter is an array, declared in C style, while getResolutions() returns a List. Passing
   * the getter's result back therefore needs toArray.
   */
  void setResolutions(Resolution resolutions[]);

  Resolution getResolutionByName(String name);

  /**
   * Width and height are Strings, for example createResolution("1024", "768") for the typical
   * 1024x768 original resolution returned by getOriginalResolution().
   */
  Resolution createResolution(String width, String height);

  void removeResolution(Resolution resolution);

  boolean isActive();

  /**
   * The groups of the project are only used for improving simply the task of access right management.
   *
   * @return collection of all groups of this project
   */
  List<Group> getGroups();

  /**
   * Returns the groups of the project which can be visible by the given user.
   * All groups are visible by an project administrator as well as the own group.
   * If the given user is a user of the project the returned groups will be
   * these groups which the user contains.
   *
   * @param us user which will be tested against the visibility to the groups.
   * @return collection of all groups of this project
   */
  List<Group> getGroups(final User us);

  /**
   * This method returns directly an array of all groups which can be
   * seen by a user and not by the interface List<Group>.
   * This method is useful for template interpretation where the
   * possibility to use JavaBean notation is useful.
   *
   */
  Group[] getGroupsArray(final User us);

  void removeGroup(final Group group);

  /**
   * The default group names are DEFAULT_ADMIN_GROUP_NAME ("Administrators") and
   * DEFAULT_EVERYONE_GROUP_NAME ("Everyone").
   */
  Group createGroup(String name);

  /**
   * The first argument is the external name and the second is the group name. ExternalGroup's
   * scripting example calls createExternalGroup("FS-Administrators", "Administrators") and then
   * setExternalName on the result. The declared return type is Group, so callers cast to
   * ExternalGroup to reach getExternalName and setExternalName.
   */
  Group createExternalGroup(final String projectsExternalId, final String groupname);

  /**
   * This checks a user against the project as a whole; Group.isAdmin() reports the flag of a
   * single group.
   */
  boolean isAdmin(User us);

  boolean isMember(User us);

  /**
   * Returns the list of all users that are members of this project.
   *
   * @return list of all users that are members of this project
   */
  List<User> getUsers();

  /**
   * Group.addUser and Group.addUsers throw IllegalArgumentException for a user who is not a
   * project user. Add the user here before adding them to any group of this project.
   */
  void addUser(User us);

  void removeUser(User us);

  /**
   * Returns whether the given user is allowed to get access to this project.
   *
   * @param user the user to check against.
   * @return whether the given user is allowed to get access to this project.
   */
  boolean accessAllowed(User user);

  /**
   * PreviewViewport.getTemplateSet() and getWebEditTemplateSet() use null to mean the default
   * template set. They can therefore return null even when this list is not empty.
   */
  List<TemplateSet> getTemplateSets();

  void addTemplateSet(TemplateSet templateSet);

  void removeTemplateSet(final TemplateSet templateSet);

  TemplateSet createTemplateSet();

  /**
   * Returns the preview viewports that are configured for this project.
   */
  @HideJavaDoc
  List<PreviewViewport> getPreviewViewports();

  /**
   * Adds a preview viewport to this project.
   */
  @HideJavaDoc
  void addPreviewViewport(PreviewViewport previewViewport);

  /**
   * Removes a preview viewport from this project.
   */
  @HideJavaDoc
  void removePreviewViewport(PreviewViewport previewViewport);

  /**
   * Creates a new preview viewport object.
   */
  @HideJavaDoc
  PreviewViewport createPreviewViewport();

  /**
   * Returns the id of the template that was set by the {@link #setPreviewParameterTemplate(long)}.
   *
   * If there is no template set a value <= 0 will be returned.
   */
  @HideJavaDoc
  long getPreviewParameterTemplate();

  /**
   * Sets the id of the given template containing the properties
   * that should be exposed for a developer to provide custom
   * preview data overrides.
   *
   * If <code>-1</code> is given as the id, no custom preview
   * data is available.
   *
   * @param previewParameterTemplateId the id of the template
   */
  @HideJavaDoc
  void setPreviewParameterTemplate(long previewParameterTemplateId);

  /**
   * Sets the given template that is defining the fields
   * that should be exposed for a developer to provide custom
   * preview data overrides.
   *
   * It is expected that the given template is of type
   * {@link de.galbevo.firstspirit.generators.TemplateType#METADATA} or {@link de.galbevo.firstspirit.generators.TemplateType#GENERAL}.
   * If another template type is given {@link IllegalArgumentException} will be thrown.
   *
   * If <code>null</code> is given, no custom preview data is available.
   *
   * @throws IllegalArgumentException if the given template is invalid.
   */
  @HideJavaDoc
  void setPreviewParameterTemplate(Template template);

  /**
   * Sets the project logo.
   *
   * The InputStream MUST provide the binary data of the image that
   * should be used as the logo
   *
   * @param logoStream the binary image data of the logo
   */
  void setProjectLogo(InputStream logoStream) throws IOException;

  /**
   * Returns an InputStream of the project logo or <code>null</code> if none is set
   *
   * @return the logo data or <code>null</code>
   */
  InputStream getProjectLogo() throws IOException;

  /**
   * Returns <code>true</code> if a project logo has been set
   *
   * @return whether a project logo has been set
   */
  boolean hasProjectLogo();

  /**
   * Removes the project logo if any
   */
  void removeProjectLogo();

  String getSecureMediaFolder();

  String getPermissionVariable();

  void setSecureMediaFolder(String name);

  void setPermissionVariable(String name);

  /** Returns the configured link to access the web servers media folder in a secure way. */
  String getSecureAccessURL();

  void setSecureAccessURL( String url );

  boolean getSecureDefaultAllow();

  void setSecureDefaultAllow( boolean allow );

	/**
	 * Checks whether the FirstSpirit Web Edit Module for this project is activated.
	 *
	 * @return "true" : Module is activated<br/>
	 * "false" : not activated.
	 */
	boolean useWebEdit();

    /**
     * Returns currently configured TemplateSet as instance of template set object.
     * If TemplateSet configuration is configured with defaults, then null is returned.
     *
     * @see #getWebEditTemplateSetIndex()
     *
     * @return TemplateSet
     */
    TemplateSet getWebEditTemplateSet();

    /**
     * Returns the index of TemplateSet, which is described by custom property {@link de.galbevo.firstspirit.module.webedit.WebeditProvider#WEB_EDIT_CUSTOM_PROPERTY_TEMPLATESET_ID}.
     * For example 1 means the TemplateSet located first in the Configure Projects dialog under category WebEdit.
     * The custom property is -1 by default.
     *
     * @see #getWebEditTemplateSet()
     *
     * @return index
     */
    int getWebEditTemplateSetIndex();

    /**
     * Sets the TemplateSet, which is used only within webedit.
     *
     * @param templateSet the TemplateSet to use
     */
    void setWebEditTemplateSet(TemplateSet templateSet);

	/**
	 * Activates the FirstSpirit Web Edit Module for this project.
	 * @param use  switch FirstSpirit Web Edit Module for this project <tt>true</tt> on, <tt>false</tt> off.
	 */
	void setUseWebEdit(boolean use);

  /**
   * Checks, whether the FirstSpirit Web Edit Applet for this project is activated.
   *
   * @return "true" : Module is activated<br/>
   *         "false" : not activated.
   * @deprecated
   */
  @Deprecated
  boolean useWebeditApplet();

  /**
   * Activates the FirstSpirit Web Edit Applet for this project.
   *
   * @param use  switch FirstSpirit Web Edit Applet for this project <tt>true</tt> on, <tt>false</tt> off.
   * @deprecated
   */
  @Deprecated
  void setUseWebeditApplet(boolean use);

  /**
   * Returns list of used applet editors.
   *
   * @return the list
   * @deprecated
   */
  @Deprecated
  List<String> getAppletEditors();

  /**
   * Sets list of applet editors.
   *
   * @param editors the list
   * @deprecated
   */
  @Deprecated
  void setAppletEditors(List<String> editors);

	void setAllowEveryone(boolean allowEveryone);

	boolean getAllowEveryone();

  void setBarAdmin(boolean value);

  boolean barAdmin();

  boolean checkPermissions();

  void setPermissionCheck(boolean check);

  /**
   * Returned as a long, the same type Group.getProjectID() returns.
   */
  long getId();

  boolean useRelease();

  void setUseRelease(boolean useRelease);

  /**
   * addDefaultLayer() adds a layer and returns it as a String, the same element type as this list.
   */
  List<String> getLayers();

  /**
   * Layers set here must not appear in the setNoSchemaSyncLayers list, whose entries use the form
   * "//layername//". Both setters replace a whole list, so changing either one can break that rule
   * for the other.
   */
  void setLayers(List<String> layersList);

  List<String> getReadOnlyLayers();

  void setReadOnlyLayers(List<String> layersList);

  /**
   * Any template set can have a metadata template in it which defines the information displayed by FirstSPIRIT when
   * browsing pages. This method returns the metadata template id for the active template set.
   *
   * @return  the id of the metadata template
   * @see #getTemplateSets()
   * @see de.galbevo.firstspirit.access.project.TemplateSet#getMetaDataTemplate()
   */
  long getMetadataTemplate();

  /**
   * Sets the metadata template for the whole project.
   *
   * @param metadataTemplate the id of the metadata template
   * @throws de.galbevo.firstspirit.access.store.templatestore.InvalidTemplateTypeForOperationException
   */
  void setMetadataTemplate(long metadataTemplate);

  /**
   * Sets the metadata template for the whole project.
   *
   * @param metadataTemplate the metadata template
   * @throws de.galbevo.firstspirit.access.store.templatestore.InvalidTemplateTypeForOperationException
   */
  void setMetadataTemplate(Template metadataTemplate);

  /**
   *  Returns a list of all MetadataDescriptions available on this project.
   * @return  The MetadataDescriptions
   */
  @HideJavaDoc
  List<MetadataDescription> getMetadataDescriptions();

  /**
   *  Returns the MetadataDescription available for the given MetadataType in this project.
   *
   * @param type The MetadataType to return the description for.
   * @return The MetadataDescription
   */
  @HideJavaDoc
  MetadataDescription getMetadataDescription(final MetadataDescription.MetadataType type);

  /**
   * Creates a MetadataDescription for the given MetadataType.
   * Only one MetadataDescription per MetadataType is possible.
   *
   * @param type The MetadataType to create a MetadataDescription for.
   * @return The MetadataDescription.
   */
  @HideJavaDoc
  MetadataDescription createMetadataDescription(final MetadataDescription.MetadataType type);

  /**
   * Removes the given description.
   * @param description the description to remove
   */
  @HideJavaDoc
  void removeMetadataDescription(final MetadataDescription description);

  @HideJavaDoc
  String getWebeditWorkflowGroupProvider();

  @HideJavaDoc
  void setWebeditWorkflowGroupProvider(final String groupProviderName);

  @HideJavaDoc
  String getWebeditStoreMapping();

  @HideJavaDoc
  void setWebeditStoreMapping(final String mapping);

  PageTemplate getWebeditDefaultTemplate();

  void setWebeditDefaultTemplate(PageTemplate template);

  Workflow getWebeditDefaultWorkflow();

  void setWebeditDefaultWorkflow(Workflow workflow);

  PageFolder getWebeditSystemFolder();

  void setWebeditSystemFolder(PageFolder systemFolder);

  PageTemplate getRedirectTemplate();

  void setRedirectTemplate( PageTemplate redirectTemplate );

  /**
   * Returns a list of all the layers who are succesfully synchronized with the schemadef.ini while creating a project.
   *
   * @return a list of layers that will be synchronzed with schemadef.ini
   */
  List<String> getNoSchemaSyncLayers();

  /**
   * Sets a list of layers, which should be synchronized with schemadef.ini.
   * The Server synchronizes these layers with the schemadef.ini.
   *
   * Valid layer entries MUST be in the form "//layername//" without quotes.
   * Also all layer entries MUST NOT exist in the {@link #setLayers(java.util.List) layers list}
   *
   * @param layersList a list of layers that should be synchronized with schemadef.ini
   */
  void setNoSchemaSyncLayers(List<String> layersList);

  /**
   * Returns all broken references of this project.
   *
   * @return an array containing all broken references
   * @deprecated use the possibilities of {@link de.galbevo.firstspirit.api.CheckService}
   */
  @Deprecated
  ReferenceEntry[] getBrokenReferences();

  /**
   * Returns all broken references of this project.
   *
   * @param ignoreDoublicates calculate only one broken reference for the same reference from
   *       one source to the same destination.
   * @return an array containing all broken references
   * @deprecated use the possibilities of {@link de.galbevo.firstspirit.api.CheckService}
   */
  @Deprecated
  ReferenceEntry[] getBrokenReferences(boolean ignoreDoublicates);

  /**
   * Returns all external references of this project.
   *
   * @return an array containing all external references
   * @deprecated use the possibilities of {@link de.galbevo.firstspirit.api.CheckService}
   */
  @Deprecated
  ReferenceEntry[] getExternalReferences();

  /**
   * Returns all external references of this project.
   *
   * @param ignoreDoublicates calculate only one external reference for the same reference from
   *       one source.
   * @return an array containing all external references
   * @deprecated use the possibilities of {@link de.galbevo.firstspirit.api.CheckService}
   */
  @Deprecated
  ReferenceEntry[] getExternalReferences(boolean ignoreDoublicates);

  /**
   * Returns all external references of this project.
   *
   * @param schemaName  only references of the given metaset are returned
   * @param ignoreDoublicates calculate only one external reference for the same reference from
   *       one source.
   * @return an array containing all external references
   * @deprecated use the possibilities of {@link de.galbevo.firstspirit.api.CheckService}
   */
  @Deprecated
  ReferenceEntry[] getExternalReferences(String schemaName, boolean ignoreDoublicates);

  /**
   * returns the remote project config with a certain name, or null, if there is none.
   * @param projectName the name of the remote project
   * @return the remote project configuration or <code>null</code>
   */
  RemoteProjectConfiguration getRemoteProjectConfiguration(String projectName);

  /**
   * Returns all remote project configurations registered on this project.
   *
   * @return A list of all remote project configurations.
   */
  List<RemoteProjectConfiguration> getRemoteProjectConfigurations();

  /**
   * Returns all remote project configurations registered on this project.
   *
   * @param filter A filter to filter the configurations.
   *
   * @return A list of all remote project configurations.
   */
  List<RemoteProjectConfiguration> getRemoteProjectConfigurations( final Filter<RemoteProjectConfiguration> filter );

  /**
   * Sets all remote project configurations registered on this project.
   *
   * @param configs A list of all remote project configurations.
   */
  void setRemoteProjectConfigurations(List<RemoteProjectConfiguration> configs);

  /**
   * Both version parts are Strings, so parse them to numbers before comparing, because as strings
   * "10" sorts before "9". getServerBuild() is already a long.
   */
  String getMajorVersion();

  String getMinorVersion();

  /**
   * Returns the FirstSPIRIT Server build number.
   *
   * @return the build number of the FirstSPIRIT Server
   */
  long getServerBuild();


// <editor-fold desc="Renderer Options Configuration Methods">

  String getEMail();

  /**
   * The spelling here is EMail, while Group uses getEmail and setEmail. setQuotaMail holds a
   * separate address.
   */
  void setEMail(String email);

  boolean getShouldGenerateComment();

  void setShouldGenerateComment(final boolean value);

  boolean generateAbsoluteLinks();

  void setGenerateAbsoluteLinks(final boolean value);

  boolean getRenderExternalLinks();

  void setRenderExternalLinks(final boolean value);

  String getBrokenLinkPage();

  void setBrokenLinkPage(final String value);

  String getBrokenLinkMedia();

  void setBrokenLinkMedia(final String value);

  String getNotTranslatedAlternativePage();

  void setNotTranslatedAlternativePage(final String value);

  int getNotTranslatedPageStrategy();

  /**
   * Takes the STRATEGY_* values 0 to 3 as a bare int; for example, 1 replaces untranslated pages
   * with master-language pages. The numbers 1 and 2 also occur in LAST_DEPLOYMENT_* and
   * DEPLOY_IF_*, so passing a constant from the wrong group still compiles and is read as a
   * strategy.
   */
  void setNotTranslatedPageStrategy(final int strategy);

  /**
   * Takes one of the DEPLOY_IF_* values 1 to 3 as a bare int. Example: with 1 and
   * getMaximumWarningCount() of 5, a run with no fatals, no errors and 6 warnings is not deployed.
   * With 2 the same run is deployed. With 3, errors no longer block deployment either; only fatals
   * do.
   */
  void setDeploymentErrorHandling(final int contentState);

  int getDeploymentErrorHandling();

  /**
   * This is the warning limit that DEPLOY_IF_ZERO_FATALS_ZERO_ERRORS_WARNING_COUNT_NOT_EXCEEDED
   * refers to. The other two error-handling values do not mention a warning count.
   */
  void setMaximumWarningCount(final int maximumWarningCount);

  int getMaximumWarningCount();

  void setQuotaHDD(long quota);

  long getQuotaHDD();

  void setQuotaPages(long pages);

  long getQuotaPages();

  void setQuotaMail(final String mailAdress);

  String getQuotaMail();

  /**
   * Adds a new default layer for newly created objects to the project and returns it.
   *
   * @return the new layer
   */
  String addDefaultLayer();

// </editor-fold>

  double getCacheWeight();

  void setCacheWeight(double weight);


  /**
   * Returns the user service on the current {@link Revision}.
   *
   * @return a UserService
   */
  UserService getUserService();

  /**
   * Returns the user service on the project in its state at the given date.
   *
   * @param date The date.
   * @return a UserService
   */
  UserService getUserService( Date date );

  /**
   * Returns the user service on the given {@link Revision}.
   *
   * @param revision The revision.
   * @throws IllegalArgumentException if the revision was created in another {@link de.galbevo.firstspirit.access.ServerConnection}
   * @return a UserService
   */
  UserService getUserService( Revision revision );

  /**
   * Returns the user service on the project in its state at the given date parameter for the given user ID.
   *
   * @param userId The ID for the requested user.
   * @return a UserService
   * @throws de.galbevo.common.base.IdNotFoundException if the user can not be found.
   */
  UserService getUserService( long userId );

  /**
   * Returns the {@link Revision} of the project parameter for the given revision ID.
   * <p />
   * The {@link Revision} class from the FirstSPIRIT AccessAPI is used to access a certain revision of a
   * content objects. It can be compared to a snapshot of the content using copy on write
   * technology.
   *
   * @param revisionId The ID of the requested Revison.
   * @return a Revision
   * @throws de.galbevo.common.base.IdNotFoundException if the Revision can not be found.
   */
  Revision getRevision( long revisionId );

  /**
   * Returns the {@link de.galbevo.firstspirit.storage.Revision} of the project parameter at the given date.
   * <p />
   * The {@link de.galbevo.firstspirit.storage.Revision} class from the FirstSPIRIT AccessAPI is used to access a certain revision of a
   * content objects. It can be compared to a snapshot of the content using copy on write
   * technology.
   *
   * @param date The date of the requested Revision.
   * @return a Revision
   * @throws de.galbevo.common.base.IdNotFoundException if the Revision can not be found.
   */
  Revision getRevision( Date date );

  /**
   * Returns a list of revisions of the project starting with firstRevision and comparing against lastRevision.
   * <p />
   * The {@link de.galbevo.firstspirit.storage.Revision} class from the FirstSPIRIT AccessAPI is used to access a certain revision of a
   * content objects. It can be compared to a snapshot of the content using copy on write
   * technology.
   * <br />
   * The list is limited to the number of maxCount. If the list contains more entries, it returns an
   * empty list <code>[]</code>.
   * <br />
   * The filter.accept(revId) is called exactly for each IDProvider, which is located in the level of
   * the IdProvider where the user can access.
   *
   * @param firstRevision first revision in which the usage should be searched
   * @param lastRevision end revision in which the usage should be serached
   * @param maxCount you restrict the size of the returned list
   * @param filter defines the accepted revisions
   * @return a list containing revisions
   * @throws IllegalStateException   if this content is empty
   */
   List<Revision> getRevisions( Revision firstRevision, Revision lastRevision, int maxCount, Filter<Revision> filter);

   /**
    * Returns the custom properties with the given name from current {@link Revision}.
    *
    * @param name name of the custom property.
    * @return the custom properties
    * @throws IllegalArgumentException if the revision was created in another {@link de.galbevo.firstspirit.access.ServerConnection}
    * @throws IllegalStateException if no properties with the given name are available
    */
   Map<String,String> getCustomProperties(final String name);

  /**
   * Sets custom properties with the given name to this {@link Revision}.
   *
   * @param name name of the custom property.
   * @param value value to set
   */
   void setCustomProperties(final String name, final Map<String,String> value);

  /**
   * Removes custom properties with the given name from current {@link Revision}.
   *
   * @param name name of the custom property.
   * @throws IllegalArgumentException if the revision was created in another {@link de.galbevo.firstspirit.access.ServerConnection}
   * @throws IllegalStateException if no properties with the given name are available
   */
   void deleteCustomProperties(final String name);

    /**
   * Returns the property for the current project.
   *
   * @param key The key for the property object
   * @return   The property object or <code>null</code> if no object exists for the
   *           specified key.
   */
  Object getProperty( String key );

  /**
   * Removes the property for the current project.
   *
   * @param key the key of the object which has to be removed.
   */
  void removeProperty( String key );

  /**
   * Sets the property for the current project.
   *
   * @param key   The key to access the property object
   * @param value The value to set
   * @see #getProperty( String )
   */
  void setProperty( String key, Object value );

  /**
   * Sets the currently active WebServer for the given WebApp. Sending <code>null</code> resets it.
   *
   * @param appName The name of the WebApp (e.g. "main" or "newsletter")
   * @param srvName The name of the WebServer (e.g. "t_s_tomcat" or "cocoonWebAppTestServer")
   */
  void setActiveWebServer(final String appName, final String srvName );
  
  /**
   * Returns the currently active WebServer for the given WebApp. Returns null if not set.
   *
   * @param appName The name of the WebApp (e.g. "main" or "newsletter")
   * @return the name of the WebServer the WebApp is currently active on (e.g. "t_s_tomcat" or "cocoonWebAppTestServer")
   */
  String getActiveWebServer( final String appName );
  
  
  /**
   * Sets the currently active WebServer for the given WebApp. Sending <code>null</code> resets it.
   *
   * @param appName The name of the WebApp (e.g. "main" or "newsletter")
   * @param srvName The name of the WebServer (e.g. "t_s_tomcat" or "cocoonWebAppTestServer")
   * @deprecated use {@link #setActiveWebServer(String, String)}
   */
  @Deprecated
  void setSelectedWebServer( final String appName, final String srvName );

  /**
   * Returns the currently active WebServer for the given WebApp. Returns null if not set.
   *
   * @param appName The name of the WebApp (e.g. "main" or "newsletter")
   * @return the name of the WebServer the WebApp is currently active on (e.g. "t_s_tomcat" or "cocoonWebAppTestServer")
   * @deprecated use {@link #getActiveWebServer(String)}
   */
  @Deprecated
  String getSelectedWebServer( final String appName );

  /**
   * Sets the webapps config changed parameter.
   * @param appName the name of the WebApp
   * @param isConfigChanged whether the configuration of the WebApp has changed
     */
  void setWebAppsConfigChanged(final String appName, final boolean isConfigChanged);

  /**
   * Reads the flag written by setWebAppsConfigChanged for the same web app name; the parameter is
   * called webappName here and appName there.
   */
  boolean hasWebAppsConfigChanged(final String webappName);


    /**
     * Returns how the server should handle the <tt>comment</tt> parameter of {@link Store#startTransaction(String)} in combination with
     * the store type as a {@link de.galbevo.firstspirit.access.project.Project.CommentMode}.
     *
     * @param storeType Type of the related store
     * @return A mode which describes how the server behaves.
     * @throws de.galbevo.firstspirit.storage.InvalidTemplateException If there is a defect template in this project
     * */
    Project.CommentMode getRevisionCommentMode(final Store.Type storeType);

    /**
     * Defines how the server should handle the <tt>comment</tt> parameter of {@link Store#startTransaction(String)} in combination with
     * the store type.
     *
     * @param storeType Type of the related store
     * @param mode Describe how the server behaves.
     * @throws de.galbevo.firstspirit.storage.InvalidTemplateException If there is a defect template in this project or the storeType is {@link de.galbevo.firstspirit.access.store.Store.Type#UNDEFINED}
     * */
    void setRevisionCommentMode(final Store.Type storeType, final CommentMode mode);


  /**
   * Is a search re-indexing process started on this project.
   *
   * Attention: This is not (!) a guaranteed check whether a re-indexing resides and wherever
   * blocks other operations (like deleting some contents),
   * but an information about whether a re-indexing process started and is not completed yet.
   *
   * Important: A re-indexing process could also be started without any information about 
   * the progress of this process.
   * 
   * So this means:
   * A return value of 'true' means an re-indexing process is received.
   * A return value of 'false' means an re-indexing process has not yet started or could also be
   * successfully completed by the server without attracting of the process.
   *
   * Note: ProjectConfig with type 'STORE' will take no notice of respo_search just return true.
   * @throws IllegalStateException if this project is invalid or yet obejct is called on an earlier revision. current use localProject.getRevision() in this case.
   */
  boolean isReindexingSearch();

  /**
   * Is a content reference calculation process started on this project.
   *
   * Attention: This is not (!) a guaranteed check whether a content reference calculation resides and wherever
   * blocks other operations (like deleting some contents),
   * but an information about whether a content reference calculation process started and is not completed yet.
   *
   * Important: A content reference calculation process could also be started without any information about
   * the progress of this process.
   *
   * So this means:
   * A return value of 'true' means an content reference calculation process is received.
   * A return value of 'false' means an content reference calculation process has not yet started or could also be
   * successfully completed by the server without attracting of the process.
   *
   * Note: ProjectConfig with type 'STORE' will take no notice of respo_search just return true.
   * @throws IllegalStateException if this project is invalid or yet obejct is called on an earlier revision. current use localProject.getRevision() in this case.
   */
  boolean isCalculatingReferences();

  /**
   * Sets the workflow that is used as the default workflow
   * when an destructable object will be deleted.
   * @param workflow defined as default delete-workflow
   */
  void setDeleteWorkflow(final Workflow workflow);

  /**
   * Gets the workflow which is set by {@link Project#setDeleteWorkflow(de.galbevo.firstspirit.access.store.templatestore.Workflow workflow)}
   * as default and used when an destructable object will be deleted.
   * @return Default delete-workflow
   */
  Workflow getDeleteWorkflow();
  /**
   * The base URL of the staging environment of a product, which is configured by the {@link de.galbevo.firstspirit.module.Manager}.
   * @return the staging base URL
   */
  String getStagingUrl();

/**
   * Enables or disables the media size limit.
   *
   * @param enable if the feature is enabled then <code>true</code> else <code>false</code>.
   */
  void setMediaSizeLimitEnabled(boolean enable);

  /**
   * Returns the information whether the media size limit is enabled.
   *
   * @return if the feature is enabled then <code>true</code> else <code>false</code>.
   */
  boolean isMediaSizeLimitEnabled();

  /**
   * Enables or disables the media extension check.
   *
   * @param enable if the feature is enabled then <code>true</code> else <code>false</code>.
   */
  void setMediaExtensionCheckEnabled(boolean enable);

  /**
   * Returns the information whether the media extension check is enabled.
   *
   * @return if the feature is enabled then <code>true</code> else <code>false</code>.
   */
  boolean isMediaExtensionCheckEnabled();

  /**
   * Enables or disables the strict mime type check.
   * <p>
   * If enabled, the uploaded files will
   * be checked for their mime types.
   * In contrary the content will be checked for availability of a supported mime type.
   * <p>
   * You have to enable the normal extension check, otherwise no mime type check will be executed.
   *
   * @param enable if the feature is enabled then <code>true</code> else <code>false</code>.
   */
  @HideJavaDoc
  void setMediaStrictMimeCheckEnabled(boolean enable);

  /**
   * Returns the information whether the strict mime type check is enabled.
   * <p>
   *   If enabled, the uploaded files will
   *   be checked for their mime types.
   *   In contrary the content will be checked for availability of a supported mime type.
   * </p>
   * <p>
   *   You have to enable the normal extension check, otherwise no mime type check will be executed.
   * </p>
   *
   * @return if the feature is enabled then <code>true</code> else <code>false</code>.
   */
  @HideJavaDoc
  boolean isMediaStrictMimeCheckEnabled();

    /**
   * Returns and allows modifying this project-specific constraints for the media module,
   * allowing to define restrictions on uploading files to this project.
   *
   * In case you defining several constraints (file size and file extensions) both are validated.
   *
   * @return The MediaConstraints defined for this project.
   */
  MediaConstraints getMediaConstraints();

  /**
   * getMediaConstraints() also allows changing the returned object in place. Sizes in
   * MediaConstraints are expressed in MiB, so setMaxFileSize(5) means 5 x 1,048,576 = 5,242,880
   * bytes. An empty or null allowed-extensions set allows any extension. The size limit and the
   * extension check have their own switches, setMediaSizeLimitEnabled and
   * setMediaExtensionCheckEnabled. The strict MIME check runs only when the extension check is
   * enabled.
   */
  void setMediaConstraints(MediaConstraints constraints);

  /**
   * Defines the maximum width (in pixels) for application previews.
   *
   * @param width the maximum width in pixels
   */
  void setMaximumApplicationWidth(int width);

  /**
   * Returns the defined maximum width value for application previews.
   *
   * @return The maximum width
   */
  int getMaximumApplicationWidth();

  /**
   * Returns and allows modifying this project-specific constraints for 'inline previews', therefore allowing to define
   * configurations that need to get rendered within the FirstSPIRIT web client.
   *
   * @return The InlinePreviewConstraints defined for this project.
   */
  InlinePreviewConstraints getInlinePreviewConstraints();

  /**
   * Sets project-specific defined constraints for 'inline previews'.
   *
   * @param constraints the constraints to set
   */
  void setInlinePreviewConstraints( InlinePreviewConstraints constraints);

  /**
   * Creates a new annotation/tag with the given <code>name</code>.<br>
   * <br>
   * The new annotation is created by using the project user.<br>
   * The optional parameter <code>fsUIProviderProperties</code> (can be <tt>null</tt>) is for assigning further properties.
   * This can be done while specifying the <code>properties</code> variable.<br>
   * These properties could then be obtained by using the {@link de.galbevo.firstspirit.storage.Tag#getProperties()} method.<br>
   * <br>
   * The last optional parameter <code>description</code> allows you to attach additional information as an annotation to the created one.
   *
   * @param name               The name of the annotation.
   * @param description        The optional description for the annotation.
   * @param fsUIProviderProperties The optional properties (can be null).
   * @return A new annotation or a reference to an already existing one.
   */
  Tag createTag( final String name, final String description, final Map<String,String> fsUIProviderProperties );

  /**
   * Creates a new annotation with the given <code>name</code> based on the given revision.<br>
   * <br>
   * The new annotation is created based on the given snapshot.<br>
   * The next optional parameter is to assign your flexible properties.<br>
   * The last optional parameter allows you to attach additional information as an annotation to the created one.
   *
   * @param revision           The snapshot from which the new annotation should be created.
   * @param userLogin          The user login for the user/principal which should be set as the annotation owner.
   * @param description        The description for the annotation.
   * @param fsUIProviderProperties The optional properties (can be null).
   * @return A new annotation or a reference to an already existing one.
   */
  Tag createTag( final Revision revision, final String userLogin, final String description, final Map<String,String> fsUIProviderProperties );

  /**
   * Returns a list of {@link de.galbevo.firstspirit.storage.Tag}s from the given <code>revision</code>.<br>
   * <br>
   * Optionally, the amount of {@link de.galbevo.firstspirit.storage.Tag}s can be reduced by setting the <code>limit</code> parameter.
   *
   * @param initialRevision The snapshot used for obtaining the {@link de.galbevo.firstspirit.storage.Tag}s from it.
   * @param limit           An optional limit to reduce the amount of retrieved {@link de.galbevo.firstspirit.storage.Tag}s.
   * @return A list of {@link de.galbevo.firstspirit.storage.Tag}s.
   */
  List<Tag> getTags( final Revision initialRevision, final int limit );

  /**
   * Returns a list of {@link de.galbevo.firstspirit.storage.Tag}s from the given <code>lastTag</code>.<br>
   * <br>
   * Optionally, the amount of {@link de.galbevo.firstspirit.storage.Tag}s can be reduced by setting the <code>limit</code> parameter.
   *
   * @param initialRevision The last tag used for obtaining the {@link de.galbevo.firstspirit.storage.Tag}s from it.
   * @param limit           An optional limit to reduce the amount of retrieved {@link de.galbevo.firstspirit.storage.Tag}s.
   * @return A list of {@link de.galbevo.firstspirit.storage.Tag}s.
   */
  List<Tag> getTags( final Tag initialRevision, final int limit );

  /**
   * Determines if to allow changes to the ID of a {@link StoreElement}.
   * If set to false, setting the ID (via {@link StoreElement#setID(String)}) will fail with an exception.
   *
   * @return true if allowed, false if not allowed.
   */
  boolean getAllowUidChanges();

  /**
   * Defines if changing the ID of a {@link StoreElement} is allowed.
   *
   * @param allow set to true to allow changing the ID afterwards of creation.
   */
  void setAllowUidChanges(boolean allow);

  /**
   * Determines whether hiding languages is allowed.
   *
   * When hiding is forbidden a language can never be hidden, even when explicitly calling {@link LanguageSelector#setHidden(Language, boolean, Store)} with flag <code>true</code>.
   * All languages will be visible, with or without corresponding {@linkplain de.galbevo.firstspirit.access.LanguageSelector.LanguageContext}.
   * <p>
   * By contrast, when hiding is allowed per default, a {@linkplain de.galbevo.firstspirit.access.LanguageSelector.LanguageContext} can be set to true or false.
   * For all languages without specified semantics true and false are returned via <code>selector.isHidden(...)</code>.
   * </p>
   *
   * @return <code>true</code> if hiding is allowed in general and explicitly setting a {@linkplain de.galbevo.firstspirit.access.LanguageSelector.LanguageContext} to true is possible.
   * Set to <code>false</code> to disable hiding of languages in general.
   *
   */
  boolean getAllowLanguageHiding();

  /**
   * Sets the flag if hiding languages is allowed or not.
   * When hiding is forbidden a language can never be hidden, even when explicitly setting the hidden flag to false.
   * By contrast, when hiding is allowed per default, a context can be set to true or false.
   * For all languages without specified semantics true and false are returned via <code>selector.isHidden()</code>
   *
   * @param allow <code>true</code> enable hiding of languages in general.
   * Set to <code>false</code> if hiding languages should be forbidden.
   */
  void setAllowLanguageHiding(boolean allow);

  /**
   * Checks if the "Use Server Lock for Input Templates" property is set.
   */
  boolean getUseServerLockForDataset();

  /**
   * Sets the "Use Server Lock for Input Templates" property.
   *
   * @param useServerLockForDataset  is the property to set
   */
  void setUseServerLockForDataset( boolean useServerLockForDataset);

  /**
   * Gets the revision when the project the first time contained completely the current data set.
   *
   * @return the revision
   */
  Revision getFirstCompleteRevision();

  /**
   * Determines whether a polyglot data hierarchy is allowed or not in the current project. A same data set nesting could
   * be contained once in one certain language or multiple times in different languages.
   *
   * @return <code>true</code> if a polyglot data hierarchy is forbidden.
   *      Set to <code>false</code> to allow a polyglot data hierarchy.
   */
  boolean getForbidPolyglotDataHierarchy();

  /**
   * Forbids a polyglot data hierarchy in the current project. A same data set could be contained once in one certain language
   * or multiple times in different languages.
   *
   * @param forbidPolyglotDataHierarchy is the property to set
   */
  void setForbidPolyglotDataHierarchy( boolean forbidPolyglotDataHierarchy );

  /**
   * Sets the project (and share) relative WebEdit preview application URL.
   *
   * @param url The URL
   */
  void setWebeditPreviewUrl( final String url );

  /**
   * Returns the project (and share) relative WebEdit preview application URL.
   *
   * @return The URL
   */
  String getWebeditPreviewUrl();

}
