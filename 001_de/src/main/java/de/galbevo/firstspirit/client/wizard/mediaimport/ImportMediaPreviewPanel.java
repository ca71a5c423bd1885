/*
 * Shows the media objects queued for import in a sortable JTable inside a tabbed preview, with a
 * second tab for editing import properties. The ImportDataModel is shared through the wizard data
 * holder under "import-objects-model", so a new panel keeps the list an earlier panel built. User
 * actions (popup menu, Delete and F5 keys, header clicks, buttons and checkboxes) change the model
 * or data-holder properties, then repaint the table and call updateStatusPane. updateBeforeInsert
 * is the refresh path that loads objects, fills the path labels, fixes column widths and updates
 * the status line. ObjectComparator drives column sorting, and ToolTipRenderer colours rows by
 * validity and conflict.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.wizard.DefaultWizardDataHolder;
import de.galbevo.firstspirit.client.wizard.PropertiesPanel;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.client.wizard.WizardProperty;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Preview panel for media import
 */

public class ImportMediaPreviewPanel extends WizardComponent {

	/**
	 * Passed to Logging.logError as the logging category for exceptions caught in
	 * updateBeforeInsert.
	 */
	private static final Class<ImportMediaPreviewPanel> LOGGER = ImportMediaPreviewPanel.class;
	private static final long serialVersionUID = 8845440227915479264L;
	/**
	 * Gets its model only in updateBeforeInsert, through table.setModel(model).
	 */
	JTable table;
	/**
	 * Shared with the data holder, so it outlives this panel and keeps the import list between
	 * panels.
	 */
	ImportDataModel model;
	private JLabel infoLab;
	private JLabel pathLab;
	private JLabel filesLab;
	private JLabel importLab;
	private JLabel sizeLab;

	private PropertiesPanel propertiesPanel;
	/**
	 * Row context menu; the double-click and properties handlers also read its last screen
	 * position to place the properties dialog.
	 */
	JPopupMenu popupM;
	/**
	 * Mirrors the "add-media" wizard property, and is hidden while the list is empty unless it is
	 * checked.
	 */
	JCheckBox addOptionBox;
	// Reference to the "add-media" property
	WizardProperty addProperty;
	
	MediaImportWizard _wizard;
	
	GuiHost _host;

