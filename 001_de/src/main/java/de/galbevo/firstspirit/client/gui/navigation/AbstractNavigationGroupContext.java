package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Basis-Navigationsgruppenkontext. Verwaltet Aspekte.
 */
abstract class AbstractNavigationGroupContext implements NavigationGroupContext {
	/**
	 * Set once in the constructor and never replaced.
	 */
	private final NavigationGroupConfiguration _configuration;
	private final AspectMap _aspects;

	/**
	 * Erzeugt einen neuen Navigationsgruppenkontext mit der angegebenen Konfiguration.
	 * @param configuration Navigationsgruppennkonfiguration
	 */
	public AbstractNavigationGroupContext(final NavigationGroupConfiguration configuration) {
		_configuration = configuration;
		// Every context starts with no aspects; they are added only through putAspect.
		_aspects = new AspectMap();
	}

	@Override
	public NavigationGroupConfiguration getConfiguration() {
		return _configuration;
	}

	@Override
	public <T> T getAspect(final AspectType<T> aspect) {
		// Returns null for a type that was never put.
		return _aspects.get(aspect);
	}

	/**
	 * Fügt dem Navigationsgruppenkontext einen Aspekt hinzu.
	 * @param type Aspekttyp
	 * @param aspect Aspekt
	 * @param <T> Aspektklasse, die vom Aspekt implementiert wird
	 * @param <A> Aspektimplementationsklasse, muss Aspektklasse implementieren
	 */
	public <T, A extends T> void putAspect(final AspectType<A> type, final A aspect) {
		// A later put for the same type overwrites the earlier aspect.
		_aspects.put(type, aspect);
	}
}
