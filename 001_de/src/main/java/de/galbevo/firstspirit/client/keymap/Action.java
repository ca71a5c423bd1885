package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.util.EnumUtil;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.client.action.ActionManager.ActionScope;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <div class="en">
 * Action in a {@link Keymap keymap}.
 * </div>
 *
 * <div class="de">
 * Aktionen in einer {@link Keymap keymap}.
 * </div>
 */
public class Action {
  public static final String CLIENT_KEYMAP_ACTIONS = "Action.KEYMAP_ACTIONS";

  private final String _actionId;
  private final ShortcutSet<Shortcut> _shortcutSet;
  private final List<ActionClass> _actionClasses;

  public Action(final String actionId) {
    _actionId = actionId;
    // A copy-on-write list lets getActionClasses and hasActionScope iterate while descriptors are
    // added or removed, without a ConcurrentModificationException.
    _actionClasses = new CopyOnWriteArrayList<ActionClass>();
    _shortcutSet = new ShortcutSet<Shortcut>();
  }

  public Action(final String actionId, final ActionClass actionClass, final Shortcut shortcut) {
    _actionId = actionId;
    _actionClasses = new CopyOnWriteArrayList<ActionClass>(Collections.singletonList(actionClass));
    _shortcutSet = new ShortcutSet<Shortcut>();
    _shortcutSet.add(shortcut);
  }

  /**
   * <div class="en">
   * Getter for the action ID. (i.e. "WysiwygWindow.BOLD")
   * @return the ID of the action.
   * </div>
   *
   * <div class="de">
   * Abfragen der Id der Aktion.
   * @return Die Id der Aktion.
   * </div>
   */
  public String getId() {
    return _actionId;
  }

  /**
   * <div class="en">
   * Gets a list of {@link ActionClass}.
   * Typically an action applies to a specific scope.
   * This scope is specified by the class descriptor.
   *
   * @return an immutable list of {@link ActionClass}.
   * </div>
   *
   * <div class="de">
   * Liest die Menge der {@link ActionClass}.
   * In der Regel wirkt eine Aktion in einem bestimmten Bereich.
   * Dieser Bereich wird durch den Klassendeskriptor definiert.
   *
   * @return eine {@link ActionClass} Liste, die nicht mehr veraendert werden kann.
   * </div>
   */
  public List<ActionClass> getActionClasses() {
    // This is a read-only view, not a copy, so later add or remove calls on the action show
    // through it.
    return Collections.unmodifiableList(_actionClasses);
  }

  /**
   * <div class="en">
   * Getter for the shortcut sequences to activate the action.
   *
   * @return All shortcuts which have been assigned to the action
   * </div>
   *
   * <div class="de">
   * Getter fuer die Tastenhierarchien zum Ausloesen der Aktion.
   *
   * @return Alle Tastenkuerzel, die der Aktion zugeordnet sind.
   * </div>
   */
  public ShortcutSet<Shortcut> getShortcutSet() {
    // The live set is returned, so callers can change the shortcuts of this action.
    return _shortcutSet;
  }

  void addShortcut(final Shortcut shortcut) {
    _shortcutSet.add(shortcut);
  }

  void removeShortcut(final Shortcut shortcut) {
    _shortcutSet.remove(shortcut);
  }

  void clearAllShortcuts() {
    _shortcutSet.clear();
  }

  /**
   * <div class="en">
   * Adds an {@link ActionClass} to the action definition.
   *
   * @param descriptor {@link ActionClass} to add.
   * </div>
   *
   * <div class="de">
   * Fuegt einen {@link ActionClass} hinzu.
   *
   * @param descriptor {@link ActionClass} hinzuzufuegen.
   * </div>
   */
  public void addClassDescriptor(final ActionClass descriptor) {
    _actionClasses.add(descriptor);
  }

  /**
   * <div class="en">
   * Removes an {@link ActionClass} from the action definition.
   *
   * @param descriptor {@link ActionClass} to remove.
   * </div>
   *
   * <div class="de">
   * Entfernt einen {@link ActionClass} von der Definition.
   *
   * @param descriptor {@link ActionClass} zu entfernen.
   * </div>
   */
  public void removeClassDescriptor(final ActionClass descriptor) {
    _actionClasses.remove(descriptor);
  }

  /**
   * An action with an empty ID is what isEmpty() recognizes, so this acts as a "no action" result.
   */
  static Action emptyAction() {
    return emptyAction("");
  }

  /**
   * An action created with a non-empty name here is not reported as empty by isEmpty().
   */
  static Action emptyAction(final String dummyName) {
    return new Action(dummyName);
  }

  /**
   * <div class="en">
   * @return <code>true</code> if the {@link #getId()} of this action is the empty string, otherwise <code>false</code>.
   * </div>
   *
   * <div class="de">
   * @return <code>true</code> wenn {@link #getId()} der leere String ist, sonst <code>false</code>.
   * </div>
   */
  public boolean isEmpty() {
    return "".equals(_actionId);
  }

