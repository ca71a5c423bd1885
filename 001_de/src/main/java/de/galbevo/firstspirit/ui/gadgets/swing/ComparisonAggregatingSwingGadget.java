/*
 * Builds the comparison view of an aggregate of gadgets and keeps its scrolling in step with a
 * sibling view. On the first getComponent call it creates an AggregatingSwingGadgetPanel in
 * comparison, fixed-height mode. It then adds each child gadget that has a representation, is
 * comparable and, in translation mode, is not hidden. Scroll bar movement notifies the
 * SettingsUpdateHost, and adoptSettings copies a sibling's scroll positions. Visibility and
 * language changes reach the panel only once it exists.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHideable;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.gadgets.GadgetProvider;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.NonComparable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;

/**
 * For comparing:
 *
 * Supports the {@link SettingsUpdatable} aspect to synchronize the vertical and horizontal scrolling.
 *
 * @param <G> the type of the GOM to which this gadget is bound.
 */
public class ComparisonAggregatingSwingGadget<G extends GomEditorProvider> extends AbstractAspectableAggregate<G> implements SettingsUpdatable {
    private final SwingGadgetContextImpl<G> _context;
    private final SwingGadget _gadget;
    private WheelingScrollPane _component;
    private AggregatingSwingGadgetPanel _panel;
    /**
     * Fixed at construction from the comparison host's mode; only in TRANSLATE mode are hidden
     * GomHideable elements left out.
     */
    private boolean _translationMode;
    /**
     * Set via setSettingsUpdateHost; scroll events are dropped while it is null.
     */
    private SettingsUpdateHost _settingsUpdateHost;

    /**
     * @param context the SwingGadgetContext
     * @param comparisonInformation the ComparisonInformationProvider
     */
    protected ComparisonAggregatingSwingGadget(final SwingGadgetContextImpl<G> context, final ComparisonInformationProvider comparisonInformation) {
        super(context);
        this._context = context;
        this._translationMode = comparisonInformation.getHost().getMode() == ComparisonMode.TRANSLATE;
        // Separate gadget for this context, used only to read the aggregate's label.
        _gadget = SwingGadgets.create(_context);
        addAspect(SettingsUpdatable.TYPE, this); //the scroll panes of the aggregate are synchronized via SettingsUpdatable
    }

    @Override
    public void setComponentProvider(final GadgetProvider<SwingGadget> provider) {
        // Each child provider is wrapped in a ComparisonSwingGadgetProvider before the base class
        // receives it.
        final ComparisonSwingGadgetProvider comparisonGadgetProvider = new ComparisonSwingGadgetProvider(provider);
        super.setComponentProvider(comparisonGadgetProvider);
    }

    @Override
    public JComponent getComponent() {
        // Built once and reused afterwards; beComparable and beHeightFixed come before the adds
        // because the panel reads both during add.
        if(_component == null) {
            _panel = new AggregatingSwingGadgetPanel(_context);
            _panel.beComparable();
            _panel.beHeightFixed();
            forEach(new BinaryFunction<Boolean, GomElement, SwingGadget>() {
                @Override
                public Boolean invoke(final GomElement gom, final SwingGadget swingGadget) {
                    if(gom.hasRepresentation()) {
                        if(swingGadget.getAspect(NonComparable.TYPE) == null) {
                            // Example: in TRANSLATE mode a GomHideable element whose isHidden is
                            // true is skipped; in any other mode it is added.
                            if(!_translationMode || !(gom instanceof GomHideable) || !((GomHideable) gom).isHidden()) {
                                _panel.add(gom, swingGadget);
                            }
                        }
                    }
                    // Returning true keeps forEach going over the remaining elements.
                    return true;
                }
            });

            final String label = getLabel();
            if(label != null) {
                _panel.beTitled(label);
            } else if(!"CMS_MODULE".equals(_context.getGom().getGomElementTag())) {
                _panel.beBorderless();
            }
            _component = _panel.getComponent();

            // One listener serves both scroll bars, so any horizontal or vertical scrolling asks
            // the host to update settings.
            final AdjustmentListener adjustmentListener = new AdjustmentListener() {
                @Override
                public void adjustmentValueChanged(final AdjustmentEvent e) {
                    if(_settingsUpdateHost != null) {
                        _settingsUpdateHost.updateSettings();
                    }
                }
            };
            _component.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
            _component.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
        }
        return _component;
    }

    public String getLabel() {
        final Labelable labelable = _gadget.getAspect(Labelable.TYPE);
        if(labelable != null && labelable.getLabel() != null) {
            return labelable.getLabel();
        }
        return null;
    }

    @Override
    public void setSettingsUpdateHost(final SettingsUpdateHost host) {
        _settingsUpdateHost = host;
    }

    @Override
    public void adoptSettings(final SwingGadget source) {
        // The source must be a ComparisonAggregatingSwingGadget or the cast fails; nothing is
        // copied until both sides have built their components.
        @SuppressWarnings("unchecked")
        final ComparisonAggregatingSwingGadget<G> concreteSibling = (ComparisonAggregatingSwingGadget)source;
        if(_component != null && concreteSibling._component != null) {
            _component.getVerticalScrollBar().setValue(concreteSibling._component.getVerticalScrollBar().getValue());
            _component.getHorizontalScrollBar().setValue(concreteSibling._component.getHorizontalScrollBar().getValue());
        }
    }

    @Override
    public void scrollToView(final SwingGadget gadget) {
        // The rectangle combines the gadget's location in this view with its current size; nothing
        // happens while the viewport has no view.
        final Point location = getLocation(gadget);
        final Dimension size = gadget.getComponent().getSize();
        final Rectangle bounds = new Rectangle(location, size);
        final Component view = _component.getViewport().getView();
        if(view != null) {
            GuiUtil.scrollRectToVisible(view, bounds);
        }
    }

    @Override
    public void setToFront(final SwingGadget gadget) {
        //nothing to do
    }

    /**
     * A gadget not currently showing yields (0, 0). Example: gadget at screen y 500, scroll pane
     * at screen y 300 and the view scrolled by 120 give y = 500 + 120 - 300 = 320. x sums the
     * pane's, the viewport's and the gadget's own x offsets.
     */
    @Override
    public Point getLocation(final SwingGadget gadget) {
        final JComponent gadgetComponent = gadget.getComponent();

        if (!gadgetComponent.isShowing()) {
            return new Point();
        }

        final Rectangle viewRect = _component.getViewport().getViewRect();
        final int gadgetAbsY = gadgetComponent.getLocationOnScreen().y;
        final int compAbsY = _component.getLocationOnScreen().y;
        final int gadgetsLocationOnScreen = gadgetAbsY + viewRect.y;
        final int gadgetsMinY = gadgetsLocationOnScreen - compAbsY;
        int x = _component.getLocation().x + _component.getViewport().getLocation().x + gadgetComponent.getLocation().x;
        return new Point(x, gadgetsMinY);
    }

    @Override
    public void setVisible(final SwingGadget gadget, final boolean visible) {
        // Ignored until getComponent has built the panel.
        if(_panel != null) {
            _panel.setVisible(gadget, visible);
        }
    }

    @Override
    public void onDisplayLanguageChange() {
        if(_panel != null) {
            // Rebuilds the title from the current label, then refreshes every child's label text
            // and tooltip.
            _panel.beTitled(getLabel());
            _panel.onDisplaySettingsChanged();
        }
    }
}
