/*
 * Stores a JSON object as a synchronized TreeMap from key to element, where a key occurs once and
 * a later put replaces the earlier value. pairs() builds a fresh list of JsonPair snapshots sorted
 * by JsonHandlerUtils.jsonAttributesComparator, and writeTo, equals and hashCode all rely on that
 * list. This means written output and equality follow that comparator's order, not insertion
 * order. resolve walks slash-separated paths through nested objects.
 */
package de.galbevo.firstspirit.json;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * INTERNAL IMPLEMENTATION - PLEASE USE THE {@link JsonObject} INTERFACE!
 *
 * @see JsonObject
 */
public class JsonObjectImpl implements JsonObject {

	/**
	 * The pairs of this object.
	 */
	private final Map<String, JsonElement<?>> _pairs = Collections.synchronizedMap(new TreeMap<>());

	/**
	 * Creates a new JSON object.
	 */
	protected JsonObjectImpl() {
		// an empty JSON object.
	}

	@Override
	public JsonObject getValue() {
		return this;
	}

	@Override
	public boolean hasAttribute(final String pName) {
		return _pairs.containsKey(pName);
	}

	@Override
	public JsonElement<?> get(final String pKey) {
		return _pairs.get(pKey);
	}

	@Override
	public Collection<JsonPair> pairs() {
		final List<JsonPair> result = new ArrayList<>();
		// The synchronized map's forEach holds the map lock, so the snapshot is taken in one
		// consistent pass.
		_pairs.forEach((key, value) -> result.add(JsonPair.of(key, value)));
		// The TreeMap's own key order is replaced here by the attribute comparator.
		return result.stream()
				.sorted((o1, o2) -> JsonHandlerUtils.jsonAttributesComparator().compare(o1.getKey(), o2.getKey()))
				.collect(Collectors.toList());
	}

	@Override
	public JsonObject put(final String pKey, final JsonElement<?> pValue) {
		// These checks only run when the feature is enabled; otherwise a null value can be stored.
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(pKey, "Parameter 'key' is null and must be != null.");
			Objects.requireNonNull(pValue, "Parameter 'value' is null and must be != null.");
		}
		// An existing key is overwritten: putting "a" twice keeps only the second value.
		this._pairs.put(pKey, pValue);
		return this;
	}

	@Override
	public JsonObject put(final JsonPair pPair) {
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(pPair, "Parameter 'pair' is null and must be != null.");
		}
		return put(pPair.getKey(), pPair.getValue());
	}

	@Override
	public JsonObject put(final Collection<? extends JsonPair> pPairs) {
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(pPairs, "Parameter 'pairs' is null and must be != null.");
		}
		// Pairs are applied in collection order, so for ("a",x) then ("a",y) the object ends with
		// a=y.
		pPairs.forEach(this::put);
		return this;
	}

	@Override
	public JsonObject remove(final String pKey) {
		// Removing a key that is not present changes nothing.
		this._pairs.remove(pKey);
		return this;
	}

	@Override
	public JsonObject remove(final JsonPair pPair) {
		return remove(pPair.getKey());
	}

	@Override
	public JsonElement<?> resolve(final String pPath) {
		// Only the first slash splits the path; the rest is passed to the nested object, so
		// "a/b/c" becomes get("a") and then resolve("b/c").
		final int delimiter = pPath.indexOf('/');
		if (delimiter == -1) {
			return get(pPath);
		}
		// A leading slash is stripped, so "/a" resolves like "a".
		if (delimiter == 0) {
			return resolve(pPath.substring(1));
		}
		final JsonElement<?> value = get(pPath.substring(0, delimiter));
		// Any segment that is not itself a JSON object ends the walk, including arrays and missing
		// keys.
		if (value instanceof JsonObject) {
			return ((JsonObject) value).resolve(pPath.substring(delimiter + 1));
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return _pairs.isEmpty();
	}

	@Override
	public void writeTo(final Writer pOut) throws IOException {
		// The braces are written here, and writePairs adds the content in between, so an empty
		// object gives {}.
		pOut.append('{');
		writePairs(pOut);
		pOut.append('}');
	}

	@Override
	public boolean equals(Object pObj) {
		if (this == pObj) {
			return true;
		}

		if (pObj instanceof JsonObject) {
			JsonObject otherObject = (JsonObject) pObj;

			// Comparing the sorted pair lists makes equality independent of how the pairs were
			// inserted.
			final Collection<JsonPair> pairs = pairs();
			final Collection<JsonPair> otherPairs = otherObject.pairs();
			return pairs.equals(otherPairs);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash is built from the same sorted pairs as equals, so equal objects hash alike.
		return pairs().hashCode();
	}

	/**
	 * Writes all the pairs between the prefix and suffix of this JSON object
	 * to the given {@link Writer}.
	 *
	 * @param pOut the writer that shall consume the pairs.
	 * @throws IOException if some write operation fails.
	 */
	protected void writePairs(final Writer pOut) throws IOException {
		// Each pair is written as "key":value and separated by commas, with no trailing delimiter.
		final Iterator<JsonPair> iterator = pairs().iterator();
		while (iterator.hasNext()) {
			final JsonPair nextPair = iterator.next();
			nextPair.writeTo(pOut);
			if (iterator.hasNext()) {
				pOut.append(DELIMITER);
			}
		}
	}

}
