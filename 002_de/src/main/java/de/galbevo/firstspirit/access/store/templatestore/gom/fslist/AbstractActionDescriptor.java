/*
 * Base for list-gadget actions. It keeps an action's fixed identity (command and keystroke) and
 * its changeable display state (icon, text, text attributes, enabled, selected, toggle mode and
 * properties), and reports changes to listeners through one PropertyChangeSupport. Setters fire
 * their event before assigning the field. firePropertyChange turns a change whose new value equals
 * the old one into an "update-state" event. Subclasses supply updateState and actionPerformed,
 * while lock and setEnabled work together to keep a locked action disabled.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.forms.FormData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractActionDescriptor implements ActionDescriptor, Serializable {

	private static final long serialVersionUID = 2L;

	/**
	 * Sole identity of the descriptor: equals and hashCode use only this value, and the
	 * constructor rejects it when null or empty.
	 */
	protected final String _actionCommand;
	protected String _icon;
	protected String _i18n;
	protected final String _keystroke;
	/**
	 * Null until the first setEnabled call. enabled() reads null as false, and a first
	 * setEnabled(false) still fires "enabled" because null differs from false.
	 */
	protected Boolean _isEnabled;
	private final PropertyChangeSupport _propertyChangeSupport;

	private String[] _i18nAttributes;
	private Map<String, String> _properties;
	/* not serializable */
	protected transient Map<String, GomActionEntries.PropertyValue> _availableProperties;


	private volatile boolean _lock;
	private boolean _toggleMode;
	private boolean _isSelected;


	public AbstractActionDescriptor(final String actionCommand, final String icon, final String i18n, final String keystroke) {
		if (actionCommand == null || actionCommand.length() == 0) {
			throw new IllegalArgumentException("ActionCommand must be set. Was '" + actionCommand + "'.");
		}

		_propertyChangeSupport = new PropertyChangeSupport(this);
		_properties = new HashMap<String, String>();
		_availableProperties = new HashMap<String, GomActionEntries.PropertyValue>();
		_actionCommand = actionCommand;
		_icon = icon;
		_i18n = i18n;
		_keystroke = keystroke;
		_lock = false;
		_i18nAttributes = ArrayUtil.EMPTY_STRING_ARRAY;
		_isEnabled = null;
	}

	@Override
	public String actionCommand() {
		return _actionCommand;
	}

	@Override
	public String i18n() {
		return _i18n;
	}

	public void i18n(final String localizedMessage) {
		// The old value passed is always "", so an empty message is reported as "update-state" and
		// any other as an "i18n" change. A null message throws before the field changes.
		firePropertyChange("i18n", "", localizedMessage);
		_i18n = localizedMessage;
	}

	public void i18nAttributes(final String... i18nAttributes) {
		// Arrays compare by identity, so any new array fires "i18n-attributes" even with equal
		// contents. A copy is stored and the getter hands out another copy, so callers never share
		// the field.
		firePropertyChange("i18n-attributes", _i18nAttributes, i18nAttributes);
		_i18nAttributes = i18nAttributes.clone();
	}

	@Override
	public String[] i18nAttributes() {
		return _i18nAttributes.clone();
	}

	public void icon(final String icon) {
		firePropertyChange("icon", _icon, icon);
		_icon = icon;
	}

	@Override
	public String icon() {
		return _icon;
	}

	@Override
	public String keystroke() {
		return _keystroke;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// While locked the call is dropped with no event and no change, which is why lock(false)
		// unlocks before enabling.
		if (!isLocked()) {
			// The event goes out before the field is assigned, so a listener that calls enabled()
			// during it still sees the previous state.
			this.firePropertyChange("enabled", _isEnabled, enabled);
			_isEnabled = enabled;
		}
	}

	@Override
	public boolean enabled() {
		return _isEnabled == null ? false : _isEnabled;
	}

	@Override
	public abstract void updateState(final GadgetActionEvent.GadgetUIContext gadgetUIContext, final FsListDataModel listDataModel);

	@Override
	public abstract void actionPerformed(final GadgetActionEvent actionEvent, final FsListDataModel listDataModel);

	@Override
	public boolean installMiddleMouseClick() {
		return false;
	}

	@Override
	public boolean showInPopupOnly() {
		return false;
	}

	@Override
	public boolean showInSubForm() {
		return true;
	}

	@Override
	public boolean disableInDetachedForm() {
		return true;
	}

	@Override
	public boolean isLocked() {
		return _lock;
	}

	@Override
	public void lock(final boolean lock) {
		// Order matters: lock(true) disables then locks, and lock(false) unlocks before the
		// enable call; reversed, the enable call would be dropped.
		if (lock) {
			setEnabled(false);
			_lock = true;
		} else {
			_lock = false;
			setEnabled(true);
		}
	}

	@Override
	public boolean toggleMode() {
		return _toggleMode;
	}

	public void toggleMode(final boolean toggleMode) {
		_toggleMode = toggleMode;
	}

	@Override
	public void setSelected(final boolean selected) {
		// Fired directly rather than through firePropertyChange, so PropertyChangeSupport drops it
		// when the selection is unchanged instead of turning it into "update-state".
		_propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, "selected", _isSelected, selected));
		this._isSelected = selected;
	}

	@Override
	public boolean selected() {
		return _isSelected;
	}

	@Override
	public Map<String, String> properties() {
		// Callers get a read-only view, and the setter stores its own copy, so later edits to the
		// caller's map do not reach this descriptor.
		return Collections.unmodifiableMap(_properties);
	}

	@Override
	public void properties(final Map<String, String> properties) {
		_properties = new HashMap<String, String>(properties);
	}

	@Override
	public Map<String, GomActionEntries.PropertyValue> availableProperties() {
		// The field is transient, so after deserialization it is null and is replaced by an
		// immutable empty map; entries added before serialization are not restored.
		if (_availableProperties == null) {
			_availableProperties = Collections.emptyMap();
		}
		return _availableProperties;
	}

	@Override
	public boolean isGomConfigurable() {
		return true;
	}

	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		if (_propertyChangeSupport != null) {
			_propertyChangeSupport.addPropertyChangeListener(propertyName, WeakListeners.propertyChange(listener, this));
		}
	}

	@Override
	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		if (_propertyChangeSupport != null) {
			_propertyChangeSupport.addPropertyChangeListener(listener);
		}
	}

	public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		if (_propertyChangeSupport != null) {
			_propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}

	@Override
	public void removePropertyChangeListener(final PropertyChangeListener listener) {
		if (_propertyChangeSupport != null) {
			_propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	@Override
	public void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
		// Rejecting null here means setters such as icon(null) throw before they assign.
		if (newValue == null) {
			throw new IllegalStateException("Expected not null newValue.");
		}
		// An unchanged value becomes "update-state" with a null old value, which
		// PropertyChangeSupport always delivers; with equal old and new values it would drop the
		// event. Example: icon("a") while the icon is already "a" fires "update-state".
		if (newValue.equals(oldValue)) {
			_propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, "update-state", null, newValue));
		} else {
			_propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	protected static FormData safeGet(final int index, final FsListDataModel listModel) {
		// An index at or past the end gives null instead of an exception; a negative index still
		// goes to listModel.get.
		if (index < listModel.size()) {
			return listModel.get(index);
		}
		return null;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AbstractActionDescriptor)) {
			return false;
		}

		final AbstractActionDescriptor that = (AbstractActionDescriptor) o;

		// Only the command counts, compared case-sensitively, so descriptors of different
		// subclasses with the same command are equal.
		if (!_actionCommand.equals(that._actionCommand)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return _actionCommand.hashCode();
	}

	@Override
	@HideJavaDoc
	public String toString() {
		return "DefaultActionDescriptor" +
				"{_actionCommand='" + _actionCommand + '\'' +
				", _icon='" + _icon + '\'' +
				", _i18n='" + _i18n + '\'' +
				", _keystroke='" + _keystroke + '\'' +
				", _isEnabled=" + _isEnabled +
				", _propertyChangeSupport=" + _propertyChangeSupport +
				'}';
	}
}
