package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect to tell that the UIControl always has to be updated
 * (which is the default behaviour) or if it only has to be
 * updated when changes have been made.
 *
 */
public interface ControlUpdating {

    /**
     * The aspect key under which a control registers its ControlUpdating behaviour.
     */
    AspectType<ControlUpdating> TYPE = new AspectType<ControlUpdating>() {
    };

    /**
     * If this aspect is added to a control this always has to be updated.
     */
    ControlUpdating ALWAYS_UPDATING = new ControlUpdating() {
        // Shared instance that requests an update every time.
        @Override
        public boolean requiresUpdate() {
            return true;
        }
    };

    /**
     * Signalizes that this control requires an update.
     * If the update might be expensive it should return
     * false if no changes have been made.
     *
     * @return if this control requires an update
     */
    boolean requiresUpdate();
}
