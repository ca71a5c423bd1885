/*
 * Exposes two display flags; the graph model answers them live from its fields and hands them to
 * every entity cell.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import java.io.Serializable;

public interface SchemaSettings extends Serializable {

  boolean showsUsableAttributesOnly();

  boolean collapseLanguageDependentColumnNames();
}
