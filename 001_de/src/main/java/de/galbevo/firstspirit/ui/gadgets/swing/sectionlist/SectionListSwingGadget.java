/*
 * Edits a list of section entries for the page that owns the edited element. It shows one row per
 * section of that page, each a checkbox plus a text field, and the checked rows make up the value.
 * setValue stores the incoming texts by section name and unchecks every row; updateView then
 * rebuilds the rows from the page's current sections and applies those pending texts, removing
 * them as it goes, but only once getComponent has built the view. getValue reads the checked rows
 * back in row order. A store listener rebuilds the rows when a store change resolves to the same
 * page, and text edits and checkbox clicks report value changes.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.sectionlist;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreListener;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSectionList;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.access.editor.SectionListEntryImpl;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.WeakStoreListenerWrapper;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This gadget implementation displays the {@link GomSectionList} value for manual editing.
 *
 * It displays the sections of the owning page and allows including sections in the value.
 */
public class SectionListSwingGadget extends AbstractValueHoldingSwingGadget<List<SectionListEntry>, GomSectionList>
{
	/**
	 * The edited element, which may be a page, a body or a section; getPage resolves it to its
	 * page.
	 */
	private final IDProvider _owner;
	private final Language _persistencyLanguage;
	/**
	 * Pending texts from the last setValue, keyed by section name. updateView removes each entry
	 * once it has applied it, so an entry for a section not on the page stays here until a later
	 * rebuild finds that section or the next setValue clears it.
	 */
	private final HashMap<String, String> _sectionDisplayNames; // section name to text displayed in text field
	/**
	 * One row per page section, keyed by section name; after updateView its iteration order is the
	 * page's section order, which is the order getValue returns.
	 */
	private final LinkedHashMap<String, SectionComponents> _sectionComponents;

	private WheelingScrollPane _component;
	private JPanel _view;
	private TableLayout _layout;
	/**
	 * Kept in a field so the gadget holds its own reference to the listener, which the store only
	 * receives through the wrapper.
	 */
	private PageListener _storeListener;

	SectionListSwingGadget(SwingGadgetContext<GomSectionList> gadgetContext)
	{
		super(gadgetContext);
		_owner = gadgetContext.getElement();
		_persistencyLanguage = gadgetContext.getPersistencyLanguage();

		_sectionDisplayNames = new HashMap<>();
		_sectionComponents = new LinkedHashMap<>();

		registerGadgetAspects();
	}

	private void registerGadgetAspects()
	{
		// Lists the entries count as alike only if Objects.equal reports them equal and, in
		// addition, the text at each position matches; the loop indexes thisValue by the other
		// list's size, relying on the equal lists having equal length.
		addAspect(ValueLikening.TYPE, (ValueLikening<List>) toCompareWith ->
		{
			List<SectionListEntry> thisValue = getValue();
			if (Objects.equal(toCompareWith, thisValue))
			{
				for (int i = 0; i < toCompareWith.size(); i++)
				{
					if (!((SectionListEntry) toCompareWith.get(i)).getText().equals(thisValue.get(i).getText())) {
						return false;
					}
				}
				return true;
			}
			else
			{
				return false;
			}
		});
	}

