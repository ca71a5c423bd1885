/*
 * One search mode that builds its UI, reports validity, applies a filter to content settings, and
 * saves or restores its state.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.search;

import de.galbevo.firstspirit.agency.ContentSettingsAgent.ContentSettings;

import javax.swing.JComponent;

public interface SearchComponent<T> {
    String getDisplayName();

    JComponent createComponent();

    boolean isValid();

    void applyTo(ContentSettings settings);

    void load(T settings);

    T store();
}
