package de.galbevo.firstspirit.ui.common.swing;

import javax.swing.Icon;

/**
 * A bar of buttons and toggle buttons, each configured by a model that receives a handle to its
 * button through setTool before any other callback.
 */
public interface ButtonBar
{

  /**
   * Handle a model uses to change the button it configures; it exposes no way to read the button's
   * state back.
   */
  public interface Button
  {
    void setIcon(Icon icon);

    void setToolTipText(String text);

    void setGuiTestIdentifier(String identifier);

    void setEnabled(boolean enabled);

    public interface Model
    {
      /**
       * Called once when the button is added to a bar, so the model can keep the handle for later
       * updates.
       */
      void setTool(Button tool);

      /**
       * Called, by default, if the button is clicked
       *
       * @param context context this is executed in.
       */
      void onActivation(final ExecutionContext context);
    }

    /**
     * A model implementing this is also refreshed by ButtonBar.update; a plain Model only gets
     * setTool and onActivation.
     */
    public interface UpdatableModel extends Model
    {
      /**
       * Called manually on a explicitly update of the corresponding button.
       *
       * @param button A Button that shall be updated.
       */
      void update(final Button button);
    }
  }

  public interface ToggleButton extends Button
  {
    void setSelected(boolean selected);

    /**
     * Not a subtype of Button.Model, so a toggle model gets the new selection state instead of an
     * execution context.
     */
    public interface Model
    {
      void setTool(ToggleButton tool);

      /**
       * Called, by default, if the toggle button is selected
       *
       * @param on whether the toggle button is selected.
       */
      void onSelection(final boolean on);
    }

    /**
     * Extends the toggle Model rather than Button.UpdatableModel, so it is refreshed with a
     * ToggleButton handle.
     */
    public interface UpdatableModel extends ToggleButton.Model
    {
      /**
       * Called manually on a explicitly update of the corresponding button.
       *
       * @param button A Button that shall be updated.
       */
      void update(final ToggleButton button);
    }
  }

  /**
   * Adds a button configured by the given model to this button bar.
   *
   * @param model The configuration model.
   */
  void addButton(final ButtonBar.Button.Model model);

  /**
   * Adds a toggle button configured by the given model to this button bar.
   *
   * @param model The configuration model.
   */
  void addToggleButton(final ButtonBar.ToggleButton.Model model);

  /**
   * Adds a separator to the button bar.
   */
  void addSeparator();

  /**
   * Updates the whole button bar. That means that this will call
   * {@link ButtonBar.Button.UpdatableModel#update(Button)} on all <i>updatable</i>
   * buttons.
   */
  void update();

}
