package de.galbevo.firstspirit.ui.properties.swing.card;

import java.util.List;

/**
 * An interface for widgets which expose child editors.
 */
public interface Fosterer {
    /**
     * Receives the editors built for a toggle's child nodes, in visit order, so the toggle editor
     * can act on them. Called only when the toggle has a non-empty child list.
     */
    void foster(List<PropertyCardEditor> editors);
}
