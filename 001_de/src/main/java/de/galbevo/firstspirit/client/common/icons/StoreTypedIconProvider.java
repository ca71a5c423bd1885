package de.galbevo.firstspirit.client.common.icons;

import de.galbevo.firstspirit.access.store.Store;

import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * This class provides convenience methods to access icons
 * for selected templates, perhaps even depending on the given linked store.
 *
 */
public class StoreTypedIconProvider {

  private final String _imageName;

  private final Store.Type _fallbackStoreType;


  /**
   * Constructs a store typed icon provider with the specified image name, e.g. listPageGroup or listPageGroup_edit.
   *
   * @param name the name of the image.
   */
  public StoreTypedIconProvider(String name) {
    this(name, null);
  }

  /**
   * Constructs a store typed icon provider with the specified image
   * name, e.g. templateSet or templateSet_edit and fallback storetype.
   *
   * @param name              the name of the image.
   * @param fallbackStoreType the fallback storetype
   */
  public StoreTypedIconProvider(String name, Store.Type fallbackStoreType) {
    super();

    this._imageName = name;
    this._fallbackStoreType = fallbackStoreType;
  }

  /**
   * Utility routine to get the specified icon by the specified type.
   *
   * @param type              the store type; the fallback store type is used if null.
   * @return An ImageIcon matching the image name and the type.
   */
  public ImageIcon get(Store.Type type) {
    // A null type without a fallback falls through to the plain image name.
    if (type == null && _fallbackStoreType != null) type = _fallbackStoreType;
    // Gives name_type, e.g. templateSet plus type name in lowercase English; the fixed locale
    // keeps case mapping stable.
    return IconLibrary.getIcon(_imageName + (type != null ? "_" + type.getName().toLowerCase(Locale.ENGLISH)
    : "")
    );
  }

  /**
   * The icon for the given store type, see {@link #get(Store.Type)}.
   */
  public ImageIcon forType(Store.Type type) {
    return get(type);
  }

}
