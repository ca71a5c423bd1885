package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.firstspirit.store.access.contentstore.metadata.FolderNode;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class represents the meta-data of an entity as a JSON object with one node per key.
 */
public class EntityMetaData {
	static final String COULD_NOT_READ_DATA = "could not read data";

	private final String _original;
	private final JsonObject _nodes;

	public EntityMetaData(final String meta) {
		_original = meta;
		// Unparsable or null input yields an empty object; the raw string is still kept in
		// _original.
		_nodes = createNodes(meta);
	}

	private JsonObject createNodes(final String meta) {
		if (meta != null) {
			try {
				return new JsonObject(meta);
			} catch (final JsonException e) {
				// Bad meta data is only logged at debug level and then discarded, not reported to
				// the caller.
				Logging.logDebug(COULD_NOT_READ_DATA + ": " + e.getMessage(), EntityMetaData.class);
			}
		}
		return new JsonObject();
	}

	/**
	 * Gets a FolderNode for the given key, creating an empty node if none exists.
	 */
	public FolderNode getFolder(final String path) {
		return FolderNode.fromJson(getNode(path));
	}

	/**
	 * Puts a FolderNode to the json structure, or removes the key if the node has no json representation.
	 */
	public void putFolder(final String path, final FolderNode node) {
		try {
			final JsonObject object = node.toJson();
			if (object == null) {
				// A node with no JSON form removes the key, so empty folders do not remain in the
				// data.
				_nodes.remove(path);
			} else {
				_nodes.put(path, object);
			}
		} catch (final JsonException e) {
			throw new UncheckedException(e.getMessage(), e);
		}
	}

	JsonObject getNode(final String path) {
		try {
			// Reading a missing path stores an empty node, so even a read changes toString output.
			if (_nodes.opt(path) == null) {
				_nodes.put(path, new JsonObject());
			}
			return _nodes.getJSONObject(path);
		} catch (final JsonException e) {
			throw new UncheckedException(e.getMessage(), e);
		}

	}

	JsonObject getNodes() {
		return _nodes;
	}

	String getOriginal() {
		return _original;
	}

	@Override
	public String toString() {
		return _nodes.toString();
	}

	/**
	 * Removes the meta-data from not more existing attributes.
	 *
	 * @param entity the entity to remove the unnecessary nodes from
	 */
	public void cleanUp(Entity entity) {
		Collection<String> existingAttributes = entity.getAttributeNames();
		// Removing through the iterator drops nodes for attributes the entity no longer has
		// without a concurrent modification error.
		Iterator<String> nodeKeys = getNodes().keys();
		while (nodeKeys.hasNext()) {
			String key = nodeKeys.next();
			if (!existingAttributes.contains(key)) {
				nodeKeys.remove();
			}
		}
	}
}
