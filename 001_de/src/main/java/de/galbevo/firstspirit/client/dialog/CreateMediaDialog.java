/*
 * Builds and runs a modal Swing dialog that gathers what is needed to create a medium: picture or
 * file type, language dependency, naming data from a NamingNodeComponent, and a file path,
 * description and encoding for each language on its own tab. The constructor builds the whole UI,
 * and getResult then packs, centers and shows it modally. Once the dialog is hidden, getResult
 * stores the radio choices and the tab panels in a CreateResultProperties, which
 * getResultProperties hands out. OK is enabled only while the unique identifier text is not blank.
 * The radio buttons switch the encoding combos and the non-master tabs on and off.
 * getResultProperties returns null until getResult has run.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog is its own ActionListener for OK, cancel and the two language-dependency radios, and
 * its own DocumentListener for edits that the naming component reports.
 */
public class CreateMediaDialog extends SelfDisposingDialog
    implements ActionListener, DocumentListener {

  private final SpecialistsBroker _broker;

  private final JTabbedPane _languageTabs;
  /**
   * Starts disabled and is enabled only by insertUpdate, once the unique identifier holds
   * non-whitespace text.
   */
  private JButton ok;
  private JButton cancel;
  private JRadioButton _jRbFileType;

  private JRadioButton _jRbLangIndependent;
  private JRadioButton _jRbLangDependent;

  /**
   * Kept so that getResult can center the dialog over the host's master frame.
   */
  private Frame _parentFrame;

  /**
   * Position of the master language's tab, which toggleTabEnableState never disables. It stays 0
   * if no language is flagged as master.
   */
  private int _masterLanguageTabIndex = 0;

  /**
   * Null until getResult returns. It is filled whether the user pressed OK or cancelled, so
   * callers check isOk first.
   */
  private CreateResultProperties _result;
  /**
   * Set to true only when the source is OK. Cancel and Escape leave it false.
   */
  public boolean isOk = false;
  
  private NamingNodeComponent _namingComponent;



  /**
   * Create a new medium
   *
   */
  public CreateMediaDialog(SpecialistsBroker broker, final GuiHost guiHost) {
    super(guiHost.getMasterFrame());

    _broker = broker;
    _parentFrame = guiHost.getMasterFrame();

    setTitle(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.mediastore.new_leaf"));

    final Container c = this.getContentPane();
    c.setLayout(new BorderLayout());
    final GridBagLayout g = new GridBagLayout();
    BgrdPanel imgPanel = new BgrdPanel(g);

    // create buttons
    //
    ok = new FsButton(guiHost.getResourceBundle().getString("global_OK"));
    ok.setOpaque( false );
    ok.setEnabled( false );

    cancel = new FsButton(guiHost.getResourceBundle().getString("global_Cancel"));
    cancel.setOpaque( false );

    // add action listeners
    //
    ok.addActionListener(this);
    cancel.addActionListener(this);

    // Enter is bound to OK and Escape to cancel for the whole window, so actionPerformed receives
    // those keys with the matching button as source.
    ok.registerKeyboardAction(this,
      "",
      KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    cancel.registerKeyboardAction(this,
      "",
      KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Put buttons into a separate panel.
    //
    JPanel buttons = new JPanel();
    buttons.setOpaque(false);
    buttons.add(ok);
    buttons.add(cancel);

    GridBagConstraints prototype = new GridBagConstraints();
    prototype.insets = new Insets(1, 1, 1, 1);
    GBCFactory gbf = new GBCFactory( prototype );

    GridBagConstraints gbc;

    // add buttons with ok and cancel
    //
    gbc = gbf.create( 0, 2, new Insets (3, 3, 3, 3));
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.weighty = 0.0;
    g.setConstraints(buttons, gbc);
    imgPanel.add(buttons);

    //
    // { create a type and name panel

    JPanel typeNamePanel = new JPanel();
    typeNamePanel.setOpaque( false );

    // create a label and buttons for the type of the media type
    JLabel jlmediaType =
      new JLabel(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_MediaType"));

    JRadioButton jRbPictureType;
    // Final because each tab's select-file listener reads this group to choose the path context.
    final ButtonGroup mediaTypeGroup = new ButtonGroup();

    jRbPictureType =
        new JRadioButton(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_PictureTypeString"));
    GuiUtil.setGuiTestIdentifier(jRbPictureType);

    _jRbFileType = new JRadioButton(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_FileTypeString"));
    GuiUtil.setGuiTestIdentifier(_jRbFileType);

    // Choosing picture disables every tab's encoding combo and choosing file enables them. Picture
    // is the default, so the combos also start disabled at their creation.
    jRbPictureType.addActionListener(new ActionListener() {
      /**
       * Enables or disables the encoding selection with regard to the selected file type.
       */
      @Override
    public void actionPerformed(ActionEvent e) {
        toogleEncodingComboBoxEnableStates(false);
      }
    });
    _jRbFileType.addActionListener(new ActionListener() {
      /**
       * Enables or disables the encoding selection with regard to the selected file type.
       */
      @Override
    public void actionPerformed(ActionEvent e) {
        toogleEncodingComboBoxEnableStates(true);
      }
    });

    jRbPictureType.setOpaque(false);
    _jRbFileType.setOpaque(false);

    mediaTypeGroup.add(jRbPictureType);
    mediaTypeGroup.add(_jRbFileType);
    // Picture is preselected. This fits the encoding combos starting disabled.
    mediaTypeGroup.setSelected(jRbPictureType.getModel(), true);

    JPanel mediaTypeButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
    mediaTypeButtons.add(jRbPictureType);
    mediaTypeButtons.add(new JSeparator());
    mediaTypeButtons.add(_jRbFileType);
    mediaTypeButtons.setOpaque(false);

    // create a label and buttons for language dependency
    JLabel jlLanguageDependency =
      new JLabel(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_LanguageDependency"));

    ButtonGroup languageDependencyGroup = new ButtonGroup();
    _jRbLangDependent =
      new JRadioButton(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_LanguageDependent"));
    _jRbLangIndependent =
        new JRadioButton(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_LanguageInDependent"));

    _jRbLangDependent.setOpaque(false);
    _jRbLangIndependent.setOpaque(false);

    // Both radios route to actionPerformed, which enables the non-master tabs for dependent and
    // disables them for independent.
    _jRbLangDependent.addActionListener(this);
    _jRbLangIndependent.addActionListener(this);

    languageDependencyGroup.add(_jRbLangDependent);
    languageDependencyGroup.add(_jRbLangIndependent);
    // Language independent is the default. This matches each non-master tab being created
    // disabled.
    languageDependencyGroup.setSelected(_jRbLangIndependent.getModel(), true);

    JPanel langDependButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
    langDependButtons.add(_jRbLangIndependent);
    langDependButtons.add(new JSeparator());
    langDependButtons.add(_jRbLangDependent);
    langDependButtons.setOpaque(false);

    // layout the components
    GridBagLayout gbl = new GridBagLayout();
    typeNamePanel.setLayout(gbl);

    // The dialog is passed in as the listener. insertUpdate, removeUpdate and changedUpdate are
    // where the OK button's state is refreshed.
    _namingComponent = new NamingNodeComponent(guiHost, true, true, typeNamePanel, gbl, gbf, 2);
    _namingComponent.registerInputValidatorListener(this);

    gbc = gbf.create( 0, 0, 0);
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(jlmediaType, gbc);
    typeNamePanel.add(jlmediaType);

    gbc = gbf.create( 1, 0, 0);
    gbc.anchor= GridBagConstraints.WEST;
    gbl.setConstraints(mediaTypeButtons, gbc);
    typeNamePanel.add(mediaTypeButtons);

    gbc = gbf.create( 0, 1, 0);
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(jlLanguageDependency, gbc);
    typeNamePanel.add(jlLanguageDependency);

    gbc = gbf.create( 1, 1, 0);
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(langDependButtons, gbc);
    typeNamePanel.add(langDependButtons);

    // add typeNamePanel
    gbc = gbf.create( 0, 0, new Insets( 3, 17, 3, 3 ));
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    g.setConstraints( typeNamePanel, gbc );
    imgPanel.add( typeNamePanel );

    // } end create a type and name panel

    // get a list of all available encodings
    final String[] allencs = EncodingUtil.getSupportedEncodings();

    // create language tabs
    _languageTabs = new JTabbedPane();
    _languageTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

    // tabIndex follows tab positions because every language adds exactly one tab. If several
    // languages report master, the last one wins.
    int tabIndex = 0;
    for (final Iterator<Language> i =
      guiHost.getUserService().getProject().getLanguages().iterator(); i.hasNext(); ) {
      final Language language = i.next();
      if (language.isMasterLanguage()) {
        _masterLanguageTabIndex = tabIndex;
      }
      final LanguagePanel languagePanel = new LanguagePanel(language);
      languagePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
      languagePanel.setOpaque(false);
      final GridBagLayout langGbl = new GridBagLayout();
      languagePanel.setLayout(langGbl);

      // Adds a localized description label and a text field.
      //
      final JLabel jlDescription =
        new JLabel(guiHost.getResourceBundle().getString("global_Description") + " :");
      // Despite the field-style name, this is a new local for each tab. It is reached later only
      // through the panel's component map.
      final JTextField _jtDescription = new FsTextField(40);

      // Adds a localized file label and text field with encoding default disabled.
      //
      final JLabel jlFile =
          new JLabel(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_FileTypeString") + " :");
      final JTextField jtFile = new FsTextField(40);
      // Disabled, so the path can be set only through the select button.
      jtFile.setEnabled(false);

      // Adds a localized encoding label and a drop down selection combobox.
      //
      final JLabel jlEncoding = new JLabel(guiHost.getResourceBundle().getString("fs.client.dialog_Encoding") + " :");
      final Vector<String> encs = new Vector<>();
      // The "no encoding" entry must stay at index 0, because getEncoding treats index 0 as no
      // encoding and returns null.
      encs.add(guiHost.getResourceBundle().getString("de.galbevo.firstspirit.client_UseNoEncoding"));
      //noinspection unchecked
      encs.addAll(Arrays.asList(allencs));
      final JComboBox jCEncodings = new JComboBox<>(encs);
      jCEncodings.setEnabled(false);

      // Adds a button to invoke the system file selecting dialog and a possible icon image to recognice the selecting file.
      //
      final JLabel iconLabel = new JLabel();

      final JButton select = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.selectFile);

      GuiUtil.setGuiTestName(select, "selectFile");
      select.setMargin(new Insets(0, 0, 0, 0));
      select.setBorderPainted(false);
      // Each tab gets its own listener, which writes into that tab's file field and icon label
      // only.
      select.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final Project project = guiHost.getProject();
          // The assert is checked only when assertions are enabled. The call below fails fast
          // through requireNonNull if the operation is missing.
          assert project != null;
          final SelectFileOperation selectFileOperation =
            Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(SelectFileOperation.TYPE));
          selectFileOperation.setKind(SelectFileOperation.Kind.LOAD);
          // The path context and the media constraint both follow the same two-way picture or file
          // choice.
          selectFileOperation
              .setPathContext(mediaTypeGroup.isSelected(jRbPictureType.getModel()) ? SelectFileOperation.PathContext.PICTURE : SelectFileOperation.PathContext.FILE);
          if (_jRbFileType.isSelected()) {
            selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_FILE);
          } else {
            selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_PICTURE);
          }

          // Only the first returned file is used. An empty list leaves the tab unchanged.
          final List<EnhancedFile> files = selectFileOperation.perform();
          if (!files.isEmpty()) {
            final File selectedFile = Objects.requireNonNull(files.get(0).getFile());
            jtFile.setText(selectedFile.getAbsolutePath());
            // The display name is prefilled only for the first editorial language, and only when
            // it is still empty. It takes the file name after FileUtilities.stripExtension, so a
            // name the user typed is never overwritten.
            Language defaultEditorialLang = guiHost.getProject().getEditorialLanguages().get(0);
            if (_namingComponent.getDisplayName(defaultEditorialLang).isEmpty()) {
              String filename = selectedFile.getName();
              filename = FileUtilities.stripExtension(filename);
              _namingComponent.setDisplayName(defaultEditorialLang, filename);
            }
            iconLabel.setIcon(loadImageIcon(selectedFile));
            iconLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

            // Packs again so the dialog grows to fit the new icon, within the limits set by
            // adjustSize.
            adjustSize();
          }
        }
      });

      // layout the components
      gbf.getPrototype().insets = new Insets(3, 3, 3, 3);
      GridBagConstraints langGbc;

      // Tab grid: row 0 holds the file label, field and select button. The icon sits at column 2
      // from row 1 and spans the rest. Row 2 holds the description and row 3 the encoding.
      langGbc = gbf.create(0, 0, 0);
      langGbc.anchor = GridBagConstraints.EAST;
      langGbl.setConstraints(jlFile, langGbc);
      languagePanel.add(jlFile);

      langGbc = gbf.create(1, 0, GridBagConstraints.HORIZONTAL);
      langGbc.anchor = GridBagConstraints.WEST;
      langGbc.weightx = 1.0;
      langGbl.setConstraints(jtFile, langGbc);
      // Registered under a key so that CreateResultProperties can read the field back after the
      // dialog closes.
      languagePanel.addTextField(jtFile, LanguagePanel.FILE_TEXT_FIELD);

      langGbc = gbf.create(2, 0, 0);
      langGbc.anchor = GridBagConstraints.WEST;
      langGbl.setConstraints(select, langGbc);
      languagePanel.add(select);

      langGbc = gbf.create(2, 1, 0);
      langGbc.gridwidth = GridBagConstraints.REMAINDER;
      langGbc.gridheight = GridBagConstraints.REMAINDER;
      langGbl.setConstraints(iconLabel, langGbc);
      languagePanel.add(iconLabel);

      langGbc = gbf.create(0, 2, 0);
      langGbc.anchor = GridBagConstraints.EAST;
      langGbl.setConstraints(jlDescription, langGbc);
      languagePanel.add(jlDescription);

      langGbc = gbf.create(1, 2, GridBagConstraints.HORIZONTAL);
      langGbc.anchor = GridBagConstraints.WEST;
      langGbc.weightx = 1.0;
      langGbl.setConstraints(_jtDescription, langGbc);
      languagePanel.addTextField(_jtDescription, LanguagePanel.DESCRIPTION_TEXT_FIELD);

      langGbc = gbf.create(0, 3, 0);
      langGbc.anchor = GridBagConstraints.NORTHEAST;
      langGbl.setConstraints(jlEncoding, langGbc);
      languagePanel.add(jlEncoding);

      langGbc = gbf.create(1, 3, 1, 0, 0);
      langGbc.anchor = GridBagConstraints.NORTHWEST;
      langGbl.setConstraints(jCEncodings, langGbc);
      languagePanel.addEncodingComboBox(jCEncodings);

      // Only the master tab starts enabled, which matches the language-independent default.
      _languageTabs.add(AccessImplUtil.getDisplayName(guiHost, language), languagePanel);
      _languageTabs.setEnabledAt(tabIndex, language.isMasterLanguage());
      tabIndex++;
    }


    // add language tabs
    //
    gbc = gbf.create(0, 1, new Insets( 3, 3, 3, 3 ));
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty= 0.0;
    g.setConstraints(_languageTabs, gbc);
    imgPanel.add(_languageTabs);

    c.add("Center",imgPanel);
  }



  /**
   * Enables or disables the encoding selection with regard to the selected file type.
   *
   * @param enable the enable state of all the encoding combo boxes
   */
  private void toogleEncodingComboBoxEnableStates(final boolean enable) {
    // The cast holds because the constructor adds only LanguagePanels as tabs.
    for (int i = 0; i < _languageTabs.getTabCount(); i++) {
      final LanguagePanel langPanel = (LanguagePanel) _languageTabs.getComponentAt(i);
      langPanel.getEncodingCombobox().setEnabled(enable);
    }
  }


  /**
   * Checks the size of the load file, if it's too
   * big, it will be resized.
   */
  private Icon loadImageIcon(final File file) {
    // Width is capped first and height second, each scaled with -1 to keep the aspect ratio.
    // Example: 300x200 becomes 90x60 and needs no height step. 100x400 becomes 90x360 and then
    // 30x120. An image that fails to load reports -1, which skips both steps and falls back to an
    // icon chosen by file extension.
    ImageIcon icon = new ImageIcon(file.getPath());

    // resize image
    //
    if (icon.getIconWidth() > 90) {
      icon = new ImageIcon(icon.getImage().getScaledInstance(90, -1, Image.SCALE_AREA_AVERAGING));
    }

    if (icon.getIconHeight() > 120) {
      icon = new ImageIcon(icon.getImage().getScaledInstance(-1, 120, Image.SCALE_AREA_AVERAGING));
    }

    if (icon.getIconWidth() == -1 || icon.getIconHeight() == -1) {
      // did not load
      //
      final String extension = FileUtilities.extractExtension(file.getName());
      icon = IconLibrary.getExtensionBasedIcon(extension, false);
    }
    return icon;
  }

  private void adjustSize() {
    pack();
    // The width is fixed at 570, and the height is the packed preferred height capped at 600.
    setSize(570, Math.min(getPreferredSize().height, 600));
  }

  /**
   * setVisible(true) on a modal dialog blocks until OK, cancel or their keys hide it. The code
   * after it therefore runs only once the user has finished.
   */
  public void getResult() {
    adjustSize();
    GuiUtil.centerWindow(this, _parentFrame);
    setModal(true);
    setVisible(true);

    // Initializes the tabs language text field panel mapping.
    //

    List<LanguagePanel> panels = new ArrayList<>();
    for (int i = 0; i < _languageTabs.getTabCount(); i++) {
      panels.add((LanguagePanel)_languageTabs.getComponentAt(i));
    }

    // create type: 0 = file, 1 = picture
    _result =
      new CreateResultProperties(
        _jRbLangDependent.isSelected(),
        _jRbFileType.isSelected() ? Media.FILE : Media.PICTURE,
        _namingComponent.getResultProperties(),
        panels
      );
  }

  @Override
  public void insertUpdate(final DocumentEvent de) {
    // The event argument is ignored, which is why the other two callbacks pass null.
    // Whitespace-only identifiers keep OK disabled.
    ok.setEnabled(_namingComponent.getUniqueIdentifierText().trim().length() > 0);
  }



  @Override
  public void removeUpdate(final DocumentEvent de) {
    insertUpdate(null);
  }



  @Override
  public void changedUpdate(final DocumentEvent de) {
    insertUpdate(null);
  }



  @Override
  public void actionPerformed(final ActionEvent ae) {
    // Hiding the dialog is what lets the blocked setVisible call in getResult return.
    if (ae.getSource() == ok) {
      isOk = true;
      setVisible(false);
    } else if (ae.getSource() == cancel) {
      setVisible(false);
    } else if (ae.getSource() == _jRbLangDependent) {
      toogleTabEnableState(true);
    } else if (ae.getSource() == _jRbLangIndependent) {
      toogleTabEnableState(false);
    }
  }


  /**
   * The master tab is never touched. When disabling, the master tab is selected so a disabled tab
   * is not left showing.
   */
  private void toogleTabEnableState(final boolean enable) {
    for (int i = 0; i < _languageTabs.getTabCount(); i++) {
      if (i != _masterLanguageTabIndex) {
        _languageTabs.setEnabledAt(i, enable);
      }
    }
    if (!enable) {
      _languageTabs.setSelectedIndex(_masterLanguageTabIndex);
    }
  }

  /**
   * Finds the tab by Language.equals and sets its description. It does nothing if no tab matches,
   * and it can prefill a tab before getResult is called.
   */
  public void setDescription(final String description, final Language language) {
    for (int i = 0; i < _languageTabs.getTabCount(); i++) {
      final LanguagePanel languagePanel = (LanguagePanel) _languageTabs.getComponentAt(i);
      if (languagePanel.getLanguage().equals(language)) {
        languagePanel.getTextField(LanguagePanel.DESCRIPTION_TEXT_FIELD).setText(description);

        break;
      }
    }
  }



  public CreateResultProperties getResultProperties() {
    return _result;
  }

  /**
   * One tab's content. It keeps its input components in a map keyed by field type, so they can be
   * found again after construction.
   */
  private class LanguagePanel extends JPanel {
    public static final String FILE_TEXT_FIELD = "file";
    public static final String DISPLAY_NAME_TEXT_FIELD = "filename";
    public static final String DESCRIPTION_TEXT_FIELD = "description";

    private static final String ENCODING_COMBOBOX = "encoding";
    private Language _language;

    /**
     * One entry per key. Registering the same key again replaces the earlier component.
     */
    private Map<String,JComponent> _components = new HashMap<String, JComponent>();

    private LanguagePanel (Language language) {
      super();

      _language = language;
    }

    public Language getLanguage() {
      return _language;
    }

    private void addTextField (JTextField textField, String type) {
      _components.put(type, textField);
      add (textField);
    }

    private JTextField getTextField (String type) {
      return (JTextField) _components.get(type);
    }

    private void addEncodingComboBox (JComboBox comboBox) {
      _components.put (LanguagePanel.ENCODING_COMBOBOX, comboBox);
      add (comboBox);
    }

    private JComboBox getEncodingCombobox () {
      return (JComboBox) _components.get (LanguagePanel.ENCODING_COMBOBOX);
    }
  }

  /**
   * The language dependency, type and uid suggestion are fixed at construction. File path,
   * description and encoding are read from the live panels on each call.
   */
  public class CreateResultProperties {
    private final int createType;
    private final boolean languageDependent;
    private final NamingNodeComponent.NamingResultProperties _namingResultProperties;
    private final String uidSuggestion;
    private Map<Language, LanguagePanel> resultMap;

    CreateResultProperties (boolean langDependent, int type, NamingNodeComponent.NamingResultProperties namingResultProperties,
                            List<LanguagePanel> inLanguagePanels) {
      this.createType = type;
      this.languageDependent = langDependent;

      this._namingResultProperties = namingResultProperties;
      // Copied once, so later changes in the naming component do not affect this value.
      this.uidSuggestion = namingResultProperties.getUidSuggestion();

      init(inLanguagePanels);
    }

    private void init(final List<LanguagePanel> panels) {
      resultMap = new HashMap<Language, LanguagePanel>();

      for (final LanguagePanel languagePanel : panels) {
        // Keyed by language. The map order, not the tab order, decides the order that getLanguages
        // returns.
        resultMap.put (languagePanel.getLanguage(), languagePanel);
      }
    }

    public boolean getCreateLanguageDependent() {
      return this.languageDependent;
    }

    public int getCreateType() {
      return this.createType;
    }

    /**
     * Returns this method the master language, when the create
     * result is not language dependent.
     *
     * @return the languages the medium is created for
     */
    public List<Language> getLanguages() {
      // When dependent, every tab's language is returned in map order. Otherwise the list holds
      // only the first master language found, and is empty if there is none.
      if (getCreateLanguageDependent()) {
        return new ArrayList<Language>(this.resultMap.keySet());
      } else {
        ArrayList<Language> languages = new ArrayList<Language>();
        for (Language lang : resultMap.keySet()) {
          if (lang.isMasterLanguage()) {
            languages.add(lang);
            break;
          }
        }
        return languages;
      }
    }

    /**
     * Returns the uid suggestion.
     *
     * @return the typed uid of {@code null}
     */
    public String getUidSuggestion() {
      return this.uidSuggestion;
    }

    /**
     * Returns the file path.
     *
     * @return the absolute file path of {@code null}
     */
    public String getFilePath(final Language language) {
      return getTextFieldValue(language, LanguagePanel.FILE_TEXT_FIELD);
    }

    public NamingNodeComponent.NamingResultProperties getNamingResultProperties() {
      return _namingResultProperties;
    }

    /**
     * Returns the medium description.
     *
     * @return the typed description of {@code null}
     */
    public String getDescription(final Language language) {
      return getTextFieldValue(language, LanguagePanel.DESCRIPTION_TEXT_FIELD);
    }

    private String getTextFieldValue(final Language language, String fieldType) {
      // A non-master language in independent mode yields null without a map lookup. Otherwise the
      // language must be one of the tab languages. Empty text is reported as null.
      if ((!getCreateLanguageDependent()) && (!language.isMasterLanguage())) {
        return null;
      }

      String res = resultMap.get(language).getTextField(fieldType).getText();
      return (res == null || res.length() == 0) ? null : res;
    }

    public String getEncoding(final Language language) {
      // Applies only to FILE media with a real encoding chosen, so index 0 gives null. Unlike the
      // text getters, this one does not check language dependency.
      if (getCreateType() == Media.FILE) {
        final JComboBox enc = resultMap.get(language).getEncodingCombobox();
        if (enc.getSelectedIndex() != 0) {
          return (String) enc.getSelectedItem();
        }
      }
      return null;
    }
  }
}
