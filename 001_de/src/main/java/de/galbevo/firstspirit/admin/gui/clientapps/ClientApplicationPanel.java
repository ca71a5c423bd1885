/*
 * Builds a Swing admin panel that shows and edits a project's client application settings. It
 * covers the maximum application width, the inline content preview (on/off, zoom and highlighting,
 * each either user-adjustable with a default or fixed) and the inline media preview (on/off,
 * advanced editing and four comma-separated file extension lists). Each builder method both lays
 * out its controls and fills them from the project or from the InlinePreviewConstraints object
 * fetched once in the constructor. Item listeners keep paired controls in step, enabling only the
 * combo box of the selected radio button and disabling whole sections when their check box is
 * cleared. save reads the controls that initPanel creates, so initPanel has to have run first; it
 * copies control states into that same constraints object, sets the width on the project directly,
 * and finally hands the constraints to the project.
 */
package de.galbevo.firstspirit.admin.gui.clientapps;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.InlinePreviewConstraints;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.dialog.LoginPanel;
import de.galbevo.firstspirit.client.gui.applications.BrowserTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.gdata.GDataClient;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.combobox.EnumComboBoxModel;

/**
 * Panel for managing the client applications of FirstSpirit.
 */
@findbugs.SuppressWarnings( { "SIC_INNER_SHOULD_BE_STATIC_ANON", "SA_FIELD_DOUBLE_ASSIGNMENT" })
public class ClientApplicationPanel extends PanelProvider {

    // TAB "MEDIA"
    private RestrictedTextField _mediaPlayerFileExtensions;
    // Extension lists for the media tab. Each field accepts only letters, digits, underscore and
    // comma, is filled from the constraints when the tab is built, and is written back by
    // saveFileNameExtensions.
    private RestrictedTextField _graphicsEngineFileExtensions;
    private RestrictedTextField _textEditorEngineFileExtensions;
    private RestrictedTextField _browserEngineFileExtensions;

    // Placeholder passed into the localized width text and then used to split it, so the text
    // before it labels the radio button and the text after it follows the number field.
    private static final String KEY_SPACER = "COMPONENT";

