/*
 * Builds a single Swing panel for a properties model by walking its node tree with a visitor,
 * placing one editor per node in a grid and collecting every editor created into one list.
 * Card-style sections become tabs, with consecutive ones sharing one tabbed pane; sheet sections
 * become a titled separator followed by their children inline; toggles get their children in an
 * indented sub-panel. The panel and editor list are built on the first getComponent call, and save
 * and setEditable then walk that list from last to first. Dialog-capable editors are wrapped so a
 * side button can open them in a popout dialog.
 */
package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesNodeVisitor;
import de.galbevo.firstspirit.ui.properties.swing.PopoutDialog;
import de.galbevo.firstspirit.ui.properties.swing.PropertyDialogEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Provides a vertical card of {@link JComponent} as GUI representation of a given {@link PropertiesModel}.
 * These {@link JComponent} will be used according to the preferred style of the sections.
 */
public class PropertyCardModel {
    private final SpecialistsBroker _broker;
    private final PropertiesModel _model;
    /**
     * Filled only by getComponent, so setEditable and save before that reach no editors; a
     * toggle's editor precedes its children's, so the reverse walks handle the children first.
     */
    private final List<PropertyCardEditor> _editors;
    private JComponent _component;
    private PropertyCardEditorFactory _editorFactory;
    private String _unnamedTabLabel;
    private boolean _editable;

    public PropertyCardModel(final SpecialistsBroker broker, final PropertiesModel model) {
        this(broker, model, PropertyCardEditorFactory.getDefaultFactory(broker));
    }

    private PropertyCardModel(final SpecialistsBroker broker, final PropertiesModel model, final PropertyCardEditorFactory editorFactory) {
        _broker = broker;
        _model = model;
        _editorFactory = editorFactory;
        _editors = new ArrayList<PropertyCardEditor>();
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        // Tab title for card-style sections that have no label.
        _unnamedTabLabel = localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesEditor_unnamed");
    }

    public JComponent getComponent() {
        if (_component == null) {
            // The root compiler gets no headline because it never becomes a tab.
            final CardCompiler compiler = new CardCompiler(null);
            compiler.compile(_model.getRoots(), GridBag.panel(_broker));
            // Flushes trailing tab cards and adds a final spacer unless the last component already
            // expands vertically.
            compiler.makeFilling();
            _editors.addAll(compiler.editors);

            _component = compiler.card;
        }
        return _component;
    }

    public void save() {
        // Nothing is written while read-only, which includes a model that is not modifiable.
        if (!_editable)
            return;
        final ListIterator<PropertyCardEditor> iterator = _editors.listIterator(_editors.size());
        while (iterator.hasPrevious()) {
            iterator.previous().save();
        }
    }

    public void setEditable(final boolean editable) {
        // only editable if the model is modifiable
        _editable = editable && _model.isModifiable();
        // edit all editors
        final ListIterator<PropertyCardEditor> iterator = _editors.listIterator(_editors.size());
        while (iterator.hasPrevious()) {
            iterator.previous().setEditable(_editable);
        }
    }

    /**
     * Visitor that lays out one panel; nested card sections and toggle children each get their own
     * compiler, whose editors are then appended to this one's list.
     */
    private class CardCompiler extends PropertiesNodeVisitor.Reducer {
        final List<PropertyCardEditor> editors;
        private final String headline;
        JComponent card;
        /**
         * True when the last component added takes the vertical slack, so no final spacer is
         * needed.
         */
        private boolean lastWasFilling;
        /**
         * Card sections seen since the last plain node, waiting to become one tabbed pane; null
         * when none are pending.
         */
        private LinkedList<CardCompiler> tabCards;

        CardCompiler(final String label) {
            headline = label;
            editors = new ArrayList<PropertyCardEditor>();
        }

        void compile(final List<? extends PropertiesModel.Node> roots, final JPanel container) {
            card = container;
            for (PropertiesModel.Node root : roots) {
                root.visit(this);
            }
        }

        void makeFilling() {
            // Passing true makes pending tabs the last, expanding element; for example, with no
            // filling editor and two tabs pending, both tab panels get their own filling,
            // lastWasFilling turns true and no spacer is added here.
            stopTabbedPane(!lastWasFilling);
            if (!lastWasFilling) {
                card.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());
            }
        }

