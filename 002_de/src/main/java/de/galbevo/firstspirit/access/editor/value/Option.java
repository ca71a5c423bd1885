package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;

/**
 * The <b>Option</b> interface is used to plug different possibilities of
 * a SelectField and similar Components. It is also used in the {@code guiscripting.editor.getOptions()}
 * script method of Field templates.
 * <br>
 * Each option has a display text for the user plus a value itself. The value has to implement
 * the toString() method. (For simplicity, there is no more Generic type here).
 * <br>
 * Often used values are Strings or direct implementations of the Option interface itself.
 */
public interface Option extends Comparable<Option>, Label {

  /**
   * Get the value of this option.
   *
   * @return The value.
   * @since 4.0.17
   */
  @ApiDoc(since = "4.0.17", comment = "Get the value of this option.")
  Object getValue();

  /**
   * Get a textual key of this option.
   * This key may used to allow localization.
   *
   * @return The key.
   * @since 4.0.17
   */
  @ApiDoc(since = "4.0.17", comment = "Get a textual key of this option.")
  String getKey();

  /**
   * Indicates whether this Option should be ignored and therefore hidden in the gui for the provided language.
   *
   * @param language the language to check
   * @return {@code true}, to ignore the option (hidden in the gui) or {@code false}, to allow to show the option
   * @since 4.2.34
   */
  @ApiDoc(since = "4.2.34", comment = "Indicates whether this Option should be ignored and therefore hidden in the gui for the provided language.")
  boolean ignore(final Language language);
}
