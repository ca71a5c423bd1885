/*
 * Describes one FS list gadget action: its command, i18n key and attributes, icon, keystroke and
 * display flags, plus mutable enabled, selected and locked state. Changes are announced to bean
 * property-change listeners under the BEAN_PROPERTY_* names. DefaultActionHandler finds a
 * descriptor by action command and forwards events to its actionPerformed. Properties can be read
 * and replaced as a string map.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;

import java.beans.PropertyChangeListener;
import java.util.Map;

public interface ActionDescriptor {
	@HideJavaDoc
	String BEAN_PROPERTY_UPDATE_STATE = "update-state";
	@HideJavaDoc
	String BEAN_PROPERTY_ENABLED = "enabled";
	@HideJavaDoc
	String BEAN_PROPERTY_SELECTED = "selected";
	@HideJavaDoc
	String BEAN_PROPERTY_ICON = "icon";
	@HideJavaDoc
	String BEAN_PROPERTY_I18N_ATTRIBUTES = "i18n-attributes";
	@HideJavaDoc
	String BEAN_PROPERTY_I18N = "i18n";

	String actionCommand();

	String i18n();

	String[] i18nAttributes();

	String icon();

	String keystroke();

	boolean enabled();

	void setEnabled(boolean enabled);

	void addPropertyChangeListener(final PropertyChangeListener listener);

	void removePropertyChangeListener(final PropertyChangeListener listener);

	void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue);

	/**
	 * DefaultActionHandler calls this for every provided action on each selection or
	 * editable-state change, before it updates the sub-form actions.
	 */
	void updateState(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel dataModel);

	void actionPerformed(final GadgetActionEvent context, final FsListDataModel dataModel);

	boolean installMiddleMouseClick();

	boolean showInPopupOnly();

	boolean showInSubForm();

	boolean disableInDetachedForm();

	boolean isLocked();

	boolean toggleMode();

	void setSelected(boolean selected);

	boolean selected();

	void lock(boolean lock);

	Map<String,String> properties();

	void properties(Map<String,String> props);

	Map<String, GomActionEntries.PropertyValue> availableProperties();

	boolean isGomConfigurable();
}
