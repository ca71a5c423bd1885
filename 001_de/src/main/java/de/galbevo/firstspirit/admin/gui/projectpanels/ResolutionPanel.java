/*
 * Shows a project's image resolutions in a six-column Swing table and lets the user add, edit,
 * delete and reorder them through a right-click popup, a double click, Ctrl+Up/Down keys and
 * drag-and-drop within the table. The table model keeps no copy of its own: every row count and
 * cell value is read from the project's resolution list. Each edit therefore writes a rebuilt list
 * back with setResolutions and then fires a table event to redraw. The up, down and drag moves
 * never place anything at row 0 or move row 0 away. The popup disables delete and move items for
 * the row whose name is ORIGINAL. initPanel builds the table, menu items, key bindings and the
 * exposed component, so every other field stays null until it runs.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.admin.gui.ResolutionDialog;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.activation.DataHandler;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * The resolution panel displays the resolutions of a project
 * in a table.
 */
public class ResolutionPanel extends PanelProvider implements MouseListener {

	/**
	 * Passed as the category argument to Logging.logError on every error path of this panel.
	 */
	private final static Class<?> LOGGER = ResolutionPanel.class;

	/**
	 * Supplies the resource bundle for all labels and is wrapped into a specialists broker for
	 * ResolutionDialog.
	 */
	private GuiHost _host;
    /**
     * Sole store of the resolution list; the table model reads rows from it on every call and all
     * actions write a rebuilt list back into it.
     */
    private Project _project;

    // popup with options of resolutionTable
    private JPopupMenu _popupResolution;
    /**
     * Kept as fields because showPopup sets their enabled state on each right-click, while the
     * 'new' item stays local and is never disabled.
     */
    private JMenuItem _deleteResolutionMni;
    private JMenuItem _changeResolutionMni;
    private JMenuItem _sortUpMni;
    private JMenuItem _sortDownMni;
    private JMenuItem _sortLastMni;

    // resolution-fields
    private ResolutionTableModel _resolutionTableModel;
    /**
     * Single-selection table whose selected row index is used directly as the index into the
     * project's list, since no sorter or filter is installed.
     */
    private JTable _resolutionTbl;

    private JScrollPane _resolutionScrollPane;

    /**
     * Constructor will store the host and the project.
     */
    public ResolutionPanel(GuiHost host, Project project) {
        this._host = host;
        this._project = project;
	}

