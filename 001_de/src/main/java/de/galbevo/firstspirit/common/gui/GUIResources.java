/*
 * Central static lookup for the fonts, colors and icons used by this module's Swing code, each
 * held in a string-keyed map. Store-specific entries use keys such as "pagestore-basic", built by
 * putting the prefix for a Store.Type in front of a short name, so callers ask by store type plus
 * name. The maps are filled once by static initializers that read colors and fonts from freshly
 * created, named JLabels under the current look and feel, so a later look-and-feel switch does not
 * refresh them. getForeground and getBorder combine these lookups into list-rendering and border
 * decisions.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.TsFeatures;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * Allows the access to all icons and colors used in this module.
 */
public class GUIResources {

  /**
   * Key of the monospaced entry in the font map, and also the logical font family used when the
   * look and feel is not Synth.
   */
  public static final String FONT_MONOSPACED = "Monospaced";

  /**
   * constant icon / color for given store
   */
  public static Color getColor(Store.Type type, String colName) {
    // Builds the key from the store prefix, e.g. SITESTORE and "active" give "sitestore-active"; a
    // type without a prefix, including null, is looked up under the page store's prefix.
    return getColor(getPrefix(type) + colName);
  }

  /**
   * Gets a color for a specific store, and if not available takes the color from a fallbackStore
   * 
   * @param type store for which the color is wanted
   * @param colName identifier of the wanted color
   * @param fallbackStore fallback store type, if color for main store was not found. Typically this
   * parameter will be Store.Type.GLOBALSTORE
   * @return the color, or null if neither store defines it
   */
  public static Color getColor(Store.Type type, String colName, Store.Type fallbackStore) {
    // Example: getBorder asks for (MEDIASTORE, "frame", GLOBALSTORE); "mediastore-frame" exists,
    // so the fallback lookup never runs. Only keys missing from the map reach it.
    Color color = getColor(type, colName);
    if (color != null) {
      return color;
    } else {
      // if storeType-specific color not found, get general color instead
      return getColor(fallbackStore, colName);
    }
  }

  public static Color getColor(String colName) {
    // Returns null for unknown names; keys are case-sensitive and already include any store
    // prefix.
    return colors.get(colName);
  }

  /**
   * Returns the foreground color to represent the element when shown in a lists.
   * 
   * This method return null to indicate no special foreground color.
   * 
   * @param element
   *          the element
   * @return the color to be used for rendering the element
   */
  public static Color getForeground(IDProvider element) {
    Color foreground = null;
    if (element == null) {
      return foreground;
    }
    // A pending task takes precedence, so such an element never gets the "changed" color, even if
    // its release status would qualify.
    if (element.hasTask()) {
      //if TS-185151 is not active, use the color from GUIResources.
      if(!TsFeatures.TS_185151.isEnabled()) {
        foreground = getColor("workflow");
      } else {
        foreground = element.getColor();
        //If color is null, just use the workflow color from GUIResources.
        if(null == foreground) {
          foreground = getColor("workflow");
        }
      }
    } else {
      // Release status CHANGED or NEVER_RELEASED marks the element as changed, but only for
      // elements that support release at all.
      boolean changed = element.isReleaseSupported()
          && (element.getReleaseStatus() == IDProvider.CHANGED
              || element.getReleaseStatus() == IDProvider.NEVER_RELEASED);
      if (changed) {
        foreground = getColor("changed");
      }
    }
    // Null here means the renderer should keep its default foreground.
    return foreground;
  }

  public static Font getFont(String fontName) {
    return fonts.get(fontName);
  }

  public static ImageIcon getIcon(Store.Type type, String iconName) {
    // Names starting with "toolbar-" bypass the local map and go to IconLibrary with "_" and the
    // lowercased type name appended. Locale.ENGLISH keeps that lowercasing independent of the
    // default locale. A null type skips this branch and takes the prefixed lookup. iconName must
    // not be null, or startsWith throws.
    if (type != null && iconName.startsWith("toolbar-")) {
        return IconLibrary.getIcon(iconName + "_"
            + type.getName().toLowerCase(Locale.ENGLISH));
    } else {
      return getIcon(getPrefix(type) + iconName);
    }
  }

  public static ImageIcon getIcon(String iconName) {
    // The map holds only the per-store select and erase entries plus show-less and show-more; any
    // other name yields null.
    return icons.get(iconName);
  }

