package de.galbevo.or.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the {@link EntityDTO} and, if existent, the complex values of its relation attributes.
 */
public class ResultWrapper implements Serializable {

    private static final long serialVersionUID = 0L;

    private final EntityDTO _dto;
    private Map<String, Object> _complexValues;

    /**
     * Generates a wrapper to return an entity's data together with its
     * complex values
     */
    ResultWrapper(final EntityDTO dto, final Map<String, Object> complexValues) {
        _dto = dto;
        _complexValues = complexValues;
    }

    /**
     * @return the data of the entity
     */
    public EntityDTO getDto() {
        return _dto;
    }

    /**
     * Complex values may have been passed as null; an empty map is created on first access so
     * callers never see null.
     */
    Map<String, Object> getComplexValues() {
        if (_complexValues == null) {
            _complexValues = new HashMap<String, Object>();
        }
        return _complexValues;
    }


}
