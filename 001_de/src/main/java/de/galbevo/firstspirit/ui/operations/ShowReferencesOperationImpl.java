/*
 * Shows the references supplied by a ReferencesProvider in a dialog, or an info message when there
 * are none. perform fetches the current references and, when release display is enabled, the
 * release references as well. ReferencesDialog builds one tree-table panel per collection and
 * places them in tabs when both exist. Each tree has a hidden RootTreeNode with one
 * ReferenceTreeNode per entry, and each of those loads its usage children only when the tree first
 * asks for them. Double-clicking a row highlights the parent reference string and opens the
 * element, and hiding the dialog resets those highlights.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.gui.CustomTreeTable;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.agency.HighlightAgent;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.ui.views.View;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Implementation of the {@link de.galbevo.firstspirit.ui.operations.ShowReferencesOperation} interface.
 *
 */
public class ShowReferencesOperationImpl implements ShowReferencesOperation {
	private final SpecialistsBroker _broker;
	/**
	 * When left null, perform does not call setTitle, so the dialog keeps whatever title it has by
	 * default.
	 */
	private String _title;
	/**
	 * Shown in an info dialog only when the current references are empty and the release
	 * references are absent or empty as well.
	 */
	private String _noReferencesMessage;
	/**
	 * When true, perform also requests getReferences(true), and the dialog shows it in a second
	 * tab.
	 */
	private boolean _releaseSupported;


