/*
 * Builds and runs a modal form for creating or editing a foreign key between two entity types of a
 * Schema, wrapping a ConfirmCancelDialog. Callers store presets through the setters, call open,
 * and afterwards read the live choices through the getters, which only work once open has built
 * the panel. createPanel lays out the widgets and defers applying the presets to a later
 * event-queue turn. Every widget change flows through an on...Change handler, which records user
 * edits in _changes, may regenerate column names in updateColumnNames, and finally refreshes the
 * Apply button and the explanation text. A name whose key is present in _changes counts as
 * user-owned and is never overwritten by generated names.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.or.impl.schema.IdentifierUtil;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.ComposedAttribute.Relation;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.JXRadioGroup;
import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Dialog for editing foreign keys. This class manages an instance of {@link de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog}.
 */
public class EditForeignKeyDialog {
    /**
     * Keys into _changes; when a key is present, that column name counts as typed by the user and
     * updateColumnNames leaves it alone.
     */
    public static final String PROPERTY_SOURCENAME = "sourcename";
    public static final String PROPERTY_TARGETNAME = "targetname";
    private final JComponent _reference;
    private final SpecialistsBroker _broker;
    private final LocalizationAgent _localizationAgent;
    /**
     * Change record for this dialog, keyed by property name and queried through getChanges(this).
     */
    private final ChangeSupport<EditForeignKeyDialog> _changes;

    // Properties
    private Schema _schema;
    /**
     * Set on each open; it decides which widgets are editable, whether entity-type changes
     * regenerate names, and whether isValid checks name availability.
     */
    private boolean _creating;
    /**
     * Live selections, written only by onCardinalityChange and onDirectionChange; they stay null
     * until the deferred preset step of open has run.
     */
    private Relation _cardinality;
    private Direction _direction;
    /**
     * Presets are stored by the setters and applied once per open. updateColumnNames and
     * setUseAggregationIfUnchanged also overwrite them, so they hold the last value the dialog
     * itself produced.
     */
    private String _presetSourceName;
    private String _presetTargetName;
    private Relation _presetCardinality;
    private boolean _presetUseAggregation;
    private Direction _presetDirection;
    /**
     * Both models are recreated in every createPanel, and getSource and getTarget dereference
     * them, so those getters only work after open.
     */
    private EntityTypeModel _sourceEntityTypeModel;
    private EntityTypeModel _targetEntityTypeModel;

    // Gui
    private ConfirmCancelDialog _dialog;
    private JTextField _sourceName;
    private JTextField _targetName;
    private JCheckBox _useAggregation;
    /**
     * When false, the dialog is read-only. It is read during open and createPanel, so it must be
     * set before open.
     */
    private boolean _enabled;
    private JLabel _explanation;