  @findbugs.SuppressWarnings("SF_SWITCH_NO_DEFAULT")
  public static Icon getStoreIcon(Store.Type storeType, boolean simple) {
    Icon icon = null;
    // Switching on a null storeType throws NullPointerException, and types other than the six
    // listed yield a null icon. simple chooses the small icon derived from the store's root class;
    // otherwise the fixed root icon is used.
    switch (storeType) {
      case CONTENTSTORE:
        if (simple) {
          icon = StoreElementIcons.getSimpleIcon(getStoreClass(storeType));
        } else {
          icon = IconLibrary.CONTENTSTORE_ROOT;
        }
        break;
      case GLOBALSTORE:
        if (simple) {
          icon = StoreElementIcons.getSimpleIcon(getStoreClass(storeType));
        } else {
          icon = IconLibrary.GLOBALSTORE_ROOT;
        }
        break;
      case MEDIASTORE:
        if (simple) {
          icon = StoreElementIcons.getSimpleIcon(getStoreClass(storeType));
        } else {
          icon = IconLibrary.MEDIASTORE_ROOT;
        }
        break;
      case PAGESTORE:
        if (simple) {
          icon = StoreElementIcons.getSimpleIcon(getStoreClass(storeType));
        } else {
          icon = IconLibrary.PAGESTORE_ROOT;
        }
        break;
      case SITESTORE:
        if (simple) {
          icon = StoreElementIcons.getSimpleIcon(getStoreClass(storeType));
        } else {
          icon = IconLibrary.SITESTORE_ROOT;
        }
        break;
      case TEMPLATESTORE:
        if (simple) {
          icon = StoreElementIcons.getSimpleIcon(getStoreClass(storeType));
        } else {
          icon = IconLibrary.TEMPLATESTORE_ROOT;
        }
        break;
      default:
        break;
    }
    return icon;
  }

  /**
   * Maps each store type to the root class used for the simple icon; unknown types yield null.
   */
  private static Class<? extends Store> getStoreClass(Store.Type storeType) {
    switch (storeType) {
      case CONTENTSTORE:
        return ContentStoreRoot.class;
      case GLOBALSTORE:
        return GlobalStoreRoot.class;
      case MEDIASTORE:
        return MediaStoreRoot.class;
      case PAGESTORE:
        return PageStoreRoot.class;
      case SITESTORE:
        return SiteStoreRoot.class;
      case TEMPLATESTORE:
        return TemplateStoreRoot.class;
      default:
        return null;
    }
  }

  public static PlainBorder getBorder(Store.Type type, String label) {
    // All three colors fall back to the global store's entries, so a store type that lacks its own
    // entry still gets a border; the font is the bold "plainborder" font.
    Color basic = getColor(type, "basic", Store.Type.GLOBALSTORE);
    Color frame = getColor(type, "frame", Store.Type.GLOBALSTORE);
    Color font = getColor(type, "font", Store.Type.GLOBALSTORE);

    return new PlainBorder(label, basic, frame, font, getFont("plainborder"));
  }

  /**
   * Avoid construction.
   */
  private GUIResources() {
    // intentionally left empty
  }

  private static String getPrefix(Store.Type storeType) {
    // Any type without an entry, including null since HashMap accepts null keys, falls back to
    // "pagestore-", so an unknown store reads page store resources.
    String ret = storeTypePrefixes.get(storeType);
    if (null == ret) {
      ret = storeTypePrefixes.get(Store.Type.PAGESTORE);
    }
    return ret;
  }

  /**
   * Maps each store type to the key prefix used in the color and icon maps; the prefixes must
   * match the literal keys written in the static block below.
   */
  private static HashMap<Store.Type, String> storeTypePrefixes = new HashMap<Store.Type, String>();

  static {
    storeTypePrefixes.put(Store.Type.CONTENTSTORE, "contentstore-");
    storeTypePrefixes.put(Store.Type.GLOBALSTORE, "globalstore-");
    storeTypePrefixes.put(Store.Type.MEDIASTORE, "mediastore-");
    storeTypePrefixes.put(Store.Type.SITESTORE, "sitestore-");
    storeTypePrefixes.put(Store.Type.TEMPLATESTORE, "templatestore-");
    storeTypePrefixes.put(Store.Type.PAGESTORE, "pagestore-");
  }

  private static HashMap<String, Font> fonts;

  private static HashMap<String, Color> colors;

  private static HashMap<String, ImageIcon> icons;

