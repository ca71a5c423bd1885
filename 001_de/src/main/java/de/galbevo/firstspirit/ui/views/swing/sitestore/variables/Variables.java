/*
 * Edits the per-language text variables of one site store folder and shows the values it inherits
 * from enclosing site store folders. The constructor reads the folder's own variable names and
 * walks up the ancestor folders to collect inherited texts. After that, set, setAll and unset
 * change only the form data held here and the name sets, and they notify registered listeners.
 * Nothing reaches the folder until store() writes the form data back.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.variables;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreVariableFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormField;

import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

public class Variables {

  private final SiteStoreFolder _folder;
  private final SiteStoreVariableFormData _formData;
  /**
   * Languages come from the LanguageAgent and are the ones iterated when inheriting, adopting and
   * setting all values.
   */
  private final List<Language> _languages;

  private final EventListenerList _listeners;

  /** Names of all variables visible. **/
  private final Set<String> _allNames;
  /** Names of all variables defined in this folder. **/
  private final Set<String> _names;
  /** Texts of inherited variables. **/
  private final Map<String, Map<Language, String>> _inherited;

  public Variables(final SpecialistsBroker broker, final SiteStoreFolder folder) {
    _folder = folder;
    _formData = folder.getFormData();
    _languages =  broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();

    _allNames = new HashSet<String>();
    _names = new HashSet<String>();
    for (final GomFormElement formElement : _formData.getForm().forms()) {
      _names.add(formElement.name());
    }
    _allNames.addAll(_names);

    _inherited = new HashMap<String, Map<Language, String>>();
    IDProvider parent = folder.getParent();
    // The walk stops at the first ancestor that is not a SiteStoreFolder, including a null parent.
    while(parent instanceof SiteStoreFolder) {
      final SiteStoreVariableFormData formData = ((SiteStoreFolder) parent).getFormData();
      for (final GomFormElement formElement : formData.getForm().forms()) {
        final String variableName = formElement.name();
        for(final Language language : _languages) {
          final FormField<String> formField = formData.get(language, variableName);
          Map<Language, String> values = _inherited.get(variableName);
          // Only the first value found is kept, so the nearest ancestor wins. For example, if the
          // parent sets de=A and the grandparent sets de=B and en=C, the result is {de=A, en=C}.
          if (formField.isSet() && (values == null || !values.containsKey(language))) {
            if (values == null) {
              values = new HashMap<Language, String>();
              _inherited.put(variableName, values);
            }
            values.put(language, formField.get());
          }
        }
      }
      parent = parent.getParent();
    }
    _allNames.addAll(_inherited.keySet());

    _listeners = new EventListenerList();
  }

  public Set<String> getNames() {
    return Collections.unmodifiableSet(_allNames);
  }

  public State getState(final String name) {
    // A name that is both inherited and defined locally counts as OVERWRITTEN. A name that is
    // neither causes an IllegalArgumentException.
    if (_inherited.containsKey(name)) {
      if (_names.contains(name)) {
        return State.OVERWRITTEN;
      }
      return State.INHERITED;
    }
    if (_names.contains(name)) {
      return State.DEFINED;
    }
    throw new IllegalArgumentException("Unknown variable '" + name + "'");
  }

  public String get(final String name, final Language language) {
    // A local definition takes priority over inherited texts. For a name unknown in that language,
    // null is returned.
    if (_names.contains(name)) {
      return _formData.get(language, name).get();
    }
    final Map<Language, String> values = _inherited.get(name);
    if (values != null && values.containsKey(language)) {
      return values.get(language);
    }
    return null;
  }

  public void set(final String name, final Language language, final String value) {
    // Set.add returns true only when the name is new to this folder, and that case creates the
    // variable in the form data.
    if (_names.add(name)) {
      _allNames.add(name);
      final FormField<String> formField = _formData.createVariable(language, name);
      formField.set(value);
      // Turning an inherited variable into a local one reports a change rather than an addition,
      // because listeners already know the name.
      if (_inherited.containsKey(name)) {
        notifyVariableChanged(language, name);
        adoptInheritedValues(name, language);
      } else {
        notifyVariableAdded(name);
      }
    } else {
      final FormField<String> formField = _formData.get(language, name);
      formField.set(value);
      notifyVariableChanged(language, name);
    }
  }

  /**
   * Each other language is filled with its inherited text, or with null where no ancestor set one.
   * The name is already in _names at this point, so the recursive set calls take the update branch
   * and fire one change event per language.
   */
  private void adoptInheritedValues(final String name, final Language excludedLanguage) {
    final Map<Language, String> inherited = _inherited.get(name);
    if (inherited != null) {
      for (final Language language : _languages) {
        if (!language.equals(excludedLanguage)) {
          set(name, language, inherited.get(language));
        }
      }
    }
  }

  public void setAll(final String name, final String text) {
    // This fires one event per language, or more when the first call adopts inherited values.
    for(final Language language : _languages) {
      set(name, language, text);
    }
  }

  public void unset(final String name) {
    // An inherited name stays visible after removal, and the null language in the change event
    // signals that all languages fell back to inherited values.
    if (_names.remove(name)) {
      _formData.removeVariable(name);
      if (_inherited.containsKey(name)) {
        notifyVariableChanged(null, name);
      } else {
        _allNames.remove(name);
        notifyVariableRemoved(name);
      }
    }
  }

  /**
   * This is the only step that writes the edits back to the folder.
   */
  public void store() {
    _folder.setFormData(_formData);
  }

  public void addListener(final Listener listener) {
    _listeners.add(Listener.class, listener);
  }

  public void removeListener(final Listener listener) {
    _listeners.remove(Listener.class, listener);
  }

  private void notifyVariableAdded(final String name) {
    // Each listener is called synchronously on the caller's thread.
    for (final Listener listener : _listeners.getListeners(Listener.class)) {
      listener.onVariableAdded(name);
    }
  }

  private void notifyVariableChanged(final Language language, final String name) {
    for (final Listener listener : _listeners.getListeners(Listener.class)) {
      listener.onVariableChanged(language, name);
    }
  }

  private void notifyVariableRemoved(final String name) {
    for (final Listener listener : _listeners.getListeners(Listener.class)) {
      listener.onVariableRemoved(name);
    }
  }

  public static interface Listener extends EventListener {
    public void onVariableAdded(final String name);
    public void onVariableChanged(final Language language, final String name);
    public void onVariableRemoved(final String name);
  }

  /**
   * INHERITED means the name is only in ancestors, OVERWRITTEN means it is both in ancestors and
   * local, and DEFINED means it is only local.
   */
  public static enum State {
    INHERITED,
    OVERWRITTEN,
    DEFINED
  }

}