	public ShowReferencesOperationImpl(final SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public void setTitle(final String title) {
		_title = title;
	}

	@Override
	public void setNoReferencesMessage(final String noReferencesMessage) {
		_noReferencesMessage = noReferencesMessage;
	}

	@Override
	public void setShowRelease(final boolean showRelease) {
		_releaseSupported = showRelease;
	}


	/**
	 * Gets the current references with getReferences(false), and the release references only when
	 * release display is on. It returns early with the info message if nothing is there; otherwise
	 * it builds the dialog, sets its size to 640 by 480, centers it on its owner and shows it.
	 */
	@Override
	public void perform(final ReferencesProvider referencesProvider) {
		final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
		final Window activeWindow = GuiUtil.getActiveWindow(uiAgent.getApplicationWindow());

		// get references
		final Collection<ReferenceEntry> references = referencesProvider.getReferences(false);
		// Stays null when release display is off, and that null is what makes the dialog skip the
		// tabbed layout.
		final Collection<ReferenceEntry> releaseReferences = _releaseSupported ?
			referencesProvider.getReferences(true) : null;

		// if there are no references, display information and exit
		if (references.isEmpty() && (releaseReferences == null || releaseReferences.isEmpty())) {
			// With release display on, an empty current collection plus one release entry does not
			// reach this line, so the dialog still opens.
			CMSDialog.showInfoDialog(activeWindow, _noReferencesMessage);
			return;
		}

		// create dialog
		final ReferencesDialog dialog = new ReferencesDialog(activeWindow, references, releaseReferences, _broker);
		if (_title != null) {
			dialog.setTitle(_title);
		}
		dialog.setSize(640, 480);
		GuiUtil.centerWindow(dialog, dialog.getOwner());

		// show dialog
		dialog.setVisible(true);
	}

	/**
	 * Holds one or two reference panels and remembers the highlight agent, so that highlights set
	 * from a double-click can be cleared when the dialog is hidden.
	 */
	private static class ReferencesDialog extends SelfDisposingDialog {
		/**
		 * Assigned only when a double-click finds a parent reference string; otherwise it stays
		 * null and setVisible(false) has nothing to reset.
		 */
		private HighlightAgent _highlightAgent;

		private ReferencesDialog(final Window owner, final Collection<ReferenceEntry> references,
		                         final Collection<ReferenceEntry> releaseReferences, final SpecialistsBroker broker) {
			super(owner, false);
			setLayout(new BorderLayout());

			final JPanel referencesPanel = createReferencesPanel(references, broker);
			// The current tab is added first and the release tab second, both with localized
			// titles.
			if (releaseReferences != null) {
				final JTabbedPane tabbedPane = new JTabbedPane();

				tabbedPane.addTab(broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.client.ReferenceGraph_Current"), referencesPanel);

				JPanel releaseReferencesPanel = createReferencesPanel(releaseReferences, broker);
				tabbedPane.addTab(broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.fs.client.ReferenceGraph_Release"), releaseReferencesPanel);

				add(tabbedPane, BorderLayout.CENTER);

			} else {
				add(referencesPanel, BorderLayout.CENTER);
			}
		}

		/**
		 * Makes a transparent panel and fills it through the overload below. The later setLayout
		 * call leaves the panel with a gapless BorderLayout.
		 */
		private JPanel createReferencesPanel(final Collection<ReferenceEntry> referenceEntries,
		                                     final SpecialistsBroker broker) {
			final JPanel mainPanel = new JPanel(new BorderLayout(2, 2));
			mainPanel.setOpaque(false);
			mainPanel.setLayout(new BorderLayout());

			return createReferencesPanel(mainPanel, referenceEntries, broker);
		}

		/**
		 * Builds a read-only single-selection tree table over the entries, adds a double-click
		 * handler to it, and places an expand-usages checkbox above it.
		 */
		private JPanel createReferencesPanel(final JPanel mainPanel, final Collection<ReferenceEntry> referenceEntries,
		                                     final SpecialistsBroker broker) {
			// Create the table
			final JXTreeTable treeTable = new CustomTreeTable(new ReferenceTreeTableModel(
					new RootTreeNode(referenceEntries), broker
			));

			treeTable.setRowHeight(21);
			treeTable.setOpaque(true);
			// The root is hidden, so each reference entry appears as a top-level row.
			treeTable.setRootVisible(false);
			treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			treeTable.setColumnSelectionAllowed(false);
			treeTable.setTreeCellRenderer(new MyTreeCellRenderer(broker));
			treeTable.addHighlighter(createHighlighter());
			// Column 1 is the ID column from ReferenceTreeTableModel, limited here to 200 pixels.
			treeTable.getColumn(1).setPreferredWidth(100);
			treeTable.getColumn(1).setMaxWidth(200);

			// Controls the mouse input
			treeTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					// Only double clicks act, and single-selection mode means there is at most one
					// selected path.
					if (e.getClickCount() == 2) {
						final TreePath sel = treeTable.getTreeSelectionModel().getSelectionPath();
						if (sel != null) {
							final DefaultMutableTreeTableNode treeNode =
								(DefaultMutableTreeTableNode) sel.getLastPathComponent();
							final IDProvider selected;
							// A usage row yields its store element, which is null when permission
							// was missing, so such rows do nothing. A reference row yields the
							// referenced element of its entry.
							if (treeNode instanceof UsageTreeNode) {
								selected = ((UsageTreeNode) treeNode).getStoreElement();
							} else if (treeNode instanceof ReferenceTreeNode) {
								selected = ((ReferenceTreeNode) treeNode).getReference().getReferencedElement();
							} else {
								selected = null;
							}

							if (selected != null) {
								// Even a top-level row has a parent path, because the hidden root
								// is still part of the path.
								final TreePath parentPath = sel.getParentPath();
								final DefaultMutableTreeTableNode parentTreeNode =
									(DefaultMutableTreeTableNode) parentPath.getLastPathComponent();
								// the invisible root node carries no reference entry
								final String referenceString = parentTreeNode.getUserObject() instanceof ReferenceEntry
									? ((ReferenceEntry) parentTreeNode.getUserObject()).getReferenceString() : null;
								ViewFocus viewFocus = null;
								if (referenceString != null) {
									// The quotes become part of the literal pattern, so the
									// reference string abc only matches the text "abc" including
									// its double quotes. The same quoted pattern is passed to the
									// highlight agent and compiled below.
									final String referenceStringPattern =
										Pattern.quote('"' + referenceString + '"');

									// Highlight the search pattern
									_highlightAgent = broker.requireSpecialist(HighlightAgent.TYPE);
									_highlightAgent.highlightPattern(referenceStringPattern);

									// focus the first template set whose channel source contains the reference
									if (selected instanceof ChannelSourceProvider) {
										final ChannelSourceProvider sourceProvider =
											(ChannelSourceProvider) selected;
										final Pattern pattern =
											Pattern.compile(referenceStringPattern);

										// Template sets are checked in the order the project
										// returns them. The loop stops at the first match, and if
										// nothing matches, viewFocus stays null and the element
										// opens without a focus.
										for (final TemplateSet templateSet : sourceProvider.getProject()
																							.getTemplateSets()) {
											final String channelSource =
												sourceProvider.getChannelSource(templateSet);
											// find is used rather than matches, so the quoted
											// reference may appear anywhere in the channel source.
											if (pattern.matcher(channelSource).find()) {
												final UIViewAgent uiViewAgent =
													broker.requireSpecialist(UIViewAgent.TYPE);
												final View.Identifier identifier =
													uiViewAgent.getIdentifier(templateSet);
												viewFocus = uiViewAgent.createFocus(identifier, null);
												break;
											}
										}
									}
								}

								// Focus the element
								ClientUtil.show(selected).focusOn(viewFocus).execute();
							}
						}
					}
				}
			});

			// Add the treetable to a scrollpane
			final JScrollPane scrollPane = new JScrollPane(treeTable);
			scrollPane.setBorder(null);
			scrollPane.getVerticalScrollBar().setUnitIncrement(10);
			mainPanel.add(scrollPane, BorderLayout.CENTER);

			final JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.setOpaque(false);

			// Create and add checkbox to panel
			final JCheckBox expand = new JCheckBox(broker.requireSpecialist(LocalizationAgent.TYPE)
					.getMessage("de.galbevo.firstspirit.client_ShowUsagesMsg"));
			expand.setOpaque(false);
			// When checked, it first loads usages on every top-level reference node so that
			// expandAll has children to open. Unchecking collapses the whole tree.
			expand.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					if (expand.isSelected()) {
						final Enumeration<? extends TreeTableNode> refs =
							((DefaultTreeTableModel) treeTable.getTreeTableModel()).getRoot().children();
						while (refs.hasMoreElements()) {
							// The cast holds because RootTreeNode only ever adds ReferenceTreeNode
							// children.
							final ReferenceTreeNode ref = (ReferenceTreeNode) refs.nextElement();
							ref.expandUsages();
						}
						treeTable.expandAll();
					} else {
						treeTable.collapseAll();
					}
				}
			});
			topPanel.add(expand, BorderLayout.CENTER);
			mainPanel.add(topPanel, BorderLayout.NORTH);

			return mainPanel;
		}

		/**
		 * The dialog is hidden first, and only then are any highlights reset.
		 */
		@Override
		public void setVisible(final boolean visible) {
			super.setVisible(visible);
			if (!visible && _highlightAgent != null) {
				// reset the highlights
				_highlightAgent.reset();
			}
		}
	}

	/**
	 * Exposes two columns: column 0 holds the tree node itself and column 1 holds a store element
	 * ID. It reads column titles from the localization agent each time they are requested.
	 */
	private static class ReferenceTreeTableModel extends DefaultTreeTableModel {
		private final SpecialistsBroker _broker;

		ReferenceTreeTableModel(final TreeTableNode treeNode, final SpecialistsBroker broker) {
			super(treeNode);
			_broker = broker;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public RootTreeNode getRoot() {
			// The cast holds because the dialog always builds the model over a RootTreeNode.
			return (RootTreeNode) super.getRoot();
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			switch (column) {
			case 0:
				// Column 0 keeps the superclass type so that the tree column still renders as the
				// hierarchy.
				return super.getColumnClass(0);
			case 1:
				return String.class;
			default:
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
			case 0:
				return _broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("de.galbevo.firstspirit.client_ReferenceMsg") + " / " +
					_broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs.client.dialog.StoreElementListDialog_Element");
			case 1:
				return _broker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs.client.dialog.StoreElementListDialog_ID");
			default:
				throw new IndexOutOfBoundsException();
			}
		}

		/**
		 * Column 0 returns the node for MyTreeCellRenderer to draw. Column 1 has text only for a
		 * usage row with an element; for example, an element with ID 42 gives "42", while
		 * reference rows and permission-missing rows give null.
		 */
		@Override
		public Object getValueAt(final Object treeNode, final int column) {
			switch (column) {
			case 0:
				return treeNode;
			case 1:
				final IDProvider idProvider;
				if (treeNode instanceof UsageTreeNode) {
					idProvider = ((UsageTreeNode) treeNode).getStoreElement();
				} else {
					idProvider = null;
				}
				return idProvider != null ? String.valueOf(idProvider.getId()) : null;
			default:
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public boolean isCellEditable(final Object object, final int i) {
			return false;
		}
	}

	/**
	 * Adds the entries in collection order; an empty collection gives a tree without rows.
	 */
	private static class RootTreeNode extends DefaultMutableTreeTableNode {
		RootTreeNode(final Collection<ReferenceEntry> referenceEntries) {
			// Setup the tree
			setAllowsChildren(true);
			for (final ReferenceEntry ref : referenceEntries) {
				add(new ReferenceTreeNode(ref));
			}
		}
	}

	/**
	 * Wraps one ReferenceEntry and turns its usages into child nodes only on first demand, which
	 * keeps usage lookups out of tree construction.
	 */
	private static class ReferenceTreeNode extends DefaultMutableTreeTableNode {
		/**
		 * Becomes true once the usages are loaded. Nested reference nodes start with it set to
		 * true, so they never load usages of their own.
		 */
		private boolean _expanded;

		ReferenceTreeNode(final ReferenceEntry ref) {
			this(ref, false);
		}

		ReferenceTreeNode(final ReferenceEntry ref, final boolean expanded) {
			super(ref, true);
			_expanded = expanded;
		}

		/**
		 * A node whose usages are not yet loaded reports itself as non-leaf, so the tree offers an
		 * expand handle without loading anything. After loading, it is a leaf only if it found no
		 * usages.
		 */
		@Override
		public boolean isLeaf() {
			return _expanded && super.isLeaf();
		}

		/**
		 * Both child accessors load the usages first, so the tree sees them on its first
		 * expansion.
		 */
		@Override
		public TreeTableNode getChildAt(final int index) {
			expandUsages();
			return super.getChildAt(index);
		}

		@Override
		public int getChildCount() {
			expandUsages();
			return super.getChildCount();
		}

		/**
		 * The flag is set before the loop, so any call back into getChildCount or getChildAt while
		 * children are being added does not start loading again.
		 */
		public void expandUsages() {
			if (!_expanded) {
				_expanded = true;
				for (final ReferenceEntry usage : getReference().getUsages()) {
					try {
						// IDProvider objects become usage rows. Any other object becomes a nested
						// reference node marked as expanded, which has no children and so shows as
						// a leaf.
						final Object obj = usage.getReferencedObject();
						if (obj instanceof IDProvider) {
							add(new UsageTreeNode((IDProvider) obj));
						} else {
							add(new ReferenceTreeNode(usage, true));
						}
					} catch (AccessSecurityException e) {
						add(new UsageTreeNode(null));
					}
				}
			}
		}

		ReferenceEntry getReference() {
			return (ReferenceEntry) getUserObject();
		}
	}

	/**
	 * Wraps one store element; the element is null when access was denied.
	 */
	private static class UsageTreeNode extends DefaultMutableTreeTableNode {
		UsageTreeNode(final IDProvider element) {
			super(element, true);
		}

		IDProvider getStoreElement() {
			return (IDProvider) getUserObject();
		}
	}

	/**
	 * A single label is reused for every cell, so each branch sets both the icon and the text, and
	 * no value is left over from the previously drawn cell.
	 */
	private static class MyTreeCellRenderer implements TreeCellRenderer {
		private final JLabel _label;
		private final SpecialistsBroker _broker;

		MyTreeCellRenderer(final SpecialistsBroker broker) {
			_broker = broker;
			_label = new JLabel();
			_label.setOpaque(false);
		}

		@Override
		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
		                                              final boolean expanded, final boolean leaf, final int row,
		                                              final boolean hasFocus) {
			if (value instanceof UsageTreeNode) {
				final IDProvider se = ((UsageTreeNode) value).getStoreElement();
				if (se != null) {
					_label.setIcon(_broker.requireSpecialist(IconAgent.TYPE)
							.getIcon(se.getClass()));
					_label.setText(_broker.requireSpecialist(UIAgent.TYPE)
							.getDisplayName(se));
				} else {
					_label.setIcon(null);
					_label.setText(_broker.requireSpecialist(LocalizationAgent.TYPE)
							.getMessage("fs-resource.fs.common.gui.MissingPermission"));
				}
			} else if (value instanceof ReferenceTreeNode) {
				final ReferenceEntry refEntry = ((ReferenceTreeNode) value).getReference();
				// Checked in this fixed order, so an entry matching several types gets the first
				// icon that applies; SITE_STORE_REFERENCE and SITE_STORE_FOLDER_REFERENCE share an icon.
				if (refEntry.isType(ReferenceEntry.PAGE_STORE_REFERENCE)) {
					_label.setIcon(IconLibrary.PAGESTORE_ROOT);
				} else if (refEntry.isType(ReferenceEntry.CONTENT_STORE_REFERENCE)) {
					_label.setIcon(IconLibrary.PAGESTORE_CONTENT_SECTION);
				} else if (refEntry.isType(ReferenceEntry.CONTENT_REFERENCE)) {
					_label.setIcon(IconLibrary.CONTENTSTORE_CONTENT);
				} else if (refEntry.isType(ReferenceEntry.MEDIA_STORE_REFERENCE)) {
					_label.setIcon(IconLibrary.MEDIASTORE_ROOT);
				} else if (refEntry.isType(ReferenceEntry.SITE_STORE_REFERENCE)) {
					_label.setIcon(IconLibrary.SITESTORE_ROOT);
				} else if (refEntry.isType(ReferenceEntry.SITE_STORE_FOLDER_REFERENCE)) {
					_label.setIcon(IconLibrary.SITESTORE_ROOT);
				} else if (refEntry.isType(ReferenceEntry.TEMPLATE_STORE_REFERENCE)) {
					_label.setIcon(IconLibrary.TEMPLATESTORE_ROOT);
				} else if (refEntry.isType(ReferenceEntry.GLOBAL_STORE_REFERENCE)) {
					_label.setIcon(IconLibrary.GLOBALSTORE_ROOT);
				} else {
					_label.setIcon(null);
				}
				_label.setText(refEntry.getDisplayText());
			} else {
				_label.setIcon(null);
				_label.setText(value.toString());
			}
			// The foreground is picked from the look-and-feel tree colors according to the
			// selection state.
			_label.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
			return _label;
		}
	}

	/**
	 * Rows whose predicate EVEN holds get a white background and rows matching ODD get light gray
	 * (229, 229, 229); only the background is set.
	 */
	public static Highlighter createHighlighter() {
		final ColorHighlighter base = new ColorHighlighter(
			EVEN, Color.white, null
		);
		final ColorHighlighter alternate = new ColorHighlighter(
			ODD, new Color(229, 229, 229), null
		);
		return new CompoundHighlighter(base, alternate);
	}

	static HighlightPredicate EVEN = new RowHighlightPredicate(true);
	static HighlightPredicate ODD = new RowHighlightPredicate(false);

	/**
	 * Bands rows by the index of a reference node within its parent. A usage row takes its parent
	 * reference's index, so a reference and its usages share one color.
	 */
	private static class RowHighlightPredicate implements HighlightPredicate {
		private final boolean _even;

		RowHighlightPredicate(final boolean even) {
			_even = even;
		}

		@Override
		public boolean isHighlighted(final Component renderer, final ComponentAdapter adapter) {
			Object value = adapter.getValueAt(adapter.row, 0);
			if (value instanceof UsageTreeNode) {
				value = ((UsageTreeNode) value).getParent();
			}
			if (value instanceof ReferenceTreeNode) {
				final ReferenceTreeNode node = (ReferenceTreeNode) value;
				// The index parity is XORed with the flag. For example, index 0 matches EVEN and
				// not ODD, giving white, while index 1 matches ODD, giving gray.
				return _even ^ (node.getParent().getIndex(node) & 1) == 1;
			}
			return false;
		}
	}
}
