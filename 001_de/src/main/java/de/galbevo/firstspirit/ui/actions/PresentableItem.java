package de.galbevo.firstspirit.ui.actions;

import javax.swing.Icon;

/**
 * Provides basic information about items that are visually presentable.
 */
public interface PresentableItem extends Item {

    /**
     * Returns an icon representing this action.
     *
     * @return the icon or {@code null}
     */
    Icon getSmallIcon();

    /**
     * Returns the text of this action.
     *
     * @return the text or {@code null}
     */
    String getText();

    /**
     * Returns a description of this action.
     *
     * @return the description or {@code null}
     */
    String getDescription();

    /**
     * Returns whether this action is enabled or not.
     *
     * @return {@code true} if this action is enabled;
     *         {@code false} otherwise
     */
    boolean isEnabled();

    /**
     * Returns whether this action is visible or not.
     *
     * @return {@code true} if this action is visible;
     *         {@code false} otherwise
     */
    boolean isVisible();

    /**
     * Initiates an update for this action.
     */
    void update();
}
