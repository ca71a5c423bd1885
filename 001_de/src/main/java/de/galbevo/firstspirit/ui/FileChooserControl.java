package de.galbevo.firstspirit.ui;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.filechooser.FileFilter;

/**
 * Controls the file chooser used to select files, so the chooser can be replaced (e.g. in tests);
 * the methods follow those of {@link javax.swing.JFileChooser}.
 */
public interface FileChooserControl {

	void setDialogTitle(String dialogTitle);

	/**
	 * Whether the "all files" filter is offered alongside the set filters.
	 */
	void setAcceptAllFileFilterUsed(boolean accept);

	void setFileFilter(FileFilter filter);

	FileFilter getFileFilter();

	void setMultiSelectionEnabled(boolean multiSelectionEnabled);

	File getCurrentDirectory();

	/**
	 * Takes a Path, while getCurrentDirectory returns a File.
	 */
	void setCurrentDirectory(Path dir);

	/**
	 * @return a {@link javax.swing.JFileChooser} return value, e.g. {@code APPROVE_OPTION}
	 */
	int showOpenDialog(Window parent);

	/**
	 * @return a {@link javax.swing.JFileChooser} return value, e.g. {@code APPROVE_OPTION}
	 */
	int showSaveDialog(Window parent);

	void setSelectedFile(File file);

	File getSelectedFile();

	/**
	 * Relevant only when multi selection is enabled.
	 */
	File[] getSelectedFiles();
}
