/*
 * Navigation card listing the action scripts from the template store's scripts tree that are
 * visible for the element currently selected in the editorial selection model. Each script has a
 * row with a snippet panel and a button that runs it. Building the component on the first
 * getComponent call also registers the card as a selection listener and as an action handler. A
 * selection change, or a refresh event for the current element, marks the list invalid. The list
 * is rebuilt on the event thread right away if it is showing; otherwise the rebuild waits for the
 * hierarchy listener to see the panel become visible.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.actions;

import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.gui.model.ModelListener;
import de.galbevo.firstspirit.client.gui.model.ModelService;
import de.galbevo.firstspirit.client.gui.model.selection.SelectionModel;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.client.gui.util.JavaClientScriptUtil;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ActionsNavigationCardConfiguration
    extends AbstractNavigationCardConfiguration
    implements ModelListener<SelectionModel>, ActionHandler {

	private static final Class<ActionsNavigationCardConfiguration> LOGGER = ActionsNavigationCardConfiguration.class;

    private final GuiHost _host;
	private WheelingScrollPane _component;
	private final SpecialistsBroker _broker;
	/**
	 * The current selection; it is null when nothing is selected. Script visibility and execution
	 * contexts are built from it.
	 */
	private IDProvider _context;
	private JPanel _scriptsComponent;
	/**
	 * True means the list is stale. It starts true so that the first time the card is shown, the
	 * list gets built.
	 */
	private boolean _invalid;

	public ActionsNavigationCardConfiguration(final GuiHost host, final SpecialistsBroker broker) {
	    _host = host;
		_broker = broker;
		_invalid = true;
    }

	@Override
	public Icon getIcon(final boolean selected) {
		return selected
            ? IconLibrary.navigationCardUserDefinedActionsActive
            : IconLibrary.navigationCardUserDefinedActions;
	}


	@Override
	public String getText() {
		// The label is looked up through the localization specialist each time it is asked for.
		return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.workflow.ActionsLbl");
	}

	@Override
	public JComponent getComponent() {
		// Listener registration happens only inside this branch, so until getComponent is called
		// the card neither tracks the selection nor receives refresh events.
		if (_component == null) {
			_scriptsComponent = new JPanel(new GridBagLayout());
			_component = new WheelingScrollPane(_scriptsComponent);
			_component.setBorder(BorderFactory.createEmptyBorder()); // remove border introduced by the JScrollPane component
			_component.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(final HierarchyEvent e) {
					// Reacts only to showing changes; a stale list that has just become visible is
					// rebuilt later on the event thread.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0) {
						if (_invalid && _scriptsComponent.isShowing()) {
							EventDispatchThreadHelper.invokeLater(new Runnable() {
								@Override
								public void run() {
									refresh();
								}
							});
						}
					}
				}
			});

			final ModelService modelService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(ModelService.class);
			// The editorial selection model drives _context through modelChanged.
			modelService.addModelListener(SelectionModel.EDITORIAL, this);

			// Registers this object as an action handler, so getHandle receives the event types
			// listed by getHandleTypes.
			_broker.requireSpecialist(ActionEventsAgent.TYPE).register(this, null);
		}

		return _component;
	}

	private void refresh() {
		// The whole list is rebuilt from scratch each time, so the old rows are removed first.
		_scriptsComponent.removeAll();

        final Scripts scriptsElement = _host.getTemplateStoreRoot().getScripts();
        final List<Script> scripts = new ArrayList<Script>();
        collectActionScripts(scriptsElement, scripts);

		// The constraints start at gridx 0, gridy 0 with weightx 1, weighty 0 and horizontal fill.
		// gridy goes up by one per row, so the rows stack vertically at full width.
		final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		final Border border = new CustomLineBorder(0, 0, 1, 0);
        final Border buttonBorder = BorderFactory.createEmptyBorder(3, 6, 3, 6);

        for (final Script script : scripts) {
			final JPanel container = new JPanel(new BorderLayout(0, 0));
			container.setBorder(border);

            // The same border instance is shared by every row container; each row shows the
            // script's snippet in the centre and the run button on the east side.
            final IDProviderSnippetPanel snippetPanel = new IDProviderSnippetPanel(_broker, false, script);
			container.add(snippetPanel, BorderLayout.CENTER);

            final JButton button = new JButton(IconLibrary.navigationCardUserDefinedActions);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The script is captured per row; the context is read from _context at click
					// time, not when the row was built.
					executeScript(script);
				}
			});

            final JPanel buttonContainer = new JPanel(new BorderLayout(0, 0));
            buttonContainer.setBorder(buttonBorder);
            buttonContainer.add(button, BorderLayout.CENTER);

            container.add(buttonContainer, BorderLayout.EAST);

			_scriptsComponent.add(container, c);
			c.gridy++;
		}

		// One last glue cell with weighty 1 takes up the leftover vertical space, which keeps the
		// rows packed at the top. With zero scripts, only the glue is added.
		c.weighty =	1;
		_scriptsComponent.add(Box.createGlue(), c);

		// Revalidate and repaint are needed because the children changed after the panel was laid
		// out.
		_scriptsComponent.revalidate();
		_scriptsComponent.repaint();

		// Cleared only once a rebuild has finished, so an invalidation while hidden leaves the
		// flag set for the hierarchy listener.
		_invalid = false;
	}

    /**
     * Walks the tree depth first: scripts are tested and collected in child order, folders are
     * searched recursively, and other children are skipped.
     */
    private void collectActionScripts(final IDProvider parent, final List<Script> scripts) {
        for (final IDProvider child : parent.getChildren(IDProvider.class, false)) {
            if (child instanceof Script) {
                final Script script = (Script) child;
                // The generator builds the script context only when ScriptUtil asks for it, from
                // the host, the script and the current selection; the int array is passed through
                // unchanged.
                if (ScriptUtil.evaluateVisibility(script, new Generator<ScriptContext>() {
                    @Override
                    public ScriptContext invoke() {
                        return GuiScriptContextImpl.createContext(_host, script, _context);
                    }
                }, new int[]{4, 1, 2})) {
                    scripts.add(script);
                }
            } else if (child.isFolder()) {
                collectActionScripts(child, scripts);
            }
        }
    }

    private void executeScript(final Script script) {
		// The script is cast to ScriptImpl and run with a fresh context for the current selection.
		JavaClientScriptUtil.execute((ScriptImpl) script, GuiScriptContextImpl.createContext(_host, script, _context));
	}

	@Override
	public void modelChanged(final SelectionModel model) {
		// A null model is treated as having no selection.
		setContext(model != null ? model.getElement() : null);
	}

	private void setContext(final IDProvider context) {
		_context = context;
		invalidate();
	}

	private void invalidate() {
		_invalid = true;
		// While the panel is hidden, or before getComponent has created it, only the flag is set
		// and the rebuild waits until the panel is shown.
		if (_scriptsComponent != null && _scriptsComponent.isShowing() ) {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	@Override
	public Handle<?> getHandle(final ActionProcess process, final de.galbevo.common.base.control.ActionEvent event) {
		// Only a refresh of the element currently in context invalidates the list, compared with
		// NullSafe.equal; a refresh of any other element is ignored.
		if (event.getType() == StoreElementEvents.STORE_ELEMENT_REFRESHED && NullSafe.equal(_context, event.getData())) {
			invalidate();
		}

		// Returns Handle.done() whether or not the event matched.
		return Handle.done();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		// Limits the handler to store-element refresh events.
		return Collections.<ActionEventType>singleton(StoreElementEvents.STORE_ELEMENT_REFRESHED);
	}

}
