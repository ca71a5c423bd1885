package de.galbevo.firstspirit.ui.actions;

/**
 * Provides notifications on changes in {@link Action}s.
 */
public interface ChangeListener {

    /**
     * Invoked when the enabled state of the target action changes.
     */
    void onEnabledStateChanged();

    /**
     * Invoked when the text, icon, etc. changes.
     */
    void onAppearanceChanged();

    /**
     * No-op base class, so listeners need to override only the callbacks they use.
     */
    class Adapter implements ChangeListener {

        @Override
        public void onEnabledStateChanged() {
        }

        @Override
        public void onAppearanceChanged() {
        }
    }
}
