package de.galbevo.firstspirit.client.gui.applications;

/**
 * Registered for {@link ApplicationTabAppearanceBuilderGenerator}; each call gives a fresh
 * {@link ApplicationTabAppearanceImpl.BuilderImpl}.
 */
public class ApplicationTabAppearanceBuilderGeneratorImpl implements ApplicationTabAppearanceBuilderGenerator {
	@Override
	public ApplicationTabAppearance.Builder invoke() {
		// Nothing is cached, so no two callers ever share a builder.
		return new ApplicationTabAppearanceImpl.BuilderImpl();
	}
}
