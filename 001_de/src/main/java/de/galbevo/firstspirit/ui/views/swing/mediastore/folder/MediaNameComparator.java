/*
 * Orders store elements by the display name the UI agent gives them, ignoring case, so "apple"
 * sorts before "Banana".
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import java.util.Comparator;

public class MediaNameComparator implements Comparator<IDProvider> {
  private final SpecialistsBroker _broker;

  MediaNameComparator(final SpecialistsBroker broker) {
    this._broker = broker;
  }

  public int compare(final IDProvider a, final IDProvider b) {
    // The UI agent is looked up for each side on every comparison.
    return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(a).compareToIgnoreCase(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(b));
  }
}
