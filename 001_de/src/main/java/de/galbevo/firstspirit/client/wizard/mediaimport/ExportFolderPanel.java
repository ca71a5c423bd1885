/*
 * Wizard page where the user picks a source folder or file in an embedded JFileChooser, turns
 * recursive import on or off, and adds extension filters typed into a text field. All state goes
 * through the wizard's data holder under the keys "exportFolder", "recursive", "createFolder",
 * "file.filters", "selected.filter" and "alsMedien". updateBeforeInsert copies those values into
 * the chooser when the page is entered, and restores saved filters only once per panel instance.
 * updateAfterRemove writes the chosen folder and the current filter list back when the page is
 * left. When the project enforces media extension or size checks, one MediaConstraintsFileFilter
 * replaces every filter and updateBeforeInsert returns at once.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.ImagePreview;
import de.galbevo.firstspirit.common.gui.MediaConstraintsFileFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Wizard panel for choosing the folder and the file filters of the media import.
 */
public class ExportFolderPanel extends WizardComponent {
  /**
   * The <CODE>JFileChooser</CODE> component.
   */
  JFileChooser fileChooser;

  /**
   * <CODE>FsTextField</CODE> for entering additional file filters.
   */
  protected FsTextField extnsField;

  /**
   * Holds the "createFolder" value saved when the recursive box was unchecked, so checking it
   * again restores that value; it starts as true.
   */
  private boolean oldCreateFoldersVal = true;
  private JCheckBox recBox;
  /**
   * Set after the first filter restore in updateBeforeInsert, so that entering the page again does
   * not re-add the saved filters.
   */
  private boolean extensionsRestored = false;

  /**
   * The project is read once at construction. Its media constraint flags decide the filter setup
   * in the constructor and whether updateBeforeInsert does anything.
   */
  private transient Project _project = LookUp.get(GuiHost.class).getProject();

  /**
   * Default Constructor.
   */
  public ExportFolderPanel() {
    this(null);
  }

