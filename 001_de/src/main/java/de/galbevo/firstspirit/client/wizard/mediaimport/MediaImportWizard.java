/*
 * Runs a multi-page Swing wizard that collects settings for importing files from a local folder
 * into the media store, shows a preview of the objects it finds and starts their upload. A single
 * static data holder stores every setting under string keys. The page panels, the enable rule of
 * each wizard model, the preview dialog and getImportObjects all read and write those same keys,
 * so the order in which pages write them matters. One wizard instance, its dialog and its preview
 * dialog live in static fields: getInstance creates the instance, startWizard shows it, and
 * closeWizard clears those fields while saving the dialog's size and location in the holder for
 * the next run. Static helpers check name conflicts, build status texts and manage the per-object
 * property dialogs owned by the preview dialog.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.wizard.DefaultWizardDataHolder;
import de.galbevo.firstspirit.client.wizard.Wizard;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.client.wizard.WizardModel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.HeadlinePanel;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

/**
 * The import wizard for media.
 */
public class MediaImportWizard extends Wizard implements WizardDataHolder {
  /**
   * Dialog that hosts the wizard; the constructor creates it, closeWizard sets it to null, and
   * static code reaches it through getDialog.
   */
  private static JDialog _dialog;
  /**
   * Preview dialog, created lazily by displayPreviewPanel and owner of every property dialog;
   * closePreviewDialog disposes it but keeps the reference, and closeWizard clears it.
   */
  private static JDialog previewDlg;
  /**
   * Set only by getInstance and cleared by dropInstance or closeWizard; isRunning reports whether
   * it is set.
   */
  private static MediaImportWizard _instance;
  /**
   * Shared by all instances and never cleared, so settings and the stored dialog size and location
   * carry over from one wizard run to the next; the first constructor call creates it and fills in
   * its defaults.
   */
  private static DefaultWizardDataHolder defaultDataHolder;
  /**
   * Shown only while the filename format page or the import page is on screen, see
   * componentInserted and componentRemoved.
   */
  private JButton previewBtn;
  /**
   * Point size for every font the page panels derive and for the default-font property; a change
   * affects only fonts derived afterwards.
   */
  public int defFontSize = 14;
  /**
   * First page model, active when the wizard starts without a target folder.
   */
  private WizardModel introModel;
  /**
   * Model holding the source folder, target folder, target format and language pages; active when
   * a target folder is given.
   */
  private WizardModel defModel;
  /**
   * Center area into which the wizard inserts the visible page; getContentPane returns it.
   */
  private BgrdPanel _imgPanel;
  /**
   * Lazily created component that MediaTracker needs in waitForImage; closeWizard resets it.
   */
  protected static Canvas waitComponent;
  /**
   * Open property dialogs, at most one per import object; addPropDialog and removePropDialog grow
   * and shrink it by copying, and it is null until the first dialog is added and again after
   * closeWizard.
   */
  protected static ImportObjPropsDlg[] propDialogs;
  private final GuiHost _host;

  /**
   * Starts without a target folder, so the intro page comes first.
   */
  protected MediaImportWizard(GuiHost host) {
    this(null, host);
  }

