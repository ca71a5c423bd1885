/*
 * Describes a reference editor form element and turns its settings into validation checks and
 * transfer rules. It holds optional flags for the thumbnail, upload, language-dependent upload and
 * section mode. The project list and the filter list are created lazily. validate checks each
 * project entry's source folders: a category is checked against its matching remote
 * configurations, a local entry against the current project, and any other name against the remote
 * project of that symbolic name. It then checks that the filter entries name known filter types.
 * getTransferConstraints and projectConstraints add a local project entry when the project list is
 * empty, so calling them changes the stored project list.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.store.StoreElementTypes;
import de.galbevo.firstspirit.store.StoreTypes;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Generic editor for references based on Uid and UidType.
 *
 *
 * @since 4.2
 */
@GomDoc(description = "Generic editor for references based on Uid and UidType.",
        since = "4.2")
public class GomReference extends AbstractGomFormElement
        implements GomProjectProvider, GomTransferReceiver, GomTransferHandling {

    private static final long serialVersionUID = 1L;

    /**
     * Not a logger itself: this class object is passed to Logging.logDebug as the logging
     * category.
     */
    private static final Class<?> LOGGER = GomReference.class;

    /**
     * The tag that defines this element.
     */
    public static final String TAG = "FS_REFERENCE";

    private YesNo _imagePreview;
    private YesNo _upload;
    private YesNo _allowLanguageDependentUpload;
    private SectionMode _sections;
    private GomStorableProjectList _projects;
    private GomFilterList _filter;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    /**
     * Show a thumbnail.
     *
     * @return the imagePreview
     *
     * @since 4.2
     */
    @GomDoc(description = "Show a thumbnail.",
            since = "4.2")
    @Default("YES")
    public YesNo getImagePreview() {
        return _imagePreview;
    }

    /**
     * Set to show a thumbnail or not.
     *
     * @param imagePreview defines weather to show a thumbnail or not
     */
    public void setImagePreview(YesNo imagePreview) {
        _imagePreview = imagePreview;
    }

    /**
     * Allow uploading data.
     *
     * @return the upload
     *
     * @since 4.2
     */
    @GomDoc(description = "Allow uploading data.",
            since = "4.2")
    @Default("NO")
    public YesNo getUpload() {
        return _upload;
    }

    /**
     * Set to allow uploading data or not.
     *
     * @param upload defines wether to allow uploading data or not.
     */
    public void setUpload(YesNo upload) {
        this._upload = upload;
    }

    /**
     * Allow uploading language dependent media.
     *
     * @return the allowLanguageDependentUpload
     *
     * @since 3.1
     */
    @Deprecated
    @GomDoc(description = "Allow uploading language dependent media.",
            since = "3.1")
    @Default("NO")
    public YesNo getAllowLanguageDependentUpload() {
        return _allowLanguageDependentUpload;
    }

    /**
     * Set to allow language dependent media upload.
     *
     * @param allowLanguageDependentUpload defines wether to allow language dependent media upload
     */
    @Deprecated
    public void setAllowLanguageDependentUpload(YesNo allowLanguageDependentUpload) {
        this._allowLanguageDependentUpload = allowLanguageDependentUpload;
    }

    /**
     * Define projects to be used for source.
     *
     * @return the projects
     * @since 4.2
     */
    @Override
    @GomDoc(description = "Define projects to be used for source.",
            since = "4.2")
    public GomStorableProjectList getProjects() {
        // Created on first access, so callers never receive null. validate reads the field
        // directly so that checking an element does not create an empty list.
        if (_projects == null) {
            _projects = new GomStorableProjectList();
        }
        return _projects;
    }

    /**
     * Define project filters for allowed reference types available for selection (selection dialog).
     *
     * @return the filter
     *
     * @since 4.2
     */
    @GomDoc(description = "Define project filters for allowed reference types available for selection (selection dialog).",
            since = "4.2")
    public GomFilterList getFilter() {
        if (_filter == null) {
            _filter = new GomFilterList();
        }
        return _filter;
    }

    /**
     * Determines whether sections are allowed for selection.
     *
     * @return the sections
     * @since 4.2
     */
    @GomDoc(description = "Determines whether sections are allowed for selection.",
            since = "4.2")
    @Default("YES")
    public SectionMode getSections() {
        return _sections;
    }

    /**
     * Set to allow sections for selction.
     *
     * @param sections defines wether to allow sections for selection or not.
     */
    public void setSections(SectionMode sections) {
        this._sections = sections;
    }

    /**
     * Runs the inherited checks first, then the source folder checks for every project entry, then
     * the filter checks. Each part is skipped when its list was never created.
     */
    @Override
    public void validate(final GomCheckable.Context context) throws GomValidationError {
        super.validate(context);
        if (_projects != null) {
            for (GomProjectEntry projectEntry : _projects) {
                final UserService userService = context.getUserService();
                final ProjectConstraint projectConstraint = projectEntry.asConstraint();

                // The first failing entry throws, and later entries are not checked.
                GomReference.validateSourcesEntries(userService, projectEntry, projectConstraint);
            }
        }

        if (_filter != null) {
            validateFilterEntries();
        }
    }

    /**
     * Picks one of three paths from the constraint: a category resolves to all remote
     * configurations carrying that category, a local constraint is checked against the given user
     * service, and any other name is taken as one remote symbolic name.
     */
    private static void validateSourcesEntries(final UserService userService,
                                               final GomProjectEntry projectEntry,
                                               final ProjectConstraint constraint) throws GomValidationError {
        final Project project = userService.getProject();
        final String constraintName = constraint.getName();

        if (constraint.isLocal() || constraint.isCategory()) {
            // local project or a category
            if (constraint.isCategory()) {
                // Collects the symbolic names of the remote configurations whose project category
                // equals the constraint name. For example, category "shared" with configurations A
                // (shared), B (null) and C (shared) yields [A, C].
                final Collection<String> categoryEntries = new ArrayList<>();
                // get all remote project connections with the defined category
                for (RemoteProjectConfiguration configuration : project.getRemoteProjectConfigurations()) {
                    if (constraintName.equals(configuration.getProjectCategory())) {
                        categoryEntries.add(configuration.getSymbolicName());
                    }
                }
                // With no match the category name is unknown. The error lists every non-null
                // category found, and the HashSet removes duplicates, so the example above would
                // report [shared].
                if (categoryEntries.isEmpty()) {
                    Collection<String> possibleValues = new HashSet<>();
                    for (RemoteProjectConfiguration configuration : project.getRemoteProjectConfigurations()) {
                        final String category = configuration.getProjectCategory();
                        if (category != null) {
                            possibleValues.add(category);
                        }
                    }
                    // The constraint name is wrapped in \Q…\E, the Java regex literal quotes, so
                    // any regex characters in the name are taken literally.
                    final GomValidationError error = new GomValidationError("Symbolic remote project category name '" + constraintName + "' not found.\\n"
                            + "Possible values are: " + possibleValues, projectEntry, "\\Q" + constraintName + "\\E");
                    error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_RemoteProjectCategoryNotFound");
                    error.putContext("name", constraintName);
                    error.putContext("allowed", possibleValues.toString());
                    throw error;
                }

                // check each remote project connection with the defined category
                for (String symbolicName : categoryEntries) {
                    try {
                        // A configuration whose symbolic name yields no remote user service is
                        // treated as a broken configuration and reported as an error.
                        final UserService remoteUserService = userService.getRemoteUserService(symbolicName);
                        if (remoteUserService == null) {
                            // invalid remote project name
                            final GomValidationError error = new GomValidationError("The remote project configuration with symbolic name '" + symbolicName + "' is invalid.\\nUnable to find the related project", projectEntry, "\\Q" + symbolicName + "\\E");
                            error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_InvalidRemoteProjectConfig");
                            error.putContext("name", symbolicName);
                            throw error;
                        }
                        try {
                            // Inside a category a missing folder is only logged at debug level.
                            // Category members therefore do not all need to contain every source
                            // folder.
                            GomReference._validateSourceEntries(remoteUserService, constraint, constraintName);
                        } catch (GomValidationError e) {
                            Logging.logDebug(e.getMessage() + " The remote project configuration with symbolic name '" + symbolicName + " does not have such a folder.'", LOGGER);
                        }
                    } catch (SecurityException e) {
                        // Projects that cannot be accessed are logged and skipped instead of
                        // failing validation.
                        Logging.logDebug("cannot access remote project '" + constraintName + "' - " + e, LOGGER);
                    }
                }
            } else {
                // local project
                GomReference._validateSourceEntries(userService, constraint, constraintName);
            }
        } else {
            // remote project
            try {
                // Here the constraint name itself is the remote symbolic name.
                final UserService remoteUserService = userService.getRemoteUserService(constraintName);
                if (remoteUserService == null) {
                    // invalid remote project name
                    final GomValidationError error = new GomValidationError("The remote project configuration with symbolic name '" + constraintName + "' is invalid.\\nUnable to find the related project", projectEntry, "\\Q" + constraintName + "\\E");
                    error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_InvalidRemoteProjectConfig");
                    error.putContext("name", constraintName);
                    throw error;
                }
                // Unlike the category path, a folder error in a single named remote project is not
                // caught, so it fails validation.
                GomReference._validateSourceEntries(remoteUserService, constraint, constraintName);
            } catch (SecurityException e) {
                // As in the category path, missing access only produces a debug message.
                Logging.logDebug("cannot access remote project '" + constraintName + "' - " + e, LOGGER);
            }
        }
    }

    /**
     * Rebuilds the sources map, which maps store names to folder names, into folder elements. Each
     * folder is checked first for a known store type and only then for existence, so folderExists
     * is never reached with an unknown store. The first failure is thrown.
     */
    private static void _validateSourceEntries(UserService userService, ProjectConstraint constraint, String symName) {
        GomStoreFolderList gomFolderList = GomStoreFolderList.fromMap(constraint.getSources());
        for (GomStoreFolder folder : gomFolderList) {
            if (!folder.isValidStoreType()) {
                // Formats the entry as store/name, for example "mediastore/images", for the
                // message.
                final String sources = folder.getStore() + '/' + folder.getName();
                final GomValidationError error =
                        new GomValidationError("The defined STORE '${store}' of entry " + sources +
                                (constraint.isCategory() ? "' in category '" : "' in project '") + symName + "' is invalid.",
                                folder, "\\Q" + folder.getStore() + "\\E");
                // The message keeps a ${store} placeholder. The store value is supplied separately
                // under the "store" context key, together with all Store.Type values as the
                // allowed list.
                error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_InvalidStoreType");
                error.putContext("store", folder.getStore());
                error.putContext("project", symName);
                error.putContext("allowed", Arrays.toString(Store.Type.values()));
                throw error;
            } else if (!GomReference.folderExists(folder, userService)) {
                final String sources = folder.getStore() + '/' + folder.getName();
                final GomValidationError error =
                        new GomValidationError("Unable to find the defined SOURCES/FOLDER '" + sources +
                                (constraint.isCategory() ? "' in category '" : "' in project '") + symName + "'.",
                                folder, "\\Q" + folder.getName() + "\\E");
                error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_SourcesFolderNotFound");
                error.putContext("folder", sources);
                error.putContext("project", symName);
                throw error;
            }
        }
    }

    /**
     * Validates the filter entries.
     *
     * @throws GomValidationError in case of validation errors
     */
    public void validateFilterEntries() throws GomValidationError {
        // Reads the field directly, so _filter must already exist. validate calls this only when
        // it does.
        for (GomFilterEntry filterEntry : _filter) {
            // An ALLOW entry must name a type that has a uid or is a registered wildcard type.
            // Every entry that passes that test, including every hide entry, must also have a
            // string representation that is a FilterType constant name. Otherwise valueOf throws
            // and the entry is rejected.
            if (filterEntry.getEntryType() == GomFilterEntry.EntryType.ALLOW
                    && !filterEntry.getType().hasUid()
                    && !GomFilterEntry.FilterType.WildCardFilterTypesRegistry.isWildCardFilterType(filterEntry.getType().getType())) {
                throw illegalFilterType(filterEntry);
            } else {
                try {
                    GomFilterEntry.FilterType.valueOf(filterEntry.getStringRepresentation());
                } catch (IllegalArgumentException ignore) {
                    throw illegalFilterType(filterEntry);
                }
            }

            // Checks that the entry type's name converts back into an EntryType constant. If it
            // does not, the possible filter types are reported.
            final String entryName = filterEntry.getEntryType().name();
            try {
                GomFilterEntry.EntryType.valueOf(entryName);
            } catch (IllegalArgumentException ignore) {
                final String possibleValues = getPossibleValues(filterEntry);
                final GomValidationError error = new GomValidationError("The defined filter '" + entryName + "' is "
                        + "not valid.\\n"
                        + "Possible values are: " + possibleValues, filterEntry, "\\Q" + filterEntry.getStringRepresentation() + "\\E");
                error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_InvalidFilterDefinition");
                error.putContext("filter", entryName);
                error.putContext("allowed", possibleValues);

                throw error;
            }
        }
    }

    /**
     * Builds the error without throwing it, so each caller can write throw illegalFilterType(...).
     * It uses the same error code as the entry type check.
     */
    private static GomValidationError illegalFilterType(GomFilterEntry filterEntry) {
        final String possibleValues = getPossibleValues(filterEntry);
        final String filter = filterEntry.getStringRepresentation();
        final GomValidationError error = new GomValidationError("The defined filter '" + filter + "' is "
                + "not valid.\\n"
                + "Possible values are: " + possibleValues, filterEntry, "\\Q" + filterEntry.getStringRepresentation() + "\\E");
        error.setErrorCode("fs-resource.fs.access.store.templatestore.gom_InvalidFilterDefinition");
        error.putContext("filter", filter);
        error.putContext("allowed", possibleValues);
        return error;
    }

    /**
     * ALLOW entries are offered only the FilterType values whose hasUid is true, while other
     * entries are offered every FilterType value.
     */
    private static String getPossibleValues(GomFilterEntry gomFilterEntry) {
        if (gomFilterEntry.getEntryType() == GomFilterEntry.EntryType.ALLOW) {
            Collection<GomFilterEntry.FilterType> result = new ArrayList<>();
            for (GomFilterEntry.FilterType filterType : GomFilterEntry.FilterType.values()) {
                if (filterType.hasUid()) {
                    result.add(filterType);
                }
            }
            return Arrays.toString(result.toArray());
        } else {
            return Arrays.toString(GomFilterEntry.FilterType.values());
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public TransferConstraint getTransferConstraints(final SpecialistsBroker broker) {
        // An empty project list gets a local entry, so the element describes the current project
        // by default. This entry stays in the list.
        AbstractGomProjectList projectList = getProjects();
        if (projectList.isEmpty()) {
            projectList.add(new GomStorableLocalProjectEntry());
        }
        // Only the first local entry produces a constraint, and any remote entries are skipped.
        for (GomProjectEntry gomProjectEntry : projectList) {
            ProjectConstraint projectConstraint = gomProjectEntry.asConstraint();
            if (projectConstraint.isLocal()) {

                TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder();
                {
                    for (GomStoreFolder folder : GomStoreFolderList.fromMap(projectConstraint.getSources())) {
                        // Each source folder adds its store type to the constraint. The folder
                        // names themselves are not used here.
                        builder.addStoreType(StoreTypes.fromType(GomStoreFolder.getStoreType(folder.getStore())));
                    }
                }

                {
                    // These are three-state values: null means no File or Picture entry has been
                    // seen yet. The first such entry also sets the other kind to the opposite
                    // value. For example, a single ALLOW File gives files=true and pictures=false,
                    // and a single HIDE Picture gives pictures=false and files=true. A later entry
                    // for the other kind overwrites that default.
                    Boolean allowPictures = null;
                    Boolean allowFiles = null;
                    for (GomFilterEntry entry : getFilter()) {
                        Class<?> type = entry.getType().getType();
                        // Filter types that are not store elements cannot become element type
                        // rules, so they are skipped.
                        if (!StoreElement.class.isAssignableFrom(type)) {
                            continue;
                        } else if (type == File.class) {
                            allowFiles = entry.getEntryType() == GomFilterEntry.EntryType.ALLOW;
                            if (allowPictures == null) {
                                allowPictures = !allowFiles;
                            }
                            // Files and pictures are both registered under Media. Their separate
                            // treatment is carried by the two flags instead.
                            type = Media.class;
                        } else if (type == Picture.class) {
                            allowPictures = entry.getEntryType() == GomFilterEntry.EntryType.ALLOW;
                            if (allowFiles == null) {
                                allowFiles = !allowPictures;
                            }
                            type = Media.class;
                        }

                        StoreElementType elementType = StoreElementTypes.from(type);
                        if (entry.getEntryType() == GomFilterEntry.EntryType.ALLOW) {
                            builder.addElementTypeAllow(elementType);
                        } else {
                            builder.addElementTypeHide(elementType);
                        }
                    }

                    // A kind that no entry mentions stays allowed. With no File or Picture entries
                    // at all, both calls receive true.
                    builder.allowPictures(allowPictures == null || allowPictures);
                    builder.allowFiles(allowFiles == null || allowFiles);
                    // While either pictures or files is still allowed, any MS_MEDIA hide is
                    // removed. This way a hide rule for just one kind does not block media as a
                    // whole.
                    if ((allowPictures == null || allowPictures) || (allowFiles == null || allowFiles)) {
                        builder.removeElementTypeHide(StoreElementType.MS_MEDIA);
                    }
                }

                // Datasets are always hidden for local references, whatever the filter says.
                builder.addElementTypeHide(StoreElementType.CS_DATASET);

                // upload
                builder.allowUpload(allowsUpload());

                // The constraint is built only after the store types, element rules, media flags
                // and upload flag are all set.
                return builder.create();
            }
        }
        // Returned when no project entry is local, for example when only remote projects are
        // configured.
        return null;
    }

    @Override
    public List<TransferType<?>> getTransferTypes(final SpecialistsBroker broker) {
        // Only an explicit YES enables upload, so a null setting offers no external transfer type.
        // In that case the method returns null, not an empty list.
        if (allowsUpload()) {
            final TransferAgent transferAgent = broker.requireSpecialist(TransferAgent.TYPE);
            return Collections.<TransferType<?>>singletonList(transferAgent.getExternalType());
        }
        return null;
    }


    private static boolean folderExists(final GomStoreFolder folder, final UserService userService) {
        // A folder named "root" counts as present in every store, without any lookup.
        if ("root".equals(folder.getName())) {
            return true;
        }

        final String storeName = folder.getStore();
        if (storeName == null) {
            return false;
        }
        // validate calls this only after isValidStoreType succeeded, so the store name can be
        // converted to a type.
        final Store.Type type = GomStoreFolder.getStoreType(storeName);
        final Store store = userService.getStore(type, false);
        switch (type) {
            case MEDIASTORE:
                // Media, site and page folders are looked up directly by name as uid, using the
                // matching folder uid type.
                return (store.getStoreElement(folder.getName(), MediaFolder.UID_TYPE) != null);
            case SITESTORE:
                return (store.getStoreElement(folder.getName(), PageRefFolder.UID_TYPE) != null);
            case PAGESTORE:
                return (store.getStoreElement(folder.getName(), PageFolder.UID_TYPE) != null);
            case CONTENTSTORE:
            case GLOBALSTORE:
            case TEMPLATESTORE:
            default:
                // For the other stores, every child of the store's folder class is scanned and
                // compared by name. The first match returns true.
                final Listable<? extends StoreElement> children = store.getChildren(GomReference.getFolderType(type), true);
                for (StoreElement child : children) {
                    if (folder.getName().equals(child.getName())) {
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * Maps a store type to the folder class searched in folderExists. Any type not listed falls
     * back to IDProvider.
     */
    private static Class<? extends StoreElement> getFolderType(final Store.Type storeType) {
        switch (storeType) {
            case MEDIASTORE:
                return MediaFolder.class;
            case SITESTORE:
                return SiteStoreFolder.class;
            case PAGESTORE:
                return PageFolder.class;
            case CONTENTSTORE:
                return ContentFolder.class;
            case GLOBALSTORE:
                return GCAFolder.class;
            case TEMPLATESTORE:
                return TemplateFolder.class;
            default:
                return IDProvider.class;
        }
    }

    public boolean showsThumbnail() {
        // An unset preview counts as shown, because only an explicit NO hides it. This matches the
        // YES default.
        return getImagePreview() != YesNo.NO;
    }

    public boolean allowsUpload() {
        // An unset upload counts as disabled, matching the NO default.
        return getUpload() == YesNo.YES;
    }

    /**
     * @return if language dependent upload is allowed
     */
    @Deprecated
    public boolean allowsLanguageDependentUpload() {
        return getAllowLanguageDependentUpload() == YesNo.YES;
    }

    public SectionMode sections() {
        // An unset section mode counts as YES, matching the declared default.
        return getSections() == null ? SectionMode.YES : getSections();
    }

    public GomFilterList filter() {
        return getFilter();
    }

    @Override
    public List<ProjectConstraint> projectConstraints() {
        // Like getTransferConstraints, this adds a local entry to an empty list. After the first
        // call, validate also checks that local entry's folders.
        if (getProjects().isEmpty()) {
            getProjects().add(new GomStorableLocalProjectEntry());
        }
        return getProjects().asConstraints();
    }

}
