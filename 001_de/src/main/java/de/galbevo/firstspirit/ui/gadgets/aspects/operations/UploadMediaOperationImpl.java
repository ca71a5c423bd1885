/*
 * Lets a user upload local files as new media into a media-store folder, which may belong to a
 * remote project reached through another broker. Callers first register projects and options
 * (restrictions, multi-select, preset files, extensions), then call perform. perform resolves the
 * target folder, either directly when a single project with an upload folder is registered or
 * through a search dialog, and checks permissions. If no files were preset it asks for them with a
 * file chooser, then creates one medium per file and uploads its content, deleting the medium
 * again when the upload fails. Per-project options live in _projects, keyed by symbolic project
 * name with "." standing for the local project, and the results are collected in an UploadsImpl.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.LookUp;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionListable;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.MediaDndUtil;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IgnoreCaseStringSet;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ImagePreview;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

@findbugs.SuppressWarnings({"DE_MIGHT_IGNORE", "OBL_UNSATISFIED_OBLIGATION"})
public class UploadMediaOperationImpl implements UploadMediaOperation {

	// Broker of the local project; brokers of remote projects are obtained from it through
	// BrokerAgent.
	private final SpecialistsBroker _broker;

	private final Language _targetLanguage;
	private final LocalizationAgent _localizationAgent;
	private final boolean _release;
	private final GuiHost _host;
	// Keyed by symbolic project name, "." for the local project; insertion order is kept, so
	// getFirst returns the first registered project.
	private final OrderedMap<String, ProjectOptionsImpl> _projects;
	private boolean _multiSelectionEnabled;
	// Stays null until set by the caller or filled by perform from the file chooser; once filled,
	// later perform calls reuse the same files without asking again.
	private Collection<EnhancedFile> _files;
	private List<String> _selectableFileExtensions;

	public UploadMediaOperationImpl(final SpecialistsBroker broker, final boolean release, final Language targetLanguage) {
		_broker = broker;
		_targetLanguage = targetLanguage;
		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		_release = release;
		_host = LookUp.getNotNull(GuiHost.class);
		_projects = new OrderDecoratingMap<>();
		_selectableFileExtensions = new ArrayList<>();
	}

	// A null name is stored as ".", and an existing entry is returned for a repeated name, so
	// several restrictions for one project update a single options object.
	private ProjectOptionsImpl addProject(String projectName) {
		if (projectName == null) {
			projectName = ".";
		}

		ProjectOptionsImpl projectOptions = _projects.get(projectName);
		if (projectOptions == null) {
			projectOptions = new ProjectOptionsImpl();
			_projects.put(projectName, projectOptions);
		}

		return projectOptions;
	}

	@Override
	public void setMultiSelect(final boolean enable) {
		_multiSelectionEnabled = enable;
	}

	@Override
	public void addProjectFromRestriction(final ProjectRestriction projectRestriction) {
		final String uploadFolder = projectRestriction.getUploadFolder();
		final ProjectOptionsImpl projectOptions = addProject(projectRestriction.getName());
		// Auto-release is overwritten by each restriction for the project, while the upload folder
		// below is only replaced by a non-null value, so an earlier folder survives a restriction
		// without one.
		projectOptions.setAutoRelease(projectRestriction.autoReleaseAfterUpload());
		if (uploadFolder != null) {
			projectOptions.setUploadFolder(uploadFolder);
		}
	}

	@Override
	public void setFiles(final Collection<EnhancedFile> files) {
		_files = files;
	}

	@Override
	public void addSelectableExtensions(final String... fileExtensions) {
		Collections.addAll(_selectableFileExtensions, fileExtensions);
	}

	@Override
	public Uploads perform(final MediaType type) {
		final UploadInfo uploadInfo = getUploadInfo();
		if (uploadInfo == null) {
			return null;
		}

		if (_files == null) {
			_files = getUploadFiles(uploadInfo, type);
		}

		if (_files.isEmpty()) {
			return null;
		}

		if (PackageHelper.elementIsPartOfLockedPackage(uploadInfo.uploadFolder, _broker)) {
			PackageHelper.displayCouldNotBeCreatedErrorDialog(_broker);
			return null;
		}

		final UploadsImpl uploads = new UploadsImpl(uploadInfo.remoteProjectName);
		for (final EnhancedFile file : _files) {
			// createMedium has already shown its own error when it returns null, so that file is
			// just skipped.
			final Media medium = createMedium(file, type, uploadInfo.uploadFolder, false);
			if (medium != null) {
				try {
					uploadMediumContent(medium, uploadInfo, _targetLanguage, file, type);
					uploads.add(medium);
				} catch (final UploadRejectedException e) {
					deleteMediumOnError(medium, e instanceof MediaConstraintsException);
				} catch (final IllegalArgumentException e) {
					deleteMediumOnError(medium, false);
				}
			}
		}

		return uploads;
	}

	// Shows the file chooser and returns the existing files the user picked, or an empty list on
	// cancel; picked files that no longer exist are reported one by one and left out.
	private List<EnhancedFile> getUploadFiles(final UploadInfo uploadInfo, final MediaType type) {

		final LegacyAgent legacyAgent = uploadInfo.broker.requireSpecialist(LegacyAgent.TYPE);
		final Project project = legacyAgent.getUserService().getProject();

		final JFileChooser chooser = CMSFileChooser.create(project, MediaType.FILE == type);
		chooser.setMultiSelectionEnabled(_multiSelectionEnabled);

		// The extension filter is only installed when the project's own media extension check is
		// off, and then the "all files" choice is removed so the filter cannot be bypassed in the
		// chooser.
		if (!_selectableFileExtensions.isEmpty() && !project.isMediaExtensionCheckEnabled()) {
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter(new UploadFileFilter(_selectableFileExtensions));
		}

		final List<EnhancedFile> result = new ArrayList<>();

		try {
			chooser.setAccessory(new ImagePreview(chooser));

			if (chooser.showOpenDialog(GuiUtil.getActiveFrame()) == JFileChooser.APPROVE_OPTION) {
				final File[] files;
				if (_multiSelectionEnabled) {
					files = chooser.getSelectedFiles();
				} else {
					// In single selection getSelectedFile can be null, which is why the loop
					// checks each entry for null.
					files = new File[]{chooser.getSelectedFile()};
				}
				for (final File file : files) {
					if (file != null) {
						if (file.exists()) {
							result.add(EnhancedFile.create(file));
						} else {
							CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), _localizationAgent.getMessage(
							  "fs.client.access.editor.swing.AbstractMediumGuiEditor_InvalidFileMsg", file.getAbsolutePath()));
						}
					}
				}
			}
		} finally {
			// Runs in finally so the chooser is left in single-selection mode even if showing the
			// dialog throws.
			chooser.setMultiSelectionEnabled(false);
		}

		return result;
	}

	// Shortcut path: only when exactly one project is registered, it has an upload folder and its
	// broker resolves. For example, one entry "." with folder "images" uses the local broker and
	// looks up "images" by UID; a missing folder shows an error and returns null without falling
	// back to the dialog, while an unresolved remote broker does fall back.
	private UploadInfo getUploadInfo() {
		if (_projects.size() == 1) {
			final Map.Entry<String, ProjectOptionsImpl> entry = _projects.getFirst();
			final String symbolicProjectName = entry.getKey();
			final String uploadFolder = entry.getValue().getUploadFolder();
			if (uploadFolder != null) {
				final SpecialistsBroker broker;
				if (".".equals(symbolicProjectName)) {
					broker = _broker;
				} else {
					broker = _broker.requireSpecialist(BrokerAgent.TYPE).getBroker(symbolicProjectName);
				}

				if (broker != null) {
					final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
					final MediaStoreRoot store = (MediaStoreRoot) storeAgent.getStore(Store.Type.MEDIASTORE);
					MediaFolder mediaFolder = (MediaFolder) store.getStoreElement(uploadFolder,
					  IDProvider.UidType.MEDIASTORE_FOLDER);

					if (mediaFolder == null) {
						CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), _localizationAgent.getMessage("fs.client.AbstractMediumGuiEditor_MissingUploadFolder", uploadFolder));
						return null;
					}

					// The remote project name is null for the local project, which later code uses
					// to tell local from remote uploads.
					final UploadInfo selection = new UploadInfo(broker, ".".equals(symbolicProjectName) ? null : symbolicProjectName, mediaFolder);
					return ifPermitted(selection);
				}
			}
		}

		final UploadInfo selection = selectUploadFolder();
		return ifPermitted(selection);
	}

	// Passes the selection through only if the folder grants both change and append-leaf
	// permission; otherwise it shows an error and returns null. For a remote project the message
	// names the login of the remote user from that project's configuration.
	private UploadInfo ifPermitted(final UploadInfo uploadInfo) {
		if (uploadInfo == null) {
			return null;
		}

		final MediaFolder folder = uploadInfo.uploadFolder;
		final Permission permission = folder.getPermission();
		if (permission.canChange() && permission.canAppendLeaf()) {
			return uploadInfo;
		}

		final String remoteProjectName = uploadInfo.remoteProjectName;
		final String uid = uploadInfo.uploadFolder.getUid();
		if (remoteProjectName == null) {
			CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), _localizationAgent.getMessage("fs.client.AbstractMediumGuiEditor_MissingUploadPermission", uid));
		} else {
			final ProjectAgent projectAgent = _broker.requireSpecialist(ProjectAgent.TYPE);
			final RemoteProjectConfiguration configuration = projectAgent.getRemoteProjectConfigurations(null).get(remoteProjectName);

			CMSDialog.showErrorDialog(
			  GuiUtil.getActiveFrame(),
			  _localizationAgent.getMessage("fs.client.AbstractMediumGuiEditor_MissingUploadPermissionOfRemoteUser", configuration.getLoginName(), uid));
		}

		return null;
	}

	// Opens a modal media-store search in which navigation is limited by each project's options
	// and only media folders can be selected; it returns null when the dialog is not confirmed.
	private UploadInfo selectUploadFolder() {
		final SearchDialog.Builder builder = SearchDialog.getBuilder();

		// Without a "." entry no local project was registered, so the dialog offers remote
		// projects only.
		final boolean remoteOnly = !_projects.containsKey(".");

		final NavigationFilter navigationFilter = new NavigationFilter(_broker.requireSpecialist(ProjectAgent.TYPE));
		for (final Map.Entry<String, ProjectOptionsImpl> entry : _projects.entrySet()) {
			navigationFilter.addProject(entry.getKey(), entry.getValue());
		}

		final SelectionFilter selectionFilter = new SelectionFilter(_broker.requireSpecialist(ProjectAgent.TYPE));
		selectionFilter.setFolderBasedFilter(true);
		selectionFilter.setSelectableTypes(Collections.singleton(MediaFolder.class));

		final List<String> projects = new LinkedList<>();

		final EnumSet<Store.Type> storeTypes = EnumSet.of(Store.Type.MEDIASTORE);

		for (final Map.Entry<String, ProjectOptionsImpl> entry : _projects.entrySet()) {
			final String projectName = entry.getKey();

			final ProjectOptionsImpl projectOptions = entry.getValue();
			projects.add(projectName);
			selectionFilter.addProject(projectName, projectOptions);
		}

		builder
		  .title(_localizationAgent.getMessage("fs.client.AbstractMediumGuiEditor_ChooseUploadFolderMsg"))
		  .host(_host)
		  .modal(true)
		  .release(_release)
		  .storeTypes(storeTypes)
		  .remoteProjects(projects)
		  .remoteOnly(remoteOnly)
		  .displayFilter(navigationFilter)
		  .selectionFilter(selectionFilter);

		// Both branches start from the application window; under GUI tests it is used directly as
		// owner, otherwise the currently active window derived from it.
		if (GuiUtil.isGuiTest()) {
			final Window window = _broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
			builder.ownerWindow(window);
		} else {
			final Window window = _broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
			final Window activeWindow = GuiUtil.getActiveWindow(window);
			builder.ownerWindow(activeWindow);
		}

		final SearchDialog searchDialog = builder.build();
		if (searchDialog.getResult()) {
			final String symbolicProjectName = searchDialog.getSelectionProjectSymName();
			final MediaFolder element = (MediaFolder) searchDialog.getSelectedElement();

			final SpecialistsBroker broker;
			// A null symbolic name from the dialog means the local project, matching the null
			// remote name used in UploadInfo.
			if (symbolicProjectName == null) {
				broker = _broker;
			} else {
				broker = _broker.requireSpecialist(BrokerAgent.TYPE).getBroker(symbolicProjectName);
			}

			return new UploadInfo(broker, symbolicProjectName, element);
		}

		return null;
	}

	// Maps the media type to the int type code passed to createMedia (FILE 0, PICTURE 1); any
	// other type throws, and createMedium catches that like any other creation error.
	private static int typeToInt(final MediaType type) {
		switch (type) {
			case FILE:
				return 0;
			case PICTURE:
				return 1;
			default:
				throw new IllegalStateException("Unhandled media type: " + type.name());
		}
	}

	// Derives the medium name from the file name without its extension (for example "Logo.png"
	// gives "Logo" before AccessImplUtil normalises it) and asks for a UID suggestion based on
	// that name. Any exception is logged and shown, and null is returned.
	private Media createMedium(final EnhancedFile file, final MediaType mediaType, final MediaFolder folder,
	                           final boolean languageDependent) {
		final String withoutExtension = FileUtilities.stripExtension(file.getName());

		final String filename = AccessImplUtil.getMediaFilename(withoutExtension);
		final String identifierSuggestion = AccessImplUtil.getMediaUid(_broker, filename);

		try {
			final int type = typeToInt(mediaType);
			// Display names are taken from the file only for the project's editorial languages,
			// and a language is left out when the file has no name for it.
			if (file.hasDisplayNameAttributes()) {
				final Map<Language, String> displayNames = new HashMap<>();
				for (Language language : folder.getProject().getEditorialLanguages()) {
					final String displayName = file.getDisplayNameAttribute(language);
					if (displayName != null) {
						displayNames.put(language, displayName);
					}
				}
				return folder.createMedia(identifierSuggestion, filename, type, languageDependent, displayNames, true);
			} else {
				return folder.createMedia(identifierSuggestion, filename, type, languageDependent, true);
			}
		} catch (final Exception e) {
			Logging.logError("error creating media in " + folder.getUid(), e, getClass());
			CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), "error creating media", e);
			return null;
		}
	}

	// Locks the medium, writes the file bytes as file or picture content for the given language,
	// applies meta attributes, saves, and releases the medium if the project's options ask for it.
	// The lock is always dropped in finally. Failures are shown to the user and rethrown, rejected
	// uploads as they are and all others wrapped in IllegalArgumentException.
	private void uploadMediumContent(final Media medium, final UploadInfo uploadInfo, final Language language,
	                                 final EnhancedFile file, final MediaType type) throws UploadRejectedException {
		try {
			//perform actual upload
			String description = file.getCommentAttribute();
			// Only without a comment attribute on the file is a description built and offered for
			// editing, for example "created by 'u' on uploading a picture"; cancelling the dialog
			// keeps this default text.
			if (description == null) {
				final StringBuilder builder = new StringBuilder();

				final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
				builder.append("created by '").append(userAgent.getUser()).append("' on uploading a ").append(type.toString().toLowerCase(Locale.ENGLISH));

				// For remote targets the appended name comes from the local broker's ProjectAgent,
				// that is, the project the upload started from.
				if (uploadInfo.remoteProjectName != null) {
					final ProjectAgent projectAgent = _broker.requireSpecialist(ProjectAgent.TYPE);
					builder.append(" in project '").append(projectAgent.getName()).append('\'');
				}

				description = builder.toString();
				final PropertyDialog propertyDialog = new PropertyDialog(
				  GuiUtil.getActiveWindow(GuiUtil.getActiveFrame()),
				  _localizationAgent.getMessage("fs.client.access.editor.swing.AbstractMediumGuiEditor_EditDescriptionMsg", language.getAbbreviation())
				);
				final PropertyDialog.TextInputComponent descriptionField = propertyDialog.addEditor(
				  "description", _localizationAgent.getMessage("global_Description"), PropertyDialog.TextInputComponent.class);
				descriptionField.setValue(description);
				if (propertyDialog.getResult()) {
					description = (String) propertyDialog.getValue("description");
				}
			}

			final String extension = file.getExtension().toLowerCase(Locale.ENGLISH);
			medium.setLock(true);
			// Content objects other than File or Picture get no data here but are still saved
			// below.
			final Object obj = medium.getMediaContent(language);
			if (obj instanceof de.galbevo.firstspirit.access.store.mediastore.File) {
				final de.galbevo.firstspirit.access.store.mediastore.File fileContent = (de.galbevo.firstspirit.access.store.mediastore.File)obj;
				fileContent.setFile(file.length(), file.read(), extension);
				if (!StringUtil.isEmpty(description)) {
					fileContent.setDescription(description);
				}
			} else if (obj instanceof Picture) {
				final Picture pictureContent = (Picture)obj;
				// The resolution is taken from the target project's broker because the picture is
				// stored in that project.
				final ResolutionAgent resolutionAgent = uploadInfo.broker.requireSpecialist(ResolutionAgent.TYPE);
				final Resolution resolution = resolutionAgent.getOriginalResolution();

				pictureContent.setPicture(resolution, file.length(), file.read(), extension);
				if (!StringUtil.isEmpty(description)) {
					pictureContent.setDescription(description);
				}
			}

			MediaDndUtil.applyMetaAttributes(medium, file);
			medium.save();

			// Options are looked up by remote name or "." to match the keys used when projects
			// were registered.
			final ProjectOptionsImpl projectOptions;
			if (uploadInfo.remoteProjectName == null) {
				projectOptions = _projects.get(".");
			} else {
				projectOptions = _projects.get(uploadInfo.remoteProjectName);
			}

			if (projectOptions.isAutoRelease()) {
				medium.release();
			}
		} catch (final UploadRejectedException e) {
			// The medium is attached to the exception before rethrowing so perform can decide
			// whether to delete it with confirmation.
			e.setStoreElement(medium);
			Logging.logDebug("failed uploading file: '" + file.getName() + "' for media '" + medium.getUid() + "(ID:" + medium.getId() + ')',
			  e, UploadMediaOperationImpl.class);
			final String message = Localizables.getExceptionMessage(e, _localizationAgent);
			CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(), _localizationAgent.getMessage("fs.client_CreateMediaErrorMsg") + '\n' + message, e);
			throw e;
		} catch (final Exception e) {
			Logging.logDebug("failed uploading file: '" + file.getName() + "' for media '" + medium.getUid() + "(ID:" + medium.getId() + ')',
			  e, UploadMediaOperationImpl.class);
			CMSDialog.showErrorDialog(GuiUtil.getActiveFrame(),
			  _localizationAgent.getMessage("fs-resource.gui.ui.gadgets.aspects.operations.UploadMediaOperation_UploadFailed",
			    file.getName()), e);
			// Wrapping in IllegalArgumentException lets perform catch every other failure in one
			// place and delete the medium without asking.
			throw new IllegalArgumentException(e);
		} finally {
			// important: unlock it even if exception was thrown
			try {
				medium.setLock(false);
			} catch (final Exception ignore) {
				// failures on unlocking are ignored
			}
		}
	}

	// Deletes the given medium, asking first only when showConfirmDialog is true. A lock held by
	// someone else is reported with that user's login, and a medium already gone is reported as
	// deleted; neither is rethrown.
	public void deleteMediumOnError(final Media medium, final boolean showConfirmDialog) {
		try {
			final boolean delete = !showConfirmDialog || confirmDeleteEmptyMedia(medium);
			if (delete) {
				medium.setLock(true);
				medium.delete();
			}
		} catch (final LockException e) {
			final String user = e.getUserLoginName();
			final String nodemsg = medium.getUid() + " (ID=" + medium.getId() + ")";
			final String msg = _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg,user);
			CMSDialog.showInfoDialog(GuiUtil.getActiveFrame(),
				_localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg") +  "\n" + msg);
		} catch (final ElementDeletedException ignore) {
			CMSDialog.showInfoDialog(GuiUtil.getActiveFrame(), _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
		}
	}

	// Returns true only when the user confirms with OK; any other dialog result keeps the medium.
	private boolean confirmDeleteEmptyMedia(final StoreElement element) {
		final int res = CMSDialog.showOkCancelDialog(
		  GuiUtil.getActiveFrame(),
		  _localizationAgent.getMessage("de.galbevo.firstspirit.client_InformationMsg"),
		  _localizationAgent.getMessage("fs-resource.fs.client.action.ObjectMediaNotCreated", element.getName())
		);

		// -4 is the dialog's OK result
		return res == CMSDialog.OK;
	}

	// Per-project upload options, also used as the project and store-type constraints for both
	// search dialog filters. It limits the dialog to the media store and to the upload folder, or
	// to "root" when no folder was set.
	private static class ProjectOptionsImpl implements SelectionFilter.ProjectConstraints,
	  SelectionFilter.StoreTypeConstraints, NavigationFilter.ProjectConstraints, NavigationFilter.StoreTypeConstraints {

		private static final long serialVersionUID = 1L;

		private String _uploadFolder;
		private boolean _autoRelease;

		public void setUploadFolder(final String uploadFolder) {
			_uploadFolder = uploadFolder;
		}

		public String getUploadFolder() {
			return _uploadFolder;
		}

		@Override
		public Set<Store.Type> getStoreTypes() {
			return Collections.singleton(Store.Type.MEDIASTORE);
		}

		@Override
		public ProjectOptionsImpl getStoreTypeConstraints(final Store.Type type) {
			return this;
		}

		@Override
		public Set<String> getNavigatableFolders() {
			return Collections.singleton((_uploadFolder == null) ? "root" : _uploadFolder);
		}

		public Set<Class<? extends StoreElement>> getAllowedTypes() {
			return Collections.singleton(MediaFolder.class);
		}

		public void setAutoRelease(final boolean autoRelease) {
			_autoRelease = autoRelease;
		}

		public boolean isAutoRelease() {
			return _autoRelease;
		}
	}

	// Collects the uploaded media in upload order together with the remote project name, null for
	// local uploads; getMedia exposes a read-only view.
	private static class UploadsImpl implements Uploads {

		private final List<Media> _media;
		private final String _remoteProjectName;

		private UploadsImpl(final String remoteProjectName) {
			_remoteProjectName = remoteProjectName;
			_media = new LinkedList<>();
		}

		@Override
		public String getRemoteProjectName() {
			return _remoteProjectName;
		}

		@Override
		public Listable<Media> getMedia() {
			return CollectionListable.create(Collections.unmodifiableList(_media));
		}

		public void add(final Media medium) {
			_media.add(medium);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("UploadsImpl");
			sb.append("{_remoteProjectName='").append(_remoteProjectName).append('\'');
			sb.append(", [");
			boolean first = true;
			for (final Media media : _media) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(media.getUid());
			}
			sb.append("]}");
			return sb.toString();
		}
	}

	// Target of one upload run: the chosen folder, the broker of the project that owns it, and the
	// remote project name, null for the local project.
	private static class UploadInfo {
		final MediaFolder uploadFolder;
		final SpecialistsBroker broker;
		final String remoteProjectName;

		UploadInfo(final SpecialistsBroker broker, final String remoteProjectName, final MediaFolder uploadFolder) {
			this.broker = broker;
			this.remoteProjectName = remoteProjectName;
			this.uploadFolder = uploadFolder;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("UploadInfo");
			sb.append("{uploadFolder=").append(uploadFolder);
			sb.append(", broker=").append(broker);
			sb.append(", remoteProjectName='").append(remoteProjectName).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	// Chooser filter that always accepts directories so the user can still navigate, and accepts
	// files only with one of the configured extensions.
	private static class UploadFileFilter extends FileFilter {

		private final IgnoreCaseStringSet _selectableFileExtensions;

		private UploadFileFilter(final List<String> selectableFileExtensions) {
			_selectableFileExtensions = new IgnoreCaseStringSet(selectableFileExtensions);
		}

		@Override
		public boolean accept(final File f) {
			return f.isDirectory() || isFileExtensionAllowed(f, _selectableFileExtensions);
		}

		@Override
		public String getDescription() {
			// The description shown in the chooser is the list of configured extensions, for
			// example "[jpg, png]".
			return Arrays.toString(_selectableFileExtensions.toArray());
		}

		/**
		 * Compares the lower-cased file name against "." plus each extension; for example
		 * "Photo.JPG" becomes "photo.jpg", which matches the entry "jpg". Null entries are
		 * skipped.
		 */
		private boolean isFileExtensionAllowed(final File file, final IgnoreCaseStringSet allowedExtensions) {
			final String fileName = file.getName().toLowerCase(Locale.ENGLISH);
			for (final String allowed : allowedExtensions) {
				if (allowed != null && fileName.endsWith('.' + allowed)) {
					return true;
				}
			}
			return false;
		}
	}
}
