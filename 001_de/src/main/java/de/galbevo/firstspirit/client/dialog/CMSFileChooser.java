package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SuffixFileFilter;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.MediaConstraintsFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * CMSFileChooser
 */
public class CMSFileChooser extends JFileChooser {
  /**
   * Static state is shared by all choosers; each create() call overwrites _instance and resets
   * _result.
   */
  static CMSFileChooser _instance;
  /**
   * The last directory shown is remembered across choosers; every show method writes it back after
   * the modal dialog closes.
   */
  static File           _workingDir;
  static JDialog        _dialog;
  static int            _result;
  static FileFilter     _fileFilter;

  CMSFileChooser() {
    // Children are made non-opaque so the background panel that initDialog wraps around the
    // chooser shows through; JLists stay opaque.
    setAllChildsOpaque( this, false );
  }

  public CMSFileChooser( File baseDir, FileSystemView fileSystemView ) {
    super( baseDir, fileSystemView );
    setAllChildsOpaque( this, false );
  }

  /**
   * Liefert eine Instanz des CMSFileChoosers.
   *
   * @return Instanz des CMSFileChoosers.
   *
   * @deprecated Use {@link #create()} instead (static method).
   */
  @Deprecated
  public static JFileChooser getInstance() {
    return create();
  }
  
  /**
   * Creates a JFileChooser which is not null but fits all
   * necessary properties.
   *
   * @return A newly created JFileChooser (powered by CMS).
   */
  public static JFileChooser create() {
    EventDispatchThreadHelper.assertInEDT();
  
    _instance = new CMSFileChooser();
    if( _workingDir != null ) {
      _instance.setCurrentDirectory( _workingDir );
    }
    _result = JFileChooser.CANCEL_OPTION;
    return _instance;
  }
  
  private String getCorrectFileName(SuffixFileFilter filter, String fileName) {
    String result = fileName;
    // The suffix is compared with the name in lower case, using the English locale so the result
    // does not depend on the default locale. For example, with suffix "png", "Logo.PNG" is kept
    // unchanged, while "logo.jpg" becomes "logo.png" once the old extension is replaced.
    if(!result.toLowerCase(Locale.ENGLISH).endsWith('.' + filter.getSuffix())) {
      final Pair<String, String> nameAndExtension = FilenameCleaner.calculateNameAndExtension(fileName);
      // Trailing dots are stripped from the base name so that appending the suffix does not
      // produce "name..png".
      result = StringUtil.removeTrailingChar(nameAndExtension.getKey(), '.') + '.' + filter.getSuffix();
    }
    return result;
  }
  
  @Override
  public File getSelectedFile() {
    File selectedFile = super.getSelectedFile();
    // The name is corrected only in save mode and only when the active filter is a
    // SuffixFileFilter; open and custom dialogs return the name exactly as chosen.
    if(getDialogType() == SAVE_DIALOG && getFileFilter() instanceof SuffixFileFilter && selectedFile != null) {
      SuffixFileFilter fileFilter = (SuffixFileFilter)getFileFilter();
      String correctFileName = getCorrectFileName(fileFilter, selectedFile.getName());
      selectedFile = new File(selectedFile.getParentFile(), correctFileName);
    }
    return selectedFile;
  }
  
  @Override
  public void setFileFilter(FileFilter filter) {
    super.setFileFilter(filter);
  
    if (getDialogType() == SAVE_DIALOG && filter instanceof SuffixFileFilter) {
      // In save mode a suffix filter is also added to the choosable list, so it is covered by the
      // listeners that initializeSuffixFileFilters installs.
      addChoosableFileFilter(filter);
    }
  }
  
  /**
   * Sets the dialogs wroking directory. This directory is used
   * at the next call of one of the methods to open the filechooser.
   *
   * @param dirName The working directory.
   */
  public static void setWorkingDir( File dirName ) {
    _workingDir = dirName;
  }

