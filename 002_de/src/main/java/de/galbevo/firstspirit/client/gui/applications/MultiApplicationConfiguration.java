/*
 * Configuration for MultiApplication tabs. GENERATOR returns a new
 * MultiApplicationConfigurationImpl on each invoke, so no two callers share a configuration.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.function.Generator;

public interface MultiApplicationConfiguration extends ApplicationTabConfiguration<MultiApplicationConfiguration> {

    Generator<MultiApplicationConfiguration> GENERATOR = new Generator<MultiApplicationConfiguration>() {
        @Override
        public MultiApplicationConfiguration invoke() {
            return new MultiApplicationConfigurationImpl();
        }
    };

}
