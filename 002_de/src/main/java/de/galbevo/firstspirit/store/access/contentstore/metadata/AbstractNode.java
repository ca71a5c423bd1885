/*
 * Common base for metadata nodes, each converting itself to a JSON value.
 */
package de.galbevo.firstspirit.store.access.contentstore.metadata;

import de.galbevo.common.json.JsonException;

abstract class AbstractNode {
    public abstract Object toJson() throws JsonException;
}