    /**
     * This method will initialize the panel component.
     */
	protected void initPanel(){
		_resolutionTableModel = new ResolutionTableModel();
        // A double click on a row opens the edit dialog by clicking the change menu item, so it
        // shares that item's handler. super runs first so the clicked row is already selected when
        // getSelectedRow is read. The menu item is assigned further down in initPanel, which has
        // finished before any click can arrive.
        _resolutionTbl = new JTable(_resolutionTableModel) {
            @Override
            protected void processMouseEvent(MouseEvent me) {
                super.processMouseEvent(me);
                if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
                    int row = _resolutionTbl.getSelectedRow();
                    int column = _resolutionTbl.getSelectedColumn();
                    // Skips when no cell is selected or the cell is editable; the model does not
                    // override isCellEditable, so AbstractTableModel's default of false lets every
                    // selected cell through.
                    if (row == -1 || column == -1 || _resolutionTableModel.isCellEditable(row, column)) {
                        return;
                    }
                    _changeResolutionMni.doClick();
                }
            }
        };
        // Must follow table creation, because the table's column model is built from the model's
        // six columns, which configureColumns indexes directly.
        _resolutionTableModel.configureColumns(_resolutionTbl);
        _resolutionTbl.setBackground(Color.white);
        _resolutionTbl.setOpaque(false);
        // Applies to every column whose class getColumnClass reports as Boolean.
        _resolutionTbl.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));
        
        // set dnd
        _resolutionTbl.setDragEnabled(true);
        // INSERT_ROWS makes drop locations insertion points between rows, from 0 to the row count,
        // which ResolutionTransferHandler checks.
        _resolutionTbl.setDropMode(DropMode.INSERT_ROWS);
        _resolutionTbl.setTransferHandler(new ResolutionTransferHandler());

        // create scrollPane with resolution-table
        ListSelectionModel resSelModel = new DefaultListSelectionModel();
        // Single selection keeps one meaningful getSelectedRow for every action and for the
        // dragged index.
        resSelModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _resolutionTbl.setSelectionModel(resSelModel);

        _resolutionScrollPane = new JScrollPane(_resolutionTbl);
        _resolutionScrollPane.setOpaque(false);
        _resolutionScrollPane.getViewport().setOpaque(false);
        // The listener on the scroll pane catches right-clicks on the empty viewport area outside
        // the table's rows.
        _resolutionScrollPane.addMouseListener(this);

        // popup menu for resolution table
        // remove resolution
        _popupResolution = new JPopupMenu();
        _deleteResolutionMni = new JMenuItem(_host.getResourceBundle().getString("global_Erase"));
        _deleteResolutionMni.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent ae) {
                // Deletion works on a copy of the list, which then replaces the project's list as
                // a whole; fireTableRowsDeleted reports exactly the one removed row.
                int index = _resolutionTbl.getSelectedRow();
                if (index > -1) {
                    // ask if user want to remove selected resolution
                    int res = CMSDialog.showYesNoDialog(_component, _host.getResourceBundle().getString("de.galbevo.firstspirit.client_InformationMsg"), _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_DeleteResolution"));
                    // -2: user confirmed
                    if (res == CMSDialog.YES) {
                        // resolution will be removed from the project
                        List<Resolution> newResolutions = new ArrayList<>(_project.getResolutions());
                        newResolutions.remove(index);
                        _project.setResolutions(newResolutions.toArray(new Resolution[newResolutions.size()]));
                        _resolutionTableModel.fireTableRowsDeleted(index, index);
                    }
                }
			}
        });
        _popupResolution.add(_deleteResolutionMni);
        
        // change resolution
        _changeResolutionMni = new JMenuItem(_host.getResourceBundle().getString("global_ChangeDate"));
        _changeResolutionMni.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)  {
                int index = _resolutionTbl.getSelectedRow();
                if (index > -1) {
                    // Built before the dialog opens; it holds the lower-cased names of all
                    // resolutions, including the one being edited, plus the reserved names.
                    List<String> forbiddenNames = getForbiddenResolutions();

                    List<Resolution> resolutions = _project.getResolutions();
                    // This Resolution object from the project's list is edited in place, and that
                    // same list is then passed to setResolutions.
                    Resolution res = resolutions.get(index);

                    final ResolutionDialog dialog = new ResolutionDialog(GuiHostDelegatingSpecialistsBroker.from(_host), res,
                            forbiddenNames, true);
					// The return value of getResult is not used; isOk is read right after it to
					// decide whether to apply the dialog's values.
					dialog.getResult();
		            // ok was hit
                    if (dialog.isOk) {
                        res.setWidth(dialog.getResWidth());
                        res.setHeight(dialog.getResHeight());
                        res.setUid(dialog.getResName());
                        res.setDescription(dialog.getResDescription());
                        res.setKeepAspectRatio(dialog.getKeepAspectRatio());
                        res.setSmartCropping(dialog.isSmartCropping());

                        // Display name and description are copied for each editorial language;
                        // other languages are left as they were.
                        for (Language language : _project.getEditorialLanguages()) {
                            res.setDisplayName(language, dialog.getName(language));
                            res.setDescription(language, dialog.getDescription(language));
                        }

                        try {
                            _project.setResolutions(resolutions.toArray(new Resolution[resolutions.size()]));
                            // A full data change is fired instead of a row update, since the uid
                            // and every column may have changed.
                            _resolutionTableModel.fireTableDataChanged();
                        } catch (Exception ex) {
                            Logging.logError("error setting resolutions - " + ex.getMessage(), ex, LOGGER);
                        }
                    }
				}
			}
		});
        _popupResolution.add(_changeResolutionMni);

        // create new resolution dialog
        JMenuItem createResolutionMni = new JMenuItem(_host.getResourceBundle().getString("fs.admin.ProjectDialog_New"));
        createResolutionMni.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                List<String> forbiddenNames = getForbiddenResolutions();

                // The resolution is created in the project before the dialog opens, with an empty
                // uid and description; the cancel branch removes it again with removeResolution.
                Resolution newRes = _project.createResolution("", "");

                final ResolutionDialog dialog = new ResolutionDialog(GuiHostDelegatingSpecialistsBroker.from(_host), newRes, forbiddenNames, false);
                // Refreshes the table right after creation, while the dialog is still to be
                // answered.
                _resolutionTableModel.fireTableDataChanged();

				dialog.getResult();
		        // ok was hit
		        if (dialog.isOk) {
                    newRes.setUid(dialog.getResName());
                    newRes.setDescription(dialog.getResDescription());
                    newRes.setHeight(dialog.getResHeight());
                    newRes.setWidth(dialog.getResWidth());
                    newRes.setKeepAspectRatio(dialog.getKeepAspectRatio());
                    newRes.setSmartCropping(dialog.isSmartCropping());

                    for (Language language : _project.getEditorialLanguages()) {
                        newRes.setDisplayName(language, dialog.getName(language));
                        newRes.setDescription(language, dialog.getDescription(language));
                    }
		        } else {
                    _project.removeResolution(newRes);
                }
		        // The second refresh shows either the filled-in resolution or the list without it.
		        _resolutionTableModel.fireTableDataChanged();
			}        
		});
        _popupResolution.add(createResolutionMni);

        _sortUpMni = new JMenuItem(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_MoveUpMsg"));
        // Moves the selected row one place up and is used by both the menu item and Ctrl+Up. Rows
        // 0 and 1 never move: row 0 fails the first test, and row 1 gives newIndex 0, which fails
        // the second. Example: with row 3 selected, it is removed and reinserted at index 2.
        final Action sortUpAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                int oldIndex = _resolutionTbl.getSelectedRow();
                if (oldIndex > 0) {
                    List<Resolution> resolutions = new ArrayList<>(_project.getResolutions());
                    Resolution res = resolutions.get(oldIndex);
                    resolutions.remove(oldIndex);
                    int newIndex = oldIndex - 1;
                    if (newIndex > 0) {
                        resolutions.add(newIndex, res);
                        try {
                            _project.setResolutions(resolutions.toArray(new Resolution[resolutions.size()]));
                            _resolutionTableModel.fireTableDataChanged();
                            // fireTableDataChanged clears the JTable selection, so the moved row
                            // is selected again here, letting repeated key presses keep moving the
                            // same resolution.
                            _resolutionTbl.getSelectionModel().addSelectionInterval(newIndex, newIndex);
                        } catch (Exception ex) {
                            Logging.logError("error setting resolutions - " + ex.getMessage(), ex, LOGGER);
                        }
                    }
                }
            }
        };
        _sortUpMni.addActionListener(sortUpAction);
        _popupResolution.add(_sortUpMni);

        _sortDownMni = new JMenuItem(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_MoveDownMsg"));
        // Moves the selected row one place down, for the menu item and Ctrl+Down. Example: with
        // rows 0 to 3 and row 2 selected, removal leaves size 3, newIndex 3 passes the size test
        // and the row is appended. With row 3 selected, newIndex 4 exceeds 3 and nothing changes.
        final Action sortDownAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                int oldIndex = _resolutionTbl.getSelectedRow();
                if (oldIndex > 0) {
                    List<Resolution> resolutions = new ArrayList<>(_project.getResolutions());
                    Resolution res = resolutions.get(oldIndex);
                    resolutions.remove(oldIndex);
                    int newIndex = oldIndex + 1;
                    if (newIndex <= resolutions.size()) {
                        resolutions.add(newIndex, res);
                        try {
                            _project.setResolutions(resolutions.toArray(new Resolution[resolutions.size()]));
                            _resolutionTableModel.fireTableDataChanged();
                            _resolutionTbl.getSelectionModel().addSelectionInterval(newIndex, newIndex);
                        } catch (Exception ex) {
                            Logging.logError("error setting resolutions - " + ex.getMessage(), ex, LOGGER);
                        }

                    }
                }
            }
        };
        _sortDownMni.addActionListener(sortDownAction);
        _popupResolution.add(_sortDownMni);

        _sortLastMni = new JMenuItem(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_MoveToLastMsg"));
        // Moves the selected row to the end of the list. It accepts any selected row, including
        // row 0, so only the popup's enabled state decides which rows reach it; it has no key
        // binding and does not reselect the row.
        _sortLastMni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int oldIndex = _resolutionTbl.getSelectedRow();
                if (oldIndex > -1) {
                    List<Resolution> resolutions = new ArrayList<>(_project.getResolutions());
                    Resolution res = resolutions.get(oldIndex);
                    resolutions.remove(oldIndex);
                    resolutions.add(res);

                    try {
                        _project.setResolutions(resolutions.toArray(new Resolution[resolutions.size()]));
                        _resolutionTableModel.fireTableDataChanged();
                    } catch (Exception ex) {
                        Logging.logError("error setting resolutions - " + ex.getMessage(), ex, LOGGER);
                    }                    
                }
            }
        });

        // keyboard bindings
        final KeyStroke sortUpKey1 = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
        // The main and keypad arrows with Ctrl map to the same action names.
        final KeyStroke sortUpKey2 = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, InputEvent.CTRL_DOWN_MASK);
        final KeyStroke sortDownKey1 = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
        final KeyStroke sortDownKey2 = KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, InputEvent.CTRL_DOWN_MASK);

        // These bindings fire while the table or a component inside it has focus. They bypass
        // showPopup's enabling rules, so key moves rely only on the index tests inside the
        // actions.
        _resolutionTbl.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(sortUpKey1, "ResolutionSortUp");
        _resolutionTbl.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(sortUpKey2, "ResolutionSortUp");
        _resolutionTbl.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(sortDownKey1, "ResolutionSortDown");
        _resolutionTbl.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(sortDownKey2, "ResolutionSortDown");

        _resolutionTbl.getActionMap().put("ResolutionSortUp", sortUpAction);
        _resolutionTbl.getActionMap().put("ResolutionSortDown", sortDownAction);

        _popupResolution.add(_sortLastMni);

		_resolutionTbl.add(_popupResolution);
		// The table and the scroll pane share this panel as mouse listener; showPopup tells them
		// apart by the event's source component.
		_resolutionTbl.addMouseListener(this);
		
		// The scroll pane, not the bare table, becomes the panel's component, and it is set only
		// once everything is wired.
		this._component = _resolutionScrollPane;
	}

    /**
     * Clicked, pressed and released all call showPopup, so the right-button test there decides; a
     * single right-click can pass through more than one of these calls.
     */
    public void mouseClicked(MouseEvent e) {
		showPopup(e);
	}

	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	public void mouseEntered(MouseEvent e) {
		// do nothing
	}

	public void mouseExited(MouseEvent e) {
		// do nothing
	}

    /**
	 * Shows the popup if the right mouse button was used over the table or its scroll pane.
     * @param e the mouse-event (context menu)
	 */
	protected void showPopup(MouseEvent e) {
		if (GuiUtil.isRightMouseButton(e)) {
			final Component comp = e.getComponent();
			if (comp instanceof JTable) {
				final JTable table = (JTable) e.getComponent();

				// get row by mouse position
				final int index = table.rowAtPoint(e.getPoint());
                if (index > -1) {
                    // Selecting the clicked row makes the menu actions, which read getSelectedRow,
                    // work on the row under the pointer.
                    table.setRowSelectionInterval(index, index);
                    if (table == _resolutionTbl) {
                        // ORIGINAL is detected by the uid value in column 0, not by the row's
                        // position.
                        final boolean isOriginal = "ORIGINAL".equals(_resolutionTableModel.getValueAt(index, 0));

                        _deleteResolutionMni.setEnabled(!isOriginal);
                        _changeResolutionMni.setEnabled(true);
                        // index > 1 matches the up action, which never places a row at 0. index <
                        // rowCount - 1 keeps the down and last items off the final row, where they
                        // would change nothing. Example: with 4 rows, row 3 gets neither.
                        _sortUpMni.setEnabled(!isOriginal && index > 1);
                        _sortDownMni.setEnabled(!isOriginal && index < _resolutionTableModel.getRowCount() - 1);
                        _sortLastMni.setEnabled(!isOriginal && index < _resolutionTableModel.getRowCount() - 1);

                        // pack gives the popup its real height before that height is used to open
                        // the menu above the pointer.
                        _popupResolution.pack();
                        _popupResolution.show(table, e.getX(), e.getY() - _popupResolution.getHeight());
                        _popupResolution.show(table, e.getX(), e.getY() - _popupResolution.getHeight());
                }
                }
			} else if (comp instanceof JScrollPane) {
				final JScrollPane pane = (JScrollPane) comp;
				// For a right-click on the empty area, every stored item is disabled, leaving only
				// 'new' usable.
				if (comp == _resolutionScrollPane) {
					// disable all popup options if right mouse is not over a table
					_deleteResolutionMni.setEnabled(false);
					_changeResolutionMni.setEnabled(false);
					_sortUpMni.setEnabled(false);
					_sortDownMni.setEnabled(false);
					_sortLastMni.setEnabled(false);

					_popupResolution.pack();
					_popupResolution.show(pane, e.getX(), e.getY() - _popupResolution.getHeight());
					_popupResolution.show(pane, e.getX(), e.getY() - _popupResolution.getHeight());
                }
            }
        }
    }


    /**
     * This method will search all the resolutions and all reserved names.
     * @return a list of forbidden strings.
     */
    private List<String> getForbiddenResolutions() {
        // Collects names a new or renamed resolution may not use, compared case-insensitively
        // through lower-casing.
        List<Resolution> resolutions = _project.getResolutions();
        List<String> forbiddenNames = new ArrayList<>(resolutions.size());
        for (Resolution res : resolutions) {
            // Locale.ENGLISH keeps the lower-casing independent of the default locale, for example
            // for the letter I.
            forbiddenNames.add(res.getUid().toLowerCase(Locale.ENGLISH));
        }
        // The reserved names are added even when no resolution uses them.
        forbiddenNames.add("ORIGINAL".toLowerCase(Locale.ENGLISH));
        forbiddenNames.add("PREVIEW".toLowerCase(Locale.ENGLISH));
        return forbiddenNames;
    }

	/**
	 * This class implements the model for the resolution table.
	 * It is used to display all resolution-information.
	 */
	private class ResolutionTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 7211069954287965154L;

        /**
		 * Constructor, nothing to set up.
		 */
		public ResolutionTableModel() {
			// do nothing
        }

        /**
         * This method will configure the columns.
         * @param table the table with the columns
         */
        public void configureColumns(JTable table) {
            // Column indices match getValueAt: name, description, width, height, aspect-ratio flag
            // and smart cropping.
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(0).setPreferredWidth(150);
            columnModel.getColumn(1).setPreferredWidth(250);
            columnModel.getColumn(2).setPreferredWidth(60);
            columnModel.getColumn(3).setPreferredWidth(60);
            columnModel.getColumn(4).setPreferredWidth(150);
            columnModel.getColumn(5).setPreferredWidth(150);
        }

        /**
		 * Getter method for row count.
		 */
		public int getRowCount() {
            // The count is read live from the project, so after setResolutions a fired event is
            // all the table needs.
            return _project.getResolutions().size();
		}

		/**
		 * Getter method for column name. 
		 */
		public String getColumnName(int col) {
            switch (col) {
                case 0: return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ResolutionDialog_UniqueName"); 
                case 1: return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ResolutionDialog_Comment"); 
                case 2: return _host.getResourceBundle().getString("de.galbevo.firstspirit.client_WidthMsg"); 
                case 3: return _host.getResourceBundle().getString("de.galbevo.firstspirit.client_HeightMsg"); 
                case 4: return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels_KeepAspectRatio"); 
                case 5: return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ResolutionDialog_SmartCropping"); 
                default: return "???";
            }
		}

		/**
		 * getter method for column count.
		 */
		public int getColumnCount() {
            // Must stay equal to the number of cases in getColumnName, getValueAt and
            // configureColumns.
            return 6;
		}

        /**
         * Getter method for column class.
         *
         * {@inheritDoc}
         */
        public Class<?> getColumnClass(int c) {
			// The class comes from the value in row 0, so this needs at least one resolution in
			// the project; for primitive getter results, autoboxing decides the reported class.
			return getValueAt(0, c).getClass();
		}

		/**
		 * Getter method for value at position.
		 * 
		 * {@inheritDoc}
		 */
		public Object getValueAt(int row, int column) {
            // The row index maps straight to the position in the project's list.
            Resolution res = _project.getResolutions().get(row);

			switch(column) {
                case 0: return res.getUid();
                case 1: return res.getDescription();
                case 2: return res.getWidth();
                case 3: return res.getHeight();
                case 4: return res.getKeepAspectRatio();
                case 5: return res.isSmartCropping();
                default: return "???";
            }
		}


	} // end: class ResolutionTableModel

    private class ResolutionTransferHandler extends TransferHandler {
        /**
         * Flavor whose MIME type marks the dragged data as an Integer row index; it is used both
         * to wrap and to unwrap that data.
         */
        private final DataFlavor localObjectFlavor = new DataFlavor(Integer.class, "Integer Row Index");

        protected Transferable createTransferable(JComponent comp) {
            assert(comp.equals(_resolutionTbl));
            // Only the selected row index is carried, not the resolution itself, so the data makes
            // sense only within this table.
            return new DataHandler(_resolutionTbl.getSelectedRow(), localObjectFlavor.getMimeType());
        }

        public boolean canImport(TransferHandler.TransferSupport info) {
            // Accepts only drops onto this same table that carry the row-index flavor. Example:
            // with 4 rows, insertion points 1 to 4 are allowed and 0, above the first row, is
            // refused.
            boolean canImport = info.getComponent().equals(_resolutionTbl) && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);

            if (canImport) {
                final JTable.DropLocation location = (JTable.DropLocation) info.getDropLocation();
                final int row = location.getRow();
                final int maxRow = _resolutionTableModel.getRowCount();
                canImport = row > 0 && row <= maxRow; // first row is not movable
            }

            // The cursor shows on each check whether the current position accepts the drop.
            _resolutionTbl.setCursor(canImport ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return canImport;
        }

        public int getSourceActions(JComponent comp) {
            return TransferHandler.COPY_OR_MOVE;
        }

        public boolean importData(TransferHandler.TransferSupport info) {
            final JTable.DropLocation location = (JTable.DropLocation) info.getDropLocation();
            // Out-of-range locations fall back to appending at the end.
            int newIndex = location.getRow();
            int max = _resolutionTableModel.getRowCount();
            if (newIndex < 0 || newIndex > max) {
                newIndex = max;
            }

            _resolutionTbl.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            // Get the index of the dragged row.
            try {
                // A dragged row 0 is refused here, matching the rule canImport applies to the
                // target.
                final int oldIndex = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
                // the first resolution (ORIGINAL) will not be moved
                if (oldIndex <= 0) {
                    return false;
                }

                // Hang onto the resolution being dragged so we can move it.
                List<Resolution> resolutions = new ArrayList<>(_project.getResolutions());
                Resolution res = resolutions.get(oldIndex);
                resolutions.remove(oldIndex);

                // decrement if index > oldIndex
                if (newIndex > oldIndex) {
                    newIndex--;
                }

                // do not drop on line 0
                if (newIndex <= 0 || newIndex > resolutions.size()) {
                    return false;
                }
                
                resolutions.add(newIndex, res);
                try {
                    _project.setResolutions(resolutions.toArray(new Resolution[resolutions.size()]));
                    _resolutionTableModel.fireTableDataChanged();
                    _resolutionTbl.getSelectionModel().addSelectionInterval(newIndex, newIndex);
                } catch (Exception ex) {
                    Logging.logError("error setting resolutions - " + ex.getMessage(), ex, LOGGER);
                }

                // Returns true even if setResolutions threw, since that exception is only logged
                // in the inner block.
                return true;

            } catch (Exception e) {
                Logging.logError("error moving resolution - " + e.getMessage(), e, LOGGER);
                    return false;
            }
        }

        /**
         * Resets the cursor that canImport changed, once the drag ends either way.
         */
        protected void exportDone(JComponent comp, Transferable transferable, int act) {
            _resolutionTbl.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }


    } // end class ResolutionTransferHandler

} // end: class ResolutionPanel
