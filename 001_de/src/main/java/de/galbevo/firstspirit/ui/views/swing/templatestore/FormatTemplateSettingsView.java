/*
 * Swing settings panel for a format template: it edits the template's uid, view mode, CDATA and
 * quote flags, and a map of style attributes (alignment, tooltip, font, font style, size and three
 * colors). Two inner helpers build and manage the widgets: one for general properties and options,
 * one for appearance. loadView reads the system flag and a working copy of the style attributes
 * from the element, then lets both helpers fill their widgets. storeView writes the widgets back
 * and hands the copy to the element last. createComponent must run before loadView, storeView or
 * updateViewStates, because it creates the helpers and their widgets.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.AutoCompletionComboboxDocument;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.swing.ColorField;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import static de.galbevo.firstspirit.client.common.icons.IconLibrary.viewsTabIconProperties;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.finalSpacer;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forCell;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forExpansionCell;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forLabel;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;

/**
 * Standard view for a {@link de.galbevo.firstspirit.access.store.templatestore.FormatTemplate}
 *
 */
@SuppressWarnings({"serial"})
public class FormatTemplateSettingsView extends AbstractSettingsView<FormatTemplate> {
    // Working copy of the element's style attributes, read and written only through
    // getStyleAttribute and updateStyleAttribute; a missing key means the attribute is unset.
    private HashMap<String,String> _styleAttributes;
    // Read from the element at load and written back unchanged at store; when true, updateView
    // disables the section, alignment and indentation controls.
    private boolean _isSystemTemplate;

    // Both helpers stay null until createComponent creates them, so load, store and state updates
    // before that would fail.
    private PropertiesView _propertiesView;
    private AppearanceView _appearanceView;


    public FormatTemplateSettingsView(FormatTemplate template,ViewContext context) {
        super(template, context);
    }

    @Override
    public Icon getIcon() {
        return viewsTabIconProperties;
    }

    @Override
    protected void loadView() {
        // The copy must be filled before the helpers load, since both read their values through
        // getStyleAttribute.
        _isSystemTemplate = _element.isSystem();
        // A fresh map, so widget edits change only this copy until storeView passes it back to the
        // element.
        _styleAttributes = new HashMap<String,String>(_element.getStyleAttributes());
        _propertiesView.load();
        _appearanceView.load();
    }

    @Override
    protected void storeView() {
        // setStyleAttributes comes last because both helper stores first write their values into
        // the working copy; called earlier, it would pass the map before those writes.
        _element.setSystem(_isSystemTemplate);
        _propertiesView.store();
        _appearanceView.store();
        _element.setStyleAttributes(_styleAttributes);
    }

    @Override
    protected void updateViewStates() {
        // Recomputes enabled and editable states for both helpers, for example after the view's
        // enabled state or the section checkbox changes.
        _propertiesView.updateView();
        _appearanceView.updateView();
    }

    @Override
    protected JComponent createComponent(TransferHost transferHost) {
        // The helpers are created first because their appendWidgets calls create the fields that
        // load and store use later; general properties come first, then the appearance group.
        _propertiesView = new PropertiesView();
        _appearanceView = new AppearanceView();
        final ViewPanel component = GridBag.panel(_context);

        //General
        _propertiesView.appendWidgets(component);

        // Appearance
        component.insertSpacer();
        component.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabPreview"),
            Store.Type.TEMPLATESTORE);
        _appearanceView.appendWidgets(component);
        component.closeGroup();

        // Added after all groups so the spacer is the last row of the panel.
        component.add(finalSpacer(), forExpansionCell().getConstraints());

