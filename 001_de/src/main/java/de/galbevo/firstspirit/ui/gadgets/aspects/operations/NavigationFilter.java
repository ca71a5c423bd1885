/*
 * Decides which store elements a navigation view may show, per project and per store, for the
 * local project (keyed ".") and for remote projects (keyed by their remote project configuration
 * name). The outer accept applies the element's store-type filter and the hidden-template rule. It
 * then hands the element to the ProjectFilter registered for its project. Each ProjectFilter
 * checks folder-only and release rules, allowed store types and the configured navigatable
 * folders. An element is shown if it is a listed folder, lies below one, or lies on the path from
 * the store root down to one. Projects must be registered with addProject before accept restricts
 * anything for them.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NavigationFilter extends StoreElementFilter
{
  private static final long serialVersionUID = 3L;

  /**
   * Transient, so after deserialization this is null and addProject falls back to the local
   * release flag without reading remote configurations.
   */
  private final transient ProjectAgent _projectAgent;
  /**
   * Keyed by project name, with "." for the local project; a project without an entry is not
   * restricted by accept.
   */
  private final Map<String, ProjectFilter> _filters;
  /**
   * Copied into every ProjectFilter created by addProject, so it cannot change per project.
   */
  private final boolean _foldersOnly;
  private boolean _respectHidden;
  private boolean _useReleaseForLocalProject;

  public NavigationFilter(final ProjectAgent projectAgent)
  {
    this(projectAgent, true);
  }

  public NavigationFilter(final ProjectAgent projectAgent, final boolean foldersOnly)
  {
    _projectAgent = projectAgent;
    _filters = new HashMap<String, ProjectFilter>();
    _foldersOnly = foldersOnly;
  }

  /**
   * A null name means the local project, and an unregistered project yields an empty set rather
   * than null.
   */
  public Set<Store.Type> getStoreTypes(String projectSymName) {
    if (projectSymName == null)
      projectSymName = ".";
    final ProjectFilter filter = _filters.get(projectSymName);
    if (filter != null) {
      return filter._constraints.getStoreTypes();
    }
    return Collections.emptySet();
  }

  public void addProject(final String name, final ProjectConstraints constraints)
  {
    // Defaults to the local release flag only for the local project; a remote project
    // configuration with the same name overrides it. A second call with the same name replaces the
    // earlier filter.
    boolean useRelease = ".".equals(name) && _useReleaseForLocalProject;
    if (_projectAgent != null)
    {
      final Map<String, RemoteProjectConfiguration> configurations = _projectAgent.getRemoteProjectConfigurations(null);
      final RemoteProjectConfiguration configuration = configurations.get(name);
      if (configuration != null)
      {
        useRelease = configuration.useRelease();
      }
    }
    _filters.put(name, new ProjectFilter(constraints, _foldersOnly, useRelease));
  }

  public void setRespectHidden(final boolean respectHidden)
  {
    _respectHidden = respectHidden;
  }

  /**
   * Besides storing the flag for later addProject calls, this updates an already registered local
   * filter, so calls before or after addProject(".") both take effect.
   */
  public void setRelease(final boolean release)
  {
    _useReleaseForLocalProject = release;
    final ProjectFilter projectFilter = _filters.get(".");
    if (projectFilter != null)
    {
      projectFilter.setUseRelease(release);
    }
  }

  @Override
  public boolean accept(final StoreElement element)
  {
    if (element == null)
    {
      return false;
    }

    // The assert only runs with assertions enabled; otherwise a null filter here would fail with a
    // NullPointerException on the next line.
    final StoreElementFilter storeTypeFilter = StoreElements.getFilter(element);
    assert storeTypeFilter != null : "StoreElements.getFilter(element) should not be null for element '"
            +  element.getName() + "'";
    if (!storeTypeFilter.accept(element))
    {
      return false;
    }

    if (_respectHidden && (element instanceof Template) && ((Template) element).isHidden())
    {
      // hidden templates are not accepted
      return false;
    }

    String name;
    // check if the element is remote
    if (StoreElements.isRemote(element))
    {
      // get the name of the remote project configuration
      name = StoreElements.getRemoteProjectConfigurationName(element);
      if (name == null)
      {
        return false;
      }
    }
    else
    {
      // the element is local
      name = ".";
    }

    // get the filter for the element's project
    final StoreElementFilter filter = _filters.get(name);

    // check if the element is accepted by that filter
    return filter == null || filter.accept(element);
  }

  /**
   * Holds one project's constraints; its verdict only applies after the outer filter's checks have
   * passed.
   */
  private static class ProjectFilter extends StoreElementFilter
  {
    private static final long serialVersionUID = 1L;

    private final ProjectConstraints _constraints;
    /**
     * Per store type, caches the names of allowed folders and all their ancestors; it is filled
     * once on first use and never refreshed.
     */
    private final Map<Store.Type, Set<String>> _parentPathMap;
    private final boolean _foldersOnly;
    private boolean _useRelease;

    ProjectFilter(final ProjectConstraints constraints, final boolean foldersOnly, final boolean useRelease)
    {
      _constraints = constraints;
      _parentPathMap = new EnumMap<Store.Type, Set<String>>(Store.Type.class);
      _foldersOnly = foldersOnly;
      _useRelease = useRelease;
    }

    public void setUseRelease(final boolean useRelease)
    {
      _useRelease = useRelease;
    }

    @Override
    public boolean accept(final StoreElement element)
    {
      // In folders-only mode, Content2 elements are rejected even when they report being folders.
      if (_foldersOnly && (!element.isFolder() || (element instanceof Content2)))
      {
        return false;
      }
      if (_useRelease && (element instanceof IDProvider) && !((IDProvider) element).isInReleaseStore())
      {
        return false;
      }

      final Set<Store.Type> storeTypes = _constraints.getStoreTypes();
      // An empty store-type set means no restriction at all for this project.
      if (storeTypes.isEmpty())
      {
        return true;
      }

      final Store.Type type = element.getStore().getType();
      if (!_constraints.getStoreTypes().contains(type))
      {
        return false;
      }

      final StoreTypeConstraints constraints = _constraints.getStoreTypeConstraints(type);
      // A store type without its own constraints is fully navigatable.
      if (constraints == null)
      {
        return true;
      }

      final Set<String> folders = constraints.getNavigatableFolders();
      // An empty folder set, or an element whose name is itself listed, is accepted directly.
      if (!folders.contains(element.getName()) && !folders.isEmpty())
      {
        // Content2 elements are never accepted through ancestry or path rules.
        if (element instanceof Content2)
        {
          return false;
        }

        if (element instanceof IDProvider && isChildOf(folders, (IDProvider) element))
        {
          return true;
        }

        // For example, with folder "news" allowed, its ancestor "content" is accepted here so the
        // user can navigate down to "news".
        return isInParentPath(element, folders, type);
      }

      return true;
    }

    private boolean isChildOf(final Iterable<String> allowedParents, final IDProvider childToTest)
    {
      for (String parentUid : allowedParents)
      {
        if (_isChildOf(parentUid, childToTest))
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Walks up from the element's parent. In template, content and global stores it matches by
     * name, and "root" matches when a Store is reached. In other stores it matches by uid and
     * stops at the first ancestor without a uid.
     */
    private boolean _isChildOf(final String parentUid, final IDProvider childToTest)
    {
      final Store.Type type = childToTest.getStore().getType();

      IDProvider parent = childToTest.getParent();

      boolean global = true;
      switch (type)
      {
        case TEMPLATESTORE:
        case CONTENTSTORE:
        case GLOBALSTORE:
          break;
        default:
          global = false;
          break;
      }

      if (global)
      {
        while (parent != null)
        {
          if (parent instanceof Store && "root".equals(parentUid))
          {
            return true;
          }

          if (parentUid.equals(parent.getName()))
          {
            return true;
          }
          parent = parent.getParent();
        }
      }
      else
      {
        while (parent != null && parent.hasUid())
        {
          if (parentUid.equals(parent.getUid()))
          {
            return true;
          }
          parent = parent.getParent();
        }
      }

      return false;
    }

    /**
     * Uid stores look up each allowed folder by uid and test whether this element's name is one of
     * that folder's ancestors. Other stores check whether the element has an ancestor named like a
     * listed folder, then fall back to the cached ancestor names.
     */
    private boolean isInParentPath(final StoreElement element, final Set<String> folders, final Store.Type storeType)
    {
      final UserService userService = element.getProject().getUserService();
      final IDProvider.UidType uidType = getFolderUidType(storeType);
      final String elementName = element.getName();

      for (final String folder : folders)
      {
        if (uidType == null)
        {
          if (hasParentWithName(element, folder))
          {
            return true;
          }
        }
        else
        {
          final IDProvider idProvider = userService.getStore(storeType, false).getStoreElement(folder, uidType);
          if (idProvider != null && _isChildOf(elementName, idProvider))
          {
            return true;
          }
        }
      }

      // The cached-name fallback applies only to stores matched by name, since uid stores were
      // fully handled in the loop.
      return uidType == null && hasAllowedChild(element, folders);
    }

    private boolean hasParentWithName(final StoreElement element, final String name)
    {
      StoreElement parent = element.getParent();
      while (parent != null)
      {
        if (name.equals(parent.getName()))
        {
          return true;
        }
        parent = parent.getParent();
      }
      return false;
    }

    /**
     * The first call for a store type walks the whole store tree starting at the store element and
     * fills the cache. Later calls only look names up.
     */
    private boolean hasAllowedChild(final StoreElement element, final Set<String> folders)
    {
      final Store.Type storeType = element.getStore().getType();

      Set<String> allowedNames = _parentPathMap.get(storeType);
      if (allowedNames == null)
      {
        allowedNames = new HashSet<String>();
        _parentPathMap.put(storeType, allowedNames);

        final Class<? extends StoreElement> type = getFolderType(storeType);
        appendChildren(allowedNames, element.getStore(), folders, type);
      }

      return allowedNames.contains(element.getName());
    }

    /**
     * Recursion stops at a matching folder, so folders nested inside an allowed folder are not
     * added themselves.
     */
    private void appendChildren(final Set<String> allowedNames, final StoreElement element,
            final Collection<String> definedAllowedFolderNames, final Class<? extends StoreElement> type)
    {
      for (final StoreElement child : element.getChildren())
      {
        if (type.isAssignableFrom(child.getClass()) && definedAllowedFolderNames.contains(child.getName()))
        {
          appendParentNames(allowedNames, child);
        }
        else
        {
          appendChildren(allowedNames, child, definedAllowedFolderNames, type);
        }
      }
    }

    /**
     * Adds the match and every ancestor up to the store element, so the store's own name ends up
     * in the set too.
     */
    private void appendParentNames(final Set<String> allowedNames, StoreElement child)
    {
      while (child != null)
      {
        allowedNames.add(child.getName());
        child = child.getParent();
      }
    }

    /**
     * A null result selects name-based matching in isInParentPath; any unlisted store type throws.
     */
    private IDProvider.UidType getFolderUidType(final Store.Type storeType)
    {
      switch (storeType)
      {
        case TEMPLATESTORE:
        case CONTENTSTORE:
        case GLOBALSTORE:
          // In the GCAStore, templatestore and contentstore, the UidType doesn't matter
          return null;
        case MEDIASTORE:
          return MediaFolder.UID_TYPE;
        case SITESTORE:
          return SiteStoreFolder.UID_TYPE;
        case PAGESTORE:
          return PageFolder.UID_TYPE;
        default:
          throw new IllegalArgumentException("Unknown Store.Type '" + storeType + '\'');
      }
    }

    /**
     * Selects the folder class whose instances count as allowed folders when the cache is built;
     * unlisted store types throw.
     */
    private Class<? extends StoreElement> getFolderType(final Store.Type storeType)
    {
      switch (storeType)
      {
        case TEMPLATESTORE:
          return TemplateFolder.class;
        case CONTENTSTORE:
          return ContentFolder.class;
        case GLOBALSTORE:
          return GCAFolder.class;
        case MEDIASTORE:
          return MediaFolder.class;
        case SITESTORE:
          return PageRefFolder.class;
        case PAGESTORE:
          return PageFolder.class;
        default:
          throw new IllegalArgumentException("Unknown store type: " + storeType);
      }
    }
  }

  interface StoreTypeConstraints extends Serializable
  {
    Set<String> getNavigatableFolders();
  }

  interface ProjectConstraints extends Serializable
  {
    Set<Store.Type> getStoreTypes();

    StoreTypeConstraints getStoreTypeConstraints(Store.Type type);
  }
}
