/*
 * A table cell editor that shows a single hover button. Clicking it fetches the package version
 * from the supplied generator, asks the package manager for that version's log files and opens the
 * first one. The window title comes from the resource bundle, and the log opens as a dialog or as
 * a frame depending on the owner window. The button is created on the first
 * getTableCellEditorComponent call and reused for every cell, and the editor yields no value.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ShowLogFileButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	/**
	 * Created lazily and shared by all rows. The row and value passed to the editor are not used,
	 * so the version shown depends only on _versionProvider.
	 */
	private JButton                           editBtn;
	private final PackageManager _packageService;

	private final GuiHost _host;
	private Generator<PackageVersion> _versionProvider;
	/**
	 * The owner window, set by the public constructors; its runtime type decides between a dialog
	 * and a frame.
	 */
	private Window                                _parent;

	/**
	 * The two public constructors differ only in the owner window type; both delegate to the
	 * private one and then set _parent.
	 */
	public ShowLogFileButtonTableCellEditor(final PackageManager packageService, final GuiHost host,final Generator<PackageVersion> versionProvider, final JDialog parent) {
		this(packageService, host, versionProvider);
		_parent = parent;
	}

	public ShowLogFileButtonTableCellEditor(final PackageManager packageService, final GuiHost host,final Generator<PackageVersion> versionProvider, JFrame parent) {
		this(packageService, host, versionProvider);
		_parent = parent;
	}

	private ShowLogFileButtonTableCellEditor(final PackageManager packageService, final GuiHost host,final Generator<PackageVersion> versionProvider) {
		_packageService = packageService;
		_host = host;
		_versionProvider = versionProvider;
	}

	public Component getTableCellEditorComponent(final JTable table, final Object value, boolean isSelected, int row, int column) {

		if(editBtn == null) {
			editBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			editBtn.setBorder(null);
			editBtn.setBorderPainted(false);
			editBtn.setFocusPainted(false);
			editBtn.setOpaque(false);
			editBtn.setEnabled(true);
			editBtn.addActionListener(new AbstractAction() {
				public void actionPerformed(final ActionEvent e) {

					// A null version ends the action without any message.
					final PackageVersion packageVersion = _versionProvider.invoke();
					if(packageVersion == null) {
						return;
					}

					final List<PackageVersionLogfile> logFiles = _packageService.getLogFiles(packageVersion);
					// With no log files, an info dialog is shown instead and nothing is opened.
					if(logFiles.isEmpty()) {
						CMSDialog.showInfoDialog(_parent, _host.getResourceBundle().getString("fs-resource.fs.service.ppol.gui_NoVersionLogFileExisting"));
						return;
					}

					// Only the first log file in the list is shown, even when several exist.
					final PackageVersionLogfile logFile = logFiles.get(0);

					if(_parent instanceof JDialog) {
						// The title's message arguments are, in order: the version tag, log file
						// version, log file number, package name and log file name.
						ShowLogFile.showLogFileDialog(
								logFile,
								_host,
								_host.getResourceBundle().getString("fs-resource.fs.service.ppol.gui.EditPackageDialog_VersionLogFileTitle", new String[]{packageVersion.getTag(), String.valueOf(logFile.getVersion()), String.valueOf(logFile.getNumber()), logFile.getPackageName(), logFile.getLogfileName()}),
								(JDialog) _parent);
					} else {
						// Any owner that is not a JDialog, including a JFrame, goes through the
						// frame variant.
						ShowLogFile.showLogFileFrame(
								logFile,
								_host,
								_host.getResourceBundle().getString("fs-resource.fs.service.ppol.gui.EditPackageDialog_VersionLogFileTitle", new String[]{packageVersion.getTag(), String.valueOf(logFile.getVersion()), String.valueOf(logFile.getNumber()), logFile.getPackageName(), logFile.getLogfileName()}),
								_parent);
					}

				}
			});
		}

		return editBtn;

	}

	/**
	 * Always null, because the button edits no data.
	 */
	public Object getCellEditorValue() {
		return null;
	}

}
