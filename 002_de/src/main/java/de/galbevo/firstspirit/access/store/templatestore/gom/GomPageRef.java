package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reference selection form field.
 *
 * @since 2.0
 */
@GomDoc(description = "Reference selection form field.", since = "2.0")
@Deprecated
public class GomPageRef extends AbstractGomFormElement implements GomProjectProvider {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_PAGEREF";

	private PageRefMode _sections;
    private YesNo _mediaStore;
    private GomSiteOrMediaStoreFolderList _sources;
    private SortOrder _sortOrder;
	private GomSiteOrMediaStoreProjectList _projects;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * Determines, if media elements are selectable. The default value is 'No'.
	 */
	@GomDoc(description = "Allow to reference media.", since = "2.0")
	@Default("NO")
	public YesNo getMediaStore() {
		return _mediaStore;
	}

	/**
	 * Allow references to media elements.
	 */
	public void setMediaStore(final YesNo mediaStore) {
		this._mediaStore = mediaStore;
	}

	/**
	 * Determines, which kind of references are allowed. The default value is 'page'.
	 */
	@GomDoc(description = "Determines, which kind of references are allowed.", since = "2.0")
	@Default("PAGE")
	public PageRefMode getSections() {
		return _sections;
	}

	/**
	 * Set allowed sections/pages (defaults to page only).
	 */
	public void setSections(final PageRefMode sections) {
		this._sections = sections;
	}

	/**
	 * Set folder-restriction from comma-separated list.
	 *
	 * @deprecated please use {@link #getSources()}
	 */
	@GomDoc(description = "Set folder-restriction from comma-separated list.", since = "2.0")
	@Deprecated
	public String getFolders() {
		// This always returns null, because folders are only written into the project sources and
		// never read back.
		return null;
	}

	/**
	 * Each comma-separated name is added as a site store folder to the first local project entry
	 * only; an empty project list first gets a local entry. A null csv throws.
	 */
	@Deprecated
	public void setFolders(final String csv) {
		final StringTokenizer tokenizer = new StringTokenizer(csv, ",");
		// getProjects may first move legacy _sources into a new local entry.
		addLocalProjectIfEmpty();
		while (tokenizer.hasMoreElements()) {
			final String name = (String) tokenizer.nextElement();
			for (final GomProjectEntry entry : getProjects()) {
                if (entry instanceof GomSiteOrMediaStoreLocalProjectEntry) {
                    final GomSiteOrMediaStoreLocalProjectEntry local = (GomSiteOrMediaStoreLocalProjectEntry) entry;
                    local.getSources().add(new GomSiteOrMediaStoreFolder(Store.Type.SITESTORE.getName(), name.trim()));
                    break;
                }
			}
		}
	}

	/**
	 * Restrict access to specific folders (including sub-folders).
	 */
	@GomDoc(description = "Restrict access to specific folders (including sub-folders)", since = "4.0")
	@Deprecated
	public GomSiteOrMediaStoreFolderList getSources() {
		// When projects exist, the flat source list is rebuilt from the local project entries
		// before it is returned.
		ensureSourcesIfDefined();
		if (_sources == null) {
			_sources = new GomSiteOrMediaStoreFolderList();
		}
		return _sources;
	}

	/**
	 * Define projects to be used for source.
	 */
	@Override
	@GomDoc(description = "Define projects to be used for source.", since = "4.2")
	public GomSiteOrMediaStoreProjectList getProjects() {
		if (_projects == null) {
			_projects = createProjectListWithDefaults();
		}
		return _projects;
	}

	/**
	 * Legacy sources are migrated into a single local project entry, and _sources is then cleared
	 * so they are not migrated twice.
	 */
	private GomSiteOrMediaStoreProjectList createProjectListWithDefaults() {
		final GomSiteOrMediaStoreProjectList projects = new GomSiteOrMediaStoreProjectList();
		if (_sources != null) {
			final GomSiteOrMediaStoreLocalProjectEntry entry = new GomSiteOrMediaStoreLocalProjectEntry();
			projects.add(entry);
			for (final GomSiteOrMediaStoreFolder source : _sources) {
				entry.getSources().add(new GomSiteOrMediaStoreFolder(source.getStore(), source.getName()));
			}
			_sources = null;
		}
		return projects;
	}

	@Override
	@GomDoc(description = "Adopt form element area to user interface.", since = "2.0")
	@Default("YES")
	public YesNo getHFill() {
		final YesNo hFill = super.getHFill();
		// A null hFill counts as YES here, unlike the inherited default.
		return hFill == null ? YesNo.YES : hFill;
	}

	/**
	 * Defines the sort order of the combo box displaying the sections.
	 */
	@GomDoc(description = "Sort order for section selection combobox.", since = "4.0")
	@Default("KEEP_ORDER")
	public SortOrder getSortOrder() {
		return _sortOrder;
	}

	/**
	 * Sets the sort order of the combo box displaying the sections.
	 *
	 * @param sortOrder The new sort order for the combo box.
	 */
	public void setSortOrder(final SortOrder sortOrder) {
		_sortOrder = sortOrder;
	}

    /**
	 * Returns, whether references are allowed to media elements.
	 */
	public boolean allowsMedia() {
		return getMediaStore() == YesNo.YES;
	}

	/**
	 * Returns, which kind of references are allowed.
	 */
	public PageRefMode sections() {
		return getSections() == null ? PageRefMode.PAGE : getSections();
	}

	/**
	 * Defines the sort order of the combo box displaying the sections.
	 */
	public SortOrder sortOrder() {
		return getSortOrder() == null ? SortOrder.KEEP_ORDER : getSortOrder();
	}

	/**
	 * Returns the source of this pageRef.
	 */
	public List<String> sources() {
		final ArrayList<String> sources = new ArrayList<String>();
		for (final GomSiteOrMediaStoreFolder entry : getSources()) {
			sources.add(entry.getName());
		}
		return sources;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ProjectConstraint> projectConstraints() {
		// The constraints are never empty; this changes the stored list.
		addLocalProjectIfEmpty();
		return getProjects().asConstraints();
	}

	/**
	 * An empty project list gets one local entry, added to the stored list.
	 */
	private void addLocalProjectIfEmpty() {
		if (getProjects().isEmpty()) {
			getProjects().add(new GomSiteOrMediaStoreLocalProjectEntry());
		}
	}

	/**
	 * Sources are rebuilt only while _sources is null and projects exist, so a list built here is
	 * reused afterward.
	 */
	private void ensureSourcesIfDefined() {
		/* if "sources" are defined in GOM, "projects" has to be initialized empty.
		 * so init _sources only if _projects are defined */
		if (_sources == null && _projects != null) {
			_sources = new GomSiteOrMediaStoreFolderList();
			for (final GomProjectEntry entry : _projects) {
                if (entry instanceof GomSiteOrMediaStoreLocalProjectEntry) {
                    final Map<String, List<String>> sources = entry.asConstraint().getSources();
                    for (final Map.Entry<String, List<String>> store2folders : sources.entrySet()) {
                        for (final String folderName : store2folders.getValue()) {
                            _sources.add(new GomSiteOrMediaStoreFolder(store2folders.getKey(), folderName));
                        }
                    }
                }
			}
		}
	}
}
