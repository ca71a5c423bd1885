package de.galbevo.firstspirit.store.access.contentstore.metadata;

import de.galbevo.common.json.JsonArray;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata of one attribute: arrays and texts, each under its key.
 */
public class FolderNode extends AbstractNode implements Folder {
    /**
     * Insertion order is kept, so toJson writes keys in the order they were first set. Replacing a
     * key keeps its position.
     */
    private final Map<String, AbstractNode> _nodes = new LinkedHashMap<String, AbstractNode>();

    /**
     * Returns the array under the key, creating an empty one (or replacing a text) if there is none.
     */
    @Override
    public ArrayNode getArray(final String xPath) {
        final AbstractNode node = _nodes.get(xPath);
        // A text under the key is dropped and replaced by an empty array.
        if (node instanceof ArrayNode) {
            return (ArrayNode) node;
        }
        final ArrayNode array = new ArrayNode();
        _nodes.put(xPath, array);
        return array;
    }

    /**
     * Sets the text under the key; {@code null} removes it.
     */
    @Override
    public void setText(final String xPath, final String value) {
        if (value == null) {
            _nodes.remove(xPath);
        } else {
            _nodes.put(xPath, TextNode.from(value));
        }
    }

    /**
     * @return the json object of the entries, {@code null} if there is nothing to keep (empty arrays are not kept)
     */
    @Override
    public JsonObject toJson() throws JsonException {
        final JsonObject json = new JsonObject();
        for (final Map.Entry<String, AbstractNode> entry : _nodes.entrySet()) {
            final AbstractNode node = entry.getValue();
            // Empty arrays are skipped, but texts are always written.
            if (!(node instanceof ArrayNode) || ((ArrayNode) node).length() > 0) {
                json.put(entry.getKey(), node.toJson());
            }
        }
        // Callers get null, not an empty object, when nothing is kept.
        return json.length() == 0 ? null : json;
    }

    /**
     * Reads the texts and arrays of the json object; entries of other kinds are dropped.
     */
    public static FolderNode fromJson(final JsonObject json) {
        final FolderNode folder = new FolderNode();
        for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final Object value = json.opt(key);
            // Numbers, booleans, nested objects and null values are dropped. An empty array read
            // here is dropped again by toJson.
            if (value instanceof String) {
                folder.setText(key, (String) value);
            } else if (value instanceof JsonArray) {
                folder._nodes.put(key, ArrayNode.fromJson((JsonArray) value));
            }
        }
        return folder;
    }

    @Override
    public String toString() {
        return _nodes.toString();
    }
}
