/*
 * Shows store elements as ThumbNail components in a vertically scrolling panel arranged by
 * ThumbNailLayout. The view is handed to a DefaultComponentSelectionModel as its
 * VisualRepresentationManager, and its select and deselect methods draw or remove the highlight
 * border on a thumbnail. Thumbnails report clicks through multiSelectionChanged, which turns
 * single, multi and interval selections into model calls based on panel positions. Each added
 * element is also recorded by its long ID. Key bindings make Ctrl+A select all thumbnails and
 * Delete remove the selected elements through the UIStoreAgent.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailInfo;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailLayout;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailSelectionEvent;
import de.galbevo.firstspirit.common.gui.ComponentSelectionModel;
import de.galbevo.firstspirit.common.gui.DefaultComponentSelectionModel;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * A view containing a number of ThumbNail components.
 */
public class ThumbNailView extends JScrollPane implements ComponentSelectionModel.VisualRepresentationManager<ThumbNail> {

    /**
     * Holds the thumbnails in display order; its child positions are what indexOf returns and
     * selectInterval walks.
     */
    private final JPanel _thumbNailPanel;

    /**
     * Maps each added element's long ID to the element, wrapped so single puts and gets are
     * synchronized. Adding the same ID again replaces the map entry, while a second thumbnail is
     * still added to the panel.
     */
    protected Map<Long, IDProvider> _thumbnails = Collections.synchronizedMap(new HashMap<Long, IDProvider>());

    /**
     * The one thumbnail marked through selectionChanged, separate from the multi-selection held by
     * _selectionModel.
     */
    private ThumbNail _selectedThumbNail;

    private final SpecialistsBroker _broker;
    protected final ComponentSelectionModel<ThumbNail> _selectionModel;

    /**
     * Keys that link the key strokes in the input map to the actions in the action map.
     */
    protected final static String ACTION_DELETE_CURRENT_SELECTION = "ACTION_DELETE_CURRENT_SELECTION";
    protected final static String ACTION_SELECT_ALL = "ACTION_SELECT_ALL";