        private void appendSeparator(final String label) {
            // The gap appears only when this compiler already holds an editor, so a leading
            // separator sits flush at the top.
            if (editors.size() > 0) {
                card.add(Box.createVerticalStrut(10), GridBag.forRemainingCells().getConstraints());
            }
            card.add(new JXTitledSeparator(label), GridBag.forRemainingCells().getConstraints());
        }

        private void stopTabbedPane(final boolean last) {
            if (tabCards != null) {
                final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
                for (CardCompiler compiler : tabCards) {
                    // The final tab group fills the remaining height, and each tab panel is
                    // finished with its own filling.
                    if (last) {
                        lastWasFilling = true;
                        compiler.makeFilling();
                    }
                    tabbedPane.add((compiler.headline == null) ? _unnamedTabLabel : compiler.headline, compiler.card);
                }
                card.add(tabbedPane, last ? GridBag.forExpansionCell().getConstraints() : GridBag.forRemainingCells().getConstraints());
                // Resetting lets the next run of card sections start a new tabbed pane.
                tabCards = null;
            }
        }

        private <P extends PropertiesModel.Node> PropertyCardEditor<? super P> appendEditor(final P node, boolean showLabel, final boolean fill) {
            final String nodeLabel = node.getLabel();
            // A null label suppresses the label cell even when the caller asked for one.
            showLabel &= nodeLabel != null;
            if (showLabel) {
                JLabel label = new JLabel(nodeLabel);
                card.add(label, GridBag.forLabel().getConstraints());
            }

            final PropertyCardEditor<? super P> editor = _editorFactory.create(node);
            if (editor == null) {
                // The fallback label never expands, so the final spacer is still needed after it.
                lastWasFilling = false;
                card.add(getFallback(String.valueOf(node)), GridBag.forRemainingCells().getConstraints());
            } else {
                lastWasFilling = fill;

                // popout dialog support
                // - gets a button for opening the dialog, which is rendered as second cell (unless there's a label on the left)
                // - loads the node into the wrapped editor
                if (editor instanceof PropertyDialogEditor) {
                    DialogWrappingPropertyCardEditor<P> dialogEditor = new DialogWrappingPropertyCardEditor<P>(editor);
                    dialogEditor.load(node);

                    // With a label, the label, editor and button take one cell each; without one,
                    // the editor spans two cells, covering the label's place as well.
                    GridBag.Builder grid = GridBag.forCell().width(showLabel ? 1 : 2).horizontal(1.0);
                    if (fill) {
                        grid.vertical(1.0);
                        grid.fillBoth();
                    }
                    card.add(dialogEditor.getComponent(), grid.getConstraints());
                    // Added after the editor, the button takes the cells remaining in the row.
                    card.add(dialogEditor.getButton(card), GridBag.forCell().remainingCells().getConstraints());

                    // The wrapper, not the inner editor, is collected, so save and setEditable go
                    // through it.
                    editors.add(dialogEditor);
                } else {
                    editor.load(node);

                    GridBag.Builder grid = GridBag.forRemainingCells();
                    if (fill) {
                        grid.vertical(1.0);
                        grid.fillBoth();
                    }

                    card.add(editor.getComponent(), grid.getConstraints());
                    editors.add(editor);
                }
            }
            // Returns the unwrapped editor even for dialog editors, so callers such as the toggle
            // visit test the inner editor for Fosterer.
            return editor;
        }

        @Override
        public void visit(final PropertiesModel.Section section) {
            // Styles other than CARD and SHEET add nothing for the section or its children.
            switch (section.getPreferredStyle()) {
                case CARD:
                    final List<? extends PropertiesModel.Node> children = section.getChildren();
                    final String label = section.getLabel();
                    final CardCompiler compiler = new CardCompiler(label);
                    // The section's children are laid out in their own panel, which becomes a tab
                    // later.
                    compiler.compile(children, GridBag.panel(_broker));
                    editors.addAll(compiler.editors);
                    addTabCard(compiler);
                    break;

                case SHEET:
                    // Sheet children are laid out inline in this same panel, after the separator.
                    appendSeparator(section.getLabel());
                    for (PropertiesModel.Node node : section.getChildren()) {
                        node.visit(this);
                    }
                    break;

                default:
                    break;
            }
        }

        private void addTabCard(final CardCompiler compiler) {
            // handle nested sections = card
            if (tabCards == null) {
                tabCards = new LinkedList<CardCompiler>();
            }
            tabCards.add(compiler);
        }

        @Override
        public void visitNode(final PropertiesModel.Node node) {
            stopTabbedPane(false); // protects from directly following sections
            appendEditor(node, true, false);
        }

