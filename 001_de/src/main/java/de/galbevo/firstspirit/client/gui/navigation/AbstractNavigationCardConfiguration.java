package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;

/**
 * Basis-Navigationskarte. Verwaltet Aspekte.
 */
public abstract class AbstractNavigationCardConfiguration implements NavigationCardConfiguration {
	/**
	 * Each instance keeps its own aspects; nothing is shared between cards.
	 */
	private final AspectMap _aspects = new AspectMap();

	private NavigationCardContext _navigationCardContext;

	@Override
	public <T> T getAspect(final AspectType<T> aspect) {
		return _aspects.get(aspect);
	}

	/**
	 * Ordnet der Navigationskarte einen Aspekt zu.
	 * @param type Aspekttyp
	 * @param aspect Aspekt
	 * @param <T> Aspektklasse, die vom Typ des Aspekts implementiert wird
	 * @param <A> Aspektimplementation, muss Aspektklasse implementieren
	 */
	public <T, A extends T> void putAspect(final AspectType<A> type, final A aspect) {
		// Putting the same type again replaces the earlier aspect.
		_aspects.put(type, aspect);
	}

	@Override
	public void setContext(final NavigationCardContext navigationCardContext) {
		_navigationCardContext = navigationCardContext;
	}

	/**
	 * Liefert den Kontext der Navigationskarte.
	 * @return Kontext
	 */
	protected NavigationCardContext getNavigationCardContext() {
		// Null until setContext has been called.
		return _navigationCardContext;
	}

	@Override
	public Color getBorderColor() {
		// Subclasses override this to get a different border colour.
		return FsColors.NavigationBorder.DEFAULT_COLOR;
	}
}