  @SafeVarargs
  final boolean hasActionScope(final Enum<ActionScope>... scope) {
    for (final ActionClass actionClass : getActionClasses()) {
      for (final String scopeString : actionClass.getActionScopes()) {
        // Scope names stored as strings are matched against the enum constants ignoring case, so
        // "component" matches COMPONENT.
        if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(scopeString, scope))
          return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  <T extends Shortcut> T getShortcut(final T shortcut, final Class<T> type) {
    for (final Shortcut myShortcut : _shortcutSet) {
      // This matches when the stored shortcut is an instance of the requested type, including
      // instances of its subclasses.
      if (type.isInstance(myShortcut) && myShortcut.equals(shortcut)) {
        return (T)myShortcut;
      }
    }
    return null;
  }

  Set<ActionScope> getScopes() {
    final Set<ActionScope> result = EnumSet.noneOf(ActionScope.class);
    for (final ActionClass actionClass : getActionClasses()) {
      for (final ActionScope scope : actionClass.getTypedActionScopes()) {
        result.add(scope);
      }
    }
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof Action)) return false;

    final Action that = (Action) o;

    // A null ID throws NullPointerException here and in hashCode.
    if (!_actionId.equals(that._actionId)) return false;
    if (!_shortcutSet.equals(that._shortcutSet)) return false;
    if (!_actionClasses.equals(that._actionClasses)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = _actionId.hashCode();
    result = 31 * result + _shortcutSet.hashCode();
    result = 31 * result + _actionClasses.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Action");
    sb.append("{_actionId='").append(_actionId).append('\'');
    sb.append(", _shortcutSet=").append(_shortcutSet);
    sb.append(", _actionClasses=").append(_actionClasses);
    sb.append('}');
    return sb.toString();
  }

  /**
   * <div class="en">
   * Corresponds to a Java class name together with the {@link ActionScope scopes} of the action.
   * </div>
   *
   * <div class="de">
   * Gehoert zu einem Java-Klassennamen mit den {@link ActionScope Scopes} der Aktion.
   * </div>
   */
  public static class ActionClass {
    private final String _className;
    private final Set<String> _actionScopes;

    public ActionClass(final String className, final String actionScopes) {
      // Scopes are split on ',' only, with no trimming, so "a, b" produces " b", and valueOf then
      // rejects it.
      this(className, actionScopes.split(","));
    }

    public ActionClass(final String className, final String... actionScopes) {
      // An ordered set keeps the declared order of the scopes for getActionScopesString.
      this(className, new OrderDecoratingSet<String>(Arrays.asList(actionScopes)));
    }

    public ActionClass(final String className, final Set<String> actionScopes) {
      _className = className;
      final List<ActionScope> actionScopeList = Arrays.asList(ActionScope.values());
      for (final String scope : actionScopes) {
        // valueOf already throws IllegalArgumentException for an unknown name, before contains is
        // reached, so this explicit throw does not add a second check. Names are upper-cased with
        // the English locale so that a locale such as Turkish does not change letters like 'i'.
        if (!actionScopeList.contains(ActionScope.valueOf(scope.toUpperCase(Locale.ENGLISH)))) {
          throw new IllegalArgumentException("ActionScopes should be a least one of '" + Arrays.toString(ActionScope.values()) + '\'');
        }
      }
      _actionScopes = new OrderDecoratingSet<String>(actionScopes);
    }

    public String getClassName() {
      return _className;
    }

    public Set<String> getActionScopes() {
      return _actionScopes;
    }

    public Set<ActionScope> getTypedActionScopes() {
      final Set<String> scopes = getActionScopes();
      final Set<ActionScope> enumSet = EnumSet.noneOf(ActionScope.class);
      for (final String s : scopes) {
        // Stored names are converted back to enum constants using EnumUtil, not
        // ActionScope.valueOf.
        final ActionScope actionScope = EnumUtil.valueOf(ActionScope.class, s);
        enumSet.add(actionScope);
      }
      return enumSet;
    }

    public String getActionScopesString() {
      return _getActionScopesString();
    }

    private String _getActionScopesString() {
      final StringBuilder result = new StringBuilder(4);
      for (final Iterator<String> iterator = getActionScopes().iterator(); iterator.hasNext(); ) {
        final String scope = iterator.next();
        result.append(scope);
        // A comma goes only between entries. For example, {A, B} becomes "A,B".
        if (getActionScopes().size() > 1 && iterator.hasNext()) result.append(',');
      }
      return result.toString();
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("ActionClassDescriptor");
      sb.append("{_className='").append(_className).append('\'');
      sb.append(", _classScope='").append(_getActionScopesString()).append('\'');
      sb.append('}');
      return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof ActionClass)) return false;

      final ActionClass that = (ActionClass) o;

      if (!_className.equals(that._className)) return false;
      if (!_actionScopes.equals(that._actionScopes)) 
        return false;
      else if (_actionScopes.contains(ActionScope.COMPONENT.name()) || that._actionScopes.contains(ActionScope.COMPONENT.name())) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = _className.hashCode();
      // The hash keeps the equals/hashCode contract, because COMPONENT only makes equals stricter.
      result = 31 * result + _actionScopes.hashCode();
      return result;
    }
  }
}