    /**
     * Defaults are a one-to-many relation, both directions and an enabled dialog; the
     * LocalizationAgent is obtained through requireSpecialist.
     */
    public EditForeignKeyDialog(final JComponent reference, final SpecialistsBroker broker) {
        _reference = reference;
        _broker = broker;
        _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        _changes = new ChangeSupport<EditForeignKeyDialog>();
        _presetCardinality = Relation.ONE2MANY;
        _presetDirection = Direction.BOTH;
        _enabled = true;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public Relation getCardinality() {
        return _cardinality;
    }

    /**
     * Only records the preset for the next open; getCardinality instead reports the selection
     * currently made in the dialog.
     */
    public void setCardinality(final Relation cardinality) {
        _presetCardinality = cardinality;
    }

    public Direction getDirection() {
        return _direction;
    }

    public void setDirection(final Direction direction) {
        _presetDirection = direction;
    }

    /**
     * Returns the source combo's selection, or null when nothing is selected.
     */
    public EntityType getSource() {
        return _sourceEntityTypeModel.getSelectedItem();
    }

    public String getSourceName() {
        // With direction SOURCE, the source-side column name does not apply, so null is returned
        // instead of the disabled field's text.
        if (_direction == Direction.SOURCE) {
            return null;
        }
        return _sourceName.getText();
    }

    public void setSourceName(final String name) {
        _presetSourceName = name;
    }

    public EntityType getTarget() {
        return _targetEntityTypeModel.getSelectedItem();
    }

    public String getTargetName() {
        // Counterpart of getSourceName: with direction TARGET, the target-side name does not
        // apply.
        if (_direction == Direction.TARGET) {
            return null;
        }
        return _targetName.getText();
    }

    public void setTargetName(final String name) {
        _presetTargetName = name;
    }

    /**
     * Reads the checkbox live, so the value may differ from the preset after the cardinality
     * defaults have been applied.
     */
    public boolean useAggregation() {
        return _useAggregation.isSelected();
    }

    public void setUseAggregation(final boolean use) {
        _presetUseAggregation = use;
    }

    /**
     * Delegates to the dialog created by open; it is only meaningful after open.
     */
    public boolean isConfirmed() {
        return _dialog.isConfirmed();
    }

    /**
     * Creates a new ConfirmCancelDialog on every call. _dialog is assigned before createPanel runs
     * because the handlers scheduled there call _dialog.setApplyEnabled.
     */
    public void open(final Schema schema, final EntityType source, final EntityType target, final boolean creating) {
        _schema = schema;
        _creating = creating;

        _dialog = new ConfirmCancelDialog(_reference, _broker);

        // In read-only mode only a single confirm button is shown, labelled with the close
        // message.
        if (!_enabled) {
            _dialog.setConfirmOnly(true);
            _dialog.setConfirmText(_localizationAgent.getMessage("global_Close"));
        }

        final String title;
        if (_creating) {
            title = _localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.actions.createfkey");
        } else {
            title = _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.EditAction.editForeignKeys");
        }

        _dialog.open(title, createPanel(source, target));
    }

    /**
     * Adds rows top to bottom: cardinality, the explanation box, direction, source, target and
     * options. The presets are applied on a later event-queue turn, through the Runnable at the
     * end.
     */
    private JPanel createPanel(final EntityType source, final EntityType target) {
        final JPanel panel = GridBag.panel(_broker);

        // Cardinality
        {
            final JXTitledSeparator separator = new JXTitledSeparator(_localizationAgent.getMessage(
                    "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.title"));
            panel.add(separator, GridBag.forRemainingCells().getConstraints());
        }
        // One radio button per Relation constant; the three constants used below get their
        // localized texts.
        final JXRadioGroup<Relation> cardinalityRadioGroup = new JXRadioGroup<Relation>(Relation.values());
        cardinalityRadioGroup.getChildButton(ComposedAttribute.Relation.ONE2ONE).setText(_localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.1to1"));
        cardinalityRadioGroup.getChildButton(ComposedAttribute.Relation.ONE2MANY).setText(_localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.1toN"));
        cardinalityRadioGroup.getChildButton(ComposedAttribute.Relation.MANY2MANY).setText(_localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.MtoN"));
        // Clicks reach onCardinalityChange with the group's selected value.
        cardinalityRadioGroup.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (e == null) {
                    // we have to filter null events here
                    return;
                }
                onCardinalityChange(cardinalityRadioGroup.getSelectedValue());
            }
        });
        // Cardinality is editable only when creating in an enabled dialog; otherwise it stays
        // fixed at the applied preset.
        cardinalityRadioGroup.setEnabled(_enabled && _creating);
        panel.add(cardinalityRadioGroup, GridBag.forRemainingCells().getConstraints());

        // Grey box with an info icon on the left and _explanation in the centre; the text is
        // filled by updateExplanationAndValidity.
        final JPanel explanationPanel = new JPanel(new BorderLayout(8, 4));
        explanationPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
        explanationPanel.setOpaque(true);
        explanationPanel.setBackground(FsColors.Background.SHINYGREY);
        final JLabel iconLabel = new JLabel(IconLibrary.inplaceInfoIcon);
        _explanation = new JLabel();
        final Font font = _explanation.getFont();
        // Uses the label's default font, one point smaller.
        _explanation.setFont(font.deriveFont((float)(font.getSize()-1)));
        _explanation.setForeground(FsColors.Font.GREY);
        explanationPanel.add(iconLabel, BorderLayout.WEST);
        explanationPanel.add(_explanation, BorderLayout.CENTER);
        panel.add(explanationPanel, GridBag.forRemainingCells().getConstraints());
        panel.add(Box.createVerticalStrut(8), GridBag.forRemainingCells().getConstraints());

        // Direction
        {
            final JXTitledSeparator separator = new JXTitledSeparator(
                _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_direction"));
            panel.add(separator, GridBag.forRemainingCells().getConstraints());
        }
        // Offers the same three Direction values that onDirectionChange and isValid interpret.
        final JXRadioGroup<Direction> directionRadioGroup = new JXRadioGroup<Direction>(Direction.values());
        directionRadioGroup.getChildButton(Direction.BOTH).setText(
            _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_directionBoth"));
        directionRadioGroup.getChildButton(Direction.TARGET).setText(
            _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_directionTargetOnly"));
        directionRadioGroup.getChildButton(Direction.SOURCE).setText(
            _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_directionSourceOnly"));
        directionRadioGroup.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (e == null) {
                    // we have to filter null events here
                    return;
                }
                onDirectionChange(directionRadioGroup.getSelectedValue());
            }
        });
        directionRadioGroup.setEnabled(_enabled && _creating);
        panel.add(directionRadioGroup, GridBag.forRemainingCells().getConstraints());
        panel.add(Box.createVerticalStrut(8), GridBag.forRemainingCells().getConstraints());

        // Source
        {
            final JXTitledSeparator separator = new JXTitledSeparator(
                _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_source"));
            panel.add(separator, GridBag.forRemainingCells().getConstraints());
        }
        {
            // The model lists the schema's entity types, read on first access.
            _sourceEntityTypeModel = new EntityTypeModel(_schema);
            final JComboBox sourceEntityType = new JComboBox(_sourceEntityTypeModel);
            sourceEntityType.setRenderer(new ORMapperUtil.TableListCellRenderer());
            sourceEntityType.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    // A JComboBox fires separate deselection and selection events, so this handler
                    // can run twice per change; both runs see the final selection.
                    onEntityTypeChange();
                }
            });
            sourceEntityType.setEnabled(_enabled && _creating);

            final JLabel lable = new JLabel(_localizationAgent.getMessage(
                "fs.client.gui.tree.store.templatestore.schemaeditor.dialog.fkey.FkeyDirectionPanel_SourceTable"));
            lable.setLabelFor(sourceEntityType);

            panel.add(lable, GridBag.forLabel().getConstraints());
            panel.add(sourceEntityType, GridBag.forRemainingCells().getConstraints());
        }
        {
            _sourceName = new JTextField();
            _sourceName.setColumns(30);
            // Name fields stay editable in edit mode whenever the dialog is enabled; isValid then
            // checks availability only for names the user changed.
            _sourceName.setEnabled(_enabled);
            // A JTextField setText fires a removal and then an insertion, so programmatic updates
            // run onSourceNameChange too, not just keystrokes.
            _sourceName.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(final DocumentEvent e) {changedUpdate(e);}

                public void removeUpdate(final DocumentEvent e) {changedUpdate(e);}

                public void changedUpdate(final DocumentEvent e) {
                    onSourceNameChange();
                }
            });