  /**
   * Creates a JFileChooser which is not null but fits all
   * necessary properties.
   *
   * @param project Project of media access
   * @param isFile Passed on to the media constraints filter; if false, the filter
   *               is installed even without active media checks.
   *
   * @return A newly created JFileChooser (powered by CMS).
   */
  public static JFileChooser create(Project project, boolean isFile) {

    EventDispatchThreadHelper.assertInEDT();

    _instance = new CMSFileChooser();
    if( _workingDir != null ) {
      _instance.setCurrentDirectory( _workingDir );
    }

    _result = JFileChooser.CANCEL_OPTION;

    // A filter is installed when the project has an extension check or a size limit enabled, or
    // when isFile is false.
    if(project != null && (project.isMediaExtensionCheckEnabled() || project.isMediaSizeLimitEnabled() || !isFile)) {
      _instance.addMediaConstraintsFileFilter(project, isFile);
    }

    return _instance;
  }
  
  /**
   * Creates a JFileChooser which is not null but fits all
   * necessary properties.
   *
   * @param project Project of media access.
   * @param isFile Passed on to {@link #create(Project, boolean)}.
   * @param userService User service of project
   * @param remoteUpload If true and a user service is given, the project of the
   *                     user service is used.
   *
   * @return A newly created JFileChooser (powered by CMS).
   */
  public static JFileChooser create( Project project, boolean isFile, UserService userService,
                                     boolean remoteUpload ) {
    if(userService != null && remoteUpload) {
      project = userService.getProject();
    }
    return create(project, isFile);
  }

  private FileFilter addMediaConstraintsFileFilter(Project project, boolean isFile) {
    final FileFilter mediaConstraintsFilter = new MediaConstraintsFileFilter(project, isFile, _instance.getAcceptAllFileFilter());
    // Both the accept-all filter and any existing filters are removed, so the media-constraints
    // filter becomes the only choice.
    _instance.setAcceptAllFileFilterUsed(false);
    MediaConstraintsFileFilter.removeAllFileFilter(_instance);
    
    _instance.addChoosableFileFilter(mediaConstraintsFilter);
    return mediaConstraintsFilter;
  }

  private void initDialog(Component parent, String title, String approveButtonText)
  {
    // A null parent, or one with no Window ancestor, gives a null owner.
    Window owner = parent instanceof Window ? (Window)parent : (Window)SwingUtilities.getAncestorOfClass( Window.class, parent);
    
    // The result is reset first, so closing the dialog without approving or cancelling reports
    // CANCEL_OPTION.
    _result = JFileChooser.CANCEL_OPTION;
    _dialog = new SelfDisposingDialog( owner, true );

    _dialog.getContentPane().setLayout(new BorderLayout());

    final BgrdPanel imgP = new BgrdPanel(new BorderLayout());
    imgP.add( BorderLayout.CENTER, this );

    _dialog.getContentPane().add( BorderLayout.CENTER, imgP );

    _dialog.pack();

    if(approveButtonText != null) {
      setApproveButtonText( approveButtonText );
    }
    if(title == null) {
      title = getUI().getDialogTitle( this );
    }

    // The height is increased by 15 % beyond the packed size. For example, a packed height of 400
    // becomes 460.
    _dialog.setSize( _dialog.getWidth(), (int) (_dialog.getHeight() * 1.15) );
    _dialog.setLocationRelativeTo( owner );
    _dialog.setTitle( title );

    // The _dialog is modal, thus the call blocks until the dialog closes!!!
    _dialog.setVisible( true );
  }
  
  /**
   * Popup a "Open File" file chooser dialog. Note usage of blocking dialog pattern.
   *
   * @param parent the parent component of the dialog;
   *               can be <code>null</code>;
   *               see <code>showDialog</code> for details
   *
   * @return the return state of the file chooser on popdown:
   *         <ul>
   *         <li>JFileChooser.CANCEL_OPTION</li>
   *         <li>JFileChooser.APPROVE_OPTION</li>
   *         </ul>
   */
  public int showOpenDialog(Component parent) {
    setDialogType( OPEN_DIALOG );
    initDialog( parent, null, null );
    _workingDir = getCurrentDirectory();

    // The accessory is dropped once the dialog has closed, so it does not carry over to this
    // reused instance.
    _instance.setAccessory(null);
    return _result;
  }

  /**
   * Popup a "Save File" file chooser dialog. Note usage of blocking dialog pattern.
   *
   * @param parent the parent component of the dialog;
   *               can be <code>null</code>;
   *               see <code>showDialog</code> for details
   *
   * @return the return state of the file chooser on popdown:
   *         <ul>
   *         <li>JFileChooser.CANCEL_OPTION</li>
   *         <li>JFileChooser.APPROVE_OPTION</li>
   *         </ul>
   */
  public int showSaveDialog(Component parent) {
    // This runs before the dialog opens; each call adds more listeners to the same instance.
    initializeSuffixFileFilters();
  
    setDialogType( SAVE_DIALOG );
    initDialog( parent, null, null );
    _workingDir = getCurrentDirectory();

    _instance.setAccessory(null);
    return _result;
  }
  
