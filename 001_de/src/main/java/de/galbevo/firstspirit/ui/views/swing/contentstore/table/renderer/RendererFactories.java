/*
 * Static registry that maps each renderer class to the factory that creates it. The static block
 * fills it with seven factories. RenderableValueRenderer looks up factories by a renderable's
 * renderer type; a class that was never registered yields null.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import java.util.HashMap;
import java.util.Map;

public class RendererFactories {
	private static final Map<Class<?>, RendererFactory<?>> _registry = new HashMap<Class<?>, RendererFactory<?>>();

	static {
		register(BooleanRenderer.class, new BooleanRendererFactory());
		register(ColorRenderer.class, new ColorRendererFactory());
		register(IconTextRenderer.class, new IconTextRendererFactory());
		register(IDProviderRenderer.class, new IDProviderRendererFactory());
		register(NullRenderer.class, new NullRendererFactory());
		register(TextRenderer.class, new TextRendererFactory());
		register(StateRenderer.class, new StateRendererFactory());
	}

	/**
	 * The shared type parameter ties each class to a factory of the same renderer type. The
	 * unchecked cast in getFactory relies on this pairing.
	 */
	private static <R extends Renderer> void register(final Class<R> clazz, final RendererFactory<R> factory) {
		_registry.put(clazz, factory);
	}

	@SuppressWarnings("unchecked")
	public static <R extends Renderer> RendererFactory<R> getFactory(final Class<R> value) {
		return (RendererFactory<R>) _registry.get(value);
	}
}