    // DEFAULT_INSETS is the value every builder resets to after a special row. GROUP_INSETS puts
    // 15 pixels above a section or the tab pane, and INDENT_INSETS shifts combo rows 30 pixels
    // right under their radio button.
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 0);
    private static final Insets GROUP_INSETS = new Insets(15, 0, 0, 0);
    private static final Insets INDENT_INSETS = new Insets(0, 30, 0, 0);

    private final GuiHost _host;
    private final Project _project;
    // Fetched once from the project. The builders read their initial values from this object, and
    // the save methods write into the same instance before it is passed back to the project.
    private final InlinePreviewConstraints _inlinePreviewConstraints;

    // TAB "CONTENT"
    private JCheckBox _cbContentsActive;
    // Created by addGroupWidth and read by saveInlineContentPreviewSettings; the number field is
    // editable only while the limited option is selected.
    private JRadioButton _rbContentsWidthLimited;
    private RestrictedTextField _txtContentsWidthLimited;
    // Each of these radio buttons picks which of its two combo boxes is live. Selected means the
    // user-adjustable default combo is used and enabled; otherwise the fixed combo is used.
    private JRadioButton _rbContentsZoomCustom;
    private JComboBox _contentsZoomDefault;
    private JComboBox _contentsZoomFixed;
    private JRadioButton _rbContentsHighlightingCustom;
    private JComboBox _contentsHighlightingDefault;
    private JComboBox _contentsHighlightingFixed;

    // TAB "MEDIA"
    private JCheckBox _cbInlineMediaPreviewActive;
    private JCheckBox _cbAllowAdvancedMediaEditing;

    private JTabbedPane _tabbedPane;

    @Deprecated
    private LoginPanel _googleDocsCredentials;

    // Only stores its arguments and the project's constraints; no component exists until initPanel
    // is called.
    public ClientApplicationPanel( final GuiHost host, final Project project ) {
        super();
        _host = host;
        _project = project;
        _inlinePreviewConstraints = project.getInlinePreviewConstraints();
    }

    @Override
    protected void initPanel() {

        // border layout
        final JComponent panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );

        // tab "config"
        final JComponent containerPanel = new JPanel( new GridBagLayout() );
        containerPanel.setOpaque( false );
        // These constraints start at row 0 and every helper increments gridy before adding. The
        // width label therefore lands on row 1, its two options on rows 2 and 3, and the tab pane
        // on row 4.
        final GridBagConstraints containerC = new GridBagConstraints();
        containerC.gridx = 0;
        containerC.gridy = 0;
        containerC.anchor = GridBagConstraints.NORTHWEST;
        containerC.insets = DEFAULT_INSETS;

        // upper group with width
        addGroupWidth( containerPanel, containerC );

        _tabbedPane = new JTabbedPane();
        _tabbedPane.setOpaque( false );

        _tabbedPane.add( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.ClientApplicationPanel_InlineContentsPreviewTitle" ),
                createContentsInlinePreviewPanel() );
        _tabbedPane.add( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.ClientApplicationPanel_InlineMediaPreviewTitle" ),
                createMediaInlinePreviewPanel() );

        // Only the tab pane gets weight and BOTH fill, so it takes all extra space while the width
        // rows above keep their preferred size at the top left.
        containerC.gridy++;
        containerC.insets = GROUP_INSETS;
        containerC.weightx = 1.0f;
        containerC.weighty = 1.0f;
        containerC.fill = GridBagConstraints.BOTH;
        containerPanel.add( _tabbedPane, containerC );
        containerC.insets = DEFAULT_INSETS;

        // The grid panel is stored as this provider's component.
        _component = containerPanel;
    }

    /**
     * Adds the group for application width.
     *
     * @param panel the panel to append the group to
     * @param c     layout constraints
     */
    private void addGroupWidth( final Container panel, final GridBagConstraints c ) {
        /*
         * Section: Application width
         */

        c.gridy++;
        c.insets = DEFAULT_INSETS;
        panel.add(new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClientApplicationPanel_MaximumApplicationWidth") + ": "), c);

        // Grouping makes the two width options mutually exclusive. Selecting one fires DESELECTED
        // on the other, so both listeners below react to a single click.
        final ButtonGroup group = new ButtonGroup();

        // unlimited
        final AbstractButton rbWidthUnlimited = new JRadioButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClientApplicationPanel_MaximumApplicationWidth_Unlimited"));
        group.add( rbWidthUnlimited );
        c.gridy++;
        panel.add(rbWidthUnlimited, c);

        // limited
        final JComponent panelWidthLimited = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panelWidthLimited.setOpaque( false );
        // The text is formatted with KEY_SPACER as its argument and then split on it. For example,
        // a text reading "Limited to COMPONENT pixels" gives "Limited to " as the radio label and
        // " pixels" as the label after the field; a part that is all blank is left out.
        final String text = _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClientApplicationPanel_MaximumApplicationWidth_Limited", KEY_SPACER);
        _rbContentsWidthLimited = new JRadioButton();
        group.add(_rbContentsWidthLimited);
        final List<String> stringList = StringUtil.explode(text, KEY_SPACER);
        if (stringList.get(0).trim().length() > 0) {
            _rbContentsWidthLimited.setText(stringList.get(0));
        }
        panelWidthLimited.add(_rbContentsWidthLimited);
        // Only digits are accepted, at most four of them, so the field holds 0 to 9999. Zero and
        // an empty field are turned into -1 on save.
        _txtContentsWidthLimited = new RestrictedTextField(4, "0123456789");
        _txtContentsWidthLimited.setMaxLength(4);
        panelWidthLimited.add(_txtContentsWidthLimited);
        if (stringList.get(1).trim().length() > 0) {
            panelWidthLimited.add(new JLabel(stringList.get(1)));
        }
        c.gridy++;
        panel.add(panelWidthLimited, c);

        // Either listener alone would keep the field in step, since one click fires SELECTED on
        // one button and DESELECTED on the other. The field is editable only while the limited
        // option is chosen.
        rbWidthUnlimited.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                _txtContentsWidthLimited.setEditable(e.getStateChange() != ItemEvent.SELECTED);
            }
        });

        _rbContentsWidthLimited.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                _txtContentsWidthLimited.setEditable(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        // fill fields
        if (_project.getMaximumApplicationWidth() != -1) {
            _rbContentsWidthLimited.setSelected(true);
            _txtContentsWidthLimited.setText(String.valueOf(_project.getMaximumApplicationWidth()));
        } else {
            rbWidthUnlimited.setSelected(true);
            _txtContentsWidthLimited.setText("1024");
        }
    }

    /**
     * Creates and returns a component for the inline content preview of the project.
     *
     * @return component for the inline content preview of the project
     */
    private Component createContentsInlinePreviewPanel() {
        final JComponent panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );

        // check box
        _cbContentsActive = new JCheckBox( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_ActivateContentsInlinePreview" ) );
        panel.add( _cbContentsActive, BorderLayout.NORTH );

        // tab "config"
        final JPanel inlinePreviewPanel = new JPanel( new GridBagLayout() );
        inlinePreviewPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        inlinePreviewPanel.setOpaque( false );
        // The zoom and highlighting helpers advance previewC.gridy themselves, so their rows
        // follow each other: zoom takes rows 1 to 5, highlighting rows 6 to 10, and the glue row
        // 11.
        final GridBagConstraints previewC = new GridBagConstraints();
        previewC.gridx = 0;
        previewC.gridy = 0;
        previewC.anchor = GridBagConstraints.NORTHWEST;
        previewC.insets = DEFAULT_INSETS;

        // section: zoom
        addGroupZoom( inlinePreviewPanel, previewC );

        // section: highlights
        addGroupHighlighting( inlinePreviewPanel, previewC );

        // add glue
        previewC.gridy++;
        // The glue soaks up all spare height and width so the groups stay packed at the top left.
        previewC.weightx = 1.0f;
        previewC.weighty = 1.0f;
        previewC.fill = GridBagConstraints.BOTH;
        inlinePreviewPanel.add( Box.createGlue(), previewC );

        // scroll panel
        final JScrollPane scrollPane = new JScrollPane( inlinePreviewPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        // Scrolls 15 pixels per unit step in both directions. The empty top border leaves 10
        // pixels between the check box and the scrolled settings.
        scrollPane.getVerticalScrollBar().setUnitIncrement( 15 );
        scrollPane.getHorizontalScrollBar().setUnitIncrement( 15 );
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
        scrollPane.setOpaque( false );

        // scroll panel: add
        panel.add( scrollPane, BorderLayout.CENTER );

        // fill fields
        _cbContentsActive.setSelected( _inlinePreviewConstraints.isInlinePreviewEnabled() );

        // The check box is filled before its listener is registered, so that setSelected call
        // fires nothing. The disabled state for a switched-off preview therefore has to be applied
        // here explicitly.
        if( !_inlinePreviewConstraints.isInlinePreviewEnabled() ) {
            GuiUtil.setEnabled( inlinePreviewPanel, false );
        }

        // listeners
        _cbContentsActive.addItemListener( new ItemListener() {
            public void itemStateChanged( final ItemEvent e ) {
                final boolean enable = e.getStateChange() == ItemEvent.SELECTED;
                GuiUtil.setEnabled( inlinePreviewPanel, enable );
                // After the whole panel is switched on, each combo box is set again from its radio
                // button, so only the combo of the chosen mode (custom default or fixed) stays
                // editable.
                if( enable ) {
                    // reset state
                    _contentsZoomDefault.setEnabled( _rbContentsZoomCustom.isSelected() );
                    _contentsZoomFixed.setEnabled( !_rbContentsZoomCustom.isSelected() );
                    _contentsHighlightingDefault.setEnabled( _rbContentsHighlightingCustom.isSelected() );
                    _contentsHighlightingFixed.setEnabled( !_rbContentsHighlightingCustom.isSelected() );
                }
            }
        } );

        return panel;
    }

    /**
     * Adds the panel with the zoom group for content in the current panel to this one.
     */
    private void addGroupZoom( final Container panel, final GridBagConstraints c ) {
        /*
         * Section: Zoom
         */

        c.gridy++;
        c.insets = DEFAULT_INSETS;

        panel.add( new JLabel( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_Zoom" ) + ": " ), c );

        final ButtonGroup group = new ButtonGroup();

        // custom
        _rbContentsZoomCustom = new JRadioButton( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_Zoom_Custom" ) );
        group.add( _rbContentsZoomCustom );
        c.gridy++;
        panel.add( _rbContentsZoomCustom, c );

        // default
        final JComponent panelCustom = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        panelCustom.setOpaque( false );
        panelCustom.add( new JLabel( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_Default" ) + ": " ) );
        // Both zoom combos list every ZoomLevel constant and start on EIGTHY. The fill step below
        // overwrites only the combo of the mode stored in the constraints, so the other combo
        // keeps EIGTHY.
        _contentsZoomDefault = new JComboBox( new EnumComboBoxModel( BrowserTabConfiguration.ZoomLevel.class ) );
        _contentsZoomDefault.setSelectedItem( BrowserTabConfiguration.ZoomLevel.EIGTHY );
        panelCustom.add( _contentsZoomDefault );
        c.gridy++;
        // The combo row is indented by 30 pixels, and the insets are reset right after so the next
        // radio button lines up with the first one.
        c.insets = INDENT_INSETS;
        panel.add( panelCustom, c );
        c.insets = DEFAULT_INSETS;

        // fixed
        final AbstractButton rbZoomFixed = new JRadioButton( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_Fixed" ) );
        group.add( rbZoomFixed );
        c.gridy++;
        panel.add( rbZoomFixed, c );

        // fixed
        final JComponent panelFixed = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        panelFixed.setOpaque( false );
        _contentsZoomFixed = new JComboBox( new EnumComboBoxModel( BrowserTabConfiguration.ZoomLevel.class ) );
        _contentsZoomFixed.setSelectedItem( BrowserTabConfiguration.ZoomLevel.EIGTHY );
        panelFixed.add( _contentsZoomFixed );
        c.gridy++;
        c.insets = INDENT_INSETS;
        panel.add( panelFixed, c );
        c.insets = DEFAULT_INSETS;

        // listeners
        _rbContentsZoomCustom.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( final ItemEvent e ) {
                // Handles both SELECTED and DESELECTED, so the combos end up right whichever
                // button the user clicks: custom selected enables the default combo and disables
                // the fixed one.
                _contentsZoomDefault.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
                _contentsZoomFixed.setEnabled( e.getStateChange() == ItemEvent.DESELECTED );
            }
        } );

        rbZoomFixed.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( final ItemEvent e ) {
                // Mirror of the custom listener. With both listeners present, one click applies
                // the same states twice, once from each opposite event.
                _contentsZoomDefault.setEnabled( e.getStateChange() == ItemEvent.DESELECTED );
                _contentsZoomFixed.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
            }
        } );

        // fill fields
        final BrowserTabConfiguration.ZoomLevel zoomLevel = BrowserTabConfiguration.ZoomLevel.zoomLevelFor( _inlinePreviewConstraints.getZoomFactor() );
        if( _inlinePreviewConstraints.isZoomFactorAdjustable() ) {
            _rbContentsZoomCustom.setSelected( true );
            _contentsZoomDefault.setSelectedItem( zoomLevel );
        } else {
            rbZoomFixed.setSelected( true );
            _contentsZoomFixed.setSelectedItem( zoomLevel );
        }
    }

    /**
     * Adds the panel with the highlighting group for content in the current panel to this one.
     */
    private void addGroupHighlighting( final Container panel, final GridBagConstraints c ) {
        /*
         * Section: Highlighting
         */
        c.gridy++;
        // Unlike the zoom heading, this heading gets the 15-pixel group gap so it stands apart
        // from the zoom rows; the insets are reset right after.
        c.insets = GROUP_INSETS;

        panel.add( new JLabel( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_ContentHighlighting" ) + ": " ), c );
        c.insets = DEFAULT_INSETS;

        final ButtonGroup group = new ButtonGroup();

        // custom
        _rbContentsHighlightingCustom =
                new JRadioButton( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_ContentHighlighting_Custom" ) );
        group.add( _rbContentsHighlightingCustom );
        c.gridy++;
        panel.add( _rbContentsHighlightingCustom, c );

        // default
        final JComponent panelCustom = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        panelCustom.setOpaque( false );
        panelCustom.add( new JLabel( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_Default" ) + ": " ) );
        // Both highlighting combos list every HighlightingControl constant. Unlike the zoom
        // combos, no starting item is chosen here.
        _contentsHighlightingDefault = new JComboBox( new EnumComboBoxModel( HighlightingControl.class ) );
        panelCustom.add( _contentsHighlightingDefault );
        c.gridy++;
        c.insets = INDENT_INSETS;
        panel.add( panelCustom, c );
        c.insets = DEFAULT_INSETS;

        // fixed
        final AbstractButton rbFixed = new JRadioButton( _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_Fixed" ) );
        group.add( rbFixed );
        c.gridy++;
        panel.add( rbFixed, c );

        // fixed
        final JComponent panelFixed = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        panelFixed.setOpaque( false );
        _contentsHighlightingFixed = new JComboBox( new EnumComboBoxModel( HighlightingControl.class ) );
        panelFixed.add( _contentsHighlightingFixed );
        c.gridy++;
        c.insets = INDENT_INSETS;
        panel.add( panelFixed, c );
        c.insets = DEFAULT_INSETS;

        // listeners
        _rbContentsHighlightingCustom.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( final ItemEvent e ) {
                _contentsHighlightingDefault.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
                _contentsHighlightingFixed.setEnabled( e.getStateChange() == ItemEvent.DESELECTED );
            }
        } );

        rbFixed.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( final ItemEvent e ) {
                _contentsHighlightingDefault.setEnabled( e.getStateChange() == ItemEvent.DESELECTED );
                _contentsHighlightingFixed.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
            }
        } );

        // The tooltip follows the selected constant and is updated only on SELECTED, because each
        // change also fires a DESELECTED event for the previous item.
        _contentsHighlightingDefault.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( final ItemEvent e ) {
                if( e.getStateChange() == ItemEvent.SELECTED ) {
                    final HighlightingControl selectedItem = (HighlightingControl) e.getItem();
                    _contentsHighlightingDefault.setToolTipText( selectedItem.getToolTipText() );
                }
            }
        } );

        _contentsHighlightingFixed.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged( final ItemEvent e ) {
                if( e.getStateChange() == ItemEvent.SELECTED ) {
                    final HighlightingControl selectedItem = (HighlightingControl) e.getItem();
                    _contentsHighlightingFixed.setToolTipText( selectedItem.getToolTipText() );
                }
            }
        } );

        // fill fields
        final HighlightingControl highlightingControl =
                HighlightingControl.forOption( _inlinePreviewConstraints.getInlinePreviewControlOption() );
        // forOption maps the stored option to its HighlightingControl constant, and only the combo
        // of the stored mode receives it.
        if( _inlinePreviewConstraints.isInlinePreviewControlAdjustable() ) {
            _rbContentsHighlightingCustom.setSelected( true );
            _contentsHighlightingDefault.setSelectedItem( highlightingControl );
        } else {
            rbFixed.setSelected( true );
            _contentsHighlightingFixed.setSelectedItem( highlightingControl );
        }

        // Set unconditionally because setSelectedItem fires no item event when the item is already
        // selected, and the combo of the other mode is never filled. Neither combo can therefore
        // rely on the listeners for its first tooltip.
        _contentsHighlightingDefault.setToolTipText( ( (HighlightingControl) _contentsHighlightingDefault.getSelectedItem() ).getToolTipText() );
        _contentsHighlightingFixed.setToolTipText( ( (HighlightingControl) _contentsHighlightingFixed.getSelectedItem() ).getToolTipText() );
    }

    /**
     * Create the top panel of the inline media editing tab containing the general media editing settings.
     *
     * @return the created top panel
     */
    private JPanel buildUpperMediaInlinePreviewPanel() {
        final ExtendedResourceBundle bundle = _host.getResourceBundle();
        JPanel panel = new JPanel( new GridBagLayout() );

        _cbInlineMediaPreviewActive = new JCheckBox( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_ActivateMediaInlinePreview" ) );
        // Both boxes start checked. createMediaInlinePreviewPanel depends on this, because setting
        // the loaded value afterwards fires its listener whenever the stored value is false.
        _cbInlineMediaPreviewActive.setSelected( true );
        _cbAllowAdvancedMediaEditing = new JCheckBox( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_ActivateAdvancedMediaEditing" ) );
        _cbAllowAdvancedMediaEditing.setSelected( true );

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add( _cbInlineMediaPreviewActive, gbc );
        ++gbc.gridy;
        // The advanced-editing box is indented 20 pixels under the preview box it depends on.
        gbc.insets = new Insets( 0, 20, 0, 0 );
        panel.add( _cbAllowAdvancedMediaEditing, gbc );
        return panel;
    }

    /**
     * Creates and returns the panel for the inline media preview.
     *
     * @return panel for the inline media preview
     */
    private Component createMediaInlinePreviewPanel() {
        final ExtendedResourceBundle bundle = _host.getResourceBundle();
        final JComponent panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );

        final JPanel upperPanel = buildUpperMediaInlinePreviewPanel();
        panel.add( upperPanel, BorderLayout.PAGE_START );

        // The grid starts with a weighted glue on row 1. The four extension boxes follow on rows 2
        // to 5 and the button row on row 6.
        final JPanel inlinePreviewPanel = new JPanel( new GridBagLayout() );
        inlinePreviewPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        inlinePreviewPanel.setOpaque( false );
        final GridBagConstraints previewC = new GridBagConstraints();
        previewC.gridx = 0;
        previewC.gridy = 0;
        previewC.anchor = GridBagConstraints.NORTHWEST;
        previewC.insets = DEFAULT_INSETS;

        // add glue
        previewC.gridy++;
        // These weights and the BOTH fill stay on previewC, so every row added after the glue also
        // gets weight 1.0 and the spare space is shared across all rows.
        previewC.weightx = 1.0f;
        previewC.weighty = 1.0f;
        previewC.fill = GridBagConstraints.BOTH;
        inlinePreviewPanel.add( Box.createGlue(), previewC );

        final JScrollPane scrollPane = new JScrollPane( inlinePreviewPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        scrollPane.getVerticalScrollBar().setUnitIncrement( 15 );
        scrollPane.getHorizontalScrollBar().setUnitIncrement( 15 );
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
        scrollPane.setOpaque( false );
        panel.add( scrollPane, BorderLayout.CENTER );

        // browser panel
        previewC.gridy++;
        previewC.insets = DEFAULT_INSETS;
        previewC.anchor = GridBagConstraints.NORTHWEST;
        {
            // Accepts letters, digits, underscore and comma only, so the value is a
            // comma-separated list of extensions without dots or spaces. The field is 60 columns
            // wide.
            _browserEngineFileExtensions = new RestrictedTextField( 60, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789," );
            _browserEngineFileExtensions.setBackground( Color.WHITE );
            final JComponent browserPanel = new JPanel();
            final TitledBorder border = BorderFactory.createTitledBorder( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_browserEngineFileExtensions" ) );
            browserPanel.setBorder( border );

            browserPanel.add( _browserEngineFileExtensions );
            inlinePreviewPanel.add( browserPanel, previewC );
        }

        // text editor panel
        previewC.gridy++;
        previewC.insets = DEFAULT_INSETS;
        previewC.anchor = GridBagConstraints.NORTHWEST;
        {
            // Same character set and width as the browser field; only the title and the target
            // setting differ.
            _textEditorEngineFileExtensions = new RestrictedTextField( 60, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789," );
            _textEditorEngineFileExtensions.setBackground( Color.WHITE );
            final JComponent textEditorPanel = new JPanel();
            final TitledBorder border = BorderFactory.createTitledBorder( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_textEditorEngineFileExtensions" ) );
            textEditorPanel.setBorder( border );
            textEditorPanel.add( _textEditorEngineFileExtensions );
            inlinePreviewPanel.add( textEditorPanel, previewC );
        }

        // graphics editor panel
        previewC.gridy++;
        previewC.insets = DEFAULT_INSETS;
        previewC.anchor = GridBagConstraints.NORTHWEST;
        {
            _graphicsEngineFileExtensions = new RestrictedTextField( 60, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789," );
            _graphicsEngineFileExtensions.setBackground( Color.WHITE );
            final JComponent graphicsEditorPanel = new JPanel();
            final TitledBorder border = BorderFactory.createTitledBorder( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_graphicsEngineFileExtensions" ) );
            graphicsEditorPanel.setBorder( border );
            graphicsEditorPanel.add( _graphicsEngineFileExtensions );
            inlinePreviewPanel.add( graphicsEditorPanel, previewC );
        }

        // media player panel
        previewC.gridy++;
        previewC.insets = DEFAULT_INSETS;
        previewC.anchor = GridBagConstraints.NORTHWEST;
        {
            _mediaPlayerFileExtensions = new RestrictedTextField( 60, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789," );
            _mediaPlayerFileExtensions.setBackground( Color.WHITE );
            final JComponent mediaPlayerPanel = new JPanel();
            final TitledBorder border = BorderFactory.createTitledBorder( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_mediaPlayerFileExtensions" ) );
            mediaPlayerPanel.setBorder( border );
            mediaPlayerPanel.add( _mediaPlayerFileExtensions );
            inlinePreviewPanel.add( mediaPlayerPanel, previewC );
        }

        previewC.gridy++;
        previewC.insets = DEFAULT_INSETS;
        previewC.anchor = GridBagConstraints.NORTHEAST;
        {
            // The right-aligned flow layout adds 20 pixels of vertical gap around the button.
            final Container buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 20 ) );
            final AbstractButton restoreDefaultsButton = new JButton( bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_restoreDefaults" ) );
            restoreDefaultsButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( final ActionEvent e ) {
                    // The dialog is parented on the button panel; any answer other than YES leaves
                    // the fields as they are.
                    final int result = CMSDialog.showYesNoDialog( buttonPanel,
                            bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_restoreDefaultsTitle" ),
                            bundle.getString( "fs-resource.fs.admin.gui.InlinePreviewPanel_restoreDefaultsMessage" ) );
                    // -2 is the dialog's "yes" result
                    if( result == CMSDialog.YES ) {
                        // Only the four text fields are reset. The constraints keep their old
                        // values until save copies these texts into them.
                        _browserEngineFileExtensions.setText( InlinePreviewConstraints.DefaultAppFileExtensions.BrowserEngine.getDefaultExtensions() );
                        _textEditorEngineFileExtensions.setText( InlinePreviewConstraints.DefaultAppFileExtensions.TextEditor.getDefaultExtensions() );
                        _graphicsEngineFileExtensions.setText( InlinePreviewConstraints.DefaultAppFileExtensions.GraphicsEngine.getDefaultExtensions() );
                        _mediaPlayerFileExtensions.setText( InlinePreviewConstraints.DefaultAppFileExtensions.MediaPlayer.getDefaultExtensions() );
                    }
                }
            } );
            buttonPanel.add( restoreDefaultsButton );
            inlinePreviewPanel.add( buttonPanel, previewC );
        }

        // listeners
        _cbInlineMediaPreviewActive.addItemListener( new ItemListener() {
            public void itemStateChanged( final ItemEvent e ) {
                final boolean enable = e.getStateChange() == ItemEvent.SELECTED;
                // Toggling media preview switches the extension panel and the advanced-editing box
                // together; the state of the advanced box does not drive the panel here.
                GuiUtil.setEnabled( inlinePreviewPanel, enable );
                GuiUtil.setEnabled( _cbAllowAdvancedMediaEditing, enable );
            }
        } );

        // Advanced editing is read from the graphics engine flag, and
        // saveInlineMediaPreviewSettings writes it back to the same flag.
        final boolean isInlineMediaPreviewEnabled = _inlinePreviewConstraints.isInlineMediaPreviewEnabled();
        final boolean isAdvancedMediaEditingEnabled = _inlinePreviewConstraints.isGraphicsEngineActive();

        // The listener is already attached and the box starts checked, so a stored false fires
        // DESELECTED here. That disables the extension panel and the advanced box before the next
        // lines run.
        _cbInlineMediaPreviewActive.setSelected( isInlineMediaPreviewEnabled );
        _cbAllowAdvancedMediaEditing.setEnabled( isInlineMediaPreviewEnabled );
        _cbAllowAdvancedMediaEditing.setSelected( isAdvancedMediaEditingEnabled );

        // disable panel, if both check boxes are not checked
        if( !( isInlineMediaPreviewEnabled || isAdvancedMediaEditingEnabled ) ) {
            GuiUtil.setEnabled( inlinePreviewPanel, false );
        }

        // fill fields
        _browserEngineFileExtensions.setText( _inlinePreviewConstraints.getBrowserEngineFileExtensions() );
        // Each field shows the stored extension list as it is. The restore-defaults button above
        // can later replace these values with the defaults from DefaultAppFileExtensions.
        _graphicsEngineFileExtensions.setText( _inlinePreviewConstraints.getGraphicsEngineFileExtensions() );
        _textEditorEngineFileExtensions.setText( _inlinePreviewConstraints.getTextEditorFileExtensions() );
        _mediaPlayerFileExtensions.setText( _inlinePreviewConstraints.getMediaPlayerFileExtensions() );

        return panel;
    }

    /**
     * Lazy initialize the credentials panel.
     */
    private LoginPanel getGDataApiCredentials() {
        if( _googleDocsCredentials == null ) {
            _googleDocsCredentials = new LoginPanel( new LoginPanel.LoginService() {
                @Override
                public boolean authenticate( final String username, final char[] password, final LoginPanel loginPanel ) throws Exception {
                    return GDataClient.testLogin( username, password, loginPanel );
                }
            }, IconLibrary.googleDocs );

            _googleDocsCredentials.setUsername( _inlinePreviewConstraints.getGDataAPiCredentials().getKey() );
            _googleDocsCredentials.setPassword( _inlinePreviewConstraints.getGDataAPiCredentials().getValue() );
        }
        return _googleDocsCredentials;
    }

    // The two helpers fill _inlinePreviewConstraints first, and the object is passed to the
    // project last. The maximum width is set on the project directly inside the content helper.
    public void save() {
        saveInlineContentPreviewSettings();
        saveInlineMediaPreviewSettings();
        _project.setInlinePreviewConstraints( _inlinePreviewConstraints );
    }

    /**
     * Saves the states and values of the controls of this panel into the corresponding group options.
     */
    private void saveInlineContentPreviewSettings() {
        _inlinePreviewConstraints.setInlinePreviewEnabled( _cbContentsActive.isSelected() );

        if( _rbContentsWidthLimited.isSelected() ) {
            // A limited width that is not a positive number is stored as unlimited. "1280" stores
            // 1280, while "0" or an empty field (where parseInt throws) both leave -1.
            int maxWidth = -1;
            try {
                maxWidth = Integer.parseInt( _txtContentsWidthLimited.getText() );
                if( maxWidth < 1 ) {
                    maxWidth = -1;
                }
            } catch( NumberFormatException e ) {
            }
            _project.setMaximumApplicationWidth( maxWidth );
        } else {
            _project.setMaximumApplicationWidth( -1 );
        }

        // The adjustable flag follows the custom radio button, and the factor comes from the combo
        // belonging to that mode, so the combo of the other mode is ignored.
        _inlinePreviewConstraints.setZoomFactorAdjustable( _rbContentsZoomCustom.isSelected() );

        final float zoomFactor;
        if( _rbContentsZoomCustom.isSelected() ) {
            zoomFactor = ( (BrowserTabConfiguration.ZoomLevel) _contentsZoomDefault.getSelectedItem() ).getFactor();
        } else {
            zoomFactor = ( (BrowserTabConfiguration.ZoomLevel) _contentsZoomFixed.getSelectedItem() ).getFactor();
        }
        _inlinePreviewConstraints.setZoomFactor( zoomFactor );

        // Same pattern as zoom: the flag and the option both come from whichever highlighting mode
        // is selected.
        _inlinePreviewConstraints.setInlinePreviewControlAdjustable( _rbContentsHighlightingCustom.isSelected() );

        final InlinePreviewConstraints.InlinePreviewControlOption highlightingMode;
        if( _rbContentsHighlightingCustom.isSelected() ) {
            highlightingMode = ( (HighlightingControl) _contentsHighlightingDefault.getSelectedItem() ).getOption();
        } else {
            highlightingMode = ( (HighlightingControl) _contentsHighlightingFixed.getSelectedItem() ).getOption();
        }
        _inlinePreviewConstraints.setInlinePreviewControlOption( highlightingMode );
    }

    /**
     * Saves the states and values of the controls of this panel into the corresponding group options.
     */
    private void saveInlineMediaPreviewSettings() {
        // Each check box state is stored as shown, including the advanced box when it is disabled
        // because media preview is off.
        _inlinePreviewConstraints.setInlineMediaPreviewEnabled( _cbInlineMediaPreviewActive.isSelected() );
        _inlinePreviewConstraints.setGraphicsEngineActive( _cbAllowAdvancedMediaEditing.isSelected() );
        saveFileNameExtensions();
    }

    /**
     * Stores the file extension settings in the corresponding group options.
     */
    private void saveFileNameExtensions() {
        // The texts are stored exactly as typed, so an empty field saves an empty string.
        final String browserExt = _browserEngineFileExtensions.getText();
        final String textExt = _textEditorEngineFileExtensions.getText();
        final String mediaExt = _mediaPlayerFileExtensions.getText();
        final String graphicsExt = _graphicsEngineFileExtensions.getText();
        _inlinePreviewConstraints.setGraphicsEngineFileExtensions( graphicsExt );
        _inlinePreviewConstraints.setBrowserEngineFileExtensions( browserExt );
        _inlinePreviewConstraints.setTextEditorFileExtensions( textExt );
        _inlinePreviewConstraints.setMediaPlayerFileExtensions( mediaExt );
    }

}
