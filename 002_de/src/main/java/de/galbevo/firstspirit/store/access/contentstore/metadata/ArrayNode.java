/*
 * Keeps an ordered list of metadata nodes and converts it to and from a JSON array. Text added
 * through addText is wrapped in a TextNode, and toJson emits each node's JSON value in list order.
 */
package de.galbevo.firstspirit.store.access.contentstore.metadata;

import de.galbevo.common.json.JsonArray;
import de.galbevo.common.json.JsonException;

import java.util.ArrayList;
import java.util.Iterator;

public class ArrayNode extends AbstractNode implements Array<AbstractNode> {
    private final ArrayList<AbstractNode> _nodes = new ArrayList<AbstractNode>();

    @Override
    public int length() {
        return _nodes.size();
    }

    @Override
    public void addText(String text) {
        _nodes.add(TextNode.from(text));
    }

    @Override
    public void clear() {
        _nodes.clear();
    }

    @Override
    public Iterator<AbstractNode> iterator() {
        return _nodes.iterator();
    }

    @Override
    public JsonArray toJson() throws JsonException {
        final JsonArray jsonArray = new JsonArray();
        for (final AbstractNode node : _nodes) {
            jsonArray.put(node.toJson());
        }
        return jsonArray;
    }

    public static ArrayNode fromJson(final JsonArray json) {
        final ArrayNode array = new ArrayNode();
        for (int i = 0; i < json.length(); i++) {
            final Object object = json.opt(i);
            // Only string entries are kept, so an input holding "a" and a number yields an array
            // containing just "a".
            if (object instanceof String) {
                array.addText((String) object);
            }
        }
        return array;
    }

    @Override
    public String toString() {
        // The separator goes before every element except the first, and each TextNode adds its own
        // quotes, giving ["a", "b"].
        final StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (final AbstractNode node : _nodes) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }
            sb.append(node);
        }
        sb.append(']');
        return sb.toString();
    }
}
