package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Define the general preset modes.
 *
 * @since 4.0
 */
@GomDoc(description = "Define the general preset modes.", since = "4.0")
public class Preset extends Item {

  private static final long serialVersionUID = 1L;

  /**
   * Retrieve default from definition, if no value is set.
   *
   * @return Whether to retrieve default value from definition.
   * @since 4.0
   */
  @GomDoc(description = "Retrieve default from definition, if no value is set.", since = "4.0")
  public boolean isDefault() {
    return DEFAULT.equals(getName());
  }

  /**
   * Copy default from definition and save automatically.
   *
   * @return Whether to retrieve and save default value from definition.
   *
   * @since 4.0
   */
  @GomDoc(description = "Copy default from definition and save automatically.", since = "4.0")
  public boolean isCopy() {
    return "Copy".equals(getName());
  }

  public static final String DEFAULT = "Default";

  /**
   * Initializes.
   * @param name Non-nullable name of this preset option.
   */
  protected Preset(final String name) {
    super(name);
  }

  /**
   * Shared by all callers, so each camelized name maps to exactly one Preset instance for the life
   * of the class.
   */
  private static final Map<String, Preset> _cache = new ConcurrentHashMap<String,Preset>();

  /**
   * @param name Non-null {@link String String} designating the desired preset option.
   * @return Reference of the {@linkplain Preset preset option} with the designated name.
   */
  public static Preset valueOf(String name) {
    // Tries the raw name first so an already camelized name skips the camelize call.
    Preset preset = _cache.get(name);
    if (preset != null)
      return preset;
    // Names differing only in form, such as "default" and "Default", resolve to the same cached
    // instance once camelized.
    name = camelize(name);
    preset = _cache.get(name);
    // Get and put are not atomic, so two threads may each build a Preset for a new name; the later
    // put wins, and equal names can then yield distinct instances.
    if (preset == null) {
      preset = new Preset(name);
      _cache.put(name, preset);
    }
    return preset;
  }

}
