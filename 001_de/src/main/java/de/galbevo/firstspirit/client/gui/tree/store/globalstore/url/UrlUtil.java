package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

public class UrlUtil {

    private static final String FORBIDDEN_CHARS_WITHOUT_SLASH = "?&#";
    private static final String FORBIDDEN_CHARS = FORBIDDEN_CHARS_WITHOUT_SLASH + "/";

    /**
     * splits a url into two parts: left side excluding last slash, right side after the last slash.
     * if there is no slash in the url the first part will the complete url the second only an empty string
     * if the url is null both parts will be empty strings
     * @param url the url that will be splitted
     * @return an array with two strings [leftSideLeftOf_LastSlashExclusive, rightSideRightOf_LastSlash]
     */
    static String[] splitUrl(String url) {
        if (url == null) {
            return new String[]{ "", "" };
        }
        // Leading and trailing blanks are dropped before the slash search, so " a/b " splits as
        // "a" and "b".
        url = url.trim();
        // A leading "//" loses one slash, so "//x" splits into "" and "x" instead of "/" and "x".
        if (url.startsWith("//")) {
            url = url.substring(1);
        }
        final int slashIndex = url.lastIndexOf('/');
        if (slashIndex != -1) {
            return new String[]{url.substring(0, slashIndex), url.substring(slashIndex + 1)};
        }
        return new String[]{ url, ""};
    }

    public static String getLabel(SpecialistsBroker broker, StoreElement element) {
        if (element instanceof IDProvider) {
            return broker.requireSpecialist(UIAgent.TYPE).getDisplayName((IDProvider) element);
        } else {
            return element.getName();
        }
    }

    /**
     * @param broker the broker used to determine the element labels
     * @param element the element to determine the path for
     * @return the path from the store element
     */
    public static String getPath(SpecialistsBroker broker, final StoreElement element) {
        final StringBuilder path = new StringBuilder();
        // A folder starts its own path; any other element starts from its parent, so the element's
        // own label never appears.
        StoreElement parent = element.isFolder() ? element : element.getParent();
        // Stops at the store root, which contributes no segment to the path.
        while (parent != null && !(parent instanceof Store)) {
            path.insert(0, getLabel(broker, parent));
            path.insert(0, '/');
            parent = parent.getParent();
        }
        // An element directly below the store yields "/" rather than an empty path.
        if (path.length() == 0) {
            path.append('/');
        }
        return path.toString();
    }

    static String unifyUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        // Backslashes become slashes first, so "a\b\" is unified to "/a/b".
        final StringBuilder result = new StringBuilder(url.replace('\\', '/'));
        if (result.charAt(0) != '/') {
            result.insert(0, '/');
        }
        // A single "/" is kept as is; only longer urls lose one trailing slash.
        if (result.length() > 1 && result.charAt(result.length() - 1) == '/') {
            result.delete(result.length() - 1, result.length());
        }
        return result.toString();
    }

    /**
     * Each forbidden character is replaced by '_' in place, so the result has the same length as
     * the input.
     */
    static String cleanUpUrl(final String url, final boolean allowSlashes) {
        final StringBuilder result = new StringBuilder(url);
        String forbiddenChars = allowSlashes ? FORBIDDEN_CHARS_WITHOUT_SLASH : FORBIDDEN_CHARS;
        for (int i = 0; i < result.length(); i++) {
            final char c = result.charAt(i);
            if (forbiddenChars.indexOf(c) != -1) {
                result.setCharAt(i, '_');
            }
        }
        return result.toString();
    }
}
