package de.galbevo.firstspirit.agency;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.client.action.ShortcutAction;
import de.galbevo.firstspirit.client.action.StartScriptAction;
import de.galbevo.firstspirit.client.action.StartWorkflowAction;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ShortcutManager;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.KeyStroke;

/**
 * Default implementation of {@link ShortcutAgent}: stores shortcuts through the server's
 * {@link ShortcutManager} for the host's project and binds them in the client's keymap.
 */
public class ShortcutAgentImpl implements ShortcutAgent {

    /**
     * The host supplies connection and project; both are read on every call, so the agent follows
     * a change of project.
     */
    private final GuiHost _host;

    public ShortcutAgentImpl(final GuiHost host) {
        _host = host;
    }

    @Override
    public KeyStroke get(final long elementId) {
        // Every call fails with IllegalStateException when the host has no project.
        final Shortcut shortcut = getManager().getShortcut(getProjectId(), elementId);
        return shortcut != null ? shortcut.getKeyStroke() : null;
    }

    @Override
    public boolean reserve(final long elementId, final KeyStroke keyStroke) {
        return getManager().reserveShortcut(getProjectId(), new Shortcut(elementId, keyStroke));
    }

    @Override
    public void register(final long elementId, final KeyStroke keyStroke) {
        getManager().registerShortcut(getProjectId(), new Shortcut(elementId, keyStroke));
    }

    @Override
    public void unregister(final long elementId, final KeyStroke keyStroke) {
        getManager().unregisterShortcut(getProjectId(), new Shortcut(elementId, keyStroke));
    }

    @Override
    public Set<String> findConflicts(final KeyStroke keyStroke) {
        // The ids are copied into the caller's own set, keeping the keymap's order.
        return new LinkedHashSet<String>(LookUp.getNotNull(KeymapManager.class).getKeymap().getActionIds(keyStroke));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ActionRegistrar getActionRegistrar(final Class<? extends ShortcutAction> actionClass) {
        return new ActionRegistrar() {
            @Override
            public void register(final IDProvider element, final KeyStroke keyStroke) {
                final Shortcut shortcut = new Shortcut(element.getId(), keyStroke);
                // Only script and workflow actions are supported, and the element must be a Script
                // or a Workflow to match. Any other class fails only here, when register is
                // called, not when the registrar is created.
                if (actionClass == StartScriptAction.class) {
                    StartScriptAction.register(_host, shortcut, (Script) element);
                } else if (actionClass == StartWorkflowAction.class) {
                    StartWorkflowAction.register(_host, shortcut, (Workflow) element);
                } else {
                    throw new IllegalArgumentException("unsupported shortcut action: " + actionClass);
                }
            }

            @Override
            public void unregister(final IDProvider element, final KeyStroke keyStroke) {
                // Unbinding does not depend on the action kind.
                ShortcutAction.unregister(new Shortcut(element.getId(), keyStroke), element);
            }
        };
    }

    private ShortcutManager getManager() {
        // The host's connection must be a ServerConnection.
        return ((ServerConnection) _host.getConnection()).getManager(ShortcutManager.class);
    }

    /**
     * Shortcuts are stored per project; without a project no manager call reaches the server.
     */
    private long getProjectId() {
        final Project project = _host.getProject();
        if (project == null) {
            throw new IllegalStateException("no project");
        }
        return project.getId();
    }
}