  /**
    * initialize Filters for file suffix
    */
  private void initializeSuffixFileFilters() {
    if(!(getUI() instanceof BasicFileChooserUI)) {
      return;
    }
    
    final BasicFileChooserUI ui = (BasicFileChooserUI)getUI();
    final FileFilter[] choosableFileFilters = getChoosableFileFilters();
    for(final FileFilter filter : choosableFileFilters) {
      if(filter instanceof SuffixFileFilter) {
        final SuffixFileFilter suffixFileFilter = (SuffixFileFilter) filter;
        addPropertyChangeListener(FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // The file name is rewritten only when this particular suffix filter is the one being
            // selected.
            if (evt.getNewValue() == filter) {
              ui.setFileName(getCorrectFileName(suffixFileFilter, ui.getFileName()));
            }
          }
        });
      }
    }
  }

  /**
   * Popup a "Custom File Operation" file chooser dialog. Note usage of blocking dialog pattern.
   *
   * @param parent the parent component of the dialog;
   *               can be <code>null</code>;
   *               see <code>showDialog</code> for details
   * @param approveButtonText the text of the <code>ApproveButton</code>
   * @param dialogTitle - the title of the dialog
   * @return the return state of the file chooser on popdown:
   *         <ul>
   *         <li>JFileChooser.CANCEL_OPTION</li>
   *         <li>JFileChooser.APPROVE_OPTION</li>
   *         </ul>
   */
  public int showDialog(Component parent, String approveButtonText, String dialogTitle) {
    setDialogType( CUSTOM_DIALOG );
    initDialog( parent, dialogTitle, approveButtonText );
    _workingDir = getCurrentDirectory();

    _instance.setAccessory(null);
    return _result;
  }

  /**
   * The given component and all teh childs in the
   * container tree are set to the given non opaque
   * value to be shown on the backGround image.
   *
   * @param cont    the component on the tree structure to set to the value val
   * @param val     he value to be set
   */
  private void setAllChildsOpaque(Component cont, boolean val)
  {
    cont.setForeground( Color.black );

    if((cont instanceof JComponent) && !(cont instanceof JList)) {
      ((JComponent) cont).setOpaque(val);
    }

    if(cont instanceof Container) {
      int count = ((Container)cont).getComponentCount();

      for(int i = 0; i < count; i++) {
        Component comp = ((Container)cont).getComponent(i);

        setAllChildsOpaque(comp, val);
      }
    }
  }

  // always use the default locale instead of the component's locale
  public Locale getLocale()
  {
    // Swing asks for this locale when building the UI, so the labels follow the JVM default rather
    // than the component setting.
    return Locale.getDefault();
  }

  public void approveSelection() {
    _result = JFileChooser.APPROVE_OPTION;

    // Approval only records the result and hides the modal dialog; hiding it is what makes
    // initDialog return.
    _dialog.setVisible( false );
  }
  /**
   * If a component calls cancelSelection, it should call this
   * method to remove any seletions. Subclasses may override this
   * method to perform additional operations related to a cancel.
   */
  public void cancelSelection() {
    // The superclass fires its cancel event first, and then the result is recorded and the modal
    // dialog is released.
    super.cancelSelection();

    _result = JFileChooser.CANCEL_OPTION;

    _dialog.setVisible( false );
  }

  /**
   * Creates a JFileChooser which is not null but fits all
   * necessary properties.
   *
   * @param baseDir The base dir used with the current file system.
   * @param fileSystemView The used filesystem.
   *
   * @return A newly created JFileChooser (powered by CMS).
   */
  public static JFileChooser create(File baseDir, FileSystemView fileSystemView) {
    EventDispatchThreadHelper.assertInEDT();

    _instance = new CMSFileChooser( baseDir, fileSystemView );
    if( _workingDir != null ) {
      _instance.setCurrentDirectory( _workingDir );
    }

    _result = JFileChooser.CANCEL_OPTION;

    return _instance;
  }
}
