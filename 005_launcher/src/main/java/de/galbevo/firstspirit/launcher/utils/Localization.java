package de.galbevo.firstspirit.launcher.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets string values from the current {@link ResourceBundle}.
 *
 */
public class Localization {

  public static final String GLOBAL_OK = "global_ok";
  public static final String GLOBAL_CANCEL = "global_cancel";
  public static final String GLOBAL_REMOVE = "global_remove";
  public static final String GLOBAL_MINIMIZE = "global_minimize";
  public static final String GLOBAL_CLOSE = "global_close";
  public static final String GLOBAL_QUIT = "global_quit";

  private static final FallbackResourceBundleControl FALLBACK_CONTROL = new FallbackResourceBundleControl();
  private static final String BUNDLE_NAME = "de.galbevo.firstspirit.launcher.utils.Launcher";


  /**
   * Gets the string mapped to the given key from the {@link ResourceBundle}.
   *
   * @param key the key
   * @return the string
   */
  @NotNull
  public static String getString(@NotNull final String key) {
    // Throws MissingResourceException when the key is present in neither the localized bundle nor
    // the English bundle.
    return getBundle().getString(key);
  }


  @NotNull
  private static ResourceBundle getBundle() {
    // The bundle is looked up on every call, which relies on ResourceBundle's own caching to keep
    // repeated lookups cheap.
    return ResourceBundle.getBundle(BUNDLE_NAME, FALLBACK_CONTROL);
  }


  /**
   * Control that lets user fall back to English when a translation isn't available.
   */
  private static class FallbackResourceBundleControl extends ResourceBundle.Control {

    private static final Locale FALLBACK_LOCALE = Locale.ENGLISH;


    @Override
    @Nullable
    public Locale getFallbackLocale(String baseName, Locale locale) {
      // Returning null for English itself stops the fallback chain from looping back into English;
      // every other language falls back to English, not to the default locale.
      return FALLBACK_LOCALE.getLanguage().equals(locale.getLanguage()) ? null :
             Locale.ENGLISH;
    }

  }

}
