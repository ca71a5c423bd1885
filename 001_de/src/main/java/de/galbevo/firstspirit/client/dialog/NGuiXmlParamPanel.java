/*
 * Builds a Swing panel that pairs each form element of one template with a checkbox and a
 * simplified copy of that element, and reports which elements the user has ticked or filled. The
 * constructor either loads the metadata template under privileged access or offers a combo box of
 * readable page and section templates. Choosing a template runs initTemplate and then
 * updateComponents, which rebuilds the form view and clears and refills the name maps and the
 * selection set. The panel listens to its own view: filling a value ticks its checkbox, emptying
 * it unticks it, and ticking updates the selected-name set. Changes go on to registered listeners,
 * and text-like editors report only after a 750 ms pause.
 */
package de.galbevo.firstspirit.client.dialog;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEntryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSingleLineable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.access.store.templatestore.gom.ToggleType;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.GadgetModificationListener;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSetImpl;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.forms.Forms;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class NGuiXmlParamPanel implements GadgetModificationListener {

	/**
	 * Prepended to a form element's name to name its checkbox; onGadgetModification strips the
	 * same text to find the value gadget again.
	 */
	private static final String CHECK_PREFIX = "check:";

	private final SpecialistsBroker _specialistsBroker;
	/**
	 * Maps each form element name to its master-language identifier; getPattern uses it to look up
	 * the value, and its key set is what getEditors returns.
	 */
	private final BiMap<String, GadgetIdentifier> _nameToGadgetIds;
	/**
	 * Names of value gadgets whose checkbox is currently ticked.
	 */
	private final Set<String> _selectedGadgets;

	private final Language _masterLanguage;
	private final LocalizationAgent _localizationAgent;

	private final NotificationHandler _notification;
	/**
	 * Language infos of each form element by name, refilled in updateComponents and read through
	 * getLangInfo.
	 */
	private final Map<String, GomLangInfos> _formNameToLangInfo;

	private final JPanel _mainPanel;
	private final JPanel _editorPanel;

	private JComboBox<?> _templateCB;

	private TemplateComboModel _comboModel;

	private SwingFormView _view;

	private GomEditorProvider _gomProvider;
	private List<MasterTemplate> _pageTemplates;
	private List<MasterTemplate> _sectionTemplates;
	/**
	 * Stays -1 while no template is chosen; initTemplate sets it.
	 */
	private long _templateId = -1;
	/**
	 * True while this panel itself changes a checkbox, so the resulting check event updates the
	 * selection but is not sent on to listeners.
	 */
	private boolean _adjustingToggle;


	/**
	 * With isMeta the metadata template is loaded at once and no combo box is shown. Otherwise no
	 * template is set yet, so the first updateComponents call leaves the editor panel empty.
	 */
	public  NGuiXmlParamPanel(SpecialistsBroker specialistsBroker, boolean isMeta) {
		_specialistsBroker = specialistsBroker;

		_localizationAgent = _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
		_masterLanguage =
			_specialistsBroker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
		_notification = new NotificationHandler();

		_editorPanel = new JPanel();
		_editorPanel.setOpaque(false);

		_formNameToLangInfo = new ConcurrentHashMap<String, GomLangInfos>();
		_selectedGadgets = new ConcurrentHashSet<String>();

		_nameToGadgetIds = HashBiMap.create();

		_mainPanel = new JPanel();
		_mainPanel.setOpaque(false);
		_mainPanel.setLayout(new BorderLayout());

		final TemplateStoreRoot templateStore = (TemplateStoreRoot) _specialistsBroker.requireSpecialist( StoreAgent.TYPE ).getStore(Store.Type.TEMPLATESTORE);
		if (isMeta) {
			final DefaultStoreRoot defaultStoreRoot = (DefaultStoreRoot) templateStore;
			// Privileged access is held only while the metadata template is read, and the finally
			// block returns it even if initTemplate throws.
			defaultStoreRoot.requestPrivilegedAccess(Permission.CAN_EVERYTHING);
			try {
				initTemplate(defaultStoreRoot.getMetaDataTemplate());
			} finally {
				defaultStoreRoot.returnPrivilegedAccess(Permission.CAN_EVERYTHING);
			}
		} else {
			final de.galbevo.common.TypedFilter<MasterTemplate> filter = new TemplateTypedFilter();
			_pageTemplates = templateStore.getPageTemplates().getChildren(filter, true).toList();
			_sectionTemplates = templateStore.getSectionTemplates().getChildren(filter, true).toList();

			final JPanel northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout(0,0));
			northPanel.setOpaque(false);

			final JLabel label = new JLabel(_localizationAgent.getMessage("firstspirit.gui.client.script.view.template"));
			northPanel.add(label, BorderLayout.WEST);

			_comboModel = new TemplateComboModel();
			_templateCB = new JComboBox<Object>(_comboModel);
			// Header rows map to a null template, so selecting one clears the provider and
			// updateComponents then shows an empty editor.
			_templateCB.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent e)
				{
					MasterTemplate template = _comboModel.getTemplateForIndex(_templateCB.getSelectedIndex());
					initTemplate(template);
					updateComponents();
				}
			});

			northPanel.add(_templateCB, BorderLayout.CENTER);
			_mainPanel.add(northPanel, BorderLayout.NORTH);
		}

		_mainPanel.add(_editorPanel, BorderLayout.CENTER);
		updateComponents();
	}

	/**
	 * A null template resets the provider and the id to their "none" state, which updateComponents
	 * treats as nothing to show.
	 */
	private void initTemplate(final MasterTemplate template)
	{
		if (template == null) {
			_gomProvider = null;
			_templateId = -1;
		} else {
			_gomProvider = template.getGomProvider();
			_templateId = template.getTemplateId();
		}
	}

	/**
	 * All derived state is cleared first, so names from a previous template cannot leak into
	 * getEditors, getSelectedEditors or getLangInfo. Each form element adds two entries to the
	 * module, its checkbox and then its mapped copy.
	 */
	void updateComponents()
	{
		_editorPanel.removeAll();
		_formNameToLangInfo.clear();
		_nameToGadgetIds.clear();
		_selectedGadgets.clear();

		final TableLayout contentLayout = new TableLayout();
		contentLayout.setHGap(0);
		contentLayout.setVGap(0);
		contentLayout.setColumn(new double[]{TableLayout.PREFERRED});
		_editorPanel.setLayout(contentLayout);
		_editorPanel.setFont(_editorPanel.getFont().deriveFont(_editorPanel.getFont().getSize() - 1));

		if (_gomProvider != null) {
			final GomModule form = GomModule.with(_specialistsBroker);
			for (final GomFormElement formElement : _gomProvider.forms()) {
				final String name = formElement.name();
				form.add(createToggle(name));
				// Built for the master language only, so getPattern reads master-language values.
				final GadgetIdentifier identifier = GadgetIdentifier.from(formElement).forLanguage(_masterLanguage);
				form.add(getMappedFormElement(formElement));
				_formNameToLangInfo.put(name, formElement.getLangInfos());
				// The BiMap rejects a name already bound to a different identifier, and also an
				// identifier already bound to another name. This map and _formNameToLangInfo are
				// cleared before each refill.
				_nameToGadgetIds.put(name, identifier);
			}

			final SwingFormView.Builder builder = SwingFormView.Builder.on(_specialistsBroker, form,
				_specialistsBroker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage(), Store.Type.GLOBALSTORE);

			builder.editable(true);
			builder.modifiable(true);
			_view = builder.toView();
			_view.load(Forms.createFormData(form, _specialistsBroker));
			_view.setEditable(true);

			// Shrinks fonts and greys the text of the whole view tree before it is shown.
			updateComponentTreeUI(_view.getComponent());
			// From here on, edits in the view reach onGadgetModification.
			_view.addGadgetModificationListener(this);

			contentLayout.insertRow(0, TableLayout.PREFERRED);
			_editorPanel.add(_view.getComponent(), new TableLayoutConstraints(0, 0));
		}

		_mainPanel.validate();
	}

	/**
	 * Recurses through the tree first and then shrinks and greys the root itself, so a JComponent
	 * root is adjusted in both steps.
	 */
	private static void updateComponentTreeUI(final Component c) {
		updateComponentTreeUI0(c);
		final Font font = c.getFont();
		c.setFont(font.deriveFont(font.getSize() - 2f));
		c.setForeground(Color.GRAY);
	}

	/**
	 * A JMenu keeps its items in a popup rather than among its container children, so they are
	 * reached through getMenuComponents.
	 */
	private static void updateComponentTreeUI0(final Component c) {
		if (c instanceof JComponent) {
			final JComponent jc = (JComponent) c;
			final Font font = c.getFont();
			c.setFont(font.deriveFont(font.getSize() - 2f));
			c.setForeground(Color.GRAY);

			final JPopupMenu jpm = jc.getComponentPopupMenu();
			// A popup menu is only followed when it is visible and owned by this component.
			if (jpm != null && jpm.isVisible() && jpm.getInvoker() == jc) {
				updateComponentTreeUI(jpm);
			}
		}

		Component[] children = null;
		if (c instanceof JMenu) {
			children = ((JMenu) c).getMenuComponents();
		} else if (c instanceof Container) {
			children = ((Container) c).getComponents();
		}
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				updateComponentTreeUI0(children[i]);
			}
		}
	}

	public GomLangInfos getLangInfo(final String editorName)
	{
		return _formNameToLangInfo.get(editorName);
	}

	public void addGadgetModificationListener(final GadgetModificationListener gadgetModificationListener)
	{
		_notification.addListener(gadgetModificationListener);
	}

	public void removeGadgetModificationListener(final GadgetModificationListener gadgetModificationListener)
	{
		_notification.removeListener(gadgetModificationListener);
	}

	@Override
	public void onGadgetModification(final GadgetIdentifier identifier, final boolean changed)
	{
		// Reads the view's current values; isSet is true only when the changed gadget has an entry
		// in that snapshot.
		final ValueHoldingGadgetChangeSet changeSet = _view.collectChanges(false);
		final boolean isSet = changeSet != null && changeSet.contains(identifier);

		final String name = identifier.getName();
		if (name.startsWith("check:"))
		{
			// Example: a gadget named "check:title" maps to the value gadget "title". An unset or
			// non-TRUE checkbox counts as unticked.
			final String valueName = name.substring("check:".length());
			final GadgetIdentifier valueIdentifier = GadgetIdentifier.on(valueName, "_FORM_");
			final boolean valueIsSelected = isSet && Boolean.TRUE.equals(changeSet.getValue(identifier));
			if (valueIsSelected)
			{
				_selectedGadgets.add(valueName);
			}
			else
			{
				_selectedGadgets.remove(valueName);
			}

			// Ticks made by this panel in response to a value edit are not forwarded, so listeners
			// get one notification per user edit rather than two.
			if (!_adjustingToggle)
			{
				_notification.notifyListener(valueIdentifier, valueIsSelected);
			}
		}
		else if (isSet)
		{
			final Object value = changeSet.getValue(identifier);
			// A null value, an empty collection or an empty text counts as empty and deselects
			// the checkbox.
			final boolean valueIsEmpty = value == null
				|| (value instanceof Collection && ((Collection<?>) value).isEmpty())
				|| String.valueOf(value).isEmpty();

			// deselect
			if (valueIsEmpty)
			{

				// The flag is reset in finally, so an exception in deSelect cannot leave later
				// checkbox events silenced.
				_adjustingToggle = true;
				try
				{
					deSelect(name);
				}
				finally
				{
					_adjustingToggle = false;
				}
			}
			else // select
			{

				// Builds a one-entry change set that ticks the matching checkbox and keeps the
				// language independence of the edited value.
				final ValueHoldingGadgetChangeSetImpl toggleChangeSet = new ValueHoldingGadgetChangeSetImpl();
				final boolean languageIndependent = changeSet.isLanguageIndependent(identifier);
				toggleChangeSet.add(GadgetIdentifier.on("check:" + name, "_FORM_"), isSet, true, languageIndependent);

				_adjustingToggle = true;
				try
				{
					_view.applyChanges(toggleChangeSet);
				}
				finally
				{
					_adjustingToggle = false;
				}
			}

			// Text-like editors are debounced so that typing yields one notification after a
			// pause; all others notify at once.
			if (hasTextInput(identifier.getName())) {
				_notification.notifyListenerLater(identifier, !valueIsEmpty);
			} else {
				_notification.notifyListener(identifier, !valueIsEmpty);
			}
		}
	}

	/**
	 * Returns true only for known elements that are neither entry providers nor toggles, the same
	 * ones getMappedFormElement turns into plain text. With no provider or an unknown name it
	 * returns false.
	 */
	private boolean hasTextInput(String name)
	{
		if (_gomProvider != null)
		{
			final GomFormElement form = _gomProvider.findEditor(name);
			if (form != null) {
				if (form instanceof GomEntryProvider) {
					return false;
				} else if (form instanceof GomToggle) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The checkbox carries an empty master-language label and hides it.
	 */
	private GomElement createToggle(String name)
	{
		final GomToggle toggle = new GomToggle();
		toggle.setName(Designator.valueOf(CHECK_PREFIX + name));
		toggle.getLangInfos().add(new DefaultGomLangInfo(_masterLanguage.getAbbreviation(), "", null));
		toggle.setType(ToggleType.CHECKBOX);
		toggle.setHideLabel(YesNo.YES);
		toggle.setSingleLine(YesNo.YES);
		toggle.setNoBreak(YesNo.YES);
		return toggle;
	}

	/**
	 * Entry providers and toggles are cloned; anything else is replaced by a single-line text
	 * field. The default value is cleared so the editor starts empty, and the name and language
	 * infos come from the original element.
	 */
	private static GomElement getMappedFormElement(GomFormElement form)
	{
		GomFormElement mappedForm;
		if (form instanceof GomEntryProvider)
		{
			mappedForm = ((GomEntryProvider)form).clone();
		}
		else if (form instanceof GomToggle)
		{
			mappedForm = (GomFormElement) ((GomToggle)form).clone();
		}
		else
		{
			// could not be mapped to an declarative
			mappedForm = new GomText();
		}
		if (mappedForm instanceof GomSingleLineable) {
			((GomSingleLineable)mappedForm).setSingleLine(YesNo.YES);
		}

		mappedForm.setDefaultValue(null);
		mappedForm.setName(form.getName());

		// copy all lang infos
		for (final GomLangInfo langInfo : form.getLangInfos())
		{
			mappedForm.getLangInfos().add(langInfo);
		}

		return mappedForm;
	}

	/**
	 * Returns the live key set, which changes with the next rebuild.
	 */
	public Set<String> getEditors()
	{
		return _nameToGadgetIds.keySet();
	}

	/**
	 * A read-only view of the live set, so it reflects later ticks and rebuilds rather than a
	 * snapshot.
	 */
	public Set<String> getSelectedEditors()
	{
		return Collections.unmodifiableSet(_selectedGadgets);
	}

	/**
	 * Boxed from the primitive field; -1 means no template.
	 */
	public Long getTemplateId()
	{
		return _templateId;
	}

	/**
	 * Returns null when the view has no snapshot or the named element has no value. Collections
	 * are joined with single spaces and null items are skipped, so ["a", null, "b"] gives "a b".
	 * An unknown name passes a null identifier to getValue.
	 */
	public String getPattern(final String gadgetName)
	{
		final ValueHoldingGadgetChangeSet changeSet = _view.collectChanges(false);

		if (changeSet == null)
		{
			return null;
		}

		final Object value = changeSet.getValue(_nameToGadgetIds.get(gadgetName));
		if (value == null)
		{
			return null;
		}

		final StringBuilder pattern = new StringBuilder();
		if (value instanceof Collection)
		{
			for (final Object item : (Collection<?>) value)
			{
				if (item != null)
				{
					if (pattern.length() > 0)
					{
						pattern.append(' ');
					}
					pattern.append(item);
				}
			}
		}
		else
		{
			pattern.append(value);
		}
		return pattern.toString();
	}

	public Component getComponent()
	{
		return _mainPanel;
	}


	/**
	 * Acts only when the named value gadget is present in the view's snapshot and its name is in
	 * the selected set. The panel stops listening while it unticks the checkbox, so it removes the
	 * name from the selection itself, and it listens again on a later turn of the event thread.
	 */
	public void deSelect(String gadgetIdentifierName)
	{
		final ValueHoldingGadgetChangeSet changeSet = _view.collectChanges(false);
		final boolean isSet = changeSet != null && changeSet.contains(GadgetIdentifier.on(gadgetIdentifierName, "_FORM_"));

		if (isSet)
		{
			_view.removeGadgetModificationListener(this);
			final ValueHoldingGadgetChangeSetImpl toggleChangeSet = new ValueHoldingGadgetChangeSetImpl();

			for (final String selectedGadget : _selectedGadgets)
			{
				if (gadgetIdentifierName.equals(selectedGadget))
				{
					// Removing during iteration is reached at most once, because a name occurs
					// only once in the set.
					toggleChangeSet.add(GadgetIdentifier.on("check:" + selectedGadget, "_FORM_"), false, isSet, false);
					_selectedGadgets.remove(gadgetIdentifierName);
				}
			}

			_view.applyChanges(toggleChangeSet);
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					_view.addGadgetModificationListener(NGuiXmlParamPanel.this);
				}
			});
		}
	}


	/**
	 * Holds the outside listeners and at most one pending delayed notification, together with the
	 * gadget and state it is for.
	 */
	private static class NotificationHandler
	{
		private static final int LATER_DELAY = 750;
		private final Set<GadgetModificationListener> _gadgetModificationListeners;
		private Timer _timer;
		private GadgetIdentifier _gadget;
		private boolean _changed;

		NotificationHandler()
		{
			_gadgetModificationListeners = new ConcurrentHashSet<GadgetModificationListener>();
		}

		void addListener(final GadgetModificationListener listener)
		{
			_gadgetModificationListeners.add(listener);
		}

		void removeListener(final GadgetModificationListener listener)
		{
			_gadgetModificationListeners.remove(listener);
		}

		/**
		 * Example: typing two letters into field X starts a 750 ms timer and then restarts it, so
		 * listeners hear about X once, 750 ms after the last key, with the latest state. If field
		 * Y reports in between, the pending X notification is sent at once, before Y's.
		 */
		void notifyListenerLater(final GadgetIdentifier identifier, final boolean changed)
		{
			cancelTimer(identifier);
			_gadget = identifier;
			_changed = changed;
			_timer = new Timer(LATER_DELAY, new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// State is cleared before notifying, so the cancelTimer inside notifyListener
					// finds no pending timer and sends nothing extra.
					clearState();
					notifyListener(identifier, changed);
				}
			});
			_timer.setRepeats(false);
			_timer.start();
		}

		/**
		 * A pending notification for the same gadget is dropped because this call replaces it; one
		 * for a different gadget is sent first.
		 */
		void notifyListener(final GadgetIdentifier identifier, final boolean changed)
		{
			cancelTimer(identifier);
			for (final GadgetModificationListener gadgetModificationListener : _gadgetModificationListeners)
			{
				gadgetModificationListener.onGadgetModification(identifier, changed);
			}
		}

		/**
		 * The nested notifyListener call passes the pending gadget itself, so its own cancelTimer
		 * sees an equal gadget, only stops the timer and clears state, and the recursion ends
		 * after one level.
		 */
		private void cancelTimer(final GadgetIdentifier identifier)
		{
			if (_timer != null)
			{
				_timer.stop();
				if (!NullSafe.equal(_gadget, identifier))
				{
					notifyListener(_gadget, _changed);
				}
			}
			clearState();
		}

		private void clearState()
		{
			_timer = null;
			_gadget = null;
			_changed = false;
		}
	}

	private static class TemplateTypedFilter extends de.galbevo.common.TypedFilter<MasterTemplate>
	{
		private TemplateTypedFilter()
		{
			super(MasterTemplate.class);
		}

		@Override
		public boolean accept(final MasterTemplate element)
		{
			// Only templates the user may both see and read are listed.
			return element.getPermission().canSee() && element.getPermission().canRead();
		}
	}

	/**
	 * Shows a header row for each template group above its templates. Example: with 2 page and 3
	 * section templates the size is 7. Index 0 is the page header, 1 and 2 are page templates, 3
	 * is the section header, and 4 to 6 map to section templates 0 to 2.
	 */
	private class TemplateComboModel extends AbstractListModel implements ComboBoxModel
	{
		private static final long serialVersionUID = 1L;
		private Object _selected;

		TemplateComboModel()
		{
		}

		@Override
		public int getSize()
		{
			return _pageTemplates.size() + _sectionTemplates.size() + 2;
		}

		@Override
		public Object getElementAt(final int index)
		{
			if (index == 0)
			{
				return _localizationAgent.getMessage("fs-resource.fs.stores.templatestore_PageTemplates");
			}

			if (index == _pageTemplates.size() + 1)
			{
				return _localizationAgent.getMessage("fs-resource.fs.stores.templatestore_SectionTemplates");
			}

			final Template template = getTemplateForIndex(index);
			// Template rows are indented under their header; header rows come back as localized
			// labels above.
			return template != null ? "  - " + template.getName() : "";
		}

		@Override
		public Object getSelectedItem()
		{
			return _selected;
		}

		@Override
		public void setSelectedItem(final Object anItem)
		{
			// The selection is only stored; the template is looked up by index in the combo box's
			// item listener.
			_selected = anItem;
		}

		public MasterTemplate getTemplateForIndex(final int index)
		{
			if (index > 0 && index <= _pageTemplates.size())
			{
				return _pageTemplates.get(index - 1);
			}

			if (index > _pageTemplates.size() + 1)
			{
				return _sectionTemplates.get(index - _pageTemplates.size() - 2);
			}

			return null;
		}
	}

}
