package de.galbevo.firstspirit.ui.gadgets;

/**
 * Do not implement this interface in customer code as there will be no backward compatibilty in the future.
 */
public interface GadgetFocusListener {

    /**
     * focus is true when the gadget identified by gid gains focus and false when it loses it.
     */
    void onFocus(GadgetIdentifier gid, boolean focus);
}
