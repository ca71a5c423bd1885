package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.common.HideJavaDoc;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A common interface to interact with toolbars.
 */
public interface Toolbar {

    /**
     * Adds the specified {@link ToolbarButton.Model model} to this {@link Toolbar}.
     *
     *
     * <p>Depending on the concrete implementation the model have to fulfil additional constraints.<br>
     *
     * @param model {@link ToolbarButton.Model model} to provide the behaviour and data of the resulting control
     */
    void addButton(final ToolbarButton.Model model);

	/**
	 * Adds the specified {@link ToolbarToggleButton.Model model} to this {@link Toolbar}.
     *
     *
     * <p>Depending on the concrete implementation the model have to fulfil additional constraints.<br>
     *
     * @param model {@link ToolbarToggleButton.Model model} to provide the behaviour and data of the resulting control
     */
    void addToggleButton(final ToolbarToggleButton.Model model);

    /**
     * Adds the specified {@link ToolbarSplitButton.Model model} to this {@link Toolbar}.
     *
     *
     * <p>Depending on the concrete implementation the model have to fulfil additional constraints.<br>
     *
     * @param model {@link ToolbarSplitButton.Model model} to provide the behaviour and data of the resulting control
     */
    void addSplitButton(final ToolbarSplitButton.Model model);

    /**
     * Adds the specified {@link ToolbarSelector.Model model} to this {@link Toolbar}.
     *
     *
     * <p>Depending on the concrete implementation the model have to fulfil additional constraints.<br>
     *
     * @param model {@link ToolbarSelector.Model model} to provide the behaviour and data of the resulting control
     */
    void addSelector(final ToolbarSelector.Model model);

    /**
     * Adds the specified {@link ToolbarLabel.Model model} to this {@link Toolbar}.
     *
     *
     * <p>Depending on the concrete implementation the model have to fulfil additional constraints.<br>
     *
     * @param model {@link ToolbarLabel.Model model} to provide the behaviour and data of the resulting control
     */
    void addLabel(final ToolbarLabel.Model model);

    /**
     * Adds a separator, which can be used to group tools.
     */
    void addSeparator();

    /**
     * Adds a fill-up.
     *
     *
     * <p>Semantically this is a <i>glue</i> which fills up remaining space (space till this {@link Toolbar} ends.
     * Following controls starts the end of this {@link Toolbar}.
     */
    void addGlue();

    /**
     * Shortcut to provide a real {@link JComponent}.
     *
     *
     * <p>{@link Toolbar} providers will probably agree to believe prefered-/minimum-/maximum-sizes.
     * So please keep these properties correct.
     *
     *
     * @return The {@link JComponent} wrapped by this {@link Toolbar}
     */
    JComponent getComponent();

    /**
     * Adds an {@link Action} to this toolbar.
     *
     * @param action        {@link Action} to specify behaviour and type of control.
     * @param iconKey       Identifies the concrete {@link javax.swing.Icon} by its name.
     * @param iconAnimation Whether the icon is animated
     */
    @HideJavaDoc
	void addAction(final Action action, final String iconKey, final boolean iconAnimation);

	/**
	 * contains the actual logic for adding actions to the toolbar
	 *
	 * @param ic      {@link javax.swing.Icon icon} not <code>null</code>
	 * @param action  {@link Action action} supposed to be executed
	 * @param tooltip {@link javax.swing.Action#SHORT_DESCRIPTION} to be shown in toolbutton
	 */
	@HideJavaDoc
	void addButton(final Icon ic, final Action action, final String tooltip);

    /**
     * Updates the toolbar.<br>
     * This may be required if multiple {@link Action actions} depends on each other.
     */
    void update();

}
