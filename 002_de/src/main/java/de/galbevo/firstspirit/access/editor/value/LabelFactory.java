package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.util.Factory;
import de.galbevo.common.util.FactoryException;

/**
 * Factory to create a {@link Label} based on source data.
 */
public interface LabelFactory<T extends Label> extends Factory<T, Object> {

    /**
     * Narrows the return type so the factory yields the specific label type.
     */
    @Override
    T create(Object source) throws FactoryException;
}