	public void setEditable(boolean editable)
	{
		_sectionComponents.values().forEach(sc -> sc.setEditable(editable));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SectionListEntry> getValue() {
		List<SectionListEntry> value = new ArrayList<>();
		for (Map.Entry<String, SectionComponents> entry : _sectionComponents.entrySet()) {
			String sectionName = entry.getKey();
			SectionListSwingGadget.SectionComponents sectionSelectionPanel = entry.getValue();
			if (sectionSelectionPanel.isSelected()) {
				value.add(new SectionListEntryImpl(sectionName, sectionSelectionPanel.getText()));
			}
		}
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(List<SectionListEntry> newValue)
	{
		// Replaces any pending texts that earlier rebuilds have not yet applied.
		_sectionDisplayNames.clear();
		if (newValue != null) {
			for (SectionListEntry sectionListEntry : newValue) {
				_sectionDisplayNames.put(sectionListEntry.getSectionName(), sectionListEntry.getText());
			}
		}
		// Unchecking first means rows left out of the new value end unchecked. It also lets
		// updateView's setSelected(true) fire a real SELECTED change, which copies the pending
		// text from the shadow into the field.
		_sectionComponents.values().forEach(sc -> sc.setSelected(false));

		updateView();
	}

	public boolean isEmpty() {
		return this.getValue().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent()
	{
		// The component is built once; later calls return the same scroll pane.
		if (_component == null)
		{
			// Columns are the checkbox, a 10 pixel gap and the text field, which fills the rest;
			// rows are added by updateView.
			_layout = new TableLayout(new double[]{TableLayout.PREFERRED, 10, TableLayout.FILL}, new double[0]);
			_view = new JPanel(_layout);
			_component = new WheelingScrollPane(_view)
			{
				@Override
				public Dimension getPreferredSize()
				{
					Dimension size = getViewport().getView().getPreferredSize();

					// shrink as much as necessary, so layout is not pushed to the right
					// beyond parent component's preferred size
					size.width = 50;

					if (getHorizontalScrollBar().isVisible()) {
						size.height += getHorizontalScrollBar().getPreferredSize().height;
					}
					return size;
				}
			};
			_component.getViewport().setOpaque(false);
			_component.setBorder(BorderFactory.createEmptyBorder());

			// must use this kind of listener registration to prevent memory leaks
			Page page = SectionListSwingGadget.getPage(_owner);
			// No listener is registered when the owner does not resolve to a page, and in that
			// case updateView shows no rows.
			if (page != null)
			{
				_storeListener = new PageListener();
				page.getStore().addStoreListener(new WeakStoreListenerWrapper(_storeListener));
			}
			updateView();

			registerUIAspects();
		}
		return _component;
	}

	private void registerUIAspects() {
		// Highlighting reports true if any row's text field reports a match for the expression.
		addAspect(SequencesHighlightable.TYPE, (SequencesHighlightable) regExp ->
					_sectionComponents.values().stream()
							.anyMatch(sc -> sc.highlightSequences(regExp)));
	}

	/**
	 * Regenerate the section list after structural changes.
	 */
	protected void updateView()
	{
		// Before getComponent has run there is nothing to rebuild, so pending texts wait in
		// _sectionDisplayNames.
		if (_view == null)
		{
			return;
		}

		Page page = SectionListSwingGadget.getPage(_owner);
		if (page != null)
		{
			List<Section> sections = page.getChildren(Section.class, true).toList();

			// remove obsolete sections
			_sectionComponents.keySet().removeIf(sectionName -> sections.stream().noneMatch(section -> sectionName.equals(section.getName())));

			// add components for new sections and update existing ones
			UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
			for (Section<?> section : sections)
			{
				// A pending text from setValue wins; otherwise the row's text starts as the
				// section's display name in the persistency language.
				String description = _sectionDisplayNames.getOrDefault(section.getName(), section.getDisplayName(_persistencyLanguage));
				// Removing and then putting the row back moves it to the end of the linked map, so
				// after the loop the rows follow the page's order; for sections A, B, C with old
				// order C, A the result is A, B, C.
				SectionComponents sectionComponents = _sectionComponents.remove(section.getName());
				if (sectionComponents == null)
				{
					sectionComponents = new SectionComponents(uiAgent.getDisplayName(section), description);
				}

				// setText only updates the shadow because every row is still unchecked after
				// setValue; the following select copies the shadow into the field.
				if(_sectionDisplayNames.containsKey(section.getName())) {
					sectionComponents.setText(description);
					sectionComponents.setSelected(_sectionDisplayNames.containsKey(section.getName()));
				}
				_sectionComponents.put(section.getName(), sectionComponents);
				// Dropping the applied text stops later rebuilds from store events from
				// overwriting the user's edits with the old value.
				_sectionDisplayNames.remove(section.getName());
			}
		}
		else
		{
			_sectionComponents.clear();
		}

		_view.removeAll();
		// Rows are rebuilt from nothing, since removeAll left the layout's old rows without
		// components.
		_layout.setRow(new double[0]);
		if (_sectionComponents.isEmpty())
		{
			_layout.insertRow(0, TableLayout.PREFERRED);
			JLabel label = new JLabel('(' + getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.access.editor_NoSectionsAvailable") + ')');
			_view.add(label, "0,0");
		}
		else
		{
			TableLayoutConstraints c = new TableLayoutConstraints();
			_sectionComponents.values().forEach(sectionComponents ->
			{
				// A 5 pixel spacer row goes before every row except the first, so three sections
				// use rows 0, 2 and 4, with spacers at 1 and 3.
				if (_layout.getNumRow() > 0)
				{
					_layout.insertRow(_layout.getNumRow(), 5);
				}
				_layout.insertRow(_layout.getNumRow(), TableLayout.PREFERRED);

				c.row2 = c.row1 = _layout.getNumRow() - 1;

				c.col2 = 0;
				c.col1 = 0;
				_view.add(sectionComponents._checkBox, c);

				// Column 2 is the fill column; column 1 is only the gap.
				c.col2 = 2;
				c.col1 = 2;
				_view.add(sectionComponents._textField, c);
			});
		}
		// The panel has to be laid out and painted again after its components were replaced.
		_view.revalidate();
		_view.repaint();
	}

	/**
	 * Resolve the page that contains the given element.
	 */
	private static Page getPage(StoreElement element)
	{
		// Walks up at most two levels, from section to body to page; any other element, or a chain
		// that ends elsewhere, yields null.
		if (element instanceof Section)
		{
			element = element.getParent();
		}
		if (element instanceof Body)
		{
			element = element.getParent();
		}
		if (element instanceof Page)
		{
			return (Page) element;
		}
		return null;
	}

	/**
	 * One row: the checkbox includes the section in the value, and the text field holds its text.
	 * The text field shows text only while the box is checked; otherwise the text is kept in
	 * _descriptionShadow.
	 */
	private class SectionComponents
	{
		private final JCheckBox _checkBox;
		private final FsTextField _textField;

		private String _descriptionShadow;

		SectionComponents(String display, String shadow)
		{
			_textField = new FsTextField(21);
			// Any text change, including ones made by code, reports a value change.
			_textField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					notifyValueChange(getGadgetId());
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					notifyValueChange(getGadgetId());
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					notifyValueChange(getGadgetId());
				}
			});

			_checkBox = new JCheckBox(display);
			_checkBox.setActionCommand(display);
			_checkBox.getModel().addItemListener(e ->
			{
				// The field is editable only while the box is both enabled and checked.
				_textField.setEditable(_checkBox.isEnabled() && _checkBox.isSelected());
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					_textField.setText(_descriptionShadow);
				}
				else
				{
					// Unchecking saves the typed text and empties the field, so checking the box
					// again brings the text back.
					_descriptionShadow = _textField.getText();
					_textField.setText("");
				}
			});
			_checkBox.addActionListener(e -> notifyValueChange(getGadgetId()));
			_checkBox.setOpaque(false);

			// The box starts unchecked, so this only fills the shadow and the field stays empty.
			setText(shadow);
		}

		void setEditable(boolean editable)
		{
			_checkBox.setEnabled(editable);
			_textField.setEditable(editable && _checkBox.isSelected());
		}

		boolean isSelected()
		{
			return _checkBox.isSelected();
		}

		void setSelected(boolean selected)
		{
			_checkBox.setSelected(selected);
		}

		String getText()
		{
			return _textField.getText();
		}

		void setText(String text)
		{
			_descriptionShadow = text;
			// An unchecked row keeps an empty field; the text appears when the box is next
			// checked.
			if (_checkBox.isSelected())
			{
				_textField.setText(text);
			}
		}

		boolean highlightSequences(String regExp) {
			return GuiUtil.highlightMatches(_textField, regExp);
		}
	}

	private class PageListener implements StoreListener
	{
		@Override
		public void structureChanged(StoreElement element)
		{
			updateIfInScope(element);
		}

		@Override
		public void elementMoved(StoreElement element, StoreElement oldParent)
		{
			// Both the moved element and its old parent are checked, so moving a section into this
			// page or out of it triggers a rebuild.
			updateIfInScope(element, oldParent);
		}

		@Override
		public void elementChanged(StoreElement element)
		{
			// no-op
		}

		@Override
		public void addedToScope(StoreElement element)
		{
			updateIfInScope(element);
		}

		@Override
		public void removedFromScope(StoreElement element, StoreElement oldParent)
		{
			// The element's old parent is checked, the place it was removed from.
			updateIfInScope(oldParent);
		}

		private void updateIfInScope(StoreElement... elements)
		{
			for (StoreElement element : elements)
			{
				final Page page = SectionListSwingGadget.getPage(element);
				// Rebuilds at most once per event, on the first element that resolves to the same
				// page as the owner.
				if (page != null && page.equals(SectionListSwingGadget.getPage(_owner)))
				{
					updateView();
					return;
				}
			}
		}
	}
}
