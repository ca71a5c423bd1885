/*
 * Loads an icon from a file path that ImageUtils derives from the launcher context, the original
 * path and the variant, and turns that path into a file URL for the loading logic it inherits.
 */
package de.galbevo.firstspirit.launcher.ui.icons;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.utils.ImageUtils;

import java.net.URL;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DynamicIcon extends LauncherImage {
    private final LauncherContext _context;

    public DynamicIcon(@NotNull LauncherContext context, @NotNull String originalPath, @NotNull Variant variant) {
        super(originalPath, variant);

        _context = context;

        // This runs only after _context is set, because getIconFilePath reads it.
        refreshIcon();
    }

    @NotNull
    @Override
    protected String getIconFilePath() {
        return ImageUtils.getApplicationIconPath(_context, getOriginalPath(), getVariant()).toString();
    }

    @Nullable
    @Override
    protected URL getIconURL(@NotNull final String iconFilePath) throws Exception {
        return Paths.get(iconFilePath).toUri().toURL();
    }
}
