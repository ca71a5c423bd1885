/*
 * Contract for a Swing view of a sub-form. The view exposes its component, loads FormData with an
 * editable flag, tracks whether it was modified, validates, and writes back through store.
 * onBeforeStore may reject a store by throwing PreconditionFailedException. Views can be linked as
 * siblings, report validation states per language or overall, and exchange change sets per
 * language.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;

import java.util.Map;

import javax.swing.JComponent;

public interface SubFormView extends SwingGadgetRequestHandler
{
  JComponent getComponent();

  boolean isEditable();

  void load( final FormData formData, final boolean editable );

  void onBeforeStore() throws PreconditionFailedException;

  void store( final FormData finalFormData );

  void resetModified();

  void setEditable( final boolean editable );

  boolean isModified();

  MultiFormValidationReport validate();

  void setShowTabs( final boolean showTabs );

  void setDisplayLanguage( final Language language );

  void addSibling( final SubFormView sibling );

  void removeSibling( final SubFormView sibling );

  void adjustValidationStates( final ValueStateProvider validationContent );

  ValueState getValidationState( final Language language );

  ValueState getValidationState();

  void tearDown();

  /**
   * Returns the same per-language shape that applyChanges accepts, so changes collected from one
   * view can be applied to another.
   */
  Map<Language, ValueHoldingGadgetChangeSet> collectChanges();

  void applyChanges( final Map<Language,ValueHoldingGadgetChangeSet> changeSets );

  void onBeforeAbort();

  void revalidate();
}
