package de.galbevo.firstspirit.ui.actions;

/**
 * Provides notifications on changes in {@link ActionGroup}s.
 */
public interface GroupChangeListener extends ChangeListener {

    /**
     * Invoked when the items of the target action group have changed.
     */
    void onItemsChanged();

    /**
     * No-op base class covering both change and item-change callbacks; override only what is
     * needed.
     */
    class Adapter implements GroupChangeListener {

        @Override
        public void onEnabledStateChanged() {
        }

        @Override
        public void onAppearanceChanged() {
        }

        @Override
        public void onItemsChanged() {
        }
    }
}
