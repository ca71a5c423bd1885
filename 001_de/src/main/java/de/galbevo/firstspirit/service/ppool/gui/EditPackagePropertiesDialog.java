/*
 * Shows a modal form for creating, editing or only viewing a package, and on confirmation writes
 * the edited values back into the package and saves it. A caller builds the dialog with a mode,
 * hands it the package through setValue, and then calls getResult. getResult locks the package,
 * blocks while the dialog is open, and on OK copies the name, comment, flags and per-event
 * workflows into the package before saving. The user-list and dependent-package buttons change the
 * package object directly while the dialog is still open. A document listener on the name field
 * enables OK only for a non-empty name outside the forbidden set. The inner SelectionDialog offers
 * a sorted, type-to-search list for picking one dependent template package.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserComparator;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseUserDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for viewing/modifying and creating new packages.
 */

public class EditPackagePropertiesDialog extends SelfDisposingDialog implements DocumentListener
{
    /**
     *  dialog for creating a new package
     */
    public static final int NEW = 0;
    /**
     *  dialog for editing existing package data
     */
    public static final int EDIT = 1;
    /**
     *  dialog for viewing existing package data
     */
    public static final int VIEW = 2;

    /**
     * Source of every resource bundle string, plus the connection, current project and user
     * service used for lookups; nearly every label and lookup in the dialog goes through it.
     */
    private GuiHost _host;
    /**
     * Lists template packages for the dependent-package choice and reads a package's
     * subscriptions, both for that choice and for the read-only notice after saving.
     */
    private PackageManager _packageService;

    /**
     * One of NEW, EDIT or VIEW. init assigns it before initGui, so the title switch there already
     * sees the caller's mode. setValue and getResult read it later to decide what may change.
     */
    private int _propertiesMode = NEW;
    /**
     * Stays null until setValue runs, so setValue must come before getResult and before any
     * permission or dependent button is used, because all of them dereference it.
     */
    private Package _packageToEdit = null;
    /**
     * Set only by the OK action. getResult reads it after the modal dialog closes to choose
     * between the save path and the cancel path, and returns it.
     */
    private boolean _ok = false;

    /**
     * Enabled and disabled solely by changedUpdate, according to isInputValid applied to the
     * current name text.
     */
    private JButton _okBtn;

    /**
     * Add and remove buttons for the dependent package and for the three user lists; setMode
     * disables every one of them in VIEW mode.
     */
    private JButton _dependentBtn;
    private JButton _removeDependentBtn;
    private JButton _responsibleBtn;
    private JButton _removeResponsibleBtn;
    private JButton _authorisedBtn;
    private JButton _removeAuthorisedBtn;
    private JButton _publisherBtn;
    private JButton _removePublisherBtn;

    // workflow elements
    private JButton _workflowBtn;

    // general attributes of a package
    private JCheckBox _jcAvailable;
    private JCheckBox _jcChangeable;
    private FsTextField _jtComment;

    // permissions
    private FsTextField _jtResponsible;
    /**
     * Read-only fields that show comma-joined login names, rewritten by updateUserList whenever
     * the matching package list changes.
     */
    private FsTextField _jtAuthorised;
    private FsTextField _jtPublisher;

    // template elements
    private FsTextField _jtDependent;

    // name and type
    private JTextField _jtName;
    /**
     * Index 0 is the template type and index 1 the content type, following the order of the types
     * array built in initTypePanel.
     */
    private JComboBox _jcType;

    /**
     * Names the package name may not take; isInputValid checks the name field against this
     * collection after every document change.
     */
    private Collection<String> _forbiddenNames;
    /**
     * Window that getResult centres this dialog on.
     */
    private Window _parent;
    /**
     * Handed to the Logging calls in getResult to identify this class.
     */
    private static final Class<EditPackagePropertiesDialog> LOGGER = EditPackagePropertiesDialog.class;
    /**
     * Maps a package event number to a workflow name or to
     * EditPackageWorkflowDialog.NO_EVENT_HANDLER. initEventMapping fills it, the workflow dialog
     * may replace it, and getResult turns each entry into a workflow on the package.
     */
    private Map<Byte, Object> _eventMapping = new HashMap<Byte, Object>();
    /**
     * Content of the second tab. setValue passes it the same package object this dialog edits.
     */
    private EditPackageExtendedPropertiesPanel _extendedPropertiesPanel;

    /**
     * Builds the whole form at once; every field stays empty until setValue supplies a package.
     */
    public EditPackagePropertiesDialog(Window parent, GuiHost host, PackageManager packageService, Collection<String> forbiddenNames, int inMode)
    {
        super(parent);
        _parent = parent;
        init(host, packageService, forbiddenNames, inMode);
    }

    /**
     * The order matters: the fields must be set before initGui, which reads the host and the mode,
     * and setMode must follow initGui because it disables widgets that initGui creates.
     */
    private void init(GuiHost host, PackageManager packageService, Collection<String> forbiddenNames, int inMode)
    {
        _host = host;
        _packageService = packageService;
        _propertiesMode = inMode;
        _forbiddenNames = forbiddenNames;
        initGui();
        setMode(inMode);
    }

    /**
     * NEW leaves every control as built. EDIT makes only the name read-only, since the package
     * keeps its name. VIEW also disables the available flag, the comment, the workflow button, the
     * changeable flag and all add and remove buttons.
     */
    private void setMode(int inMode)
    {
        _propertiesMode = inMode;
        switch (_propertiesMode)
        {
            case NEW:
                break;

            case EDIT:
                _jtName.setEditable(false);
                break;

            case VIEW:
                _jcAvailable.setEnabled(false);

                _jtName.setEditable(false);
                _jtComment.setEditable(false);

                _workflowBtn.setEnabled(false);

                _dependentBtn.setEnabled(false);
                _removeDependentBtn.setEnabled(false);
                _jcChangeable.setEnabled(false);
                _responsibleBtn.setEnabled(false);
                _removeResponsibleBtn.setEnabled(false);
                _authorisedBtn.setEnabled(false);
                _removeAuthorisedBtn.setEnabled(false);
                _publisherBtn.setEnabled(false);
                _removePublisherBtn.setEnabled(false);
                break;
            default:
                break;
        }
    }

