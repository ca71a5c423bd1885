package de.galbevo.firstspirit.client.gui.tree;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.TemplateSet;

import java.util.Map;

/**
 * Elements whose view can be shown (previewed).
 */
public interface Previewable {
    /**
     * Flag that can be passed to {@code #preview(int)} to force reloading the preview.
     */
    int FORCE_REFRESH = 1;

    /**
     * Flag that can be passed to {@code #preview(int)} to force refreshing or showing the subtree's
     * external view.
     */
    int SHOW_EXTERNAL = 1 << 2;

    /**
     * Returns whether the element specified by this instance can be previewed or not.
     *
     * @return <code>true</code>, if the element's view can be shown to the user (any preview is
     *         possible), <code>false</code> otherwise.
     */
    boolean canPreviewView();

    /**
     * Refreshes or shows the subtree's view of this node.
     *
     * @param options any of the options defined by this interface.
     */
    void preview(int options);

    /**
     * Refreshes or shows the subtree's view of this node using the given parameters and preview log mode.
     *
     * @param options any of the options defined by this interface.
     * @param language the language to render in.
     * @param templateSet the template set to render with.
     * @param terminal <code>true</code>, if the terminal view should be shown, <code>false</code> otherwise.
     * @param parameters an action view parameter map.
     * @param logMode which log messages should be appended.
     */
    void preview(int options, Language language, TemplateSet templateSet, boolean terminal,
                 Map<String, Object> parameters, DisplayLogMode logMode);

    /**
     * Declares how much information about the template is to be shown in a generated log file after
     * generating a preview.
     */
    enum DisplayLogMode {
        /**
         * Log nothing during the preview.
         */
        NONE,

        /**
         * Log only errors during the preview.
         */
        ERROR,

        /**
         * Log everything possible during the preview.
         */
        ALL;

        /**
         * Returns the preview log mode from the user's bindings "showPreviewErrors" and "showPreviewWarnings".
         *
         * @param user the user
         * @return the preview mode for the user
         */
        public static DisplayLogMode forUser(User user) {
            // A missing bindings map counts like unset bindings and yields NONE.
            final Map<String, String> ub = user.getUserBindings();
            // Only the exact value "yes" counts. Warnings are never consulted unless errors are
            // enabled, so showPreviewWarnings=yes alone still gives NONE.
            if (ub != null && "yes".equals(ub.get("showPreviewErrors"))) {
                if ("yes".equals(ub.get("showPreviewWarnings"))) {
                    return ALL;
                }
                return ERROR;
            }
            return NONE;
        }
    }
}
