/*
 * Modal Swing dialog that lets the user pick one project from a list and set export options, then
 * hands the choices out through getters that are read after the dialog closes. The constructor
 * builds the project list, an options panel of checkboxes with dependent fields, and OK/Cancel
 * buttons, and the dialog itself listens to all of them. stateChanged keeps each dependent field
 * enabled only while its controlling checkbox is on, valueChanged enables OK only while a project
 * is selected, and keyPressed adds type-ahead search over the list. OK and Cancel set _isOk and
 * hide the dialog, so callers check isOk() before using the getters. The getters turn widget state
 * into booleans, counts, ages and byte sizes, with -1 meaning an option is off.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("unchecked")
public class ExportProjectDialog extends SelfDisposingDialog implements ActionListener, ChangeListener, ListSelectionListener, KeyListener {
	private JButton _btnOk;
	private JButton _btnCancel;
	private JList _jlist;
	private JCheckBox _downloadCb;
	private JCheckBox _deleteCb;
	private JCheckBox _splitCb;
	private JComboBox _splitCombo;
	private JCheckBox _maxRevCountCb;
	private RestrictedTextField _maxRevCountTf;
	private JCheckBox _maxRevAgeCb;
	private FsTextField _maxRevAgeTf;
	private StoreHoverButton _maxRevAgeBtn;
	private JCheckBox _exportDeletedCb;
	private JCheckBox _exportDatabasesCb;
	private JCheckBox _exportCachedPicturesCb;
	/**
	 * True only after OK was pressed; Cancel sets it back to false.
	 */
	private boolean _isOk = false;
	/**
	 * Type-ahead text built by keyPressed; it keeps growing across key presses and is reset to the
	 * last typed character only when a search finds no match.
	 */
	private String _prefix = "";
	/**
	 * Cutoff date for the revision-age option; starts at construction time and is replaced only
	 * through setMaxAge.
	 */
	private Date _maxRevDate = null;
	private DateFormat _dateFormat;
	public static final String MAX_REV_COUNT_TF = "maxRevCountTf";

	public ExportProjectDialog(final Frame owner, final List<Project> projects, final Project selectedProject) {
		this(owner, projects, selectedProject, true);
	}

	/**
	 * Package-private variant whose show flag decides whether the dialog is displayed; because the
	 * dialog is modal, setVisible(true) at the end blocks until OK or Cancel hides it, so with
	 * show=true the constructor returns only after the user has decided.
	 */
	ExportProjectDialog(final Frame owner, final List<Project> projects, final Project selectedProject, final boolean show) {
		super(owner);
		setModal(true);
		setTitle(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_ExportProjectMsg"));
		// Medium date with short time in the default locale; used both for the initial text and
		// for dates picked later in setMaxAge.
		_dateFormat = SimpleDateFormat.getDateTimeInstance(
				SimpleDateFormat.MEDIUM,
				SimpleDateFormat.SHORT);
		setContentPane(new BgrdPanel(new BorderLayout()));

		final JPanel main = new JPanel();
		main.setOpaque(false);
		main.setBorder(new EmptyBorder(4, 4, 6, 4));

		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;

		main.setLayout(gridbag);

		final JLabel jl = new JLabel(CMSResourceBundle.getString("de.galbevo.firstspirit.client_ProjectsMsg"));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 0.0;
		gridbag.setConstraints(jl, c);
		main.add(jl);

		// The list renders each Project through its toString, which is also the text keyPressed
		// searches.
		_jlist = new JList(projects.toArray(new Project[]{}));

		final JScrollPane sp = new JScrollPane(_jlist);
		c.gridwidth = GridBagConstraints.REMAINDER;
		// A weighty of 100 gives the list nearly all extra vertical space, since the label and the
		// options panel use 0.
		c.weighty = 100.0;
		gridbag.setConstraints(sp, c);
		_jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_jlist.addListSelectionListener(this);
		_jlist.addKeyListener(this);
		main.add(sp);

		final GridBagLayout optionsLayout = new GridBagLayout();
		final GridBagConstraints optionsConstraints = new GridBagConstraints();
		optionsConstraints.anchor = GridBagConstraints.WEST;
		optionsConstraints.gridwidth = GridBagConstraints.REMAINDER;
		optionsConstraints.insets = new Insets(2, 2, 2, 2);
		optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
		final JPanel optionsPanel = new JPanel(optionsLayout);
		optionsPanel.setOpaque(false);
		optionsPanel.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("fs.admin_optionsPanName")));

		_downloadCb = new JCheckBox(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_DownloadExportMsg"));
		_downloadCb.setOpaque(false);
		_downloadCb.addChangeListener(this);
		optionsLayout.setConstraints(_downloadCb, optionsConstraints);
		optionsPanel.add(_downloadCb);

		_deleteCb = new JCheckBox(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_DeleteExportAfterDownloadMsg"));
		_deleteCb.setOpaque(false);
		optionsLayout.setConstraints(_deleteCb, optionsConstraints);
		optionsPanel.add(_deleteCb);

		_splitCb = new JCheckBox(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_SplitFileMsg"));
		_splitCb.setOpaque(false);
		// Selected before the change listener is attached, so no stateChanged call happens for
		// this initial state.
		_splitCb.setSelected(true);
		_splitCb.addChangeListener(this);
		optionsLayout.setConstraints(_splitCb, optionsConstraints);
		optionsPanel.add(_splitCb);

		// Display labels for the editable combo; getSplitSize parses only the text before the
		// first space, so a typed value such as "2G" is handled the same way.
		final String[] sizes = {"650M - CD", "700M - CD", "1G", "4480M - DVD", "8130M - DVD"};
		_splitCombo = new JComboBox(sizes);
		_splitCombo.setEditable(true);
		// Index 2 makes "1G" the default split size.
		_splitCombo.setSelectedIndex(2);

		final JPanel splitJp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		splitJp.setOpaque(false);
		// A Swing component has only one parent, so adding _splitCb here moves it out of
		// optionsPanel and it appears only beside the combo.
		splitJp.add(_splitCb);
		splitJp.add(_splitCombo);
		optionsLayout.setConstraints(splitJp, optionsConstraints);
		optionsPanel.add(splitJp);

		_maxRevCountCb = new JCheckBox(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_MaxRevisionCountMsg"));
		_maxRevCountCb.setOpaque(false);
		_maxRevCountCb.addChangeListener(this);
		_maxRevCountTf = new RestrictedTextField(5, "0123456789");
		_maxRevCountTf.setName(MAX_REV_COUNT_TF);
		_maxRevCountTf.setEnabled(false);
		// Disabled until _maxRevCountCb is checked; the default "1" is the smallest count
		// getMaxRevisionCount accepts.
		_maxRevCountTf.setText("1");
		final JPanel revCountJp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		revCountJp.setOpaque(false);
		revCountJp.add(_maxRevCountCb);
		revCountJp.add(_maxRevCountTf);
		optionsLayout.setConstraints(revCountJp, optionsConstraints);
		optionsPanel.add(revCountJp);

		_maxRevAgeCb = new JCheckBox(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_MaxRevisionAgeMsg"));
		_maxRevAgeCb.setOpaque(false);
		_maxRevAgeCb.addChangeListener(this);

		_maxRevAgeTf = new FsTextField(10);
		// Not editable, so the date changes only through the calendar button and setMaxAge, and
		// the text always matches _maxRevDate.
		_maxRevAgeTf.setEditable(false);
		_maxRevAgeTf.setEnabled(false);

		_maxRevAgeBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.dateIcon);
		_maxRevAgeBtn.setEnabled(false);
		_maxRevAgeBtn.addActionListener(this);

		// With this default, enabling the age option without picking a date yields an age of only
		// the time elapsed since the dialog was built.
		_maxRevDate = new Date();
		_maxRevAgeTf.setText(_dateFormat.format(_maxRevDate));

		final JPanel revAgeJp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		revAgeJp.setOpaque(false);
		revAgeJp.add(_maxRevAgeCb);
		revAgeJp.add(_maxRevAgeTf);
		revAgeJp.add(_maxRevAgeBtn);
		optionsLayout.setConstraints(revAgeJp, optionsConstraints);
		optionsPanel.add(revAgeJp);

		_exportDeletedCb = new JCheckBox(CMSResourceBundle.getString("fs-resource.fs.admin.gui.schedule_ExportDeletedElements"));
		_exportDeletedCb.setOpaque(false);
		optionsLayout.setConstraints(_exportDeletedCb, optionsConstraints);
		optionsPanel.add(_exportDeletedCb);

		_exportDatabasesCb = new JCheckBox(CMSResourceBundle.getString("fs-resource.fs.admin.gui.schedule_ExportTableData"));
		_exportDatabasesCb.setOpaque(false);
		optionsLayout.setConstraints(_exportDatabasesCb, optionsConstraints);
		optionsPanel.add(_exportDatabasesCb);

		_exportCachedPicturesCb = new JCheckBox(CMSResourceBundle.getString("fs-resource.fs.admin.gui.ExportCachedPictures"));
		_exportCachedPicturesCb.setOpaque(false);
		optionsLayout.setConstraints(_exportCachedPicturesCb, optionsConstraints);
		optionsPanel.add(_exportCachedPicturesCb);

		// Defaults are set after the listeners are attached, so selecting _downloadCb runs
		// stateChanged and syncs the fields that depend on it.
		_exportDeletedCb.setSelected(true);
		_exportDatabasesCb.setSelected(true);
		_exportCachedPicturesCb.setSelected(true);
		_downloadCb.setSelected(true);
		_deleteCb.setSelected(true);

		c.weighty = 0.0;
		gridbag.setConstraints(optionsPanel, c);
		main.add(optionsPanel);

		_btnOk = new FsButton(CMSResourceBundle.getString("global_OK"));
		_btnOk.setOpaque(false);
		// Stays disabled until valueChanged sees a selection; selecting selectedProject further
		// down enables it before the dialog is shown.
		_btnOk.setEnabled(false);

		_btnOk.addActionListener(this);
		_btnCancel = new FsButton(CMSResourceBundle.getString("global_Cancel"));
		_btnCancel.setOpaque(false);
		_btnCancel.addActionListener(this);

		// Enter- bzw. ESC-Key abfangen:
		_btnOk.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		_btnCancel.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		getContentPane().setLayout(new BorderLayout());

		final JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(_btnOk);
		buttons.add(_btnCancel);

		getContentPane().add(BorderLayout.CENTER, main);
		getContentPane().add(BorderLayout.SOUTH, buttons);

		pack();

		GuiUtil.centerWindow(this, null);

		// Setting the selection fires valueChanged, which enables OK; the true argument scrolls
		// the list to the chosen entry.
		if (selectedProject != null) _jlist.setSelectedValue(selectedProject, true);

		if (show) {
			setVisible(true);
			_jlist.requestFocus();
		}
	}

	public void keyTyped(KeyEvent ke) {
	}

	public void keyReleased(KeyEvent ke) {
	}

	/**
	 * Type-ahead search: each key other than Enter or Escape is appended to _prefix, and the list
	 * is scanned from the current selection for an entry starting with it. Example with "alpha",
	 * "beta", "bravo" and "beta" selected: typing b gives prefix "b" and keeps index 1; typing r
	 * gives "br", skips "beta" and selects "bravo".
	 */
	public void keyPressed(KeyEvent ke) {
		if (ke.getKeyCode() != KeyEvent.VK_ENTER && ke.getKeyCode() != KeyEvent.VK_ESCAPE) {
			_prefix = _prefix + Character.toLowerCase(ke.getKeyChar());
			int i = _jlist.getSelectedIndex();
			if (i < 0) i = 0;
			boolean repeat = true;
			while (repeat) {
				// A second pass from index 0 runs only if this pass did not already start at 0
				// with a one-character prefix; in the second pass this evaluates to false, so
				// there are at most two passes.
				repeat = i > 0 || _prefix.length() > 1;
				for (; i < _jlist.getModel().getSize(); i++) {
					if (_jlist.getModel().getElementAt(i).toString().toLowerCase(Locale.ENGLISH).startsWith(_prefix)) {
						final int index = i;
						// The selection change is put on the event queue, so it runs after
						// handling of this key event has finished.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								_jlist.setSelectedIndex(index);
								_jlist.ensureIndexIsVisible(index);
							}
						});
						return;
					}
				}
				i = 0;
				// No match: the search restarts from the top with only the current character as
				// prefix.
				_prefix = "" + Character.toLowerCase(ke.getKeyChar());
			}
		}
	}

	/**
	 * The split combo needs both download and split checked, so it is recomputed when either of
	 * them changes.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == _downloadCb) {
			_deleteCb.setEnabled(_downloadCb.isSelected());
			_splitCb.setEnabled(_downloadCb.isSelected());
			_splitCombo.setEnabled(_downloadCb.isSelected() && _splitCb.isSelected());
		} else if (e.getSource() == _splitCb) {
			_splitCombo.setEnabled(_downloadCb.isSelected() && _splitCb.isSelected());
		} else if (e.getSource() == _maxRevCountCb) {
			_maxRevCountTf.setEnabled(_maxRevCountCb.isSelected());
		} else if (e.getSource() == _maxRevAgeCb) {
			_maxRevAgeTf.setEnabled(_maxRevAgeCb.isSelected());
			_maxRevAgeBtn.setEnabled(_maxRevAgeCb.isSelected());
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		_btnOk.setEnabled(-1 != _jlist.getSelectedIndex());
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == _btnOk) {
			_isOk = true;
			setVisible(false);
		} else if (ae.getSource() == _btnCancel) {
			_isOk = false;
			setVisible(false);
		} else if (ae.getSource() == _maxRevAgeBtn) {
			// Opens the calendar preset to the current cutoff; the new date is taken only when
			// showDialog returns 2, and any other result leaves the cutoff unchanged.
			final JCalendar chooser = new JCalendar(0);
			if (_maxRevDate != null)
					chooser.setDate(_maxRevDate);
			final int res = chooser.showDialog(this, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule_ChooseDateTime"));
			if (res == 2) {
				final Calendar cal = chooser.getUserSelectedCalendar();
				setMaxAge(cal.getTime());
			}
		}
	}

	/**
	 * Also refreshes the read-only text field, so it stays in step with _maxRevDate.
	 */
	void setMaxAge(Date date) {
		_maxRevDate = date;
		_maxRevAgeTf.setText(_dateFormat.format(_maxRevDate));
	}

	public boolean isOk() {
		return _isOk;
	}

	public boolean downloadFile() {
		return _downloadCb.isSelected();
	}

	public Project getProject() {
		return (Project)_jlist.getSelectedValue();
	}

	/**
	 * Delete and split count only when download is also checked, which matches the enabling rules
	 * in stateChanged.
	 */
	public boolean getDeleteServerFile() {
		return _downloadCb.isSelected() && _deleteCb.isSelected();
	}

	public boolean getSplitFile() {
		return _downloadCb.isSelected() && _splitCb.isSelected();
	}

	/**
	 * Returns the typed count, or -1 when the option is off; 0 is rejected, and unparsable text
	 * also ends as an IllegalArgumentException because NumberFormatException is a subclass of it.
	 */
	public long getMaxRevisionCount() {
		if (_maxRevCountCb.isSelected()) {
			final long max = Long.parseLong(_maxRevCountTf.getText());
			if (max < 1) {
				throw new IllegalArgumentException("Illegal max revision count: "+ _maxRevCountTf.getText());
			}
			return max;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the milliseconds between now and the cutoff, so a cutoff one hour ago gives 3600000;
	 * returns -1 when the option is off, and throws IllegalArgumentException when the cutoff lies
	 * in the future.
	 */
	public long getMaxRevsionAge() {
		if (_maxRevAgeCb.isSelected()) {
			final long age = System.currentTimeMillis() - _maxRevDate.getTime();
			if (age < 0) {
				throw new IllegalArgumentException("Revison date must be in the past: " + _maxRevDate);
			}
			return age;
		} else {
			return -1;
		}
	}

	/**
	 * Example: "4480M - DVD" is cut at the space to "4480M", the M suffix sets the factor to
	 * 1048576, and 4480 * 1048576 = 4697620480 bytes; a bare number such as "500" is taken as
	 * bytes with factor 1.
	 */
	public long getSplitSize() {
		if (_splitCb.isSelected()) {
			String value = ((String) _splitCombo.getSelectedItem()).trim().toUpperCase(Locale.ENGLISH);
			final int i = value.indexOf(' ');
			if (i != -1) value = value.substring(0, i);

			long factor = 1;
			if (value.endsWith("K")) {
				factor = 1024;
				value = value.substring(0, value.length()-1);
			} else if (value.endsWith("M")) {
				factor = 1024*1024;
				value = value.substring(0, value.length()-1);
			} else if (value.endsWith("G")) {
				// 1024^3 = 1073741824 still fits in an int, and the product with the parsed value
				// is computed in long, so "8G" gives 8589934592 without overflow.
				factor = 1024*1024*1024;
				value = value.substring(0, value.length()-1);
			}
			try {
				return Long.parseLong(value) * factor;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal split size: "+ value);
			}

		} else {
			return -1;
		}
	}

	public boolean getExportDeletedElements() {
		return _exportDeletedCb.isSelected();
	}

	public boolean getExportTableData() {
		return _exportDatabasesCb.isSelected();
	}

	public boolean getExportCachedPictures() {
		return _exportCachedPicturesCb.isSelected();
	}
}