        return wrapInScrollpane(component);
    }



    // --- Helper methods ----------------------------------------------------------
    private String getStyleAttribute(String name) {
        // Returns null for an unset attribute; callers treat null as "not set".
        return _styleAttributes.get(name);
    }

    // Only null removes the key; any other value, including an empty string, is stored as is.
    private void updateStyleAttribute(String name, String value) {
        if (value == null) {
            _styleAttributes.remove(name);
        } else {
            _styleAttributes.put(name, value);
        }
    }



    /**
     * Object responsible for management of "General properties"
     */
    private class PropertiesView {
        /**
         * Values of the element's view mode; only "flow" counts as section mode when loading.
         */
        public static final String TEMPLATE_MODE_SECTION = "flow";
        public static final String TEMPLATE_MODE_MARKED = "marked";

        /**
         * Keys into the style attribute map that this helper owns.
         */
        public static final String STYLE_ATTRIBUTE_ALIGN = "align";
        public static final String STYLE_ATTRIBUTE_TOOLTIP = "tooltip";


        /**
         * View mode as read at load, kept so store can preserve modes other than these two when
         * the checkbox does not call for a change.
         */
        private String _originalTemplateMode;
        private FsTextField _abbreviation;
        private FsTextField _tooltip;
        private JCheckBox _sectionMode;
        private JComboBox _alignment;
        private JCheckBox _indentation;
        private JCheckBox _quote;



        public String getDisplayName() {
            return _localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties");
        }

        /**
         * Fills the widgets from the element and from the style copy; needs _styleAttributes
         * loaded first.
         */
        private void load() {
            // Load template properties
            _abbreviation.setText(_element.getUid());

            _originalTemplateMode = _element.getView();
            _sectionMode.setSelected(TEMPLATE_MODE_SECTION.equals(_originalTemplateMode));

            _indentation.setSelected(_element.isCdata());
            _quote.setSelected(_element.isQuote());

            // from maps a missing or unknown value to LEFT, so the combo box always gets an
            // Alignment to select.
            _alignment.setSelectedItem(Alignment.from(getStyleAttribute(STYLE_ATTRIBUTE_ALIGN)));
            _tooltip.setText(getStyleAttribute(STYLE_ATTRIBUTE_TOOLTIP));
        }

        /**
         * Writes the uid, view mode and flags to the element and the alignment and tooltip into
         * the style copy; the copy reaches the element only in the outer storeView.
         */
        public void store() {
            _element.setUid(_abbreviation.getText());

            // Traces: checked gives "flow"; unchecked with original "flow" gives "marked";
            // unchecked with any other original mode, for example "marked" or null, keeps that
            // original value.
            if (_sectionMode.isSelected()) {
                _originalTemplateMode = TEMPLATE_MODE_SECTION;
            } else if (TEMPLATE_MODE_SECTION.equals(_originalTemplateMode)) {
                _originalTemplateMode = TEMPLATE_MODE_MARKED;
            }
            _element.setView(_originalTemplateMode);
            _element.setCdata(_indentation.isSelected());
            _element.setQuote(_quote.isSelected());

            // Stores the enum constant name, for example "CENTER", even when section mode is off;
            // from reads it back case-insensitively. The cast holds because the combo box only
            // contains Alignment constants.
            updateStyleAttribute(STYLE_ATTRIBUTE_ALIGN, ((Alignment) _alignment.getSelectedItem()).name());
            updateStyleAttribute(STYLE_ATTRIBUTE_TOOLTIP, _tooltip.getText());
        }


        /**
         * isEnabled comes from the base view. System templates lock section mode, alignment and
         * indentation, while the uid, tooltip and quote stay editable. Example: enabled, not
         * system, section unchecked means alignment is disabled.
         */
        private void updateView() {
            _abbreviation.setEditable(isEnabled());
            _tooltip.setEditable(isEnabled());

            _sectionMode.setEnabled(isEnabled() && !_isSystemTemplate);
            // Disabling the combo box also greys its label through the "enabled" listener
            // registered in appendWidgets.
            _alignment.setEnabled(isEnabled() && !_isSystemTemplate && _sectionMode.isSelected());
            _indentation.setEnabled(isEnabled() && !_isSystemTemplate);
            _quote.setEnabled(isEnabled());
        }


        /**
         * Creates, registers and lays out the widgets; this must happen before load, which fills
         * these fields.
         */
        public void appendWidgets(ViewPanel panel) {
            panel.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"),
                Store.Type.TEMPLATESTORE);

            final JLabel abbreviationLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabAbbr"));
            _abbreviation = new FsTextField("", 30);

            // The generator supplies the element's current uid as the reference value for
            // detecting changes to this field.
            registerModificationSource(_abbreviation, "FormatProperties.abbreviation", new Generator<String>() {
                @Override
                public String invoke() {
                    return _element.getUid();
                }
            });

            registerValidationSource(_abbreviation, "FormatProperties.abbreviation");

            panel.add(abbreviationLabel, forLabel().getConstraints());
            panel.add(_abbreviation, forRemainingCells().getConstraints());

            final JLabel tooltipLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabTooltip"));
            _tooltip = new FsTextField("", 30);

            // The reference value is read from the style copy, so it reflects the most recent
            // load.
            registerModificationSource(_tooltip, "FormatProperties.tooltip", new Generator<String>() {
                @Override
                public String invoke() {
                    return getStyleAttribute(STYLE_ATTRIBUTE_TOOLTIP);
                }
            });

            registerValidationSource(_tooltip, "FormatProperties.tooltip");

            panel.add(tooltipLabel, forLabel().getConstraints());
            panel.add(_tooltip, forRemainingCells().getConstraints());
            panel.closeGroup();
            panel.insertSpacer();
            
            panel.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"),
                    Store.Type.TEMPLATESTORE);
            _sectionMode = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabSection"));
            // A click first reruns updateView so the alignment control follows the checkbox, then
            // reports the change.
            _sectionMode.addActionListener(new ActionListener() {
                @Override public void actionPerformed(final ActionEvent e) {
                    onSectionModeChanged();
                }
            });

            registerValidationSource(_sectionMode, "FormatProperties.sectionMode");

            // Holds the enum constants themselves; AlignmentRenderer turns each into localized
            // text for display.
            _alignment = new JComboBox(Alignment.values());
            _alignment.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onAlignmentChanged();
                    }
                }
            );
            _alignment.setRenderer(new AlignmentRenderer());

            registerValidationSource(_alignment, "FormatProperties.alignment");

            final JLabel alignmentLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabOrientation"));
            alignmentLabel.setLabelFor(_alignment);
            // A 24-pixel left inset sets the alignment row visually under the section checkbox.
            alignmentLabel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0)); // indent

            // keep the label's enabled state in sync with the combo box
            _alignment.addPropertyChangeListener("enabled", new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    alignmentLabel.setEnabled(_alignment.isEnabled());
                }
            });


            _indentation = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabCDATA"));
            _indentation.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onIndentationChange();
                    }
                }
            );

            registerValidationSource(_indentation, "FormatProperties.indentation");

            _quote = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabQuote"));
            _quote.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onQuoteChange();
                    }
                }
            );

            registerValidationSource(_indentation, "FormatProperties.quote");

            // Row order: section checkbox, indented alignment row, then the indentation and quote
            // checkboxes, each taking the rest of its row.
            panel.add(_sectionMode, forRemainingCells().fillNone().getConstraints());
            panel.add(alignmentLabel, forLabel().getConstraints());
            panel.add(_alignment, forRemainingCells().getConstraints());
            panel.add(_indentation, forRemainingCells().fillNone().getConstraints());
            panel.add(_quote, forRemainingCells().fillNone().getConstraints());

            panel.closeGroup();
        }

        /**
         * Compares the checkbox with whether the mode loaded from the element was "flow".
         */
        private void onSectionModeChanged() {
            updateView();
            notifyModification("FormatProperties.sectionMode", _sectionMode.isSelected(), TEMPLATE_MODE_SECTION.equals(_originalTemplateMode));
        }

        /**
         * The reference goes through from as well, so an unset attribute compares as LEFT,
         * matching what load selects.
         */
        private void onAlignmentChanged() {
            notifyModification("FormatProperties.alignment", _alignment.getSelectedItem(), Alignment.from(getStyleAttribute(STYLE_ATTRIBUTE_ALIGN)));
        }

        private void onIndentationChange() {
            // The reference is the flag currently on the element, not a value cached at load.
            notifyModification("FormatProperties.indentation", _indentation.isSelected(), _element.isCdata());
        }

        private void onQuoteChange() {
            notifyModification("FormatProperties.quote", _quote.isSelected(), _element.isQuote());
        }

        /**
         * Replaces each Alignment with its localized label before the default rendering; any other
         * value is passed through unchanged.
         */
        private class AlignmentRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof Alignment) {
                    // The message key comes from the constant, for example CENTER uses its center
                    // key.
                    value = _localizationAgent.getMessage(((Alignment) value).resourceKey());
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        }
    }


    /**
     * Object responsible for management of "Appearance"
     */
    private class AppearanceView {
        /**
         * Keys into the style attribute map; "font-style" holds a comma-separated list of the four
         * style words below.
         */
        public static final String STYLE_ATRIBUTE_FONT = "font";
        public static final String STYLE_ATTRIBUTE_FONT_STYLE = "font-style";
        public static final String STYLE_ATTRIBUTE_ITALIC = "italic";
        public static final String STYLE_ATTRIBUTE_BOLD = "bold";
        public static final String STYLE_ATTRIBUTE_UNDERLINE = "underline";
        public static final String STYLE_ATTRIBUTE_STRIKEOUT = "strikeout";
        public static final String STYLE_ATTRIBUTE_FONT_SIZE = "font-size";
        public static final String STYLE_ATTRIBUTE_FONT_COLOR = "color";
        public static final String STYLE_ATTRIBUTE_BORDER_COLOR = "border-color";
        public static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR ="background-color";



        /**
         * The font combo box lists installed font families and is editable, so it may hold other
         * names.
         */
        private JComboBox _font;
        private JCheckBox _italic;
        private JCheckBox _bold;
        private JCheckBox _underline;
        private JCheckBox _strikeout;
        private ColorField _fontColor;
        private FsButton _fontColorSelect;
        private FsTextField _fontSize;
        private ColorField _borderColor;
        private FsButton _borderColorSelect;
        private ColorField _backgroundColor;
        private FsButton _backgroundColorSelect;


        public String getDisplayName() {
            return _localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabPreview");
        }

        /**
         * Fills the appearance widgets from the style copy only; nothing here reads the element
         * directly.
         */
        private void load() {
            // Appearance - Font
            final String font = getStyleAttribute(STYLE_ATRIBUTE_FONT);
            // With no font attribute the combo box keeps its current selection: "sansserif" from
            // appendWidgets, or the value from a previous load.
            if (font != null) {
                _font.setSelectedItem(font);
            }
            final String fontStyle = getStyleAttribute(STYLE_ATTRIBUTE_FONT_STYLE);
            if (fontStyle == null) {
                _italic.setSelected(false);
                _bold.setSelected(false);
                _underline.setSelected(false);
                _strikeout.setSelected(false);
            } else {
                // Matching is by substring: "bold,italic" selects bold and italic and clears
                // underline and strikeout.
                _italic.setSelected(fontStyle.contains(STYLE_ATTRIBUTE_ITALIC));
                _bold.setSelected(fontStyle.contains(STYLE_ATTRIBUTE_BOLD));
                _underline.setSelected(fontStyle.contains(STYLE_ATTRIBUTE_UNDERLINE));
                _strikeout.setSelected(fontStyle.contains(STYLE_ATTRIBUTE_STRIKEOUT));
            }
            // Unset attributes are passed as null to setText.
            _fontSize.setText(getStyleAttribute(STYLE_ATTRIBUTE_FONT_SIZE));
            _fontColor.setText(getStyleAttribute(STYLE_ATTRIBUTE_FONT_COLOR));
            _borderColor.setText(getStyleAttribute(STYLE_ATTRIBUTE_BORDER_COLOR));
            _backgroundColor.setText(getStyleAttribute(STYLE_ATTRIBUTE_BACKGROUND_COLOR));
        }

        /**
         * Writes every appearance value into the style copy; the outer storeView then hands the
         * copy to the element.
         */
        public void store() {
            // Appearance - Font
            updateStyleAttribute(STYLE_ATRIBUTE_FONT, ((String) _font.getSelectedItem()));

            // Styles are collected in a fixed order: italic, bold, underline, strikeout. For
            // example, bold plus underline gives "bold,underline".
            Collection<String> fontStyles = new LinkedList<String>();
            if (_italic.isSelected()) {
                fontStyles.add(STYLE_ATTRIBUTE_ITALIC);
            }
            if (_bold.isSelected()) {
                fontStyles.add(STYLE_ATTRIBUTE_BOLD);
            }
            if (_underline.isSelected()) {
                fontStyles.add(STYLE_ATTRIBUTE_UNDERLINE);
            }
            if (_strikeout.isSelected()) {
                fontStyles.add(STYLE_ATTRIBUTE_STRIKEOUT);
            }
            updateStyleAttribute(STYLE_ATTRIBUTE_FONT_STYLE, StringUtil.implode(fontStyles, ","));

            updateStyleAttribute(STYLE_ATTRIBUTE_FONT_SIZE, _fontSize.getText());
            updateStyleAttribute(STYLE_ATTRIBUTE_FONT_COLOR, _fontColor.getText());
            updateStyleAttribute(STYLE_ATTRIBUTE_BORDER_COLOR, _borderColor.getText());
            updateStyleAttribute(STYLE_ATTRIBUTE_BACKGROUND_COLOR, _backgroundColor.getText());
        }

        /**
         * Unlike the general properties, these controls depend only on isEnabled; the system flag
         * has no effect here.
         */
        private void updateView() {
            _font.setEnabled(isEnabled());
            _italic.setEnabled(isEnabled());
            _bold.setEnabled(isEnabled());
            _underline.setEnabled(isEnabled());
            _strikeout.setEnabled(isEnabled());
            _fontSize.setEditable(isEnabled());
            _fontColor.setEditable(isEnabled());
            _fontColorSelect.setEnabled(isEnabled());

            // borderColor
            _borderColor.setEditable(isEnabled());
            _borderColorSelect.setEnabled(isEnabled());

            // backgroundColor
            _backgroundColor.setEditable(isEnabled());
            _backgroundColorSelect.setEnabled(isEnabled());

        }


        /**
         * @return all available font family names, preceded by an empty entry.
         */
        private Vector<String> getAvailableFonts() {
            // Families come from the local graphics environment, so the list depends on the
            // machine running the client.
            final String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            // Capacity is the number of families plus one for the empty entry at index 0.
            final Vector<String> fonts = new Vector<String>(fontNames.length + 1);
            fonts.add("");
            fonts.addAll(Arrays.asList(fontNames));

            return fonts;
        }

        public void appendWidgets(JPanel panel) {
            // The monospaced font is applied to the three color text fields.
            final Font defaultEditingFont = GUIResources.getFont(Font.MONOSPACED);

            // font
            final JLabel fontLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabFont"));
            _font = new JComboBox(getAvailableFonts());
            // The default is selected before the action listener is added, so this selection sends
            // no modification notice.
            _font.setSelectedItem("sansserif");
            _font.setEditable(true); // allow for names not returned by getAvailableFonts
            _font.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onFontChange();
                    }
                }
            );
            AutoCompletionComboboxDocument.on(_font, false);

            registerValidationSource(_font, "FormatProperties.font");

            panel.add(fontLabel, forLabel().getConstraints());
            panel.add(_font, forRemainingCells().getConstraints());

            // style
            final JLabel styleLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabStyle"));
            final JComponent stylePanel = createStylePanel();
            panel.add(styleLabel, forLabel().getConstraints());
            panel.add(stylePanel, forRemainingCells().noInsets().getConstraints());

            // size
            final JLabel fontSizeLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabSize1"));
            _fontSize = new FsTextField("", 10);
            // The reference value is the font size currently in the style copy.
            registerModificationSource(_fontSize, "FormatTemplate.size", new StyleAttributeGenerator(STYLE_ATTRIBUTE_FONT_SIZE));
            registerValidationSource(_fontSize, "FormatTemplate.size");

            final JLabel pointsLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabSize2"));
            panel.add(fontSizeLabel, forLabel().getConstraints());
            panel.add(_fontSize, forCell().horizontal(1.0).getConstraints());
            // the 'pt' label is the last widget of the row
            final GridBagConstraints abbrConstraints = forLabel().getConstraints();
            abbrConstraints.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(pointsLabel, abbrConstraints);

            // color
            final JLabel fontColorLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabColor"));
            _fontColor = new ColorField();
            _fontColor.setFont(defaultEditingFont);

            registerModificationSource(_fontColor, "FormatTemplate.color", new StyleAttributeGenerator(STYLE_ATTRIBUTE_FONT_COLOR));

            registerValidationSource(_fontColor, "FormatProperties.color");

            // The button opens a color chooser that writes into the font color field; the border
            // and background rows below repeat this pattern.
            _fontColorSelect = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.getIcon("color-picker"));
            _fontColorSelect.setToolTipText(_localizationAgent.getMessage("global_Choose"));
            _fontColorSelect.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onColorSelect();
                    }
                }
            );

            registerValidationSource(_fontColorSelect, "FormatProperties.colorSelect");

            panel.add(fontColorLabel, forLabel().getConstraints());
            panel.add(_fontColor, forCell().horizontal(1.0).getConstraints());
            // The text field takes all extra width (weight 1.0) and the button none (0.0), which
            // closes the row.
            panel.add(_fontColorSelect, forRemainingCells().horizontal(0.0).getConstraints());

            // border color
            final JLabel borderColorLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabBorderColor"));
            _borderColor = new ColorField();
            _borderColor.setFont(defaultEditingFont);
            registerModificationSource(_borderColor, "FormatTemplate.borderColor", new StyleAttributeGenerator(STYLE_ATTRIBUTE_BORDER_COLOR));

            registerValidationSource(_borderColor, "FormatTemplate.borderColor");

            _borderColorSelect = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.getIcon("color-picker"));
            _borderColorSelect.setToolTipText(_localizationAgent.getMessage("global_Choose"));
            _borderColorSelect.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onBorderColorSelect();
                    }
                }
            );

            registerValidationSource(_borderColorSelect, "FormatTemplate.borderColorSelect");

            panel.add(borderColorLabel, forLabel().getConstraints());
            panel.add(_borderColor, forCell().horizontal(1.0).getConstraints());
            panel.add(_borderColorSelect, forRemainingCells().horizontal(0.0).getConstraints());

            // background color
            final JLabel backgroundColorLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabBackgroundColor"));
            _backgroundColor = new ColorField();
            _backgroundColor.setFont(defaultEditingFont);
            registerModificationSource(_backgroundColor, "FormatTemplate.backgroundColor", new StyleAttributeGenerator(STYLE_ATTRIBUTE_BACKGROUND_COLOR));

            registerValidationSource(_backgroundColor, "FormatTemplate.backgroundColor");

            _backgroundColorSelect = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.getIcon("color-picker"));
            _backgroundColorSelect.setToolTipText(_localizationAgent.getMessage("global_Choose"));
            _backgroundColorSelect.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onBackgroundColorSelect();
                    }
                }
            );

            registerValidationSource(_backgroundColorSelect, "FormatTemplate.backgroundColorSelect");

            panel.add(backgroundColorLabel, forLabel().getConstraints());
            panel.add(_backgroundColor, forCell().horizontal(1.0).getConstraints());
            panel.add(_backgroundColorSelect, forRemainingCells().horizontal(0.0).getConstraints());
        }

        /**
         * Reference value for one style checkbox: Boolean true when the stored font-style contains
         * the word, false when unset or absent. It uses the same substring match as load.
         */
        private class FontStyleAttributeGenerator implements Generator<Object> {
            private final String _attributeName;

            FontStyleAttributeGenerator(String attributeName) {
                _attributeName = attributeName;
            }

            public Object invoke() {
                final String fontStyle = getStyleAttribute(STYLE_ATTRIBUTE_FONT_STYLE);
                return fontStyle != null && fontStyle.contains(_attributeName);
            }
        }

        /**
         * The four checkboxes sit in one left-aligned row with 12-pixel gaps and no action
         * listeners; their changes are tracked only through registerModificationSource.
         */
        private JComponent createStylePanel() {
            _italic = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabItalic"));
            registerModificationSource(_italic, "FormatProperties.styleItalic", new FontStyleAttributeGenerator(STYLE_ATTRIBUTE_ITALIC));

            registerValidationSource(_italic, "FormatProperties.styleItalic");

            _bold = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabBold"));
            registerModificationSource(_bold, "FormatProperties.styleBold", new FontStyleAttributeGenerator(STYLE_ATTRIBUTE_BOLD));

            registerValidationSource(_bold, "FormatProperties.styleBold");

            _underline = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabUnderline"));
            registerModificationSource(_underline, "FormatProperties.styleUnderline", new FontStyleAttributeGenerator(STYLE_ATTRIBUTE_UNDERLINE));

            registerValidationSource(_underline, "FormatProperties.styleUnderline");

            _strikeout = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabStrikeout"));
            registerModificationSource(_strikeout, "FormatProperties.styleStrikeout", new FontStyleAttributeGenerator(STYLE_ATTRIBUTE_STRIKEOUT));

            registerValidationSource(_strikeout, "FormatProperties.styleStrikeout");

            final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            panel.setBorder(BorderFactory.createEmptyBorder());
            panel.add(_italic);
            panel.add(Box.createHorizontalStrut(12));
            panel.add(_bold);
            panel.add(Box.createHorizontalStrut(12));
            panel.add(_underline);
            panel.add(Box.createHorizontalStrut(12));
            panel.add(_strikeout);
            return panel;
        }

        /**
         * The chooser opens with the field's current color; on cancel it returns null and the
         * field stays unchanged.
         */
        private void onColorSelect() {
            final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabChooseColor");

            // The view's component is the dialog parent, so the chooser is positioned relative to
            // this view.
            final Color color = JColorChooser.showDialog(getComponent(), title, _fontColor.getValue());
            if (color != null) {
                _fontColor.setValue(color);
            }
        }

        /**
         * Same flow as onColorSelect, but for the border color field.
         */
        private void onBorderColorSelect() {
            final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabChooseColor");

            final Color color = JColorChooser.showDialog(getComponent(), title, _borderColor.getValue());
            if (color != null) {
                _borderColor.setValue(color);
            }
        }

        /**
         * Same flow as onColorSelect, but for the background color field.
         */
        private void onBackgroundColorSelect() {
            final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabChooseColor");

            final Color color = JColorChooser.showDialog(getComponent(), title, _backgroundColor.getValue());
            if (color != null) {
                _backgroundColor.setValue(color);
            }
        }

        /**
         * Compares the current selection with the font attribute in the style copy, which is null
         * when unset.
         */
        private void onFontChange() {
            notifyModification("FormatProperties.font", _font.getSelectedItem(), getStyleAttribute(STYLE_ATRIBUTE_FONT));
        }
    }


    /**
     * supported alignment values
     * never modify the enum values since they are used as attribute value
     */
    private enum Alignment {
        /**
         * The constant names are what store writes into the "align" attribute; each constant
         * carries its own message key.
         */
        LEFT("fs-resource.gui.ui.views.PropertiesView_left"),
        CENTER("fs-resource.gui.ui.views.PropertiesView_center"),
        RIGHT("fs-resource.gui.ui.views.PropertiesView_right"),
        BLOCK("fs-resource.gui.ui.views.PropertiesView_block");

        private String _key;

        private Alignment(String key) {
            _key = key;
        }

        /**
         * returns the matching alignment for the string value
         * @param align the alignment name as String
         * @return the found alignment or {@link Alignment#LEFT} on any error
         */
        public static Object from(String align) {
            // Example: "center" becomes CENTER; null, or a value such as "justify" that makes
            // valueOf throw IllegalArgumentException, falls through to LEFT. Using English for the
            // upper-case conversion keeps the mapping the same under any default locale.
            if (align != null) {
                try {
                    return Alignment.valueOf(align.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException e) {
                    //nothing to do here
                }
            }

            return LEFT;
        }

        /**
         * returns the key for the localized string of the alignment
         * @return the key
         */
        public String resourceKey() {
            return _key;
        }
    }

    // Reference value for a text field: it reads the named attribute from the live style copy on
    // each call, so it always reflects the latest load.
    private class StyleAttributeGenerator implements Generator<String> {
        private final String _attributeName;

        StyleAttributeGenerator(String attributeName) {
            _attributeName = attributeName;
        }

        public String invoke() {
            return getStyleAttribute(_attributeName);
        }
    }
}