    private void initGui()
    {
        // Being modal is what lets getResult block on setVisible(true) until OK or Cancel hides
        // the dialog.
        setModal(true);
        // A mode value outside the three constants keeps the dialog's default title.
        switch (_propertiesMode)
        {
            case NEW:
                setTitle(_host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.Title_NEW"));
                break;

            case EDIT:
                setTitle(_host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.Title_EDIT"));
                break;

            case VIEW:
                setTitle(_host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.Title_DETAILS"));
                break;
            default:
                break;
        }

        // create content pane
        final JPanel contentPane = new BgrdPanel(new BorderLayout());
        // The BgrdPanel becomes the first tab's content, while mainPanel becomes the dialog's
        // content pane and holds the tabs and the button row.
        final JPanel mainPanel = initMainPanel();
        setContentPane(mainPanel);

        // create north panel
        final GridBagLayout grid = new GridBagLayout();
        // One GridBagLayout and one constraints object are shared by the grid panel and all three
        // section panels. setConstraints stores a copy of grc for each component, so changing grc
        // afterwards does not move components already placed.
        final GridBagConstraints grc = new GridBagConstraints();
        grc.insets = new Insets(3, 3, 3, 3);
        grc.anchor = GridBagConstraints.WEST;

        grc.weightx = 1.0d;
        grc.weighty = 1.0d;
        grc.gridwidth = GridBagConstraints.REMAINDER;
        grc.gridheight = 1;

        final JPanel gridPanel = new JPanel();
        gridPanel.setOpaque(false);
        gridPanel.setLayout(grid);

        // Each section builder mutates grc, so gridx, gridy, weights and width are set again
        // before each section goes into row 0, 1 or 2. fill is not reset here, so the sections
        // inherit the HORIZONTAL fill left over by the builders.
        final JPanel northPanel = initNorthPanel(grid, grc);
        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 0;
        grc.gridwidth = 1;
        grid.setConstraints(northPanel, grc);
        gridPanel.add(northPanel);

        // create permissions panel
        final JPanel permPanel = initPermissionsPanel(grid, grc);
        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 1;
        grc.gridwidth = 1;
        grid.setConstraints(permPanel, grc);
        gridPanel.add(permPanel);

        // add panels for different package types
        final JPanel typePanel;
        typePanel = initTypePanel(grid, grc);
        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 2;
        grc.gridwidth = 1;
        grid.setConstraints(typePanel, grc);
        gridPanel.add(typePanel);

        // The sections sit at the top of the tab, so any extra height stays below them.
        contentPane.add(gridPanel, BorderLayout.NORTH);

        // put buttons into a separate panel to make them center-aligned
        _okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
        _okBtn.setOpaque(false);
        // OK starts disabled. Filling the name, by typing in NEW mode or through setValue in the
        // other modes, fires the document listener that may enable it.
        _okBtn.setEnabled(false);
        _okBtn.setDefaultCapable(true);

        final JButton cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
        cancelBtn.setOpaque(false);
        // Hides the dialog without touching _ok, so getResult takes the cancel path.
        final AbstractAction cancelAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        };

        final AbstractAction okAction = new AbstractAction()
        {
            //returns result true
            @Override
            public void actionPerformed(ActionEvent e)
            {
                _ok = true;
                setVisible(false);
            }
        };
        // Mouse clicks and the Enter and Escape bindings registered next both run these same two
        // actions; the bindings apply anywhere in the focused window, not only on the buttons.
        _okBtn.addActionListener(okAction);
        cancelBtn.addActionListener(cancelAction);

        //register actions for keyboard access
        _okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        final JPanel btnPanel = new JPanel();
        btnPanel.setOpaque(false);
        btnPanel.add(_okBtn);

        // VIEW shows only the OK button, and getResult returns false for VIEW however the dialog
        // closes.
        if (_propertiesMode != VIEW)
        {
            btnPanel.add(cancelBtn);
        }

        // Created after the settings widgets and filled with the package later, in setValue.
        _extendedPropertiesPanel = new EditPackageExtendedPropertiesPanel(this, _host);

        final JTabbedPane tabbedPane = getTabbedPane(contentPane);

        // TableLayout cells are given as column and row. The tabs take cell 1,1 of the padded grid
        // from initMainPanel, and the buttons are centred in cell 1,3.
        mainPanel.add(tabbedPane, "1, 1, 1, 1");
        mainPanel.add(btnPanel, "1, 3, 1, 3, CENTER, CENTER");
    }

    /**
     * The tooltip and background calls address tabs by the fixed indexes 0 and 1, so they must
     * stay in step with the order of the addTab calls.
     */
    private JTabbedPane getTabbedPane(JPanel contentPane)
    {
        final JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setOpaque(false);
        tabbedPane.addTab(_host.getResourceBundle().getString(
            "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_Settings"), contentPane);
        tabbedPane.setToolTipTextAt(0, _host.getResourceBundle().getString(
            "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_SettingsTooltip"));
        tabbedPane.setBackgroundAt(0, getBackground());
        tabbedPane.addTab(_host.getResourceBundle().getString(
            "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_AdvancedSettings"), this
            ._extendedPropertiesPanel.getExtendedPropertiesPanel());
        tabbedPane.setToolTipTextAt(1, _host.getResourceBundle().getString(
            "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_AdvancedSettingsTooltip"));
        return tabbedPane;
    }

    private static JPanel initMainPanel()
    {
        double border = 5;//space between elements
        double rowsGap = 5;//space between rows
        // Columns are a 5-pixel margin, a stretching content column and another margin. Rows are a
        // margin, a preferred-height row for the tabs, a margin, a stretching row for the buttons
        // and a final margin.
        double[][] size = { { border, TableLayout.FILL, border }, // margin
            { border, TableLayout.PREFERRED, border, TableLayout.FILL, border } }; //margin

        TableLayout tbl = new TableLayout(size);
        final JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(false);
        mainPanel.setLayout(tbl);
        return mainPanel;
    }

    /**
     * Builds four rows: available flag, name, comment and workflow. Labels sit in column 0 with
     * weight 1, and editors span columns 1 and 2 with weight 1000.
     */
    private JPanel initNorthPanel(GridBagLayout grid, GridBagConstraints grc)
    {
        final JPanel northPanel = new JPanel();
        northPanel.setOpaque(false);
        northPanel.setLayout(grid);

        // available flag
        final JLabel jlAvailable =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.AvailableLabel")
                + ':');

        // The checkbox is created before the label is placed because both live in row 0, and it
        // takes the editor cell right after the label.
        _jcAvailable = new JCheckBox();
        _jcAvailable.setOpaque(false);
        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 0;
        grc.gridwidth = 1;
        grid.setConstraints(jlAvailable, grc);
        northPanel.add(jlAvailable);


        // A weight of 1000 against the label's 1 makes GridBagLayout hand nearly all extra width
        // to the editor column, keeping the labels at their preferred width.
        grc.weightx = 1000.0;
        grc.gridwidth = 2;
        grc.gridx = 1;
        grc.gridy = 0;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jcAvailable, grc);
        northPanel.add(_jcAvailable);

        // package name
        final JLabel jlPackageName =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PackageNameLabel"));
        // The string passed here lists ASCII letters, digits and underscore as the characters
        // accepted for the name.
        _jtName = new RestrictedTextField(30, "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
        // This dialog listens to the name's document, so every insertion or removal reruns the
        // OK-button check.
        _jtName.getDocument().addDocumentListener(this);

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 1;
        grc.gridwidth = 1;
        grid.setConstraints(jlPackageName, grc);
        northPanel.add(jlPackageName);

        grc.weightx = 1000.0;
        grc.gridwidth = 2;
        grc.gridx = 1;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jtName, grc);
        northPanel.add(_jtName);

        // package comment
        final JLabel jlComment =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.CommentLabel"));
        _jtComment = new FsTextField();
        _jtComment.setOpaque(true);

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 2;
        grc.gridwidth = 1;
        grid.setConstraints(jlComment, grc);
        northPanel.add(jlComment);

        grc.weightx = 1000.0;
        grc.gridwidth = 2;
        grc.gridx = 1;
        grc.gridy = 2;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jtComment, grc);
        northPanel.add(_jtComment);

