package de.galbevo.firstspirit.client.gui.tabbing;

public interface TabModelChangeListener {

    /**
     * Fired when a new tab is inserted.
     *
     * @param tabContext the inserted tab
     * @param index the index of the inserted tab
     */
    void tabInserted(TabContext tabContext, int index);

    /**
     * Fired when a new tab replaces an old one.
     *
     * @param newTab the new tab
     * @param replacedTab the replaced tab
     */
    void tabReplaced(TabContext newTab, TabContext replacedTab);

    /**
     * Fired when the position of an existing tab changes.
     *
     * @param movedTab the moved tab
     * @param newIndex the new index of the moved tab
     */
    void tabMoved(TabContext movedTab, int newIndex);

    /**
     * Fired when the state of an existing tab changes.
     *
     * @param tabContext the modified tab
     * @param key the key of the changed property (see {@link TabContext#setProperty(Object, Object)})
     */
    void tabPropertyChanged(TabContext tabContext, Object key);

    /**
     * Fired when an existing tab was closed.
     *
     * @param closedTab the closed tab
     */
    void tabClosed(TabContext closedTab);

    /**
     * Fired when an existing tab is selected.
     *
     * @param selectedTab the selected tab
     */
    void tabSelected(TabContext selectedTab);

    /**
     * Fired when an existing tabs content requires to be reloaded.
     * @param invalidatedTab the tab whose content is invalid
     */
    void tabInvalidated(TabContext invalidatedTab);

    /**
     * An no-op implementation of the {@link TabModelChangeListener} interface.
     */
    public static class Adapter implements TabModelChangeListener {

        public void tabClosed(TabContext closedTab) {
            // no op
        }

        public void tabInserted(TabContext insertedTabContext, int index) {
            // no op
        }

        public void tabMoved(TabContext movedTab, int index) {
            // no op
        }

        public void tabReplaced(TabContext newTab, TabContext replacedTab) {
            // no op
        }

        public void tabSelected(TabContext selectedTab) {
            // no op
        }

        public void tabInvalidated(final TabContext invalidatedTab) {
            // no op
        }

        @Override
        public void tabPropertyChanged(TabContext tabContext, Object propertyKey) {
            // no op
        }
    }


}
