/*
 * Routes a model change event to the unit registered for its model type and reports the registered
 * types as the ones it listens to.
 */
package de.galbevo.common.base.control;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModelChangeDispatcher implements ModelChangeListener {

    private final Map<ModelType, ModelUnit> _units = new HashMap<ModelType, ModelUnit>();
    private boolean _signalUnhandledTypes;

    public void setSignalUnhandledTypes(boolean signalUnhandledTypes) {

        _signalUnhandledTypes = signalUnhandledTypes;
    }

    public void register(ModelType type, ModelUnit unit) {

        // A later registration for the same type replaces the earlier one.
        _units.put(type, unit);
    }

    /**
     * Returns the map's key set view, so units registered later show up in it.
     */
    public Collection<ModelType> getModelTypes() {

        return _units.keySet();
    }

    public void onModelChange(ActionProcess process, ModelChangeEvent event) {

        ModelUnit unit = _units.get(event.getType());
        if (unit != null) {
            unit.onModelChange(process, event);
        }
        else if (_signalUnhandledTypes) {
            throw new IllegalArgumentException("unsupported model type=" + event.getType());
        }
    }

    public interface ModelUnit {

        void onModelChange(ActionProcess process, ModelChangeEvent event);
    }
}
