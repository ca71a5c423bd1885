/*
 * Three ways of presenting entries, from full details through headers only to symbols only; the
 * shown code attaches only documentation to them, no behaviour.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.common.GomDoc;

@GomDoc(
        description = "Various modes defining how to present entries.",
        since = "5.2"
)
public enum ViewMode {
    @GomDoc(
            description = "Show all details.",
            since = "5.2"
    ) DETAILS,
    @GomDoc(
            description = "Show necessary information only.",
            since = "5.2"
    ) HEADERS,
    @GomDoc(
            description = "Show symbols only.",
            since = "5.2"
    ) SYMBOLS
}
