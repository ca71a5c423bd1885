/*
 * Implements a Swing editor for a page-reference value, showing a reference field with select and
 * erase buttons and a section combo box, depending on the form's section mode. getEditorComponent
 * builds these widgets once and caches them, so most other members only work after it has run.
 * Every way of choosing a target ends in setReferencedElement: the erase button, the search dialog
 * in doSelect, and drag-and-drop through handleDrop. setReferencedElement records the target and
 * its remote project, marks the editor changed and refills the section combo box from the target's
 * page. adopt reads a stored value through resolveReference, and save writes the field and the
 * combo selection back, using a different branch for each kind of target.
 */
package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.PageRefEditorValue;
import de.galbevo.firstspirit.access.editor.value.BrokenReferenceException;
import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.editor.value.ElementReferenceImpl;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.gom.PageRefMode;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.MediaDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.ProjectDisplayFilterImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gui editor for a {@link de.galbevo.firstspirit.access.editor.PageRefEditorValue}.
 */
public class PageRefGuiEditor extends AbstractValueGuiEditor implements ActionListener,
		DocumentListener, TransferDataProvider<IDProvider>, TransferDataHandler {

	/**
	 * Each constant carries styling values, but buildButton reads only the tooltip key and the
	 * enabled flag. Both constants have a null tooltip and start disabled until updateLocks runs.
	 */
	protected enum Button {
		ERASE(GUIResources.getColor("tree-background"), new Insets(0, 0, 0, 0), null, false, false, false, false),
		SELECT(GUIResources.getColor("tree-background"), new Insets(0, 0, 0, 0), null, false, false, false, false),;

		private final Color _color;
		private final Insets _margin;
		private final String _tooltip;
		private final boolean _borderPainted;
		private final boolean _focusPainted;
		private final boolean _opaque;
		private final boolean _enabled;

		private Button(final Color color, final java.awt.Insets margin, final String tooltip, final boolean borderPainted, final boolean focusPainted, final boolean opaque, final boolean enabled) {
			_color = color;
			_margin = margin;
			_tooltip = tooltip;
			_borderPainted = borderPainted;
			_focusPainted = focusPainted;
			_opaque = opaque;
			_enabled = enabled;
		}

		/**
		 * Creates a store-styled hover button for the given store type. The tooltip is looked up
		 * in the host's resource bundle only when a key is set, and the listener is attached so
		 * that actionPerformed can tell the buttons apart by source.
		 */
		public JButton buildButton(final GuiHost host, final Store.Type type, final Icon icon, final ActionListener actionListener) {
			final JButton aButton = new StoreHoverButton(type, icon);
			aButton.setEnabled(_enabled);
			if (_tooltip != null) {
				aButton.setToolTipText(host.getResourceBundle().getString(_tooltip));
			}
			aButton.addActionListener(actionListener);
			return aButton;
		}
	}

	/**
	 * Maps each enum constant to the button built for it in getEditorComponent. actionPerformed
	 * identifies the clicked button by comparing against these entries, and updateLocks walks all
	 * of them.
	 */
	private final Map<Button, JButton> _buttons = new HashMap<Button, JButton>();

	/**
	 * Holds either a resolved element or just an identifier name when no element could be
	 * resolved. It is created in getEditorComponent, so any getter that reads it needs the
	 * component to be built first.
	 */
	private RenderableField<IDProvider> _reference;
	/**
	 * Symbolic name of the remote project that holds the referenced element, or null for the local
	 * project; doSelect relies on this null/non-null split when preselecting.
	 */
	private String _referencedRemoteProject;
	/**
	 * Its items are Section objects with a leading null entry, despite the String type parameter;
	 * the renderer in getEditorComponent turns them into display names.
	 */
	private SortedComboBox<String> _comboBox;
	private JPanel _component;
	/**
	 * Created lazily and cached by getProjectsHelper, so the form's project constraints are read
	 * only once.
	 */
	private GuiProjectsHelper _projectsHelper;

	@Override
	protected PageRefEditorValue getEditorValue() {
		return (PageRefEditorValue) super.getEditorValue();
	}

	/**
	 * Returns the referenced page (or the page of a referenced section), or {@code null} if none is set.
	 *
	 * @return the referenced page, or {@code null}
	 */
	protected Page getPage() {
		// A section's parent is a body and the body's parent is the page, the same nesting that
		// loadSection walks; so two getParent steps reach the page.
		if(getReferencedElement() instanceof Page)
			return (Page)getReferencedElement();
		if(getReferencedElement() instanceof Section) {
			return (Page)getReferencedElement().getParent().getParent();
		}
		return null;
	}

	/**
	 * Returns the referenced pageref, or {@code null} if none is set.

	 * @return the referenced pageref, or {@code null}
	 */
	protected PageRef getPageRef() {
		if(getReferencedElement() instanceof PageRef)
			return (PageRef)getReferencedElement();
		return null;
	}

	/**
	 * Returns the referenced media, or {@code null} if none is set.
	 * @return the referenced media, or {@code null}
	 */
	protected Media getMedia() {
		if(getReferencedElement() instanceof Media)
			return (Media)getReferencedElement();
		return null;
	}

	/**
	 * Returns the referenced document group, or {@code null} if none is set.
	 * @return the referenced document group, or {@code null}
	 */
	protected DocumentGroup getDocumentGroup() {
		if(getReferencedElement() instanceof DocumentGroup) {
			return (DocumentGroup)getReferencedElement();
		}
		return null;
	}

	/**
	 * Returns the referenced element, or {@code null} if none is set.
	 * @return the referenced element, or {@code null}
	 */
	protected IDProvider getReferencedElement() {
		return _reference.getValue();
	}

	/**
	 * Returns early when the same non-null element is set again, which keeps both the current
	 * section selection and the changed flag. Otherwise it stores the element, name and remote,
	 * marks the editor changed, and rebuilds the combo box.
	 */
	protected void setReferencedElement(IDProvider element, String name, String remote) {
		final IDProvider referencedElement = getReferencedElement();
		if(referencedElement != null && referencedElement.equals(element)) return;
		_reference.setValueOrIdentifier(element, name);
		_referencedRemoteProject = remote;
		setChanged(true);
		// The leading null entry stands for "no section" and is the only entry when the target has
		// no page, for example media or a document group.
		List<Section<?>> children = new ArrayList<Section<?>>();
		children.add(null);
		// fill sections if necessary
		Page page = null;
		// For a page reference the sections come from the page it points to; for a directly
		// referenced page or section, they come from getPage.
		if(getPageRef() != null) {
			page = getPageRef().getPage();
		} else {
			page = getPage();
		}
		if(page != null) {
			for(Section<?> section : page.getChildren(Section.class, true)) {
				children.add(section);
			}
		}
		_comboBox.setModel(new DefaultComboBoxModel(children.toArray(new Section[children.size()])));
		// The selection is always reset to the null entry, so a caller that wants a section must
		// call setSection afterwards, as adopt does.
		_comboBox.setSelectedItem(null);
	}

	/**
	 * Returns the name of the currently selected element reference (see {@link
	 * de.galbevo.firstspirit.access.editor.value.ElementReference#getReferenceName()}) or
	 * {@code null} if no element is selected.
	 *
	 * @return The name of the currently selected element or {@code null} if no
	 * element is selected.
	 */
	protected String getReferencedName() {
		// When no element resolved, the identifier kept in the field is returned instead, so
		// validate can still report the name of a broken reference.
		IDProvider element = getReferencedElement();
		return (element == null) ? _reference.getIdentifier() : element.getReferenceName();
	}

	/**
	 * Returns the section wich is selected or <code>null</code>.
	 *
	 * @return selected section or null.
	 */
	protected Section<?> getSection() {
		return (Section<?>) _comboBox.getSelectedItem();
	}

	/**
	 * Sets the selected section or null.
	 *
	 * @param section the section.
	 */
	protected void setSection(Section<?> section) {
		_comboBox.setSelectedItem(section);
	}

	protected String getReferencedRemoteProject() {
		return _referencedRemoteProject;
	}

	@Override
	public void setLock(final boolean lock) {
		super.setLock(lock);
		if(_component != null) updateLocks();
	}

	/**
	 * Sets the enabled state of every button and of the combo box to the current value of
	 * isLocked().
	 */
	private void updateLocks() {
		for(Button button : _buttons.keySet()) {
			_buttons.get(button).setEnabled(isLocked());
		}
		_comboBox.setEnabled(isLocked());
	}

	/**
	 * Returns <code>true</code> when the form allows media store elements.
	 *
	 * @return true when the form allows media store elements.
	 */
	public boolean allowMediaStore() {
		// This flag decides whether the media store is offered in the display filter and the
		// search dialog, whether remote-media projects pass the project filter, and whether media
		// drops are accepted.
		return getEditorValue().getForm().allowsMedia();
	}

	/**
	 * Returns the sections mode of this gui pageref.
	 * Will be determined by the {@link de.galbevo.firstspirit.access.editor.PageRefEditorValue}.
	 *
	 * @return {@code PageRefMode}
	 */
	protected PageRefMode sectionMode() {
		// PAGE hides the section combo box and SECTION hides the reference row; any other mode
		// shows both.
		return getEditorValue().getForm().sections();
	}

	/**
	 * Returns <code>true</code> in case of a sorted comboBox has to shown in the gui editor contents.
	 * Else <code>false</code>.
	 * @return <code>true</code> in case of a sorted comboBox has to shown in the gui editor contents.
	 * Else <code>false</code>.
	 */
	protected boolean showCombobox() {
		return sectionMode() != PageRefMode.PAGE;
	}

	/**
	 * Returns <code>true</code> in case of a pageref reference to be shown in the gui editor contents.
	 * Else <code>false</code>.
	 * @return <code>true</code> in case of a pageref reference to be shown in the gui editor contents.
	 * Else <code>false</code>.
	 */
	protected boolean showReference() {
		return !sectionsOnly();
	}

	/**
	 * Returns <code>true</code> in case of the section mode is flagged as section only.
	 * Else <code>false</code>.
	 * @return <code>true</code> in case of the section mode is flagged as section only.
	 * Else <code>false</code>.
	 */
	protected boolean sectionsOnly() {
		return sectionMode() == PageRefMode.SECTION;
	}

	protected SortOrder getSortOrder() {
		return getEditorValue().getForm().sortOrder();
	}

	/**
	 * Built only once: later calls return the cached panel. undo and updateLocks run at the end,
	 * after every widget they touch exists.
	 */
	@Override
	public JComponent getEditorComponent() {
		if(_component != null) return _component;
		// label
		final JLabel referenceLabel = new JLabel("    " + getHost().getResourceBundle().getString(
				"de.galbevo.firstspirit.client_ReferenceMsg") + " ");
		// reference
		_reference = new RenderableField<IDProvider>(new IDProviderFieldRenderer(getHost()));
		final String tooltip = getTooltip();
		if (tooltip != null) _reference.setToolTipText(tooltip);
		// A small fixed width of 50 with the field's natural height keeps the layout from being
		// driven by long names; the horizontal fill below lets the field grow.
		final Dimension size = new Dimension(50, _reference.getPreferredSize().height);
		_reference.setMinimumSize(size);
		_reference.setPreferredSize(size);
		getContext().registerForFocus("EditorFocusDefault", _reference);
		// combobox
		_comboBox = new SortedComboBox<String>();
		_comboBox.setComparableRenderer(new ComparableRenderer<String>() {
			// The null "no section" entry renders as an empty string; every other item is shown by
			// its display name.
			public String render(final Object object) {
				return (object == null) ? "" : AccessImplUtil.getDisplayName(getHost(), (IDProvider) object);
			}
		});
		_comboBox.setOpaque(true);
		_comboBox.setAction(new AbstractAction() {
			// Choosing a section on its own also has to mark the editor changed, because the
			// section is part of the saved value.
			public void actionPerformed(final ActionEvent e) {
				checkChanged();
			}
		});
		_comboBox.setMode(getSortOrder());
		final Dimension cSize = new Dimension(50, 23);
		_comboBox.setMinimumSize(cSize);
		_comboBox.setPreferredSize(cSize);
		_comboBox.setMaximumRowCount(8);
		// UIManager.put changes the look-and-feel default for the whole application, not just this
		// combo box.
		javax.swing.UIManager.put("ComboBox.disabledBackground", java.awt.Color.white);
		// label
		final JLabel selectSectionLabel = new JLabel("    " + getHost().getResourceBundle().getString(
				"de.galbevo.firstspirit.client_SectionMsg") + " ");
		FocusOnClickMouseListener.on(_comboBox);
		getContext().registerForFocus("SectionSelection", _comboBox);
		// Button
		final Store.Type storeType = getStoreType() == null ? getHost().getCurrentGuiStoreElement().getStoreType() : getStoreType();
		_buttons.put(Button.ERASE, Button.ERASE.buildButton(getHost(), storeType, IconLibrary.clearField, this));
		_buttons.put(Button.SELECT, Button.SELECT.buildButton(getHost(), storeType, IconLibrary.selectFile, this));
		JPanel buttonLine = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		buttonLine.setOpaque(false);
		buttonLine.add(_buttons.get(Button.SELECT));
		buttonLine.add(new JSeparator(SwingConstants.VERTICAL));
		buttonLine.add(_buttons.get(Button.ERASE));
		// add items to the editor component
		final JPanel editor = new JPanel();
		editor.setBackground(getBackgroundColor());
		editor.setLayout(new BorderLayout());
		editor.setOpaque(false);
		editor.setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 5, 4, 4);
		// Row 0 holds the label, the field and the buttons. The field's weightx of 100 against 1
		// gives it almost all of the extra width.
		if(showReference()) {
			// reference
			gbc.gridx = 0;
			gbc.gridy = 0; // Zeile
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			editor.add(referenceLabel, gbc);
			gbc.gridx = 1;
			gbc.gridy = 0; // 0. Zeile
			gbc.weightx = 100;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			editor.add(_reference, gbc);
			// buttons
			gbc.gridx = 2;
			gbc.gridy = 0; // 0. Zeile
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.EAST;
			editor.add(buttonLine, gbc);
		}
		if(showCombobox()) {
			// section
			gbc.gridx = 0;
			// The section row moves up to row 0 when the reference row is hidden in sections-only
			// mode.
			gbc.gridy = showReference() ? 1 : 0; // Zeile
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			editor.add(selectSectionLabel, gbc);
			gbc.gridx = 1;
			gbc.gridy = showReference() ? 1 : 0; // Zeile
			gbc.weightx = 100;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			editor.add(_comboBox, gbc);
		}
		// add dnd handlers
		IDProviderDndHelper.createDragHandler(_reference, this);
		if(isModifiable()) {
			IDProviderDndHelper.createDropHandler(_reference, this);
		}

		_component = getFrame(editor, GuiUtil.getPreferredEditorWidth(), true);

		undo();
		updateLocks();
		return _component;
	}

	/**
	 * Runs only while the editor is not yet marked changed, and never resets the flag. It compares
	 * the combo selection with the section resolved from the stored value for the current
	 * language: stored null and selected null stays unchanged, while stored null and a selected
	 * section marks a change.
	 */
	protected void checkChanged() {
		if(!hasChanged()) {
			final Object newSection = _comboBox.getSelectedItem();
			ElementReference oldReference = getEditorValue().get(getLanguage());
			Pair<IDProvider, ? extends Section<?>> resolveReference = resolveReference(oldReference);
			Section<?> oldSection = (Section<?>) resolveReference.getValue();
			setChanged(oldSection == null ? newSection != null : !oldSection.equals(newSection));
		}
	}

	@Override
	protected void focusRequested() {
		if(_reference != null) {
			_reference.requestFocusInWindow();
		}
	}

	@Override
	protected void save(final Language language) throws InvalidValueException {
		if(_component != null) {
			ElementReference reference = getEditorValue().get(language);
			assert reference != null;
			if(sectionsOnly()) {
				reference.set(null);
				reference.setRemote(null);
				reference.setSection((Section<?>) _comboBox.getSelectedItem());
			} else if(getPageRef() != null) {
				reference.set(getPageRef());
				reference.setRemote(getReferencedRemoteProject());
				reference.setSection((Section<?>) _comboBox.getSelectedItem());
			} else if(getMedia() != null) {
				reference.set(getMedia());
				reference.setRemote(getReferencedRemoteProject());
			} else if(getDocumentGroup() != null) {
				reference.set(getDocumentGroup());
				reference.setRemote(getReferencedRemoteProject());
			} else {
				reference.set(null);
				reference.setRemote(null);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void adopt(final Language from) {
		if (_component != null) {
			ElementReference elementReference = getEditorValue().get(from);
			Pair<IDProvider, ? extends Section<?>> reference = resolveReference(elementReference);
			setReferencedElement(reference.getKey(), elementReference.getReferenceName(),
					elementReference.getRemote());
			setSection(reference.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	protected Pair<IDProvider, ? extends Section<?>> resolveReference(ElementReference elementReference) {
		IDProvider storeElement = null;
		Section<?> section = null;
		if (sectionsOnly()) {
			// the section is looked up by name in the page of the edited element
			storeElement = (IDProvider) getStoreElement();
			String sectionName = elementReference.getSectionName();
			Page page;
			if (storeElement instanceof Page) {
				page = (Page) storeElement;
			} else if (storeElement instanceof Section) {
				page = (Page) storeElement.getParent().getParent();
			} else {
				page = null;
			}
			if(page != null) {
				section = loadSection(page, sectionName);
			}
		} else {
			storeElement = elementReference.get();
			section = elementReference.getSection();
		}
		return Pair.create(storeElement, section);
	}

	/**
	 * Checks only the direct section children of each body, in the order the page returns them. It
	 * compares the cleaned section name with the stored name, returns the first match, or null
	 * when none matches.
	 */
	protected Section<?> loadSection(Page page, String sectionName) {
		for(Body body : page.getChildren(Body.class)) {
			for(Section<?> section : body.getChildren(Section.class)) {
				final String name = FilenameCleaner.cleanupSectionName(section.getName());
				if(name.equals(sectionName)) {
					return section;
				}
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void validate() throws InvalidValueException {
		if(_reference == null) {
			return;
		}
		IDProvider element = getReferencedElement();

		if (getPage() != null) {
			final ElementReference reference = new ElementReferenceImpl(null);
			reference.setSection(getSection());
			getEditorValue().validate(getLanguage(), reference);
		} else {
			Referenceable referencable = (Referenceable) element;
			getEditorValue().validate(getLanguage(), new ElementReferenceImpl(null, referencable, null, null));

			if (referencable == null) {
				// no element selected, if any reference name is set, it is broken (it must have referenced anything)
				final String referencedName = getReferencedName();
				if (!StringUtil.isEmpty(referencedName)) {
					throw new BrokenReferenceException((EditorValue<?>)getEditorValue(), referencedName);
				}
			} else {// check if pageref
				if (referencable instanceof PageRef) {
					final String referencedName = getReferencedName();
					if (! (((PageRef) referencable).getPage() != null)) {
						throw new BrokenReferenceException((EditorValue<?>)getEditorValue(), referencedName);
					}
				}
			}
		}
	}

	@Override
	protected boolean providesErasure() {
		return showReference();
	}

	@Override
	public void insertUpdate(final DocumentEvent e) {
		setChanged(true);
	}

	@Override
	public void removeUpdate(final DocumentEvent e) {
		setChanged(true);
	}

	@Override
	public void changedUpdate(final DocumentEvent e) {
		setChanged(true);
	}

	// --------------------------------------------------------------------------------------------------------------
	// Browse and SearchDialog
	// --------------------------------------------------------------------------------------------------------------

	GuiProjectsHelper getProjectsHelper() {
		if(_projectsHelper == null) {
			final Filter<RemoteProjectConfiguration> remoteCondition = new Filter<RemoteProjectConfiguration>() {
				@Override
				public boolean accept(final RemoteProjectConfiguration configuration) {
					return (PageRefGuiEditor.this.allowMediaStore() && configuration.useRemoteMedia()) || configuration.useRelatedProjects();
				}
			};
			final List<ProjectConstraint> projectConstraints = getEditorValue().getForm().projectConstraints();
			_projectsHelper = new GuiProjectsHelper(getHost(), projectConstraints, remoteCondition);
		}
		return _projectsHelper;
	}

	public void actionPerformed(final ActionEvent ae) {
		// Erasing passes nulls for element, name and remote; setReferencedElement then also resets
		// the combo box to the single null entry.
		if(ae.getSource() == _buttons.get(Button.ERASE)) {
			setReferencedElement(null, null, null);
		} else if(ae.getSource() == _buttons.get(Button.SELECT)) {
			doSelect();
		}
	}

	/**
	 * Do not return {@code null}.
	 *
	 * @return the filter that is used for the store display
	 */
	public StoreElementFilter getDisplayFilter() {
		final EnumSet<Store.Type> types = EnumSet.of(Store.Type.SITESTORE);
		if(allowMediaStore()) {
			types.add(Store.Type.MEDIASTORE);
		}
		return new ProjectDisplayFilterImpl(getHost().getProject(), getProjectsHelper().getProjects(), types);
	}

	/**
	 * @return false if the dialog was confirmed without a selected element, otherwise true
	 */
	protected boolean doSelect() {
		final String chooseMsg = getHost().getResourceBundle()
				.getString("fs-resource.fs.client.access.editor.swing.ReferenceGuiEditor_SearchDialog_Title");

		final StoreElementFilter selectionFilter = StoreElementFilter.on(PageRef.class, DocumentGroup.class, Media.class);

		final SearchDialog.Builder builder = SearchDialog.getBuilder().
				title(chooseMsg).
				host(getHost()).
				ownerWindow(GuiUtil.getActiveWindow(getContext().getBroker().<UIAgent>requireSpecialist(UIAgent.TYPE).getApplicationWindow())).
				multiSelect(false).
				displayFilter(getDisplayFilter()).
				selectionFilter(selectionFilter);

		final GuiProjectsHelper projectsHelper = getProjectsHelper();
		projectsHelper.injectProjects(builder);

		final EnumSet<Store.Type> types = EnumSet.of(Store.Type.SITESTORE);
		if(allowMediaStore()) {
			types.add(Store.Type.MEDIASTORE);
		}
		builder.storeTypes(types);

		final SearchDialog searchDialog = builder.build();

		final String remoteName = getReferencedRemoteProject();
		final IDProvider referencedElement = getReferencedElement();
		if(referencedElement != null) {
			if(remoteName == null) {
				// A local reference can be preselected only when the dialog also lists the local
				// project, that is, when it is not remote-only.
				if(builder.remoteOnly()) {
					Logging.logDebug("The reference ('" + referencedElement.getReferenceName() + "') refers to the local project, which is not or no longer configured as valid project for selections. Hence, could not jump to preselection.", PageRefGuiEditor.class);
				} else {
					searchDialog.gotoReference(referencedElement.getReferenceName());
				}
			} else {
				// Example: with symbolic names [a, b] and remote "b", a remote-only dialog gives 0
				// + 1 = 1, and otherwise 1 + 1 = 2. A missing name in a remote-only dialog gives
				// -1 and is logged.
				final int index = (builder.remoteOnly() ? 0 : 1) + projectsHelper.getSymbolicNames().indexOf(remoteName);
				if(index == -1) {
					Logging.logDebug("The reference ('" + referencedElement.getReferenceName() + "') remote projectName (PreSelectedProjectName='" + remoteName + "') was not found in the list of remote projects='" + Arrays.toString(projectsHelper.getSymbolicNames().toArray()) + "'. Could not jump to preselection.", PageRefGuiEditor.class);
				} else {
					searchDialog.gotoReference(referencedElement.getReferenceName(), remoteName);
				}
			}
		}

		// On confirmation with no element selected the method returns false; a cancelled dialog
		// still returns true.
		if(searchDialog.getResult()) {
			final StoreElement selectedElement = searchDialog.getSelectedElement();
			if(selectedElement == null) return false;
			setReferencedElement((IDProvider) selectedElement, null, searchDialog.getSelectionProjectSymName());
		}
		return true;
	}

	@Override
	public Collection<TransferDataItem<IDProvider>> getTransferableDataItems() {
		return getTransferValue();
	}

	@Override
	public void eraseFlavorMappedDataItems(DataFlavor dataFlavor) {
		if(isLocked()) {
			setReferencedElement(null, null, null);
		}
	}

	@Override
	public boolean isEraseSupporting() {
		return true;
	}

	/**
	 * Returns an empty list when nothing is referenced; otherwise it returns one transfer item
	 * built from the element, the host project, the current language and the broker.
	 */
	private List<TransferDataItem<IDProvider>> getTransferValue() {
		Project project = getHost().getProject();
		List<TransferDataItem<IDProvider>> itemList = Collections.emptyList();
		assert project != null;
		final IDProvider element = getReferencedElement();
		if (element != null) {
			TransferDataItem<IDProvider> dataItem = IDProviderTransferDataItems.create(element, project, getLanguage(),
					getContext().getBroker());
			itemList = Collections.singletonList(dataItem);
		}
		return itemList;
	}

	@Override
	public boolean acceptTransfer(TransferEvent transferEvent) {
		final IDProvider element = IDProviderDndHelper.getInstance().getDraggedElement(transferEvent.getTransferable());
		if(element == null) {
			transferEvent.reject();
			return false;
		}
		if( !Page.class.isAssignableFrom(element.getClass()) &&
			!PageRef.class.isAssignableFrom(element.getClass()) &&
			!((MediaDndHelper.isDataFlavorSupported(transferEvent, 1) || MediaDndHelper.isDataFlavorSupported(transferEvent, 0)) && allowMediaStore()) ) {
			transferEvent.reject();
			return false;
		}
		transferEvent.accept(DnDConstants.ACTION_COPY);
		return true;
	}

	@Override
	public boolean consumeTransfer(TransferEvent transferEvent) {
		if(transferEvent == null) {
			return false;
		}
		handleDrop(transferEvent.getTransferable());
		return true;
	}

	@Override
	public boolean hasTransferLock() {
		final UILockAgent uiLockAgent = getBroker().requestSpecialist(UILockAgent.TYPE);
		return uiLockAgent != null && uiLockAgent.isLocked();
	}

	@Override
	public void setTransferLock(boolean lock) {
		final String message = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.Toolbar.tooltip.view");
		final int lockConfirm = CMSDialog.showYesNoDialog(message, message);
		if(lockConfirm != CMSDialog.YES) return;

		final UILockAgent uiLockAgent = getBroker().requestSpecialist(UILockAgent.TYPE);
		if (uiLockAgent != null) {
			uiLockAgent.lock();
		}
	}

	// --------------------------------------------------------------------------------------------------------------
	// DnD
	// --------------------------------------------------------------------------------------------------------------

	private void handleDrop(Transferable transferable) {
		// The dragged element's own reference name is stored as the identifier, and the remote is
		// null, so the drop is treated as coming from the local project.
		final IDProvider element = IDProviderDndHelper.getInstance().getDraggedElement(transferable);
		setReferencedElement(element, element.getReferenceName(), null);
	}

}
