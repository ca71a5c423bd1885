/*
 * Callback telling listeners that a view has been constructed.
 */
package de.galbevo.firstspirit.ui.views.swing;

@SuppressWarnings("UnusedDeclaration")
public interface ViewListener {
  void onViewConstruction();
}