            final JLabel label = new JLabel(
                _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_columnName"));
            label.setLabelFor(_sourceName);

            panel.add(label, GridBag.forLabel().getConstraints());
            panel.add(_sourceName, GridBag.forRemainingCells().getConstraints());
        }
        panel.add(Box.createVerticalStrut(8), GridBag.forRemainingCells().getConstraints());

        // Target
        {
            final JPanel panelTarget = new JPanel(new BorderLayout());
            final JXTitledSeparator separator = new JXTitledSeparator(
                _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_target"));
            panelTarget.add(separator, BorderLayout.CENTER);

            // The swap button exists only when creating, since only then are the entity-type
            // combos editable.
            if (_creating) {
                final Action switchSourceAndTargetAction = new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(final ActionEvent e) {
                        onSwitchSourceAndTarget();
                    }
                };
                final StoreHoverButton swapSourceAndTarget =
                    new StoreHoverButton(switchSourceAndTargetAction, Store.Type.TEMPLATESTORE, IconLibrary.switchIcon);
                swapSourceAndTarget.setToolTipText(
                    _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.dir.swap"));
                // Fixed component name for GUI tests.
                GuiUtil.setGuiTestName(swapSourceAndTarget, "EditForeignKeySchemaDesigner.swapSourceAndTarget");
                panelTarget.add(swapSourceAndTarget, BorderLayout.EAST);
            }

            panel.add(panelTarget, GridBag.forRemainingCells().getConstraints());
        }
        {
            _targetEntityTypeModel = new EntityTypeModel(_schema);
            final JComboBox targetEntityType = new JComboBox(_targetEntityTypeModel);
            targetEntityType.setRenderer(new ORMapperUtil.TableListCellRenderer());
            targetEntityType.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    onEntityTypeChange();
                }
            });
            targetEntityType.setEnabled(_enabled && _creating);

            final JLabel label = new JLabel(_localizationAgent.getMessage(
                "fs.client.gui.tree.store.templatestore.schemaeditor.dialog.fkey.FkeyDirectionPanel_TargetTable"));
            label.setLabelFor(targetEntityType);

            panel.add(label, GridBag.forLabel().getConstraints());
            panel.add(targetEntityType, GridBag.forRemainingCells().getConstraints());
        }
        {
            _targetName = new JTextField();
            _targetName.setColumns(30);
            _targetName.setEnabled(_enabled);
            _targetName.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(final DocumentEvent e) {changedUpdate(e);}

                public void removeUpdate(final DocumentEvent e) {changedUpdate(e);}

                public void changedUpdate(final DocumentEvent e) {
                    onTargetNameChange();
                }
            });

            final JLabel label = new JLabel(
                _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_columnName"));
            label.setLabelFor(_targetName);

            panel.add(label, GridBag.forLabel().getConstraints());
            panel.add(_targetName, GridBag.forRemainingCells().getConstraints());
        }
        panel.add(Box.createVerticalStrut(8), GridBag.forRemainingCells().getConstraints());

        // Options
        {
            final JXTitledSeparator separator = new JXTitledSeparator(_localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.opts.title"));
            panel.add(separator, GridBag.forRemainingCells().getConstraints());
        }
        {
            _useAggregation = new JCheckBox(_localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.opts.use_casc_del"));
            _useAggregation.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    onUseAggregationChange();
                }
            });
            // Enabled only when creating; onCardinalityChange later disables it again for
            // MANY2MANY.
            _useAggregation.setEnabled(_enabled && _creating);

            panel.add(_useAggregation, GridBag.forRemainingCells().getConstraints());
        }

        // Runs after the panel has been passed to _dialog.open. The order is cardinality,
        // direction, names, entity types and then aggregation, so that generated names and
        // defaults see the presets.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (_presetCardinality != null) {
                    // doClick has no effect on a disabled button, so a disabled group sets its
                    // value and calls the handler directly. An enabled group goes through doClick
                    // so that the normal listener path runs.
                    if (!cardinalityRadioGroup.isEnabled()) {
                        cardinalityRadioGroup.setSelectedValue(_presetCardinality);
                        // At this point neither model has a selection, so the updateColumnNames
                        // call inside the handler writes no names.
                        onCardinalityChange(_presetCardinality);
                    } else {
                        cardinalityRadioGroup.getChildButton(_presetCardinality).doClick();
                    }
                }

                if (_presetDirection != null) {
                    if (!directionRadioGroup.isEnabled()) {
                        directionRadioGroup.setSelectedValue(_presetDirection);
                        onDirectionChange(_presetDirection);
                    } else {
                        directionRadioGroup.getChildButton(_presetDirection).doClick();
                    }
                }

                // setText triggers onSourceNameChange, which hands the text and the equal preset
                // to _changes.
                if (_presetSourceName != null) {
                    _sourceName.setText(_presetSourceName);
                }

                if (_presetTargetName != null) {
                    _targetName.setText(_presetTargetName);
                }

                // Entity types are selected after the names are preset. When creating, the combo
                // listeners then call updateColumnNames, which overwrites any name not yet marked
                // as changed in _changes with a generated one.
                _sourceEntityTypeModel.setSelectedItem(source);
                _targetEntityTypeModel.setSelectedItem(target);

                // The preset may already have been replaced by setUseAggregationIfUnchanged during
                // the cardinality step, for example true after ONE2ONE.
                _useAggregation.setSelected(_presetUseAggregation);
            }
        });

        return panel;
    }

    private void onUseAggregationChange() {
        // The key literal must match the one tested in setUseAggregationIfUnchanged.
        _changes.update(this, "useaggregation", _useAggregation.isSelected(), _presetUseAggregation);
        updateExplanationAndValidity();
    }

    private void onSourceNameChange() {
        // Passes both the current text and the preset, so _changes can judge whether the user
        // departed from the generated or preset name.
        _changes.update(this, PROPERTY_SOURCENAME, _sourceName.getText(), _presetSourceName);
        updateExplanationAndValidity();
    }

    private void onTargetNameChange() {
        _changes.update(this, PROPERTY_TARGETNAME, _targetName.getText(), _presetTargetName);
        updateExplanationAndValidity();
    }

    private void onCardinalityChange(final Relation cardinality) {
        _cardinality = cardinality;
        // The aggregation default follows cardinality unless the user toggled it: on for ONE2ONE,
        // off for ONE2MANY. MANY2MANY forces it off and also disables the checkbox, even in create
        // mode.
        switch (_cardinality) {
            case ONE2ONE:
                setUseAggregationIfUnchanged(true);
                _useAggregation.setEnabled(_enabled && _creating);
                break;
            case ONE2MANY:
                setUseAggregationIfUnchanged(false);
                _useAggregation.setEnabled(_enabled && _creating);
                break;
            case MANY2MANY:
                setUseAggregationIfUnchanged(false);
                _useAggregation.setEnabled(false);
                break;
        }
        // Unlike onEntityTypeChange, this call does not depend on _creating, because generated
        // names depend on the cardinality.
        updateColumnNames();
        updateExplanationAndValidity();
    }

    private void onDirectionChange(final Direction direction) {
        _direction = direction;
        // Only the field for the side excluded by the direction is disabled; for example, TARGET
        // disables the target name and enables the source name.
        switch (_direction) {
            case BOTH:
                _sourceName.setEnabled(true);
                _targetName.setEnabled(true);
                break;
            case TARGET:
                _sourceName.setEnabled(true);
                _targetName.setEnabled(false);
                break;
            case SOURCE:
                _sourceName.setEnabled(false);
                _targetName.setEnabled(true);
                break;
        }
        updateExplanationAndValidity();
    }

    /**
     * Changes the checkbox only if the user has never toggled it. The preset is assigned before
     * setSelected, so the item listener hands _changes equal current and preset values.
     */
    private void setUseAggregationIfUnchanged(final boolean use) {
        if (!_changes.getChanges(this).containsKey("useaggregation")) {
            _presetUseAggregation = use;
            _useAggregation.setSelected(_presetUseAggregation);
        }
    }

    /**
     * When editing, neither entity type regenerates names. When creating, names follow the
     * selection unless the user has typed them.
     */
    private void onEntityTypeChange() {
        if (_creating) {
            updateColumnNames();
        }
        updateExplanationAndValidity();
    }

    /**
     * Source state is captured first because the source fields are overwritten before the target
     * ones. A user-changed flag follows its text: for example, if only the target name was typed,
     * the swapped-in source text stays marked as changed. The now-untyped target key is removed,
     * so updateColumnNames regenerates the target name from the new source.
     */
    private void onSwitchSourceAndTarget() {
        final EntityType sourceType = _sourceEntityTypeModel.getSelectedItem();
        final String sourceName = _sourceName.getText();
        final boolean sourceHasChanged = hasSourceNameChanged();
        // setSelectedItem fires contentsChanged, which the combo turns into item events that reach
        // onEntityTypeChange.
        _sourceEntityTypeModel.setSelectedItem(_targetEntityTypeModel.getSelectedItem());
        _sourceName.setText(_targetName.getText());
        if (!hasTargetNameChanged()) {
            // The removal must follow setText, because the document listener updates _changes
            // during that call.
            _changes.getChanges(this).remove(PROPERTY_SOURCENAME);
        }
        _targetEntityTypeModel.setSelectedItem(sourceType);
        _targetName.setText(sourceName);
        if (!sourceHasChanged) {
            _changes.getChanges(this).remove(PROPERTY_TARGETNAME);
        }
        updateColumnNames();
        updateExplanationAndValidity();
    }

    /**
     * The source-side column name is derived from the target entity's name, and the target-side
     * name from the source entity's name. For the target side, MANY2MANY maps to ONE2MANY and any
     * other cardinality to ONE2ONE. Each preset is assigned before setText, so the listener sees
     * text equal to the preset.
     */
    private void updateColumnNames() {
        if (!hasSourceNameChanged()) {
            final EntityType target = _targetEntityTypeModel.getSelectedItem();
            if (target != null) {
                _presetSourceName = IdentifierUtil.createAttributeName(target.getName(), _cardinality);
                _sourceName.setText(_presetSourceName);
            }
        }
        if (!hasTargetNameChanged()) {
            final EntityType source = _sourceEntityTypeModel.getSelectedItem();
            if (source != null) {
                _presetTargetName = IdentifierUtil.createAttributeName(
                    source.getName(),
                    _cardinality == Relation.MANY2MANY ? Relation.ONE2MANY : Relation.ONE2ONE);
                _targetName.setText(_presetTargetName);
            }
        }
    }

    /**
     * A name counts as user-changed exactly when its key is present in getChanges(this).
     */
    private boolean hasSourceNameChanged() {
        return _changes.getChanges(this).containsKey(PROPERTY_SOURCENAME);
    }

    private boolean hasTargetNameChanged() {
        return _changes.getChanges(this).containsKey(PROPERTY_TARGETNAME);
    }

    /**
     * Needs _dialog, which open assigns before building the panel.
     */
    private void updateExplanationAndValidity() {
        _dialog.setApplyEnabled(isValid());
        // Newlines in the message become <br> inside an html wrapper, so the JLabel shows several
        // lines.
        _explanation.setText("<html>" + getExplanation().replaceAll("\n", "<br>") + "</html>");
    }

    /**
     * Returns an empty text until both models exist and both have a selection; the message is
     * filled with the source and target names in that order.
     */
    private String getExplanation() {
        if (_sourceEntityTypeModel != null && _targetEntityTypeModel != null && getSource() != null && getTarget()
            != null) {
            return _localizationAgent.getMessage(getExplanationKey(), getSource().getName(), getTarget().getName());
        }
        return "";
    }

    /**
     * The default branch covers ONE2ONE.
     */
    private String getExplanationKey() {
        switch (_cardinality) {
            case ONE2MANY:
                return "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.dir.1toN";
            case MANY2MANY:
                return "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.dir.MtoN";
            default:
                return "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.dir.1to1";
        }
    }

    /**
     * Decides whether Apply is enabled. It needs a cardinality, both entity types, a non-empty
     * name for each applicable side, available names, and distinct names when both sides apply.
     */
    private boolean isValid() {
        if (_cardinality == null) {
            return false;
        }

        final EntityType source = _sourceEntityTypeModel.getSelectedItem();
        final EntityType target = _targetEntityTypeModel.getSelectedItem();
        if (source == null || target == null) {
            return false;
        }

        final String sourceName = _sourceName.getText();
        if (_direction != Direction.SOURCE) {
            if (StringUtil.isEmpty(sourceName)) {
                return false;
            }
            // A name is available when the source returns it unchanged from
            // getAvailableAttributeName. This is checked when creating, or when editing only after
            // the user changed the name, so an existing unchanged name passes.
            if ((_creating || hasSourceNameChanged()) && !sourceName.equals(source.getAvailableAttributeName(
                sourceName))) {
                return false;
            }
        }

        final String targetName = _targetName.getText();
        if (_direction != Direction.TARGET) {
            if (StringUtil.isEmpty(targetName)) {
                return false;
            }
            // Same availability rule for the target side, checked against the target entity type.
            if ((_creating || hasTargetNameChanged()) && !targetName.equals(target.getAvailableAttributeName(
                targetName))) {
                return false;
            }
        }

        // With BOTH, equal names such as "a" and "a" are rejected; other directions skip this test
        // because one name does not apply.
        if (_direction == Direction.BOTH && sourceName.equals(targetName)) {
            return false;
        }

        return true;
    }

    /**
     * Which column names apply: SOURCE excludes the source-side name and TARGET the target-side
     * name, while BOTH uses both.
     */
    public static enum Direction {
        BOTH, TARGET, SOURCE,
    }

    /**
     * Combo model over the schema's entity types; the selection is held separately and is not
     * checked against the list.
     */
    private static class EntityTypeModel extends AbstractListModel implements ComboBoxModel {
        private static final long serialVersionUID = 1L;
        private final Schema _schema;
        private List<EntityType> _data;
        private EntityType _selection;

        public EntityTypeModel(final Schema schema) {
            _schema = schema;
        }

        public int getSize() {
            return getData().size();
        }

        public EntityType getElementAt(final int index) {
            return getData().get(index);
        }

        public EntityType getSelectedItem() {
            return _selection;
        }

        public void setSelectedItem(final Object selection) {
            _selection = (EntityType)selection;
            // The index pair -1, -1 is the ComboBoxModel convention for a changed selection; it
            // makes the combo fire item events.
            fireContentsChanged(this, -1, -1);
        }

        public List<EntityType> getData() {
            // The list is built on first access and cached, so entity types added to the schema
            // later do not appear in this model.
            if (_data == null) {
                _data = createData();
            }
            return _data;
        }

        private List<EntityType> createData() {
            final List<EntityType> data = new ArrayList<EntityType>();
            for (final EntityType entityType : _schema.getEntityTypes()) {
                data.add(entityType);
            }
            return data;
        }
    }
}
