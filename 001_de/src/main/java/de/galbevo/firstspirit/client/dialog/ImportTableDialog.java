package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.Localizer;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.ui.TranslucentRadioButton;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog to import a table from a delimited text file or an XML file.
 */
public class ImportTableDialog extends SelfDisposingDialog implements ActionListener, DocumentListener {

  /**
   * Button to confirm
   */
  private JButton btnOk;
  /**
   * Button to cancel
   */
  private JButton btnCancel;
  /**
   * Button to call the file chooser
   */
  private JButton btnChooseFileName;
  /**
   * Buttonto choose the encoding
   */
  private JButton btnChooseEncoding;
  /**
   * RadioButton to select a semicolon as separator
   */
  private TranslucentRadioButton btnSemikolon;
  /**
   * RadioButton to select a comma as separator
   */
  private TranslucentRadioButton btnComma;
  /**
   * RadioButton to select blank as separator
   */
  private TranslucentRadioButton btnSpace;
  /**
   * RadioButton to select tabulator as separator
   */
  private TranslucentRadioButton btnTab;
  /**
   * RadioButton for XML
   */
  private TranslucentRadioButton btnXML;


  /**
   * Constant for imports of delimited text
   */
  public static final int TEXT = 0;

  /**
   * Constant for imports of XML
   */
  public static final int XML = 1;


  /**
   * Edit control to display the filename of the source file
   */
  private FsTextField edtFileName;
  /**
   * Edit control to display the encoding
   */
  private FsTextField edtEncoding;

  /**
   * Store the separator
   */
  private String delimiter;
  /**
   * Stores the import-type
   */
  private int type = TEXT;
  /**
   * Flag whether the user confirmed or canceled the dialog
   */
  private boolean isOk = false;
  /**
   * Static String with the last loaded file
   */
  private static String lastLoadedFileName = "";


