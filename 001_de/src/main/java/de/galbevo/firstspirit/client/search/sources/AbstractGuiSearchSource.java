/*
 * Base for GUI search sources: it holds the broker, a unique ID, a plain active flag and a set of
 * selection callbacks. Subclasses fire those callbacks with the old and new selection whenever
 * their selection changes.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Set;

public abstract class AbstractGuiSearchSource implements GuiSearchSources.GuiSearchSource {

  private final String _uid;
  protected final SpecialistsBroker _broker;
  /**
   * Kept as a set, so registering the same callback twice still notifies it only once.
   */
  protected final Set<GuiSearchSources.GuiSearchSourceSelectionCallback> _selectionCallbacks;
  private boolean _active;

  public AbstractGuiSearchSource(final SpecialistsBroker broker, final String uid) {
    this._broker = broker;
    this._uid = uid;
    this._selectionCallbacks = new ConcurrentHashSet<GuiSearchSources.GuiSearchSourceSelectionCallback>();
  }

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  @Override
  public void setActive(boolean active) {
    _active = active;
  }

  @Override
  public boolean isActive() {
    return _active;
  }

  @Override
  public String getUid() {
    return _uid;
  }

  @Override
  public void addSelectionCallback(GuiSearchSources.GuiSearchSourceSelectionCallback selectionCallback) {
    _selectionCallbacks.add(selectionCallback);
  }

  @Override
  public void removeSelectionCallback(GuiSearchSources.GuiSearchSourceSelectionCallback selectionCallback) {
    _selectionCallbacks.remove(selectionCallback);
  }

  @Override
  public void clearSelectionCallbacks() {
    _selectionCallbacks.clear();
  }

  protected void notifySelectionCallbacks(GuiSearchSources.GuiSearchSourceValue oldSelection, GuiSearchSources.GuiSearchSourceValue newSelection) {
    // Re-applies the active state through setActive before notifying. A subclass that derives
    // isActive and overrides setActive, as the metadata source does, thereby pushes its current
    // state to its panel before the callbacks run.
    setActive(isActive());
    for (final GuiSearchSources.GuiSearchSourceSelectionCallback selectionCallback : _selectionCallbacks) {
      selectionCallback.onSourceSelection(oldSelection, newSelection);
    }
  }
}
