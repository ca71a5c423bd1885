/*
 * Imports media into a media folder node of a client tree, both through a create-media dialog and
 * by dropping external files or directory trees onto the node. A drop runs through
 * executeExternalDrop, which checks permissions and the running flag, turns the transferable into
 * files and locks the target folder. It then either shows ExternalDirectoryImporter's mode dialog
 * (when a directory is present) or asks for confirmation above 15 files, and finally starts a
 * MediaDropper thread. MediaDropper counts the work, walks the files recursively through
 * importFiles and importFolder, uploads each one through createPicture or createFile, reports
 * steps to a MediaDropProgress window, and releases the folder lock only if the drop took it. The
 * volatile _isMediaDropperRunning flag is shared between the dropping thread and the worker so
 * that a new drop is refused while an import is under way.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.client.dialog.CreateMediaDialog;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.wizard.drop.flavors.MediaDropTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.MediaFolderTransferable;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.UnsupportedUrlError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Tree node for a MediaFolder store element: it accepts internal drops of media and media folders,
 * accepts external file drops, and creates media and subfolders beneath its element.
 */
public class GuiMediaFolder extends AbstractRevertable {

	/**
	 * The classes that are allowed to be dropped internally
	 */
	private static final Class<?>[] ALLOWED_TRANSFERABLE_CLASSES =
		new Class<?>[]{MediaDropTransferable.class, MediaFolderTransferable.class};

	/**
	 * Mode that recreates each dropped directory as a media folder; the counters then treat each
	 * folder as one import step of its own.
	 */
	private static final int IMPORT_ALL = 0;
	/**
	 * Mode that flattens dropped directories: their files, at any depth, land in the folder the
	 * walk is currently filling, and folders are neither created nor counted as steps.
	 */
	private static final int IMPORT_IGNORE_FOLDERS = 1;
	/**
	 * Class object used as the logging category for every log call in this file, including the
	 * nested types.
	 */
	private static final Class<?> LOGGER = GuiMediaFolder.class;
	/**
	 * Set as the component name of the directory-import dialog's OK button, so the button can be
	 * found by name.
	 */
	public static final String GUI_DIR_IMPORT_TYPE_OK_BUTTON = ExternalDirectoryImporter.class.getName() + "_OK";
	/**
	 * Written by MediaDropper.run on the worker thread and read by executeExternalDrop on the drop
	 * thread; volatile so the drop check sees the worker's latest write.
	 */
	volatile boolean _isMediaDropperRunning;
	/**
	 * Created lazily on the first directory drop and then reused; setFiles and setWasTargetLocked
	 * overwrite its state before each invoke.
	 */
	private ExternalDirectoryImporter _externalDirectoryImporter;

	public GuiMediaFolder(StoreElement storeElement, Icon icon, String helpKey) {
		super(storeElement, icon, helpKey);
	}

	@Override
	public boolean isLockSupported() {
		return true;
	}

	@Override
	public Class<?>[] getAllowedTransferableClasses() {
		return ALLOWED_TRANSFERABLE_CLASSES;
	}

	@Override
	public Class<?> getTransferableRepresentationClass() {
		return MediaFolderTransferable.class;
	}

	@Override
	public boolean isExternalDropAllowed() {
		return true;
	}

	@Override
	public void executeExternalDrop(final Transferable transferable) {
		// Leaves (media) must be creatable here, otherwise the drop is refused before the
		// transferable is even read.
		if (!canCreateLeaf()) {
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().
				getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_dropPermissionDenied"));
			return;
		}

		// Only one import per folder node may run at a time; a second drop while the worker runs
		// only shows a message.
		if (_isMediaDropperRunning) {
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_importActive"));
			return;
		}

		// Get dropped files.
		EnhancedFile[] files = null;
		try {
			// An UnsupportedUrlError leaves files null, so after the error dialog the null check
			// below ends the drop.
			List<EnhancedFile> list = MediaDndUtil.getTransferable(transferable);
			files = list.toArray(new EnhancedFile[list.size()]);
		} catch (UnsupportedUrlError e) {
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getLocalizedMessage(e));
		}
		// An empty or failed conversion returns here before any lock is taken, so nothing has to
		// be undone.
		if (files == null || files.length == 0)
			return;

