package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Switch to set the display mode for text fields.
 *
 * @since 2.0
 */
@GomDoc(description = "Switch to set the display mode for text fields.", since = "2.0")
public enum TextDisplayMode {

  /**
   * Visible, plaintext stored text.
   */
  @GomDoc(description = "Visible, plaintext stored text.", since = "2.0")
  PLAIN,

  /**
   * Hidden, hashcode stored text.
   *
   * @since 2.0
   */
  @GomDoc(description = "Hidden, hashcode stored text.", since = "2.0")
  HASH,

  /**
   * Hidden, plaintext stored text.
   *
   * @since 3.1
   */
  @GomDoc(description = "Hidden, plaintext stored text.", since = "3.1")
  HIDDEN,

  /**
   * The explicit terminator allows methods to follow the constants despite the trailing comma.
   */
  ;

  /**
   * @return Whether the text should be hidden to the editor.
   */
  public boolean isHiding() {
    // Both HASH and HIDDEN hide the text, and any constant added later will hide it too unless it
    // is handled here.
    return !PLAIN.equals(this);
  }

}
