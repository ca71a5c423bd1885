/*
 * Provides a Swing editor for a list of entities, showing each entity as a tab that holds a form
 * view of its dataset. adopt reads the stored list into a notifying list, and that list calls back
 * valueChanged on every change. valueChanged marks the editor changed and has the renderer rebuild
 * its tabs on the Swing event thread. save writes the list back for a language. The renderer's
 * add, new, edit and remove handlers change the list, so every change goes through that same
 * callback. The form's edit flags are read once in getEditorComponent and must be set before the
 * renderer is built, because its constructor reads them.
 */
package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.event.NotifyingList;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.TabListEditorValue;
import de.galbevo.firstspirit.access.editor.value.BrokenReferenceException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTabList;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectContentOperation;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabListGuiEditor
extends AbstractValueGuiEditor
implements ValueChangeListener {

	// ---------------------------------------------------------------------------------------------
	// instance variables and accessors

	private List<Entity> _entities;
	private TableTemplate _template;
	/**
	 * True only when the form allows editing and deleting; removing a tab then also deletes the
	 * entity in its session.
	 */
	private boolean _deletes;
	private boolean _allowsEmpty;
	private boolean _allowsChoosing;
	private boolean _allowsEditing;
	private String _tabAttribute;
	private SortOrder _sortOrder;
	private boolean _allowsNew;

	/**
	 * Built lazily by getEditorComponent and null until then, which is why valueChanged, setLock
	 * and focusRequested check it.
	 */
	private TabbedListEditorRenderer _component;
	/**
	 * Created lazily and installed as the tabbed pane's model, so the tab selection can also be
	 * read through getTabModel.
	 */
	private SingleSelectionModel _tabModel;

	@Override
	protected TabListEditorValue getEditorValue() {
		return (TabListEditorValue) super.getEditorValue();
	}

	// ---------------------------------------------------------------------------------------------
	// AbstractValueGuiEditor implementation

	@Override
	protected void save(final Language language) throws InvalidValueException {
		// A null list means none was adopted or set here, so the value is handed over through
		// beSet instead of with a list.
		if (_entities == null) {
			getEditorValue().beSet(language);
		} else {
			getEditorValue().set(language, _entities);
		}
	}

	@Override
	protected void adopt(final Language from) {
		// setEntitys ends by calling valueChanged, which sets the changed flag; resetChanged
		// clears it again so that loading a value does not count as an edit.
		setEntitys((List) getEditorValue().get(from));
		resetChanged();
	}

	// ---------------------------------------------------------------------------------------------
	// interface for (internal) renderer

	protected List<Entity> getEntities() {
		// Loads the list from the current language on first use, so the renderer can read entities
		// before any explicit adopt.
		if (_entities == null) {
			adopt(getLanguage());
		}

		return _entities;
	}

	protected void setEntitys(final List<Entity> persistentObjects) {
		// Runs only when the list really differs, so an equal list neither re-registers the
		// listener nor rebuilds the tabs.
		if (!Objects.equal(_entities, persistentObjects)) {

			// wrap in notifying list
			if (persistentObjects instanceof ValueChangeNotifier) {
				_entities = persistentObjects;
			} else {
				_entities = new NotifyingList<Entity>();
				if (null != persistentObjects) {
					_entities.addAll(persistentObjects);
				}
			}
			// With this listener in place, each add or remove on the list, for example from
			// handleAdd or the new dialog, reaches valueChanged.
			final ValueChangeNotifier notifier = (ValueChangeNotifier) _entities;
			//noinspection unchecked
			notifier.addChangeListener(this);

			// Called with a null event to refresh the lock state and the tabs at once for the new
			// list.
			valueChanged(null);
		}
	}

	@Override
	public void valueChanged(final ValueChangeEvent event) {
		// refresh lock state -> update component
		setLock(isLocked());

		// Every list change counts as an edit and triggers a full tab rebuild once the renderer
		// exists.
		setChanged(true);
		if (_component != null) {
			_component.contentsChanged();
		}
	}

	TableTemplate getTemplate() {
		// Cached after the first lookup; if the editor value has no template, an
		// IllegalStateException naming the form's table is thrown and nothing is cached.
		if (_template == null) {
			_template = getEditorValue().getTableTemplate();
			if(_template != null) {
				return _template;
			}
			throw new IllegalStateException("template not found: '" + getEditorValue().getForm().getTable() + '\'');
		}

		return _template;
	}

	protected boolean isRelease() {
		return getEditorValue().getDataValue().getData().isRelease();
	}

	private SwingFormView createView(final Dataset dataset) {
		// Builds a content-store view for the dataset with release set to false, then loads the
		// dataset's form data into it; the tabs and both dialogs use it.
		SwingFormView swingFormView = SwingFormView.Builder.on(getContext().getBroker(), getTemplate().getGomProvider(), getLanguage(), Store.Type.CONTENTSTORE).element(dataset).release(false).toView();
		swingFormView.load(dataset.getFormData());
		return swingFormView;
	}

	protected boolean allowsEmpty() {
		return this._allowsEmpty;
	}

	protected boolean allowsChoosing() {
		return this._allowsChoosing;
	}

	protected boolean allowsNew() {
		return _allowsNew;
	}

	protected boolean allowsEditing() {
		return _allowsEditing;
	}

	protected boolean deletes() {
		return _deletes;
	}

	protected String getTabAttribute() {
		return _tabAttribute;
	}

	protected SortOrder getSortOrder() {
		return _sortOrder;
	}

	// ---------------------------------------------------------------------------------------------
	// public interface

	@Override
	public JComponent getEditorComponent() {
		// Runs only once. Deleting, choosing and creating all require allowsEdit, so a form with
		// allowsEdit false and deletes true leaves _deletes false.
		if (_component == null) {
			final GomTabList form = getEditorValue().getForm();

			assert form != null;
			this._allowsEditing = form.allowsEdit();
			this._deletes = form.allowsEdit() && form.deletes();
			this._allowsChoosing = form.allowsEdit() && form.allowsChoosing();
			this._allowsNew = form.allowsEdit() && form.allowsNew();
			this._allowsEmpty = form.allowsEmpty();
			this._tabAttribute = form.getTabAttribute();
			this._sortOrder = form.sortOrder();

			// The finally block makes unstack run even if building the renderer throws.
			stack();

			try {
				_component = new TabbedListEditorRenderer(getTabAttribute());

				if (getTooltip() != null) {
					_component.setToolTipText(getTooltip());
				}

				// A click anywhere on the renderer moves keyboard focus into it.
				_component.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(final MouseEvent e) {
							focusRequested();
						}
					}
				);
			} finally {
				unstack();
			}

			getContext().registerForFocus("EditorFocusDefault", _component);
		}
		return _component;
	}

	@Override
	protected void focusRequested() {
		if (_component != null) {
			_component.requestFocusInWindow();
		}
	}

	public SingleSelectionModel getTabModel() {
		// Created on first request, which happens in the renderer constructor when it installs the
		// model.
		if (_tabModel == null) {
			_tabModel = new DefaultSingleSelectionModel();
		}
		return _tabModel;
	}

	@Override
	public void setLock(final boolean lock) {
		// Before getEditorComponent has run there is no renderer, and only the inherited state
		// changes.
		super.setLock(lock);

		// update ui
		if (_component != null) {
			_component.setLocked(lock);
		}
	}

	@Override
	public void validate() throws InvalidValueException {
		// With no list loaded nothing is checked. Otherwise the editor value validates the list,
		// and then the first entity in NOT_EXISTS state raises a BrokenReferenceException carrying
		// its first key value.
		if (_entities != null) {
			getEditorValue().validate(getLanguage(), _entities);

			// check for broken references
			for (final Entity entity : _entities) {
				if (Entity.PersistentState.NOT_EXISTS.equals(entity.getState())) {
					throw new BrokenReferenceException((EditorValue) getEditorValue(), String.valueOf(entity.getKeyValue().getValue(0)));
				}
			}
		}
	}

	@Override
	protected void visualizeState() {
		setStateBorder(_component);
	}

	// ---------------------------------------------------------------------------------------------
	// renderer implementation

	private class TabbedListEditorRenderer extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Its tab order follows _tabToEntity, which can differ from the list order.
		 */
		protected JTabbedPane m_viewsTp;
		/**
		 * Maps a tab index to an index in the entity list. With entities [B, A] and ascending
		 * order it holds [("A",1), ("B",0)], so tab 0 shows entity 1.
		 */
		protected List<Pair<String, Integer>> _tabToEntity; // <Label, EntityIdx>
		/**
		 * x and y of -1 mean no bounds have been stored yet, so the edit dialog opens at 640 by
		 * 480; after a close it holds the dialog's last bounds.
		 */
		private final Rectangle _editDialogDimension = new Rectangle(-1, -1, 640, 480);

		Action m_removeAc;
		Action m_editAc;
		private JButton _newButton;
		private JButton _addButton;
		/**
		 * Tab panels per entity; the placeholder tab for an empty list is stored under the null
		 * key.
		 */
		private Map<Entity, TabComponent> m_internalCompsCache;
		/**
		 * Form views per entity, filled by getView and emptied on every rebuild.
		 */
		private Map<Entity, SwingFormView> _views = new HashMap<Entity, SwingFormView>(); // keep any opened view here
		private String m_tabTitleAttr;

		public TabbedListEditorRenderer(final String tabTitleAttr) {
			super(new BorderLayout());
			this.setOpaque(false);

			this.m_internalCompsCache = new HashMap<Entity, TabComponent>();
			m_tabTitleAttr = tabTitleAttr;

			// An index at or beyond the tab count selects tab 0 instead: with 3 tabs, restoring
			// index 3 after a removal selects tab 0. An index of -1 passes through unchanged.
			m_viewsTp = new JTabbedPane() {
				@Override
				public void setSelectedIndex(final int index) {
					if (index >= getTabCount()) {
						super.setSelectedIndex(0);
					} else {
						super.setSelectedIndex(index);
					}
				}
			};
			m_viewsTp.setModel(getTabModel());
			m_viewsTp.setBackground(new Color(243, 243, 243));
			m_viewsTp.setOpaque(false);

			this.add(m_viewsTp, BorderLayout.CENTER);

			// Each selection change puts the selected entity's form view into its tab.
			m_viewsTp.addChangeListener(new ChangeListener() {
				public void stateChanged(final ChangeEvent e) {
					updateTab(m_viewsTp.getSelectedIndex());
				}
			});
			_tabToEntity = new ArrayList<Pair<String, Integer>>();

			// Without editing, no buttons are built and m_removeAc and m_editAc stay null, so code
			// that uses them checks allowsEditing first.
			if (allowsEditing()) {
				final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				this.add(buttonPanel, BorderLayout.NORTH);
				buttonPanel.setOpaque(false);

				// add-button
				if (allowsChoosing()) {
					_addButton = new FsButton(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.TabbedListEditorComponent.add"));
					buttonPanel.add(_addButton);
					_addButton.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							handleAdd();
						}
					});
					_addButton.setOpaque(false);
				}

				// new button
				if (allowsNew()) {
					_newButton = new FsButton(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewMsg"));
					buttonPanel.add(_newButton);
					_newButton.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							handleNew();
						}
					});
					_newButton.setOpaque(false);
				}

				// remove label
				final String removeLabel;
				// The remove action is labelled as a delete when removing also deletes the entity.
				if (deletes()) {
					removeLabel = getHost().getResourceBundle().getString("global_delete");
				} else {
					removeLabel = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.TabbedListEditorComponent.remove");
				}

				// remove action
				m_removeAc = new AbstractAction(removeLabel) {
					public void actionPerformed(final ActionEvent ae) {
						handleRemove();
					}
				};

				// edit action
				m_editAc = new AbstractAction(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.TabbedListEditorComponent.edit")) {
					public void actionPerformed(final ActionEvent ae) {
						handleEdit();
					}
				};
			}

			// Builds the first set of tabs and sets the button states before the panel is shown.
			contentsChanged();
			setLocked(isLocked());
		}

		@Override
		public Dimension getMinimumSize() {
			final Dimension size = super.getMinimumSize();

			if (null != m_viewsTp) {
				// The minimum height is the tabbed pane's preferred height plus 100 pixels.
				size.height = m_viewsTp.getPreferredSize().height + 100;
			}

			return size;
		}

		protected int tabToEntity(final int tabIndex) {
			return _tabToEntity.get(tabIndex).getValue();
		}

		protected void updateTab(final int selectedIndex) {
			// An index of -1 means no tab is selected and nothing is done; a call off the event
			// thread re-posts itself onto it.
			if (selectedIndex != -1) {
				if (EventQueue.isDispatchThread()) {
					try {
						// due to asynchronous bounds checks, this call may result in an ArrayIndexOutOfBoundsException
						if (getEntities().size() > 0) {
							Entity entity = getEntities().get(tabToEntity(selectedIndex));

							if (allowsEditing()) {
								// Edit is enabled only while isLocked() returns true and the
								// selected entity exists in NOT_EXISTS-free state.
								final boolean enabled = isLocked() && entity != null && Entity.PersistentState.NOT_EXISTS != entity.getState();
								m_editAc.setEnabled(enabled);
							}

							// Views are cached per entity, so switching back to a tab reuses its
							// view until the next rebuild.
							SwingFormView swingFormView = getView(entity);
							// The tab panel's centre component, if any, is swapped for the form
							// view; the button bar stays in place.
							TabComponent componentAt = (TabComponent) m_viewsTp.getComponentAt(selectedIndex);
							final Component center = ((BorderLayout) componentAt.getLayout()).getLayoutComponent(BorderLayout.CENTER);
							if (center != null) {
								componentAt.remove(center);
							}
							componentAt.add(swingFormView.getComponent(), BorderLayout.CENTER);
						} else {
							if (allowsEditing()) {
								m_editAc.setEnabled(false);
							}
						}
					} catch (final ArrayIndexOutOfBoundsException e1) {
						// ignore it; could happen on asynchronous changes
					}
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateTab(selectedIndex);
						}
					});
				}
			}
		}

		public void handleRemove() {
			// The selected tab is mapped to its list index before removing. The notifying list
			// then triggers a rebuild; when deleting is on, the entity is also deleted and
			// committed in its session.
			final int selectedIndex = m_viewsTp.getSelectedIndex();
			final Entity po = getEntities().remove(tabToEntity(selectedIndex));

			if (deletes() && po != null) {
				try {
					final Session session = po.getSession();
					session.delete(po);
					session.commit();
				} catch (final Exception ignored) {}
			}

			setChanged(true);
		}

		public void handleAdd() {
			// requireNonNull throws with the given message when no select operation is available.
			// The template is passed to the operation before it runs.
			final OperationAgent operationAgent = getContext().getBroker().requireSpecialist(OperationAgent.TYPE);
			final SelectContentOperation operation = java.util.Objects.requireNonNull(operationAgent.getOperation(SelectContentOperation.TYPE), "select operation not implemented");
			operation.setTemplate(getTemplate());

			final List<Entity> toAdd = operation.perform();
			final List<Entity> entities = getEntities();
			boolean changed = false;
			// Entities already in the list are skipped: with [A] and a result of [A, B], only B is
			// added and changed becomes true.
			for (final Entity entity : toAdd) {
				if (!entities.contains(entity)) {
					entities.add(entity);
					changed = true;
				}
			}

			if (changed) {
				setChanged(true);
			}
		}

		public void handleNew() {
			// The dialog is placed over the window that holds this panel.
			final Window window = CMSDialog.getWindowForComponent(this);
			final NewDialog newDialog = new NewDialog(window);
			newDialog.setVisible(true);
		}

		public void handleEdit() {
			final int selectedIndex = m_viewsTp.getSelectedIndex();
			final Entity entity = getEntities().get(tabToEntity(selectedIndex));
			final Window window = CMSDialog.getWindowForComponent(this);

			final SelfDisposingDialog dlg = SelfDisposingDialog.create(window, true);
			dlg.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(final WindowEvent e) {
					// Stores the bounds on close so the next edit dialog opens at the same place
					// and size.
					_editDialogDimension.setBounds(dlg.getBounds());
				}
			});
			dlg.setTitle(entity.getEntityType().getName());

			// The dialog gets its own editable view, separate from the cached tab view.
			final SwingFormView view = createView(getTemplate().getDataset(entity));
			view.setEditable(true);
			dlg.getContentPane().add(view.getComponent());

			// On the first edit the default size is centred on the window; after that the stored
			// bounds are reused.
			if (_editDialogDimension.x == -1 && _editDialogDimension.y == -1) {
				dlg.setSize(_editDialogDimension.getSize());
				dlg.setLocationRelativeTo(window);
			} else {
				dlg.setBounds(_editDialogDimension);
			}
			dlg.setVisible(true);
			dlg.dispose();

			// The tab title is read again once setVisible returns, since the edited values can
			// change it.
			m_viewsTp.setTitleAt(selectedIndex, getTabTitle(entity));
			setChanged(true);
		}

		public final void setLocked(final boolean locked) {
			if (allowsEditing()) {
				// no elements -> no edit
				final boolean hasEntities = getEntities().size() > 0;

				// Remove needs isLocked() and at least one entity; edit needs the locked argument
				// and a selected entity that is not in NOT_EXISTS state; add and new follow
				// isLocked().
				m_removeAc.setEnabled((isLocked() && hasEntities));
				boolean selected = false;
				if (hasEntities) {
					final int selectedIndex = m_viewsTp.getSelectedIndex();
					final int noOfEntities = getEntities().size();
					Entity entity = (selectedIndex != -1 && selectedIndex < noOfEntities) ? getEntities().get(selectedIndex) : null;
					selected = entity != null && !Entity.PersistentState.NOT_EXISTS.equals(entity.getState());
				}

				m_editAc.setEnabled(locked && selected);
				if (_addButton != null) {
					_addButton.setEnabled(isLocked());
				}
				if (_newButton != null) {
					_newButton.setEnabled(isLocked());
				}
			}
		}

		public final void contentsChanged() {
			// ensure Swing-EDT
			if (EventQueue.isDispatchThread()) {

				// backup selection
				final int selectedIndex = m_viewsTp.getSelectedIndex();

				// The views and the mapping are rebuilt from scratch, so the selection is saved
				// first and restored at the end.
				_views.clear();
				_tabToEntity.clear();
				final Component[] components = m_viewsTp.getComponents();

				// Clearing the selection before removing the tabs keeps a remaining tab from being
				// selected and rendered while _tabToEntity is empty.
				m_viewsTp.setSelectedIndex(-1);
				for (final Component component : components) {
					m_viewsTp.remove(component);
				}

				final List<Entity> entities = getEntities();
				final int entityCount = entities.size();
				// An empty list still gets one tab: a placeholder with an empty title for a null
				// entity, mapped to index 0; updateTab then shows no view for it.
				if (entityCount == 0) {
					this._tabToEntity.add(Pair.create("", 0));
					this.addViewFor(null, "");
				} else {
					// Labels come from getTabTitle; unless the order is KEEP_ORDER they are sorted
					// ignoring case, for example "b", "A" ascending gives "A", "b".
					for (int i = 0; i < entityCount; i++) {
						this._tabToEntity.add(Pair.create(getTabTitle(getEntities().get(i)), i));
					}
					if (getSortOrder() != SortOrder.KEEP_ORDER) {
						Collections.sort(_tabToEntity, new Comparator<Pair<String, Integer>>() {
							public int compare(final Pair<String, Integer> first, final Pair<String, Integer> second) {
								switch (getSortOrder()) {
									case ASCENDING:
										return first.getKey().compareToIgnoreCase(second.getKey());
									case DESCENDING:
										return second.getKey().compareToIgnoreCase(first.getKey());
									default:
										// Any sort order other than ascending or descending makes
										// sorting throw.
										throw new IllegalArgumentException("Unhandled sort order: " + getSortOrder());
								}
							}
						});
					}

					// Tabs are added in mapping order, so tab i shows
					// entities.get(_tabToEntity.get(i).getValue()).
					for (Pair<String, Integer> entry : _tabToEntity) {
						Entity obj = entities.get(entry.getValue());
						this.addViewFor(obj, entry.getKey());
					}
				}

				// compensate any changes for 'select-ability' and deletion possibility by adjusting selection and lock-state
				this.setLocked(isLocked());
				// If the old index is now beyond the last tab, the pane's override selects tab 0.
				if (selectedIndex >= 0) {
					m_viewsTp.setSelectedIndex(selectedIndex);
				}
			} else {
				// Calls from other threads, such as list changes, are re-posted to the event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						contentsChanged();
					}
				});
			}
		}

		private void addViewFor(final Entity entity, final String title) {
			// Adding a real entity first removes the placeholder tab kept under the null key.
			if (entity != null) {
				removeViewFor(null);
			}

			Component view = getTabComponent(entity);

			view = m_viewsTp.add(title, view);

			// mark as bad ref. red :)
			if (entity != null && Entity.PersistentState.NOT_EXISTS.equals(entity.getState())) {
				m_viewsTp.setForegroundAt(this.m_viewsTp.indexOfComponent(view), Color.RED);
			}
		}

		/**
		 * A null entity gives null. Otherwise the value of the tab attribute is used, or the
		 * entity itself when no attribute is set. Entity values are labelled through the form's
		 * tab label factory in the editor language; null gives "?", and anything else gives its
		 * toString.
		 */
		String getTabTitle(final Entity entity) {
			if (entity == null) {
				return null;
			}

			final Object val;
			if (null != m_tabTitleAttr) {
				val = entity.getValue(m_tabTitleAttr);
			} else {
				val = entity;
			}

			final String rv;
			if (val instanceof Entity) {
				rv = getEditorValue().getForm().getTabLabelFactory().create(val).getLabel(getLanguage());
			} else {
				rv = val == null ? "?" : val.toString();
			}

			return rv;
		}

		private SwingFormView getView(final Entity entity) {
			SwingFormView swingFormView = _views.get(entity);
			if (null == swingFormView) {
				boolean showLanguages = false;
				swingFormView = createView(getTemplate().getDataset(entity));
				_views.put(entity, swingFormView);
			}
			return swingFormView;
		}

		/**
		 * Drops the cached view and panel for the entity and removes that panel's tab from the
		 * pane.
		 */
		private void removeViewFor(final Entity entity) {
			_views.remove(entity);
			TabComponent tabComponent = m_internalCompsCache.remove(entity);
			if (null != tabComponent) {
				m_viewsTp.remove(tabComponent);
			}
		}

		private TabComponent getTabComponent(final Entity persistObj) {
			TabComponent comp = m_internalCompsCache.get(persistObj);

			if (null == comp) {
				comp = new TabComponent();
				m_internalCompsCache.put(persistObj, comp);
			}

			return comp;
		}

		/**
		 * browsing pane for template.
		 */
		private class TabComponent extends JPanel {
			/**
			 * Each tab's buttons share the renderer's remove and edit actions, so enabling an
			 * action changes the buttons on every tab at once.
			 */
			public TabComponent() {
				super(new BorderLayout());
				this.setOpaque(false);

				if (allowsEditing()) {
					final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
					this.add(buttons, BorderLayout.NORTH);
					buttons.setOpaque(false);

					final JButton remove = new FsButton(m_removeAc);
					remove.setOpaque(false);
					buttons.add(remove);

					final JButton edit = new FsButton(m_editAc);
					edit.setOpaque(false);
					buttons.add(edit);
				}
			}
		}
	}

	/**
	 * Builds a MockEntity for the template's entity type in the schema's session and shows a form
	 * view of its dataset. OK stores the form into that dataset and adds the dataset's entity to
	 * the list, which rebuilds the tabs through the list listener; Cancel only hides the dialog.
	 */
	private class NewDialog extends SelfDisposingDialog {

		NewDialog(final Window parent) {
			super(parent, true);

			init();
		}

		private void init() {
			setTitle(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.TabbedListEditorComponent.add"));
			final JPanel pl = new BgrdPanel(new BorderLayout());
			setContentPane(pl);
			final JButton okBt = new FsButton(getHost().getResourceBundle().getString("global_OK"));
			final JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			btns.setOpaque(false);
			btns.add(okBt);
			okBt.setOpaque(false);

			final JButton cancelBt = new FsButton(new AbstractAction(getHost().getResourceBundle().getString("global_Cancel")) {
				public void actionPerformed(final ActionEvent e) {
					setVisible(false);
				}
			});
			btns.add(cancelBt);
			cancelBt.setOpaque(false);
			pl.add(btns, BorderLayout.SOUTH);

			final TableTemplate template = getTemplate();
			// The entity is created from the template's session and entity type, and its dataset
			// is what both the view and the OK action work on.
			final Entity entity = new MockEntity(template.getSchema().getSession(false), template.getEntityType());
			Dataset dataset = template.getDataset(entity);

			final SwingFormView view = createView(dataset);

			okBt.setAction(new AbstractAction(getHost().getResourceBundle().getString("global_OK")) {
				public void actionPerformed(final ActionEvent e) {
					// The form must be stored into the dataset before its entity is added, so the
					// new tab shows the entered values.
					view.store(dataset.getFormData());

					getEntities().add(dataset.getEntity());
					setChanged(true);
				}
			});

			view.setEditable(true);
			pl.add(view.getComponent(), BorderLayout.CENTER);

			setSize(650, 400);
			setLocationRelativeTo(getOwner());
		}
	}
}
