package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.function.Generator;

/**
 * Interface for the generator to produce a {@link ApplicationTabAppearance} builder.
 */
public interface ApplicationTabAppearanceBuilderGenerator extends Generator<ApplicationTabAppearance.Builder> {

    /**
     * Each call should return a fresh builder, because configurations keep and change the one they
     * receive.
     */
    @Override
    ApplicationTabAppearance.Builder invoke();

}