  static {

    fonts = new HashMap<String, Font>();
    // The border font is the current default label font made bold.
    fonts.put("plainborder", createComponent("").getFont().deriveFont(Font.BOLD));

    // Under a Synth look and feel the monospaced font comes from a named component; otherwise a
    // plain 13-point logical Monospaced font is used.
    if (UIManager.getLookAndFeel() instanceof SynthLookAndFeel) {
      fonts.put(FONT_MONOSPACED, createComponent("monospacedFont").getFont());
    } else {
      fonts.put(FONT_MONOSPACED, new Font(FONT_MONOSPACED, java.awt.Font.PLAIN, 13));
    }

    colors = new HashMap<String, Color>();
    // colors not defined in standard LnFs should be explicitly defined here:
    colors.put("tree-background", new Color(240, 240, 240));
    colors.put("secondary-selection", new Color(234, 233, 238));

    // One frame color, read once and shared by all six stores' "-frame" entries.
    Color storeFrameColor = createComponent("storeFrameBorderColor").getBackground();

    // Each store block follows the same pattern: basic and font from a component named
    // "<store>-editorFrameToolbar", the shared frame color, and fixed background and active
    // colors.
    JComponent pageStoreToolbar = createComponent("pagestore-editorFrameToolbar");
    colors.put("pagestore-basic", pageStoreToolbar.getBackground());
    colors.put("pagestore-frame", storeFrameColor);
    colors.put("pagestore-font", pageStoreToolbar.getForeground());
    colors.put("pagestore-background", new Color(176, 211, 176));
    colors.put("pagestore-active", new Color(0xADCEC5));

    JComponent siteStoreToolbar = createComponent("sitestore-editorFrameToolbar");
    colors.put("sitestore-basic",siteStoreToolbar.getBackground());
    colors.put("sitestore-frame", storeFrameColor);
    colors.put("sitestore-font", siteStoreToolbar.getForeground());
    colors.put("sitestore-background", new Color(204, 246, 245));
    colors.put("sitestore-active", new Color(0xA4CFED));

    JComponent mediaStoreToolbar = createComponent("mediastore-editorFrameToolbar");
    colors.put("mediastore-basic", mediaStoreToolbar.getBackground());
    colors.put("mediastore-frame", storeFrameColor);
    colors.put("mediastore-font", mediaStoreToolbar.getForeground());
    colors.put("mediastore-background", new Color(255, 241, 215));
    colors.put("mediastore-active", new Color(0xDFCEAD));

    JComponent templateStoreToolbar = createComponent("templatestore-editorFrameToolbar");
    colors.put("templatestore-basic", templateStoreToolbar.getBackground());
    colors.put("templatestore-frame", storeFrameColor);
    colors.put("templatestore-font", templateStoreToolbar.getForeground());
    colors.put("templatestore-background", new Color(228, 192, 192));
    colors.put("templatestore-active", new Color(0xE3C2C2));

    JComponent globalstore = createComponent("globalstore-editorFrameToolbar");
    colors.put("globalstore-basic", globalstore.getBackground());
    colors.put("globalstore-frame", storeFrameColor);
    colors.put("globalstore-font", globalstore.getForeground());
    colors.put("globalstore-background", new Color(0xC6C6C7));
    colors.put("globalstore-active", new Color(128,128,128));

    JComponent contentstoreRoot = createComponent("contentstore-editorFrameToolbar");
    colors.put("contentstore-basic", contentstoreRoot.getBackground());
    colors.put("contentstore-frame", storeFrameColor);
    colors.put("contentstore-font", contentstoreRoot.getForeground());
    colors.put("contentstore-background", new Color(0xC6C6C7));
    colors.put("contentstore-active", new Color(128,128,128));

    JComponent errorComponent = createComponent("error-editorFrameToolbar");
    // The "error-" entries have no store-type prefix, so getColor(Store.Type, ...) cannot reach
    // them and they are read only by full key. Their frame uses the component's background rather
    // than the shared frame color.
    colors.put("error-basic", errorComponent.getBackground());
    colors.put("error-frame", errorComponent.getBackground());
    colors.put("error-font", errorComponent.getForeground());
    colors.put("error-background", new Color(0xC6C6C7));
    colors.put("error-active", new Color(128,128,128));

    colors.put("jcalender-bg", Color.WHITE);
    colors.put("jcalender-inner", Color.WHITE);
    colors.put("jcalender-weekend_bg", Color.WHITE);
    colors.put("jcalender-neighbor_month_date", Color.lightGray);
    colors.put("jcalender-highlight", new Color(0x3F91538));
    colors.put("jcalender-unselectable", FsColors.Font.GREY);
    colors.put("jcalender-kw", Color.GRAY);
    colors.put("jcalender-bfeiertag", new Color(0x3F91538));
    colors.put("jcalender-rfeiertag", new Color(0x28EC2));

    // Read by getForeground: "changed" for elements with unreleased changes and "workflow" for
    // elements with a task.
    colors.put("changed", createComponent("docGroupTreeCell-changed").getForeground());
    colors.put("locked", createComponent("cmsTreeCell-locked").getForeground());
    colors.put("workflow", createComponent("workflowedElement").getForeground());
    colors.put("tabListBlink", createComponent("tabListBlink").getBackground());

    // Every store prefix maps "select" and "erase" to the same two icons, so getIcon(type,
    // "select") resolves for any of the six types.
    icons = new HashMap<String, ImageIcon>();
    icons.put("pagestore-select", IconLibrary.selectFile);
    icons.put("sitestore-select", IconLibrary.selectFile);
    icons.put("globalstore-select", IconLibrary.selectFile);
    icons.put("mediastore-select", IconLibrary.selectFile);
    icons.put("contentstore-select", IconLibrary.selectFile);
    icons.put("templatestore-select", IconLibrary.selectFile);
    icons.put("pagestore-erase", IconLibrary.clearField);
    icons.put("sitestore-erase", IconLibrary.clearField);
    icons.put("globalstore-erase", IconLibrary.clearField);
    icons.put("mediastore-erase", IconLibrary.clearField);
    icons.put("contentstore-erase", IconLibrary.clearField);
    icons.put("templatestore-erase", IconLibrary.clearField);
    icons.put("show-less", IconLibrary.showLess);
    icons.put("show-more", IconLibrary.showMore);
  }

  /**
   * Returns a new JLabel carrying id as its component name; callers read its colors or font right
   * away and discard it.
   */
  private static JComponent createComponent(String id) {
    JLabel dummyLabel = new JLabel();
    dummyLabel.setName(id);
    return dummyLabel;
  }
}
