/*
 * Keeps a table of Swing actions for an image-map graph editor, keyed by the string ids declared
 * here, and gives each action a reference back to this manager. Every BaseAction listens to the
 * graph's selection and works out its enabled state again on each change. An action is off while
 * its _disabled flag is set, and otherwise its checkEnabled decides. Running an action calls a
 * no-argument method on the graph, found by name through reflection, then reloads and repaints the
 * graph and checks enablement again. RemoveAction and the two link actions change only what runs
 * or when they are enabled.
 */
package de.galbevo.firstspirit.client.gui.imagemap;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraphModel;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.DefaultGraphCell;

public class ActionManager {

    public static final String REMOVE = "remove";
    public static final String CREATE_RECT = "createRect";
    public static final String CREATE_CIRCLE = "createCircle";
    public static final String REMOVE_LINK = "removeLink";
    public static final String EDIT_LINK = "editLink";

    private final Map<String, BaseAction> actions = new HashMap<String, BaseAction>();

    /**
     * Registers five actions. The rectangle and circle actions call the graph methods
     * createRectArea and createCircleArea by name, so those method names must stay in step with
     * ImageMapGraph.
     */
    public ActionManager(final ImageMapGraph graph) {
        addAction(REMOVE, new RemoveAction(graph));
        addAction(CREATE_RECT,
                new BaseAction(graph, "createRectArea", IconLibrary.rect,
                        "de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_createrect.tooltip"));
        addAction(CREATE_CIRCLE,
                new BaseAction(graph, "createCircleArea", IconLibrary.circle,
                        "de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_createcircle.tooltip"));
        addAction(EDIT_LINK, createEditLinkAction(graph));
        addAction(REMOVE_LINK, createRemoveLinkAction(graph));

    }

    public BaseAction getAction(String actionId) {
        return actions.get(actionId);
    }

    /**
     * A second action added under the same id replaces the first in the map.
     */
    public void addAction(String actionId, BaseAction action) {
        actions.put(actionId, action);
        action.setActionManager(this);
    }

    /**
     * The id must already be registered, because getAction returns null for an unknown id and the
     * next line then throws NullPointerException.
     */
    public void setEnabled(String actionId, boolean enabled) {
        BaseAction action = getAction(actionId);
        action.setDisabled(!enabled);
    }

    public void setEnabledAll(boolean enabled) {
        for (BaseAction baseAction : actions.values()) {
            baseAction.setDisabled(!enabled);
        }
    }

