package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.Preset;
import de.galbevo.firstspirit.client.access.editor.Contrastable;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.EditorGuiXml;
import de.galbevo.firstspirit.client.access.editor.EditorValueChangedEvent;
import de.galbevo.firstspirit.client.access.editor.EditorValueListener;
import de.galbevo.firstspirit.client.access.editor.EndlessEditorLoopException;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.editorcomponent.InvalidInputException;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.MutableLineBorder;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButtonSmall;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class for <code>EditorGuis</code> which control the editing of a single value.
 */
public abstract class AbstractValueGuiEditor extends AbstractGuiEditor implements EditorValueListener
{
	// Constants for resource handling
	private static final String DELETE_DEFAULT = "fs-resource.fs.client.access.editor_DeleteDefault";
	private static final String ADOPT_DEFAULT = "fs-resource.fs.client.access.editor_AdoptDefault";
	private static final String RESTORE_DEFAULT = "fs-resource.fs.client.access.editor_RestoreDefault";
	private static final String COPY_FROM_DEFAULT = "fs-resource.fs.client.access.editor_CopyFromDefault";

	/**
	 * The property name for events that signal changes.
	 */
	public static final String CHANGE_PROPERTY = "change"; //$NON-NLS-1$

	/**
	 * The icon type for select buttons.
	 */
	public static final int ICON_SELECT = 0;

	/**
	 * The icon type for reset buttons.
	 */
	public static final int ICON_ERASE = 1;

	/**
	 * The icon type for GoTo buttons.
	 */
	public static final int ICON_GOTO = 2;

	/**
	 * The icon type for GotoDataSet buttons.
	 */
	public static final int ICON_GOTO_DATASET = 3;

	/**
	 * The icon type for Upload buttons.
	 */
	public static final int ICON_UPLOAD = 4;

	/**
	 * Marker passed to visualizeDifference to end the difference view. It never equals a real
	 * reference value.
	 */
	private static final Object OFF = new Object();

	/**
	 * Set of event listeners.
	 */
	private final Set<PropertyChangeListener> _listeners = new ConcurrentHashSet<PropertyChangeListener>();

	/**
	 * The flag which specifies whether the input value has changed.
	 */
	private boolean _changed = false;

	/**
	 * Flag which specifies whether this GUI is (still) up to date with DataObject.
	 */
	private boolean _saved = true;

	/**
	 * The <code>GomEditorGuiXml</code> from where the editor has been created.
	 */
	private EditorGuiXml _guiXml;

	/**
	 * This is used as an internal cache to store the available editor languages.
	 */
	private ArrayList<Language> _editorLanguages;

	/**
	 * The editor's <code>EditorFrame</code>.
	 */
	private EditorFrame _frame;

	/**
	 * Whether the default value is kept instead of an own value.
	 */
	private boolean _keepDefault;

	/**
	 * The use / keep default value button.
	 */
	private StoreHoverButton _switchButton;

	private boolean _showsDifference;
	private boolean _isDifferent;
	private Preset _preset;

	@Override
	public void init(GuiHost host, GomElement element, EditorValue<?> value, Language language)
	{
		super.init(host, element, value, language);
		final GomFormElement form = getEditorValue().getForm();
		this._preset = form.preset();

		startListeningToEditor();
	}

	/**
	 * turns locking on and off
	 *
	 * @param lock either on or off
	 */
	@Override
	public void setLock(boolean lock)
	{
		super.setLock(lock);
		if (_frame != null) {
			_frame.setEnabled(lock);
		}
	}

	protected void startListeningToEditor()
	{
		getEditorValue().addEditorValueListener(this);
	}

	protected void stopListeningToEditor()
	{
		getEditorValue().removeEditorValueListener(this);
	}

	@Override
	public void editorValueChanged(EditorValueChangedEvent event)
	{
		// A language-independent value reloads on every change event. A language-dependent one
		// reloads only for events about the language this editor shows.
		if (!getEditorValue().isLanguageDependent() || getLanguage().equals(event.getLanguage())) {
			copy(event.getLanguage());
		}
	}

	@Override
	public final void load(Language language)
	{
		// The GUI is rebuilt only for a real switch to a different non-null language. undo() then
		// reloads the value for that language and throws away edits still pending in the old one.
		if (language != null && !language.equals(getLanguage())) {
			setLanguage(language);
			setBorderTitle(getLabel());
			adaptGui();
			undo();
		}
	}

	protected void adaptGui()
	{
		// may be overwritten
	}

	/**
	 * Return true, if editor should always be saved.
	 *
	 * @return Return true, if editor should always be saved.
	 */
	protected boolean savesAlways()
	{
		return false;
	}

	@Override
	public final void save()
	{
		// Nothing is written while the default is kept, because the value must stay unset so the
		// default keeps applying. Nothing is written while a difference is shown either, since the
		// GUI then only holds a comparison view. Otherwise a write happens only when the GUI
		// changed or the subclass asks for a save every time.
		if ((savesAlways() || hasChanged()) && !_keepDefault && !_showsDifference) {
			try {
				validate();
				// Listening stops during the write so that the change this editor makes to its own
				// value does not come back through editorValueChanged and call copy, which would
				// reload the GUI in the middle of a save. The finally block starts listening again
				// whether or not the save succeeded.
				stopListeningToEditor();
				save(getLanguage());
			} catch (InvalidValueException ex) {
				if (Logging.isTraceEnabled(getClass())) {
					Logging.logTrace(ex.toString(), ex, getClass());
				}

				// A failed validation becomes an AbortException, so a caller of save() sees only
				// that exception and never the checked InvalidValueException.
				throw new AbortException(ex);
			} finally {
				startListeningToEditor();
			}
		}
	}