  /**
   * Creates a new import dialog
   *
   * @param owner the owner frame (modal window)
   */
  public ImportTableDialog(final java.awt.Frame owner, Localizer localizer) {
    // Modal, so the setVisible(true) at the end of this constructor blocks until OK or Cancel
    // hides the dialog.
    super(owner);
    setModal(true);
    setTitle(localizer.getMessage("ImportTableDialog.ImportTable"));

    // file controls
    final JPanel pnlFile = new JPanel();
    pnlFile.setOpaque(false);
    pnlFile.setBorder(new EmptyBorder(6, 6, 6, 6));

    final JLabel lblFile = new JLabel(localizer.getMessage("de.galbevo.firstspirit.client_FileTypeString"));

    // Pre-filled from the static last file name, which is shared by every instance in the JVM, so
    // the last file chosen is offered again.
    edtFileName = new FsTextField(lastLoadedFileName);
    edtFileName.setEditable(false);

    btnChooseFileName = new StoreHoverButton(IconLibrary.selectFile);
    btnChooseFileName.addActionListener(this);

    // ok and cancel button
    btnOk = new FsButton(localizer.getMessage("global_OK"));
    btnOk.setEnabled(false);
    btnOk.addActionListener(this);
    btnOk.setDefaultCapable(true);
    btnOk.setOpaque(false);

    btnCancel = new FsButton(localizer.getMessage("global_Cancel"));
    btnCancel.addActionListener(this);
    btnCancel.setOpaque(false);

    // layout components
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(5, 5, 5, 5);

    pnlFile.setLayout(gbl);

    // set position of lblFile
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbl.setConstraints(lblFile, gbc);
    pnlFile.add(lblFile);

    // set position of edtFileName
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 4;
    gbc.weightx = 1;
    gbl.setConstraints(edtFileName, gbc);
    pnlFile.add(edtFileName);

    // set position of btnChooseFileName
    gbc.gridx = 5;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbl.setConstraints(btnChooseFileName, gbc);
    pnlFile.add(btnChooseFileName);

    // information for the encoding-control

    // label
    final JLabel lblEncoding = new JLabel(localizer.getMessage("fs.client.dialog_Encoding"));

    // display control
    edtEncoding = new FsTextField(System.getProperty("file.encoding"));
    edtEncoding.setEditable(false);

    // button to choose the encoding
    btnChooseEncoding = new StoreHoverButton(IconLibrary.selectFile);
    btnChooseEncoding.addActionListener(this);

    // set position of lblEncoding
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbl.setConstraints(lblEncoding, gbc);
    pnlFile.add(lblEncoding);

    // set position of edtEncoding
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 4;
    gbc.weightx = 1;
    gbl.setConstraints(edtEncoding, gbc);
    pnlFile.add(edtEncoding);

    // set position of btnChooseEncoding
    gbc.gridx = 5;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbl.setConstraints(btnChooseEncoding, gbc);
    pnlFile.add(btnChooseEncoding);


    // create a panel with all the RadioButtons
    final JPanel pnlRadioButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    pnlRadioButtons.setBorder(new TitledBorder(localizer.getMessage("ImportTableDialog.Delimiter")));
    pnlRadioButtons.setOpaque(false);

    btnSemikolon = new TranslucentRadioButton(localizer.getMessage("ImportTableDialog.Semicolon"));
    btnSemikolon.setSelected(true);
    // The delimiter must match the radio button selected at start, because actionPerformed only
    // sets it when a button is clicked.
    this.delimiter = ";";
    btnSemikolon.addActionListener(this);

    btnComma = new TranslucentRadioButton(localizer.getMessage("ImportTableDialog.Comma"));
    btnComma.addActionListener(this);

    btnSpace = new TranslucentRadioButton(localizer.getMessage("ImportTableDialog.Space"));
    btnSpace.addActionListener(this);

    btnTab = new TranslucentRadioButton(localizer.getMessage("ImportTableDialog.Tab"));
    btnTab.addActionListener(this);

    btnXML = new TranslucentRadioButton("XML");
    btnXML.addActionListener(this);


    // forge one group
    final ButtonGroup toChoose = new ButtonGroup();
    toChoose.add(btnSemikolon);
    toChoose.add(btnComma);
    toChoose.add(btnSpace);
    toChoose.add(btnTab);
    toChoose.add(btnXML);

    pnlRadioButtons.add(btnSemikolon);
    pnlRadioButtons.add(btnComma);
    pnlRadioButtons.add(btnSpace);
    pnlRadioButtons.add(btnTab);
    pnlRadioButtons.add(btnXML);

    // create the panel with ok and cancel
    final JPanel pnlOkCancel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    pnlOkCancel.setOpaque(false);
    pnlOkCancel.add(btnOk);
    pnlOkCancel.add(btnCancel);

    // put the created panels on the contentpane
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(BorderLayout.NORTH, pnlFile);
    getContentPane().add(BorderLayout.CENTER, pnlRadioButtons);
    getContentPane().add(BorderLayout.SOUTH, pnlOkCancel);

    // adjust dialog and center window
    pack();
    final java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    // Centers on the screen using the size after pack(). For example, a 1920 px wide screen and a
    // 400 px wide dialog give x = 760.
    setLocation((d.width - getPreferredSize().width) / 2, (d.height - getPreferredSize().height) / 2);

    // update dependencies between ok-button and fields
    insertUpdate(null);
    // On a modal dialog this call returns only after the dialog is hidden, so callers read isOk()
    // and the getters after the constructor returns.
    setVisible(true);
  }

  /**
   * Creates a new import dialog
   *
   * @param host  the gui-host
   * @param owner the owner frame (modal window)
   */
  public ImportTableDialog(final GuiHost host, final java.awt.Frame owner) {
    this(owner, new Localizer() {
      @Override
      public String getMessage(String key, String... parameter) throws MissingResourceException {
        // The extra parameters are ignored. Keys are looked up in the host bundle without any
        // formatting.
        return host.getResourceBundle().getString(key);
      }
    });
  }