		//lock target folder
		boolean wasTargetLocked = isLocked();
		// The folder is locked only if this call does not already hold the lock; wasTargetLocked
		// is handed on so that later code releases only a lock this drop took itself.
		if (!wasTargetLocked) {
			try {
				getHost().setStatus(GuiHost.STATUS_WAITING);
				setLock(true, false);
			} catch (WorkflowLockException e) {
				Logging.logError("import failed - element is locked by workflow", LOGGER);
				String msg = getHost().getLocalizedMessage(e);
				CMSDialog.showInfoDialog(msg);
				return;
			} catch (LockException ex) {
				String loginName = ex.getUserLoginName();
				CMSDialog.showInfoDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedMsg", String.valueOf(loginName)));
				return;
			} catch (ElementDeletedException ignore) {
				CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockFailedMsg") + '\n' + getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeWasDeleted"));
				return;
			} finally {
				// Runs on every path, including the three early returns, so the waiting status
				// never sticks.
				getHost().setStatus(GuiHost.STATUS_DEFAULT);
			}
		}

		// A single directory anywhere among the drops is enough to route the drop through the mode
		// dialog instead of importing directly.
		boolean mustShowDialog = false;
		for (EnhancedFile file : files) {
			if (file.isDirectory()) {
				mustShowDialog = true;
				break;
			}
		}

		// The importer's dialog then decides the mode and either starts the dropper or releases
		// the lock.
		if (mustShowDialog) {
			if (_externalDirectoryImporter == null)
				_externalDirectoryImporter = new ExternalDirectoryImporter();
			_externalDirectoryImporter.setFiles(files);
			_externalDirectoryImporter.setWasTargetLocked(wasTargetLocked);
			_externalDirectoryImporter.invoke();
		} else {
			// query if more than 15 files will be imported
			if (files.length > 15) {
				// For more than 15 plain files the total size is summed for the confirmation
				// message; files not yet loaded make the shown size a lower bound, e.g. 20 files
				// with 3 unloaded give "> 2.3 MB".
				boolean notLoadedYet = false;
				long len = 0;
				int fCount = 0;
				for (EnhancedFile efile : files) {
					if (!efile.isLoaded()) {
						notLoadedYet = true;
						len += efile.length();
					} else if (efile.exists() && efile.canRead()) {
						len += efile.length();
					}
					fCount++;
				}
				String count = String.valueOf(fCount);
				String size = (notLoadedYet ? "> " : "") + fileSizeToHumanString(len);
				String msg = getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_importQuest1", new String[]{count, size});
				// Yes starts the import in IMPORT_ALL mode; the last argument tells the worker to
				// unlock the folder only when this drop locked it.
				if (CMSDialog.YES == CMSDialog.showYesNoDialog("D&D Import", msg)) {
					Thread dropper = new MediaDropper(files, (MediaFolder) getStoreElement(), IMPORT_ALL, !wasTargetLocked);
					dropper.start();
				} else if (!wasTargetLocked && isLocked()) {
					try {
						setLock(false, false);
					} catch (Exception ignore) {
						Logging.logError("error unlocking '" + getName() + "' - " + ignore, ignore, LOGGER);
					}
				}
			} else {
				// Up to 15 plain files are imported without asking.
				Thread dropper = new MediaDropper(files, (MediaFolder) getStoreElement(), IMPORT_ALL, !wasTargetLocked);
				dropper.start();
			}
		}
	}

	/**
	 * Counts media, folders and total bytes for the given mode and writes the localized summary
	 * into the label, e.g. a directory A holding two files and subdirectory B (one file) plus a
	 * file x gives 4 media and 2 folders in IMPORT_ALL, and 4 media and 0 folders in
	 * IMPORT_IGNORE_FOLDERS.
	 */
	void updateMediaDropDialogPane (int mode, final EnhancedFile[] files, final JTextComponent label) {
		// The wait cursor covers the recursive walk, which can be slow for large trees.
		label.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int allMedia = 0;
		int allFolders = 0;
		double totalSize = 0.0;
		for (EnhancedFile f: files) {
			// Missing or unreadable entries are skipped silently and appear in no count.
			if (f.exists() && f.canRead()) {
				if (f.isDirectory()) {
					// The dropped directory itself counts as a folder only when folders will be
					// created.
					if (mode == IMPORT_ALL) {
						allFolders += 1;
					}
					ImportInfo info = countFilesInFolder(mode, f);
					allFolders += info.allFolders;
					allMedia += info.allFiles;
					totalSize += info.totalSize;
				}
				else {
					allMedia += 1;
					totalSize += f.length();
				}
			}
		}
		String paneText = getHost().getResourceBundle().getString(
			"fs.client.gui.tree.store.mediastore.GuiMediaFolder_importQuest2",
			new String [] {
				String.valueOf(allMedia),
				String.valueOf(allFolders),
				fileSizeToHumanString(totalSize)
			});
		label.setText(paneText);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Returns the number of files and folders in the specified folder to get a estimate
	 */
	private ImportInfo countFilesInFolder(int mode, EnhancedFile directory) {
		// Walks the tree recursively in the same way as updateMediaDropDialogPane; a missing or
		// unreadable directory, or a null listing, yields the zero counts.
		ImportInfo info = new ImportInfo();
		if (directory.exists() && directory.canRead()) {
			EnhancedFile[] files = directory.listFiles();
			if (files == null)
				return info;
			for (EnhancedFile f : files) {
				if (f.exists() && f.canRead()) {
					if (f.isDirectory()) {
						// In IMPORT_IGNORE_FOLDERS nested folders are descended into but not
						// counted, mirroring the top level.
						if (mode == IMPORT_ALL)
							info.allFolders++;
						ImportInfo tinfo = countFilesInFolder(mode, f);
						info.allFolders += tinfo.allFolders;
						info.allFiles += tinfo.allFiles;
						info.totalSize += tinfo.totalSize;
					} else {
						info.allFiles++;
						info.totalSize += f.length();
					}
				}
			}
		}
		return info;
	}

	/**
	 * Scales bytes by 1024 at most twice and labels the result, e.g. 500 gives "500.0 bytes" (a
	 * double is appended), 1536 gives "1.5 KB", 5500000 gives "5.2 MB"; anything larger stays in
	 * MB, so 3 GiB gives "3072.0 MB".
	 */
	String fileSizeToHumanString(double size) {
		StringBuffer s = new StringBuffer();
		if (size < 1024) {
			s.append(size).append(" bytes");
		} else {
			size = size / 1024;
			if (size < 1024) {
				s.append(trimDouble(size)).append(" KB");
			} else {
				size = size / 1024;			
				s.append(trimDouble(size)).append(" MB");
			}
		}
		return s.toString();
	}

	/**
	 * cuts a double down to one decimal digit
	 *
	 * @param zahl Zahl zum kürzen.
	 * @return the shortened number as string.
	 */
	private String trimDouble(final double zahl) {
		// Truncates rather than rounds: 5.2451 gives "5.2" and 1.99 gives "1.9"; a string without
		// a dot, or with only one digit after it, is returned as it is.
		String s = String.valueOf(zahl);
		int idx = s.indexOf(".");
		if ((idx > -1) && (s.length() >= idx + 2))
			return s.substring(0, idx + 2);
		return s;
	}

	/**
	 * Creates one medium through the create-media dialog: the medium is created, every language
	 * file is uploaded under one lock, and the medium is saved; it returns null when the dialog is
	 * not confirmed or the folder belongs to a locked package.
	 */
	@Override
	public StoreElement createChild() throws LockException, ElementDeletedException, UploadRejectedException {
		MediaFolder mediaFolder = getElement();

		Media newMedia = null;
		CreateMediaDialog dl = new CreateMediaDialog(getBroker(), getHost());
		dl.getResult();
		// Only a confirmed dialog (isOk) leads to creation; otherwise newMedia stays null and is
		// returned as such.
		if (dl.isOk) {
			// The locked-package check comes before anything is created, so a refusal leaves no
			// partial medium.
			if (PackageHelper.elementIsPartOfLockedPackage(mediaFolder, getBroker())) {
				PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
				return null;
			}
			CreateMediaDialog.CreateResultProperties resProps = dl.getResultProperties();
			//1. Mediumobjekt anlegen und speichern
			boolean langDep = resProps.getCreateLanguageDependent();
			int type = resProps.getCreateType();

			String uidSuggestion = resProps.getUidSuggestion();
			try {
				String fileName = uidSuggestion;
				// The stored file name comes from the file path of the first chosen language, so
				// at least one language must be present; without a path the UID suggestion serves
				// as the file name.
				String filenamePath = resProps.getFilePath(resProps.getLanguages().get(0));
				if (filenamePath != null && filenamePath.length() != 0) {
					fileName = AccessImplUtil.getMediaFilename(new File(filenamePath));
				}
				newMedia = mediaFolder.createMedia(
					uidSuggestion,
					fileName,
					type,
					langDep,
					resProps.getNamingResultProperties().getLanguage2displayNameMapping(),
					true);

				// Locking once here means createFile and createPicture find the medium locked and
				// leave the lock alone, so all language uploads and the final save happen under
				// one lock.
				boolean wasLocked = newMedia.isLocked();
				try {
					if (!wasLocked)
						newMedia.setLock(true);
					//2. Dateien anlegen
					for (Language lang : resProps.getLanguages()) {
						String filePath = resProps.getFilePath(lang);
						if (filePath != null && filePath.length() != 0) {
							String extension = FileUtilities.extractExtension(filePath).toLowerCase(Locale.ENGLISH);
							String description = resProps.getDescription(lang);
							if (description == null) { description = ""; }

							EnhancedFile enhancedFile = EnhancedFile.builder().file(filePath).create();

							// Types other than FILE and PICTURE get no upload; the medium is still
							// saved without content.
							switch (type) {
								case Media.FILE: //Datei
									String encoding = resProps.getEncoding(lang);
									newMedia = createFile(newMedia, lang, enhancedFile, description, extension, encoding, null);
									break;
								case Media.PICTURE: //Bild
									newMedia = createPicture(newMedia, lang, enhancedFile, description, extension, null);
									break;
							}
						}
					}
					newMedia.save();

				} finally {
					//3. Medium wieder freigeben?
					if (!wasLocked) {
						// A failure to unlock is ignored so that it cannot replace an exception
						// already leaving the try block.
						try {
							newMedia.setLock(false);
						} catch (Exception ignore) {
						}
					}
				}
			} catch (MediaConstraintsException e) {
				// newMedia may still be null if createMedia itself failed; the exception is
				// enriched, logged, shown and then rethrown to the caller.
				e.setStoreElement(newMedia);
				String uid = (newMedia == null) ? null : newMedia.getUid();
				String message = Localizables.getExceptionMessage(e, getHost().getResourceBundle());
				Logging.logWarning("error creating media '" + uid + ' ' + message + '\'', e, LOGGER);
				CMSDialog.showErrorDialog(GuiUtil.getActiveWindow(getHost().getMasterFrame()), getHost().
					getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + message, e);
				throw e;
			} catch (UploadRejectedException e) {
				// Upload rejections are shown with the raw message and rethrown like constraint
				// errors.
				e.setStoreElement(newMedia);
				String uid = (newMedia == null) ? null : newMedia.getUid();
				Logging.logWarning("error creating media '" + uid + '\'', e, LOGGER);
				CMSDialog.showErrorDialog(GuiUtil.getActiveWindow(getHost().getMasterFrame()), getHost().
					getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
				throw e;
			} catch (LockException e) {
				// Lock problems go to the caller without a dialog here.
				throw e;
			} catch (Exception e) {
				// Any other failure is only logged and shown; the method then returns whatever
				// newMedia holds, possibly a created but partly filled medium.
				Logging.logWarning("error creating media '" + uidSuggestion, e, LOGGER);
				CMSDialog.showErrorDialog(GuiUtil.getActiveWindow(getHost().getMasterFrame()), getHost().
					getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
			}
		}
		return newMedia;
	}

	/**
	 * Uploads one language version of a picture: lang null means the master language, and a null
	 * enhancedFile updates only the description. Upload rejections are rethrown with the medium
	 * attached, while I/O, lock and deleted errors are shown and the medium is still returned.
	 */
	Media createPicture(final Media newMedia, Language lang, final EnhancedFile enhancedFile, final String description, final String extension, ProgressListener progressListener) throws UploadRejectedException {
		// calling units can use an already locked media to do multiple changes
		boolean wasLocked = newMedia.isLocked();
		ProgressStream progressStream = null;
		try {
			// A caller that already holds the lock can chain several changes; the lock is then
			// neither taken nor released here.
			if (!wasLocked) {
				newMedia.setLock(true);
			}

			if (lang == null) {
				lang = getProject().getMasterLanguage();
			}

			// The cast assumes the medium was created as Media.PICTURE.
			Picture picture = (Picture) newMedia.getMediaContent(lang);
			picture.setDescription(description);
			if (enhancedFile != null) {
				// getFile reports loading progress to the listener; a null or non-regular result
				// raises FileNotFoundException, which the IOException handler below turns into a
				// dialog.
				File file = enhancedFile.getFile(progressListener);
				if (file == null || !file.isFile())
					throw new FileNotFoundException("file " + enhancedFile + " not found");

				progressStream = new ProgressStream(file, progressListener);
				// The size is read from the local file before streaming, and the ProgressStream
				// lets the listener follow the upload.
				picture.setPicture(getProject().getOriginalResolution(), file.length(), progressStream, extension);

				// Anwendung von Meta-Attributen der EnhancedFile auf das neu angelegte FS-Medium
				MediaDndUtil.applyMetaAttributes(newMedia, enhancedFile);
			}

			// The save is part of the try block, so a failed save goes through the same handlers
			// as the upload.
			newMedia.save("picture upload");
		} catch (UploadRejectedException e) {
			e.setStoreElement(newMedia);
			throw e;
		} catch (IOException e) {
			Logging.logWarning("error creating picture '" + newMedia.getUid() + '\'', e, LOGGER);
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);

		} catch (LockException e) {
			Logging.logWarning("error locking picture '" + newMedia.getUid() + '\'', e, LOGGER);
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
		} catch (ElementDeletedException e) {
			Logging.logWarning("error picture already deleted'" + newMedia.getUid() + '\'', e, LOGGER);
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
		} finally {
			// only unlock again if not locked
			IoUtil.saveClose(progressStream);
			// The stream is closed before the lock is released, and the lock is released only when
			// this call took it.
			if (!wasLocked) {
				try {
					newMedia.setLock(false);
				} catch (Exception ignore) {
				}
			}
		}
		return newMedia;
	}

	/**
	 * Same flow as createPicture for Media.FILE content, with an optional encoding;
	 * MediaConstraintsException is rethrown with the medium attached before the broader
	 * IOException handler can take it.
	 */
	Media createFile(final Media newMedia, Language lang, final EnhancedFile enhancedFile, final String description,
	                 final String extension, final String encoding, ProgressListener progressListener) throws UploadRejectedException {
		/*
		 * calling units can use an already locked media to do multiple changes
		 */
		boolean wasLocked = newMedia.isLocked();
		ProgressStream progressStream = null;
		try {
			if (!wasLocked) {
				newMedia.setLock(true);
			}

			if (lang == null) {
				lang = getProject().getMasterLanguage();
			}

			de.galbevo.firstspirit.access.store.mediastore.File newFile =
				(de.galbevo.firstspirit.access.store.mediastore.File) newMedia.getMediaContent(lang);

			newFile.setDescription(description);

			if (enhancedFile != null) {
				File file = enhancedFile.getFile(progressListener);
				if (file == null || !file.isFile())
					throw new FileNotFoundException("file " + enhancedFile + " not found");

				long fileSize = file.length();
				// Only a given encoding is applied; drop imports pass null, which leaves the
				// content's current encoding untouched.
				if (encoding != null) {
					newFile.setEncoding(encoding);
				}

				progressStream = new ProgressStream(file, progressListener);
				newFile.setFile(fileSize, progressStream, extension);

				// Anwendung von Meta-Attributen der EnhancedFile auf das neu angelegte FS-Medium
				MediaDndUtil.applyMetaAttributes(newMedia, enhancedFile);
			}
			// Saving with a fixed comment completes the upload; errors here are handled like
			// upload errors.
			newMedia.save("file upload");
		} catch (MediaConstraintsException e) {
			e.setStoreElement(newMedia);
			throw e;
		} catch (UploadRejectedException e) {
			e.setStoreElement(newMedia);
			throw e;
		} catch (IOException e) {
			Logging.logWarning("error creating media '" + newMedia.getUid() + '\'', e, LOGGER);
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
		} catch (LockException e) {
			Logging.logWarning("error locking media '" + newMedia.getUid() + '\'', e, LOGGER);
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
		} catch (ElementDeletedException e) {
			Logging.logWarning("error media already deleted'" + newMedia.getUid() + '\'', e, LOGGER);
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().
				getResourceBundle().getString("fs.client_CreateMediaErrorMsg") + '\n' + e.getMessage(), e);
		} finally {
			/*
			 * only unlock again if not locked
			 */
			IoUtil.safeClose(progressStream);
			// The lock is released only if it was not held on entry, so callers such as
			// createChild keep their lock across calls.
			if (!wasLocked) {
				try {
					newMedia.setLock(false);
				} catch (Exception ignore) {
				}
			}
		}
		return newMedia;
	}

	/**
	 * The element is always a MediaFolder for this node, so the cast holds for every caller in
	 * this file.
	 */
	private MediaFolder getElement() {
		return (MediaFolder) getStoreElement();
	}

	@Override
	public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName) throws LockException, ElementDeletedException {
		// Lock and deletion failures of the store call pass straight to the caller; the new folder
		// is wrapped in its tree node.
		return getGuiStoreElement(getElement().createMediaFolder(uidSuggestion, lang2displayName, true)); // can throw ElementDeletedException, LockException
	}

	@Override
	public boolean hasFolderChildUid() {
		return true;
	}

	@Override
	public Object getProperty(final String key) {
		// The new-leaf action takes its text and tooltip from the same resource key and a picture
		// icon; all other keys go to the superclass.
		if ("ACTION_NEW_LEAF_TEXT".equals(key))
			return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf");
		else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key))
			return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf");
		else if ("ACTION_NEW_LEAF_ICON".equals(key))
			return IconLibrary.MEDIASTORE_PICTURE;

		return super.getProperty(key);
	}

	@Override
	public Icon getIcon() {
		return getStoreElementIcon();
	}

	// Nested Types

	/**
	 * Thread for handling of the MediaDrop
	 */
	private class MediaDropper extends Thread {
		/**
		 * Dropped files whose derived media file name starts with this prefix get the naming
		 * dialog; all others are named directly after the file.
		 */
		private static final String BUFFERED_IMAGE_UPLOAD_IDENTIFIER = "image";
		/**
		 * the progress frame
		 */
		private MediaDropProgress _progress;

		/**
		 * this is the ProgressListener for actual selected file
		 * used in import
		 */
		private ProgressListener _progressListener;

		/**
		 * file destination folder
		 */
		private MediaFolder _targetFolder;

		/**
		 * dropped file
		 */
		private EnhancedFile[] _droppedFiles;

		/**
		 * total number of all files including subdirectories
		 */
		private int _allFilesCount;

		/**
		 * True when executeExternalDrop took the folder lock, so run must release it at the end.
		 */
		private boolean _shouldUnlockOnExit;

		/**
		 * IMPORT_ALL or IMPORT_IGNORE_FOLDERS; it decides both folder creation and which steps are
		 * counted.
		 */
		private int _mode;

		/**
		 * Null until the first error; errors are collected and shown once after the import ends.
		 */
		private StringBuffer _errorLog;

		/**
		 * Number of steps finished so far, compared with _allFilesCount to get the overall
		 * percentage.
		 */
		private int mediaIdx;

		/**
		 * Set by cancelImport from the progress window or when the naming dialog is cancelled; the
		 * import loops read it through isCanceled.
		 */
		private boolean _canceled;

		/**
		 * The thread is only configured here; counting and importing start in run.
		 */
		MediaDropper(EnhancedFile[] files, MediaFolder targetFolder, int mode, boolean shouldUnlockOnExit) {
			super();
			setName("D&D MediaDropper");
			_targetFolder = targetFolder;
			_droppedFiles = files;
			_mode = mode;
			_shouldUnlockOnExit = shouldUnlockOnExit;
			_canceled = false;
		}

		/**
		 * liefert Anzahl der Dateien in einem Verzeichnis
		 */
		private int countAllFiles(File directory) {
			// Counts the steps that nextMediumDropped will see for this directory: one per file
			// plus one per subdirectory in IMPORT_ALL, e.g. a folder with two files and a
			// subfolder holding one file counts 4 in IMPORT_ALL and 3 otherwise.
			int count = 0;

			if (!directory.exists()) {
				Logging.logDebug("file " + directory.getPath() + " does not exist", LOGGER);
			} else if (!directory.canRead()) {
				Logging.logDebug("cannot read " + directory.getAbsolutePath(), LOGGER);
			} else {
				for (File file : directory.listFiles()) {
					if (file.isDirectory())
						count += ((countAllFiles(file)) + ((_mode == IMPORT_ALL) ? 1 : 0));
					else
						count++;
				}
			}
			return count;
		}

		private int countAllFiles(EnhancedFile[] files) {
			int count = 0;
			// The host status shows waiting while the whole drop is counted on this worker thread.
			getHost().setStatus(GuiHost.STATUS_WAITING);
			for (EnhancedFile file : files) {
				if (file.isDirectory())
					count += ((countAllFiles(file.getFile()) + ((_mode == IMPORT_ALL) ? 1 : 0)));
				else
					count++;
			}
			getHost().setStatus(GuiHost.STATUS_DEFAULT);
			return count;
		}

		/**
		 * called by {@link #importFiles(MediaFolder, EnhancedFile[])} after a medium has been dropped to set the
		 * current importprogress
		 */
		private void nextMediumDropped() {
			mediaIdx++;
			// Integer percentage of steps done, e.g. 3 of 8 gives 37; run calls importFiles only
			// when the count is positive, so the divisor is never zero on that path.
			int perc = mediaIdx * 100 / _allFilesCount;
			// This drives the overall bar; reaching 100 hides the progress window.
			_progress.progressChanged(perc);
		}

		private void updateUploadedFileName(EnhancedFile enhancedFile) {
			// Missing or unreadable entries leave the label unchanged; checkFile reports them.
			if (!enhancedFile.exists() || !enhancedFile.canRead()) {
				return;
			}

			if (isCanceled()) {
				_progress.setText(getHost().getResourceBundle().
					getString("fs-resource.fs.client.GuiMediaFolder.UploadCancelled"));
			} else if (enhancedFile.isDirectory()) {
				_progress.setText("Upload: " + enhancedFile.getName());
			} else {
				// The size is shown only when the file has been loaded, because only then is its
				// length known.
				if (enhancedFile.isLoaded()) {
					_progress.setText("Upload: " + enhancedFile.getName() + " - " + fileSizeToHumanString(enhancedFile.length()));
				} else {
					// kein bzw. keine gültige Dateigröße beim erzeugen des EnhancedFiles üebrgeben
					_progress.setText("Upload: " + enhancedFile.getName());
				}
			}
		}

		/**
		 * stores the error message for finally showing after the import for all files
		 * @param s the error message
		 */
		private void logError(String s) {
			// The header from the resource bundle opens the log once; each message then takes one
			// line.
			if (_errorLog == null)
				_errorLog = new StringBuffer(getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_error"));
			_errorLog.append(s).append('\n');
		}

		/**
		 * checks whether the enhancedFile can be imported to FS.
		 * An enhancedFile can not be imported, if it is not available or if it has violated
		 * the media constraints.
		 *
		 * @param enhancedFile the enhancedFile to be checked
		 * @return false, if the enhancedFile can't be imported, otherwise true
		 */
		private boolean checkFile(EnhancedFile enhancedFile) {
			// Any unexpected exception while checking counts as unreadable: it is logged and the
			// file is refused.
			try {
				// Sofern uns ein ProgressListener übergeben wurde, nutzen wir diesen, um die Datei
				// (und damit die Dateigröße) vorab zu laden.
				if (_progressListener != null && !enhancedFile.isLoaded()) {
					// Loading the file up front makes its size known for the progress text and for
					// the constraint check.
					enhancedFile.getFile(_progressListener);
				}
				if (!enhancedFile.exists()) {
					logError(getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg1", enhancedFile.getLocation()));
					return false;
				} else if (!enhancedFile.canRead()) {
					logError(getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg2", enhancedFile.getLocation()));
					return false;
				} else {
					try {
						// The media constraints agent decides whether the file may be stored; a
						// violation is logged with its localized message and refuses the file.
						MediaConstraintsAgent mediaConstraintsAgent = getBroker().requireSpecialist(MediaConstraintsAgent.TYPE);
						mediaConstraintsAgent.checkConstraints(enhancedFile);
						return true;

					} catch (MediaConstraintsException e) {
						logError(enhancedFile.getName() + ": " + Localizables.getExceptionMessage(e, getHost().getResourceBundle()));
						return false;
					}
				}
			} catch (Exception e) {
				logError(getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg2", enhancedFile.getLocation()));
				Logging.logError("Error occured during EnhancedFile processing: " + e, e, LOGGER);
			}

			return false;
		}

		/**
		 * Imports the dropped files, unlocks the target folder afterwards if required and shows collected errors.
		 */
		@Override
		public void run() {
			// Set inside run, so the flag is only raised once the thread is actually running; the
			// finally block below clears it on every exit.
			GuiMediaFolder.this._isMediaDropperRunning = true;
			Media currentObject = null;
			try {
				// Counting happens before the window appears, so the window knows from the start
				// whether it is in single mode.
				this._allFilesCount = countAllFiles(this._droppedFiles);

				if (_allFilesCount > 0) {
					// With exactly one step the window has no overall bar and shows the per-file
					// percentage in its title.
					_progress = new MediaDropProgress("FirstSpirit Media-Import", true, this, _allFilesCount == 1);
					_progressListener = _progress.getLocalProgressListener();

					// Inside a locked package nothing is imported; the folder lock is released if
					// this drop took it, and the finally block still clears the flag and hides the
					// window.
					if (PackageHelper.elementIsPartOfLockedPackage(_targetFolder, getBroker())) {
						PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
						if (_shouldUnlockOnExit && _targetFolder.isLocked()) {
							try {
								setLock(false, false);
							} catch (Exception e) {
								Logging.logError("GuiMediaFolder$MediaDropper.run() - " + e, e, GuiMediaFolder.class);
							}
						}
						return;
					}

					currentObject = importFiles(_targetFolder, this._droppedFiles);
					// After a cancel, importFiles may return the medium that was being uploaded;
					// it is locked if needed and deleted so no half-imported medium remains.
					if (isCanceled()) {
						if (currentObject != null) {
							try {
								getHost().setStatus(GuiHost.STATUS_WAITING);
								if (!currentObject.isLocked()) {
									currentObject.setLock(true);
								}
								currentObject.delete();
							} catch (Exception e) {
								Logging.logError("unexpected error " + e, e, LOGGER);
							} finally {		
								getHost().setStatus(GuiHost.STATUS_DEFAULT);
							}
						}
						_progress.setVisible(false);
					}
				}

				// The folder is unlocked only if this drop locked it; the tree node is then
				// refreshed and reselected when it is the current element.
				if (_shouldUnlockOnExit && _targetFolder.isLocked()) {
					try {
						setLock(false, false);
						refresh();
						if (getHost().getCurrentStoreElement().equals(_targetFolder)) {
							getHost().gotoTreeNode(_targetFolder);
						}
					} catch (Exception e) {
						Logging.logError("GuiMediaFolder$MediaDropper.run() - " + e, e, GuiMediaFolder.class);
					}
				}
			} finally {
				GuiMediaFolder.this._isMediaDropperRunning = false;
				if (_progress != null) {
					_progress.setVisible(false);
				}
			}

			// Collected errors appear only after the progress window is hidden and the running
			// flag is cleared.
			if (_errorLog != null)
				CMSDialog.showErrorDialog(_errorLog.toString());
		}

		/**
		 * the returned Media is only != null, if an Import is canceled and the item is no modal dialog
		 */
		private Media importFiles(MediaFolder parent, EnhancedFile[] files) throws InterruptedError {

			// Imports each entry into parent and returns the medium in progress only when the
			// import was cancelled during its upload; on normal completion the reference is
			// cleared to null after each file.
			Media currentObject = null;

			for (EnhancedFile file : files) {
				// Cancelling stops before the next entry; entries already imported stay in place.
				if (isCanceled()) {
					break;
				}

				updateUploadedFileName(file);
				if (!checkFile(file)) {
					// A refused file still finishes one step, so the percentage can reach 100.
					nextMediumDropped();
				} else if (file.isDirectory()) {
					try {
						currentObject = importFolder(parent, file);
					} catch (LockException | ElementDeletedException e) {
						Logging.logError("error importing dropped folder '" + file + "' - " + e, e, LOGGER);
					}
				} else {
					try {
						// Derives the lower-cased extension, a display name without extension, the
						// stored file name and a UID suggestion from the dropped file's name.
						String extension = file.getExtension().toLowerCase(Locale.ENGLISH);
						String description = file.getCommentAttribute();
						String extensionLessDisplayName = FileUtilities.stripExtension(file.getName());
						String fileName = AccessImplUtil.getMediaFilename(extensionLessDisplayName);
						String identifierSuggestion = AccessImplUtil.getMediaUid(getBroker(), fileName);
						Map<Language, String> lang2displayName = new HashMap<>();
						NamingNodeDialog dialog;

						// Display names stored with the file are used for every editorial language
						// that has one.
						if (file.hasDisplayNameAttributes()) {
							for (Language language : parent.getProject().getEditorialLanguages()) {
								String displayName = file.getDisplayNameAttribute(language);
								if (displayName != null) {
									lang2displayName.put(language, displayName);
								}
							}
						} else {
							Language masterEditorialLang = getProject().getEditorialLanguages().get(0);
							/*
							 * skip dialog for not imageMedia
							 */
							if (!fileName.startsWith(BUFFERED_IMAGE_UPLOAD_IDENTIFIER)) {
								identifierSuggestion = identifierSuggestion.toLowerCase(Locale.ENGLISH);
								lang2displayName.put(masterEditorialLang, extensionLessDisplayName);
							} else {
								dialog = new NamingNodeDialog(getHost(),
									getHost().getResourceBundle().getString("fs.client.access.editor.swing.AbstractMediumGuiEditor_EditReferenceNameMsg"),
									true, true);
								dialog.setDisplayName(masterEditorialLang, identifierSuggestion);
								// Cancelling the naming dialog cancels the whole import and
								// returns null at once, so no medium is left for run to delete.
								if (!dialog.getResult()) {
									_canceled = true;
									return null;
								}
								NamingNodeComponent.NamingResultProperties result = dialog.getResultProperties();
								identifierSuggestion = result.getUidSuggestion();
								for (Language language : result.getLanguages()) {
									String displayName = result.getDisplayName(language);
									if (displayName != null) {
										lang2displayName.put(language, displayName);
									}
								}
							}
						}

						// UID darf bei leerem Ursprungsnamen nicht leer sein
						if (identifierSuggestion.isEmpty()) {
							// Fallback UID when the name yields none: the time is XOR-ed with its
							// byte-reversed form, the mask clears the sign bit so no minus sign
							// appears, and the value is written in base 36.
							final long t = System.currentTimeMillis();
							identifierSuggestion = Long.toString((t ^ Long.reverseBytes(t)) & Long.MAX_VALUE, 36).toLowerCase(Locale.ENGLISH);
						}

						MediaConstraintsAgent mediaConstraintsAgent = getBroker().requireSpecialist(MediaConstraintsAgent.TYPE);
						// The constraints agent decides between picture and file, which also
						// decides the content type used for the upload.
						if (file.isPicture(mediaConstraintsAgent)) {
							currentObject = parent.createMedia(identifierSuggestion, extensionLessDisplayName, Media.PICTURE, false, lang2displayName, true);
							createPicture(currentObject, null, file, description, extension, _progressListener);
						} else {
							currentObject = parent.createMedia(identifierSuggestion, extensionLessDisplayName, Media.FILE, false, lang2displayName, true);
							createFile(currentObject, null, file, description, extension, null, _progressListener);
						}
						// createMedia may leave the new medium locked; it is released once the
						// upload has finished.
						if (currentObject.isLocked()) currentObject.setLock(false, false);
						// The reference survives only when the import was cancelled, so that run
						// can delete the unfinished medium.
						if (!isCanceled()) currentObject = null;
					} catch (Exception e) {
						// Upload rejections are logged without being reported, and the empty
						// medium they refer to is removed before the dialog is shown.
						boolean report = !(e instanceof UploadRejectedException);
						Logging.logError("error import dropped file '" + file + "' - " + e, e, LOGGER, report);
						LocalizationAgent agent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
						String message = Localizables.getExceptionMessage(e, agent);
						if (e instanceof UploadRejectedException) getGuiStoreElement(((UploadRejectedException) e).getStoreElement()).deleteOnEmptyMedia(false);
						if (_progress != null) {
							_progress.dispose();
						}
						CMSDialog.showErrorDialog(getHost().getMasterFrame(), message, e);
					} finally {
						getHost().setStatus(GuiHost.STATUS_DEFAULT);
					}
					// Every file reaching this branch finishes exactly one step, whether it
					// succeeded or not.
					nextMediumDropped();
				}
			}
			return currentObject;
		}

		/**
		 * In IMPORT_ALL a checked directory becomes a new folder named after it and counts one
		 * step; lock or deletion errors still count the step before propagating to importFiles,
		 * which logs them and goes on.
		 */
		private Media importFolder(MediaFolder target, EnhancedFile directory) throws LockException, ElementDeletedException {

			MediaFolder newFolder = null;
			if (_mode == IMPORT_ALL) {
				if (checkFile(directory)) {
					try {
						String name = directory.getName();
						Map<Language, String> lang2displayName = new HashMap<>();
						List<Language> languages = target.getProject().getEditorialLanguages();
						if (directory.hasDisplayNameAttributes()) {
							for (Language language : languages) {
								String displayName = directory.getDisplayNameAttribute(language);
								if (displayName != null) {
									lang2displayName.put(language, displayName);
								}
							}
						} else {
							// Without stored display names only the first editorial language gets
							// the directory name.
							lang2displayName.put(languages.get(0), name);
						}
						newFolder = target.createMediaFolder(name, lang2displayName, true);
						// createMediaFolder may leave the new folder locked; a deletion during
						// unlock is ignored because the folder is then gone anyway.
						if (newFolder.isLocked()) {
							try {
								newFolder.setLock(false, false);
							} catch (ElementDeletedException ignore) {
							}
						}
						nextMediumDropped();
					} catch (LockException | ElementDeletedException e) {
						nextMediumDropped();
						throw e;
					}
				} else {
					nextMediumDropped();
				}
			}
			// Contents go into the new folder, or into target when no folder was created, either
			// because of the mode or because the directory check failed.
			EnhancedFile[] moreFiles = directory.listFiles();
			return importFiles((newFolder != null) ? newFolder : target, moreFiles);
		}

		/**
		 * Called from the progress window's cancel button; the loops stop at their next isCanceled
		 * check.
		 */
		public void cancelImport() {
			_canceled = true;
		}

		private boolean isCanceled() {
			// Interrupting the thread cancels just as the button does.
			return _canceled || isInterrupted();
		}


	}

	/**
	 * Progress Window for MediaDropper
	 */
	private class MediaDropProgress extends JFrame implements ProgressListener {
		/**
		 * Overall progress bar; it exists only when more than one step is imported.
		 */
		protected JProgressBar progressBar;
		protected JPanel contentPanel;
		protected JLabel text;
		protected String baseTitle;
		/**
		 * Worker that the cancel button stops.
		 */
		transient MediaDropper _thread;

		/**
		 * Per-file bar fed by locProgressListener while a single file loads or uploads.
		 */
		JProgressBar locProgressBar;
		transient ProgressListener locProgressListener;
		/**
		 * True for a one-step import: no overall bar, and the window title follows the per-file
		 * percentage instead.
		 */
		boolean _singleMode;

		/**
		 * Builds the window and shows it at once; run creates it on the worker thread before
		 * importing starts.
		 */
		private MediaDropProgress(String title, boolean showInfoText, MediaDropper dropper, boolean singleMode) {
			super(title);
			baseTitle = title;
			_thread = dropper;
			_singleMode = singleMode;
			setIconImages(IconLibrary.getWindowIconImages());
			// Each per-file update schedules a SwingWorker whose done() runs on the event dispatch
			// thread and applies perc only when it differs from the bar's current value.
			locProgressListener = new ProgressListener() {
				@Override
				public void progressChanged(final int perc) {
					SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
						@Override
						protected Integer doInBackground() throws Exception {
							if (!locProgressBar.isStringPainted())
								locProgressBar.setStringPainted(true);
							int newPerc = 0;
							if (perc > 100)
								newPerc = 100;

							return newPerc;
						}

						@Override
						protected void done() {
							if (locProgressBar.getValue() != perc) {
								if (_singleMode) {
									setTitle(perc + "% - " + baseTitle);
								}
								locProgressBar.setValue(perc);
								locProgressBar.repaint();
							}
						}
					};
					worker.execute();

				}
			};
			init(showInfoText);
			pack();
			GuiUtil.centerWindow(this, getOwner());
			setVisible(true);
		}

		/**
		 * Lays out the overall bar at the top (multi-file only), the info text in the centre, and
		 * the per-file bar with the cancel button at the bottom.
		 */
		protected void init(boolean showInfoText) {
			contentPanel = new BgrdPanel();
			contentPanel.setLayout(new BorderLayout());
			if (!_singleMode) {
				progressBar = new JProgressBar(0, 100);
				progressBar.setValue(0);
				progressBar.setStringPainted(true);
				contentPanel.add("North", progressBar);
			}
			if (showInfoText) {
				text = new JLabel();
				text.setOpaque(false);
				text.setHorizontalAlignment(SwingConstants.LEFT);
				text.setVerticalAlignment(SwingConstants.TOP);
				text.setBorder(new EmptyBorder(4, 4, 0, 0));
				text.setText(" ");
				contentPanel.add("Center", text);
			}

			// The cancel button stops the worker, shows the cancel text and disables itself, so
			// cancelImport is triggered only once.
			final AbstractButton cancelB = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
			cancelB.setOpaque(false);
			cancelB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (_thread != null) {
						_thread.cancelImport();
						setText(getHost().getResourceBundle().
							getString("fs-resource.fs.client.GuiMediaFolder.UploadCancelled"));
						cancelB.setEnabled(false);
					}
				}
			});

			locProgressBar = new JProgressBar(0, 100);
			locProgressBar.setValue(0);
			locProgressBar.setStringPainted(true);
			final JComponent bp = new JPanel(new BorderLayout(0, 0));
			bp.setOpaque(false);

			final JComponent p = new JPanel(new BorderLayout(5, 0));
			p.setOpaque(false);
			p.add(locProgressBar, "Center");

			final JComponent tp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			tp.setOpaque(false);
			tp.add(Box.createHorizontalStrut(5));
			tp.add(cancelB);

			bp.add(p, "Center");
			bp.add(tp, "East");

			contentPanel.add("South", bp);


			((BgrdPanel) contentPanel).setPanelInsets(new Insets(18, 18, 18, 18));
			// The insets are set on the BgrdPanel before it becomes the content pane.
			setContentPane(contentPanel);
		}

		/**
		 * sets the overall import progress, capped at 100 percent
		 */
		public void setProgress(int percent) {

			// Does nothing in single mode, where progressBar is null; otherwise the bar value is
			// set on the event dispatch thread while the title is set directly, e.g. 37 gives "37%
			// - " followed by the base title.
			if (percent > 100)
				percent = 100;

			if (progressBar != null && progressBar.getValue() != percent) {
				final int finalPercent = percent;
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						progressBar.setValue(finalPercent);
					}
				});
				setTitle(percent + "% - " + baseTitle);
				progressBar.repaint();
			}
		}

		/**
		 * No-op when the window was built without info text.
		 */
		public void setText(final String value) {
			if (text != null) {
				text.setText(value);
				text.repaint();
			}
		}

		@Override
		public void progressChanged(final int percent) {
			// The last step of nextMediumDropped yields exactly 100, which hides the window.
			setProgress(percent);
			if (percent >= 100) {
				setVisible(false);
			}
		}

		/**
		 * Returned to MediaDropper, which passes it to getFile and the upload streams.
		 */
		ProgressListener getLocalProgressListener() { return locProgressListener; }

	}

	// Static Stuff
	private static final class ImportInfo {
		/**
		 * Accumulators for the directory walk; the size is a double so fileSizeToHumanString can
		 * take it unchanged.
		 */
		public int allFiles;
		public int allFolders;
		public double totalSize;
	}

	/**
	 * Modal choice shown for drops that contain a directory: it summarises the drop per mode, and
	 * either starts a MediaDropper in the chosen mode or releases a lock the drop took.
	 */
	private class ExternalDirectoryImporter {
		// Fields
		private EnhancedFile[] _files;
		/**
		 * True when the folder was already locked before the drop; then neither path of the dialog
		 * unlocks it.
		 */
		private boolean _wasTargetLocked;

		// Public Methods
		public void setFiles(EnhancedFile[] files) { _files = files; }

		/**
		 * Must be set with setFiles before invoke on each drop.
		 */
		public void setWasTargetLocked(boolean wasTargetLocked) { _wasTargetLocked = wasTargetLocked; }

		/**
		 * setFiles must have been called; invoke rejects a null array.
		 */
		public void invoke() {
			if (_files == null)
				throw new IllegalStateException("Files[] to import should never be null.");

			final JDialog dialog = new SelfDisposingDialog(getHost().getMasterFrame(), "Media-Import", true);
			final Container imgP = new BgrdPanel(new BorderLayout());
			final JTextComponent _textPane = new JTextPane();
			_textPane.setText("");
			_textPane.setEditable(false);
			_textPane.setOpaque(false);

			JComponent bottomP = new JPanel(new BorderLayout());
			bottomP.setOpaque(false);
			JComponent btnP = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			btnP.setOpaque(false);

			// Without the right to create folders the import-all choice is disabled and flattening
			// is preselected.
			boolean folderAllowed = canCreateFolder();
			final AbstractButton importAll = new JRadioButton(getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_importAll"));
			importAll.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (importAll.isSelected()) {
						// Selecting a mode recomputes the summary for that mode on the event
						// dispatch thread.
						updateMediaDropDialogPane(IMPORT_ALL, _files, _textPane);
					}
				}
			});

			importAll.setOpaque(false);
			importAll.setEnabled(folderAllowed);
			importAll.setSelected(folderAllowed);
			final AbstractButton importIgnoreFolders = new JRadioButton(getHost().getResourceBundle().getString("fs.client.gui.tree.store.mediastore.GuiMediaFolder_importIgnoreFolders"));
			importIgnoreFolders.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (importIgnoreFolders.isSelected()) {
						updateMediaDropDialogPane(IMPORT_IGNORE_FOLDERS, _files, _textPane);
					}
				}
			});

			importIgnoreFolders.setOpaque(false);
			importIgnoreFolders.setSelected(!folderAllowed);

			AbstractButton okB = new FsButton("OK");
			okB.setName(GUI_DIR_IMPORT_TYPE_OK_BUTTON);
			okB.setOpaque(false);
			okB.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// OK hides the dialog and starts the worker with the selected mode; it unlocks
					// at the end only when the drop took the lock.
					dialog.setVisible(false);
					int mode = IMPORT_ALL;
					if (importIgnoreFolders.isSelected()) {
						mode = IMPORT_IGNORE_FOLDERS;
					}

					Thread dropper = new MediaDropper(_files, (MediaFolder) getStoreElement(), mode, !_wasTargetLocked);
					dropper.start();
				}
			});

			AbstractButton cancelB = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
			cancelB.setOpaque(false);
			cancelB.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
					// Cancel imports nothing and releases the folder lock only if this drop took
					// it.
					if (!_wasTargetLocked && isLocked()) {
						try {
							setLock(false);
						} catch (Exception ex) {
							Logging.logError("error unlocking '" + getName() + "' - " + ex, ex, LOGGER);
						}
					}
				}
			});

			btnP.add(okB);
			btnP.add(cancelB);

			final JPanel radioP = new JPanel();
			radioP.setOpaque(false);
			radioP.setLayout(new BoxLayout(radioP, BoxLayout.Y_AXIS));
			radioP.add(importAll);
			radioP.add(importIgnoreFolders);

			// The group makes the two import modes mutually exclusive.
			final ButtonGroup g = new ButtonGroup();
			g.add(importAll);
			g.add(importIgnoreFolders);

			bottomP.add("North", radioP);
			bottomP.add("Center", btnP);
			imgP.add("Center", _textPane);
			imgP.add("South", bottomP);

			dialog.getContentPane().add("Center", imgP);
			// The first summary is computed for IMPORT_ALL before the dialog is shown, so the walk
			// happens before the dialog appears.
			updateMediaDropDialogPane(IMPORT_ALL, _files, _textPane);

			dialog.pack();
			GuiUtil.centerWindowOnScreen(dialog);
			dialog.setVisible(true);
		}
	}
}
