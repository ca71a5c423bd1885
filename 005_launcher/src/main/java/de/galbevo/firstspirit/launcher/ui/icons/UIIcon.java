/*
 * Defines the launcher's built-in icons as constants loaded from SVG resources on the classpath.
 * Each icon has a fixed variant, which is ORIGINAL unless one is given. The resource name doubles
 * as the file path. Each icon loads once, in its constructor, while the class initializes.
 */
package de.galbevo.firstspirit.launcher.ui.icons;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UIIcon extends LauncherImage {

    /**
     * Declared first because static fields initialize in order, so it exists before any later
     * constant reaches useFallbackImage.
     */
    static final UIIcon FALLBACK = new UIIcon("de/galbevo/firstspirit/launcher/ui/fallback.svg");

    public static final UIIcon UI_LOGO_E_SPIRIT = new UIIcon("de/galbevo/firstspirit/launcher/ui/corporate/e-spirit.svg");
    public static final UIIcon UI_LOGO_FIRSTSPIRIT = new UIIcon("de/galbevo/firstspirit/launcher/ui/corporate/firstspirit.svg");

    public static final UIIcon UI_VIEW_USER = new UIIcon("de/galbevo/firstspirit/launcher/ui/views/user.svg");
    /**
     * Uses the same resource as UI_VIEW_RUNNING_APPLICATIONS but is a separate instance, so the
     * GRAY and ORIGINAL versions keep separate caches.
     */
    public static final UIIcon UI_VIEWS_ACTIVE = new UIIcon("de/galbevo/firstspirit/launcher/ui/icons/active.svg", Variant.GRAY);
    public static final UIIcon UI_VIEW_SERVER_OVERVIEW = new UIIcon("de/galbevo/firstspirit/launcher/ui/views/cubes.svg");
    public static final UIIcon UI_VIEW_RUNNING_APPLICATIONS = new UIIcon("de/galbevo/firstspirit/launcher/ui/icons/active.svg");
    public static final UIIcon UI_VIEW_LAST_USED_APPLICATIONS = new UIIcon("de/galbevo/firstspirit/launcher/ui/views/history.svg");

    public static final UIIcon UI_BUTTON_COPY = new UIIcon("de/galbevo/firstspirit/launcher/ui/buttons/copy.svg");
    public static final UIIcon UI_BUTTON_COPY_SUCCESS = new UIIcon("de/galbevo/firstspirit/launcher/ui/buttons/copy_success.svg");
    public static final UIIcon UI_BUTTON_CLOSE = new UIIcon("de/galbevo/firstspirit/launcher/ui/buttons/closeButton.svg");
    public static final UIIcon UI_BUTTON_APPS_MORE = new UIIcon("de/galbevo/firstspirit/launcher/ui/buttons/apps_more.svg");
    public static final UIIcon UI_BUTTON_CLOSE_DARK = new UIIcon("de/galbevo/firstspirit/launcher/ui/buttons/closeButton.svg", Variant.SECONDARY);

    public static final UIIcon UI_ICON_INFO = new UIIcon("de/galbevo/firstspirit/launcher/ui/icons/info.svg");
    public static final UIIcon UI_ICON_ERROR = new UIIcon("de/galbevo/firstspirit/launcher/ui/icons/error.svg");
    public static final UIIcon UI_ICON_UPDATE_AVAILABLE = new UIIcon("de/galbevo/firstspirit/launcher/ui/icons/update_available.svg");
    public static final UIIcon UI_ICON_SMILIE_UNSATISFIED = new UIIcon("de/galbevo/firstspirit/launcher/ui/icons/smilie_unsatisfied.svg");

    private UIIcon(@NotNull String type) {
        this(type, Variant.ORIGINAL);
    }

    private UIIcon(@NotNull String type, @NotNull Variant variant) {
        super(type, variant);

        // The constructor is private and every instance is one of the constants above, so each
        // icon is loaded exactly once, during class initialization.
        refreshIcon();
    }

    @NotNull
    @Override
    protected String getIconFilePath() {
        return getOriginalPath();
    }

    @Nullable
    @Override
    protected URL getIconURL(final @NotNull String iconName) {
        // The class loader resolves the name from the classpath root, so it has no leading slash.
        // A missing resource gives null, which leads to the fallback image.
        return getClass().getClassLoader().getResource(iconName);
    }
}
