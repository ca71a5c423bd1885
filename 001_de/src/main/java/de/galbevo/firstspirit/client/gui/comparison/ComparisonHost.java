package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.Navigator;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.awt.Rectangle;
import java.util.Map;

/**
 * Interface of an element managing the comparison views of all comparison tabs.
 */
public interface ComparisonHost
{
  /**
   * Returns the broker for finding specialists.
   *
   * @return the {@link SpecialistsBroker}
   */
  SpecialistsBroker getBroker();

  /**
   * Returns the active comparison mode.
   * @see ComparisonMode 
   * 
   * @return the active comparison mode.
   */
  ComparisonMode getMode();
  
  /**
   * Returns the comparison mode with which the host was
   * initialized.
   *
   * @return the initial comparison mode
   */
  ComparisonMode getInitialMode();
  
  /**
   * Determine if the host is in editing-mode.
   *
   * @return {@code true} if the host is in editing-mode, {@code false} otherwise
   */
  boolean isInEditingMode();
  
  /**
   * Returns the Navigator object of the host.
   *
   * @return the Navigator object.
   */
  Navigator<Aspect, Revision> getNavigator();

  /**
   * Sends a call when something has changed, forwarding the given {@code ComparisonModificationAware} as source. 
   *
   * @param source the {@link ComparisonModificationAware} on which something has changed.
   */
  void onModification(final ComparisonModificationAware source);
  
  /**
   * Adds the {@link MultiSourceModificationListener} for all views
   * of a specific {@link ComparisonElement}.
   *
   * @param element the {@link ComparisonElement} for which all views should be listened-to
   * @param listener the {@link MultiSourceModificationListener} to be registered with all views
   */
  void addModificationListener(final ComparisonElement element, final MultiSourceModificationListener listener);
  
  /**
   * Removes the {@link MultiSourceModificationListener} from all views
   * of a specific {@link ComparisonElement}.
   *
   * @param element the {@link ComparisonElement} for which all views should be unregistered
   * @param listener the {@link MultiSourceModificationListener} to be removed from all views
   */
  void removeModificationListener(final ComparisonElement element, final MultiSourceModificationListener listener);

  /**
   * Returns whether elements should be locked.
   *
   * @return whether the elements should be locked
   */
  boolean isLocked();

  /**
   * Visualize a gadget.
   *
   * @param identifier the gadget identifying/locating the gadget that should be visualized
   */
  void visualize(GadgetIdentifier identifier);

  /**
   * Assimilate the value of a gadget.
   *
   * @param identifier the gadget identifying/locating the gadget whose value should be assimilated
   */
  void assimilateValue(GadgetIdentifier identifier);
  
  /**
   * Compute the bounds of the gadget.
   *
   * @param identifier the gadget identifying/locating the gadget whose bounds should be computed
   * @return the bounds of the gadget
   */
  Rectangle getBounds(GadgetIdentifier identifier);

  /**
   * Retrieve the change-sets of an element.
   *
   * @param element the element for which all language change-sets are required
   * @return the changes to all languages of the given element
   */
  Map<Language, ValueHoldingGadgetChangeSet> getChangeSets(ComparisonElement element);

  /**
   * Returns the currently selected language for a specific
   * aspect.
   *
   * @param aspect the {@link Aspect} to get the language for
   * @return the currently selected language
   */
  Language getSelectedLanguage(Aspect aspect);
  
  /**
   * Returns the currently active display language.
   *
   * @return the display language
   */
  Language getDisplayLanguage();
}
