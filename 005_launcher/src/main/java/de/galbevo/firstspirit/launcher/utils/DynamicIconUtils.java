/*
 * Caches DynamicIcon objects in a static concurrent map, under the key "<path or type>_<variant>",
 * and keeps them in step with the icons that plugins provide. getIcon creates a missing entry
 * lazily. updateIcons, for non-legacy configurations, writes each plugin's icon bytes to the file
 * that ImageUtils.getApplicationIconPath resolves. Then updateIconCache either adds a new entry or
 * refreshes the existing one and fires an UpdateDynamicIconEvent so listeners can repaint. Both
 * paths share the one map, so an icon fetched with a plugin type as its path is the same object
 * that a later update refreshes.
 */
package de.galbevo.firstspirit.launcher.utils;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.config.Plugin;
import de.galbevo.firstspirit.launcher.config.PluginIcon;
import de.galbevo.firstspirit.launcher.event.icon.UpdateDynamicIconEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.ui.icons.DynamicIcon;
import de.galbevo.firstspirit.launcher.ui.icons.LauncherImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DynamicIconUtils {

  private static Map<String, DynamicIcon> ICONS = new ConcurrentHashMap<>();

  @NotNull
  public static DynamicIcon getIcon(@NotNull final LauncherContext context, @NotNull final String path,
                                    @NotNull final LauncherImage.Variant variant) {
    // The key is the path, an underscore, then the variant's string form, so each variant of one
    // path gets its own cache entry.
    final String key = path + "_" + variant;
    DynamicIcon icon = ICONS.get(key);
    if (icon == null) {
      icon = new DynamicIcon(context, path, variant);
      ICONS.put(key, icon);
    }
    return icon;
  }

  public static void updateIcons(@NotNull final LauncherContext context, @NotNull final Configuration configuration) {
    // Legacy configurations leave both the files and the cache untouched.
    if (!configuration.isLegacy()) {
      Logging.info("Updating icons...", Images.class);
      // Any exception from either list stops all later plugins, including the whole secondary list
      // when a primary plugin fails, and is logged at info level only.
      try {
        updatePluginIcons(context, configuration.getPrimaryPlugins());
        updatePluginIcons(context, configuration.getSecondaryPlugins());
      } catch (final Exception e) {
        Logging.info(e.getMessage(), e, Images.class);
      }
    }
  }

  private static void updatePluginIcons(@NotNull final LauncherContext context, @NotNull final List<Plugin> plugins) {
    for (final Plugin plugin : plugins) {
      // The white-background icon feeds PRIMARY, and the dark-background icon feeds both WHITE and
      // SECONDARY. Both non-PRIMARY variants resolve to the same "_white" file, so the second
      // write is usually skipped because the sizes already match.
      updatePluginIcon(context, plugin, plugin.getIconWhiteBackground(), LauncherImage.Variant.PRIMARY);
      updatePluginIcon(context, plugin, plugin.getIconDarkBackground(), LauncherImage.Variant.WHITE);
      updatePluginIcon(context, plugin, plugin.getIconDarkBackground(), LauncherImage.Variant.SECONDARY);
    }
  }

  private static void updatePluginIcon(@NotNull final LauncherContext context,
                                       @NotNull final Plugin plugin,
                                       @Nullable final PluginIcon pluginIcon,
                                       @NotNull final LauncherImage.Variant variant) {
    // A plugin without an icon for this background keeps its current file and cache entry.
    if (pluginIcon == null) {
      return;
    }
    final Path path = ImageUtils.getApplicationIconPath(context, plugin.getType(), variant);

    try {
      // Only a missing file or a different byte length triggers a write, with no content
      // comparison.
      if (!Files.exists(path) || (Files.size(path) != pluginIcon.getBytes().length)) {
        // Dots in the type become nested folders, so the parent directories may not exist yet.
        Files.createDirectories(path.getParent());
        try (final InputStream in = new ByteArrayInputStream(pluginIcon.getBytes())) {
          Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (final IOException e) {
      // The failure is only logged, and the cache is still refreshed from whatever file is on
      // disk.
      Logging.error(e.getMessage(), e, Images.class);
    }
    updateIconCache(context, plugin.getType(), variant);
  }

  private static void updateIconCache(@NotNull final LauncherContext context,
                                      @NotNull final String type,
                                      @NotNull final LauncherImage.Variant variant) {
    final String key = type + "_" + variant;
    DynamicIcon dynamicIcon = ICONS.get(key);
    // A new entry fires no event, because nothing has displayed it yet.
    if (dynamicIcon == null) {
      ICONS.put(key, new DynamicIcon(context, type, variant));
    } else {
      dynamicIcon.refreshIcon();
      context.fireEvent(new UpdateDynamicIconEvent(dynamicIcon));
    }
  }

}
