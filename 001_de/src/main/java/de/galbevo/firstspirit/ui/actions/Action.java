package de.galbevo.firstspirit.ui.actions;

import de.galbevo.firstspirit.ui.actions.aspects.ActionAspectType;

import javax.swing.Icon;

/**
 * An action that can be presented (menu entry, toolbar button) and performed.
 */
public interface Action extends PresentableItem {

    /**
     * Returns the aspect of the given type, if this action supports it.
     *
     * @param aspectType the aspect type
     * @param <A>        the aspect type
     * @return the aspect or {@code null}
     */
    <A> A getAspect(ActionAspectType<A> aspectType);

    /**
     * Returns the (large) icon of this action.
     *
     * @return the icon or {@code null}
     */
    Icon getIcon();

    /**
     * Returns the icon shown while the mouse is over the action's button.
     *
     * @return the icon or {@code null}
     */
    Icon getRolloverIcon();

    /**
     * Returns the icon shown while the action's button is pressed.
     *
     * @return the icon or {@code null}
     */
    Icon getPressedIcon();

    /**
     * Performs this action.
     *
     * @param event the triggering event
     */
    void perform(Event event);

    /**
     * Registers a listener that is told about changes of this action.
     */
    void addChangeListener(ChangeListener changeListener);

    /**
     * Removes a listener added through addChangeListener; pass the same instance that was
     * registered.
     */
    void removeChangeListener(ChangeListener changeListener);
}
