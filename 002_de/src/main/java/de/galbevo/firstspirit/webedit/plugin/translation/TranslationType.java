package de.galbevo.firstspirit.webedit.plugin.translation;

/**
 * Describes a certain value type with regard to translation.
 *
 * @param <T>
 *          the type of the value sent by the Webedit GUI to the server
 */
public class TranslationType<T> {

  public static final TranslationType<String> TEXT = new TranslationType<String>();

  public static final TranslationType<String> XML = new TranslationType<String>();

  /**
   * Private, so TEXT and XML are the only instances.
   */
  private TranslationType() {
    // internal use
  }

  @SuppressWarnings("unchecked")
  public T cast(final Object object) {
    // No check happens here. A mismatch throws ClassCastException where the caller uses the value.
    return (T) object;
  }
}
