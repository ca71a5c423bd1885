package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * GomIndexTreatment is a Base interface for Gom that use the IndexTreatment-Feature.
 * @see Treatment
 */
public interface GomIndexTreatment {

    /**
     * Provides the option defining how to treat following associations.
     *
     * @return the {@link Treatment} option
     */
    @GomDoc(
            description = "Provides the option defining how to treat following associations.",
            since       = "5.2.12"
    )
    Treatment getIndexTreatment();

    /**
     * Sets the option defining how to treat following associations.
     *
     * @param treatment the {@link Treatment} option for the host
     */
    void setIndexTreatment(Treatment treatment);
}
