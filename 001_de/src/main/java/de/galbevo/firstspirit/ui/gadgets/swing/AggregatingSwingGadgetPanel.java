/*
 * Lays out a group of Swing gadgets in one panel inside a scroll pane. Each gadget can get its own
 * label row, and a gadget whose creation fails can be replaced by an error placeholder. The
 * constructor picks borders and scrolling by view mode, and the be* setters then adjust borders
 * and flags. beComparable, beHeightFixed and beForTab must be called before add, because add reads
 * them. Each add queues the label and gadget components for insertion on the event dispatch thread
 * and records them in a per-gadget Child. That Child later applies visibility changes and relabels
 * on display-setting changes, while resizes of gadgets and of the scroll pane trigger
 * revalidation.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfoProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.gadgets.ComponentConstructionException;
import de.galbevo.firstspirit.ui.gadgets.aspects.LabelHidable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.TransferInstalling;
import de.galbevo.firstspirit.ui.gadgets.swing.error.ErrorSwingGadget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Panel, auf welches mehrere Swing-Gadgets plaziert werden können.
 */
public class AggregatingSwingGadgetPanel {

    /**
     * Pixel margins around a gadget's label row; the left margin is applied only when the label
     * has text, and there is no bottom margin.
     */
    private static final int LABEL_MARGIN_TOP = 1;
    private static final int LABEL_MARGIN_LEFT = 5;
    private static final int LABEL_MARGIN_RIGHT = 5;
    /**
     * Outer padding of the panel in non-toolbar mode, used for top and right, and for bottom only
     * when the form's GOM tag is CMS_MODULE.
     */
    private static final int OUTER_BORDER_SIZE = 18;

    private final SwingGadgetContext<?> _context;
    private final ResizeHandlingScrollPane _component;
    private final JPanel _panel;
    /**
     * Set by beComparable; when true, add creates no label rows, and the flag is passed into each
     * gadget's layout constraints.
     */
    private boolean _inComparisonMode;
    /**
     * One Child per added gadget, created on demand by getChild; the concurrent map lets
     * putIfAbsent keep a single Child per gadget.
     */
    private final ConcurrentMap<SwingGadget, Child> _children;

    /**
     * Together with the layout's tab flag, decides in registerResizeListener whether gadget
     * resizes revalidate the surrounding container.
     */
    private boolean _isHeightFixed;
    private final AggregatingSwingGadgetLayout _layout;

    public AggregatingSwingGadgetPanel(final SwingGadgetContext<?> context) {
        _context = context;
        _layout = new AggregatingSwingGadgetLayout(context.getViewMode());
        _panel = new OpaqueAutoscrollPanel(_layout);
        _panel.setName("AggregatingSwingGadgetPanel");
        // Outside toolbar mode the padding is, for example, 18 top, 14 left, 0 bottom and 18 right
        // for most forms; toolbar mode uses only 10 pixels left and right.
        if(context.getViewMode() != SwingFormViewMode.TOOLBAR) {
            final int leftBorder = 14;
            final int bottomBorder = "CMS_MODULE".equals(context.getGom().getGomElementTag()) ? OUTER_BORDER_SIZE : 0;
            _panel.setBorder(BorderFactory.createEmptyBorder(OUTER_BORDER_SIZE, leftBorder, bottomBorder, OUTER_BORDER_SIZE));
        }else{
            _panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        }
        _component = new ResizeHandlingScrollPane(_panel);
        _component.setBorder(BorderFactory.createEmptyBorder());
        // Toolbar mode shows no scroll bars and swaps in a viewport pinned to the origin; the view
        // is set again because the new viewport starts without one.
        if(context.getViewMode() == SwingFormViewMode.TOOLBAR) {
            _component.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            _component.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            _component.setViewport(new NonScrollingViewport());
            _component.setViewportView(_panel);
        }
        _children = new ConcurrentHashMap<SwingGadget, Child>();
    }

    /**
     * Only gadgets added afterwards are affected, so this must be called before add.
     */
    void beComparable() {
        _inComparisonMode = true;
    }

    /**
     * Marks the layout of this panel as being used in a tab.
     */
    public void beForTab() {
        _layout.beForTab();
    }

