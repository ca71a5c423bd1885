package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set of facets. Encapsulates the currently available facets and allows access to the
 * single facets via theirs name.
 * This class also contains methods for lookup, adding and joining of facets.
 *
 */
public class Facets implements Serializable {
	private static final long serialVersionUID = -5439510451137418349L;

	/**
	 * Transient because writeObject and readObject handle the map themselves.
	 */
	private transient Map<String, Facet> _facets;

	/**
	 * Creates a new instance of {@link Facets}.
	 */
	public Facets() {
		_facets = new ConcurrentHashMap<String, Facet>();
	}

	/**
	 * Returns the facet for the specified facet name.
	 *
	 * @param name the name of the facet.
	 * @return the facet for the specified facet name.
	 */
	Facet getFacet(final String name) {
		return _facets.get(name);
	}

	/**
	 * Provides access to a facet via its name. The facet must exist, a new one is
	 * created otherwise.
	 *
	 * @param name the name of the facet.
	 * @return the facet for the specified facet name.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Facet> T getFacetNotNull(String name, T facetPrototype, SearchSettings searchSettings) {
		// Lookup and put are two steps, so two threads asking at once for a missing name can each
		// create a facet, and the last one put wins.
		Facet facet = _facets.get(name);
		if (facet == null) {
			facet = facetPrototype.createInstance(name, searchSettings);
			_facets.put(name, facet);
		} else if (facetPrototype.getClass() != facet.getClass()) {
			throw new IllegalArgumentException("facet '" + name +
					"' is of type " + facet.getClass().getName() +
					", requested is type " + facetPrototype.getClass().getName());
		}

		// Moves the facet to the current project, so values added later are tagged with it.
		if (searchSettings != null) {
			facet.projectId(searchSettings.getProjectId());
			facet.projectSymName(searchSettings.getProjectSymName());
		}

		return (T) facet;
	}

	/**
	 * Returns all facets of this set.
	 *
	 * @return all facets of this set.
	 */
	public Iterable<Facet> getFacets() {
		return Collections.unmodifiableCollection(_facets.values());
	}

	/**
	 * Joins the content of the passed facets to this instance.
	 *
	 * @param facets Another set of facets.
	 */
	public void join(final Facets facets) {
		for (final Facet facet : facets.getFacets()) {
			final String name = facet.getName();
			final Facet old = _facets.get(name);
			if (old == null) {
				// Joins into a new facet of the same type, so later changes here do not show up in
				// the other set.
				getFacetNotNull(name, facet, null).join(facet);
			} else {
				old.join(facet);
			}
		}
	}

	/**
	 * Sets all counts to 0 and joins these facets to this facets.
	 *
	 * @param files the facets whose structure is adopted.
	 */
	public void adoptStructure(final Facets files) {
		join(files);

		// remove all entries
		for (final Facet f : _facets.values()) {
			for (final FacetValue v : f.getValues()) {
				// Brings every count to zero but leaves the entries in the map; later adds count
				// from zero again.
				v.inc(-v.getCount());
			}
		}
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (final Facet facet : _facets.values()) {
			out.writeObject(facet);
		}

		// end marker
		out.writeObject(null);
	}

	private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		// Rebuilt here because the transient field is null after default deserialization.
		_facets = new ConcurrentHashMap<String, Facet>();
		do {
			final Facet facet = (Facet) in.readObject();
			if (facet == null) {
				break;
			}
			_facets.put(facet.getName(), facet);
		} while (true);
	}
}
