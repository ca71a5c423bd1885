/*
 * Describes a file selection input with upload and folder-selection flags, and maps older
 * single-value settings (source folders, upload folder, remote project, remote-only, remote upload
 * folder, auto release) onto one list of local and remote project entries. getProjects builds that
 * list lazily from _sources, _local and _remote as they stand at that moment; entries assigned to
 * those fields afterwards are not added to it. Deprecated getters read values back out of the list
 * through the ensure helpers, and setters write into the shared entry objects through
 * updateLocalProject and updateRemoteProject, so settings should be applied before the list is
 * first built.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@GomDoc(description = "File selection editor.", since = "2.0")
@Deprecated
public class GomFile extends AbstractGomFormElement implements GomProjectProvider
{
  private static final long serialVersionUID = 1L;
  public static final String TAG = "CMS_INPUT_FILE";

  /**
   * YesNo flags stay null until set; the boolean helpers below treat null like NO.
   */
  private YesNo _allowFolder;
  private GomMediaStoreFolderList _sources;
  private YesNo _upload;
  private YesNo _allowLanguageDependentUpload;

  private YesNo _autoReleaseRemote;
  private YesNo _remoteOnly;

  private String _remoteUploadFolder;

  /**
   * While this is null the ensure helpers do nothing and the deprecated getters fall back to the
   * fields.
   */
  private volatile GomMediaStoreProjectList _projects;
  private GomSingleProjectEntry _remote;
  private GomSingleProjectEntry _local;

  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  @GomDoc(description = "Allow uploading media.", since = "4.0")
  @Default("NO")
  public YesNo getUpload()
  {
    return _upload;
  }

  public void setUpload( final YesNo upload )
  {
    _upload = upload;
  }

  @GomDoc(description = "Defines store folder used for uploads, if upload is allowed.", since = "4.0")
  @Deprecated
  public String getUploadFolder()
  {
    // Picks the first local single entry out of an existing list; the result is null when there is
    // none.
    ensureLocalIfDefined();
    return _local == null ? null : _local.getUploadFolder();
  }

  @Deprecated
  public void setUploadFolder( final String uploadFolder )
  {
    // Creates a local entry unless remote-only is YES, in which case the folder is dropped.
    updateLocalProject();
    if ( _local != null ) {
      _local.setUploadFolder( uploadFolder );
    }
  }

  @GomDoc(description = "Allow folders as selection.", since = "3.0")
  @Default("NO")
  public YesNo getAllowFolder()
  {
    return _allowFolder;
  }

  public void setAllowFolder( final YesNo allowFolder )
  {
    _allowFolder = allowFolder;
  }

  @GomDoc(description = "Restrict access to specific folders (including sub-folders)", since = "4.0")
  @Deprecated
  public GomMediaStoreFolderList getSources()
  {
    // With a project list present, folders come from its local entries; otherwise an empty list is
    // made, and once set it makes a later-built project list start with a local entry holding
    // these folders.
    ensureSourcesIfDefined();
    if ( _sources == null ) {
      _sources = new GomMediaStoreFolderList();
      _sources.setGomElementTag( "SOURCES" );
    }
    return _sources;
  }

  @GomDoc(description = "Allow uploading language dependent media.", since = "3.1")
  @Default("NO")
  public YesNo getAllowLanguageDependentUpload()
  {
    return _allowLanguageDependentUpload;
  }

  public void setAllowLanguageDependentUpload( final YesNo allowLanguageDependentUpload )
  {
    _allowLanguageDependentUpload = allowLanguageDependentUpload;
  }

  @GomDoc(description = "Define symbolic remote project name.", since = "3.1")
  @Deprecated
  public String getRemote()
  {
    ensureRemoteIfDefined();
    return _remote == null ? null : _remote.getName();
  }

  @Deprecated
  public void setRemote( final String remote )
  {
    updateLocalProject();
    _remote = GomMediaStoreRemoteProjectEntry.on( remote );
    // Applies any earlier stored remote upload folder and auto-release value to the new entry, so
    // these setters work in either order.
    updateRemoteProject();
  }

  @GomDoc(description = "Force to only show the remote project as valid selection source.", since = "3.1")
  @Deprecated
  public YesNo getRemoteOnly()
  {
    // Example: a list holding only a remote entry yields YES, one holding an entry equal to a
    // default local entry yields NO; the result is cached in the field.
    if ( _remoteOnly == null && _projects != null ) {
      // derive deprecated property from the project list
      _remoteOnly = YesNo.from(
          !getProjects().contains( new GomMediaStoreLocalProjectEntry() ) );
    }
    return _remoteOnly;
  }

  @Deprecated
  public void setRemoteOnly( final YesNo remoteOnly )
  {
    _remoteOnly = remoteOnly;
    updateLocalProject();
  }

  @GomDoc(description = "Define fixed folder for upload in the remote project.", since = "3.1")
  @Deprecated
  public String getRemoteUploadFolder()
  {
    // Called for its side effect of picking the remote entry out of the list; the value comes from
    // that entry, not from _remoteUploadFolder.
    getRemote();
    return _remote == null ? null : _remote.getUploadFolder();
  }

  @Deprecated
  public void setRemoteUploadFolder( final String remoteUploadFolder )
  {
    _remoteUploadFolder = remoteUploadFolder;
    updateRemoteProject();
  }

  @GomDoc(description = "Override release behavior in remote project to automatic release.", since = "3.1")
  @Deprecated
  public YesNo getAutoReleaseRemote()
  {
    getRemote();
    if ( _remote instanceof GomMediaStoreRemoteProjectEntry ) {
      return ( (GomMediaStoreRemoteProjectEntry) _remote ).getAutoReleaseAfterUpload();
    }
    // Also NO when the remote entry is some other single-project type.
    return YesNo.NO;
  }

  @Deprecated
  public void setAutoReleaseRemote( final YesNo autoReleaseRemote )
  {
    _autoReleaseRemote = autoReleaseRemote;
    updateRemoteProject();
  }

  @Override
  @GomDoc(description = "Define projects to be used for source.", since = "4.2")
  public GomMediaStoreProjectList getProjects()
  {
    if ( _projects == null ) {
      _projects = createProjectListWithDefaults();
    }
    return _projects;
  }

  /**
   * _sources wins over _local: sources [a] plus remote r give [local{a}, r]; with nothing set the
   * list is empty, which projectConstraints reads as local only.
   */
  private GomMediaStoreProjectList createProjectListWithDefaults() {
    final GomMediaStoreProjectList projects = new GomMediaStoreProjectList();
    if ( _sources != null ) {
      final GomMediaStoreLocalProjectEntry entry = new GomMediaStoreLocalProjectEntry();
      projects.add( entry );
      // The folders are added into the entry's own list, so later additions to _sources are not
      // seen by it.
      entry.getSources().addAll( _sources );
    }
    else if ( _local != null ) {
      projects.add( _local );
    }

    if ( _remote != null ) {
      projects.add( _remote );
    }

    return projects;
  }

  /**
   * Value indicates whether it is allowed to select a folder instead of a file.
   *
   * @return flag indicating selection of folder.
   */
  public boolean allowsFolder()
  {
    return getAllowFolder() == YesNo.YES;
  }

  /**
   * Value indicates whether file is uploadable.
   *
   * @return flag indicating whether file is uploadable.
   */
  public boolean allowsUpload()
  {
    return getUpload() == YesNo.YES;
  }

  /**
   * Value indicates whether file is uploadable language dependent.
   *
   * @return flag indicating whether file is uploadable language dependent.
   */
  public boolean allowsLanguageDependentUpload()
  {
    return getAllowLanguageDependentUpload() == YesNo.YES;
  }

  public List<String> sources()
  {
    final ArrayList<String> sources = new ArrayList<String>();
    // Goes through getSources, so this may create _sources and thereby shape a later-built project
    // list.
    for ( final GomMediaStoreFolder entry : getSources() ) {
      sources.add( entry.getName() );
    }

    return sources;
  }

  @Deprecated
  public boolean remoteOnly()
  {
    return getRemoteOnly() == YesNo.YES;
  }

  @Deprecated
  public boolean autoReleaseRemote()
  {
    return getAutoReleaseRemote() == YesNo.YES;
  }

  @Override
  public List<ProjectConstraint> projectConstraints()
  {
    // This call changes the element, see addLocalProjectIfEmpty.
    addLocalProjectIfEmpty();
    return getProjects().asConstraints();
  }

  /**
   * An empty list means the local project only, so the default local entry is added to the stored
   * list.
   */
  private void addLocalProjectIfEmpty()
  {
    if ( getProjects().isEmpty() ) {
      getProjects().add( new GomMediaStoreLocalProjectEntry() );
    }
  }

  @GomDoc(description = "Set folder-restriction from comma-separated list.", since = "2.0")
  @Deprecated
  public String getFolders()
  {
    // Write-only property: the getter always returns null, and setFolders appends rather than
    // replaces.
    return null;
  }

  /**
   * Sets the folder-restriction by a comma-separated list to sources, just like former configuration style.
   *
   * @param csv the folders separated by comma
   */
  @Deprecated
  public void setFolders( final String csv )
  {
    // Empty tokens are skipped and names are trimmed: "a, b,,c" gives folders a, b and c; a null
    // csv makes StringTokenizer throw NullPointerException.
    final StringTokenizer tokenizer = new StringTokenizer( csv, "," );
    // An empty list gets its local entry, which receives the folders.
    addLocalProjectIfEmpty();
    while ( tokenizer.hasMoreElements() ) {
      final String name = (String) tokenizer.nextElement();

      // find first local project and apply sources
      for ( final GomProjectEntry entry : getProjects() ) {
        if ( entry instanceof GomMediaStoreLocalProjectEntry ) {
          final GomMediaStoreLocalProjectEntry local = (GomMediaStoreLocalProjectEntry) entry;
          local.getSources().add( new GomMediaStoreFolder( name.trim() ) );
          break;
        }
      }
    }
  }


  /**
   * This method will consume project list to elicit remote project or do nothing if no project is defined yet.
   */
  private void ensureRemoteIfDefined()
  {
    // Keeps a remote already chosen; without a list there is nothing to read.
    if ( _remote != null || _projects == null ) {
      return;
    }

    for ( final GomProjectEntry entry : getProjects() ) {
      if ( entry instanceof GomSingleProjectEntry ) {
        final GomSingleProjectEntry single = (GomSingleProjectEntry) entry;
        // The first non-local single entry wins; later remote entries are ignored.
        if ( !single.isLocal() ) {
          _remote = single;
          return;
        }
      }
    }
  }

  /**
   * This method will consume project list to elicit local project or do nothing if no project is defined yet.
   */
  private void ensureLocalIfDefined()
  {
    if ( _local != null || _projects == null ) {
      return;
    }

    for ( final GomProjectEntry entry : _projects ) {
      if ( entry instanceof GomSingleProjectEntry ) {
        final GomSingleProjectEntry single = (GomSingleProjectEntry) entry;
        if ( single.isLocal() ) {
          _local = single;
          return;
        }
      }
    }
  }

  /**
   * Updates the remote project properties based on field values. This method depends on the remote project.
   */
  private void updateRemoteProject()
  {
    if ( _remote != null ) {
      // Both fields are written even when null, so each of the two setters also reapplies the
      // other's stored value.
      _remote.setUploadFolder( _remoteUploadFolder );

      if ( _remote instanceof GomMediaStoreRemoteProjectEntry ) {
        ( (GomMediaStoreRemoteProjectEntry) _remote ).setAutoReleaseAfterUpload( _autoReleaseRemote );
      }
    }
  }

  private void updateLocalProject()
  {
    // With remote-only YES this calls getProjects, which builds the list if absent, so entries
    // assigned to fields after this point never enter it.
    if ( YesNo.YES == _remoteOnly ) {
      _local = null;
      // Finds the entry through equality with a freshly made default local entry.
      getProjects().remove( new GomMediaStoreLocalProjectEntry() );
    }
    else {
      ensureLocalIfDefined();
      if ( _local == null ) {
        // A new entry made here is not added to an already built list.
        _local = new GomMediaStoreLocalProjectEntry();
      }
    }
  }

  /**
   * Tries to elicit sources from local projects.
   */
  private void ensureSourcesIfDefined()
  {
    if ( _sources != null || _projects == null ) {
      return;
    }
    _sources = new GomMediaStoreFolderList();

    for ( final GomProjectEntry entry : _projects ) {
      if ( entry instanceof GomMediaStoreLocalProjectEntry ) {
        // Store keys are discarded: folders from every store of every local entry are merged into
        // one flat list.
        final Map<String, List<String>> sources = entry.asConstraint().getSources();
        for ( final Map.Entry<String, List<String>> store2folders : sources.entrySet() ) {
          for ( final String folderName : store2folders.getValue() ) {
            _sources.add( new GomMediaStoreFolder( folderName ) );
          }
        }
      }
    }
  }

}