	public ImportMediaPreviewPanel(WizardDataHolder dataHolder, MediaImportWizard wizard, GuiHost host) {
		super(dataHolder);
		
		_wizard = wizard;
		_host = host;

		this.setOpaque(false);

		this.setLayout(new BorderLayout());
		
		final BgrdPanel baseP = new BgrdPanel(new BorderLayout());

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setOpaque(false);

		final BgrdPanel mainTabImgP = new BgrdPanel(new BorderLayout());
		table = new JTable();
		table.setOpaque(false);
		
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// A model already in the data holder keeps its objects and is pointed at this panel and
		// this new table; otherwise a new one is created and stored under the same key so later
		// panels reuse it.
		ImportDataModel _dataModel = (ImportDataModel) dataHolder.getProperty("import-objects-model");
		if (_dataModel == null) {
			model = new ImportDataModel(this, _wizard);
			dataHolder.setProperty("import-objects-model", model);
		} else {
			model = _dataModel;
			model.setOwner(this);
			model.setTable(table);
		}
		// Starts sorted by column 0 (object type) with opaque false, which compare turns into
		// higher type rank first: plain files, then language files, then pictures, then language
		// pictures.
		model.setComparator(new ObjectComparator(0,false));
		ToolTipRenderer toolTipRenderer = new ToolTipRenderer();

		// Only cells whose column class is String get the colouring and tooltip renderer; other
		// columns keep the default renderers.
		table.setDefaultRenderer(String.class, toolTipRenderer);
		
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mev) {
				// rowAtPoint returns -1 below the last row, so the guard drops double-clicks on
				// empty table space.
				if (mev.getClickCount() == 2) {
					int row = table.rowAtPoint(mev.getPoint());
					if (row < 0 || row > model.getObjects().length)
						return;
					MediaImportObject obj = (MediaImportObject)model.getObjects()[row];
					MediaImportWizard.displayImportObjectProperties(obj, new Point(popupM.getX(),popupM.getY()), getDataHolder());
				}
			}
			// Forwards to mousePressed because Swing reports the popup trigger on press on some
			// platforms and on release on others.
			public void mouseReleased(MouseEvent rEv) {
				mousePressed(rEv);
			}
			public void mousePressed(MouseEvent mev) {
				if (mev.isPopupTrigger()) {
					// The menu opens first; a right-click on an unselected row then selects just
					// that row, while one inside an existing multi-selection keeps it, so the menu
					// actions act on the rows the user sees.
					popupM.show(table,mev.getX(),mev.getY());
					int row = table.rowAtPoint(mev.getPoint());
					if (row < 0 || row > model.getObjects().length)
						return;
					ListSelectionModel selModel = table.getSelectionModel();
					if (!selModel.isSelectedIndex(row))
						selModel.setSelectionInterval(row,row); // else the edit action won't work
					table.repaint();
				}
			}
		});
		
		JLabel label = new JLabel(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.exportPathLab")+" :");
		label.setOpaque(false);
		pathLab = new JLabel("");
		pathLab.setOpaque(false);
		JPanel labelP = new JPanel(true);
		labelP.setOpaque(false);
		labelP.setLayout( new FlowLayout(FlowLayout.LEFT));
		labelP.add(label);
		labelP.add(pathLab);

		JLabel imLab = new JLabel(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.importPathLab")+" :");
		imLab.setOpaque(false);
		importLab = new JLabel("");
		importLab.setOpaque(false);
		JPanel imP = new JPanel(true);
		imP.setOpaque(false);
		imP.setLayout( new FlowLayout(FlowLayout.LEFT));
		imP.add(imLab);
		imP.add(importLab);

		JPanel upperP = new JPanel(true);
		upperP.setLayout(new BoxLayout(upperP, BoxLayout.Y_AXIS));
		upperP.setOpaque(false);
		upperP.add(labelP);
		upperP.add(imP);

		// Main panel - assemble the parts
		mainTabImgP.add("North", upperP);
		
		JScrollPane tableScroller = new JScrollPane(table);
		tableScroller.setOpaque(false);

		// The property must hold a non-null Boolean for the unboxing to work; each toggle writes
		// the new state straight back to the data holder.
		WizardProperty prop = ((DefaultWizardDataHolder)dataHolder).getWizardProperty("resolution-mismatch-ignore");
	    JCheckBox resMismatchIgnore = new JCheckBox(prop.getDescription(), ((Boolean)prop.getObject()).booleanValue());
	    resMismatchIgnore.setOpaque(false);
	    resMismatchIgnore.addActionListener((e) ->
	        getDataHolder().setProperty("resolution-mismatch-ignore", ((AbstractButton)e.getSource()).isSelected()));
	    JPanel resP = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0), true);
	    resP.setOpaque(false);
	    resP.add(resMismatchIgnore);

	    JPanel tablePanel = new JPanel(new BorderLayout(), true);
	    tablePanel.setOpaque(false);
	    tablePanel.add("Center",tableScroller);
	    tablePanel.add("South", resP);

	    mainTabImgP.add("Center", tablePanel);

		// Info line at bottom
		infoLab = new JLabel();
		infoLab.setOpaque(false);
		filesLab = new JLabel();
		filesLab.setOpaque(false);
		sizeLab = new JLabel("");
		sizeLab.setOpaque(false);
		JPanel infoP = new JPanel(true);
		infoP.setOpaque(false);
		infoP.setLayout(new FlowLayout(FlowLayout.LEFT));
		infoP.add(infoLab);
		infoP.add(filesLab);
		infoP.add(sizeLab);
		
		// Shared by the refresh button and F5: reloads the objects from the wizard with every one
		// checked, then brings the preview dialog to the front if it is showing.
		ActionListener refreshAction = (e) -> {
			updateBeforeInsert();
			table.revalidate();
			JDialog dlg = MediaImportWizard.getPreviewDialog();
			if (dlg != null && dlg.isVisible())
				dlg.toFront();
		};

		// Refresh button
		JButton refreshB = new JButton(IconLibrary.refreshIcon);
		// WHEN_IN_FOCUSED_WINDOW makes F5 work whichever component in the window has focus.
		refreshB.registerKeyboardAction(refreshAction,KeyStroke.getKeyStroke(KeyEvent.VK_F5,0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		refreshB.setOpaque(false);
		refreshB.setMargin(new Insets(1,1,1,1));
		refreshB.setToolTipText(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.refreshBtnToolTip"));
		refreshB.addActionListener(refreshAction);

		// Re-Check validity button
		JButton checkValidB = new JButton(IconLibrary.checkValidityIcon);
		checkValidB.setOpaque(false);
		checkValidB.setMargin(new Insets(1,1,1,1));
		checkValidB.setToolTipText(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.checkBtnToolTip"));
		// Runs the store-name check, then the check of the list against itself, then repaints so
		// the renderer shows the new conflict colours; the wait cursor covers the checks.
		checkValidB.addActionListener((ae) -> 
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_wizard.checkForStoreNameConflicts((MediaImportObject[])model.getObjects());
			MediaImportWizard.checkForNameConflicts((MediaImportObject[])model.getObjects());
			table.repaint();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		});

		// Close button
		JButton closeBtn = new FsButton(_host.getResourceBundle().getString("global_Close"));
		closeBtn.setOpaque(false);
		closeBtn.addActionListener( (e) -> MediaImportWizard.closePreviewDialog());
		
		// A null or false "add-media" value leaves the box unchecked.
		addProperty = ((DefaultWizardDataHolder)dataHolder).getWizardProperty("add-media");
		Boolean bool = (Boolean)addProperty.getObject();

		addOptionBox = new JCheckBox(addProperty.getDescription());
		addOptionBox.setOpaque(false);
		if (bool != null && bool.booleanValue() == true)
			addOptionBox.setSelected(true);
		else
			addOptionBox.setSelected(false);
		
		// Writes the choice into the WizardProperty object itself, not through the data holder's
		// setProperty.
		addOptionBox.addActionListener( (e) -> { 
			JCheckBox box = (JCheckBox)e.getSource();
			Boolean value = box.isSelected();
			addProperty.setObject(value);
		});
		
		JPanel checkBoxP = new JPanel(new FlowLayout(FlowLayout.LEFT), true);
		checkBoxP.setOpaque(false);
		checkBoxP.add(addOptionBox);
		
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT), true);
		buttons.setOpaque(false);
		buttons.add(refreshB);
		buttons.add(checkValidB);
		buttons.add(closeBtn);
		
		JPanel btnP = new JPanel(true);
		btnP.setLayout(new BorderLayout());
		btnP.setOpaque(false);
		btnP.add(checkBoxP, BorderLayout.CENTER);
		btnP.add(buttons, BorderLayout.EAST);
		
		// Main tab for media list
		((JComponent)tabbedPane.add(_host.getResourceBundle().getString(
			"de.galbevo.firstspirit.client.wizard.mediaimport.previewMainTabTitle"), mainTabImgP)).setOpaque(false);

		// Tab for properties editing
		final BgrdPanel propsImgP = new BgrdPanel(new BorderLayout());

		// Kept in a field so updateBeforeInsert can refresh it with each reload.
		propsImgP.add("Center", propertiesPanel = new ImportWizardPropertiesPanel(dataHolder));

		tabbedPane.addTab(_host.getResourceBundle().getString(
			"de.galbevo.firstspirit.client.wizard.mediaimport.previewPropsTabTitle"), propsImgP);
		// Indices 0 and 1 are the main and properties tabs, in the order they were added.
		tabbedPane.setBackgroundAt(0, Color.white);
		tabbedPane.setBackgroundAt(1, Color.white);

		JPanel bottomP = new JPanel(true);
		bottomP.setOpaque(false);
		bottomP.setLayout(new BoxLayout(bottomP, BoxLayout.Y_AXIS));
		bottomP.add(infoP);
		bottomP.add(btnP);

		baseP.add("Center", tabbedPane);
		baseP.add("South", bottomP);

		// Main window - add base container only
		add(BorderLayout.CENTER, baseP);
		
		// Column positions must stay fixed: columnAtPoint gives a view index that this code uses
		// as a model column number, as do editCellAt(row, 1), getColumnName(5) and the
		// comparator's column map.
		table.getTableHeader().setReorderingAllowed(false);

		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				JTableHeader header = (JTableHeader) me.getSource();
				int col = header.columnAtPoint(me.getPoint());
				// Ignores clicks outside any column and the click that ends a column-resize drag.
				if (col == -1 || header.getResizingColumn() != null)
					return;

				if (model.getComparator() == null)
					return;
				
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				((ObjectComparator)model.getComparator()).reset(col, model.isOpaqueSorted(col));
				model.sortColumn(col);
				int[] rows = table.getSelectedRows();
				if (rows.length > 0) {
					int len = model.getRowCount();
					// Collapses the selection to the first previously selected row, clamped to the
					// last row: with rows {7, 9} selected in 5 rows, row 4 gets selected.
					int selRow = (rows[0] >= len - 1) ? len -1 : rows[0];
					table.getSelectionModel().setSelectionInterval(selRow,selRow);
				}
				model.revalidate();
				table.repaint();
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		
		((JComponent)table.getParent()).setOpaque(false);

		// Removes the selected rows, then selects the row now at the first deleted index, clamped
		// to the new last row; deleting rows 3 and 4 of 5 leaves 3 rows, and since 3 >= 2, row 2
		// gets selected.
		ActionListener deleteAction = (ActionEvent e) -> {
			int[] rows = table.getSelectedRows();
			if ( rows.length <= 0 )
				return;
			model.delete(rows);			
			int len = model.getRowCount();
			if ( len == 0)
				addOptionBox.setVisible(addOptionBox.isSelected());

			int selRow = (rows[0] >= len - 1) ? len -1 : rows[0];
			table.getSelectionModel().setSelectionInterval(selRow,selRow);
			
			table.revalidate();
			table.repaint();
			updateStatusPane();
		};
		
	    popupM = new JPopupMenu();
		
		JMenuItem remIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupRemove"));
		remIt.addActionListener(deleteAction);
		
		// Delete action: register using KeyStroke
		table.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JMenuItem propIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupProps"));
		// Uses the first selected row and places the properties dialog at the popup's last
		// position.
		propIt.addActionListener(event -> {
			int row = table.getSelectedRow();
			if (row < 0 || row > model.getObjects().length)
				return;
			MediaImportObject obj = (MediaImportObject)model.getObjects()[row];
			MediaImportWizard.displayImportObjectProperties(obj, new Point(popupM.getX(),popupM.getY()), getDataHolder());
		});
		
		JMenuItem editIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupEdit"));
		// Unlocks the row in the model first so the cell editor starts; column 1 is the name
		// column in the comparator's column map.
		editIt.addActionListener(event -> {
			int row = table.getSelectedRow();
			if (row < 0 || row > model.getObjects().length)
				return;
			model.setRowEditable(row);
			table.editCellAt(row, 1);// column for editable cell
		});
		
		JMenuItem selectAllIt = new JMenuItem(_host.getResourceBundle().getString(
			"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupSelAll"));
		// Table selection only; the objects' checked flags are left unchanged.
		selectAllIt.addActionListener(event -> {
			ListSelectionModel selModel = table.getSelectionModel();
			selModel.clearSelection();
			selModel.setSelectionInterval(0, table.getRowCount()-1);
			table.repaint();
		});

		JMenuItem invertSelIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupInvertSel"));
		// The array is sized to the number of unselected rows; with 5 rows and rows 1 and 3
		// selected, it fills as {0, 2, 4}, which then become the new selection.
		invertSelIt.addActionListener((ae) -> {
			ListSelectionModel selModel = table.getSelectionModel();
			int[] non_sel = new int[table.getRowCount() - table.getSelectedRows().length];
			// Get the non-selected rows
			int loop = 0;
			for (int i = 0; i < table.getRowCount(); i++)
				if (!selModel.isSelectedIndex(i)) {
					non_sel[loop] = i;
					loop++;
				}
			// ..and select them
			selModel.clearSelection();
			for (int aNon_sel : non_sel) 
				selModel.addSelectionInterval(aNon_sel, aNon_sel);
			table.repaint();
		});
		
		JMenuItem uncheckAllIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupUncheckAll"));
		// Clears the checked flag on every object, which differs from table selection, then
		// re-runs the list's own name-conflict check before updating the view and the counts.
		uncheckAllIt.addActionListener((ae) -> {
			model.selectAll(false);
			MediaImportWizard.checkForNameConflicts((MediaImportObject[])model.getObjects());
			table.repaint();
			updateStatusPane();
		});

		JMenuItem checkAllIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupCheckAll"));
		// Both conflict checks run before everything is checked, so the repaint and status counts
		// show current conflict state.
		checkAllIt.addActionListener((ae) -> {
			MediaImportObject[] objs = (MediaImportObject[])model.getObjects();
			_wizard.checkForStoreNameConflicts(objs);
			MediaImportWizard.checkForNameConflicts(objs);
			model.selectAll(true);
			table.repaint();
			updateStatusPane();
		});
		// Make all names unique!
		JMenuItem makeUniqueIt = new JMenuItem(_host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewPopupMakeUnique"));
		// Renames only the selected rows, using a map of every Media from getChildren(Media.class,
		// true) keyed by UID, which the model's makeUniquenames receives along with them.
		makeUniqueIt.addActionListener((ae) -> {
			int[] rows = table.getSelectedRows();
			if ( rows.length <= 0 )
				return;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			MediaImportObject[] toRename = new MediaImportObject[rows.length];
			for (int i=0;i<rows.length;i++)
				toRename[i] = (MediaImportObject)model.getObjects()[rows[i]];
			// get media list
			Hashtable<String,Media> names = new Hashtable<String,Media>();
			MediaStoreRoot mediastore = _host.getMediaStoreRoot();
			for (Media media : mediastore.getChildren(Media.class, true))
				names.put(media.getUid(),media);

			model.makeUniquenames(toRename, names);
			
			// Now, check the table against itself again for unique names
			MediaImportWizard.checkForNameConflicts((MediaImportObject[])model.getObjects());
			// After renaming, both checks run again over the whole list, every object is checked,
			// and the table selection is cleared.
			_wizard.checkForStoreNameConflicts((MediaImportObject[])model.getObjects());
			model.selectAll(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			table.clearSelection();
			table.repaint();
			updateStatusPane();
		});

		// Menu entries appear in the order they are added here.
		popupM.add(remIt);
		popupM.add(editIt);
		popupM.add(makeUniqueIt);
		popupM.add(selectAllIt);
		popupM.add(invertSelIt);
		popupM.add(checkAllIt);
		popupM.add(uncheckAllIt);
		popupM.add(propIt);		
	}
	public JTable getTable() {
		return table;
	}

	/**
	 * Reloads the view from importObjects; every step is inside try, so any exception is logged
	 * and swallowed, and finally always restores the cursor. An empty list hides the add-media box
	 * unless it is checked, and a non-empty one always shows it. selectAll true marks every object
	 * for import.
	 */
	public void updateBeforeInsert(MediaImportObject[] importObjects, boolean selectAll) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			if ( importObjects.length == 0 )
				addOptionBox.setVisible(addOptionBox.isSelected());
			else
				addOptionBox.setVisible(true);
			this.model.setObjects(importObjects);
			if (selectAll)
				this.model.selectAll(true);		
		
			// Adds a trailing separator when missing, so "/tmp/export" shows as "/tmp/export/"; a
			// null folder leaves the label as it was.
			String exportPath = (String)getDataHolder().getProperty("exportFolder");
			if (exportPath != null) {
				if (!exportPath.endsWith(File.separator))
					exportPath += File.separator;
				pathLab.setText(exportPath);
			}
			
			// Builds the target path by walking up the parents and prepending each name plus a
			// separator: "logos" inside "images" inside "Media" shows as "Media/images/logos"
			// where the separator is "/".
			GuiStoreElement guiElement = (GuiStoreElement)getDataHolder().getProperty("targetFolder");
			StoreElement folder = guiElement.getStoreElement();
			if (folder != null) {
				StoreElement p = null;
				StringBuffer mediaPath = new StringBuffer();
				mediaPath.append(folder.getName());
				while ((p = folder.getParent()) != null) {
					mediaPath.insert(0, p.getName() + File.separator);
					folder = p;
				}
				importLab.setText(mediaPath.toString());
			}
			table.setModel(model);

			table.revalidate();
			table.repaint();
			
			// Re-syncs the checkbox, since the "add-media" property may have changed since
			// construction.
			Boolean bool = (Boolean)addProperty.getObject();
			if (bool != null && bool.booleanValue() == true)
				addOptionBox.setSelected(true);
			else
				addOptionBox.setSelected(false);
			
			propertiesPanel.updateBeforeInsert();
			
			// Fix the JTable column widths based on the model!			
			if ( model.getRowCount() > 0 ) {
				int width =  ((Icon)table.getValueAt(0,0)).getIconWidth();
				TableColumn col = table.getColumn(_host.getResourceBundle().getString(
				    "de.galbevo.firstspirit.client.wizard.mediaimport.previewIconColumn"));
				col.setMaxWidth(width);

				// Measures with the header font through the wizard dialog's Graphics, so that
				// dialog must be displayable for this to succeed.
				FontMetrics metrics = MediaImportWizard.getDialog().getGraphics().getFontMetrics(table.getTableHeader().getFont());
				int _width = metrics.stringWidth(table.getColumnName(5));
			
				col = table.getColumn(_host.getResourceBundle().getString(
				    "de.galbevo.firstspirit.client.wizard.mediaimport.previewCheckColumn"));
				col.setMaxWidth(_width + 10);
			}
			updateStatusPane();
		} catch (Exception e) {
			Logging.logError("unexpected exception", e, LOGGER);
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	/**
	 * Lets the wizard rebuild the list from the data holder and the current objects, then checks
	 * every returned object.
	 */
	public void updateBeforeInsert() {
		// fetch the current import objects from the wizard and refresh the view
		MediaImportObject[] mediaObjects = _wizard.getImportObjects(getDataHolder(), (MediaImportObject[])model.getObjects());
		updateBeforeInsert(mediaObjects, true);
	}
	/**
	 * With 3 of 10 objects to import, the first label reads "3\10" followed by the media text;
	 * when all are imported only "10" is shown. File and size totals sum only the objects to
	 * import.
	 */
	public void updateStatusPane() {
		// Determine the number of items to be imported and set the status label
		String s;
		MediaImportObject[] impObj = ((ImportDataModel)table.getModel()).getObjectsToImport();
		if (impObj.length == model.getObjects().length)
			s = "";
		else
			s = "" + impObj.length + "\\";
		infoLab.setText(s + model.getObjects().length + " " + _host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewStatusMedia"));
		int files = 0;
		long sizes = 0;
		for (MediaImportObject anImpObj : impObj) {
			files += anImpObj.getFilesCount();
			sizes += anImpObj.gesSize;
		}
		filesLab.setText("      " + files + " " + _host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewStatusFiles"));
		sizeLab.setText("      " + _host.getResourceBundle().getString(
				"de.galbevo.firstspirit.client.wizard.mediaimport.previewStatusSize") 
				+ " : " + MediaImportWizard.sizeToString(sizes));
	}
	/**
	 * Compares rows for the column in colIdx; opaque flips the direction for every column. n1 and
	 * n2 are fields, so string keys are overwritten on each call.
	 */
	class ObjectComparator implements Comparator<Object> {
		int colIdx;
		boolean opaque;
		String n1 = "";
		String n2 = "";
		ObjectComparator(int col) {
			colIdx = col;
		}
		ObjectComparator(int col, boolean op) {
			colIdx = col;
			opaque = op;

		}
		public void reset(int i, boolean o) {
			colIdx = i;
			opaque = o;
		}
		public int compare(Object o1, Object o2) {
			// 0 = object type, 1 = names, 2 = status, 3 = conflict status,
			// 4 = path, 5 = checked
			if ( colIdx == 1 ) {
				n1 = ((MediaImportObject)o1).name;
				n2 = ((MediaImportObject)o2).name;
			} else if ( colIdx == 2 ) {
				n1 = MediaImportWizard.getObjectStatus((MediaImportObject)o1);
				n2 = MediaImportWizard.getObjectStatus((MediaImportObject)o2);
			} else if ( colIdx == 4 ) {
				n1 = ((MediaImportObject)o1).path;
				n2 = ((MediaImportObject)o2).path;
			} else if ( colIdx == 5 ) {
				// Non-opaque puts checked rows first: b1 true and b2 false gives -1; opaque gives
				// the reverse.
				boolean b1 = ((MediaImportObject)o1).isSelected();
				boolean b2 = ((MediaImportObject)o2).isSelected();
				if ( !opaque ) {
					if ( b1 == b2 )
						return 0;
					return (b1 && (!b2)) ? -1 : 1;
				} else {
					if (b1 == b2)
						return 0;
					if (b1 && !b2)
						return 1;
					if (!b1 && b2)
						return -1;
				} 
			} else if (colIdx == 3) {
				n1 = MediaImportWizard.getObjectConflictStatus((MediaImportObject)o1);
				n2 = MediaImportWizard.getObjectConflictStatus((MediaImportObject)o2);
			} else if (colIdx == 0) {
				// Maps each object to a type rank from the constants below, based on picture and
				// language-dependent flags.
				MediaImportObject m1 = (MediaImportObject)o1;
				MediaImportObject m2 = (MediaImportObject)o2;
				int i1, i2;
				if ( m1.isPicture() ) {
					if ( m1.isLanguageDependent() )
						i1 = LANG_PICTURE_COMPARATOR;
					else
						i1 = PICTURE_COMPARATOR;
				} else {
					if ( m1.isLanguageDependent() )
						i1 = LANG_FILE_COMPARATOR;
					else
						i1 = FILE_COMPARATOR;					
				}
				if ( m2.isPicture() ) {
					if ( m2.isLanguageDependent() )
						i2 = LANG_PICTURE_COMPARATOR;
					else
						i2 = PICTURE_COMPARATOR;
				} else {
					if ( m2.isLanguageDependent() )
						i2 = LANG_FILE_COMPARATOR;
					else
						i2 = FILE_COMPARATOR;					
				}
				// A picture (2) against a file (4) gives -2 when opaque, so the picture sorts
				// first; non-opaque gives 2 and the file first.
				return (opaque) ? i1 - i2 : i2 - i1;
			}
			// Name, status, conflict and path columns use String natural order when not opaque,
			// reversed when opaque.
			return (!opaque) ? n1.compareTo(n2) : n2.compareTo(n1);
		}
	}
	/**
	 * Type ranks used only for sorting by column 0; lower ranks sort first when opaque.
	 */
	private static final int LANG_PICTURE_COMPARATOR = 1;
	private static final int PICTURE_COMPARATOR = 2;
	private static final int LANG_FILE_COMPARATOR = 3;
	private static final int FILE_COMPARATOR = 4;
	
	/**
	 * Colours each row from its object: invalid rows get red text with a store conflict and
	 * magenta without; selected rows get a blue background if valid, light gray if not, and white
	 * text unless invalid.
	 */
	public class ToolTipRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1338970982031504493L;
		Color lightGray = new Color(200,200,200);
		public ToolTipRenderer() {}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean hasFocus, int row, int col) {
			Component comp = super.getTableCellRendererComponent(table, value, sel, hasFocus, row, col);
			// The view row is used directly as an index into the model's object array.
			MediaImportObject obj = (MediaImportObject)((ImportDataModel)table.getModel()).getObjects()[row];
			boolean valid = obj.isValid();
			Color bgColor = Color.white;
			Color fgColor = (sel) ? Color.white : Color.black;
			if (!valid)
				fgColor = (obj.hasStoreConflict()) ? Color.red : Color.magenta;
			if (sel)
				bgColor = (valid) ? Color.blue : Color.lightGray;
			comp.setBackground(bgColor);
			comp.setForeground(fgColor);
			
			return comp;
		}
		/**
		 * The tooltip repeats the cell text, so text cut off in a narrow column can be read on
		 * hover.
		 */
		public String getToolTipText() {
			return getText();
		}
	}
}
