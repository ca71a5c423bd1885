/*
 * A table model presenting a list of package versions, with one row per version and eight fixed
 * columns: number, tag, update flag, creation date, publish groups, comment, dependent packages
 * and a log-file button column. Column headers come from the host's resource bundle. Only the last
 * column is editable. setVersions replaces the list with a copy and notifies the table's
 * listeners.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

public class VersionsTableModel extends AbstractTableModel {
	/**
	 * A placeholder returned for every cell in column 7; it carries no per-row state.
	 */
	private static final JButton _dummyBtn = new JButton();
	private List<PackageVersion> _versions;
	private GuiHost _host;

	final DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

	/**
	 * The given list is kept as it is, unlike setVersions, which copies its input.
	 */
	public VersionsTableModel(List<PackageVersion> versions, GuiHost host) {
		_versions = versions;
		_host = host;
	}

	public void setVersions(Collection<PackageVersion> versions) {
		_versions = new ArrayList<PackageVersion>(versions);
		fireTableDataChanged();
	}

	public int getColumnCount() {
		return 8;
	}

	public int getRowCount() {
		return _versions.size();
	}

	/**
	 * The class reported to the table for each column: Integer for 0, Boolean for 2, Date for 3,
	 * JButton for 7, and String for the rest.
	 */
	public Class getColumnClass(int index) {
		switch(index) {
			case 0:
				return Integer.class;
			case 2:
				return Boolean.class;
			case 3:
				return Date.class;
			case 7:
				return JButton.class;
			default:
				return String.class;
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// The row index maps directly onto the current list, so it must stay below getRowCount.
		PackageVersion version = _versions.get(rowIndex);
		switch(columnIndex) {
			case 0:
				return new Integer(version.getVersion());
			case 1:
				return version.getTag();
			case 2:
				return version.isUpdate();
			case 3:
				return version.getCreationDate().getTime();
			case 4:
				// Publish group names are joined with ", " in set iteration order, and " - " is
				// returned when there are none; for example, groups A and B give "A, B".
				Set groups = version.getPublishGroups();
				StringBuffer buf = new StringBuffer();
				Iterator iter = groups.iterator();
				if(!iter.hasNext()) {
					return " - ";
				}
				while(iter.hasNext()) {
					PublishGroup group = (PublishGroup)iter.next();
					buf.append(group.getName());
					if(iter.hasNext()) { buf.append(", "); }
				}
				return buf.toString();
			case 5:
				return version.getComment();
			case 6:
				// Dependent package names are joined the same way, but a version with no
				// dependents gives an empty string rather than " - ".
				final StringBuffer depBuf = new StringBuffer();
				for(Iterator it = version.getDependentPackages().iterator(); it.hasNext();) {
					final de.galbevo.firstspirit.access.packagepool.Package pkg = (de.galbevo.firstspirit.access.packagepool.Package) it.next();
					depBuf.append(pkg.getName());
					if(it.hasNext()) { depBuf.append(", ");}
				}
				return depBuf.toString();
			case 7:
				return _dummyBtn;
			default:
				// Returned for any column index outside 0 to 7.
				return "???";
		}
	}

	public String getColumnName(int column) {
		switch(column) {
			case 0:
				return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageDialog.Nr");
			case 1:
				return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Version");
			case 2:
				return _host.getResourceBundle().getString("fs-resource.fs.gui.client.packagepool.PackageDialog.Update");
			case 3:
				return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageDialog.Date");
			case 4:
				return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Available");
			case 5:
				return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Comment");
			case 6:
				return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.VersionsTableModel.DependentPackages");
			case 7:
				return _host.getResourceBundle().getString("fs-resource.fs.service.ppol.gui.VersionsTableModel.LogFile");
		}
		return "???";
	}

	/**
	 * Only the log-file column accepts edits, which is what lets a button editor in that column
	 * receive clicks.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 7;
	}

}
