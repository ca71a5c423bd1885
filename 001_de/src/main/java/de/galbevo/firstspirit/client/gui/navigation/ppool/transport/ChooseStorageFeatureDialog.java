/*
 * Modal dialog in which the user picks a feature storage of the current project and then one
 * feature from that storage. The storage combo box is filled from the feature manager for the
 * project's id. Choosing a storage reloads the feature table's model for it, and selecting a table
 * row enables OK. getResult() shows the dialog, blocks until it is hidden, and returns the chosen
 * storage and feature, or null if OK was not pressed. The combo box and the table are each built
 * on first access and reused on later calls.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.gui.AutoCompletionComboboxDocument;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.admin.gui.schedule.feature.FeatureMetaTableModel;
import de.galbevo.firstspirit.admin.gui.schedule.feature.FeatureStorageIdentifierListCellRenderer;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.DelegatingComboBoxModel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.ui.common.swing.FsTable;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class ChooseStorageFeatureDialog extends SelfDisposingDialog {
	private SpecialistsBroker _broker;
	private SortedComboBox<FeatureStorageIdentifier> _storageComboBox;
	private FsTable _descriptorsTable;
	private ProjectAgent _projectAgent;
	private FsButton _btnOk;
	/**
	 * Set only by the OK button; it stays false after Cancel, which makes getResult return null.
	 */
	private boolean _ok;

	public ChooseStorageFeatureDialog(Window owner, SpecialistsBroker broker) {
		super(owner);
		setModal(true);
		_broker = broker;
		_projectAgent = _broker.requireSpecialist(ProjectAgent.TYPE);
		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		setTitle(localizationAgent.getMessage("fs-resource.fs.feature.ContentTransportConfigurator_ChooseStorageTitle"));

		int border = 5;
		// Columns are a margin, the label column at preferred width, a 10-pixel gap, a fixed
		// 600-pixel field column, and a margin. Rows alternate between content and gaps; the
		// storage row is index 5 and the feature table row is index 7.
		double[][] size = {
				{border, TableLayout.PREFERRED, border * 2, 600, border},
				{border, TableLayout.PREFERRED, border * 2, 1, border * 2, TableLayout.PREFERRED, border,
						TableLayout.PREFERRED, border, TableLayout.PREFERRED, border, TableLayout.PREFERRED, border
				}};

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		JPanel chooserPanel = new JPanel();
		chooserPanel.setLayout(new TableLayout(size));
		// The constraint "1, 5, 1, 5, L, T" places the label in column 1, row 5, aligned left and
		// top.
		chooserPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.admin.gui.schedule.FeatureTaskDialog_Storage")), "1, 5, 1, 5, L, T");
		chooserPanel.add(getFeatureStorageCombobox(), "3, 5, 3, 5");

		chooserPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.feature.FeatureTransportPanel.FeatureInfoLabel")), "1, 7, 1, 7, L, T");
		chooserPanel.add(new WheelingScrollPane(getFeatureDescriptorTable()), "3, 7, 3, 7");

		// This is the same instance already added to the panel above, so this listener runs
		// alongside the one installed in the getter.
		SortedComboBox<FeatureStorageIdentifier> featureStorageCombobox = getFeatureStorageCombobox();
		featureStorageCombobox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Besides switching the red/black foreground, a non-null selection loads that
				// storage's features into the table model.
				if (getFeatureStorageCombobox().getSelectedItem() == null) {
					featureStorageCombobox.setForeground(Color.RED);
				} else {
					featureStorageCombobox.setForeground(Color.BLACK);
					FeatureStorageIdentifier selectedItem = (FeatureStorageIdentifier) featureStorageCombobox.getSelectedItem();
					updateStorageUI(selectedItem);
				}
			}
		});


		contentPane.add(chooserPanel, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		_btnOk = new FsButton(localizationAgent.getMessage("global_OK"));
		_btnOk.setOpaque(false);
		// OK starts disabled and is only enabled by the table selection listener once a feature
		// row is selected.
		_btnOk.setEnabled(false);
		_btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// _ok is set before hiding, so getResult sees it when it resumes after the modal
				// dialog becomes invisible.
				_ok = true;
				setVisible(false);
			}
		});
		buttons.add(_btnOk);

		JButton cancelBtn = new FsButton(localizationAgent.getMessage("global_Cancel"));
		cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttons.add(cancelBtn);

		contentPane.add(buttons, BorderLayout.SOUTH);

	}

	public Pair<FeatureStorageIdentifier, FeatureMeta> getResult() {
		// Because the dialog is modal, setVisible(true) blocks until OK or Cancel hides it.
		pack();
		GuiUtil.centerWindow(this, getOwner());
		setVisible(true);
		if (_ok) {
			FeatureStorageIdentifier storage = (FeatureStorageIdentifier) _storageComboBox.getSelectedItem();
			// The feature is read from the table model's selected item rather than from a view row
			// index; the storage is whatever the combo box holds at that moment.
			return Pair.create(storage, ((FeatureMetaTableModel)_descriptorsTable.getModel()).getSelectedItem());
		} else {
			return null;
		}
	}

	private void updateStorageUI(FeatureStorageIdentifier selectedItem) {
		// setStorageIdentifier may throw IOException; it is handed to Objects.rethrowException
		// instead of being declared by this method.
		try {
			((FeatureMetaTableModel)getFeatureDescriptorTable().getModel()).setStorageIdentifier(selectedItem);
		} catch (IOException e1) {
			Objects.rethrowException(e1);
		}
	}

	private List<FeatureStorageIdentifier> getFeatureStorages() {
		FeatureManager featureManager = getManager(FeatureManager.class);
		// Storages are looked up for the id of the project agent obtained in the constructor.
		return featureManager.getFeatureStorages(_projectAgent.getId());
	}

	private <T> T getManager(Class<T> managerClass) {
		ManagerBroker managerBroker = _broker.requireSpecialist(ManagerBroker.TYPE);
		return managerBroker.getManager(managerClass);
	}

	private SortedComboBox<FeatureStorageIdentifier> getFeatureStorageCombobox() {
		// Built on the first call only; later calls return the same combo box.
		if (_storageComboBox == null) {
			_storageComboBox = new SortedComboBox<FeatureStorageIdentifier>();
			final FeatureStorageIdentifierListCellRenderer listCellRenderer = new FeatureStorageIdentifierListCellRenderer(_broker);
			AutoCompletionComboboxDocument.on(_storageComboBox, listCellRenderer, false);
			// Entries keep the manager's list order instead of being sorted, and the same renderer
			// serves both display and auto completion.
			_storageComboBox.setMode(SortOrder.KEEP_ORDER);
			_storageComboBox.setFocusable(true);
			_storageComboBox.setMaximumRowCount(15);
			// A red foreground marks that no storage is chosen yet; the item listener below
			// switches it to black once one is.
			_storageComboBox.setForeground(Color.RED);
			_storageComboBox.setRenderer(listCellRenderer);
			ComboBoxModel model = new DelegatingComboBoxModel(getFeatureStorages());
			_storageComboBox.setModel(model);
			_storageComboBox.setDeferring(true);
			_storageComboBox.setEditable(false);
			_storageComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (getFeatureStorageCombobox().getSelectedItem() == null) {
						_storageComboBox.setForeground(Color.RED);
					} else {
						_storageComboBox.setForeground(Color.BLACK);
					}
				}
			});
		}
		return _storageComboBox;
	}

	protected JTable getFeatureDescriptorTable() {
		// Built on the first call only; the constructor, updateStorageUI and the selection
		// listener all reach the same table through here.
		if (_descriptorsTable == null) {
			_descriptorsTable = FsTable.create(true);
			TableModel model = new FeatureMetaTableModel(_broker, _descriptorsTable);
			_descriptorsTable.setModel(model);
			_descriptorsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			_descriptorsTable.setAutoCreateRowSorter(true);
			_descriptorsTable.setFillsViewportHeight(true);
			_descriptorsTable.setUpdateSelectionOnSort(true);
			// With single selection, getSelectedRow identifies the one chosen feature.
			_descriptorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_descriptorsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Events fired while the selection is still adjusting are skipped; the final
					// one enables OK when any row is selected, that is, when the index is above
					// -1.
					if (!e.getValueIsAdjusting()) {
						_btnOk.setEnabled(getFeatureDescriptorTable().getSelectedRow() > -1);
					}
				}
			});
			_descriptorsTable.packColumns();
		}
		return _descriptorsTable;
	}
}
