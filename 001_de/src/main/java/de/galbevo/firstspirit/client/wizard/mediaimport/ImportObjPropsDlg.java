/*
 * Builds a Swing dialog with a properties tab for one media import object. For each language, and
 * for pictures also each project resolution, it shows the file assigned to that slot, its size,
 * and buttons to choose, delete, undo or preview it. The constructor fills `propertyPane` with a
 * header per language, one `FilePanel` per slot, the total size, the conflict status and a close
 * button. Every `FilePanel` edits the shared `mediaObj` directly. After each edit it recalculates
 * the files, updates the shared `size` label and rebuilds itself, then relays the pane. Closing
 * the dialog unregisters it through `MediaImportWizard.removePropDialog`.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.ByteArray;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ImagePreview;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

public class ImportObjPropsDlg extends SelfDisposingDialog {

  /**
   * Shared by all `FilePanel` instances, which read and change its per language and resolution
   * entries in place, so changes made here apply directly to the object being imported.
   */
  public transient MediaImportObject mediaObj;
  /**
   * Copied from the import config in the constructor and read by `updatePanel`: when true, every
   * empty slot is offered a file chooser, otherwise only the slot of the configured resolution.
   */
  boolean doResolution;

  /**
   * Total size label, rewritten by the `FilePanel` actions after each change, using `gesSize` read
   * right after `getFilesCount()`.
   */
  JLabel size;
  /**
   * Holds the language headers, the `FilePanel` rows and the total size line;
   * `FilePanel.updatePanel` swaps its children, so it is relaid through `refreshPropertyPane`.
   */
  JPanel propertyPane;

  /**
   * Field initializer, so the project is looked up before the constructor body runs and is
   * available for languages, resolutions and the file chooser.
   */
  private Project _project = LookUp.get(GuiHost.class).getProject();

  /**
   * When `localUnique` is false, a local name conflict message is shown in the status area.
   */
  public ImportObjPropsDlg(final JDialog frame, MediaImportObject obj, boolean localUnique) {
    super(frame, obj.name);
    ResourceBundle bundle = LookUp.get(ResourceBundle.class);

    // lokale Objektreferenz setzen
    this.mediaObj = obj;
    ImageIcon typeIcon;
    // Icon chosen from the four combinations of picture or file, language dependent or not.
    if (obj.isPicture()) {
      typeIcon = obj.isLanguageDependent() ? IconLibrary.MEDIASTORE_PICTURE_LANGUAGE : IconLibrary.MEDIASTORE_PICTURE;
    } else {
      typeIcon = obj.isLanguageDependent() ? IconLibrary.MEDIASTORE_FILE_LANGUAGE : IconLibrary.MEDIASTORE_FILE;
    }

    JTabbedPane tabbedPane = new JTabbedPane();

    int screenWidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    int screenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();

    getContentPane().setLayout(new BorderLayout());

    BgrdPanel imgP = new BgrdPanel(new BorderLayout());
    // Integer division runs first, so a 1920 pixel wide screen gives 1920 / 100 = 19, times 40 =
    // 760, slightly under 40 percent.
    imgP.setMaximumSize(new java.awt.Dimension(screenWidth / 100 * 40, screenHeight / 100 * 40));

    // ----------------------------------

    JPanel panel = new JPanel(true);
    panel.setOpaque(false);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JPanel nPanel = new JPanel(true);
    nPanel.setOpaque(false);
    nPanel.setLayout(new BoxLayout(nPanel, BoxLayout.Y_AXIS));

    JLabel mLab = new JLabel("  " + obj.name);
    mLab.setForeground(Color.black);
    mLab.setIcon(typeIcon);
    mLab.setOpaque(false);
    nPanel.add(mLab);

    // A label holding only a newline is used as a small vertical gap.
    JLabel dL1 = new JLabel("\n");     // Luecke
    dL1.setOpaque(false);
    nPanel.add(dL1);

    JPanel upP = new JPanel(true);
    upP.setOpaque(false);
    upP.setLayout(new BorderLayout());
    upP.add("Center", nPanel);

    panel.add(upP);

    // -----------------------------------------

    propertyPane = new JPanel(true);
    propertyPane.setLayout(new BoxLayout(propertyPane, BoxLayout.Y_AXIS));

    doResolution = mediaObj.getImportConfig().doResolutions;
    boolean doLanguage = mediaObj.getImportConfig().doLanguages;

    // Liste der Sprachkuerzel
    String[] langs;
    // All project languages are listed only when the object is language dependent and the config
    // imports languages; otherwise a single slot uses the config language.
    if (obj.isLanguageDependent() && doLanguage) {
      List<Language> languages = _project.getLanguages();
      langs = new String[languages.size()];
      for (int i = 0; i < langs.length; i++) {
        langs[i] = languages.get(i).getAbbreviation();
      }
    } else {
      langs = new String[1];
      langs[0] = obj.getImportConfig().language;
    }

    // Liste der Aufloesungskuerzel
    List<Resolution> proj_resolutions = _project.getResolutions();
    // Resolution UIDs in project order; they become the row labels and the resolution keys for
    // pictures.
    String[] proj_res = new String[proj_resolutions.size()];
    for (int i = 0; i < proj_resolutions.size(); i++) {
      proj_res[i] = proj_resolutions.get(i).getUid();
    }

    for (String lang : langs) {                  // fuer die Sprachen
      String lan = " " + bundle.getString(
              "de.galbevo.firstspirit.client.wizard.mediaimport.PropDialogLang") + " :";
      // Language dependent objects show the abbreviation; others show the independent text
      // instead.
      if (obj.isLanguageDependent())  // Sprache/ nix ?
        lan += lang;
      else
        lan += bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.PropDialogIndependent");

      JLabel lanLab = new JLabel(lan);
      lanLab.setForeground(Color.black);

      JLabel dL0 = new JLabel("\n");
      dL0.setOpaque(false);

      JPanel lanPanel = new JPanel(true);
      lanPanel.setBackground(Color.white);
      lanPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      lanPanel.add(lanLab);
      propertyPane.add(dL0);
      propertyPane.add(lanPanel);

      // Pictures get one row per project resolution; other files get one row, because the loop
      // breaks after the first pass. Example: a language dependent picture with 2 languages and 3
      // resolutions gives 6 rows, a plain file gives 2. With no project resolutions, no rows are
      // added at all.
      for (String proj_re : proj_res) {              // fuer die Projektformate
        String _res;
        if (obj.isPicture())
          _res = proj_re;
        else
          _res = "";
        // "." marks the dimension that does not apply, and these values are the keys used for
        // every `mediaObj` lookup by the row.
        String language = lang;
        String resolution = proj_re;
        if (!obj.isPicture())
          resolution = ".";
        if (!obj.isLanguageDependent())
          language = ".";
        FilePanel filePanel = new FilePanel(_res, resolution, language);
        propertyPane.add(filePanel);
        if (!obj.isPicture())    // kein Bild: nur ein Eintrag
          break;
      }
    }

    // Its return value is not used; it is called before `gesSize` is read, the same order the row
    // actions follow after each change.
    obj.getFilesCount();

    JLabel sizeLab = new JLabel(" " + bundle.getString(
            "de.galbevo.firstspirit.client.wizard.mediaimport.PropDialogTotalSize") + " :");
    size = new JLabel(MediaImportWizard.sizeToString(obj.gesSize));
    sizeLab.setForeground(Color.black);
    sizeLab.setOpaque(false);

    JLabel dL3 = new JLabel("\n");
    dL3.setOpaque(false);
    propertyPane.add(dL3);

    JPanel sizeLabP = new JPanel(true);
    sizeLabP.setBackground(Color.white);
    sizeLabP.setLayout(new FlowLayout(FlowLayout.LEFT));
    sizeLabP.add(sizeLab);
    sizeLabP.add(size);
    propertyPane.add(sizeLabP);

    propertyPane.setBackground(Color.white);
    // Rahmen fuer PropertyPane
    JPanel borderPanel = new JPanel(true);
    borderPanel.setOpaque(false);
    borderPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    borderPanel.setLayout(new BorderLayout());

    JScrollPane scroller = new JScrollPane(propertyPane);
    scroller.setOpaque(false);

    borderPanel.add("Center", scroller);

    panel.add(borderPanel);

    // ---------------------------------------

    JPanel bPanel = new JPanel(true);
    bPanel.setOpaque(false);
    bPanel.setLayout(new BoxLayout(bPanel, BoxLayout.Y_AXIS));
    // Bottomframe Konfliktanzeige

    String not_unique = "";
    String label = bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.NoConflicts");
    // A store conflict takes the main status line; a local name conflict then moves to a second
    // line, otherwise it becomes the main line.
    if (!localUnique) {
      not_unique =
              bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.LocalNameConflict");
    }
    if (obj.hasStoreConflict()) {
      label =
              bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.StoreNameConflict");
    } else {
      if (!localUnique) {
        label = not_unique;
      }
    }

    JLabel statLab = new JLabel(" " + label + " ");
    statLab.setOpaque(false);

    if (obj.hasStoreConflict()) {
      statLab.setForeground(Color.red);
      statLab.setToolTipText(bundle.getString(
              "de.galbevo.firstspirit.client.wizard.mediaimport.propDlg_jumpToConflict"));

      // While the pointer is over the red conflict label, the dialog cursor becomes a hand. Each
      // switch checks the current cursor first, so a different cursor, such as the wait cursor
      // from a preview, is not overwritten.
      statLab.addMouseListener(new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          if (getCursor().getType() == Cursor.DEFAULT_CURSOR) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          }
        }

        @Override
        public void mouseExited(MouseEvent e) {
          if (getCursor().getType() == Cursor.HAND_CURSOR) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        }
      });
    } else {
      statLab.setForeground(Color.black);
    }
    bPanel.add(statLab);

    if (obj.hasStoreConflict() && !localUnique) {
      JLabel conLab = new JLabel(" " + not_unique + " ");
      conLab.setForeground(Color.black);
      conLab.setOpaque(false);
      bPanel.add(conLab);
    }

    JPanel botP = new JPanel(true);
    botP.setOpaque(false);
    botP.setLayout(new BorderLayout());
    botP.setBorder(new BevelBorder(BevelBorder.LOWERED));
    botP.add("Center", bPanel);

    JPanel btnP = new JPanel(true);
    btnP.setOpaque(false);
    btnP.setLayout(new FlowLayout(FlowLayout.RIGHT));

    JButton closeBtn = new FsButton(bundle.getString("global_Close"));
    closeBtn.setForeground(Color.black);
    closeBtn.setOpaque(false);
    closeBtn.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Disposes, hides and unregisters the dialog from the wizard so it is not tracked after
        // closing.
        dispose();
        setVisible(false);
        MediaImportWizard.removePropDialog(ImportObjPropsDlg.this);
      }
    });
    btnP.add(closeBtn);

    this.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent ce) {

        // Closing through the window frame also unregisters, so both close paths leave the wizard
        // in the same state.
        dispose();

        MediaImportWizard.removePropDialog(ImportObjPropsDlg.this);
      }
    });

    // ----------------------------------

    JLabel dL4 = new JLabel("\n");
    dL4.setOpaque(false);
    panel.add(dL4);
    panel.add(botP);

    // ----------------------------------

    imgP.add("Center", panel);
    imgP.add("South", btnP);

    tabbedPane.addTab(
            bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupProps"),
            imgP);

    getContentPane().add("Center", tabbedPane);
    // `pack()` has to run before positioning so the dialog is centred on `frame` using its final
    // size.
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * Needed after a row rebuilds its children with `removeAll()` and `add()`, because Swing does
   * not relay a container by itself when its children change.
   */
  public void refreshPropertyPane() {
    propertyPane.revalidate();
    propertyPane.repaint();
  }

  // *******************************************************************************
  // Subpanel :  Container einer Datei zu Sprache/ Aufloesung
  // *******************************************************************************
  class FilePanel extends JPanel {

    String resolution;  // "." kennzeichnet keine Aufloesung
    String language;    // "." kennzeichnet keine Sprache
    /**
     * Shown at the start of the row: the resolution UID for pictures, empty for other files. For
     * pictures it is also looked up to get the required width and height.
     */
    String projectResolution;
    JButton previewBtn, backBtn, deleteBtn, chooserBtn;

    /**
     * Undo snapshot for this row: null means nothing to undo, "nix" means the slot was empty, and
     * any other value is the previous file path.
     */
    String origValue;
    Dimension origDim;
    /**
     * Saved together with `origValue` and restored by the undo button.
     */
    boolean origForceImport;

    JLabel message;
    JPanel mainPanel;
    JPanel resPanel;

    /**
     * All buttons are created once here; `updatePanel` decides which of them appear, depending on
     * the row's current state.
     */
    FilePanel(String projectRes, String objRes, String lang) {
      this.resolution = objRes;
      this.language = lang;
      this.projectResolution = projectRes;

      setBorder(null);

      ResourceBundle bundle = LookUp.get(ResourceBundle.class);

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      // Undo-Button
      backBtn = new JButton(IconLibrary.mediaStoreExportFile);
      backBtn.setToolTipText(bundle.getString(
              "de.galbevo.firstspirit.client.wizard.mediaimport.PropBackTip"));
      configButton(backBtn);

      backBtn.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Undo does nothing without a snapshot. "nix" removes the current entry; otherwise it
          // re-adds the saved path with its extension and its current length on disk, and restores
          // the saved dimension and force flag. The snapshot is then cleared, so undo works once
          // per snapshot.
          if (origValue != null) {
            if ("nix".equals(origValue)) {
              if (mediaObj.hasResolution(language, resolution)) {
                mediaObj.removeResolution(language, resolution);
              }
            } else {
              File f = new File(origValue);
              String ext = "";
              int pos = f.getName().lastIndexOf(".");
              // The extension is the text after the last dot, only when the dot is not the first
              // character: "photo.tar.gz" gives "gz", ".hidden" gives "".
              if (pos > 0) ext = f.getName().substring(pos + 1);
              mediaObj.addValue(language, resolution, f.getAbsolutePath(), ext, f.length());
              mediaObj.setDimension(language, resolution, origDim);
              mediaObj.setForceImport(language, resolution, origForceImport);
              mediaObj.getFilesCount();
              size.setText(MediaImportWizard.sizeToString(mediaObj.gesSize));
            }
            origValue = null;
            origDim = null;
            origForceImport = false;
            updatePanel();
          }
        }
      });

      // Choose- Button
      chooserBtn = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.selectFile);
      chooserBtn.setToolTipText(bundle.getString(
              "de.galbevo.firstspirit.client.wizard.mediaimport.PropNewTip"));
      chooserBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JFileChooser chooser =
                  CMSFileChooser.create(_project, !mediaObj.isPicture());
          if (mediaObj.isPicture())
            chooser.setAccessory(new ImagePreview(chooser));

          if (chooser.showOpenDialog(ImportObjPropsDlg.this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            // Only an existing regular file is accepted; cancelling or choosing a directory leaves
            // the entry unchanged.
            if ((f != null) && (f.isFile())) {
              // The snapshot is taken only when none exists, so several choices in a row can still
              // be undone back to the state before the first one.
              if (origValue == null) {
                if (mediaObj.hasResolution(language, resolution)) {
                  origValue = mediaObj.getValue(language, resolution);
                  origDim = mediaObj.getDimension(language, resolution);
                  origForceImport = mediaObj.getForceImport(language, resolution);
                } else
                  origValue = "nix";
              }
              String ext = "";
              int pos = f.getName().lastIndexOf(".");
              if (pos > 0) ext = f.getName().substring(pos + 1);
              mediaObj.addValue(language, resolution, f.getAbsolutePath(), ext, f.length());
              // A newly chosen file always starts without the force import flag, so a size
              // mismatch is reported for it again.
              mediaObj.setForceImport(language, resolution, false);
              mediaObj.getFilesCount();
              size.setText(MediaImportWizard.sizeToString(mediaObj.gesSize));
              updatePanel();
            }
          }
        }
      });
      configButton(chooserBtn);
      // Delete-Button
      deleteBtn = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.TRASH);
      deleteBtn.setToolTipText(bundle.getString(
              "de.galbevo.firstspirit.client.wizard.mediaimport.PropDeleteTip"));
      deleteBtn.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Unlike the chooser, delete always overwrites the snapshot. Dimension and force flag
          // are saved only for pictures, because only pictures use them.
          if (mediaObj.hasResolution(language, resolution)) {
            origValue = mediaObj.getValue(language, resolution);
            if (mediaObj.isPicture()) {
              origDim = mediaObj.getDimension(language, resolution);
              origForceImport = mediaObj.getForceImport(language, resolution);
            }
          } else
            origValue = "nix";
          mediaObj.removeResolution(language, resolution);
          mediaObj.getFilesCount();
          size.setText(MediaImportWizard.sizeToString(mediaObj.gesSize));
          updatePanel();
        }
      });

      configButton(deleteBtn);
      if (mediaObj.isPicture()) {
        // Preview-Button
        previewBtn = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.CST_viewpreviewpage_normal);
        previewBtn.setToolTipText(bundle.getString(
                "de.galbevo.firstspirit.client.wizard.mediaimport.previewBtnText"));

        previewBtn.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            // Loads the file's bytes and builds an image, with the wait cursor shown until
            // `finally` restores it.
            File f = new File(mediaObj.getValue(language, resolution));
            ByteArray bytes = new ByteArray(f);
            int width = 0;
            int height = 0;
            Image icon = null;
            try {
              ImportObjPropsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              icon = Toolkit.getDefaultToolkit().createImage(bytes.getValue());
              MediaImportWizard.waitForImage(icon);
              width = icon.getWidth(null);
              height = icon.getHeight(null);
              // A width and height of -1 mean the image could not be decoded, which is handled
              // like any other failure in the catch block.
              if ((width == -1) && (height == -1)) throw new Exception();
            } catch (Exception ex) {
              icon = null;
              width = 0;
              height = 0;
              CMSDialog.showErrorDialog("Unbekanntes Bildformat !");
            } finally {
              ImportObjPropsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // The dimension is stored whether or not loading succeeded: the real size on success,
            // or 0x0 after a failure, which the size check in `updatePanel` then reports as a
            // mismatch.
            mediaObj.setDimension(language, resolution, new Dimension(width, height));
            updatePanel();

            if (icon != null) {
              // The image is shown in the wizard's shared preview dialog, obtained through
              // `getInstance()`, instead of a new window.
              WizardPreviewDlg dlg = WizardPreviewDlg.getInstance();
              dlg.showImage(new ImageIcon(icon), f.getAbsolutePath());
            }
          }
        });
        configButton(previewBtn);
      }

      mainPanel = new JPanel(true);
      mainPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      mainPanel.setBackground(Color.white);
      mainPanel.setBorder(null);

      // `resPanel` exists only for pictures; `updatePanel` uses it only in the picture branch.
      if (mediaObj.isPicture()) {
        resPanel = new JPanel(true);
        resPanel.setBackground(Color.white);
        resPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        resPanel.setBorder(null);
      }
      // Builds the row's first content; every later action calls `updatePanel` again.
      updatePanel();
    }

    /**
     * Rebuilds the whole row from the current state of `mediaObj` and `origValue`. It clears and
     * refills the row's children instead of editing them, so it can be called after any change.
     */
    public void updatePanel() {
      // Wurde das File gefunden ?
      boolean hasRes = mediaObj.hasResolution(language, resolution);

      String offset = "    ";

      String msg;
      boolean missing = false;
      // Despite its name, `missing` decides whether the chooser button is shown: it is true for a
      // filled slot, so the file can be replaced. For an empty slot it is true only when the slot
      // is required.
      if (hasRes) {
        msg =
                mediaObj.getValue(language, resolution) + ", " + MediaImportWizard.sizeToString(
                        mediaObj.getSize(language, resolution)) + "  ";
        missing = true;
      } else {
        ResourceBundle bundle = LookUp.get(ResourceBundle.class);

        // Laut Format ?
        if (doResolution)  // Formate egal
          missing = true;
        else {
          String selRes = mediaObj.getImportConfig().resolution;
          // Example: with `doResolutions` false and the configured resolution "ORIGINAL", an empty
          // "THUMB" row shows the not-required text and no chooser button.
          if (resolution.equals(selRes)) {     // gefordertes Format ?
            missing = true;
          }
        }
        msg = missing ? bundle.getString(
                "de.galbevo.firstspirit.client.wizard.mediaimport.PropDialogResNotFound") + " " :
                bundle.getString(
                        "de.galbevo.firstspirit.client.wizard.mediaimport.PropDialogResNotRequired") + " ";
      }

      this.message = new JLabel(offset + projectResolution + ":  " + msg);
      // The full text is repeated as a tooltip because long paths may be cut off in the row.
      this.message.setToolTipText(this.message.getText());
      this.message.setForeground(Color.black);

      // Both the row and `mainPanel` are emptied so that repeated calls do not stack old labels
      // and buttons.
      removeAll();
      mainPanel.removeAll();
      mainPanel.add(message);

      // Button fuer das zurueckholen des vorherigen Eintrags
      if (this.origValue != null)
        mainPanel.add(this.backBtn);

      if (mediaObj.isPicture() && hasRes)
        mainPanel.add(previewBtn);

      if (missing)
        mainPanel.add(chooserBtn);
      if (hasRes)
        mainPanel.add(deleteBtn);

      add(mainPanel);

      // Compares the picture's stored dimension with the project resolution. This is skipped until
      // a dimension is known, for example from the preview.
      if (mediaObj.isPicture() && hasRes) {   // Bild ?, evtl. auch Aufloesungsueberpruefung
        Dimension dim = mediaObj.getDimension(language, resolution);

        if (dim != null) {
          resPanel.removeAll();
          GuiHost guiHost = LookUp.get(GuiHost.class);
          Project project = guiHost.getProject();
          Resolution resol = project.getResolutionByName(projectResolution);

          JLabel resLab = new JLabel("         Vorgabe : (" + resol.getWidth() + "," +
                  resol.getHeight() + ")");

          JLabel picLab = new JLabel(" Bildgr\u00f6\u00dfe: (" + (int) dim.getWidth() + "," +
                  (int) dim.getHeight() + ")" + "    ");

          resPanel.add(resLab);
          resPanel.add(picLab);

          // The size is accepted when it is not 0x0 and the row is "ORIGINAL" or either side
          // matches. Example: a required size of 800x600 accepts 800x450 because the width
          // matches, while 640x480 or 0x0 shows the checkbox.
          if (((dim.getHeight() != 0.0) || (dim.getWidth() != 0.0)) &&
                  (projectResolution.equals("ORIGINAL") || ((int) dim.getHeight() == resol.getHeight()) ||
                          ((int) dim.getWidth() == resol.getWidth()))) {

          } else {   // nicht so ganz o.k.
            // The checkbox starts from the stored force flag and writes it back on each click
            // without rebuilding the row.
            JCheckBox checkBox = new JCheckBox("Import ohne R\u00fcckfrage",
                    mediaObj.getForceImport(language, resolution));
            checkBox.setOpaque(false);
            checkBox.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                JCheckBox box = (JCheckBox) e.getSource();
                mediaObj.setForceImport(language, resolution, box.isSelected());
              }
            });
            checkBox.setToolTipText("Beim Import nicht nochmal darauf hinweisen !");
            resPanel.add(checkBox);
          }
          add(resPanel);
        }
      }
      // Relays the dialog's property pane, because this row's height may have changed.
      ImportObjPropsDlg.this.refreshPropertyPane();
    }

    /**
     * Gives the row's buttons a flat, borderless look with a 2 pixel gap on the right.
     */
    private void configButton(JButton btn) {
      btn.setBorderPainted(false);
      btn.setFocusPainted(false);
      btn.setMargin(new Insets(0, 0, 0, 2));
      btn.setOpaque(false);
    }
  }
}