  /**
   * Constructor for panel with data holder.
   * 
   * @param holder the data holder
   */
  public ExportFolderPanel(WizardDataHolder holder) {
    super(holder);
    ResourceBundle bundle = LookUp.get(ResourceBundle.class);
    JPanel optionP = new JPanel(true);
    optionP.setOpaque(false);
    optionP.setLayout(new FlowLayout(FlowLayout.LEFT));
    extnsField = new FsTextField(8);
    extnsField.setOpaque(false);

    JLabel extLab =
        new JLabel(
            bundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.AddFileFilterMsg"));

    extLab.setOpaque(false);
    recBox =
        new JCheckBox(
            bundle
                .getString("de.galbevo.firstspirit.client.wizard.mediaimport.importFileStruct"));

    recBox.setOpaque(false);
    recBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Unchecking saves the current "createFolder" value and forces it to false; checking
        // restores the saved value. The cast assumes "createFolder" holds a non-null Boolean,
        // otherwise unboxing throws.
        boolean val = ((AbstractButton) ae.getSource()).isSelected();
        if (!val) {
          oldCreateFoldersVal =
              (Boolean) ExportFolderPanel.this.getDataHolder().getProperty("createFolder");
          ExportFolderPanel.this.getDataHolder().setProperty("createFolder", false);
        } else {
          ExportFolderPanel.this.getDataHolder().setProperty("createFolder", oldCreateFoldersVal);
        }
        ExportFolderPanel.this.getDataHolder().setProperty("recursive", val);
      }
    });

    optionP.add(recBox);
    optionP.add(extLab);
    optionP.add(extnsField);
    fileChooser = new JFileChooser();
    // Makes every text field inside the chooser read-only, so a selection can only be made by
    // browsing.
    disableTextComponent(fileChooser);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fileChooser.setControlButtonsAreShown(false);
    // With constraints on, the chooser's first built-in filter is wrapped by the constraint filter
    // and every other filter is removed. Accept-all is turned off and the extension field is
    // disabled, so the user cannot add filters of their own.
    if (_project.isMediaExtensionCheckEnabled() || _project.isMediaSizeLimitEnabled()) {
      FileFilter mediaConstraintsFilter =
          new MediaConstraintsFileFilter(_project, true, fileChooser.getChoosableFileFilters()[0]);
      MediaConstraintsFileFilter.removeAllFileFilter(fileChooser);
      fileChooser.addChoosableFileFilter(mediaConstraintsFilter);
      fileChooser.setAcceptAllFileFilterUsed(false);
      this.extnsField.setEnabled(false);
    }
    // Recursively makes the chooser's subcomponents non-opaque, except JList instances.
    customize(fileChooser, false);
    setLayout(new BorderLayout());
    add(BorderLayout.CENTER, fileChooser);
    add(BorderLayout.SOUTH, optionP);
    extnsField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Pressing Enter adds the typed text as a filter with an empty description; addFilter
        // drops it if a filter with the same description already exists.
        String filt = extnsField.getText();
        if (filt == null) {
          return;
        }
        addFilter(filt, "");
      }
    });
  }

  /**
   * Disable all text components in filechooser
   */
  private void disableTextComponent(Container parent) {
    Component[] c = parent.getComponents();
    for (Component component : c) {
      if (component instanceof JTextField) {
        ((JTextField) component).setEditable(false);
      }
      // Recursion reaches text fields nested at any depth inside the chooser's panels.
      if (((Container) component).getComponentCount() > 0) {
        disableTextComponent((Container) component);
      }
    }
  }

  private void addFilter(String filter, String desc) {
    // The description becomes desc + " ( " + trimmed text + " )". For example, "" and " .jpg .png"
    // give " ( .jpg .png )". The filter list is saved to the data holder right away, so typed
    // filters survive leaving the page.
    String[] extns = MediaImportWizard.stringToExt(filter);
    MyFileFilter ffilter = new MyFileFilter();
    ffilter.setDescription(desc, filter.trim());
    for (String extn : extns) {
      ffilter.addExtension(extn);
    }
    addFilter(ffilter);
    saveFileFilters();
  }

  /**
   * Foreign filters are wrapped in MyFileFilter so that saved arrays hold one type. A filter is
   * added only if no choosable filter has an equal description, which keeps restored or re-typed
   * filters from appearing twice.
   */
  private void addFilter(FileFilter filter) {
    MyFileFilter myFilter;
    if (!(filter instanceof MyFileFilter)) {
      myFilter = new MyFileFilter(filter);
    } else {
      myFilter = (MyFileFilter) filter;
    }
    FileFilter[] filters = fileChooser.getChoosableFileFilters();
    boolean found = false;
    for (FileFilter filter1 : filters) {
      if (myFilter.getDescription().equals(filter1.getDescription())) {
        found = true;
        break;
      }
    }
    if (!found) {
      fileChooser.addChoosableFileFilter(myFilter);
    }
  }

  private void saveFileFilters() {
    FileFilter[] filters = fileChooser.getChoosableFileFilters();
    // The index of the active filter is found by identity; if none matches, entry 0 is stored as
    // the selection.
    int selIdx = 0;
    for (int i = 0; i < filters.length; i++) {
      if ((filters[i]) == fileChooser.getFileFilter()) {
        selIdx = i;
      }
      if ((filters[i]) == (fileChooser.getAcceptAllFileFilter())) {
        // Only the accept-all entry in the copied array is wrapped, and only once. The chooser
        // itself is not changed.
        if (!(filters[i] instanceof MyFileFilter)) {
          filters[i] = new MyFileFilter(fileChooser.getAcceptAllFileFilter());
        }
      }
    }
    // The selected entry is read after the replacement, so if accept-all was active, the stored
    // selection is its wrapper.
    getDataHolder().setProperty("selected.filter", filters[selIdx]);
    getDataHolder().setProperty("file.filters", filters);
  }

  private void customize(Component cont, boolean val) {
    if (cont instanceof JComponent && !(cont instanceof JList)) {
      ((JComponent) cont).setOpaque(val);
    }
    if (cont instanceof Container) {
      int count = ((Container) cont).getComponentCount();
      for (int i = 0; i < count; i++) {
        Component comp = ((Container) cont).getComponent(i);
        customize(comp, val);
      }
    }
  }

  @Override
  public void updateAfterRemove() {
    // If a plain file is selected, its parent folder is stored, because the property names a
    // folder. The same folder is passed to a CMSFileChooser created for the project. Filters are
    // saved even when nothing is selected.
    File f = fileChooser.getSelectedFile();
    if (f != null) {
      if (f.isFile()) {
        f = f.getParentFile();
      }
      getDataHolder().setProperty("exportFolder", (f == null) ? null : f.getAbsolutePath());
      CMSFileChooser.create(_project, false).setCurrentDirectory(f);
    }
    saveFileFilters();
  }

  @Override
  public void updateBeforeInsert() {
    // Under media constraints nothing is restored from the data holder, and the constrained filter
    // from the constructor stays in effect.
    if (_project.isMediaExtensionCheckEnabled() || _project.isMediaSizeLimitEnabled()) {
      return;
    }
    String exportF = (String) getDataHolder().getProperty("exportFolder");
    if (exportF != null) {
      File f = new File(exportF);
      if (f != null) {
        fileChooser.setSelectedFile(f);
      }
    } else {
      // With no stored folder, the selection starts at the current directory of
      // CMSFileChooser.create().
      fileChooser.setSelectedFile(CMSFileChooser.create().getCurrentDirectory());
    }
    // Both casts assume "recursive" and "alsMedien" hold non-null Booleans.
    boolean sel = (Boolean) getDataHolder().getProperty("recursive");
    recBox.setSelected(sel);
    boolean preview = (Boolean) getDataHolder().getProperty("alsMedien");
    // The image preview accessory is created only when it is missing, so it is not rebuilt on
    // every entry; it is removed when "alsMedien" is false.
    if (preview && fileChooser.getAccessory() == null) {
      fileChooser.setAccessory(new ImagePreview(fileChooser));
    } else if (!preview) {
      fileChooser.setAccessory(null);
    }
    if (!extensionsRestored) {
      FileFilter[] filters = (FileFilter[]) getDataHolder().getProperty("file.filters");
      if (filters == null) {
        // On the first visit with no saved filters, the default filter from the resource bundle is
        // added, but accept-all is left as the active filter.
        addFilter(CMSResourceBundle.getResourceBundle().getString(
            "de.galbevo.firstspirit.client.wizard.mediaimport.defFileFilter"), CMSResourceBundle
                .getResourceBundle().getString(
                    "de.galbevo.firstspirit.client.wizard.mediaimport.defFileFilterDesc"));
        fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
      } else {
        for (FileFilter filter : filters) {
          addFilter(filter);
        }
      }
      FileFilter selFilter = (FileFilter) getDataHolder().getProperty("selected.filter");
      if (selFilter != null) {
        fileChooser.setFileFilter(selFilter);
      }
      extensionsRestored = true;
    }

  }

  /**
   * True only when a selection exists and it is a directory; a selected plain file counts as
   * invalid.
   */
  private boolean checkValidity() {
    if (fileChooser.getSelectedFile() == null) {
      return false;
    }
    File f = new File(fileChooser.getSelectedFile().getAbsolutePath());
    return f != null && f.isDirectory();
  }

  /**
   * Own FileFilter class for displaying extensions.
   */
  public class MyFileFilter extends FileFilter {
    /**
     * Extensions are matched as case-insensitive name suffixes.
     */
    Vector extensions = new Vector();
    String description;
    /**
     * When set, the wrapped filter decides acceptance, and the extensions are ignored.
     */
    FileFilter filter;

    MyFileFilter(FileFilter f) {
      this.filter = f;
    }

    MyFileFilter() {
    }

    public void addExtension(String ext) {
      extensions.add(ext);
    }

    @Override
    public boolean accept(java.io.File f) {
      // Delegation comes first. Directories are always accepted so that the user can still
      // navigate. Files are then compared in English lower case, so "Photo.JPG" matches ".jpg".
      // With an empty extension list, every file is rejected.
      if (filter != null) {
        return filter.accept(f);
      }
      if (f.isDirectory()) {
        return true;
      }
      boolean valid = false;
      for (Object extension : extensions) {
        if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(((String) extension).toLowerCase(Locale.ENGLISH))) {
          valid = true;
          break;
        }

      }
      return valid;
    }

    @Override
    public String toString() {
      return (filter == null) ? getDescription() : filter.getDescription();
    }

    public void setDescription(String desc, String filter) {
      // The parameter shadows the field and is used only as display text.
      this.description = desc + " ( " + filter + " )";
    }

    @Override
    public String getDescription() {
      // Falls back to the wrapped filter's description. A filter built with the no-argument
      // constructor therefore needs setDescription before this is called.
      return (description == null) ? filter.getDescription() : description;
    }

  }
}