    private BaseAction createEditLinkAction(final ImageMapGraph graph) {
        BaseAction editLink = new BaseAction(graph, "editLink", IconLibrary.LINK_add_normal,
                "de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_linkeditor.edit") {
            @Override
            public boolean checkEnabled() {
                // Editing a link needs exactly one selected cell. A selection of zero or of two or
                // more cells turns the action off.
                return _graph.getSelectionCount() == 1;
            }
        };
        // The action also gets a NAME, using the same key as its tooltip, so the menu item built
        // from it shows a label.
        editLink.putValue(Action.NAME, CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_linkeditor.edit"));
        return editLink;
    }

    private BaseAction createRemoveLinkAction(final ImageMapGraph graph) {
        BaseAction removeLink = new BaseAction(graph, "removeLink", IconLibrary.LINK_delete_normal,
                "de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_linkeditor.delete") {
            @Override
            public boolean checkEnabled() {
                // Each selected cell must be a DefaultGraphCell whose user object is an Area, or
                // the casts below throw. The method returns true at the first area that has a
                // link, and false for an empty selection.
                final Object[] sel = _graph.getSelectionCells();
                for (final Object aSel : sel) {
                    final Area area = (Area) ((DefaultGraphCell) aSel).getUserObject();

                    if (area.getLink() != null) {
                        return true;
                    }
                }
                return false;
            }
        };
        removeLink.putValue(Action.NAME, CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_linkeditor.delete"));
        return removeLink;
    }

    /**
     * Base for all editor actions. It stores the name of the graph method to run and a _disabled
     * flag that overrides the selection-based check.
     */
    public static class BaseAction extends AbstractAction implements GraphSelectionListener {

        private static final long serialVersionUID = 1L;

        protected ActionManager _actionManager;
        protected final ImageMapGraph _graph;
        protected final String _method;
        protected boolean _disabled = false;
        private Icon _pressedIcon;
        private Icon _rolloverIcon;

        public BaseAction(ImageMapGraph graph, Icon icon) {
            this(graph, icon, null);
        }

        public BaseAction(ImageMapGraph graph, Icon icon, String tooltipKey) {
            this(graph, null, icon, tooltipKey);
        }

        public BaseAction(ImageMapGraph graph, String method, Icon icon, String tooltipKey) {
            super();
            _graph = graph;
            _method = method;
            setIcon(icon);
            if (tooltipKey != null) {
                setTooltip(CMSResourceBundle.getString(tooltipKey));
            }
            // With a null graph the action never hears of selection changes, so its enabled state
            // moves only through setDisabled.
            if (graph != null) {
                graph.getSelectionModel().addGraphSelectionListener(this);
            }
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // When there is no method name, nothing is invoked and only the view is refreshed.
            if (_method != null) {
                try {
                    // invokes the graph method named by _method
                    Method action = _graph.getClass().getMethod(_method);
                    action.invoke(_graph);
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the graph method itself arrives wrapped in
                    // InvocationTargetException.
                    Objects.rethrowTargetException(e);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            updateView();
        }

        public void valueChanged(GraphSelectionEvent e) {
            // A set _disabled flag forces the action off whatever the selection is. Otherwise the
            // subclass check decides.
            setEnabled(_disabled ? false : checkEnabled());
        }

        public boolean checkEnabled() {
            return true;
        }

        public void setDisabled(final boolean disabled) {
            this._disabled = disabled;
            // The enabled state is updated at once rather than waiting for the next selection
            // event.
            setEnabled(disabled ? false : checkEnabled());
        }

        public void setActionManager(ActionManager actionManager) {
            this._actionManager = actionManager;
        }

        public Icon getIcon() {
            // The icon lives under SMALL_ICON, so buttons and menu items built from this action
            // show it.
            return (Icon) getValue(Action.SMALL_ICON);
        }

        public void setIcon(final Icon icon) {
            final Icon old = getIcon();
            putValue(Action.SMALL_ICON, icon);
            firePropertyChange("icon", old, icon);
        }

        public Icon getPressedIcon() {
            // With no pressed icon set, the normal icon is used. getRolloverIcon falls back the
            // same way.
            return _pressedIcon != null ? _pressedIcon : getIcon();
        }

        public void setPressedIcon(final Icon pressedIcon) {
            final Icon old = this._pressedIcon;
            this._pressedIcon = pressedIcon;
            firePropertyChange("pressedIcon", old, pressedIcon);
        }

        public Icon getRolloverIcon() {
            return _rolloverIcon != null ? _rolloverIcon : getIcon();
        }

        public void setRolloverIcon(final Icon rolloverIcon) {
            final Icon old = this._rolloverIcon;
            this._rolloverIcon = rolloverIcon;
            firePropertyChange("rolloverIcon", old, rolloverIcon);
        }

        public void setTooltip(final String tooltip) {
            final Object old = getValue(LONG_DESCRIPTION);
            // The tooltip text is stored as the action's LONG_DESCRIPTION value, and getTooltip
            // reads back that same entry.
            putValue(LONG_DESCRIPTION, tooltip);
            firePropertyChange("tooltip", old, tooltip);
        }

        public String getTooltip() {
            return (String) getValue(LONG_DESCRIPTION);
        }

        protected void updateView() {
            // The layout cache is reloaded so the views pick up model changes, and then the graph
            // is repainted. Enablement is checked last because the action may have changed the
            // selection, and valueChanged ignores its event, so null is acceptable.
            _graph.getGraphLayoutCache().reload();
            _graph.repaint();
            valueChanged(null);
        }
    }

    /**
     * Inner class with no method name. It overrides actionPerformed, so the reflective path is
     * never used here.
     */
    public class RemoveAction extends BaseAction {

        private static final long serialVersionUID = 1L;

        public RemoveAction(final ImageMapGraph graph) {
            super(graph, IconLibrary.removeElementIcon, "de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_delete.tooltip");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Areas are gathered into a set first, so an area behind several selected cells is
            // removed only once. For example, two selected cells that share one area give a single
            // removeArea call.
            final Set<Object> areas = new HashSet<Object>();
            final Object[] cells = _graph.getSelectionCells();
            for (final Object cell : cells) {
                areas.add(((DefaultGraphCell) cell).getUserObject());
            }
            final ImageMapGraphModel graphModel = _graph.getGraphModel();
            for (Object area : areas) {
                graphModel.removeArea((Area) area);
            }
        }

        @Override
        public boolean checkEnabled() {
            // Removal is enabled whenever at least one cell is selected.
            return _graph.getSelectionCount() > 0;
        }
    }


}