    /**
     * Constructs a ThumbNailView.
     *
     * @param broker SpecialistBroker object.
     */
    public ThumbNailView(final SpecialistsBroker broker) {
        _broker = broker;

        // Passing this makes the view the component that renders selection changes for the model.
        _selectionModel = new DefaultComponentSelectionModel<ThumbNail>(this);

        setBorder(null);

        _thumbNailPanel = new AutoscrollPanel(new ThumbNailLayout());

        // When the viewport changes size, the panel is laid out again and the viewport is
        // revalidated, so the thumbnail arrangement follows the new size.
        this.getViewport().addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent ce) {
                _thumbNailPanel.doLayout();
                ThumbNailView.this.getViewport().revalidate();
            }
        });

        _thumbNailPanel.setBorder(null);

        this.setViewportView(_thumbNailPanel);
        // No horizontal scroll bar is ever shown; the view scrolls only vertically.
        this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        this.getVerticalScrollBar().setUnitIncrement(155);
        installActions();
        requestFocusInWindow(true);

    }

    private void installActions() {
        // A press on the panel itself clears the whole selection.
        _thumbNailPanel.addMouseListener(new MouseAdapter() {

            @Override public void mousePressed(MouseEvent e) {
                _selectionModel.clearSelections();
            }

        });
        Action deleteAction = new AbstractAction() {
            private static final long serialVersionUID = 0L;

            @Override public void actionPerformed(ActionEvent e) {
                // For each selected thumbnail, the matching UI tree element is deleted if one
                // exists, and then the active UI element is refreshed, so the refresh runs once
                // per selected thumbnail.
                final Collection<ThumbNail> thumbNails = _selectionModel.getSelectedComponents();
                for (ThumbNail thumbNail : thumbNails) {
                    UIStoreAgent uiStoreAgent = _broker.requireSpecialist(UIStoreAgent.TYPE);
                    StoreElement storeElement = thumbNail.getThumbNailInfo().getIDProvider();
                    GuiStoreElement uiElement = uiStoreAgent.getUiElement(storeElement);
                    if (uiElement != null) {
                        uiElement.delete();
                    }
                    GuiStoreElement element = uiStoreAgent.getActiveUiElement();
                    if (element != null) {
                        element.refresh();
                    }
                }
            }
        };

        Action selectAllAction = new AbstractAction() {
            private static final long serialVersionUID = 0L;

            @Override public void actionPerformed(ActionEvent e) {
                // Selects every ThumbNail child not yet in the model; other components are
                // skipped.
                for (Component component : _thumbNailPanel.getComponents()) {
                    if (component instanceof ThumbNail) {
                        ThumbNail thumbNail = (ThumbNail) component;
                        if (!_selectionModel.contains(thumbNail)) {
                            _selectionModel.select(thumbNail);
                        }
                    }
                }
            }
        };
        ActionMap actions = this.getActionMap();
        // Bindings go into the WHEN_IN_FOCUSED_WINDOW input map, and that same map is then
        // installed as the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map as well.
        InputMap input = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), ACTION_SELECT_ALL);
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), ACTION_DELETE_CURRENT_SELECTION);
        actions.put(ACTION_DELETE_CURRENT_SELECTION, deleteAction);
        actions.put(ACTION_SELECT_ALL, selectAllAction);
        this.setActionMap(actions);
        this.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
    }

    /**
     * Returns the scroll pane itself as the component for this selection representation.
     */
    public Component getComponent() {
        return this;
    }

    /**
     * get the thumb nail panel
     *
     * @return JPanel the thumb nail panel
     */
    public JPanel getThumbNailsPanel() {
        return _thumbNailPanel;
    }

    /**
     * Sets the layout mode.
     *
     * @param layoutMode the container mode passed to the ThumbNailLayout.
     */
    public void setLayoutMode(final int layoutMode) {
        ((ThumbNailLayout) _thumbNailPanel.getLayout()).setContainerMode(layoutMode);
    }

    protected void addThumbNail(final IDProvider element) {
        // An index of -1 means append at the end of the panel.
        addThumbNail(element, -1);
    }

    /**
     * Synchronized on the view, so two calls never interleave the panel insert and the map update.
     * Language-dependent media are shown in the UIAgent's display language; other elements get a
     * null language.
     */
    protected synchronized void addThumbNail(final IDProvider element, final int index) {
        Language lang = null;
        if (element instanceof Media) {
            Media media = (Media) element;
            if (media.isLanguageDependent()) {
                lang = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
            }
        }
        // The cast requires constructThumbNail, which subclasses may override, to return a
        // ThumbNail.
        final ThumbNail tn = (ThumbNail) constructThumbNail(new ThumbNailInfo(element, lang, _broker));
        if (index != -1) {
            _thumbNailPanel.add(tn, index);
        } else {
            _thumbNailPanel.add(tn);
        }
        _thumbnails.put(element.getLongID(), element);
    }

    protected Component constructThumbNail(final ThumbNailInfo info) {
        final ThumbNail thumbNail = new ThumbNail(_broker, info);
        // Wraps the thumbnail's existing border in empty padding and registers this view to
        // receive its selection events.
        thumbNail.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 5, 5), thumbNail.getBorder()));
        thumbNail.setSelectionListener(this);
        return thumbNail;
    }

    /**
     * Gets the currently selected ThumbNail, or {@code null}, if there is no selection.
     *
     * @return The selected ThumbNail, if any, <code>null</code> otherwise.
     */
    public ThumbNail getSelectedThumbNail() {
        return _selectedThumbNail;
    }

    public void multiSelectionChanged(final ThumbNailSelectionEvent event) {
        final ThumbNail thumbNail = event.getThumbNail();
        switch (event.getEventType()) {
            case MULTI_SELECT: {
                // MULTI_SELECT adds the clicked thumbnail to the existing selection.
                _selectionModel.select(thumbNail);
                break;
            }
            case MULTI_SELECT_INTERVAL: {
                // The anchor is the most recently selected thumbnail, so an interval select needs
                // at least one existing selection; with none, only the clicked thumbnail is selected.
                if (_selectionModel.size() == 0) {
                    _selectionModel.select(thumbNail);
                    break;
                }
                // The model's last entry is the anchor. The clicked thumbnail is selected first,
                // then everything strictly between the two panel positions. For example, with the
                // anchor at index 2 and a click at index 6, index 6 is selected here and indices
                // 3, 4 and 5 by selectInterval.
                final ThumbNail last = _selectionModel.getComponentAt(_selectionModel.size() - 1);
                final int lastIndex = indexOf(last);
                _selectionModel.select(thumbNail);
                final int index = indexOf(thumbNail);
                selectInterval(lastIndex, index);

                break;
            }
            case SINGLE_SELECT: {
                // SINGLE_SELECT replaces the whole selection with the clicked thumbnail.
                _selectionModel.clearSelections();
                _selectionModel.select(thumbNail);
                break;
            }

        }
    }

    /**
     * Selects the thumbnails lying strictly between the two given panel indices.
     */
    private void selectInterval(final int lastSelectionIndex, final int currentIndex) {
        // Works in either direction, and equal indices select nothing. Every component in the
        // range is cast to ThumbNail, so the panel must hold only thumbnails there.
        if (lastSelectionIndex < currentIndex) {
            for (int i = lastSelectionIndex + 1; i < currentIndex; i++) {
                final ThumbNail thumb = (ThumbNail) _thumbNailPanel.getComponent(i);
                _selectionModel.select(thumb);
            }
        } else if (lastSelectionIndex > currentIndex) {
            for (int i = lastSelectionIndex - 1; i > currentIndex; i--) {
                final ThumbNail thumb = (ThumbNail) _thumbNailPanel.getComponent(i);
                _selectionModel.select(thumb);
            }
        }
    }

    public int indexOf(final IDProvider element) {
        int i = 0;
        // Gives the panel position of the first thumbnail showing the element.
        for (Component entry : _thumbNailPanel.getComponents()) {
            // Elements are compared with equals. Non-ThumbNail children still advance the counter,
            // so the result is a real panel position, and -1 means no thumbnail shows the element.
            if (entry instanceof ThumbNail && ((ThumbNail) entry).getThumbNailInfo().getIDProvider().equals(element)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int indexOf(final ThumbNail thumbNail) {
        int i = 0;
        for (Component entry : _thumbNailPanel.getComponents()) {
            // Each panel child is compared with equals; -1 means the thumbnail is not in the
            // panel.
            if (entry.equals(thumbNail)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public void select(final ThumbNail component) {
        // Focus is requested on every call, even when the thumbnail is not changed.
        requestFocusInWindow(true);
        // Only selectable thumbnails not yet in the model are changed, so repeated calls do not
        // stack borders. The current border is saved as the default and wrapped with a one-pixel
        // line in the basic color of the element's store type.
        if (component.canSelect() && !_selectionModel.contains(component)) {
            final Border defaultBorder = component.getBorder();
            component.setDefaultBorder(defaultBorder);
            component.setBorder(BorderFactory.createCompoundBorder(
                    defaultBorder,
                    BorderFactory.createLineBorder(GUIResources.getColor(component.getThumbNailInfo().getIDProvider().getStore().getType(), "basic"),
                            1)));
            final JPanel labelPanel = component.getLabelPanel();
            // Always opaque here, since this branch already requires canSelect.
            labelPanel.setOpaque(component.canSelect());
            component.repaint();
        }
    }

    @Override
    public void deselect(final ThumbNail component) {
        // Reverses select by restoring the saved default border and making the label panel
        // transparent, and only while the thumbnail is still in the model.
        if (component.canSelect() && _selectionModel.contains(component)) {
            final Border defaultBorder = component.getDefaultBorder();
            component.setBorder(defaultBorder);
            final JPanel labelPanel = component.getLabelPanel();
            labelPanel.setOpaque(false);
            component.repaint();
        }
    }

    public ComponentSelectionModel<ThumbNail> getSelectionModel() {
        return _selectionModel;
    }

    /**
     * When another thumbnail is selected, the previous one is unmarked first; a null thumbnail
     * just clears the field. A notification with selected false changes nothing, so the field
     * keeps the last selected thumbnail.
     */
    public void selectionChanged(final ThumbNail thumbNail, final boolean selected) {
        if (selected) {
            if (_selectedThumbNail != null && thumbNail != _selectedThumbNail) {
                _selectedThumbNail.setSelected(false);
            }
            if (thumbNail != null) {
                thumbNail.setSelected(true);
            }
            _selectedThumbNail = thumbNail;
        }
    }
}