        // workflows
        final JLabel jlWorkflow =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.WorkflowLabel"));
        _workflowBtn =
            new FsButton(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.WorkflowButton"));
        _workflowBtn.setOpaque(false);
        _workflowBtn.setEnabled(true);
        // Opens the workflow dialog on the current mapping. Only when that dialog's result is true
        // does its mapping replace the field; otherwise earlier choices stay. Nothing reaches the
        // package until getResult writes the mapping on OK.
        _workflowBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                EditPackageWorkflowDialog dlg = new EditPackageWorkflowDialog(EditPackagePropertiesDialog.this, _host, _eventMapping);
                boolean res = dlg.getResult();

                if (res)
                {
                    _eventMapping = dlg.getEventMapping();
                }
            }
        });

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 3;
        grc.gridwidth = 1;
        grid.setConstraints(jlWorkflow, grc);
        northPanel.add(jlWorkflow);

        // The button keeps weight 1 while the empty label in column 2 takes weight 1000, so the
        // filler absorbs the extra width and the button keeps its size.
        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 1;
        grc.gridy = 3;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_workflowBtn, grc);
        northPanel.add(_workflowBtn);

        final JLabel dummy = new JLabel();
        grc.weightx = 1000.0;
        grc.gridwidth = 1;
        grc.gridx = 2;
        grc.gridy = 3;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(dummy, grc);
        northPanel.add(dummy);
        return northPanel;
    }

    /**
     * Builds three rows, for responsible, authorised and publish users. Each row has a read-only
     * name field, an add button and a remove button in columns 1 to 3, under a titled border.
     */
    private JPanel initPermissionsPanel(GridBagLayout grid, GridBagConstraints grc)
    {
        final JPanel permPanel = new JPanel();
        permPanel.setOpaque(false);
        permPanel.setLayout(grid);
        permPanel.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PermissionTitel")));

        final JLabel jlResponsible =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.ResponsibleLabel"));
        _jtResponsible = new FsTextField();
        _jtResponsible.setEditable(false);
        _responsibleBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
        // The chooser is given the user storage and the current responsible users. Each chosen
        // user is added to the package at once, before OK and without save, and the field is
        // refreshed only when at least one user was picked.
        _responsibleBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ChooseUserDialog cud =
                    new ChooseUserDialog(EditPackagePropertiesDialog.this, getUserStorage(), _packageToEdit.getResponsibleUsers(), true);
                cud.showDialog();
                final User[] users = cud.getSelectedUsers();

                if (users.length > 0)
                {
                    for (final User user : users)
                    {
                        _packageToEdit.addResponsibleUser(user);
                    }

                    updateUserList(_jtResponsible, _packageToEdit.getResponsibleUsers());
                }
            }
        });
        _responsibleBtn.setToolTipText(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Add"));
        // remove button

        _removeResponsibleBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
        // This chooser is built without the user storage and lists only the package's current
        // responsible users, so only those can be picked for removal.
        _removeResponsibleBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // selection of responsible User(s)
                final ChooseUserDialog cud = new ChooseUserDialog(EditPackagePropertiesDialog.this, _packageToEdit.getResponsibleUsers(), true);
                cud.showDialog();

                final User[] selected = cud.getSelectedUsers();
                if (selected.length > 0)
                {
                    for (final User user : selected)
                    {
                        _packageToEdit.removeResponsibleUser(user);
                    }

                    updateUserList(_jtResponsible, _packageToEdit.getResponsibleUsers());
                }
            }
        });
        _removeResponsibleBtn.setToolTipText(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Remove"));

        // Responsible Users
        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 0;
        grc.gridwidth = 1;
        grid.setConstraints(jlResponsible, grc);
        permPanel.add(jlResponsible);

        grc.weightx = 1000.0;
        grc.gridwidth = 1;
        grc.gridx = 1;
        grc.gridy = 0;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jtResponsible, grc);
        permPanel.add(_jtResponsible);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 2;
        grc.gridy = 0;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_responsibleBtn, grc);
        permPanel.add(_responsibleBtn);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 3;
        grc.gridy = 0;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_removeResponsibleBtn, grc);
        permPanel.add(_removeResponsibleBtn);

        // Qualified Users
        final JLabel jlQualified =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.QualifiedLabel"));
        _jtAuthorised = new FsTextField();
        _jtAuthorised.setEditable(false);
        _authorisedBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
        // Same add flow as for responsible users, applied to the package's authorised-user list.
        _authorisedBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ChooseUserDialog cud =
                    new ChooseUserDialog(EditPackagePropertiesDialog.this, getUserStorage(), _packageToEdit.getAuthorisedUsers(), true);
                cud.showDialog();
                final User[] selected = cud.getSelectedUsers();

                if (selected.length > 0)
                {
                    for (final User user : selected)
                    {
                        _packageToEdit.addAuthorisedUser(user);
                    }

                    updateUserList(_jtAuthorised, _packageToEdit.getAuthorisedUsers());
                }
            }
        });
        _authorisedBtn.setToolTipText(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Add"));
        _removeAuthorisedBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
        // Removal chooser limited to the current authorised users; each pick is removed from the
        // package immediately.
        _removeAuthorisedBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ChooseUserDialog cud = new ChooseUserDialog(EditPackagePropertiesDialog.this, _packageToEdit.getAuthorisedUsers(), true);
                cud.showDialog();
                final User[] selected = cud.getSelectedUsers();

                if (selected.length > 0)
                {
                    for (final User user : selected)
                    {
                        _packageToEdit.removeAuthorisedUser(user);
                    }

                    updateUserList(_jtAuthorised, _packageToEdit.getAuthorisedUsers());
                }
            }
        });
        _removeAuthorisedBtn.setToolTipText(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Remove"));

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 1;
        grc.gridwidth = 1;
        grid.setConstraints(jlQualified, grc);
        permPanel.add(jlQualified);

        grc.weightx = 1000.0;
        grc.gridwidth = 1;
        grc.gridx = 1;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jtAuthorised, grc);
        permPanel.add(_jtAuthorised);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 2;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_authorisedBtn, grc);
        permPanel.add(_authorisedBtn);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 3;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_removeAuthorisedBtn, grc);
        permPanel.add(_removeAuthorisedBtn);

        //Publisher
        JLabel jlPublisher =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PublisherLabel"));
        _jtPublisher = new FsTextField();
        _jtPublisher.setEditable(false);
        _publisherBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
        // Same add flow, applied to the package's publish-user list.
        _publisherBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ChooseUserDialog cud =
                    new ChooseUserDialog(EditPackagePropertiesDialog.this, getUserStorage(), _packageToEdit.getPublishUsers(), true);
                cud.showDialog();
                final User[] selected = cud.getSelectedUsers();

                if (selected.length > 0)
                {
                    for (final User user : selected)
                    {
                        _packageToEdit.addPublishUser(user);
                    }

                    updateUserList(_jtPublisher, _packageToEdit.getPublishUsers());
                }
            }
        });
        _publisherBtn.setToolTipText(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Add"));
        _removePublisherBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
        // Removal chooser limited to the current publish users; each pick is removed from the
        // package immediately.
        _removePublisherBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ChooseUserDialog cud = new ChooseUserDialog(EditPackagePropertiesDialog.this, _packageToEdit.getPublishUsers(), true);
                cud.showDialog();
                final User[] selected = cud.getSelectedUsers();

                if (selected.length > 0)
                {
                    for (final User user : selected)
                    {
                        _packageToEdit.removePublishUser(user);
                    }

                    updateUserList(_jtPublisher, _packageToEdit.getPublishUsers());
                }
            }
        });
        _removePublisherBtn.setToolTipText(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Remove"));

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 2;
        grc.gridwidth = 1;
        grid.setConstraints(jlPublisher, grc);
        permPanel.add(jlPublisher);

        grc.weightx = 1000.0;
        grc.gridwidth = 1;
        grc.gridx = 1;
        grc.gridy = 2;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jtPublisher, grc);
        permPanel.add(_jtPublisher);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 2;
        grc.gridy = 2;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_publisherBtn, grc);
        permPanel.add(_publisherBtn);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 3;
        grc.gridy = 2;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_removePublisherBtn, grc);
        permPanel.add(_removePublisherBtn);
        return permPanel;
    }

    /**
     * Looked up on every add through the AdminService of the host's connection rather than kept in
     * a field.
     */
    private UserStorage getUserStorage()
    {
        return this._host.getConnection().getService(AdminService.class).getUserStorage();
    }

    /**
     * Builds the type row, the dependent-package row and the changeable row in rows 0, 1 and 3.
     * Row 2 holds no component, so GridBagLayout gives it no height.
     */
    private JPanel initTypePanel(GridBagLayout grid, GridBagConstraints grc)
    {
        // Type
        final JPanel typePanel = new JPanel();
        typePanel.setOpaque(false);
        typePanel.setLayout(grid);
        typePanel.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.TypeTitel")));

        final JLabel jlPackageType =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PackageTypeLabel")
                + ':');
        final String[] types =
            {
                _host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.TemplateType"),
                _host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.ContentType")};
        _jcType = new JComboBox(types);
        _jcType.setEditable(false);
        // Shown only: setValue picks the index from the package type, and the user cannot change
        // it.
        _jcType.setEnabled(false);

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 0;
        grc.gridwidth = 1;
        grid.setConstraints(jlPackageType, grc);
        typePanel.add(jlPackageType);
        grc.weightx = 1000.0;

        grc.gridwidth = 3;
        grc.gridx = 1;
        grc.gridy = 0;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jcType, grc);
        typePanel.add(_jcType);

        // dependent template details
        final JLabel jlDependent = new JLabel(_host.getResourceBundle().getString(
            "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.DependentLabel"));

        _jtDependent = new FsTextField();
        _jtDependent.setEditable(false);

        // Starts disabled; only setValue enables the dependent buttons, for a content package
        // outside VIEW mode.
        _dependentBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
        _dependentBtn.setEnabled(false);
        // Offers the template packages this project may depend on, lets the user pick one, and
        // sets it on the content package directly, before OK.
        _dependentBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // only content packages have a dependent template package
                if (_packageToEdit.getType() != Package.CONTENT_PACKAGE)
                {
                    return;
                }
                final ContentPackage contentPackage = (ContentPackage) _packageToEdit;

                // dependent template package Dialog (type 2: template packages)
                final List<Package> choiceList = new ArrayList<Package>();
                // The packages are copied into a new ArrayList, so removing entries during the
                // filter below leaves the manager's collection untouched.
                choiceList.addAll(_packageService.getPackages(Package.TEMPLATE_PACKAGE));

                // keep only packages published by this project or subscribed to by it
                final long projectID = _host.getProject().getId();
                // Iterator.remove drops entries during the loop. Example for project id 7: a
                // package published by 7 stays; one published by 3 stays only if one of its
                // subscriptions names 7; one with no publisher is dropped.
                for (Iterator<Package> packIter = choiceList.iterator(); packIter.hasNext();)
                {
                    final Package pack = packIter.next();
                    final Project publisher = pack.getPublisher();
                    if (publisher == null)
                    {
                        packIter.remove();
                    }
                    else
                    {
                        final long publisherId = publisher.getId();
                        if (publisherId != projectID)
                        {
                            final Collection<Subscription> subscriptions = _packageService.getSubscriptions(pack);
                            boolean foundSub = false;
                            for (Subscription sub : subscriptions)
                            {
                                // Subscriptions without a subscriber are passed over, and the loop
                                // stops at the first match.
                                if (sub.getSubscriber() != null && sub.getSubscriber().getId() == projectID)
                                {
                                    foundSub = true;
                                    break;
                                }
                            }

                            if (!foundSub)
                            {
                                packIter.remove();
                            }
                        }
                    }
                }

                // DEPENDENT mode gives single selection and a package title. The current template
                // package is preselected when an entry with its id is among the choices.
                final SelectionDialog dialog = new SelectionDialog(EditPackagePropertiesDialog.this, choiceList, SelectionDialog.DEPENDENT);
                dialog.setSelectedPackage(contentPackage.getTemplatePackage());
                // Blocks until the selection dialog is hidden, by OK, a double click or cancel.
                boolean ok = dialog.getResult();
                if (ok && dialog.getUserList().length > 0)
                {
                    // With single selection, an OK press made while nothing is selected yields an
                    // empty array; that leaves the dependent package unchanged.
                    final Object selected[] = dialog.getUserList();

                    // With single selection at most one entry comes back, so index 0 is the
                    // choice.
                    final Package pack = (Package) selected[0];
                    // The chosen package is checked to be a template package before it is cast to
                    // TemplatePackage, matching the filter used when the choices were built.
                    if (pack.getType() == Package.TEMPLATE_PACKAGE)
                    {
                        contentPackage.setTemplatePackage((TemplatePackage) pack);
                        // The field shows the chosen package's name as plain text.
                        _jtDependent.setText(pack.getName());
                    }
                }
            }
        });

        _removeDependentBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
        _removeDependentBtn.setEnabled(false);
        // Clears the template package on a content package at once and empties the field; any
        // other package type is left alone.
        _removeDependentBtn.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (_packageToEdit.getType() != Package.CONTENT_PACKAGE)
                {
                    return;
                }
                final ContentPackage contentPackage = (ContentPackage) _packageToEdit;

                contentPackage.setTemplatePackage(null);
                _jtDependent.setText("");
            }
        });

        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 1;
        grc.gridwidth = 1;
        grid.setConstraints(jlDependent, grc);
        typePanel.add(jlDependent);

        grc.weightx = 1000.0;
        grc.gridwidth = 1;
        grc.gridx = 1;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jtDependent, grc);
        typePanel.add(_jtDependent);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 2;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_dependentBtn, grc);
        typePanel.add(_dependentBtn);

        grc.weightx = 1.0;
        grc.gridwidth = 1;
        grc.gridx = 3;
        grc.gridy = 1;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_removeDependentBtn, grc);
        typePanel.add(_removeDependentBtn);

        // changeable
        final JLabel jlChangeable =
            new JLabel(_host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.ChangeableLabel")
                + ":");
        _jcChangeable = new JCheckBox();
        _jcChangeable.setOpaque(false);

        // Placed in row 3, below the dependent row.
        grc.weighty = 1.0d;
        grc.weightx = 1.0d;
        grc.gridx = 0;
        grc.gridy = 3;
        grc.gridwidth = 1;
        grid.setConstraints(jlChangeable, grc);
        typePanel.add(jlChangeable);

        grc.weightx = 1000.0;
        grc.gridwidth = 2;
        grc.gridx = 1;
        grc.gridy = 3;
        grc.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(_jcChangeable, grc);
        typePanel.add(_jcChangeable);
        return typePanel;
    }

    /**
     * Looks the name up in the template store returned by the host's user service; the cast
     * requires that store to be a TemplateStoreRoot.
     */
    private Workflow getWorkflowByName(String wfName)
    {
        final TemplateStoreRoot store = (TemplateStoreRoot) _host.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        return store.getWorkflowByName(wfName);
    }

    /**
     * Fills entries for events 0 to 4, five in all, which the loop in getResult later writes back
     * to the package. Existing keys are overwritten, so calling setValue again refreshes the map.
     */
    private void initEventMapping()
    {
        // package events 0 to 4
        for (byte i = 0; i <= 4; i++)
        {
            // Events without a workflow name get the NO_EVENT_HANDLER marker instead of being left
            // out of the map.
            String wfName = _packageToEdit.getWorkflowName(i);

            if (wfName != null)
            {
                this._eventMapping.put(i, wfName);
            }
            else
            {
                this._eventMapping.put(i, EditPackageWorkflowDialog.NO_EVENT_HANDLER);
            }
        }
    }

    /**
     * Loads the package into every control and must run after construction and before getResult.
     * Setting the name text fires the document listener, so OK becomes enabled only if that name
     * is non-empty and not forbidden. An edited package whose own name is in the forbidden
     * collection therefore leaves OK disabled. The changeable box is set to the inverse of the
     * read-only flag, and getResult inverts it again when writing back.
     */
    public void setValue(Package toEdit)
    {
        _packageToEdit = toEdit;
        initEventMapping();
        this._extendedPropertiesPanel.setPackageToEdit(this._packageToEdit);
        _jcAvailable.setSelected(toEdit.isAvailable());
        // Caret position 0 keeps the start of a long name or comment in view.
        _jtName.setText(toEdit.getName());
        _jtName.setCaretPosition(0);
        _jtComment.setText(toEdit.getComment());
        _jtComment.setCaretPosition(0);

        // All three lists are read from the package, which the add and remove buttons later change
        // directly.
        updateUserList(_jtResponsible, _packageToEdit.getResponsibleUsers());
        updateUserList(_jtAuthorised, _packageToEdit.getAuthorisedUsers());
        updateUserList(_jtPublisher, _packageToEdit.getPublishUsers());

        // package type
        final int type = toEdit.getType();

        // A content package selects the content entry at index 1 of the type combo, and any other
        // type selects the template entry at index 0. This relies on the order of the types array built
        // in initTypePanel.
        if (type == Package.CONTENT_PACKAGE)
        {
            _jcType.setSelectedIndex(1); // content package
            if (this._propertiesMode != VIEW)
            {
                // This is the only place the dependent buttons are enabled, so template packages
                // and VIEW mode never get them.
                _dependentBtn.setEnabled(true);
                _removeDependentBtn.setEnabled(true);
            }

            final ContentPackage contentPackage = (ContentPackage) toEdit;
            final TemplatePackage templatePackage = contentPackage.getTemplatePackage();

            // Without a template package the dependent field is left as it is, which is empty on a
            // fresh dialog.
            if (templatePackage != null)
            {
                _jtDependent.setText(templatePackage.getName());
            }
        }
        else
        {
            _jcType.setSelectedIndex(0); // template package
        }
        // changeable
        _jcChangeable.setSelected(!toEdit.isReadOnly());
    }

    /**
     * Joins login names with commas and no spaces; for users a, b and c the field shows a,b,c.
     * Null entries add no name, and an empty list clears the field.
     */
    private void updateUserList(FsTextField field, List<User> users)
    {
        final StringBuffer userBuf = new StringBuffer();
        for (int i = 0; i < users.size(); i++)
        {
            final User user = users.get(i);
            if (user != null)
            {
                userBuf.append(user.getLoginName());
                if (i < users.size() - 1)
                {
                    userBuf.append(',');
                }
            }
        }
        field.setText(userBuf.toString());
    }

    /**
     * Shows the dialog modally. On OK in NEW or EDIT mode it writes the form into the package,
     * saves it, and may show a notice about changeable subscriptions. VIEW mode returns false
     * right after OK. The finally block still runs on that early return.
     */
    public boolean getResult()
    {
        pack();
        _jtName.grabFocus();
        // The fixed size set after pack replaces the packed size, and centring uses this final
        // size.
        setSize(498, 580);
        GuiUtil.centerWindow(this, this._parent);
        this.toFront();

        try
        {
            // lock package
            if (!this._packageToEdit.isLocked() && this._propertiesMode != VIEW)
            {
                // VIEW mode never locks, and a package that already reports a lock is not locked
                // again.
                this._packageToEdit.lock();
            }

            // Blocks here, since the dialog is modal, until OK or Cancel hides it.
            setVisible(true);

            if (this._ok)
            {
                // Viewing never writes, even when OK closed the dialog.
                if (this._propertiesMode == VIEW)
                {
                    return false;
                }
                // Only the name, comment, flags and workflows are copied here. The user lists and
                // the dependent package were already set on the package by the buttons, and those
                // changes stay on the object even on the cancel path.
                this._packageToEdit.setAvailable(_jcAvailable.isSelected());
                this._packageToEdit.setName(_jtName.getText());
                // A null comment is stored as an empty string.
                this._packageToEdit.setComment((_jtComment.getText() != null) ? _jtComment.getText() : "");
                this._packageToEdit.setReadOnly(!_jcChangeable.isSelected());

                // Every key in the mapping is written, so the five events from initEventMapping
                // are set or cleared together.
                for (final Byte type : _eventMapping.keySet())
                {
                    try
                    {
                        // A value that is not a String makes this cast throw ClassCastException,
                        // and the catch below then clears the event's workflow.
                        final String workflow = (String) _eventMapping.get(type);
                        _packageToEdit.setWorkflow(type, getWorkflowByName(workflow));
                    }
                    catch (ClassCastException ex)
                    {
                        // no workflow assigned to this event
                        _packageToEdit.setWorkflow(type, null);
                    }
                }

                // Saving comes before the subscription check, so the notice reflects the flags
                // just written and cannot prevent the save.
                _packageToEdit.save();

                // The notice appears only for a package that is read-only after this save.
                if (_packageToEdit.isReadOnly())
                {
                    // look for changeable subscriptions and print warning
                    final Collection<Subscription> subscriptions = _packageService.getSubscriptions(_packageToEdit);
                    // The broker supplies the localisation agent for the count messages and,
                    // later, the operation agent that shows the notice.
                    final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
                    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
                    StringBuilder messageBuilder = null;
                    int count = 0;
                    // At most five projects are listed, but count keeps rising past that. Example:
                    // seven changeable subscriptions with projects give five lines plus the plural
                    // message with 2; six give the singular message with 1.
                    final int maxSubCount = 5;
                    for (final Subscription subscription : subscriptions)
                    {
                        if (subscription.isChangeable())
                        {
                            final Project project = subscription.getSubscriber();
                            // The null check runs first, so subscriptions without a subscriber
                            // project are neither listed nor counted.
                            if (project != null && ++count <= maxSubCount)
                            {
                                // The builder is created on the first listed project, so it stays
                                // null when nothing qualifies; each later line starts with a
                                // newline.
                                if (messageBuilder == null)
                                {
                                    messageBuilder = new StringBuilder();
                                }
                                else
                                {
                                    messageBuilder.append('\n');
                                }
                                messageBuilder.append(" - ").append(project.getName()).append(" (id: ").append(project.getId()).append(')');
                            }
                        }
                    }

                    // A positive surplus means count exceeded five, so messageBuilder was created
                    // and is not null here.
                    final int additionalProjectCount = count - maxSubCount;
                    if (additionalProjectCount > 0)
                    {
                        if (additionalProjectCount > 1)
                        {
                            // The plural and singular messages differ only in their key; both
                            // receive the surplus as their single argument.
                            messageBuilder.append('\n').append(
                                localizationAgent.getMessage("fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_SubscriptionConflictMore",
                                    new String[]{String.valueOf(additionalProjectCount)}));
                        }
                        else
                        {
                            messageBuilder.append('\n').append(
                                localizationAgent.getMessage("fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_SubscriptionConflictOneMore",
                                    new String[]{String.valueOf(additionalProjectCount)}));
                        }
                    }

                    // Null here means no changeable subscription had a project, so no notice is
                    // shown.
                    if (messageBuilder != null)
                    {
                        // The heading is inserted in front only after the list is built, because
                        // only then is it known whether a message exists.
                        messageBuilder.insert(0, this._host.getResourceBundle()
                            .getString("fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackagePropertiesDialog_SubscriptionConflict"));
                        // The notice is shown as an INFO request with a single OK button, through
                        // the host's OperationAgent.
                        final RequestOperation requestOperation = broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);

                        assert requestOperation != null;

                        requestOperation.setKind(RequestOperation.Kind.INFO);
                        requestOperation.addOk();
                        requestOperation.perform(messageBuilder.toString());
                    }
                }
            }
            else
            {
                // remove the package, if it was newly created and cancelled by the user
                if (this._propertiesMode == NEW)
                {
                    // On the cancel path in NEW mode, a package whose name is still empty is
                    // deleted. A failure there is only logged, and the user sees nothing.
                    try
                    {
                        // Comparing against the literal means a null name is never deleted.
                        if ("".equals(_packageToEdit.getName()))
                        {
                            this._packageToEdit.delete();
                        }
                    }
                    catch (Exception ex)
                    {
                        Logging.logError("error deleting package created as dummy", ex, LOGGER);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while locking, writing, saving or building the notice is logged and
            // shown in an error dialog naming the package. _ok keeps its value, and that value is
            // still returned.
            final String name = this._packageToEdit.getName();
            Logging.logError("error editing package '" + name + '\'', e, LOGGER);
            CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString(
                "firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PackageSaveError", new String[]{name}));
        }
        finally
        {
            // unlock package
            try
            {
                // Runs on every exit, including the VIEW return. It unlocks whenever the package
                // reports a lock, and an unlock error is only logged at debug level.
                if (this._packageToEdit.isLocked())
                {
                    this._packageToEdit.unlock();
                }
            }
            catch (Exception e)
            {
                Logging.logDebug("error unlocking package '" + this._packageToEdit.getName() + "' - " + e.getMessage(), LOGGER);
            }
        }
        // The OK flag alone decides the result outside VIEW mode, whether or not the save
        // succeeded.
        return this._ok;
    }

    /**
     * Valid means non-empty and not contained in the forbidden collection. With forbidden names
     * {news}, "news" and "" fail while "news2" passes.
     */
    private boolean isInputValid(String name)
    {
        return !this._forbiddenNames.contains(name) && !"".equals(name);
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        // All three DocumentListener callbacks land here. setText on the name produces a removal
        // and then an insertion, and each one rechecks the current text.
        _okBtn.setEnabled(isInputValid(_jtName.getText()));
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        changedUpdate(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        changedUpdate(e);
    }

    /**
     * local class to display user selection dialog
     */

    private class SelectionDialog extends SelfDisposingDialog implements ActionListener
    {
        private JButton _okBtn;
        private JList _list;
        private boolean _ok = false;
        /**
         * Text typed so far for the type-to-search. Each key extends it, and it is reset to the
         * latest key only when a search finds nothing from the start index.
         */
        private String prefix = "";

        public static final int ADD = 0;
        public static final int REMOVE = 1;
        public static final int DEPENDENT = 2;

        /**
         * Modal list chooser whose ADD, REMOVE and DEPENDENT modes change the title, label, sort
         * order and selection mode; this dialog creates it only in DEPENDENT mode. Its _okBtn and
         * _ok shadow the outer fields of the same names, so code in this class uses the inner
         * ones.
         */
        public SelectionDialog(Dialog owner, Collection userForModel, int mode)
        {
            super(owner);
            setModal(true);

            // The collection is copied into a Vector that becomes the list model, so sorting
            // leaves the caller's collection unchanged.
            final Vector userListModel = new Vector(userForModel);

            if (mode == DEPENDENT)
            {
                setTitle(_host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.TitleChoosePackage"));
            }
            else
            {
                setTitle(_host.getResourceBundle().getString(
                    "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Title"));
            }

            final JPanel contentPane = new BgrdPanel();
            contentPane.setLayout(new BorderLayout());
            contentPane.setOpaque(false);
            getContentPane().add(contentPane);

            if (mode == DEPENDENT)
            {
                // DEPENDENT mode sorts by the elements' natural ordering, so its elements must be
                // Comparable; the other modes sort users by name with UserComparator.
                Collections.sort(userListModel);
            }
            else
            {
                Collections.sort(userListModel, new UserComparator(UserComparator.Order.NAME));
            }

            _list = new JList(userListModel);
            // User modes allow picking several entries; DEPENDENT allows one, which the caller
            // reads as index 0.
            if (mode != DEPENDENT)
            {
                _list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }
            else
            {
                _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
            // A double click confirms the same way OK does.
            _list.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2) // double click
                    {
                        final int index = _list.locationToIndex(e.getPoint()); // get double clicked item

                        // locationToIndex gives -1 only for an empty list, so a double click there
                        // does nothing.
                        if (index > -1)
                        {
                            _ok = true;
                            setVisible(false);
                        }
                    }
                }
            });

            // Enter and Escape return early so they reach the window-wide button bindings. Every
            // other key extends the prefix and starts a search.
            _list.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent ke)
                {
                    // Enter and Escape are left to the buttons; other keys search by typed prefix
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER || ke.getKeyCode() == KeyEvent.VK_ESCAPE)
                    {
                        return;
                    }
                    prefix += Character.toLowerCase(ke.getKeyChar());
                    // The search starts at the current selection, or at the top when nothing is
                    // selected, so a longer prefix can stay on the current entry.
                    int i = _list.getSelectedIndex();

                    if (i < 0)
                    {
                        i = 0;
                    }

                    // At most two passes. The first searches from the start index. If it fails and
                    // it began past the top or used a prefix longer than one character, the second
                    // searches from the top with only the last key. Example with alpha, beta,
                    // bravo and no selection: b finds beta; r then makes br and finds bravo from
                    // index 1; x then finds nothing from index 2, so the second pass searches x
                    // from the top and the prefix stays x.
                    boolean repeat = true;

                    while (repeat)
                    {
                        repeat = i > 0 || prefix.length() > 1;

                        while (i < _list.getModel().getSize())
                        {
                            // Matching ignores case: the prefix is lowercased as typed, and each
                            // entry's toString is lowercased with the English locale.
                            if (_list.getModel().getElementAt(i).toString().toLowerCase(Locale.ENGLISH).startsWith(prefix))
                            {
                                final int index = i;
                                // The index is copied into a final local so the deferred Runnable
                                // can use it; invokeLater applies the selection and scroll later
                                // on the event thread.
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        _list.setSelectedIndex(index);
                                        _list.ensureIndexIsVisible(index);
                                    }
                                });
                                return;
                            }
                            i++;
                        }
                        // Reached only after a failed pass; whether a second pass runs was decided
                        // at the top of the loop from the old start index and prefix.
                        i = 0;
                        prefix = "" + Character.toLowerCase(ke.getKeyChar());
                    }
                }
            });

            final JScrollPane sp = new JScrollPane(_list);
            contentPane.add(sp, BorderLayout.CENTER);

            String labelString =
                _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Add");

            // ADD is the default label; REMOVE and DEPENDENT replace it with their own text.
            if (mode == REMOVE)
            {
                labelString =
                    _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Remove");
            }
            else if (mode == DEPENDENT)
            {
                labelString =
                    _host.getResourceBundle().getString(
                        "firstspirit.gui.client.packagepool.PackageDialog.UserSelectionDialog.Dependent");
            }
            final JLabel label = new JLabel(labelString);
            contentPane.add(label, BorderLayout.NORTH);

            _okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
            _okBtn.setOpaque(false);
            _okBtn.setEnabled(true);
            // Both buttons and their Enter and Escape bindings share this class's actionPerformed,
            // which tells them apart by event source.
            _okBtn.addActionListener(this);
            _okBtn.setDefaultCapable(true);

            final JButton cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
            cancelBtn.setOpaque(false);
            cancelBtn.addActionListener(this);

            //register actions for keyboard access
            _okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

            final JPanel btnPanel = new JPanel();
            btnPanel.setOpaque(false);
            btnPanel.add(_okBtn);
            btnPanel.add(cancelBtn);
            contentPane.add(btnPanel, BorderLayout.SOUTH);
        }

        /**
         * Matches on getId, so a different object for the same package is still found. A null
         * package leaves the list without a selection. Entries are cast to Package, so this method
         * suits only a package list.
         */
        public void setSelectedPackage(Package pack)
        {
            if (pack == null)
            {
                return;
            }
            final ListModel model = _list.getModel();
            for (int i = 0; i < model.getSize(); i++)
            {
                final Package current = (Package) model.getElementAt(i);
                if (pack.getId() == current.getId())
                {
                    _list.setSelectedIndex(i);
                    break;
                }
            }
        }

        /**
         * Blocks until the dialog is hidden and returns true only after OK or a double click on an
         * entry.
         */
        public boolean getResult()
        {
            pack();
            final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres on the screen using the preferred size, not on the owner window.
            setLocation((d.width - getPreferredSize().width) / 2, (d.height - getPreferredSize().height) / 2);
            this.toFront();
            setVisible(true);
            return this._ok;
        }

        /**
         * Returns the selected entries, which is an empty array when nothing is selected, so
         * callers check the length before taking index 0.
         */
        public Object[] getUserList()
        {
            return this._list.getSelectedValues();
        }

        /**
         * Any source other than OK, namely cancel or Escape, only hides the dialog and leaves _ok
         * as it was.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // ok button pressed
            if (e.getSource() == _okBtn)
            {
                this._ok = true;
            }
            setVisible(false);
        }
    }
}
