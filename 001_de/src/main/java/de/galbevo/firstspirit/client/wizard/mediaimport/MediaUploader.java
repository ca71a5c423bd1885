/*
 * Imports a wizard-selected batch of local files into the media store as pictures or files on a
 * background thread. uploadObjects reads the import model, target folder and options from the
 * WizardDataHolder and starts an Uploader. The Uploader skips conflicting objects, rebuilds source
 * folder chains under the target folder and passes each object to uploadMedium. uploadMedium
 * creates and locks the medium, streams each language/resolution file into it and saves after each
 * one, asking through a modal ResolutionErrorDialog when a picture's decoded size disagrees with
 * its resolution. The static mediaCheck and importCheck flags link that dialog's checkboxes to the
 * loop, and finishImport clears per-run state.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.common.ByteArray;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MediaUploader {

  /**
   * Static so the listeners in the static dialog class can write it. It is set by the dialog's
   * first checkbox and reset at the start of each uploadMedium, so a checked box auto-accepts size
   * mismatches only for the remaining files of the current medium.
   */
  static boolean mediaCheck = false;
  /**
   * Seeded from the "resolution-mismatch-ignore" wizard option, also set by the dialog's second
   * checkbox, and reset only by finishImport; while true, every size mismatch in the run is
   * imported without asking.
   */
  static boolean importCheck = false;

  int errorAction = -1;

  private MediaImportListener _listener;
  MediaImportObject[] importObjects;
  MediaFolder root;
  String exportFolder;
  User user;
  boolean createFolder;
  String _description;
  /**
   * Maps an import object's path to the media folder found or created for it. It is rebuilt on
   * each uploadObjects call, so objects sharing a source path resolve their folder only once per
   * run.
   */
  Hashtable<String, MediaFolder> folders;

  /**
   * Keyed by language abbreviation, and the resolution map by UID; both are rebuilt from the
   * project in every uploadMedium call before createFile or createPicture reads them.
   */
  private Map<String, Language> _languageMap;
  private Map<String, Resolution> _resolutionMap;
  private GuiHost _host;
  private MediaImportWizard _wizard;

  /**
   * Used only as the logging category passed to Logging.logError.
   */
  private static final Class<MediaUploader> LOGGER = MediaUploader.class;

  private GuiHostDelegatingSpecialistsBroker _broker;

  /**
   * Only stores collaborators; the broker derived from the host is later used to compute media
   * UIDs.
   */
  public MediaUploader(final MediaImportListener listener, final GuiHost host, final MediaImportWizard wizard) {
    _listener = listener;
    _host = host;
    _wizard = wizard;
    _broker = GuiHostDelegatingSpecialistsBroker.from(_host);
  }

  /**
   * Entry point for the finished wizard data. An empty object list or a missing target folder
   * shows a dialog and ends the import through importDone(false). Otherwise the options are copied
   * into fields and the Uploader thread is started, so this returns before any upload happens. The
   * uploader is placed in the data holder under "media-uploader" before it starts.
   */
  public void uploadObjects(WizardDataHolder dataHolder) {
    user = _host.getUserService().getUser();
    folders = new Hashtable<String, MediaFolder>();

    final ImportDataModel dataModel = (ImportDataModel) dataHolder.getProperty("import-objects-model");
    importObjects = dataModel.getObjectsToImport();

    if (importObjects == null || importObjects.length == 0) {
      CMSDialog.showInfoDialog(MediaImportWizard.getDialog(),
          CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.NothingToImport"));
      MediaImportWizard.getInstance(_host).importDone(false);
      return;
    }

    root = (MediaFolder) ((GuiStoreElement) dataHolder.getProperty("targetFolder")).getStoreElement();
    if (root == null) {
      CMSDialog.showErrorDialog(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.NoTargetFolderError"));
      MediaImportWizard.getInstance(_host).importDone(false);
      return;
    }

    exportFolder = (String) dataHolder.getProperty("exportFolder");
    createFolder = (Boolean) dataHolder.getProperty("createFolder");
    importCheck = (Boolean) dataHolder.getProperty("resolution-mismatch-ignore");

    final Uploader uploader = new Uploader();
    dataHolder.setProperty("media-uploader", uploader);
    uploader.start();
  }

  /**
   * Creates a file medium whose UID and filename are derived from the object's name and basename,
   * locks it, and sets the extension and import description on the master-language content or on
   * each listed language found in _languageMap; unknown abbreviations are skipped. It relies on
   * uploadMedium having set _description and _languageMap first.
   */
  private Media createFile(MediaFolder folder, MediaImportObject mediaObj) {
    Media medium = null;
    try {
      // Media.FILE passed here selects a file medium, while createPicture passes Media.PICTURE. Lock
      // or deletion failures are only logged and null is returned, so the caller skips the object.
      medium = folder.createMedia(AccessImplUtil.getMediaUid(_broker, mediaObj.name), AccessImplUtil.getMediaFilename(mediaObj.basename), Media.FILE, mediaObj.isLanguageDependent(), true);
      medium.setLock(true, false);
      if (!mediaObj.isLanguageDependent()) {
        File file = (File) medium.getMediaContent(_host.getProject().getMasterLanguage());
        final String ext = mediaObj.getExtension(".", ".");
        if (ext != null) {
          file.setExtension(ext);
        }
        file.setDescription(_description);
      } else {
        for (String language : mediaObj.getLanguages()) {
          Language lang = _languageMap.get(language);
          if (lang != null) {
            File file = (File) medium.getMediaContent(lang);
            final String ext = mediaObj.getExtension(language, ".");
            if (ext != null) {
              file.setExtension(ext);
            }
            file.setDescription(_description);
          }
        }
      }
    } catch (LockException e) {
      Logging.logError("could not lock file " + mediaObj.name, e, LOGGER);
    } catch (ElementDeletedException e) {
      Logging.logError("element deleted on server " + mediaObj.name, e, LOGGER);
    }
    return medium;
  }

  /**
   * Works like createFile but for a picture medium and sets only the description; extensions come
   * later with each setPicture call. If createMedia succeeds and a later lock or deletion error is
   * caught, the partly set up medium is still returned.
   */
  private Media createPicture(MediaFolder folder, MediaImportObject mediaObj) {
    Media medium = null;
    try {
      medium = folder.createMedia(AccessImplUtil.getMediaUid(_broker, mediaObj.name), AccessImplUtil.getMediaFilename(mediaObj.basename), Media.PICTURE, mediaObj.isLanguageDependent(), true);
      medium.setLock(true, false);
      if (mediaObj.isLanguageDependent()) {
        for (String language : mediaObj.getLanguages()) {
          Language lang = _languageMap.get(language);
          if (lang != null) {
            Picture pic = (Picture) medium.getMediaContent(lang);
            pic.setDescription(_description);
          }
        }
      } else {
        Picture pic = (Picture) medium.getMediaContent(_host.getProject().getMasterLanguage());
        pic.setDescription(_description);
      }
    } catch (LockException e) {
      Logging.logError("could not lock file " + mediaObj.name, e, LOGGER);
    } catch (ElementDeletedException e) {
      Logging.logError("element deleted on server " + mediaObj.name, e, LOGGER);
    }
    return medium;
  }

  /**
   * Resolves the store folder by walking the source path from root, finding or creating one level
   * at a time; a chain a/b/c yields root, a, b, c, reusing levels that already exist.
   */
  private MediaFolder createFolder(MediaImportObject folder) throws CMSException {
    final LinkedList<String> path = getPath(folder);
    MediaFolder mediaFolder = root;
    try {
      for (String pathElement : path) {
        mediaFolder = findOrCreateFolderByName(mediaFolder, pathElement);
      }
    } catch (RuntimeException e) {
      // Runtime exceptions pass through unchanged; checked store exceptions are shown as a dialog
      // and null is returned.
      throw e;
    } catch (Exception e) {
      CMSDialog.showErrorDialog(MediaImportWizard.getDialog(), e.getMessage());
      return null;
    }
    return mediaFolder;
  }

  /**
   * Adds each name at the front while climbing the parent chain, so the list runs outermost first
   * and includes folder itself: for c with parent b with parent a, the result is [a, b, c].
   */
  private LinkedList<String> getPath(MediaImportObject folder) {
    final LinkedList<String> path = new LinkedList<String>();
    MediaImportObject parent = folder;
    while (true) {
      path.addFirst(parent.name);
      if (parent.getParentFolder() == null) {
        break;
      }
      parent = parent.getParentFolder();
    }
    return path;
  }

  /**
   * First looks for a child whose UID equals name, then in a second pass for one whose UID equals
   * name once a numeric suffix is removed, and only then creates a folder. The exact pass comes
   * first so that "images" is chosen over "images_1" when both exist.
   */
  private MediaFolder findOrCreateFolderByName(final MediaFolder mediaFolder, final String name) throws LockException, ElementDeletedException {
    for (MediaFolder currentFolder : mediaFolder.getChildren(MediaFolder.class, false)) {
      if (currentFolder.getUid().equals(name)) {
        return currentFolder;
      }
    }
    for (MediaFolder currentFolder : mediaFolder.getChildren(MediaFolder.class, false)) {
      if (strippedName(currentFolder.getUid()).equals(name)) {
        return currentFolder;
      }
    }
    return mediaFolder.createMediaFolder(name, true);
  }

  /**
   * Drops a trailing underscore-plus-digits suffix. "images_12" gives "images"; "images_v2" and
   * "images" come back unchanged; "images_" gives "images" because the digit loop runs over
   * nothing.
   */
  private String strippedName(final String name) {
    final int index = name.lastIndexOf('_');
    if (index == -1) {
      return name;
    }
    for (int i = index + 1; i < name.length(); i++) {
      final char c = name.charAt(i);
      if ((c < '0') || (c > '9')) {
        return name;
      }
    }
    return name.substring(0, index);
  }

  /**
   * Clears per-run fields when the Uploader ends, whether normally or by exception; mediaCheck,
   * folders and the lookup maps stay as they are and are reset at the next run or medium.
   */
  private void finishImport() {
    importCheck = false;
    importObjects = null;
    root = null;
    exportFolder = null;
    user = null;
  }

  /**
   * Background thread that performs the import. Interruption is polled between objects and at many
   * steps inside uploadMedium, so a cancel stops after the current step.
   */
  class Uploader extends Thread {

    @Override
    public void run() {
      final int size = importObjects.length;
      try {
        _host.setStatus(GuiHost.STATUS_WAITING);
        final long start = System.currentTimeMillis();
        // Both conflict checks run before the loop, which then skips every object reporting either
        // conflict; the time they take is printed to standard output.
        _wizard.checkForStoreNameConflicts(importObjects);
        MediaImportWizard.checkForNameConflicts(importObjects);
        final long validity = System.currentTimeMillis();
        System.out.println("validity check: " + (validity - start) + " ms.");
        _host.setStatus(GuiHost.STATUS_DEFAULT);
        // Conflicting objects are not uploaded but are still counted, because uploadStateChanged
        // is called with i + 1 for every index; 10 objects with 2 conflicts still report 1 to 10
        // of 10.
        for (int i = 0; i < size && isInterrupted() == false; i++) {
          if (!importObjects[i].hasStoreConflict() && !importObjects[i].hasLocalNameConflict()) {
            MediaFolder folder;
            boolean toImport = true;
            // Top-level objects go straight into root, while nested ones use the folders cache and
            // build the chain on a miss. A null from createFolder, whose dialog was already shown,
            // or a CMSException skips only this object. A failed lookup is not cached, so the next
            // object with the same path tries again.
            if (importObjects[i].getParentFolder() == null) {
              folder = root;
            } else {
              folder = folders.get(importObjects[i].path);
              if (folder == null) {
                try {
                  folder = createFolder(importObjects[i].getParentFolder());
                  if (folder == null) {
                    toImport = false;
                  } else {
                    folders.put(importObjects[i].path, folder);
                  }
                } catch (CMSException e) {
                  toImport = false;
                  CMSDialog.showErrorDialog(MediaImportWizard.getDialog(), "can't create folder :" + importObjects[i].getParentFolder().name);
                }
              }
            }
            if (toImport) {
              uploadMedium(folder, importObjects[i]);
            }
          }
          if (_listener != null) {
            _listener.uploadStateChanged(i + 1, size);
          }
          if (isInterrupted()) {
            break;
          }
        }
        final long end = System.currentTimeMillis();
        System.out.println("import : " + (end - validity) + " ms.  gesamt : " + (end - start) + " ms.");
        // An interrupted run shows an info dialog but still reports importDone(true). If
        // uploadMedium throws, importDone is not reached, but the finally block still resets the
        // host status and clears the run state.
        if (isInterrupted()) {
          CMSDialog.showInfoDialog(MediaImportWizard.getDialog(), "Import abgebrochen");
        }
        MediaImportWizard.getInstance(_host).importDone(true);
      } finally {
        _host.setStatus(GuiHost.STATUS_DEFAULT);
        finishImport();
      }
    }

    /**
     * Uploads every language/resolution file of one object into a newly created medium. The
     * description and both lookup maps must be built before createPicture or createFile, which
     * read them. Any exception other than SecurityException is wrapped in IllegalStateException
     * and ends the whole run.
     */
    public void uploadMedium(MediaFolder rootFolder, MediaImportObject mediaObj) {
      try {
        mediaCheck = false;
        int all = mediaObj.getFilesCount();
        String[] languages = mediaObj.getLanguages();
        int counter = 0;

        _description = _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importDescription", new String[]{user.getRealname(), new Date().toString()});

        initLanguagesMap();
        initResolutionsMap();

        final Media medium;
        if (mediaObj.isPicture()) {
          medium = createPicture(rootFolder, mediaObj);
        } else {
          medium = createFile(rootFolder, mediaObj);
        }

        // A null medium means creation failed and was logged, so the object is skipped before the
        // lock-releasing block.
        if (medium == null) {
          return;
        }
        try {

        if (isInterrupted()) {
          return;
        }

        for (String language : languages) {
          if (isInterrupted()) {
            return;
          }
          Language lang = _languageMap.get(language);
          String[] resolutions = mediaObj.getResolutions(language);
          for (String resolution : resolutions) {
            if (isInterrupted()) {
              return;
            }
            String fileName = mediaObj.getValue(language, resolution);
            _listener.mediaObjectWillBeImported(mediaObj.name, language, resolution, fileName);
            // Progress is reported before each file and again after saving it, so listeners see n
            // and then n+1 out of all for each file.
            _listener.mediaUploadStateChanged(counter, all);
            _listener.progressChanged(0);
            java.io.File uploadFile = new java.io.File(fileName);

            Resolution res = null;
            // A "." resolution key leaves res null; any other key is looked up among the project's
            // resolutions by UID.
            if (!resolution.equals(".")) {
              res = _resolutionMap.get(resolution);
            }

            if (isInterrupted()) {
              return;
            }

            if (mediaObj.isPicture()) {
              MediaImportWizard.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

              int width = 0;
              int height = 0;
              boolean import_enabled = false;
              try {

                // Dimensions are decoded once per language/resolution and stored on the object
                // with setDimension, including 0x0 for undecodable data, so later calls for the
                // same key read the stored value instead of the file.
                final Dimension objDimension = mediaObj.getDimension(language, resolution);
                if (objDimension == null) {

                  try {
                    // ermitteln der Bildgroesse (langsam!!!)
                    // D.h. das Bild wird in den Speicher geladen, dekodiert
                    // und seine Grundmasse dann ausgelesen 

                    if (isInterrupted()) {
                      return;
                    }

                    ByteArray bytes = new ByteArray(uploadFile);

                    Image icon = Toolkit.getDefaultToolkit().createImage(bytes.getValue());

                    // Blocks until the toolkit has finished loading, because getWidth and
                    // getHeight return -1 while loading is incomplete; both still being -1
                    // afterwards is treated as invalid image data.
                    waitForImage(icon);

                    width = icon.getWidth(null);
                    height = icon.getHeight(null);

                    if (width == -1 && height == -1) {
                      throw new Exception();
                    } else {
                      import_enabled = true;
                    }
                  } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the check after the cursor reset returns
                    // early; the 0x0 size is still recorded first.
                    interrupt();
                  } catch (Exception e) {
                    // ungueltige Bilddaten
                    width = 0;
                    height = 0;
                    import_enabled = false;
                  }

                  mediaObj.setDimension(language, resolution, new Dimension(width, height));
                } else {
                  width = (int) objDimension.getWidth();
                  height = (int) objDimension.getHeight();
                }

              } finally {
                MediaImportWizard.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }

              if (isInterrupted()) {
                return;
              }

              // Unterschiedliche Aufloesungen?
              if (((_host.getProject().getOriginalResolution().getUid().equals(res.getUid())) && res.getHeight() == 0 && res.getWidth() == 0) || mediaObj.getForceImport(language, res.getUid())) {
                // orginal Aufloesung
                import_enabled = true;
              } else if ((width != res.getWidth()) || (height != res.getHeight())) {
                if ((res.getWidth() == 0 && height != res.getHeight()) || (res.getHeight() == 0 && width != res.getWidth())) {

                  // bei gesetztem "fuer alle" ohne Nachfrage uebernehmen, sonst nachfragen
                  int result;
                  // With either flag set, the mismatch is accepted without a dialog and treated as
                  // result 0.
                  if (mediaCheck || importCheck) {
                    import_enabled = true;
                    result = 0;
                  } else {
                    import_enabled = false;
                    ResourceBundle bundle = CMSResourceBundle.getResourceBundle();
                    String title = language + ":" + res.getUid() + " (" + res.getWidth() + "," + res.getHeight() + ")";
                    String msg = mediaObj.path + java.io.File.separator + mediaObj.name + " (" + width + ", " + height + ") :" + bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.mismatchRes");

                    // The "for all media" checkbox is hidden for the medium's last file, where it
                    // could no longer apply; with all = 3 it is shown while counter is 0 or 1 and
                    // hidden at 2.
                    boolean showOption = counter != all - 1;
                    result = ResolutionErrorDialog.showResolutionErrorDialog(MediaImportWizard.getDialog(), IconLibrary.ErrorIcon, title, msg, showOption, true);
                  }

                  // 0 imports and 1 skips this file. 2 interrupts the thread and returns, which
                  // stops the whole run. Any other value, such as the initial -1, leaves
                  // import_enabled false.
                  if (result == 0) {
                    import_enabled = true;
                  } else if (result == 1)  // Ignore
                  {
                    import_enabled = false;
                  } else if (result == 2) {
                    // Import abbrechen
                    interrupt();
                    return;
                  }
                } else {
                  import_enabled = true;
                }
              }

              // Bild in die Datei einfügen
              final Picture pic;
              // A language-dependent medium holds one picture per language, so the content is
              // picked by lang; otherwise the master-language content is used.
              if (medium.isLanguageDependent()) {
                pic = (Picture) medium.getMediaContent(lang);
              } else {
                pic = (Picture) medium.getMediaContent(_host.getProject().getMasterLanguage());
              }

              // ordentliche Resolution ?
              PictureResolution r = pic.getPictureResolution(res);
              if (import_enabled == true) {
                if (isInterrupted()) {
                  return;
                }

                // Locale.ENGLISH keeps lower-casing independent of the default locale; "PHOTO.JPG"
                // gives "jpg".
                String extension = FileUtilities.extractExtension(uploadFile.getName()).toLowerCase(Locale.ENGLISH);
                pic.setPicture(res, uploadFile.length(), new FileInputStream(uploadFile), extension);
              } else {
                r.setExtension(""); // hack um die "verbotene" Resolution wieder los werden
              }

            } else {
              if (isInterrupted()) {
                return;
              }
              File file;
              if (medium.isLanguageDependent()) {
                file = (File) medium.getMediaContent(lang);
              } else {
                file = (File) medium.getMediaContent(_host.getProject().getMasterLanguage());
              }

              String extension = FileUtilities.extractExtension(uploadFile.getName()).toLowerCase(Locale.ENGLISH);
              // Non-picture content is written the same way, without any size check.
              file.setFile(uploadFile.length(), new FileInputStream(uploadFile), extension);
            }

            // Saving after every file means an early return later in the loop leaves the files
            // already processed saved in the medium.
            medium.save("media import", false);
            counter++;

            _listener.mediaUploadStateChanged(counter, all);
          }
        }
        MediaImportWizard.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          if (isInterrupted()) {
            return;
          }
          if (isInterrupted()) {
            return;
          }
          MediaImportWizard.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
          // release runs only after the loop completes; early returns skip it and reach only the
          // unlock in the finally block.
          medium.release();
        } finally {
          // Also runs for early returns and exceptions, so the lock taken during medium creation
          // is dropped on each exit once the medium exists.
          if (medium.isLocked()) {
            medium.setLock(false, false);
          }
          MediaImportWizard.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      } catch (SecurityException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException("Media upload error - " + e, e);
      }
    }

    private Canvas waitComponent;

    /**
     * MediaTracker needs a component, so one Canvas is created lazily and reused; waitForAll
     * throws InterruptedException if the thread is interrupted while waiting.
     */
    public void waitForImage(final Image image) throws InterruptedException {
      if (waitComponent == null) {
        waitComponent = new Canvas();
      }
      MediaTracker mediatracker = new MediaTracker(waitComponent);
      mediatracker.addImage(image, 0);
      mediatracker.waitForAll();
    }
  }

  /**
   * Maps each project language by abbreviation, the key the import objects use for languages.
   */
  private void initLanguagesMap() {
    _languageMap = new Hashtable<String, Language>();
    for (final Language lang : _host.getProject().getLanguages())
    {
      _languageMap.put(lang.getAbbreviation(), lang);
    }
  }

  /**
   * Maps each project resolution by UID, the key used for resolutions in the import objects and
   * for forced imports.
   */
  private void initResolutionsMap() {
    _resolutionMap = new Hashtable<String, Resolution>();
    for (Resolution res : _host.getProject().getResolutions()) {
      _resolutionMap.put(res.getUid(), res);
    }
  }

  /**
   * Modal Import/Ignore/Cancel dialog for a size mismatch, kept as a single static instance. Its
   * buttons store 0, 1 or 2 in the static result and hide the dialog, and its checkboxes write the
   * outer mediaCheck and importCheck flags immediately.
   */
  static class ResolutionErrorDialog extends SelfDisposingDialog {

    static int result = -1;
    static JCheckBox mediaBox;
    static JCheckBox importBox;
    static ResolutionErrorDialog _instance;
    static JLabel label;

    ResolutionErrorDialog(JDialog owner, Icon icon, String title, String text, boolean showMediaCheckBox, boolean showImportCheckBox) {
      super(owner, title);

      mediaBox = new JCheckBox(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.ForAllMedia"), false);
      mediaBox.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // Takes effect at once, so checking the box and then pressing Ignore skips this file but
          // silently imports later mismatches in the same medium.
          mediaCheck = ((JCheckBox) e.getSource()).isSelected();
        }
      });
      mediaBox.setOpaque(false);
      mediaBox.setVisible(showMediaCheckBox);

      importBox = new JCheckBox(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.ForAllImport"), false);
      importBox.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // Takes effect at once for the rest of the run, whichever button is pressed afterwards.
          importCheck = ((JCheckBox) e.getSource()).isSelected();
        }
      });
      importBox.setOpaque(false);
      importBox.setVisible(showImportCheckBox);

      JButton importBtn = new FsButton(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.importOK"));
      importBtn.setOpaque(false);
      importBtn.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          result = 0;
        }
      });

      JButton skipBtn = new FsButton(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.ignoreError"));
      skipBtn.setOpaque(false);
      skipBtn.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          result = 1;
        }
      });

      JButton cancelBtn = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
      cancelBtn.setOpaque(false);
      cancelBtn.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          result = 2;
        }
      });

      label = new JLabel(text);
      label.setIcon(icon);
      label.setOpaque(false);
      label.setIconTextGap(20);

      JPanel mediaBoxP = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0), true);
      mediaBoxP.setOpaque(false);
      mediaBoxP.add(mediaBox);

      JPanel importBoxP = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0), true);
      importBoxP.setOpaque(false);
      importBoxP.add(importBox);

      getContentPane().setLayout(new BorderLayout());

      final BgrdPanel imgP = new BgrdPanel(new BorderLayout());
      JPanel panel = new JPanel(true);
      // Four rows: the message label, the two checkbox rows and the button row.
      panel.setLayout(new GridLayout(4, 1));
      panel.setOpaque(false);
      panel.add(label);
      panel.add(mediaBoxP);
      panel.add(importBoxP);

      JPanel btnP = new JPanel(true);
      btnP.setOpaque(false);
      btnP.setLayout(new FlowLayout(FlowLayout.RIGHT));
      btnP.add(importBtn);
      btnP.add(skipBtn);
      btnP.add(cancelBtn);
      panel.add(btnP);

      imgP.add("Center", panel);
      getContentPane().add("Center", imgP);

      setLocationRelativeTo(owner);
      // Modal, so setVisible(true) in showResolutionErrorDialog blocks until a button hides the
      // dialog.
      setModal(true);
    }

    /**
     * Reuses the shared instance for a new mismatch; a visible checkbox is unchecked, while a
     * hidden one keeps its state.
     */
    public static void refresh(Icon icon, String title, String text, boolean showMediaBox, boolean showImportBox) {
      label.setIcon(icon);
      label.setText(text);
      _instance.setTitle(title);
      mediaBox.setVisible(showMediaBox);
      if (showMediaBox) {
        mediaBox.setSelected(false);
      }
      importBox.setVisible(showImportBox);
      if (showImportBox) {
        importBox.setSelected(false);
      }
    }

    /**
     * Builds the dialog on first use and refreshes it afterwards, so the owner comes from the
     * first call only. It returns the static result as left by the last button press; the value is
     * not reset between calls.
     */
    public static int showResolutionErrorDialog(JDialog owner, Icon icon, String title, String text, boolean showMediaCheckBox, boolean showImportCheckBox) {
      if (_instance != null) {
        refresh(icon, title, text, showMediaCheckBox, showImportCheckBox);
      } else {
        _instance = new ResolutionErrorDialog(owner, icon, title, text, showMediaCheckBox, showImportCheckBox);
      }
      _instance.pack();
      _instance.setVisible(true);
      return result;
    }
  }

}
