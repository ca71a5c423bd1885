package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.service.permission.Priority;

/**
 * Permission definition editor.
 *
 */
@GomDoc(description = "Permission definition editor.", since = "3.1")
public class GomPermission extends AbstractGomFormElement {
  /**
   * Instances are serializable, so changing the fields requires a look at this version id.
   */
  private static final long serialVersionUID = 1L;
  public static final String TAG = "CMS_INPUT_PERMISSION";

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  private String _group;
  private Priority _priority;
  private YesNo _autoSave;
  private String _onLoad;
  private String _onSave;
  private String _onClick;
  private GomActivityEntries _activities;
  private GomScriptButtons _buttons;

  @GomDoc(description = "Activities definitions.", since = "3.1")
  public GomActivityEntries getActivities() {
    // Created lazily on first access, so callers always get a non-null list, even when the
    // configuration defines no activities.
    if(_activities == null) {
      _activities = new GomActivityEntries();
    }
    return _activities;
  }

  @GomDoc(description = "Script button definitions.", since = "3.1")
  public GomScriptButtons getButtons() {
    // Created lazily like the activities, so an absent button section reads as an empty list
    // rather than null.
    if(_buttons == null) {
      _buttons = new GomScriptButtons();
    }
    return _buttons;
  }

  @GomDoc(description = "The permission group.", since = "3.1")
  @Mandatory
  public String getGroup() {
    return _group;
  }

  public void setGroup(final String group) {
    _group = group;
  }

  @GomDoc(description = "Switch to turn auto save on or off.", since = "3.1")
  @Default(value = "NO")
  public YesNo getAutoSave() {
    return _autoSave;
  }

  public void setAutoSave(final YesNo autoSave) {
    _autoSave = autoSave;
  }

  @GomDoc(description = "Name of validation script to be executed on load.", since = "3.1")
  public String getOnLoad() {
    return _onLoad;
  }

  public void setOnLoad(final String onLoad) {
    _onLoad = onLoad;
  }

  @GomDoc(description = "Name of validation script to be executed on save.", since = "3.1")
  public String getOnSave() {
    return _onSave;
  }

  public void setOnSave(final String onSave) {
    _onSave = onSave;
  }

  @GomDoc(description = "Name of validation script to be executed on click.", since = "3.1")
  public String getOnClick() {
    return _onClick;
  }

  public void setOnClick(final String onClick) {
    _onClick = onClick;
  }

  @GomDoc(description = "Permission priority.", since = "3.1")
  @Default(value = "ALLOW")
  public Priority getPriority() {
    return _priority;
  }

  public void setPriority(final Priority priority) {
    _priority = priority;
  }

  /**
   * {@inheritDoc}
   */
  @GomDoc(description = "Always returns NO for content area lists.", since = "2.0")
  @Default("NO")
  @Deprecated
  @Override
  public YesNo getUseLanguages() {
    return YesNo.NO;
  }

  /**
   * Returns the priority of this permission. Return {@link Priority#ALLOW} if the
   * priority is not set, i.e. <code>null</code>.
   *
   * @return Returns the priority of this permission.
   * @see Priority
   * @see #getPriority()
   */
  public Priority priority() {
    // An unset priority is treated as ALLOW, matching the declared default of the property.
    if (getPriority() == null) {
      return Priority.ALLOW;
    }
    return getPriority();
  }

  /**
   * Returns whether automatic saving is enabled or disabled for this permission.
   * <p/>
   * Named {@code autoSave()}, not {@code isAutoSave()} or {@code getAutoSave()},
   * to prevent confusion with the {@link YesNo} property.
   *
   * @return Returns {@code true} if automatic saving is enabled, {@code false} otherwise.
   * @see #getAutoSave()
   */
  public boolean autoSave() {
    // Null and NO both yield false, so auto save is off unless explicitly set to YES.
    return getAutoSave() == YesNo.YES;
  }
}