  /**
   * Connect the Enter-key with the ok-button and
   * the Escape-key with cancel.
   *
   * @param ke key-event
   */
  @Override
  protected void processKeyEvent(java.awt.event.KeyEvent ke) {
    if (ke.getID() == java.awt.event.KeyEvent.KEY_RELEASED) {
      // Enter only confirms while OK is enabled, that is, while a file name is present.
      if (ke.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && btnOk.isEnabled()) {
        btnOk.doClick();
      } else if (ke.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE && btnCancel.isEnabled()) {
        btnCancel.doClick();
      } else {
        super.processKeyEvent(ke);
      }
    } else {
      super.processKeyEvent(ke);
    }
  }

  /**
   * Returns the status of the import dialog.
   *
   * @return true when ok was clicked
   */
  public boolean isOk() {
    return isOk;
  }

  /**
   * Returns the selected file name.
   *
   * @return the selected file name
   */
  public String getFileName() {
    // Besides returning the name, this stores it for the next dialog. insertUpdate calls this
    // method too, so a chosen file is remembered even if the dialog is cancelled.
    lastLoadedFileName = edtFileName.getText();
    return edtFileName.getText();
  }

  /**
   * Returns the selected delimiter.
   *
   * @return the selected delimiter
   */
  public String getDelimiter() {
    return delimiter;
  }

  /**
   * Returns the type of the import.
   *
   * @return the type of the import
   */
  public int getImportType() {
    return type;
  }

  /**
   * @return Get cooresponding encoding.
   */
  public String getEncoding() {
    return edtEncoding.getText();
  }

  /**
   * Invoked when ok-, cancel-button or the radiobuttons are pressed.
   */
  public void actionPerformed(final ActionEvent ae) {
    if (ae.getSource() == btnOk) {
      isOk = true;
      // isOk is set before hiding, so it is already true when the blocked constructor returns.
      setVisible(false);
    } else if (ae.getSource() == btnCancel) {
      // Cancel leaves isOk false.
      setVisible(false);
    } else if (ae.getSource() == btnChooseFileName) {
      final javax.swing.JFileChooser fileChooser = CMSFileChooser.create();
      if (javax.swing.JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(this)) {
        edtFileName.setText(fileChooser.getSelectedFile().getPath());
        // The text was set in code here, so the OK state is refreshed explicitly.
        insertUpdate(null);
      }
    } else if (ae.getSource() == btnSemikolon) {
      this.delimiter = ";";
      this.type = TEXT;
    } else if (ae.getSource() == btnComma) {
      this.delimiter = ",";
      this.type = TEXT;
    } else if (ae.getSource() == btnSpace) {
      this.delimiter = " ";
      this.type = TEXT;
    } else if (ae.getSource() == btnTab) {
      this.delimiter = "\t";
      this.type = TEXT;
    } else if (ae.getSource() == btnXML) {
      // In XML mode there is no delimiter, so getDelimiter() returns null while getImportType() is
      // XML.
      this.delimiter = null;
      this.type = XML;
    } else if (ae.getSource() == btnChooseEncoding) {

      // create dialog to select encoding
      String newEncoding = new SelectEncodingDialog(JOptionPane.getFrameForComponent(this), edtEncoding.getText(), false).getEncoding();
      // Null means the encoding dialog was closed without a choice. The current encoding is kept.
      if (newEncoding != null) {
        edtEncoding.setText(newEncoding);
      }
    }
  }


  // some functions to enable / discable ok-button

  public void insertUpdate(final DocumentEvent event) {
    // OK is enabled exactly when the file name is non-empty. Calling getFileName here also updates
    // the remembered name.
    btnOk.setEnabled(getFileName().length() > 0);
  }

  public void removeUpdate(final DocumentEvent event) {
    insertUpdate(null);
  }

  public void changedUpdate(final DocumentEvent event) {
    insertUpdate(null);
  }
}
