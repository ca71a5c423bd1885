package de.galbevo.firstspirit.ui.properties;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.List;

/**
 * @param <T> Subject of the properties. Is accessible via {@link #getSubject()}.
 */
public abstract class AbstractSubjectBasedPropertiesModel<T> implements PropertiesModel {

  /**
   * Kept so subclasses can look up further specialists; the localization agent is resolved once in
   * the constructor.
   */
  protected final SpecialistsBroker _broker;
  protected final LocalizationAgent _localizationAgent;
  private final boolean _modifiable;

  private List<? extends Node> _roots;
  private T _subject;

  /**
   * @param modifiable true, if the model should be modifiable, false otherwise.
   */
  protected AbstractSubjectBasedPropertiesModel(final SpecialistsBroker broker, boolean modifiable) {
    _broker = broker;
    _modifiable = modifiable;
    // Fails construction if the broker cannot supply a localization agent, so getTitle never has
    // to handle a missing one.
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
  }

  /**
   * Sets the subject of the properties. This resets the cached root nodes.
   */
  public void setSubject(T subject) {
    // Changing the subject drops the cached roots, so the next getRoots call rebuilds them for the
    // new subject.
    _subject = subject;
    _roots = null;
  }

  /**
   * @return Subject of the properties. May be used to calculate child nodes as needed.
   */
  protected T getSubject() {
    return _subject;
  }

  public boolean isModifiable() {
    return _modifiable;
  }

  /**
   * @return A localized title "Properties".
   */
  public String getTitle() {
    return _localizationAgent.getMessage("global_Props");
  }

  @Override
  public final List<? extends Node> getRoots() {
    // Lazy cache: createRoots runs at most once per subject. A null result is not cached, so
    // createRoots would run again on every call.
    if (_roots == null) {
      _roots = createRoots();
    }
    return _roots;
  }

  /**
   * Creates the root node content of the properties model.
   */
  protected abstract List<? extends Node> createRoots();

  /**
   * Helper implementation for editable property nodes.
   */
  protected static abstract class EditableNode implements Node {

    /**
     * Nodes start editable until a caller turns this off.
     */
    private boolean _editable = true;

    /**
     * @return boolean True if the node should be editable, false otherwise.
     */
    public final boolean isEditable() {
      return _editable;
    }

    /**
     * Sets the editability of the node.
     * @param editable True if the node should be editable, false otherwise.
     */
    public void setEditable(boolean editable) {
      _editable = editable;
    }
  }

  /**
   * Helper implementation for view-only properties.
   */
  protected static abstract class ViewOnlyNode implements Node {

    /**
     * Always false, and final so subclasses cannot make a view-only node editable.
     */
    public final boolean isEditable() {
      return false;
    }

    /**
     * Ignores the request on purpose so that isEditable stays false.
     */
    public final void setEditable(boolean editable) {
      // do nothing
    }
  }
}
