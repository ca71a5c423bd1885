/*
 * Commands a tab model accepts from a TabContext: select, close and move tabs, and relay content
 * state changes.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

public interface TabModelContext {

    void selectTab(TabContext tab);
    void selectNextTab();
    void selectPreviousTab();
    void closeTab(TabContext tab);
    void moveTab(TabContext tab, int newIndex);

    void tabContentStateChanged(TabContext tabContext, Object change);
}
