/*
 * Shows a modal dialog for creating or editing a package version's tag, comment, update flag and
 * publish groups. The constructor builds every widget once. The caller must then call setValue to
 * bind a PackageVersion and fill the fields, and finally call getResult, which blocks until the
 * dialog is hidden. Publish-group checkboxes, and the update checkbox for a DummyVersion in NEW
 * mode, write to the bound version as soon as they are clicked. Tag and comment are copied back
 * only when OK closes the dialog.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.service.ppool.DummyVersion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EditPackageVersionDialog extends SelfDisposingDialog implements DocumentListener
{
	/**
	 * Mode values for the constructor; they choose the title and whether the tag field and update
	 * checkbox can be changed.
	 */
	public static final int NEW = 0;
	public static final int EDIT = 1;

	private PackageVersion _version;
	private de.galbevo.firstspirit.access.packagepool.Package _editPackage;
	private PackageManager _packageService;
	private GuiHost _host;
	private int _mode = NEW;
	private FsTextField _jtNr;
	private FsTextField _jtVersion;
	private FsTextField _jtComment;
	private JButton _okBtn;
	private JCheckBox _jcbUpdate;
	private boolean _ok = false;
	/**
	 * Both maps are keyed by publish group name, which is also the checkbox label, so a click can
	 * find its group through the box text.
	 */
	private Map<String,PublishGroup> _publishGroups = new Hashtable<String,PublishGroup>();
	private Map<String,JCheckBox> _groupBoxes = new Hashtable<String,JCheckBox>();
	/**
	 * Tags that the OK button refuses; checked on every edit of the version field.
	 */
	private List _forbiddenNames = new ArrayList();

	public EditPackageVersionDialog(
			final JDialog parent,
			final GuiHost host,
			final int mode,
			final PackageManager packageService,
			final List forbiddenNames,
			de.galbevo.firstspirit.access.packagepool.Package editPackage
	)
	{
		super(parent);

		_host = host;
		_mode = mode;
		_packageService = packageService;
		_forbiddenNames = forbiddenNames;
        _editPackage = editPackage;

		initGui();
	}

	/**
	 * Must be called before getResult and before any checkbox is clicked, since the listeners
	 * dereference _version. Every publish group the version holds must carry a name offered by the
	 * package manager, because otherwise the box lookup returns null.
	 */
	public void setValue(final PackageVersion version)
	{
		_version = version;

		//// initialize values ////
        int versionNr = _version.getVersion();
		// A new version not yet numbered carries -1 and shows a localized label instead of the
		// number.
		if (_mode == NEW && versionNr == -1)
		{
			_jtNr.setText(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.VersionNewLabel"));
        }
		else
		{
			_jtNr.setText(String.valueOf(_version.getVersion()));
		}
		// The document listener is already attached, so this setText re-runs validation and can
		// enable OK even in EDIT mode where the field is read-only.
		_jtVersion.setText(_version.getTag());
		_jtComment.setText(_version.getComment());
		_jcbUpdate.setSelected(_version.isUpdate());
		Set<PublishGroup> publishGroups = _version.getPublishGroups();
		for (PublishGroup publishGroup: publishGroups)
		{
			JCheckBox box = _groupBoxes.get(publishGroup.getName());
			box.setSelected(true);
		}
	}

	private void initGui()
	{
		// modal
		setModal(true);

		// A mode other than NEW or EDIT leaves the title unset.
		switch (_mode)
		{
			case NEW:
				setTitle(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.Title_NEW"));
				break;

			case EDIT:
				setTitle(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.Title_EDIT"));
				break;
        }

		final JPanel contentPane = new BgrdPanel(new BorderLayout());
		setContentPane(contentPane);

		final GridBagLayout grid = new GridBagLayout();
		// One constraints object is reused for every component, so any field not reset keeps its
		// last value; fill stays HORIZONTAL from the first text field onward.
		final GridBagConstraints grc = new GridBagConstraints();
		grc.insets = new Insets(3, 3, 3, 3);
		grc.anchor = GridBagConstraints.WEST;
		grc.weightx = 1;
		grc.weighty = 1;
		grc.gridwidth = GridBagConstraints.REMAINDER;
		grc.gridheight = 1;

		// component in GridBagLayout fenstern linksbündig einsortieren:
		final JPanel gridPanel = new JPanel();
		gridPanel.setOpaque(false);
		gridPanel.setLayout(grid);

		// Nr.
		final JLabel jlNr = new JLabel(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.Nr"));
		_jtNr = new FsTextField(6);
		_jtNr.setOpaque(true);
		_jtNr.setEditable(false);

		// Version
		final JLabel jlVersion = new JLabel(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.Version"));
		_jtVersion = new FsTextField(10);
		_jtVersion.setOpaque(true);
		_jtVersion.getDocument().addDocumentListener(this);
		if (_mode == EDIT)
		{
			_jtVersion.setEditable(false);
		}

		// Comment
		final JLabel jlComment = new JLabel(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.Comment"));
		_jtComment = new FsTextField();
		_jtComment.setOpaque(true);

		//// add to gridPanel ////
		// Nr
		grc.weighty = 1;
		grc.weightx = 1;
		grc.gridx = 0;
		grc.gridy = 0;
		grc.gridwidth = 1;
		grid.setConstraints(jlNr, grc);
		gridPanel.add(jlNr);

		grc.weightx = 1;
		grc.gridwidth = 2;
		grc.gridx = 1;
		grc.gridy = 0;
		grc.fill = GridBagConstraints.HORIZONTAL;
		grid.setConstraints(_jtNr, grc);
		gridPanel.add(_jtNr);

		// Version
		grc.weighty = 1;
		grc.weightx = 1;
		grc.gridx = 0;
		grc.gridy = 1;
		grc.gridwidth = 1;
		grid.setConstraints(jlVersion, grc);
		gridPanel.add(jlVersion);

		grc.weightx = 1;
		grc.gridwidth = 2;
		grc.gridx = 1;
		grc.gridy = 1;
		grc.fill = GridBagConstraints.HORIZONTAL;
		grid.setConstraints(_jtVersion, grc);
		gridPanel.add(_jtVersion);

        // Comment
		grc.weighty = 1;
		grc.weightx = 2;
		grc.gridx = 0;
		grc.gridy = 2;
		grc.gridwidth = 1;
		grid.setConstraints(jlComment, grc);
		gridPanel.add(jlComment);

		// The large weight makes the comment field take almost all extra horizontal width.
		grc.weightx = 1000;
		grc.gridwidth = 2;
		grc.gridx = 1;
		grc.gridy = 2;
		grc.fill = GridBagConstraints.HORIZONTAL;
		grid.setConstraints(_jtComment, grc);
		gridPanel.add(_jtComment);

		// gridPanel in JScrollPane:
		final JScrollPane scrollPane = new JScrollPane(gridPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		// Update
		final JLabel jlUpdate = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.gui.client.packagepool.EditPackageVersionDialog.Update"));
		_jcbUpdate = new JCheckBox();

		// ActionListener for jcbUpdate
		if (_mode == NEW)
		{
			_jcbUpdate.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Only a DummyVersion has a settable update flag; other versions ignore the
					// click.
					if (_version instanceof DummyVersion)
					{
						((DummyVersion)_version).setUpdate(_jcbUpdate.isSelected());
					}
				}
			});
		}
		// In EDIT mode the update flag is shown read-only.
		_jcbUpdate.setEnabled(_mode == NEW);

		grc.weighty = 1;
		grc.weightx = 2;
		grc.gridx = 0;
		grc.gridy = 3;
		grc.gridwidth = 1;
		grid.setConstraints(jlUpdate, grc);
		gridPanel.add(jlUpdate);

		grc.gridwidth = 1;
		grc.gridx = 1;
		grc.gridy = 3;
		grid.setConstraints(_jcbUpdate, grc);
		gridPanel.add(_jcbUpdate);

		grc.gridwidth = 1;
		grc.gridx = 2;
		grc.gridy = 3;
		grc.fill = GridBagConstraints.HORIZONTAL;
		Component filler = Box.createHorizontalGlue();
		grid.setConstraints(filler, grc);
		gridPanel.add(filler);

		// PublishGroups
		final JPanel groupPanel = new JPanel();
		groupPanel.setOpaque(false);
		groupPanel.setLayout(grid);

		groupPanel.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageVersionDialog.GroupTitle")));

		// Boxes fill two columns row by row: odd counts go to column 0 and even counts to column
		// 1, then the row advances. With groups A, B, C this gives A at (0,0), B at (1,0) and C at
		// (0,1).
		final Collection<PublishGroup> publishGroups = _packageService.getPublishGroups();
		final Iterator<PublishGroup> iter = publishGroups.iterator();
		int xCount = 1;
		int yCount = 0;
		while(iter.hasNext())
		{
			final PublishGroup group = iter.next();
			final String name = group.getName();
			final JCheckBox box = new JCheckBox(name);
			box.setOpaque(false);
			box.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(box.isSelected())
					{
						// The version changes immediately, so Cancel does not undo group
						// selection.
						_version.addPublishGroup(_publishGroups.get(box.getText()));
					}
					else
					{
						_version.removePublishGroup(_publishGroups.get(box.getText()));
					}
				}
			});
			// With two groups of the same name, the later one replaces the earlier entry, and both
			// boxes then act on it.
			_publishGroups.put(name, group);
			_groupBoxes.put(name, box);

			// layout
			grc.weighty = 1;
			grc.weightx = 1;
			grc.gridx = (xCount%2 == 0) ? 1 : 0;
			grc.gridy = yCount;
			grc.gridwidth = 1;
			grid.setConstraints(box, grc);
			groupPanel.add(box);
			if (xCount%2 == 0)
			{
				yCount++;
			}
			xCount++;
		}

		grc.weighty = 1;
		grc.weightx = 2;
		grc.gridx = 0;
		grc.gridy = 4;
		grc.gridwidth = 3;
		grid.setConstraints(groupPanel, grc);
		gridPanel.add(groupPanel);

		// buttons
		final AbstractAction okAction = new AbstractAction()
		{
			public void actionPerformed(final ActionEvent e)
			{
				_ok = true;
				setVisible(false);
			}
		};
		_okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
		_okBtn.setOpaque(false);
		// Disabled until the version field holds valid text.
		_okBtn.setEnabled(false);
		_okBtn.setDefaultCapable(true);
		_okBtn.addActionListener(okAction);

		final AbstractAction cancelAction = new AbstractAction()
		{
			public void actionPerformed(final ActionEvent e)
			{
				setVisible(false);
			}
		};

		JButton cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
		cancelBtn.setOpaque(false);
		cancelBtn.addActionListener(cancelAction);

		// Enter runs OK and Escape runs Cancel anywhere in the dialog, not only when the buttons
		// have focus.
		_okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					JRootPane.WHEN_IN_FOCUSED_WINDOW);
		cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JRootPane.WHEN_IN_FOCUSED_WINDOW);

		JPanel btnPanel = new JPanel();
		btnPanel.setOpaque(false);
		btnPanel.add(_okBtn);
		btnPanel.add(cancelBtn);
		contentPane.add(btnPanel, BorderLayout.SOUTH);
	}

	private boolean isInputValid(String value)
	{
		// Rejects an empty tag and any listed name; whitespace-only text still passes.
		return !_forbiddenNames.contains(value) && !"".equals(value);
	}

	/* --------------------------[DocumentListener]-------------------------- */
    public void changedUpdate(DocumentEvent e)
	{
		_okBtn.setEnabled(isInputValid(_jtVersion.getText()));
	}

	public void insertUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

/* --------------[public Methoden]-------------- */
	public boolean getResult()
	{
		// pack lays out the components first so the preferred size below is computed for the
		// filled dialog.
		pack(); // ! do not remove !
		_jtVersion.grabFocus();
		int preferredWidth = getPreferredSize().width;
		int preferredHeight = getPreferredSize().height;
		// The size is capped at 400 by 600; for example, a preferred 520 by 300 becomes 400 by
		// 300, and the scroll pane covers the rest.
		setSize(new Dimension(preferredWidth > 400 ? 400 : preferredWidth, preferredHeight > 600 ? 600 : preferredHeight));

		GuiUtil.centerWindow(this, getOwner());

		toFront();
		// Because the dialog is modal, this call blocks until OK or Cancel hides it.
		setVisible(true);
		// _ok is set only by the OK action, so closing by Cancel or Escape returns false and
		// leaves tag and comment untouched.
		if (_ok)
		{
			_version.setTag(_jtVersion.getText());
			_version.setComment(_jtComment.getText());
		}
		return _ok;
	}
}
