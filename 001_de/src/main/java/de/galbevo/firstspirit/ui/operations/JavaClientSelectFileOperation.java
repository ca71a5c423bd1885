/*
 * Lets the client pick one or more local files through a Swing file chooser and returns them as
 * EnhancedFile objects. Callers set the kind, multi-selection, media constraint, extra extensions,
 * title, file name, start directory and path context through setters that only store state. They
 * then call perform, which applies that state to a FileChooserControl, shows an open or save
 * dialog and collects the approved files. The media constraint picks one of three nested filters:
 * an extension allow-list, an extension deny-list, or a size-only filter. The same chooser control
 * is kept across calls, so perform resets its accept-all and multi-selection settings each time.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IgnoreCaseStringSet;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ImagePreview;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.FileChooserControl;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class JavaClientSelectFileOperation implements SelectFileOperation {

	private final SpecialistsBroker _broker;
	/**
	 * Starts as Kind.LOAD; any value other than SAVE opens the open dialog and requires the chosen
	 * files to exist.
	 */
	private Kind _kind;
	private boolean _multiSelectionEnabled;
	private final List<String> _selectableFileExtensions;
	/**
	 * Never left null: the constructor sets PROJECT, and setMediaConstraint maps null back to
	 * PROJECT.
	 */
	private MediaConstraint _mediaConstraint;
	private String _title;
	private final FileChooserControl _fileChooserControl;
	private String _filename;
	private Path _directory;
	/**
	 * Never null once constructed, because setPathContext maps null to LAST_USED.
	 */
	private PathContext _pathContext;

	/**
	 * Uses a chooser backed by a new JFileChooser that has an ImagePreview accessory.
	 */
	public JavaClientSelectFileOperation(final SpecialistsBroker broker) {
		this(broker, new CMSFileChooserControl());
	}

	/**
	 * Lets the caller supply the FileChooserControl, so perform can run against a control other
	 * than the Swing chooser.
	 */
	public JavaClientSelectFileOperation(SpecialistsBroker broker, FileChooserControl fileChooserControl) {
		_broker = broker;
		_kind = Kind.LOAD;
		_selectableFileExtensions = new ArrayList<>();
		_mediaConstraint = MediaConstraint.PROJECT;
		_fileChooserControl = fileChooserControl;
		setPathContext(PathContext.LAST_USED);
	}

	@Override
	public void setKind(final Kind kind) {
		_kind = kind;
	}

	@Override
	public void setMultiSelectionEnabled(boolean enable) {
		_multiSelectionEnabled = enable;
	}

	@Override
	public void setMediaConstraint(final MediaConstraint type) {
		if (type != null) {
			_mediaConstraint = type;
		} else {
			_mediaConstraint = MediaConstraint.PROJECT;
		}
	}

	@Override
	public void addSelectableExtensions(final String... fileExtensions) {
		// Extensions pile up across calls and are never cleared, and duplicates stay in the list.
		// Only the USER_DEFINED and PROJECT_USER_DEFINED constraints read them.
		Collections.addAll(_selectableFileExtensions, fileExtensions);
	}

	@Override
	public void setFilename(final String filename) {
		_filename = filename;
	}

	@Override
	public void setCurrentDirectory(final Path dir) {
		_directory = dir;
	}

	@Override
	public void setPathContext(final PathContext context) {
		_pathContext = context == null ? PathContext.LAST_USED : context;
	}

	@Override
	public void setTitle(final String title) {
		_title = title;
	}

	@Override
	public List<EnhancedFile> perform() {
		// The project is fetched for every constraint, although only the PROJECT cases read its
		// settings.
		final Project project = _broker.requireSpecialist(LegacyAgent.TYPE).getUserService().getProject();

		if (_title != null) {
			_fileChooserControl.setDialogTitle(_title);
		} else {
			// With no title set, the dialog title falls back to the localized text for the key
			// FileChooser.openButtonText.
			_fileChooserControl.setDialogTitle(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("FileChooser.openButtonText"));
		}

		// Accept-all is switched off first, so that a value left on by an earlier call does not
		// carry over. Only ALL, or USER_DEFINED with no extensions, turns it back on.
		_fileChooserControl.setAcceptAllFileFilterUsed(false);
		switch (_mediaConstraint) {
			case ALL:
				_fileChooserControl.setAcceptAllFileFilterUsed(true);
				break;
			case USER_DEFINED:
				if (!_selectableFileExtensions.isEmpty()) {
					_fileChooserControl.setFileFilter(new FileExtensionFilter(_selectableFileExtensions));
				} else {
					_fileChooserControl.setAcceptAllFileFilterUsed(true);
				}
				break;
			case PICTURE:
				_fileChooserControl.setFileFilter(new FileExtensionFilter(getPictureExtensions()));
				break;
			case FILE:
				// Deny-list: any file whose extension is not a picture extension is offered, with
				// no size limit.
				_fileChooserControl.setFileFilter(new FileRestrictExtensionFilter(getPictureExtensions()));
				break;
			case PROJECT:
				if (project.isMediaExtensionCheckEnabled()) {
					// The size cap is the larger of the two project limits, e.g. a 10 MB file
					// limit and a 5 MB image limit give 10 MB. The cap is ignored when the
					// project's size limit is off.
					_fileChooserControl.setFileFilter(new FileExtensionFilter(
							project.getMediaConstraints().getAllowedExtensions(),
							!project.isMediaSizeLimitEnabled(),
							Math.max(
									project.getMediaConstraints().getMaxFileSize(),
									project.getMediaConstraints().getMaxImageSize())));
				} else {
					// With the extension check off, only the file size is tested, against the same
					// larger-of-two cap.
					_fileChooserControl.setFileFilter(new FileSizeFilter(!project.isMediaSizeLimitEnabled(),
							Math.max(
									project.getMediaConstraints().getMaxFileSize(),
									project.getMediaConstraints().getMaxImageSize()))
					);
				}
				break;
			case PROJECT_USER_DEFINED:
				if (!_selectableFileExtensions.isEmpty()) {
					_fileChooserControl.setFileFilter(new FileExtensionFilter(
							_selectableFileExtensions,
							!project.isMediaSizeLimitEnabled(),
							Math.max(
									project.getMediaConstraints().getMaxFileSize(),
									project.getMediaConstraints().getMaxImageSize())));
				} else {
					_fileChooserControl.setFileFilter(new FileSizeFilter(!project.isMediaSizeLimitEnabled(),
							Math.max(
									project.getMediaConstraints().getMaxFileSize(),
									project.getMediaConstraints().getMaxImageSize()))
					);
				}
				break;
			case PROJECT_PICTURE: {
				final List<String> allowedExtensions = new ArrayList<>();
				final IgnoreCaseStringSet projectExtensions = new IgnoreCaseStringSet(project.getMediaConstraints().getAllowedExtensions());
				final IgnoreCaseStringSet pictureExtensions = new IgnoreCaseStringSet(getPictureExtensions());
				// Keeps only picture extensions that the project also allows, e.g. pictures {jpg,
				// png} and project {jpg, pdf} give {jpg}. Unlike PROJECT, only the image size
				// limit applies.
				if (project.isMediaExtensionCheckEnabled()) {
					for (final String extension : pictureExtensions) {
						if (projectExtensions.contains(extension)) {
							allowedExtensions.add(extension);
						}
					}
				} else {
					allowedExtensions.addAll(pictureExtensions);
				}
				_fileChooserControl.setFileFilter(new FileExtensionFilter(allowedExtensions,
						!project.isMediaSizeLimitEnabled(),
						project.getMediaConstraints().getMaxImageSize()));
				break;
			}
			case PROJECT_FILE: {
				final List<String> allowedExtensions = new ArrayList<>();
				final IgnoreCaseStringSet projectExtensions = new IgnoreCaseStringSet(project.getMediaConstraints().getAllowedExtensions());
				final IgnoreCaseStringSet pictureExtensions = new IgnoreCaseStringSet(getPictureExtensions());
				// The reverse of PROJECT_PICTURE: project extensions minus picture extensions,
				// e.g. {jpg, pdf, doc} gives {pdf, doc}, capped by the file size limit alone.
				if (project.isMediaExtensionCheckEnabled()) {
					for (final String extension : projectExtensions) {
						if (!pictureExtensions.contains(extension)) {
							allowedExtensions.add(extension);
						}
					}
					_fileChooserControl.setFileFilter(new FileExtensionFilter(allowedExtensions,
							!project.isMediaSizeLimitEnabled(),
							project.getMediaConstraints().getMaxFileSize()));
				} else {
					// With no project allow-list, every non-picture extension is offered instead,
					// still capped by the file size limit.
					_fileChooserControl.setFileFilter(new FileRestrictExtensionFilter(getPictureExtensions(),
							!project.isMediaSizeLimitEnabled(),
							project.getMediaConstraints().getMaxFileSize()));
				}
				break;
			}
		}

		_fileChooserControl.setMultiSelectionEnabled(_multiSelectionEnabled);

		// The name is resolved against the chooser's directory as it stands now, which is before
		// the start directory below is applied.
		if (_filename != null) {
			_fileChooserControl.setSelectedFile(new File(_fileChooserControl.getCurrentDirectory(), _filename));
		}

		// setCurrentDirectory stores into _directory, so a directory taken from the path context
		// stays on this operation for later perform calls.
		if (_directory == null) {
			setCurrentDirectory(PathContext.getDirectory(_pathContext));
		}

		if (_directory != null) {
			_fileChooserControl.setCurrentDirectory(_directory);
		}

		final List<EnhancedFile> result = new ArrayList<>();

		try {
			final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
			final Window parentWindow = GuiUtil.getActiveWindow(uiAgent.getApplicationWindow());

			final int answer = (_kind == Kind.SAVE) ?
					_fileChooserControl.showSaveDialog(parentWindow) :
					_fileChooserControl.showOpenDialog(parentWindow);

			if (answer == JFileChooser.APPROVE_OPTION) {
				// In single-selection mode the one selected file is wrapped in an array, so both
				// modes share the loop. A null entry, for example when nothing was selected, is
				// skipped.
				final File[] files = _multiSelectionEnabled ? _fileChooserControl.getSelectedFiles() : new File[]{_fileChooserControl.getSelectedFile()};
				for (final File file : files) {
					if (file == null) {
						continue;
					}
					// For loading, a file that does not exist raises an error dialog and is left
					// out of the result. For saving, a file that does not exist yet is accepted.
					if (_kind != Kind.SAVE && !file.exists()) {
						CMSDialog.showErrorDialog(parentWindow, _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.client.access.editor.swing.AbstractMediumGuiEditor_InvalidFileMsg", file.getAbsolutePath()));
					} else {
						result.add(EnhancedFile.create(file));
					}
				}
				if (!result.isEmpty()) {
					// the following code ensures that the file chooser is opened at the last used dir when no last selected path context is set
					PathContext.LAST_USED.updateDirectory(result.get(0).getFile());
					// Only the first returned file updates the contexts. If _pathContext is
					// LAST_USED, it is updated twice with the same file.
					_pathContext.updateDirectory(result.get(0).getFile());
				}
			}
		} finally {
			// Runs even if showing the dialog throws, so the shared control is always left in
			// single-selection mode.
			_fileChooserControl.setMultiSelectionEnabled(false);
		}

		return result;
	}

	/**
	 * Fetched anew on each call rather than cached.
	 */
	private List<String> getPictureExtensions() {
		return MediaConstraintsAgent.getPictureExtensions(_broker);
	}

	/**
	 * Thin delegate: each method forwards directly to the wrapped JFileChooser.
	 */
	private static class CMSFileChooserControl implements FileChooserControl {
		private final JFileChooser _fileChooser = new JFileChooser();

		CMSFileChooserControl() {
			_fileChooser.setAccessory(new ImagePreview(_fileChooser));
		}

		@Override
		public void setDialogTitle(final String dialogTitle) {
			_fileChooser.setDialogTitle(dialogTitle);
		}

		@Override
		public void setAcceptAllFileFilterUsed(final boolean accept) {
			_fileChooser.setAcceptAllFileFilterUsed(accept);
		}

		@Override
		public void setFileFilter(final FileFilter filter) {
			_fileChooser.setFileFilter(filter);
		}

		@Override
		public void setMultiSelectionEnabled(final boolean multiSelectionEnabled) {
			_fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
		}

		@Override
		public File getCurrentDirectory() {
			return _fileChooser.getCurrentDirectory();
		}

		@Override
		public void setCurrentDirectory(final Path dir) {
			// The Path is turned into a File because JFileChooser works with File.
			_fileChooser.setCurrentDirectory(dir.toFile());
		}

		@Override
		public int showOpenDialog(final Window parent) {
			return _fileChooser.showOpenDialog(parent);
		}

		@Override
		public int showSaveDialog(final Window parent) {
			return _fileChooser.showSaveDialog(parent);
		}

		@Override
		public void setSelectedFile(final File file) {
			_fileChooser.setSelectedFile(file);
		}

		@Override
		public File[] getSelectedFiles() {
			return _fileChooser.getSelectedFiles();
		}

		@Override
		public File getSelectedFile() {
			return _fileChooser.getSelectedFile();
		}

		@Override
		public FileFilter getFileFilter() {
			return _fileChooser.getFileFilter();
		}
	}

	/**
	 * Filters by length only. The extension check does not compare against any list, so it never
	 * rejects a file by its name.
	 */
	private static class FileSizeFilter extends FileFilter {
		final boolean _ignoreFileSize;
		final long _maxFileSize;

		private FileSizeFilter(boolean ignoreFileSize, long maxFileSize) {
			_ignoreFileSize = ignoreFileSize;
			_maxFileSize = maxFileSize;
		}

		@Override
		public boolean accept(final File file) {
			return isMaxFileSizeOk(file) && isFileExtensionAllowed(file);
		}

		private boolean isFileExtensionAllowed(final File file) {
			// accept every file with and without extension up to the max media size
			String filenameExtension = FileUtilities.extractExtension(file.getName());
			if (filenameExtension.isEmpty()) {
				filenameExtension = file.getName();
			}
			return (filenameExtension != null);
		}

		private boolean isMaxFileSizeOk(final File file) {
			// Inclusive limit: a file exactly _maxFileSize bytes long passes.
			return _ignoreFileSize || (file.length() <= _maxFileSize);
		}

		@Override
		public String getDescription() {
			if (_ignoreFileSize) {
				return "*.*";
			} else {
				// Yields "*.*" without a limit, or "max. " plus the readable size and " - *.*"
				// with one.
				return "max. " + StringUtil.getHumanReadableSize(_maxFileSize, StringUtil.SizeUnit.DYNAMIC, true, 2) + " - *.*";
			}
		}
	}

	/**
	 * Allow-list filter: a file passes when its extension is in the set and, unless size is
	 * ignored, its length does not exceed the cap.
	 */
	private static class FileExtensionFilter extends FileFilter {
		private final IgnoreCaseStringSet _allowedExtensions;
		private final String _description;
		private final long _maxFileSize;
		private final boolean _ignoreFileSize;
		private final boolean _multipleExtensions;

		/**
		 * Sets no size limit: the size is ignored and the cap is Long.MAX_VALUE.
		 */
		private FileExtensionFilter(final Collection<String> allowedExtensions) {
			this(allowedExtensions, true, Long.MAX_VALUE);
		}

		private FileExtensionFilter(final Collection<String> allowedExtensions, final boolean ignoreFileSize, final long maxFileSize) {
			_allowedExtensions = new IgnoreCaseStringSet(allowedExtensions);
			_ignoreFileSize = ignoreFileSize;
			_maxFileSize = maxFileSize;
			// Counted on the set, and decides whether the description uses the parenthesized list
			// form or the single "*.ext" form.
			_multipleExtensions = _allowedExtensions.size() > 1;
			// Built once here, so the description reflects the constructor arguments and never
			// changes.
			_description = buildDescription();
		}

		@Override
		public boolean accept(final File file) {
			// Directories are always accepted so the user can still browse into folders whatever
			// their name or size.
			return file.isDirectory() || (isFileExtensionAllowed(file) && isMaxFileSizeOk(file));
		}

		private boolean isMaxFileSizeOk(final File file) {
			return _ignoreFileSize || (file.length() <= _maxFileSize);
		}

		@Override
		public String getDescription() {
			return _description;
		}

		private boolean isFileExtensionAllowed(final File file) {
			// files without extension are matched by their whole name
			String filenameExtension = FileUtilities.extractExtension(file.getName());
			if (filenameExtension.isEmpty()) {
				filenameExtension = file.getName();
			}
			// For example, a file named README has no extension, so it passes only if "README"
			// itself is in the allowed set.
			return (filenameExtension != null) && _allowedExtensions.contains(filenameExtension);
		}

		private String buildDescription() {
			// Copied and sorted in natural String order so the description lists extensions in a
			// stable order.
			final List<String> allowedExtensions = new ArrayList<>(_allowedExtensions);
			Collections.sort(allowedExtensions);
			final StringBuilder stringBuilder = new StringBuilder();
			if (!_ignoreFileSize) {
				stringBuilder.append("max. " + StringUtil.getHumanReadableSize(_maxFileSize, StringUtil.SizeUnit.DYNAMIC, true, 2) + " - ");
			}
			if (_multipleExtensions) {
				stringBuilder.append('(');
			}
			boolean isFirstExtension = true;
			for (final String ext : allowedExtensions) {
				if (!isFirstExtension) {
					stringBuilder.append(", ");
				}
				// A single extension gets a "*." prefix, e.g. {pdf} gives "*.pdf", while {pdf,
				// doc} gives "(doc, pdf)". An empty set leaves only the optional size prefix.
				if (!_multipleExtensions) {
					stringBuilder.append("*.");
				}
				stringBuilder.append(ext);
				isFirstExtension = false;
			}
			if (_multipleExtensions) {
				stringBuilder.append(')');
			}
			return stringBuilder.toString();
		}
	}

	/**
	 * Deny-list filter: a file passes when its extension is not in the set and its size is within
	 * the cap. Directories always pass.
	 */
	private static class FileRestrictExtensionFilter extends FileFilter {
		private final IgnoreCaseStringSet _restrictedExtensions;
		private final boolean _ignoreFileSize;
		private final long _maxFileSize;
		private final String _description;
		private final boolean _multipleExtensions;

		private FileRestrictExtensionFilter(final Collection<String> restrictedExtensions) {
			this(restrictedExtensions, true, Long.MAX_VALUE);
		}

		private FileRestrictExtensionFilter(final Collection<String> restrictedExtensions, final boolean ignoreFileSize, final long maxFileSize) {
			_restrictedExtensions = new IgnoreCaseStringSet(restrictedExtensions);
			_ignoreFileSize = ignoreFileSize;
			_maxFileSize = maxFileSize;
			// Unlike FileExtensionFilter, this counts the passed collection rather than the set
			// built from it.
			_multipleExtensions = restrictedExtensions.size() > 1;
			_description = buildDescription();
		}

		@Override
		public boolean accept(final File file) {
			return file.isDirectory() || (isFileExtensionAllowed(file) && isMaxFileSizeOk(file));
		}

		private boolean isMaxFileSizeOk(final File file) {
			return _ignoreFileSize || (file.length() <= _maxFileSize);
		}

		@Override
		public String getDescription() {
			return _description;
		}

		private boolean isFileExtensionAllowed(final File file) {
			// files without extension are matched by their whole name
			String filenameExtension = FileUtilities.extractExtension(file.getName());
			if (filenameExtension.isEmpty()) {
				filenameExtension = file.getName();
			}
			// The negation of the allow-list check, e.g. with {jpg, png} restricted, report.pdf
			// passes and photo.jpg does not.
			return (filenameExtension != null) && !_restrictedExtensions.contains(filenameExtension);
		}

		private String buildDescription() {
			final List<String> restrictedExtensions = new ArrayList<>(_restrictedExtensions);
			Collections.sort(restrictedExtensions);
			final StringBuilder stringBuilder = new StringBuilder();
			if (!_ignoreFileSize) {
				stringBuilder.append("max. " + StringUtil.getHumanReadableSize(_maxFileSize, StringUtil.SizeUnit.DYNAMIC, true, 2) + " - ");
			}
			// Marks the list as excluded, e.g. "NOT *.gif" for one extension or "NOT (gif, jpg)"
			// for several, after any "max. ... - " prefix.
			stringBuilder.append("NOT ");
			if (_multipleExtensions) {
				stringBuilder.append('(');
			}
			boolean isFirstExtension = true;
			for (final String ext : restrictedExtensions) {
				if (!isFirstExtension) {
					stringBuilder.append(", ");
				}
				if (!_multipleExtensions) {
					stringBuilder.append("*.");
				}
				stringBuilder.append(ext);
				isFirstExtension = false;
			}
			if (_multipleExtensions) {
				stringBuilder.append(')');
			}
			return stringBuilder.toString();
		}
	}
}