  /**
   * Builds the pages, buttons and hosting dialog but does not show the dialog; startWizard does
   * that.
   */
  protected MediaImportWizard(Object targetFolder, GuiHost host) {
    super();
    _host = host;

    // The holder is static, so its defaults are set only once; later instances keep whatever the
    // previous run left in it.
    if (defaultDataHolder == null) {
      defaultDataHolder = new DefaultWizardDataHolder(this);
      initProperties();
    }
    // A given folder is stored before the pages are built in initComponents.
    if (targetFolder != null) {
      defaultDataHolder.setProperty("targetFolder", targetFolder);
    }
    initComponents();
    // Without a folder the intro page is shown first; with one the wizard goes straight to the
    // default model.
    if (targetFolder == null) {
      setActiveModel(introModel, false);
    } else {
      setActiveModel(defModel, false);
    }

    // buttons::
    final Insets insets = new Insets(0, 0, 0, 0);
    // Hidden until a page that supports a preview is inserted.
    previewBtn = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.previewBtnText"));
    previewBtn.setMargin(insets);
    previewBtn.setVisible(false);
    previewBtn.addActionListener(e -> displayPreviewPanel());

    // Five cells: the four wizard buttons from initButtons, followed by the preview button.
    BgrdPanel imgBtnP = new BgrdPanel(new GridLayout(1, 5));

    initButtons(imgBtnP, insets);
    imgBtnP.add(previewBtn);

    // init panel::
    setLayout(new BorderLayout());
    _imgPanel = new BgrdPanel(new BorderLayout());
    final HeadlinePanel pnlHeadline = new HeadlinePanel(Store.Type.MEDIASTORE, _host.getResourceBundle().getString("fs-resource.fs.client.wizard.mediaimport.MediaImportWizard_Headline"), 0);
    pnlHeadline.setDrawLeftImage(false);
    pnlHeadline.setDrawRightImage(false);
    add("North", pnlHeadline);
    add("Center", _imgPanel);
    add("South", imgBtnP);

    setOpaque(true);
    setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

    // Puts the visible page of the active model into the center panel, so the dialog opens with
    // content.
    insertActiveComponent(getVisibleComponent(), _imgPanel);

    // dialog::
    _dialog = new SelfDisposingDialog(_host.getMasterFrame(), _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.windowTitle"));

    // Closing through the window frame goes to windowClosing below, which asks for confirmation in
    // cancelPerformed instead of closing at once.
    _dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    _dialog.getContentPane().setLayout(new BorderLayout());
    _dialog.getContentPane().add(BorderLayout.CENTER, this);

    // Size and location saved by closeWizard in an earlier run are reused; otherwise the dialog is
    // 680x490 and centered, e.g. on a 1920x1080 screen x = 960 - 340 = 620 and y = 540 - 245 =
    // 295.
    Dimension dimension = (Dimension) defaultDataHolder.getProperty("wizard-size");
    if (dimension == null) {
      dimension = new Dimension(680, 490);
    }
    Point location = (Point) defaultDataHolder.getProperty("wizard-location");
    if (location == null) {
      final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      final int x = (int) screen.getWidth() / 2 - (int) dimension.getWidth() / 2;
      final int y = (int) screen.getHeight() / 2 - (int) dimension.getHeight() / 2;
      location = new Point(x, y);
    }
    _dialog.setBounds((int) location.getX(), (int) location.getY(), (int) dimension.getWidth(), (int) dimension.getHeight());
    _dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        cancelPerformed();
      }
    });
  }

  /**
   * Returns null until displayPreviewPanel has run.
   */
  public static JDialog getPreviewDialog() {
    return previewDlg;
  }


  /**
   * Registers the page models in the order the wizard steps through them. The isEnabled override
   * of each model decides from the current holder values whether its pages are visited, so those
   * values must already be set when the user moves on. Panels built here read their initial radio
   * selection from the holder once.
   */
  private void initComponents() {
    introModel = new WizardModel("intro", _host);
    introModel.addComponent(WizWelcomePane.class.getName(), null, null);
    addModel(introModel);

    defModel = new WizardModel("default", _host);
    defModel.addComponent(ExportFolderPanel.class.getName(), null, defaultDataHolder);
    defModel.addComponent(TargetFolderPanel.class.getName(), null, defaultDataHolder);
    defModel.addComponent(getTargetFormatPanel(defaultDataHolder));
    defModel.addComponent(getLanguageImportPanel(defaultDataHolder));
    addModel(defModel);

    WizardModel resolutionModel = new WizardModel("select-resolution", _host) {
      // Resolution selection is visited only when importing as media; a missing value counts as
      // false.
      public boolean isEnabled(WizardDataHolder dataHolder, int next_or_back_option) {
        final Boolean val = (Boolean) dataHolder.getProperty("alsMedien");
        return val != null && val;
      }
    };
    resolutionModel.addComponent(ResolutionSelectPanel.class.getName(), null, defaultDataHolder);
    addModel(resolutionModel);

    WizardModel folderImportModel = new WizardModel("import-recursive", _host) {
      // The folder structure question is asked only for recursive reads.
      public boolean isEnabled(WizardDataHolder dataHolder, int next_or_back_option) {
        final Boolean val = (Boolean) dataHolder.getProperty("recursive");
        return val != null && val;
      }
    };
    folderImportModel.addComponent(getFolderImportPanel(defaultDataHolder));
    addModel(folderImportModel);

    WizardModel fileOrFolderModel = new WizardModel("file-or-folder", _host) {
      // Unboxing relies on initProperties having set all four flags. The page is skipped when
      // nothing would be parsed from names. Example: media, doResolution false,
      // language-independent true gives false; files, language-dependent with doLanguage true
      // gives true.
      public boolean isEnabled(WizardDataHolder dataHolder, int next_or_back_option) {
        final boolean asMedium = (Boolean) dataHolder.getProperty("alsMedien");
        final boolean dependent = !((Boolean) dataHolder.getProperty("language-independent"));
        final boolean doLanguage = (Boolean) dataHolder.getProperty("doLanguage");
        final boolean doResolution = (Boolean) dataHolder.getProperty("doResolution");
        if (asMedium == false && (dependent == false || doLanguage == false)) {
          return false;
        }
        if (asMedium && doResolution == false && (dependent == false || doLanguage == false)) {
          return false;
        }

        return true;
      }
    };
    fileOrFolderModel.addComponent(getFileOrFolderPanel(defaultDataHolder));
    addModel(fileOrFolderModel);

    WizardModel filenameModel = new WizardModel("filename", _host) {
      // Skipped only for file imports that are language-independent; every media import visits it.
      public boolean isEnabled(WizardDataHolder dataHolder, int next_or_back_option) {
        final boolean asMedium = (Boolean) dataHolder.getProperty("alsMedien");
        final boolean dependent = !((Boolean) dataHolder.getProperty("language-independent"));
        if (asMedium == false && dependent == false) {
          return false;
        }
        return true;
      }
    };
    // This wizard is passed as the second argument, where the other pages added by class name pass
    // null.
    filenameModel.addComponent(FilenameFormatPanel.class.getName(), this, defaultDataHolder);
    addModel(filenameModel);

    // Last page; finishPerformed casts the visible component to ImportPanel, so Finish must fire
    // only while this page is shown.
    WizardModel finalModel = new WizardModel("final", _host);
    finalModel.addComponent(ImportPanel.class.getName(), null, defaultDataHolder);

    addModel(finalModel);
  }

  /**
   * Appends by copying into an array one element longer; duplicates are not checked here, and
   * displayImportObjectProperties avoids them by first looking for an existing dialog.
   */
  public static void addPropDialog(final ImportObjPropsDlg dialog) {
    if (propDialogs == null) {
      propDialogs = new ImportObjPropsDlg[0];
    }
    final ImportObjPropsDlg[] _tmp = new ImportObjPropsDlg[propDialogs.length + 1];
    System.arraycopy(propDialogs, 0, _tmp, 0, propDialogs.length);
    _tmp[_tmp.length - 1] = dialog;
    propDialogs = _tmp;
  }

  /**
   * Removes the first entry whose mediaObj is the same object as the dialog's, then repaints the
   * preview dialog; without a match the array stays unchanged. The repaint expects previewDlg to
   * be set.
   */
  public static void removePropDialog(final ImportObjPropsDlg dialog) {
    if (propDialogs == null) {
      return;
    }
    int _idx = -1;
    // Identity comparison, so only a dialog for the very same import object matches.
    for (int i = 0; i < propDialogs.length; i++) {
      if (propDialogs[i].mediaObj == dialog.mediaObj) {
        _idx = i;
        break;
      }
    }
    if (_idx != -1) {
      // Copies every entry except the matched index; loop is the write position in the shorter
      // array.
      final ImportObjPropsDlg[] _tmp = new ImportObjPropsDlg[propDialogs.length - 1];
      for (int i = 0, loop = 0; i < propDialogs.length; i++) {
        if (i != _idx) {
          _tmp[loop] = propDialogs[i];
          loop++;
        }
      }
      propDialogs = _tmp;
    }
    previewDlg.repaint();
  }

  /**
   * startWizard uses this as the container passed to insertActiveComponent.
   */
  protected JPanel getContentPane() {
    return _imgPanel;
  }

  /**
   * Lazily creates the shared instance without a target folder; later calls return that same
   * instance, whatever host they pass.
   */
  public static MediaImportWizard getInstance(final GuiHost host) {
    if (_instance == null) {
      _instance = new MediaImportWizard(host);
    }
    return _instance;
  }

  /**
   * Clears only the instance reference; the dialog and the holder keep their state.
   */
  public static void dropInstance() {
    _instance = null;
  }


  /**
   * For a wizard that is already open: stores the new folder, refreshes the target folder page if
   * it is showing so it displays the new value, and brings the dialog to the front.
   */
  public void restart(final Object targetFolder) {
    setProperty("targetFolder", targetFolder);
    if (getVisibleComponent() instanceof TargetFolderPanel) {
      getVisibleComponent().updateBeforeInsert();
    }
    getDialog().toFront();
  }

  /**
   * Works on the static instance, so getInstance must have been called first. With a folder, the
   * default model starts at its first page; without one, the active page of the intro model is
   * shown. The dialog is then made visible.
   */
  public void startWizard(final Object targetFolder) {
    if (targetFolder != null) {
      _instance.setProperty("targetFolder", targetFolder);
      // activate default model::
      _instance.setActiveModel(defModel, true);
      // Resets the default model to its first page, so a model left on a later page starts over.
      defModel.setActiveComponent(defModel.getComponent(0));
      _instance.insertActiveComponent(defModel.getComponent(0), getContentPane());
    } else {
      _instance.setActiveModel(introModel, true);
      _instance.insertActiveComponent(introModel.getActiveComponent(), getContentPane());
    }

    // show::
    getDialog().setVisible(true);
  }


  /**
   * Null before the constructor runs and after closeWizard.
   */
  public static JDialog getDialog() {
    return _dialog;
  }

  /**
   * Builds a fresh preview panel on each call; the dialog itself is created once, owned by the
   * wizard dialog, and reused after its content is removed.
   */
  protected void displayPreviewPanel() {
    boolean _new = false;

    if (previewDlg == null) {
      previewDlg = new SelfDisposingDialog(_dialog, _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.previewWindowTitle"));
      // As with the wizard, closing the frame goes to closePreviewDialog, which may refuse to
      // close.
      previewDlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      previewDlg.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          closePreviewDialog();
        }
      });
      _new = true;
    } else {
      previewDlg.getContentPane().removeAll();
    }
    previewDlg.getContentPane().setLayout(new BorderLayout());
    // do updateaftermove for the current panel::
    getVisibleComponent().updateAfterRemove();

    // The updateAfterRemove call above writes the visible page's inputs into the holder, so the
    // preview built here reads the current settings.
    final ImportMediaPreviewPanel preview = new ImportMediaPreviewPanel(defaultDataHolder, this, _host);
    preview.updateBeforeInsert();
    previewDlg.getContentPane().add("Center", preview);


    // Only a new dialog is packed and centered; a reused one keeps its size and position.
    if (_new) {
      previewDlg.pack();
      final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

      final int width = previewDlg.getWidth();
      final int height = previewDlg.getHeight();
      final int x = (int) screen.getWidth() / 2 - width / 2;
      final int y = (int) screen.getHeight() / 2 - height / 2;
      previewDlg.setLocation(x, y);
    }

    previewDlg.setVisible(true);
  }

  /**
   * Size and location are read before hiding, so they can be saved in the static holder and reused
   * by the next constructor. Only per-import values are reset; choices such as recursive,
   * alsMedien or the file name format survive into the next run.
   */
  public void closeWizard() {
    final Dimension dlgDim = _dialog.getSize();
    final Point location = _dialog.getLocation();

    _dialog.setVisible(false);
    if (previewDlg != null) {
      previewDlg.setVisible(false);
    }
    WizardPreviewDlg.kill();

    // After these resets getDialog and getPreviewDialog return null and isRunning returns false.
    _dialog = null;
    _instance = null;
    waitComponent = null;
    previewDlg = null;
    propDialogs = null;
    defaultDataHolder.setProperty("wizard-location", location);
    defaultDataHolder.setProperty("wizard-size", dlgDim);
    defaultDataHolder.setProperty("media-uploader", null);
    defaultDataHolder.setProperty("import-objects-model", null);
    defaultDataHolder.setProperty("targetFolder", null);
    // reset language import settings::
    defaultDataHolder.setProperty("import-language", null);
    defaultDataHolder.setProperty("import-resolution", null);
    // reset language listen mapping::
    defaultDataHolder.setProperty("language-mapping", null);
    defaultDataHolder.setProperty("resolution-mapping", null);
  }

  /**
   * Called when an upload ends or should end. A live uploader is interrupted and joined, so no
   * upload is running afterwards; if the join itself is interrupted, the uploader is interrupted
   * again and the method goes on without waiting.
   */
  public void importDone(final boolean closeIfDone) {
    final Thread uploader = (Thread) getProperty("media-uploader");
    if (uploader != null && uploader.isAlive()) {
      try {
        uploader.interrupt();
        uploader.join();
      } catch (InterruptedException ie) {
        uploader.interrupt();
      }
    }
    // check and close something::
    final Boolean val = (Boolean) getProperty("closeIfDone");
    // Closes only when both the caller and the closeIfDone setting ask for it; the setting must be
    // non-null, and initProperties defaults it to true. Otherwise the cancel label and the Finish
    // button return to their idle state.
    if (closeIfDone && val.booleanValue()) {
      closeWizard();
    } else {
      btnCancel.setText(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.btnCancel"));
      btnFinish.setEnabled(true);
    }
  }

  /**
   * Starts the upload of the media objects unless an upload is already running.
   * The cancel button text is changed and the finish button is disabled.
   */
  protected void finishPerformed() {
    // While an uploader is alive Finish does nothing, so a second click cannot start a second
    // upload.
    final Thread uploader = (Thread) getProperty("media-uploader");
    if (uploader == null || uploader.isAlive() == false) {
      btnCancel.setText(_host.getResourceBundle().getString("global_Cancel"));
      btnFinish.setEnabled(false);

      ((ImportPanel) getVisibleComponent()).uploadMediaObjects();
    }
  }


  /**
   * While an upload runs, a confirmed cancel only interrupts the uploader and leaves the wizard
   * open; otherwise a confirmed cancel closes the wizard. Declining does nothing in either case.
   */
  protected void cancelPerformed() {
    final Thread uploader = (Thread) getProperty("media-uploader");
    if (uploader != null && uploader.isAlive()) {
      int option = CMSDialog.showYesNoDialog(_instance,
          _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.windowTitle"),
          _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.cancelImportQuest"));
      // -2: "yes" was chosen
      if (option == CMSDialog.YES) {
        uploader.interrupt();
      }
    } else {
      final int option = CMSDialog.showYesNoDialog(_instance,
          _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.windowTitle"),
          _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.cancelWizardQuest"));
      if (option == CMSDialog.YES) {
        closeWizard();
      }
    }
  }


  /**
   * Page asking whether the names to parse come from file names or from folder names; the choice
   * is kept in asFileNames.
   */
  class FileOrFolderPanel extends WizardComponent {
    JRadioButton b1, b2;

    FileOrFolderPanel(WizardDataHolder holder) {
      super(holder);

      setOpaque(false);
      setLayout(new BorderLayout());


      JPanel centerP = new JPanel(true);
      centerP.setOpaque(false);
      centerP.setLayout(new BoxLayout(centerP, BoxLayout.Y_AXIS));

      // radio buttons
      JPanel labP = new JPanel(true);
      labP.setLayout(new GridLayout(1, 1));
      labP.setOpaque(false);
      final JTextPane label = createTextPane();
      label.setText(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.fileOrFoldernameQuest"));
      Font font = labP.getFont().deriveFont((float) defFontSize);
      labP.add(label);

      ButtonGroup group = new ButtonGroup();
      // Requires asFileNames to be set; initProperties defaults it to true.
      boolean _flag = ((Boolean) MediaImportWizard.this.getProperty("asFileNames")).booleanValue();
      b1 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.filenameOption"), _flag);
      b1.setFont(font);
      // Only b1 has a listener: when b2 is chosen the group deselects b1, and b1's event then
      // stores false.
      b1.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent ev) {
          AbstractButton b = (AbstractButton) ev.getItem();
          MediaImportWizard.this.setProperty("asFileNames", Boolean.valueOf(b.isSelected()));
        }
      });
      b1.setOpaque(false);
      b2 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.foldernameOption"), !_flag);
      b2.setFont(font);
      b2.setOpaque(false);
      group.add(b1);
      group.add(b2);

      JPanel optionP = new JPanel(true);
      optionP.setOpaque(false);
      optionP.setLayout(new GridLayout(2, 1));
      optionP.add(b1);
      optionP.add(b2);


      centerP.add(Box.createGlue());
      centerP.add(labP);
      centerP.add(Box.createGlue());
      centerP.add(Box.createGlue());
      centerP.add(optionP);
      centerP.add(Box.createGlue());
      centerP.add(Box.createGlue());
      centerP.add(Box.createGlue());
      centerP.add(Box.createGlue());

      add(BorderLayout.CENTER, centerP);
    }

    /**
     * Writes the choice back when the page is left, in addition to what the listener stores.
     */
    public void updateAfterRemove() {
      MediaImportWizard.this.setProperty("asFileNames", Boolean.valueOf(b1.isSelected()));
    }

    /**
     * Reloads the buttons from the holder each time the page is shown, so changes made elsewhere
     * are reflected.
     */
    public void updateBeforeInsert() {
      final boolean _flag = ((Boolean) MediaImportWizard.this.getProperty("asFileNames")).booleanValue();
      b1.setSelected(_flag);
      b2.setSelected(!_flag);
    }

  }

  /**
   * return the contained data holder instance.
   */
  public WizardDataHolder getDataHolder() {
    return defaultDataHolder;
  }

  /**
   * @return    Get all the WizardDataHolder properties.
   */
  public Collection<String> getProperties() {
    // These data holder methods all delegate to the static holder, so every instance shares the
    // same values.
    return getDataHolder().getProperties();
  }

  /**
   * @return    Get all WizardDataHolder properties selected for this model
   */
  public List<String> getSelectedProperties() {
    return getDataHolder().getSelectedProperties();
  }

  /**
   * @param   propName String-constant used as key of the given property.
   * @param   value new Object.
   */
  public void setProperty(String propName, Object value) {
    getDataHolder().setProperty(propName, value);
  }

  /**
   * Returns the property object identified by the specified propName.
   * @param   propName String-constant identifying the property to be returned.
   */
  public Object getProperty(String propName) {
    return getDataHolder().getProperty(propName);
  }

  /**
   * Init the properties of the holder.
   */
  private void initProperties() {
    // Registers each setting with its default, the name of the model it belongs to (one of the
    // model names from initComponents, or system for internal values) and a display text. Most
    // texts come from the looked-up bundle; two come from the host bundle.
    final ResourceBundle bundle = LookUp.get(ResourceBundle.class);

    defaultDataHolder.addWizardProperty("exportFolder", null, "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_exportFolder"));

    defaultDataHolder.addWizardProperty("targetFolder", null, "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_importFolder"));

    defaultDataHolder.addWizardProperty("selected.filter", null, "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_FileFilter"));

    // recursive defaults to true, so the import-recursive model is visited unless the user turns
    // it off.
    defaultDataHolder.addWizardProperty("recursive", Boolean.valueOf(true), "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_readRecursive"));

    defaultDataHolder.addWizardProperty("createFolder", Boolean.valueOf(true), "import-recursive",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_ImportFolderStruct"));

    defaultDataHolder.addWizardProperty("alsMedien", Boolean.valueOf(true), "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_ImportAsMedium"));

    defaultDataHolder.addWizardProperty("language-independent", Boolean.valueOf(false), "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_LangIndepenent"));

    // Empty language and resolution defaults; getImportObjects replaces them with "." for
    // language-independent imports or file imports.
    defaultDataHolder.addWizardProperty("import-language", "", "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_ImportLang"));

    defaultDataHolder.addWizardProperty("language-mapping", new Hashtable(), "default",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_LangMapping"));

    defaultDataHolder.addWizardProperty("import-resolution", "", "select-resolution",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_ImportRes"));

    defaultDataHolder.addWizardProperty("resolution-mapping", new Hashtable(), "select-resolution",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.Properties_ResMapping"));

    // The enable rules and getImportObjects unbox doLanguage and doResolution without null checks,
    // so both must keep non-null values.
    defaultDataHolder.addWizardProperty("doLanguage", Boolean.valueOf(true),                       // default = true
        "system", "Recognize languages");

    defaultDataHolder.addWizardProperty("doResolution", Boolean.valueOf(true),                    // default = true
        "system", "Recognize resolutions");
    defaultDataHolder.addWizardProperty("fileNameFormat", null, "system", "Format of file names");

    defaultDataHolder.addWizardProperty("asFileNames", Boolean.valueOf(true), "system", "");


    defaultDataHolder.addWizardProperty("default-font", new Float((float) defFontSize), "system",
        "Default font size");

    defaultDataHolder.addWizardProperty("preview-enabled", Boolean.valueOf(false), "system",
        "generate preview enabled");

    defaultDataHolder.addWizardProperty("closeIfDone", Boolean.valueOf(true), "system",
        bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.CloseIfDone"));

    // Holds the upload thread while one runs; importDone, finishPerformed and cancelPerformed
    // check whether it is alive.
    defaultDataHolder.addWizardProperty("media-uploader", null, "system", "media uploader");

    defaultDataHolder.addWizardProperty("add-media", null, "system",
        _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaAddOption"));

    // Filled by closeWizard and read by the constructor.
    defaultDataHolder.addWizardProperty("wizard-size", null, "system", "wiz dialog size");
    defaultDataHolder.addWizardProperty("wizard-location", null, "system", "wiz location point");
    defaultDataHolder.addWizardProperty("import-objects-model", null, "system", "data model for import objects");

    defaultDataHolder.addWizardProperty("resolution-mismatch-ignore", Boolean.valueOf(false), "system", _host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.ResMismatchIgnore"));
    defaultDataHolder.addWizardProperty("mapping-values-cache", new Vector(), "system", "Vector with Strings");
    defaultDataHolder.addWizardProperty("file.filters", null, "system", "all file filters");
  }


  /**
   * Maps three mutually exclusive choices onto two flags. Recognize languages sets doLanguage true
   * and do not recognize sets it false, both with language-independent false; language-independent
   * sets doLanguage false and language-independent true.
   */
  public WizardComponent getLanguageImportPanel(WizardDataHolder dataHolder) {
    final WizardComponent panel = new WizardComponent(dataHolder);
    panel.setOpaque(false);

    panel.setLayout(new BorderLayout());

    final JPanel centerP = new JPanel(true);
    centerP.setOpaque(false);
    centerP.setLayout(new BoxLayout(centerP, BoxLayout.Y_AXIS));

    // radio buttons
    JPanel labP = new JPanel(true);
    labP.setLayout(new GridLayout(1, 1));
    labP.setOpaque(false);
    final JTextPane label = createTextPane();
    label.setText(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importLanguageQuest"));

    Font font = labP.getFont().deriveFont((float) defFontSize);

    labP.add(label);

    final ButtonGroup group = new ButtonGroup();
    boolean lan = ((Boolean) getProperty("doLanguage")).booleanValue();
    final boolean isIndependent = ((Boolean) getProperty("language-independent")).booleanValue();
    // Initial selection: an independent setting selects only b3, even if doLanguage is still true;
    // otherwise doLanguage decides between b1 and b2. Example: doLanguage true and independent
    // true give b1 false, b2 false, b3 true.
    if (isIndependent && lan == true) {
      lan = false;
    }

    final JRadioButton b1 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.doImportLanguage"), lan);
    b1.setFont(font);
    b1.addItemListener(ev -> {
      final AbstractButton b = (AbstractButton) ev.getItem();
      // Deselection events are ignored, so only the newly selected button writes the flags.
      if (b.isSelected() == false) {
        return;
      }
      setProperty("doLanguage", Boolean.valueOf(b.isSelected()));
      setProperty("language-independent", Boolean.FALSE);
    });
    b1.setOpaque(false);
    if (isIndependent) {
      lan = true;
    }
    final JRadioButton b2 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.dontImportLanguage"), !lan);
    b2.addItemListener(ev -> {
      final AbstractButton b = (AbstractButton) ev.getItem();
      if (b.isSelected() == false) {
        return;
      }
      setProperty("doLanguage", Boolean.valueOf(!b.isSelected()));
      setProperty("language-independent", Boolean.FALSE);
    });
    b2.setFont(font);
    b2.setOpaque(false);
    group.add(b1);
    group.add(b2);

    final JRadioButton b3 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importIndependent"), isIndependent);
    b3.addItemListener(ev -> {
      final AbstractButton b = (AbstractButton) ev.getItem();
      if (b.isSelected() == false) {
        return;
      }
      setProperty("doLanguage", Boolean.valueOf(!b.isSelected()));
      setProperty("language-independent", Boolean.TRUE);
    });
    b3.setFont(font);
    b3.setOpaque(false);
    group.add(b1);
    group.add(b2);
    group.add(b3);

    final JPanel optionP = new JPanel(true);
    optionP.setOpaque(false);
    optionP.setLayout(new GridLayout(3, 1));
    optionP.add(b1);
    optionP.add(b2);
    optionP.add(b3);

    centerP.add(Box.createGlue());
    centerP.add(labP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(optionP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());

    panel.add(BorderLayout.CENTER, centerP);
    return panel;
  }

  /**
   * Read-only pane with a fully transparent background, so the panel behind it shows through; used
   * to hold the wrapping question texts.
   */
  private JTextPane createTextPane() {
    final JTextPane pane = new JTextPane();
    final Font font = pane.getFont().deriveFont((float) defFontSize);
    pane.setFont(font);
    pane.setEditable(false);
    pane.setBackground(new Color(255, 255, 255, 0));
    return pane;
  }

  /**
   * Asks whether the folder structure is recreated; only b1 has a listener, and its deselection
   * event stores false when b2 is chosen.
   */
  public WizardComponent getFolderImportPanel(WizardDataHolder dataHolder) {
    final WizardComponent panel = new WizardComponent(dataHolder);
    panel.setOpaque(false);

    panel.setLayout(new BorderLayout());

    final JPanel centerP = new JPanel(true);
    centerP.setOpaque(false);
    centerP.setLayout(new BoxLayout(centerP, BoxLayout.Y_AXIS));

    // radio buttons
    JPanel labP = new JPanel(true);
    labP.setLayout(new GridLayout(2, 1));
    labP.setOpaque(false);
    final JTextPane label = createTextPane();
    label.setText(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importFolderStructQuest"));
    Font font = labP.getFont().deriveFont((float) defFontSize);

    labP.add(label);

    final ButtonGroup group = new ButtonGroup();
    boolean cf = ((Boolean) getProperty("createFolder")).booleanValue();
    final JRadioButton b1 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importFolderStruct"), cf);
    b1.setFont(font);
    b1.addItemListener(ev -> {
      final AbstractButton b = (AbstractButton) ev.getItem();
      setProperty("createFolder", Boolean.valueOf(b.isSelected()));
    });
    b1.setOpaque(false);
    final JRadioButton b2 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.dontImportFolderStruct"), !cf);
    b2.setFont(font);
    b2.setOpaque(false);
    group.add(b1);
    group.add(b2);

    final JPanel optionP = new JPanel(true);
    optionP.setOpaque(false);
    optionP.setLayout(new GridLayout(2, 1));
    optionP.add(b1);
    optionP.add(b2);

    centerP.add(Box.createGlue());
    centerP.add(labP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(optionP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());

    panel.add(BorderLayout.CENTER, centerP);
    return panel;
  }

  /**
   * Creates a new page on each call; initComponents calls it once.
   */
  public WizardComponent getFileOrFolderPanel(final WizardDataHolder holder) {
    return new FileOrFolderPanel(holder);
  }

  /**
   * Asks whether to import as media or as plain files. The choice is stored in alsMedien, which
   * the resolution, file-or-folder and filename models read to decide whether they are visited.
   */
  public WizardComponent getTargetFormatPanel(final WizardDataHolder holder) {
    final WizardComponent panel = new WizardComponent(holder);
    panel.setOpaque(false);
    panel.setLayout(new BorderLayout());

    final JPanel centerP = new JPanel(true);
    centerP.setOpaque(false);
    centerP.setLayout(new BoxLayout(centerP, BoxLayout.Y_AXIS));

    // radio buttons
    JPanel labP = new JPanel(true);
    labP.setLayout(new GridLayout(1, 1));
    labP.setOpaque(false);
    final JLabel label = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.targetFormatQuest"));

    Font font = label.getFont().deriveFont((float) defFontSize);
    label.setFont(font);
    labP.add(label);

    boolean tf = ((Boolean) holder.getProperty("alsMedien")).booleanValue();
    final JRadioButton b1 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importAsMedium"), tf);
    b1.setFont(font);
    b1.setOpaque(false);
    final JRadioButton b2 = new JRadioButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.importAsFile"), !tf);
    b2.setFont(font);
    b2.setOpaque(false);
    final ButtonGroup group = new ButtonGroup();
    group.add(b1);
    group.add(b2);


    final JPanel optionP = new JPanel(true);
    optionP.setOpaque(false);
    optionP.setLayout(new GridLayout(2, 1));
    optionP.add(b1);
    optionP.add(b2);

    centerP.add(Box.createGlue());
    centerP.add(labP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(optionP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());

    // b1's select and deselect events cover both choices, so b2 needs no listener.
    b1.addItemListener(ae -> {
      final AbstractButton b = (AbstractButton) ae.getItem();
      if (b.isSelected()) {
        setProperty("alsMedien", Boolean.TRUE);
      } else {
        setProperty("alsMedien", Boolean.FALSE);
      }
    });

    panel.add(BorderLayout.CENTER, centerP);
    return panel;
  }

  /**
   * Creates the four inherited wizard buttons with this wizard as their action listener and adds
   * them in the order previous, next, cancel, finish.
   */
  private void initButtons(final JPanel panel, final Insets insets) {
    final ResourceBundle bundle = CMSResourceBundle.getResourceBundle();

    // bundle::
    btnPrev = new FsButton(bundle.getString("de.galbevo.firstspirit.client.wizard.btnPrevious"));
    btnPrev.addActionListener(this);
    btnPrev.setMargin(insets);

    btnNext = new FsButton(bundle.getString("de.galbevo.firstspirit.client.wizard.btnNext"));
    btnNext.addActionListener(this);
    btnNext.setMargin(insets);

    btnFinish = new FsButton(bundle.getString("de.galbevo.firstspirit.client.wizard.btnFinish"));
    btnFinish.addActionListener(this);
    btnFinish.setMargin(insets);

    btnCancel = new FsButton(bundle.getString("de.galbevo.firstspirit.client.wizard.btnCancel"));
    btnCancel.addActionListener(this);
    btnCancel.setMargin(insets);

    panel.add(btnPrev);
    panel.add(btnNext);
    panel.add(btnCancel);
    panel.add(btnFinish);
  }

  /**
   * A preview is offered only on the filename format and import pages; componentRemoved hides it
   * again for the same page types.
   */
  public void componentInserted(WizardComponent component) {
    if (component instanceof FilenameFormatPanel ||
        component instanceof ImportPanel) {
      previewBtn.setVisible(true);
    }
  }

  public void componentRemoved(WizardComponent component) {
    if (component instanceof FilenameFormatPanel ||
        component instanceof ImportPanel) {
      previewBtn.setVisible(false);
    }
  }

  /**
   * Lists the conflict kinds of an invalid object. When both conflicts are flagged, the result is
   * the store text, a comma and the local text. A valid object, or one without a flagged conflict,
   * gets the no-conflict text.
   */
  public static String getObjectConflictStatus(final MediaImportObject obj) {
    final ResourceBundle bundle = CMSResourceBundle.getResourceBundle();
    final StringBuffer status = new StringBuffer();

    if (obj.isValid() == false && obj.hasStoreConflict()) {
      status.append(bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.StoreNameConflict"));
    }
    if (obj.isValid() == false && obj.hasLocalNameConflict()) {
      if (status.length() > 0) {
        status.append(", ");
      }
      status.append(bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.LocalNameConflict"));
    }
    if (status.length() == 0) {
      status.append(bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.NoConflicts"));
    }
    return status.toString();
  }

  /**
   * Builds a text naming what an object lacks in the project. For a language-dependent object
   * every project language is checked. A missing language is listed when languages are recognized;
   * otherwise only the configured import language is listed. For a present language, when
   * resolutions are recognized, each missing resolution is listed as language:uid. A
   * language-independent object checks only resolutions under the "." key and leaves the loop
   * after the first language.
   */
  public static String getObjectStatus(final MediaImportObject obj) {
    final boolean doLanguage = obj.getImportConfig().doLanguages;
    final boolean doResolution = obj.getImportConfig().doResolutions;

    final StringBuilder status = new StringBuilder();

    final GuiHost host = LookUp.get(GuiHost.class);
    final Project project = host.getProject();
    // Example with languages de and en and resolutions A and B, both recognized: an object with
    // de:A only and no en yields "de:B, en", followed by a space and the missing-status text.
    for (final Language language : project.getLanguages()) {
      String _lang = language.getAbbreviation();

      if (obj.hasLanguage(_lang) == false && obj.isLanguageDependent()) {
        if (doLanguage) {
          if (status.length() > 0) {
            status.append(", ");
          }
          status.append(_lang);
        } else {
          if (_lang.equals(obj.getImportConfig().language)) {
            if (status.length() > 0) {
              status.append(", ");
            }
            status.append(_lang);
            // Without resolution recognition, the configured resolution is shown next to the
            // language, as language:resolution.
            if (!doResolution) {
              status.append(':').append(obj.getImportConfig().resolution);
            }
          }
        }
      } else if (doResolution) {
        if (!obj.isLanguageDependent()) {
          _lang = ".";
        }
        for (final Resolution resolution : project.getResolutions()) {
          // A new buffer is used for each resolution, so each missing resolution becomes its own
          // entry.
          final StringBuffer tmp = new StringBuffer();

          if (!obj.hasResolution(_lang, resolution.getUid())) {
            if (tmp.length() > 0) {
              tmp.append(", ");
            }
            tmp.append(resolution.getUid());
          }
          if (tmp.length() > 0) {
            if (status.length() > 0) {
              status.append(", ");
            }
            if (_lang.equals(".")) {
              status.append(tmp.toString());
            } else {
              status.append(_lang).append(':').append(tmp.toString());
            }
          }
        }
      }
      // if lang independent obj the break
      if (obj.isLanguageDependent() == false) {
        break;
      }
    }

    // Independent objects without resolution recognition only need the configured resolution; when
    // that resolution is "." and missing, a single space is appended, which is enough to mark the
    // status as missing.
    if (doResolution == false && obj.isLanguageDependent() == false) {
      // check is obligate resolution available::
      if (!(obj.hasResolution(".", obj.getImportConfig().resolution))) {
        if (!obj.getImportConfig().resolution.equals(".")) {
          if (status.length() > 0) {
            status.append(", ");
          }
          status.append(obj.getImportConfig().resolution);
        } else {
          status.append(' ');
        }
      }
    }

    // An empty text means nothing is missing.
    if (status.length() == 0) {
      status.append("OK");
    } else {
      status.append(' ').append(CMSResourceBundle.getResourceBundle()
          .getString("de.galbevo.firstspirit.client.wizard.mediaimport.missingStatus"));
    }

    return status.toString();
  }

  /**
   * Marks duplicate names among the given objects as local conflicts. The first object with a name
   * is marked free of that conflict; for each later duplicate, whichever of the pair is not
   * selected is marked invalid, and a selected one keeps its state. Example: two objects named a,
   * the second selected: the first becomes invalid and the second is left as it was.
   */
  public static void checkForNameConflicts(final MediaImportObject[] media) {
    final Map<String, MediaImportObject> hash = new HashMap<>();

    for (final MediaImportObject mio : media) {
      if (hash.get(mio.name) == null) {
        hash.put(mio.name, mio);
        mio.setValid(true, MediaImportObject.LOCAL_NAME_CONFLICT);
      } else {
        if (mio.isSelected() == false) {
          mio.setValid(false, MediaImportObject.LOCAL_NAME_CONFLICT);
        }
        final MediaImportObject o = hash.get(mio.name);
        if (o.isSelected() == false) {
          o.setValid(false, MediaImportObject.LOCAL_NAME_CONFLICT);
        }
      }
    }
    hash.clear();
  }


  /**
   * Marks an object as a store conflict when its name, after AccessImplUtil.cleanUpUid, equals the
   * UID of any Media returned by getChildren on the media store root; all other objects are
   * cleared of that conflict.
   */
  public void checkForStoreNameConflicts(final MediaImportObject[] media) {
    final MediaStoreRoot mediaRoot = _host.getMediaStoreRoot();
    final Map<String, Media> hash = new HashMap<>();

    for (final Media current : mediaRoot.getChildren(Media.class, true)) {
      hash.put(current.getUid(), current);
    }

    for (final MediaImportObject aMedia : media) {
      if (hash.get(AccessImplUtil.cleanUpUid(aMedia.name)) == null) {
        aMedia.setValid(true, MediaImportObject.STORE_NAME_CONFLICT);
      } else {
        aMedia.setValid(false, MediaImportObject.STORE_NAME_CONFLICT);
      }
    }
    hash.clear();
  }

  public static boolean isRunning() {
    return _instance != null;
  }

  /**
   * Reads the source folder with the current holder settings and returns the objects to import,
   * with their conflict flags set. It first forces dependent flags: a language-independent import
   * sets the language to "." and turns off language recognition, and a file import sets the
   * resolution to "." and turns off resolution recognition. These writes stay in the holder.
   */
  public MediaImportObject[] getImportObjects(final WizardDataHolder dataHolder, final MediaImportObject[] oldMedia) {
    System.out.println("init read&check objects : free : " + sizeToString(Runtime.getRuntime().freeMemory()) + " ,total : " + sizeToString(Runtime.getRuntime().totalMemory()));

    final boolean _asFileNames = ((Boolean) dataHolder.getProperty("asFileNames")).booleanValue();

    final boolean lanDependent = !((Boolean) dataHolder.getProperty("language-independent")).booleanValue();
    final boolean asFile = !((Boolean) dataHolder.getProperty("alsMedien")).booleanValue();

    if (!lanDependent) {
      dataHolder.setProperty("import-language", ".");
      dataHolder.setProperty("doLanguage", false);
    }
    if (asFile) {
      dataHolder.setProperty("import-resolution", ".");
      dataHolder.setProperty("doResolution", false);
    }
    final String quellPath = (String) dataHolder.getProperty("exportFolder");
    final boolean doLanguage = ((Boolean) dataHolder.getProperty("doLanguage")).booleanValue();
    final boolean doResolution = ((Boolean) dataHolder.getProperty("doResolution")).booleanValue();
    final boolean recursive = ((Boolean) dataHolder.getProperty("recursive")).booleanValue();
    final boolean importFolderStruct = ((Boolean) dataHolder.getProperty("createFolder")).booleanValue();
    final String _res = (String) dataHolder.getProperty("import-resolution");
    final String _lang = (String) dataHolder.getProperty("import-language");
    final Hashtable map = (Hashtable) dataHolder.getProperty("language-mapping");
    final Hashtable mapr = (Hashtable) dataHolder.getProperty("resolution-mapping");

    final FileFilter fileFilter = (FileFilter) dataHolder.getProperty("selected.filter");
    MediaImportObject[] medien;
    // The file name format is used only when something is parsed from file names. Example: a media
    // import with doResolution true and asFileNames true takes the format branch; a folder-name
    // choice, or nothing to recognize, takes the plain reader call.
    if ((asFile && !doLanguage) ||
        (!asFile && !doResolution && !doLanguage) ||
        !_asFileNames) {
      medien = new DefaultImportWizReader().getObjectsToImport(quellPath, doLanguage, doResolution, _lang, _res, map, mapr, fileFilter, recursive, importFolderStruct);
    } else {
      final String filenameFormat = (String) dataHolder.getProperty("fileNameFormat");
      medien = new DefaultImportWizReader().getObjectsToImport(quellPath, doLanguage, doResolution, _lang, _res, map, mapr, fileFilter, recursive, filenameFormat, importFolderStruct);
    }
    // A null result becomes an empty array, so the code below always has an array.
    if (medien == null) {
      medien = new MediaImportObject[0];
    }

    final Boolean add = (Boolean) dataHolder.getProperty("add-media");
    // With add-media set, the new objects are appended after the previous ones. count ends the
    // first loop at oldMedia.length - 1, so the pre-increment writes the first new object at index
    // oldMedia.length; e.g. 2 old and 3 new objects fill indexes 0-1, then 2-4.
    if (add != null && add.booleanValue() && oldMedia != null && oldMedia.length > 0) {
      int count = oldMedia.length + medien.length;
      final MediaImportObject[] allMedia = new MediaImportObject[count];

      for (int i = 0; i < oldMedia.length; i++) {
        allMedia[i] = oldMedia[i];
        count = i;
      }
      for (final MediaImportObject aMedien : medien) {
        allMedia[++count] = aMedien;
      }

      medien = allMedia;
    }

    // Store conflicts are checked before local ones; both checks run over the merged array.
    checkForStoreNameConflicts(medien);
    checkForNameConflicts(medien);
    return medien;
  }

  /**
   * Formats a byte count with its unit, cutting the text to two decimals rather than rounding.
   * Example: 2000 gives 1.953125, cut at dot + 3 to "1.95 kb"; 1536 gives "1.5 kb"; 500 has no dot
   * and gives "500 byte(s)".
   */
  public static String sizeToString(long size) {
    String string, type;

    if (size < 1024) {
      string = String.valueOf(size);
      type = "byte(s)";
    } else {
      double s = size / 1024d;

      if (s < 1024) {
        string = String.valueOf(s);
        type = "kb";
      } else {
        string = String.valueOf(s / 1024);
        type = "MB";
      }
    }

    int dot = string.lastIndexOf('.');

    if (dot + 3 < string.length() && dot != -1) {
      return string.substring(0, dot + 3) + ' ' + type;
    }
    return string + ' ' + type;
  }

  /**
   * Splits a list of extensions separated by commas, semicolons or whitespace and puts a dot in
   * front of each one that lacks it. Example: "jpg, .png;gif" gives .jpg, .png, .gif; an empty or
   * blank string gives an empty array.
   */
  public static String[] stringToExt(String s) {
    s = s.replace(',', ' ');
    s = s.replace(';', ' ');
    StringTokenizer tokenizer = new StringTokenizer(s);
    // countTokens is taken before any token is read, so the array size matches the loop.
    String[] extns = new String[tokenizer.countTokens()];
    int i = 0;

    while (tokenizer.hasMoreTokens()) {
      extns[i] = tokenizer.nextToken().trim();
      if (!extns[i].startsWith(".")) {
        extns[i] = '.' + extns[i];
      }
      i++;
    }
    return extns;
  }

  /**
   * Blocks the caller until the image has finished loading, using a shared Canvas as the tracker's
   * component; an interrupt ends the wait early and is not reported.
   */
  public static void waitForImage(Image image) {
    if (waitComponent == null) {
      waitComponent = new Canvas();
    }
    MediaTracker mediatracker = new MediaTracker(waitComponent);
    mediatracker.addImage(image, 0);
    try {
      mediatracker.waitForAll();
    } catch (InterruptedException e) {

    }
  }

  /**
   * When the import table has rows but none is selected for import, the user must confirm with OK
   * before the dialog closes; any other answer keeps it open and in front. Closing disposes the
   * owned property dialogs first, then the preview dialog itself; previewDlg still refers to it,
   * so displayPreviewPanel reuses it.
   */
  public static void closePreviewDialog() {
    final ImportDataModel dModel = (ImportDataModel) defaultDataHolder.getProperty("import-objects-model");

    if (dModel != null && dModel.getRowCount() > 0 &&
        dModel.getObjectsToImport().length < 1) {
      final int _result = CMSDialog.showOkCancelDialog(getDialog(), "IMPORT", CMSResourceBundle.getResourceBundle()
          .getString("de.galbevo.firstspirit.client.wizard.mediaimport.NothingToImport"));
      // -4: "ok" was chosen
      if (_result != CMSDialog.OK) {
        previewDlg.toFront();
        return;
      }
    }
    final Window[] childs = previewDlg.getOwnedWindows();
    if (childs != null) {
      for (Window child : childs) {
        child.dispose();
      }
    }
    previewDlg.setVisible(false);
    previewDlg.dispose();
  }

  /**
   * Shows at most one property dialog per import object. An open dialog, found by object identity,
   * is brought to the front; otherwise a new dialog owned by the preview dialog is opened at the
   * given location and registered.
   */
  public static void displayImportObjectProperties(MediaImportObject object, Point location,
                                                   WizardDataHolder dataHolder) {
    boolean found = false;
    if (propDialogs != null) {
      for (ImportObjPropsDlg dlg : propDialogs) {
        if (dlg != null && object == dlg.mediaObj) {
          dlg.toFront();
          found = true;
          break;
        }
      }
    }

    // open new dialog
    if (!found) {
      final ImportDataModel model = (ImportDataModel) dataHolder.getProperty("import-objects-model");
      // The object counts as locally unique when the import model holds at most one object with
      // its name; this requires the import-objects-model property to be set.
      boolean local_unique = model.getObjectsWithName(object.name).length <= 1;

      final ImportObjPropsDlg dialog = new ImportObjPropsDlg(previewDlg, object, local_unique);
      dialog.setLocation(location);
      dialog.setVisible(true);
      addPropDialog(dialog);
    }
  }
}
