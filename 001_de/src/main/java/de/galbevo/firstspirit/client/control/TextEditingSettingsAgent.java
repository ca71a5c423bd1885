package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * Manages settings for the client side user interface of the text-editing Gadget.
 */
public interface TextEditingSettingsAgent {

  /**
   * Key under which this agent is requested from a specialists broker.
   */
  final SpecialistType<TextEditingSettingsAgent> TYPE = new SpecialistType<TextEditingSettingsAgent>(null) {};


  /**
   * Returns whether line numbers should be shown in the text editor or not.
   *
   * @return true if line numbers should get shown
   */
  boolean getShowLineNumbers();

  /**
   * Sets whether line numbers should be shown in the text editor or not.
   *
   * @param showLineNumbers true if line numbers should get shown
   */
  void setShowLineNumbers(boolean showLineNumbers);

  /**
   * Listener for changes in the text editor settings.
   */
  interface Listener {

    /**
     * Called when the {@link #getShowLineNumbers()} setting changes.
     *
     */
    void onShowLineNumbersChanged();

    /**
     * Adapter class implementing the Listener.
     *
     */
    public class Adapter implements Listener {

      @Override
      public void onShowLineNumbersChanged() {
        // default implementation
      }
    }
  }

  /**
   * Adds the given text editor settings listener.
   *
   * @param listener listener to add
   */
  void addListener(Listener listener);
}