    /**
     * Specifies that this panel has a fixed height. Resize listeners are then
     * only registered if {@link #beForTab()} was called.
     */
    public void beHeightFixed() {
        // Read during each add, so it must be set before gadgets are added; gadgets already added
        // keep their resize listeners.
        _isHeightFixed = true;
    }

    /**
     * Sets a title to this panel.
     *
     * @param title the title
     */
    public void beTitled(final String title) {
        // Clears the inner panel padding so the titled border on the scroll pane, with its
        // 10/3/10/7 inner spacing, replaces it; ResizeHandlingScrollPane adds these insets to its
        // preferred size.
        beBorderless();
        _component.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(10, 3, 10, 7)));
    }

    /**
     * Specifies that this panel has no border.
     */
    public void beBorderless() {
        _panel.setBorder(BorderFactory.createEmptyBorder());
    }

    public WheelingScrollPane getComponent() {
        return _component;
    }

    /**
     * Builds a separate label row only outside comparison mode, when the gadget has a label, the
     * element is not a GomEditorProvider, and the view is a toolbar or the gadget is single line.
     * Otherwise the gadget component is added alone. A RuntimeException while building becomes an
     * error placeholder for form elements and a log entry for every other element.
     */
    public void add(final GomElement gom, final SwingGadget swingGadget) {
        final SingleLineable singleLineable = swingGadget.getAspect(SingleLineable.TYPE);
        // Not final and declared outside the try so the catch block can still use its label as the
        // error gadget's title.
        Labelable labelable = swingGadget.getAspect(Labelable.TYPE);

        try {
            final JComponent gadgetComponent = swingGadget.getComponent();
            final Markable markable = swingGadget.getAspect(Markable.TYPE);
            final boolean isSingleLine = singleLineable != null && singleLineable.isSingleLine();
            final boolean hasLabel = labelable != null && labelable.getLabel() != null;
            final boolean toolbarMode = _context.getViewMode() == SwingFormViewMode.TOOLBAR;
            // Example: a single-line gadget labelled "Title" on a GomFormElement in a normal form
            // gets a label row; the same gadget under a GomEditorProvider does not.
            final boolean insertLabel = (toolbarMode || isSingleLine) && hasLabel && !( gom instanceof GomEditorProvider);
            if (!_inComparisonMode && insertLabel) {
                final LabelHidable hidable = swingGadget.getAspect(LabelHidable.TYPE);
                final boolean hiddenLabel = hidable != null && hidable.isLabelHiding();

                // Text stays empty here; Child.updateLabel fills it once the child is registered,
                // and again on each display settings change.
                final JLabel label = new JLabel();
                if(gom instanceof GomFormElement) {
                    final GomFormElement form = (GomFormElement) gom;
                    // The test name joins the wrapper class's simple name, a dollar sign, the form
                    // element's name and "$LABEL".
                    String simpleName = ValueHoldingSwingGadgetWrapper.class.getSimpleName();
                    String identifier = simpleName +'$'+ form.getName() + "$LABEL";
                    GuiUtil.setGuiTestName(label, identifier);
                }
                if(toolbarMode) {
                    label.setForeground(FsColors.Font.MPP_PARAMETER);
                }
                label.setVerticalAlignment(SwingConstants.CENTER);
                // Small greyed hint next to the label, one point below the default font size,
                // visible only while the gadget carries the DEFAULT_VALUE mark.
                final JLabel defaultValueLabel = new JLabel(_context.getBroker().requireSpecialist(LocalizationAgent.TYPE ).getMessage("fs-resource.fs.ui.gadgets.swing.label.defaultValue" ));
                defaultValueLabel.setEnabled(false);
                defaultValueLabel.setFont(defaultValueLabel.getFont().deriveFont(defaultValueLabel.getFont().getSize() - 1f));
                defaultValueLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
                defaultValueLabel.setVisible(false);

                final JPanel labelComponent = FsPanel.create();
                labelComponent.setLayout(new BoxLayout(labelComponent, BoxLayout.X_AXIS));
                labelComponent.add(label);
                labelComponent.add(defaultValueLabel);
                labelComponent.setBorder(BorderFactory.createEmptyBorder(
                        LABEL_MARGIN_TOP,
                        StringUtil.isEmpty(label.getText()) ? 0 : LABEL_MARGIN_LEFT,
                        0,
                        LABEL_MARGIN_RIGHT));

                // A hidden label row is still added; its constraints only tell the layout it is
                // not to be shown.
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    public void run() {
                        _panel.add(labelComponent, AggregatingSwingGadgetLayout.SwingGadgetConstraints.forLabel(!hiddenLabel));
                    }
                });

                // Lets a gadget with the TransferInstalling aspect install drag suppliers for its
                // value on both the label and the component.
                initSinglelineableValueSupplying(swingGadget, label, gadgetComponent);

                // Mark borders and focus listeners go on both the label row and the gadget
                // component so either part reflects mark and focus; toolbar mode skips this.
                if (markable != null && !toolbarMode) {
                    MarkBorders.install(swingGadget, labelComponent);
                    FocusListeners.install(swingGadget, gadgetComponent);
                    FocusListeners.install(swingGadget, labelComponent);
                    // Only DEFAULT_VALUE changes are handled; the direct call below sets the
                    // initial state without waiting for a change.
                    markable.registerMarkChangeListener((mark, hasMark) -> {
                        if (mark == Mark.DEFAULT_VALUE) {
                            onDefaultValueMarkChanged(markable, label, defaultValueLabel);
                        }
                    });
                    onDefaultValueMarkChanged(markable, label, defaultValueLabel);
                }
                final Child child = getChild(swingGadget);
                child.setGom(gom);
                // A hidden label is not handed to the Child, so later setVisible and updateLabel
                // calls leave it untouched.
                child.setLabel(hiddenLabel ? null : label);
                child.updateLabel(_context.getDisplayLanguage());
            } else {
                if (markable != null && !toolbarMode) {
                    MarkBorders.install(swingGadget);
                    FocusListeners.install(swingGadget, gadgetComponent);
                    getChild(swingGadget).setGom(gom);
                } else {
                    // Outside toolbar mode an unmarked gadget gets 6 pixels of left and 2 of right
                    // padding wrapped around its own border.
                    if(!toolbarMode) {
                        gadgetComponent.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(0, 6, 0, 2),
                                gadgetComponent.getBorder()));
                    }
                    getChild(swingGadget).setGom(gom);
                }
            }
            // Applies the Child's current visibility to the component, so a setVisible made before
            // add still takes effect.
            getChild(swingGadget).setGadgetComponent(gadgetComponent);
            // Queued after the label row's insertion, with constraints built from the gadget, its
            // GOM, the comparison flag and the view mode.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                public void run() {
                    _panel.add(gadgetComponent, AggregatingSwingGadgetLayout.SwingGadgetConstraints.forGadget(swingGadget, gom, _inComparisonMode, _context.getViewMode()));
                }
            });
            registerResizeListener(gadgetComponent);
        } catch(RuntimeException e) {
            // Form elements get an ErrorSwingGadget in a frame, titled with the gadget's label or
            // else the GOM element tag, placed with the gadget's own constraints; the method then
            // logs a warning and returns.
            if(gom instanceof GomFormElement) {
                final ErrorSwingGadget errorSwingGadget = new ErrorSwingGadget(_context.getBroker(), labelable != null && labelable.getLabel() != null ? labelable.getLabel() : gom.getGomElementTag(), e, true);
                final ComponentWrappingFrame frame = ComponentWrappingFrame.create(errorSwingGadget.getLabel(),
                        errorSwingGadget.getComponent(), _context.getStoreType(), _context.getBroker().requireSpecialist( LocalizationAgent.TYPE ));
                frame.setMark( errorSwingGadget.getMark());
                final JComponent frameComponent = frame.getComponent();
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    public void run() {
                        _panel.add(frameComponent, AggregatingSwingGadgetLayout.SwingGadgetConstraints.forGadget(swingGadget, gom, _inComparisonMode, _context.getViewMode()));
                    }
                });
                registerResizeListener(frameComponent);
                Logging.logWarning("Editor component could not be created!", e, getClass());
                return;
            }
            // For other elements nothing is added to the panel; a ComponentConstructionException
            // is logged only for level WARN or ERROR, and any other exception is logged as an
            // error.
            if(e instanceof ComponentConstructionException) {
                final ComponentConstructionException cce = (ComponentConstructionException) e;
                switch( cce.getLevel()) {
                    case WARN:
                        Logging.logWarning("Editor warned on creation!", e, this.getClass());
                        break;
                    case ERROR:
                        Logging.logError("Editor component could not be created!", e, this.getClass());
                        break;
                }
            } else {
                Logging.logError("Editor component could not be created!", e, this.getClass());
            }
        }
    }

    /**
     * While the DEFAULT_VALUE mark is set, the label takes that mark's border colour and the hint
     * is shown; otherwise the label is black and the hint hidden.
     */
    private void onDefaultValueMarkChanged(Markable markable, JLabel label, JLabel defaultValueLabel) {
        if (markable.hasMark(Mark.DEFAULT_VALUE)) {
            label.setForeground(Mark.DEFAULT_VALUE.getBorderColor());
        } else {
            label.setForeground(Color.BLACK);
        }
        defaultValueLabel.setVisible(markable.hasMark(Mark.DEFAULT_VALUE));
    }

    private void initSinglelineableValueSupplying(final SwingGadget swingGadget, final JLabel label, final JComponent gadgetComponent) {
        final TransferInstalling transferInstalling = swingGadget.getAspect(TransferInstalling.TYPE);
        if (transferInstalling != null) {
            GadgetValueDragInstaller dragInstaller = new GadgetValueDragInstaller(
                    swingGadget, label, gadgetComponent,
                    _context.getPersistencyLanguage(), _context.getFormUid(), _context.getBroker());
            transferInstalling.installSuppliers(dragInstaller);
        }
    }

    /**
     * putIfAbsent builds a fresh Child on every call but only the first stored one is kept, so
     * repeated calls for one gadget share the same Child.
     */
    private Child getChild(final SwingGadget swingGadget) {
        _children.putIfAbsent(swingGadget, new Child(swingGadget));
        return _children.get(swingGadget);
    }

    private void registerResizeListener(final JComponent component) {
        // A listener is added unless the height is fixed and the layout is not for a tab; a gadget
        // resize then revalidates the scroll pane's parent, which revalidate skips when it is
        // null.
        if(_layout.isForTab() || !_isHeightFixed) {
            component.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    revalidate(_component.getParent());
                }
            });
        }
    }

    /**
     * Works before or after add, since the Child remembers the flag; the panel is revalidated so
     * the layout reacts to the change.
     */
    public void setVisible(final SwingGadget gadget, final boolean visible) {
        getChild(gadget).setVisible(visible);
        revalidate(_panel);
    }

    /**
     * Reapplies label text and tooltip of every known child in the current display language.
     */
    public void onDisplaySettingsChanged() {
        for(Child child : _children.values()) {
            child.updateLabel(_context.getDisplayLanguage());
        }
    }

    /**
     * Does nothing for null; Swing components get the deferred revalidate, plain AWT components
     * are validated immediately, and both are repainted.
     */
    private static void revalidate(final Component component) {
        if (component != null) {
            if (component instanceof JComponent) {
                ((JComponent)component).revalidate();
            } else {
                component.validate();
            }
            component.repaint();
        }
    }

    /**
     * A child of this panel.
     */
    private static class Child {
        /**
         * The gadget itself, asked for Labelable and LabelHidable on every label refresh.
         */
        private final Aspectable _aspectable;
        private JComponent _gadgetComponent;
        private GomElement _gom;
        private JLabel _label;
        /**
         * Starts true; setLabel and setGadgetComponent apply it, so visibility set earlier is
         * kept.
         */
        private boolean _visible;

        Child(final Aspectable aspectable) {
            _aspectable = aspectable;
            _visible = true;
        }

        public void setLabel(final JLabel label) {
            _label = label;
            if(label != null) {
                label.setVisible(_visible);
            }
        }

        void setGadgetComponent(final JComponent gadgetComponent) {
            _gadgetComponent = gadgetComponent;
            gadgetComponent.setVisible(_visible);
        }

        public void setGom(final GomElement gom) {
            _gom = gom;
        }

        /**
         * Without a label nothing happens. The text comes from Labelable, or is empty when there
         * is no Labelable or the label is hidden. The tooltip is set to the GOM description for
         * the display language's abbreviation only when the GOM is a GomLangInfoProvider.
         */
        void updateLabel(final Language displayLanguage) {
            JLabel label = _label;
            if(label != null) {
                final LabelHidable hidable = _aspectable.getAspect(LabelHidable.TYPE);
                final boolean hiddenLabel = hidable != null && hidable.isLabelHiding();
                final Labelable labelable = _aspectable.getAspect(Labelable.TYPE);
                if (labelable != null && !hiddenLabel) {
                    final String text = labelable.getLabel() != null ? labelable.getLabel() : "";
                    label.setText(text);
                } else {
                    label.setText("");
                }

                if(_gom instanceof GomLangInfoProvider) {
                    final GomLangInfoProvider langInfoProvider = (GomLangInfoProvider) _gom;
                    final String description = langInfoProvider.description(displayLanguage.getAbbreviation());
                    GuiUtil.setToolTipText(label, description);
                }
            }
        }

        /**
         * Toggles the JLabel itself, not the label row panel that add wraps around it.
         */
        public void setVisible(final boolean visible) {
            _visible = visible;
            if(_gadgetComponent != null) {
                _gadgetComponent.setVisible(visible);
            }
            if(_label != null) {
                _label.setVisible(visible);
            }
        }
    }

    /**
     * Toolbar viewport: every request to move the view, including programmatic scrolling, is
     * replaced by the origin, so the content never scrolls.
     */
    private static class NonScrollingViewport extends JViewport {

        NonScrollingViewport() {
            setOpaque(false);
        }

        @Override
        public void setViewPosition(final Point p) {
            super.setViewPosition(new Point(0, 0));
        }
    }

    /**
     * Wheeling ScrollPane, das seine View revalidiert, wenn es selbst in der
     * Größe verändert wurde.
     */
    public static class ResizeHandlingScrollPane extends WheelingScrollPane {
        /**
         * Scroll step in pixels for one arrow click or wheel unit, on both bars.
         */
        private static final int UNIT_INCREMENT = 15;

        ResizeHandlingScrollPane(final Component view) {
            super(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
            getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
            // Revalidates the view whenever the scroll pane itself changes size; see
            // ResizeHandler.
            addComponentListener(new ResizeHandler(this));

            getViewport().setOpaque(false);
        }

        /**
         * Preferred size is the view's preferred size plus the view's border insets plus this
         * pane's border insets. Example: a 300 by 200 view with border 18 top, 14 left, 0 bottom,
         * 18 right inside an empty pane border yields 332 by 218.
         */
        @Override
        public Dimension getPreferredSize() {
            final Component view = getViewport().getView();
            if (view != null) {
                Dimension preferredSize = view.getPreferredSize();

                if (view instanceof JComponent) {
                    final Border border = ((JComponent)view).getBorder();
                    if (border != null) {
                        final Insets insets = border.getBorderInsets(view);
                        preferredSize.width += insets.left + insets.right;
                        preferredSize.height += insets.top + insets.bottom;
                    }
                }
                final Border myBorder = getBorder();
                if (myBorder != null) {
                    final Insets myBorderInsets = myBorder.getBorderInsets(this);
                    preferredSize.width += myBorderInsets.left + myBorderInsets.right;
                    preferredSize.height += myBorderInsets.top + myBorderInsets.bottom;
                }

                return preferredSize;
            }
            // Without a view the standard JScrollPane computation applies.
            return super.getPreferredSize();
        }
    }

    /**
     * Revalidiert die View eines ScrollPanes, wenn das ScrollPane in der Größe verändert wurde.
     */
    private static class ResizeHandler extends ComponentAdapter {
        private final ResizeHandlingScrollPane _scrollPane;

        ResizeHandler(final ResizeHandlingScrollPane scrollPane) {
            _scrollPane = scrollPane;
        }

        @Override
        public void componentResized(final ComponentEvent e) {
            // Revalidation is queued rather than run inside the resize callback; a missing view is
            // ignored by revalidate.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    revalidate(_scrollPane.getViewport().getView());
                }
            });
        }
    }

    private static class OpaqueAutoscrollPanel extends AutoscrollPanel {
        OpaqueAutoscrollPanel(LayoutManager layout) {
            super(layout);
        }

        /**
         * Always reports opaque regardless of setOpaque, so Swing paints this panel's background
         * rather than what lies beneath it.
         */
        @Override
        public boolean isOpaque() {
            return true;
        }
    }
}