	@Override
	public abstract void validate() throws InvalidValueException;

	protected boolean isValid()
	{
		try {
			validate();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	protected boolean hasDefault()
	{
		final EditorValue<?> value = getEditorValue();
		// When the value itself is the default, the switch button is shown only if the subclass
		// does not offer its own erase button.
		if (value.isDefault()) {
			return !providesErasure();
		}

		final GomFormElement form = value.getForm();
		if (form == null) {
			return false;
		}

		final EditorValue<?> defaultValue = form.getDefaultValue();

		// A default counts if it is set either for the current language or for SOLE_LANGUAGE. This
		// covers language-independent defaults.
		return defaultValue != null && (defaultValue.isSet(getLanguage()) || defaultValue.isSet(EditorValue.SOLE_LANGUAGE));
	}

	/**
	 * Returns true, if this editor wants to provide an erase button and hence will not use the default switch button.
	 */
	protected boolean providesErasure()
	{
		return false;
	}

	private void setKeepDefault(boolean keepDefault)
	{
		_keepDefault = keepDefault;
		updateDefaultState();
	}

	private boolean visualizeDefault()
	{
		// The default is shown as kept only on ordinary values. When the value itself is the
		// default there is nothing to tell apart.
		return _keepDefault && !getEditorValue().isDefault();
	}

	@Override
	public final void undo()
	{
		// A shown difference is cleared first, so that the reloaded value is drawn with its normal
		// state color and not the DIFFERS color.
		visualizeDifference(OFF);
		copy(getLanguage());
		resetChanged();
		// This must come last. copy and resetChanged both call setChanged, which forces
		// keepDefault to false. The default is kept only when one exists and this language holds
		// no value of its own.
		setKeepDefault(hasDefault() && !getEditorValue().isSet(getLanguage()));
	}

	@Override
	public final void copy(Language from)
	{
		// Change events stay blocked while the GUI is refilled from the value, so that widget
		// updates are not taken as edits by the user. setChanged(true) then marks the reload as a
		// change of its own.
		preventChangeEvents(true);
		try {
			adopt(from);
			setChanged(true);
		} finally {
			preventChangeEvents(false);
		}
	}

	protected abstract void save(Language language) throws InvalidValueException;

	protected abstract void adopt(Language language);

	protected void focusRequested()
	{
		// to be overridden
	}

	@Override
	public final void visualizeDifference(Object referenceValue)
	{
		// OFF is compared by identity and has no other use. Asking to switch off a difference that
		// is not shown returns early, without resetting anything or repainting.
		if (referenceValue == OFF && !_showsDifference) {
			return;
		}

		resetDifference();
		if (referenceValue == OFF) {
			_showsDifference = false;
			_isDifferent = false;
		} else {
			_showsDifference = true;
			_isDifferent = computeDifference(referenceValue);
		}

		visualizeState();
	}

	/**
	 * Method for resetting previous difference visualization
	 */
	protected void resetDifference()
	{
		// to be overridden
	}

	/**
	 * Compute whether the findings are different to the referenceValue
	 *
	 * @param referenceValue the reference value to compare against
	 */
	@SuppressWarnings("unchecked")
	public boolean computeDifference(Object referenceValue)
	{
		final EditorValue<?> editorValue = getEditorValue();
		if (editorValue instanceof Contrastable) {
			// The value counts as different as soon as any entry reports a modification other than
			// NONE. An empty difference list counts as equal.
			final List<Difference> differences = ((Contrastable) editorValue).contrastWith(getLanguage(), referenceValue);
			for (Difference diff : differences) {
				if (!Modification.NONE.equals(diff.getModification())) {
					return true;
				}
			}
			return false;
		} else {
			final Object value = editorValue.get(getLanguage());
			// Without Contrastable the comparison uses plain equality, so two null values count as
			// equal.
			return !Objects.equal(value, referenceValue);
		}
	}

	/**
	 * Informs whether this GUI has been changed.
	 *
	 * @return true if this GUI has been changed
	 */
	@Override
	public boolean hasChanged()
	{
		return _changed;
	}

	/**
	 * Notifies logic that this GUI has been changed. Called when a change has been made outside of the GUI. Does induce full validation on the logic side (may
	 * result in EditorValue change and hence flush to dataset).
	 */
	public void beChanged()
	{
		setChanged(true);
	}

	/**
	 * Specifies whether this value control implementation has been changed.
	 *
	 * @param changed the changed state
	 */
	protected void setChanged(boolean changed)
	{
		setChanged(changed, true);
	}

	/**
	 * Specifies whether this value control implementation has been changed. Offers the possibility to keep immediate change notification events from firing.
	 *
	 * @param changed the changed state
	 * @param fire should an event be fired
	 */
	protected void setChanged(boolean changed, boolean fire)
	{
		_changed = changed;
		setSaved(false);
		if (fire) {
			fireValueChange(new GuiEditorChangeEvent(changed));
		}

		// Any explicit change, including a reset to unchanged, ends the keep-default mode. undo()
		// therefore sets keepDefault only after resetChanged, because called earlier it would be
		// cleared again at once.
		setKeepDefault(false); // keepDefault is positively false, if changed is either true or false.
		visualizeState();
	}

	/**
	 * Informs whether this GUI is up to date.
	 *
	 * @return true, if this GUI is up to date
	 */
	public boolean isSaved()
	{
		return _saved;
	}

	/**
	 * Specifies whether this GUI is up to date.
	 *
	 * @param saved true, if this GUI is up to date
	 */
	protected void setSaved(boolean saved)
	{
		_saved = saved;
	}

	/**
	 * Resets the "changed" flag.
	 */
	@Override
	public void resetChanged()
	{
		setChanged(false);
	}

	@Override
	@Deprecated
	public void checkInput() throws InvalidInputException
	{
		try {
			validate();
		} catch (InvalidValueException ex) {
			throw new InvalidInputException(getEditorComponent(), getLanguage().getAbbreviation(), ex.getMessage(), getLabel());
		}
	}

	protected State getState()
	{
		// Order of precedence: a shown difference wins over validity and default. A null result
		// means the basic color is used.
		if (_showsDifference) {
			return _isDifferent ? State.DIFFERS : null;
		} else if (isValid()) {
			return visualizeDefault() ? State.DEFAULT : null;
		} else {
			return State.ERROR;
		}
	}

	protected Color getStateColor()
	{
		final State state = getState();
		return state == null ? getBasicColor() : state.getColor();
	}

	protected void visualizeState()
	{
		if (_frame != null) {
			_frame.setFrame(getStateColor());
		}
	}

	/**
	 * Fires a <code>PropertyChangeEvent</code> to the <code>PropertyChangeListener</code>s.
	 *
	 * @param oldValue old value
	 * @param newValue new value
	 */
	protected void fireValueChange(Object oldValue, Object newValue)
	{
		fireValueChange(new PropertyChangeEvent(this, CHANGE_PROPERTY, oldValue, newValue));
	}

	/**
	 * Fires a <code>PropertyChangeEvent</code> to the <code>PropertyChangeListener</code>s.
	 *
	 * @param event a <code>PropertyChangeEvent</code> object
	 */
	protected void fireValueChange(PropertyChangeEvent event)
	{
		for (PropertyChangeListener listener : _listeners) {
			listener.propertyChange(event);
		}
	}

	@Override
	public void addChangeListener(PropertyChangeListener listener)
	{
		_listeners.add(listener);
	}

	@Override
	public void removeChangeListener(PropertyChangeListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Implements the {@link PropertyChangeListener} and retrieves the change of the {@link #_changed} field. Therefore it is quite simple, it checks whether the
	 * event is a GuiEditorChangeEvent and sets the {@link #_changed} field accordingly.
	 *
	 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		if (event instanceof GuiEditorChangeEvent && ((GuiEditorChangeEvent) event).hasChanged()) {
			// The listener is notified with fire=false. If it fired again, two editors listening
			// to each other would bounce the event back and forth without end.
			setChanged(true, false); // mark the element as changed, but avoid infinite loop
		}
	}

	protected class GuiEditorChangeEvent extends PropertyChangeEvent
	{
		GuiEditorChangeEvent(boolean pChanged)
		{
			// The old value is always the negation of the new one, so PropertyChangeEvent never
			// treats the event as having no change and never drops it.
			super(AbstractValueGuiEditor.this, CHANGE_PROPERTY, !pChanged, pChanged);
		}

		public boolean hasChanged()
		{
			// The cast is valid because the constructor always stores a Boolean as the new value.
			return (Boolean) getNewValue();
		}

		@Override
		public String toString()
		{
			return "(source='" + getSource() + "', old='" + getOldValue() + "', new='" + getNewValue() + "')";
		}
	}

	/**
	 * @return the list with all available editor languages
	 */
	protected List<Language> getEditorLanguages()
	{
		// The languages are read once and cached for the life of the editor. Later changes to the
		// editor's languages are not picked up.
		if (_editorLanguages == null) {
			_editorLanguages = new ArrayList<Language>(getEditorValue().getEditorLanguages().values());
		}
		return _editorLanguages;
	}

	/**
	 * Returns either the value of the requested attribute or an empty string. If the GuiXml has several child nodes (each representing a language), the entry
	 * valid for the GUI language or the current editor language is taken; otherwise the attribute of the GuiXml element itself is used.
	 *
	 * @param requestedAttribute the attribute that should be returned
	 * @param requestedNode the name of the node
	 *
	 * @return requested attribute
	 */
	@Deprecated
	protected String getLanguageInfo(String requestedAttribute, String requestedNode)
	{
		Node curNode;
		String result = ""; // simple initialization
		String value;
		boolean validValue;

		final Element guiXml = getEditorValue().getGuiXml();

		// check for GuiXml or stop here
		final Node firstChild = guiXml.getFirstChild();
		if (firstChild == null) {
			// A guiXml without children is read directly. A missing attribute gives an empty
			// string, never null.
			return XmlUtilities.getAttribute(guiXml, requestedAttribute, "");
		}

		final String guiLanguage = CMSResourceBundle.getLocale().getLanguage();
		final String storeLanguage = getLanguage().getAbbreviation();

		Node firstOrGuiLangMatch = null;
		Node tmpStoreLangNode = null;
		Node tmpAnyLangNode = null;

		// else analyze all lang nodes for valid info
		curNode = firstChild;
		while (curNode != null) {
			// With GUI-language mode on, a node named requestedNode in the GUI language that has a
			// non-empty attribute is returned right away. Any other element in the GUI language
			// with the attribute is remembered as the preferred fallback.
			if (getHost().useGUILanguage()) {
				if (curNode.getNodeName().equals(requestedNode)) {
					// prefer nodes with the requested name, the gui language and the requested attribute set
					final String nodeLanguage = XmlUtilities.getAttribute(curNode, "lang", "");
					if (nodeLanguage.equalsIgnoreCase(guiLanguage)) {
						// found a matching node(validate criteria: requested attribute)
						value = XmlUtilities.getAttribute(curNode, requestedAttribute, "");
						validValue = !"".equals(value);
						if (validValue) {
							return value;
						}
						// Else: ignore this not valid node (and search for other ones)
					}
				}

				// no fitting node found, now search for just any node which meets the requirements
				if (curNode instanceof Element) {
					final String nodeLanguage = XmlUtilities.getAttribute(curNode, "lang", "");
					if (nodeLanguage.equalsIgnoreCase(guiLanguage)) {
						// found a matching node(validate criteria: requested attribute)
						value = XmlUtilities.getAttribute(curNode, requestedAttribute, "");
						validValue = !"".equals(value);
						if (validValue) {
							firstOrGuiLangMatch = curNode;
						}
						// Else: ignore this not valid node and continue search
					}
				}
			}

			// Each fallback slot is overwritten on every match, so the last matching sibling wins,
			// not the first. Empty attribute values are skipped in every slot.
			if (curNode.getNodeName().equals(requestedNode)) {
				// prefer nodes with (corresponding) storeLang-attributes and requested attribute set
				final String nodeLanguage = XmlUtilities.getAttribute(curNode, "lang", "");
				if (nodeLanguage.equalsIgnoreCase(storeLanguage)) {
					// found a matching node(validate criteria: requested attribute)
					value = XmlUtilities.getAttribute(curNode, requestedAttribute, "");
					validValue = !"".equals(value);
					if (validValue) {
						tmpStoreLangNode = curNode;
					}
					// Else: ignore this not valid node and continue search
				}
			}

			// second best: any element with the store language and the requested attribute set
			if (curNode instanceof Element) {
				final String nodeLanguage = XmlUtilities.getAttribute(curNode, "lang", "");
				if (nodeLanguage.equalsIgnoreCase(storeLanguage)) {
					// found a matching node(validate criteria: requested attribute)
					value = XmlUtilities.getAttribute(curNode, requestedAttribute, "");
					validValue = !"".equals(value);
					if (validValue) {
						tmpAnyLangNode = curNode;
					}
					// Else: ignore this not valid node and continue search
				}
			}

			curNode = curNode.getNextSibling();
		}

		if (firstOrGuiLangMatch != null) {
			// best: use the last element matching the gui language
			result = XmlUtilities.getAttribute(firstOrGuiLangMatch, requestedAttribute, "");
		} else if (tmpStoreLangNode != null) {
			// second best: use attributes from a StoreLang-node(if there are such)
			result = XmlUtilities.getAttribute(tmpStoreLangNode, requestedAttribute, "");
		} else if (tmpAnyLangNode != null) {
			// third best: use attributes if there is a node with valid result for current store-language
			result = XmlUtilities.getAttribute(tmpAnyLangNode, requestedAttribute, "");
		} else {
			// if there is no matching lang node use the attribute of guiXml itself (or empty String, if none available)
			result = XmlUtilities.getAttribute(guiXml, requestedAttribute, "");
		}

		return result;
	}

	@Deprecated
	protected String getLanguageInfo(String requestedAttribute)
	{
		return getLanguageInfo(requestedAttribute, null);
	}

	/**
	 * possible types are ICON_SELECT/ICON_ERASE/ICON_GOTO/ICON_GOTO_DATASET/ICON_UPLOAD
	 *
	 * @param type one of the possible types
	 *
	 * @return the appropriate image icon
	 */
	public ImageIcon getIcon(int type)
	{
		if (type == ICON_SELECT) {
			return GUIResources.getIcon(getStoreType(), "select");
		} else if (type == ICON_ERASE) {
			return GUIResources.getIcon(getStoreType(), "erase");
		} else if (type == ICON_GOTO) {
			return IconLibrary.goToMediaStore;
		} else if (type == ICON_UPLOAD) {
			return IconLibrary.uploadPicture;
		} else if (type == ICON_GOTO_DATASET) {
			return IconLibrary.goToDataSet;
		} else {
			throw new IllegalArgumentException("(editor:" + this.getClass().getName() + //$NON-NLS-1$
					") - the requested icon type '" + type + "' is wrong !!"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Borders">
	enum State
	{
		/**
		 * DIFFERS uses the colour 0xFFC800. DEFAULT takes the basic template-store colour.
		 */
		ERROR(Color.RED), DEFAULT(GUIResources.getColor(Store.Type.TEMPLATESTORE, "basic")), DIFFERS(new Color(0xFFC800));

		private Color _color;

		State(Color pColor)
		{
			_color = pColor;
		}

		public Color getColor()
		{
			return _color;
		}

	}

	protected static class StateBorder extends CompoundBorder
	{
		/**
		 * _state starts as ERROR whatever colour the constructor was given. getState therefore
		 * does not match the drawn colour until setState is called.
		 */
		private State _state = State.ERROR;

		StateBorder(Border border, State state)
		{
			super(new MutableLineBorder(state.getColor(), 1), border);
		}

		public State getState()
		{
			return _state;
		}

		public void setState(State state)
		{
			_state = state;
			((MutableLineBorder) getOutsideBorder()).setFrameColor(_state.getColor());
		}

	}

	protected static class StateLineBorder extends CompoundBorder
	{
		private State _state = State.ERROR;

		StateLineBorder(Border border, State state)
		{
			// The insets are 0, 5, 0, 0, which draws only a 5-pixel bar along the top edge and no
			// full outline.
			super(new MutableLineBorder(state.getColor(), 0, 5, 0, 0), border);
		}

		public State getState()
		{
			return _state;
		}

		public void setState(State state)
		{
			_state = state;
			((MutableLineBorder) getOutsideBorder()).setFrameColor(_state.getColor());
		}

	}

	protected void setBorderTitle(String title)
	{
		if (_frame != null) {
			_frame.setTitle(title);
		}
	}

	protected void setStateBackground(JComponent component)
	{
		if (component == null) {
			return;
		}
		final Border border = component.getBorder();
		final boolean stateBorder = border instanceof StateLineBorder;
		if (visualizeDefault()) {
			if (stateBorder) {
				((StateLineBorder) border).setState(State.DEFAULT);
			} else {
				component.setBorder(new StateLineBorder(border, State.DEFAULT));
				component.repaint();
			}
		} else {
			if (stateBorder) {
				// Leaving the default state removes the wrapper and puts back the component's
				// original border.
				component.setBorder(((StateLineBorder) border).getInsideBorder());
				component.repaint();
			}
		}
	}

	protected void setStateBorder(JComponent component)
	{
		if (component == null) {
			return;
		}
		final Border border = component.getBorder();
		final boolean stateBorder = border instanceof StateBorder;
		if (visualizeDefault()) {
			if (stateBorder) {
				((StateBorder) border).setState(State.DEFAULT);
			} else {
				component.setBorder(new StateBorder(border, State.DEFAULT));
				component.repaint();
			}
		} else {
			try {
				// Outside the default state, validity decides the outcome: a valid value removes
				// the state border, and an invalid one shows it in red.
				validate();
				if (stateBorder) {
					component.setBorder(((StateBorder) border).getInsideBorder());
					component.repaint();
				} // else we are fine
			} catch (InvalidValueException ex) {
				if (stateBorder) {
					((StateBorder) border).setState(State.ERROR);
				} else {
					component.setBorder(new StateBorder(border, State.ERROR));
					component.repaint();
				}
			}
		}
	}

	// </editor-fold>

	/**
	 * Since it is hard to reverse the frame back and forth between layouts, it is written for each editor that wishes to use a frame.
	 *
	 * @param editorComponent the components to frame
	 * @param preferredWidth the preferred size to use
	 * @param labeledFrame do we want a caption?
	 *
	 * @return a bordered editor's frame
	 */
	protected EditorFrame getFrame(final JComponent editorComponent, final int preferredWidth, boolean labeledFrame)
	{
		// A new frame is built only when none exists yet or a different component is framed.
		// labeledFrame counts only at that moment, so a later call with a different flag but the
		// same component gets the old frame back.
		if (_frame == null || _frame.getEditorComponent() != editorComponent) {
			if (labeledFrame) {
				_frame = new LabeledEditorFrame(editorComponent, preferredWidth);
			} else {
				_frame = new InlineEditorFrame(editorComponent, preferredWidth);
			}
			// The switch button is added only if a default existed when the frame was built. It is
			// added as a controlled tool, so setLock enables and disables it.
			if (hasDefault()) {
				final StoreHoverButton button = getDefaultSwitch();
				_frame.addTool(button, true);
			}
		}
		return _frame;
	}

	private StoreHoverButton getDefaultSwitch()
	{
		if (_switchButton == null) {
			final AbstractAction action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					switchDefault();
				}
			};
			// The large button is used only when a label component exists, and the small variant
			// otherwise. The icon choice follows the same rule.
			if (getLabelComponent() != null) {
				_switchButton = new StoreHoverButton(action, getStoreType(), getDefaultIcon());
			} else {
				_switchButton = new StoreHoverButtonSmall(action, getStoreType(), getDefaultIcon());
			}
			updateDefaultState();
		}
		return _switchButton;
	}

	private Icon getDefaultIcon()
	{
		return getLabelComponent() != null ? IconLibrary.defaultValue : IconLibrary.defaultValueSmall;
	}

	private Icon getDeleteIcon()
	{
		return getLabelComponent() != null ? IconLibrary.clearField : IconLibrary.clearFieldSmall;
	}

	protected void switchDefault()
	{
		if (_keepDefault) {
			// Leaving keep-default: the shown default is copied into the value as its own value,
			// so it is saved on the next save(). setChanged already clears keepDefault, so the
			// next call only refreshes the button.
			setChanged(true);
			setKeepDefault(false);
			try {
				((EditorValue) getEditorValue()).assimilate(getLanguage(), getEditorValue().get(getLanguage()));
			} catch (InvalidValueException e) {
				Logging.logError("Failed to set the very own default value for '" + getName() + "'!", getClass());
			}
		} else if (useDefault()) {
			setKeepDefault(true);
		}
	}

	private boolean useDefault()
	{
		// Confirmation is asked for only when an own value would be lost, that is when the GUI
		// changed or the language holds a value. Wording depends on whether the preset copies the
		// default or resets to it.
		if (!getEditorValue().isDefault() && (hasChanged() || getEditorValue().isSet(getLanguage()))) {
			final String title;
			final String message;
			if (_preset.isCopy()) {
				title = getResource("fs-resource.fs.client.access.editor_CopyFromDefaultTitle");
				message = getResource("fs-resource.fs.client.access.editor_CopyFromDefaultMessage");
			} else {
				title = getResource("fs-resource.fs.client.access.editor_ResetToDefaultTitle");
				message = getResource("fs-resource.fs.client.access.editor_ResetToDefaultMessage");
			}

			// -5: the dialog was cancelled
			if (CMSDialog.showOkCancelDialog(getOwnerFrame(), title, message) == CMSDialog.CANCEL) {
				return false;
			}
		}

		getEditorValue().clear(getLanguage());
		copy(getLanguage());
		// Keep-default mode is entered only if clearing really left the language unset.
		return !getEditorValue().isSet(getLanguage());
	}

	private void updateDefaultState()
	{
		// Nothing happens to the button before it exists, but the state colour is refreshed in
		// every case.
		if (_switchButton != null) {
			if (getEditorValue().isDefault()) {
				_switchButton.setStoreType(Store.Type.TEMPLATESTORE);
				// When the value itself is the default, the button becomes a delete action. It is
				// disabled while the default is kept, because nothing is left to delete.
				_switchButton.setEnabled(!_keepDefault);
				_switchButton.setIcon(getDeleteIcon());
				_switchButton.setToolTipText(getResource(DELETE_DEFAULT));
			} else {
				if (_keepDefault) {
					_switchButton.setStoreType(getStoreType());
					_switchButton.setToolTipText(getResource(ADOPT_DEFAULT));
				} else {
					_switchButton.setStoreType(Store.Type.TEMPLATESTORE);
					_switchButton.setToolTipText(getResource(_preset.isCopy() ? COPY_FROM_DEFAULT : RESTORE_DEFAULT));
				}
				_switchButton.setIcon(getDefaultIcon());
			}
		}
		visualizeState();
	}

	/**
	 * This i a simple implementation for an intermediate panel to hold labels and the like in case one wants frames.
	 */
	public abstract class EditorFrame extends JPanel
	{

		/**
		 * The editor component which is framed by this toolbar.
		 */
		final JComponent _editorComponent;

		/**
		 * The preferred width needed by the editor component.
		 */
		final int _preferredWidth;

		/**
		 * The toolbar for more complex editors.
		 */
		JPanel _toolbar;

		/**
		 * The components that are controlled by {@link AbstractValueGuiEditor#setLock(boolean)}.
		 */
		final Set<Component> _controlled;

		/**
		 * Constructs the toolbar for a more complex editor.
		 *
		 * @param editorComponent the component which is surrounded by this frame
		 * @param preferredWidth the preferred width needed by the editorComponent
		 */
		public EditorFrame(JComponent editorComponent, int preferredWidth)
		{
			this._editorComponent = editorComponent;
			this._preferredWidth = preferredWidth;
			this._controlled = new HashSet<Component>();
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e)
				{
					focusRequested();
				}
			});
		}

		/**
		 * Returns the editor component which is framed by this instance.
		 *
		 * @return the editor component which is framed by this instance
		 */
		JComponent getEditorComponent()
		{
			return _editorComponent;
		}

		/**
		 * (De)activates the controlled components in this tool bar. A successor may override this method in order to skip components that should always be enabled.
		 *
		 * @param enabled the components to modify
		 *
		 * @see AbstractValueGuiEditor#setLock(boolean)
		 * @see #addTool(Component, boolean)
		 */
		@Override
		public void setEnabled(boolean enabled)
		{
			for (Component component : _controlled) {
				component.setEnabled(enabled);
			}
		}

		/**
		 * Adds a tool to the tool bar.
		 *
		 * @param tool the component to add
		 * @param enabled whether this component is (de)activated by {@link #setEnabled(boolean)}
		 */
		public void addTool(Component tool, boolean enabled)
		{
			addTool(tool);
			if (enabled) {
				_controlled.add(tool);
			}
		}

		/**
		 * Adds the specified tool to the tool bar without controlling it anymore.
		 *
		 * @param component the component to add
		 */
		abstract void addTool(Component component);

		/**
		 * Sets a frame around the editor controls to indicate the editor's state.
		 *
		 * @param color the frame's color
		 *
		 * @return <code>true</code> if the color was actually set, <code>false</code> if it remained the same
		 */
		public abstract boolean setFrame(Color color);

		/**
		 * Sets the background color of the editor's label.
		 *
		 * @param color the label's background color
		 *
		 * @return <code>true</code> if the color was actually set, <code>false</code> if it was not changed
		 */
		public abstract boolean setLabel(Color color);

		/**
		 * Sets the title of the frame.
		 *
		 * @param title the frame's title
		 */
		public abstract void setTitle(String title);

		@Override
		public Dimension getPreferredSize()
		{
			final Dimension result = super.getPreferredSize();
			// Both branches return the same size, so fillsHorizontally has no effect on the
			// result.
			if (fillsHorizontally()) {
				return result; // is maximized -> just place it
			}
			return result;
		}

		@Override
		public Dimension getMinimumSize()
		{
			final Dimension result = getPreferredSize();
			// The minimum keeps the preferred height but fixes the width at 200 pixels, whatever
			// the preferredWidth was.
			result.width = 200;
			return result;
		}

		@Override
		public Dimension getMaximumSize()
		{
			return super.getMaximumSize();
		}
	}

	/**
	 * The <code>EditorFrame</code> variant for editors which present a label.
	 */
	class LabeledEditorFrame extends EditorFrame
	{
		/**
		 * The label of the frame.
		 */
		JLabel _captionLabel;

		/**
		 * The frame's border for turning it colored.
		 */
		MutableLineBorder _frameBorder;

		/**
		 * Constructs the <code>EditorFrame</code> for labeled editors.
		 *
		 * @param editorComponent the component which is surrounded by this frame
		 * @param preferredWidth the preferred width needed by the editorComponent
		 */
		public LabeledEditorFrame(JComponent editorComponent, int preferredWidth)
		{
			super(editorComponent, preferredWidth);

			// base label, a caption of the editor
			this._captionLabel = new JLabel(getLabel());
			Font f = _captionLabel.getFont().deriveFont(Font.BOLD);
			_captionLabel.setFont(f);

			// toolbar as framed tip
			_toolbar = new OpaquePanel() {
				@Override
				public Dimension getMaximumSize()
				{
					final Dimension result = getPreferredSize();
					return result;
				}

				@Override
				public Dimension getPreferredSize()
				{
					final Dimension result = super.getPreferredSize();
					// The toolbar is always the caption height plus 9 pixels. Its maximum equals
					// its preferred size, so BoxLayout never stretches it.
					result.height = _captionLabel.getMinimumSize().height + 9;
					return result;
				}
			};
			_toolbar.setBorder(BorderFactory.createEmptyBorder());
			_toolbar.setLayout(new BoxLayout(_toolbar, BoxLayout.X_AXIS));
			_toolbar.setAlignmentY(JPanel.CENTER_ALIGNMENT);
			_toolbar.setBackground(getBasicColor());
			addTool(Box.createRigidArea(new Dimension(5, 1)), false);
			addTool(_captionLabel, false);
			addTool(Box.createGlue(), false);

			// frame itself
			_frameBorder = new MutableLineBorder(getFrameColor(), 1);
			setBorder(_frameBorder);
			if (getTooltip() != null) {
				setToolTipText(getTooltip());
			}
			setLayout(new BorderLayout());
			add(_toolbar, BorderLayout.NORTH);
			add(editorComponent, BorderLayout.CENTER);
			// The frame passes isLocked() straight on as the enabled flag. setLock does the same
			// with its argument.
			setEnabled(isLocked());
		}

		/**
		 * Assigns the frame color to the toolbar.
		 *
		 * @param color the frame's color
		 *
		 * @return <code>true</code> if the toolbar was actually repainted
		 */
		@Override
		public boolean setFrame(Color color)
		{
			return setToolbar(color);
		}

		/**
		 * Assigns the frame color to the toolbar.
		 *
		 * @param color the frame's color
		 *
		 * @return <code>true</code> if the toolbar was actually repainted
		 */
		private boolean setToolbar(Color color)
		{
			if (_toolbar != null && !_toolbar.getBackground().equals(color)) {
				_toolbar.setBackground(color);
				_toolbar.repaint();
				return true;
			}
			return false;
		}

		@Override
		void addTool(Component component)
		{
			_toolbar.add(component);
		}

		/**
		 * Assigns the label color to the toolbar.
		 *
		 * @param color the lable color
		 *
		 * @return <code>true</code> if the toolbar's background was actually changed
		 */
		@Override
		public boolean setLabel(Color color)
		{
			if (_toolbar != null && !_toolbar.getBackground().equals(color)) {
				_toolbar.setBackground(color);
				return true;
			}
			return false;
		}

		@Override
		public void setTitle(String title)
		{
			if (_captionLabel != null) {
				_captionLabel.setText(title);
			}
		}
	}

	/**
	 * The simplest variant of the editor frame. It uses a GridBagLayout and will not render any frame.
	 */
	class InlineEditorFrame extends EditorFrame
	{
		/**
		 * The one and only instance for relative layout.
		 */
		private final GridBagConstraints _gbc;

		/**
		 * Initializes this <code>EditorFrame</code> instance with all needed default values and constraints.
		 *
		 * @param editorComponent the component which is surrounded by this frame
		 * @param preferredWidth the preferred width needed by the editorComponent
		 */
		public InlineEditorFrame(JComponent editorComponent, int preferredWidth)
		{
			super(editorComponent, preferredWidth);

			setLayout(new GridLayout());
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			setOpaque(false);

			// setup reusable GridBag constraints
			_gbc = new GridBagConstraints();
			_gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			_gbc.fill = GridBagConstraints.BOTH;
			_gbc.gridy = 0;
			_gbc.weighty = 1.0;

			_toolbar = new JPanel() {
				@Override
				public Dimension getMaximumSize()
				{
					final Dimension size = getPreferredSize();
					return size;
				}
			};
			_toolbar.setOpaque(false);
			_toolbar.setLayout(new GridBagLayout());
			_toolbar.setBorder(null);
			// The editor gets weightx 1000 and tools get 1, so almost all extra width goes to the
			// editor. gridx is the current component count, so components are placed left to right
			// in the order they are added.
			addTool(editorComponent, 1000);
			add(_toolbar);
			setEnabled(isLocked());
		}

		private void addTool(Component component, int weightx)
		{
			_gbc.weightx = weightx;
			_gbc.gridx = _toolbar.getComponentCount();
			_toolbar.add(component, _gbc);
		}

		/**
		 * Adds the specified tool to the tool bar with the default weighting of 1 and no controlling on it.
		 *
		 * @param component the component to add
		 */
		@Override
		void addTool(Component component)
		{
			addTool(component, 1);
		}

		/**
		 * (De)activates all components in this tool bar except the editor component.
		 *
		 * @param enabled the components to modify
		 */
		@Override
		public void setEnabled(boolean enabled)
		{
			for (Component component : _toolbar.getComponents()) {
				// This skips the editor component itself, so locking never disables it. Unlike the
				// base class, this disables every tool, not just the controlled ones.
				if (component != getEditorComponent()) {
					component.setEnabled(enabled);
				}
			}
		}

		/**
		 * Only implemented here due to it being abstract.
		 *
		 * @param color ignored
		 *
		 * @return <code>false</code>
		 */
		@Override
		public boolean setFrame(Color color)
		{
			return false;
		}

		/**
		 * Only implemented here due to it being abstract.
		 *
		 * @param color ignored
		 *
		 * @return <code>false</code>
		 */
		@Override
		public boolean setLabel(Color color)
		{
			return false;
		}

		@Override
		public void setTitle(String title)
		{
			// Does not need a title.
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Circular reference detection">

	/**
	 * The type of the thread local stack which will hold all currently handled editor XMLs.
	 */
	private static ThreadLocal<Set<Pair<String, String>>> _usageStack;

	/**
	 * Gets the thread-wide usage stack. If an editor is embedded in another editor thread needs to track the levels in order to prevent endless loops.
	 */
	private static Set<Pair<String, String>> getUsageStack()
	{
		// The lazy creation of the ThreadLocal holder is not synchronized. The set inside is kept
		// per thread, so nesting is checked only within one thread.
		if (_usageStack == null) {
			_usageStack = new ThreadLocal<Set<Pair<String, String>>>();
		}
		if (_usageStack.get() == null) {
			_usageStack.set(new HashSet<Pair<String, String>>());
		}
		return _usageStack.get();
	}

	/**
	 * The unique identifier for the current editor within the store stack.
	 */
	private Pair<String, String> _uid;

	/**
	 * Computes a unique identifier for the current editor instance within the current store.
	 *
	 * @return the UID
	 */
	private Pair<String, String> getEditorUid()
	{
		if (_uid == null) {
			// The UID pairs the provider's uid with the editor name and is computed once. An
			// editor nested in itself under the same name produces the same pair.
			_uid = Pair.create(getEditorValue().getDataValue().getData().getGomProvider().getUid(), getName());
			if (Logging.isTraceEnabled(getClass())) {
				Logging.logTrace("Created UID for '" + getClass().getName() + "': " + _uid, getClass());
			}
		}
		return _uid;
	}

	/**
	 * Puts the current editor into the current usage stack. If there is already an editor with the same name and the parental store, an exception will be thrown.
	 *
	 * @throws EndlessEditorLoopException if there is already an editor with the same name and parent store on the stack
	 */
	protected void stack()
	{
		final Pair<String, String> uid = getEditorUid();
		// Finding the UID already present means the same editor is being opened inside itself. The
		// error log lists the whole stack before the exception is thrown.
		if (getUsageStack().contains(uid)) {
			final StringBuilder msg = new StringBuilder();
			msg.append("Endless loop for '").append(getClass().getName()).append("': ").append(uid);
			for (Pair<String, String> other : getUsageStack()) {
				msg.append("\n\t").append(other);
			}
			Logging.logError(msg.toString(), getClass());
			throw new EndlessEditorLoopException(getName());
		}

		// Every stack() call must be paired with unstack(), or the UID stays in this thread's set
		// and later opens of the same editor fail.
		getUsageStack().add(uid);
	}

	/**
	 * Removes the current editor from the current usage stack.
	 */
	protected void unstack()
	{
		getUsageStack().remove(getEditorUid());
	}

	// </editor-fold>

}
