/*
 * Describes one Action by id and factory class and builds Actions from it on demand. create
 * instantiates the factory once through its no-arg constructor, reuses it for later calls, and
 * refreshes each new Action with update before returning it. Scopes and shortcuts are collected
 * through package-private adders and handed out as a copy or a read-only view.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionFactory;
import de.galbevo.firstspirit.ui.actions.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Descriptor that creates an ordinary {@link de.galbevo.firstspirit.ui.actions.Action}
 * on demand via {@link ActionFactory}.
 */
public class ActionDescriptor implements Descriptor<Action> {
    private final String _id;
    private final Class<ActionFactory> _clazz;
    private final EnumSet<Scope> _scopes;
    private final List<Shortcut> _shortcuts;
    /**
     * Created by the first create call and kept for every later one; it stays null if
     * instantiation fails, so the next call tries again.
     */
    private ActionFactory _factory;

    ActionDescriptor(final String id, final Class<ActionFactory> clazz) {
        _id = id;
        _clazz = clazz;
        _scopes = EnumSet.noneOf(Scope.class);
        _shortcuts = new ArrayList<Shortcut>();
    }

    @Override
    public Class<Action> getType() {
        return Action.class;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public Action create(final ActionContext context, final ItemGenerator childGenerator) throws CreationFailedException {
        if (_factory == null) {
            try {
                _factory = _clazz.newInstance();
            } catch (final InstantiationException | IllegalAccessException e) {
                throw new CreationFailedException("Action instantiation failed: " + e.getMessage());
            }
        }

        final Action result = _factory.create(context);

        if (result == null) {
            throw new CreationFailedException("Action factory " + _clazz.getName() + " created no action");
        }

        result.update();

        return result;
    }

    public EnumSet<Scope> getScopes() {
        // Returns a copy, so callers cannot add scopes; copying an EnumSet also works when the set
        // is empty.
        return EnumSet.copyOf(_scopes);
    }

    void addScope(final Scope scope) {
        _scopes.add(scope);
    }

    public Collection<Shortcut> getShortcuts() {
        return Collections.unmodifiableList(_shortcuts);
    }

    void addShortcut(final Shortcut shortcut) {
        // Shortcuts that are already present by equals are ignored, so each one appears once, in
        // the order it was first added.
        if (!_shortcuts.contains(shortcut)) {
            _shortcuts.add(shortcut);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getId() + "}";
    }
}