        private JLabel getFallback(final String text) {
            JLabel fallback = new JLabel();
            // Drawn in the invalid-value mark color, with the node's string form as its text.
            fallback.setForeground(Mark.INVALID_VALUE.getBorderColor());
            fallback.setText(text);
            return fallback;
        }

        @Override
        public void visit(final PropertiesModel.Toggle toggle) {
            stopTabbedPane(false); // protects from directly following sections

            // No label cell is shown for a toggle.
            final PropertyCardEditor<? super PropertiesModel.Toggle> editor = appendEditor(toggle, false, false);

            final List<? extends PropertiesModel.Node> children = toggle.getChildren();
            if (children != null && !children.isEmpty()) {
                final CardCompiler compiler = new CardCompiler(null);
                final JPanel container = GridBag.panel(_broker, false);
                compiler.compile(children, container);
                editors.addAll(compiler.editors);

                // A fostering editor receives exactly the editors of its own children, not those
                // of later siblings.
                if (editor instanceof Fosterer) {
                    ((Fosterer) editor).foster(compiler.editors);
                }

                // The indented block expands only if its own last child does, for example a text
                // node with preferred height 0.
                lastWasFilling = compiler.lastWasFilling;
                card.add(GridBag.indentedComponent(compiler.card), lastWasFilling ? GridBag.forExpansionCell().getConstraints() : GridBag.forRemainingCells().getConstraints());
            }
        }

        @Override
        public void visit(final PropertiesModel.Text text) {
            stopTabbedPane(false); // protects from directly following sections
            // For example, height 0 gives fill true, so lastWasFilling becomes true and no final
            // spacer follows this text unless another component comes after it.
            appendEditor(text, true, text.getPreferredHeight() == 0); // auto calculates height
        }
    }

    /**
     * Wraps a dialog capable property card editor in such an editor, which is additionally able to open a dialog
     * that holds the editor's dialog component.
     * @param <P> type of node to edit
     */
    private class DialogWrappingPropertyCardEditor<P extends PropertiesModel.Node> implements PropertyCardEditor<P> {
        /**
         * Its component and save are used as they are; it is cast to PropertyDialogEditor only for
         * the popout.
         */
        private final PropertyCardEditor<? super P> _editor;
        private P _node;
        private StoreHoverButton _popout;
        private boolean _editable;

        public DialogWrappingPropertyCardEditor(final PropertyCardEditor<? super P> editor) {
            _editor = editor;
            // Starts enabled so a button created before any setEditable call is active.
            _editable = true;
        }

        @Override
        public void setEditable(final boolean editable) {
            // Requires load to have run, since the node's own editable flag is consulted;
            // appendEditor loads the node before the wrapper is collected.
            _editable = editable && _node.isEditable();
            _editor.setEditable(_editable);
            // The button exists only after getButton, which then applies the stored flag itself.
            if (_popout!=null) _popout.setEnabled(_editable);
        }

        @Override
        public void load(final P node) {
            this._node = node;
            _editor.load(node);
        }

        @Override
        public void save() {
            _editor.save();
        }

        @Override
        public JComponent getComponent() {
            return _editor.getComponent();
        }

        private PropertyDialogEditor getEditor() {
            return ((PropertyDialogEditor) _editor);
        }

        public StoreHoverButton getButton(final JComponent owner) {
            Icon icon = getEditor().getDialogEditorIcon();
            if (icon == null) {
                // Used when the dialog editor supplies no icon of its own.
                icon = IconLibrary.getIcon("open-in-new-window_small");
            }
            // Each call makes a new button and replaces the one that setEditable will update.
            _popout = new StoreHoverButton(Store.Type.TEMPLATESTORE, icon);
            _popout.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The dialog title is read from the node at click time.
                    openDialog(owner, _node.getLabel(), getEditor());
                }
            });
            _popout.setEnabled(_editable);
            return _popout;
        }

        private void openDialog(final JComponent owner, final String title, final PropertyDialogEditor dialogEditor) {
            final PopoutDialog dialog = new PopoutDialog(owner, title, dialogEditor.getDialogEditorComponent(), _broker);

            dialog.setActionCallback(new ActionCallback.Adapter() {
                @Override
                public void onCommit() {
                    // Only a commit is forwarded to the dialog editor; cancel leaves it untouched
                    // here.
                    dialogEditor.onDialogEditorCommit();
                }

                @Override
                public void onCancel() {
                    // ignore
                }
            });

            dialog.open();
        }
    }
}
